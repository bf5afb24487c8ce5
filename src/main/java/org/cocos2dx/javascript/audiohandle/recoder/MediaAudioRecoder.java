/*
 * Records microphone audio to AMR-NB files with MediaRecorder, moving between the FREE, RECODERING
 * and STOPING states. start names the file after the current time in milliseconds and schedules
 * two main-thread tasks: a volume report every SAMPLEING_RATE ms and an automatic stop after
 * MAX_LENGTH ms. stop and cancel both go through finish, which removes those tasks, releases the
 * recorder and returns the elapsed time. stop then keeps the file, or deletes it if the recording
 * is shorter than MIN_LENGTH; cancel always deletes it.
 */
package org.cocos2dx.javascript.audiohandle.recoder;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;

/**
 * @ClassName: MediaAudioRecoder
 * @Description: 基于MediaRecorder的录音器
 */
public class MediaAudioRecoder implements IAudioRecoder {

    /**
     * Bound to the main looper, so both timed tasks and the listener calls they make run on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioRecoderData audioRecoderData;
    private AudioRecoderListener listener;
    private AudioRecoderStatus status = AudioRecoderStatus.FREE;
    private MediaRecorder mediaRecorder;
    private String filePath;
    /**
     * Taken from elapsedRealtime, so changes to the wall clock do not affect recording durations.
     */
    private long startTime;

    //定时回调当前音量
    private final Runnable soundSizeTask = new Runnable() {
        @Override
        public void run() {
            listener.onSoundSize(mediaRecorder.getMaxAmplitude());
            // Reschedules itself, so it keeps reporting until finish removes it.
            handler.postDelayed(this, audioRecoderData.SAMPLEING_RATE);
        }
    };

    //达到最大时长，自动停止
    private final Runnable maxLengthTask = new Runnable() {
        @Override
        public void run() {
            // Reports the elapsed time first; stop then applies the usual MIN_LENGTH check. For
            // example, with MAX_LENGTH 60000 this fires about 60000 ms into the recording.
            listener.onSixtyTimeStop(SystemClock.elapsedRealtime() - startTime);
            stop();
        }
    };

    @Override
    public void destroy() {
        cancel();
        listener = null;
    }

    @Override
    public void start() {
        // Only a FREE recorder can start, so a second start during a recording is ignored.
        if (status != AudioRecoderStatus.FREE) {
            return;
        }
        File folder = new File(audioRecoderData.SaveFolderPath);
        folder.mkdirs();
        filePath = new File(folder, System.currentTimeMillis() + ".amr").getPath();
        try {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(filePath);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            // Releasing before the report means a failed prepare or start leaves no recorder open,
            // and putERR sets the status back to FREE.
            release();
            putERR(e, "录音失败");
            return;
        }
        status = AudioRecoderStatus.RECODERING;
        startTime = SystemClock.elapsedRealtime();
        listener.onStart();
        handler.postDelayed(soundSizeTask, audioRecoderData.SAMPLEING_RATE);
        handler.postDelayed(maxLengthTask, audioRecoderData.MAX_LENGTH);
    }

    @Override
    public void stop() {
        if (status != AudioRecoderStatus.RECODERING) {
            return;
        }
        long duration = finish();
        // Example: with MIN_LENGTH 1000, a 500 ms recording deletes the file and reports
        // onFailShortTime.
        if (duration < audioRecoderData.MIN_LENGTH) {
            new File(filePath).delete();
            listener.onFailShortTime(null, "录音时间太短");
        } else {
            listener.onStop(duration, filePath);
        }
    }

    @Override
    public void cancel() {
        if (status != AudioRecoderStatus.RECODERING) {
            return;
        }
        finish();
        new File(filePath).delete();
        listener.onCancel();
    }

    //结束录音，返回录音时长
    private long finish() {
        status = AudioRecoderStatus.STOPING;
        // The tasks are removed before the release, so neither can run against a recorder that no
        // longer exists.
        handler.removeCallbacks(soundSizeTask);
        handler.removeCallbacks(maxLengthTask);
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            //录音过短时没有数据，stop会抛出异常
        }
        release();
        status = AudioRecoderStatus.FREE;
        return SystemClock.elapsedRealtime() - startTime;
    }

    private void release() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    @Override
    public void setAudioData(AudioRecoderData audioRecoderData) {
        this.audioRecoderData = audioRecoderData;
    }

    @Override
    public void putERR(final Exception e, final String msg) {
        status = AudioRecoderStatus.FREE;
        if (listener != null) {
            listener.onFail(e, msg);
        }
    }

    @Override
    public void setAudioRecoderListener(AudioRecoderListener audioRecoderListener) {
        this.listener = audioRecoderListener;
    }
}
