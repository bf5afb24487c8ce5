/*
 * Plays voice clips through one shared MediaPlayer and reports to a single listener. play always
 * stops the current clip first. Local paths play at once. For http and https URLs, the clip is
 * looked up in the app cache's audio folder by the URL's last path segment; if it is missing,
 * QpHttp downloads it into a .dt side file, which is renamed when complete and then played.
 * Playback ends through stop, on completion or by a call, which releases the player and tells the
 * listener; clearCache empties the folder.
 */
package org.cocos2dx.javascript.audiohandle.play;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.cocos2dx.javascript.doormobi.QpHttp;
import org.cocos2dx.javascript.doormobi.QpIHttpListener;
import org.cocos2dx.javascript.doormobi.QpUtils;

/**
 * @ClassName: AudioPlayManager
 * @Description: 播放管理（单例），网络语音先缓存到本地再播放
 */
public class AudioPlayManager {

    private static AudioPlayManager instance = null;

    private AudioPlayListener listener;
    /**
     * Null whenever nothing is playing; stop uses this to decide whether to report onStop.
     */
    private MediaPlayer mediaPlayer;

    public static AudioPlayManager getInstance() {
        if (instance == null) {
            instance = new AudioPlayManager();
        }
        return instance;
    }

    public AudioPlayManager init(Context context) {
        return this;
    }

    public void setPlayListener(AudioPlayListener playListener) {
        this.listener = playListener;
    }

    public void play(String path, final Context context, final AudioPlayMode mode) {
        // Stopping first lets a new clip replace the old one, and the listener still gets onStop
        // for the old one.
        stop();
        if (!path.startsWith("http://") && !path.startsWith("https://")) {
            playFile(path, context, mode);
            return;
        }
        final File file = new File(cacheFolder(context), Uri.parse(path).getLastPathSegment());
        if (file.exists()) {
            playFile(file.getPath(), context, mode);
            return;
        }
        // 下载到缓存目录
        final File temp = new File(file.getPath() + ".dt");
        final FileOutputStream fout;
        try {
            fout = new FileOutputStream(temp);
        } catch (Exception e) {
            listener.onFail(e, "缓存失败");
            return;
        }
        new QpHttp(new QpIHttpListener() {
            @Override
            public void onHttpError(int error) {
                QpUtils.close(fout);
                temp.delete();
                listener.onFail(null, "下载失败: " + error);
            }

            @Override
            public void onHttpReceive(byte[] arr) {
                try {
                    fout.write(arr);
                } catch (Exception e) {
                    // A failed write is reported as error -9 and goes through the same cleanup as
                    // an HTTP error.
                    onHttpError(-9);
                }
            }

            @Override
            public void onHttpSuccess() {
                QpUtils.close(fout);
                // Only after the rename does the complete file appear under its cache name.
                temp.renameTo(file);
                playFile(file.getPath(), context, mode);
            }
        }).getData(context, path, 0);
    }

    private void playFile(String path, Context context, AudioPlayMode mode) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Speakerphone is on only in MEGAPHONE mode and is switched off for any other mode.
        audioManager.setSpeakerphoneOn(mode == AudioPlayMode.MEGAPHONE);
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop();
                }
            });
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            mediaPlayer.release();
            mediaPlayer = null;
            listener.onFail(e, "播放失败");
            return;
        }
        listener.onPlay(path);
    }

    public void stop() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.release();
        mediaPlayer = null;
        listener.onStop();
    }

    public void clearCache(Context context) {
        File[] files = cacheFolder(context).listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private static File cacheFolder(Context context) {
        File folder = new File(context.getCacheDir(), "audio");
        folder.mkdirs();
        return folder;
    }
}
