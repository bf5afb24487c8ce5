/*
 * Shares one MediaAudioRecoder across the app through a lazily created singleton and passes on its
 * settings, its listener, and the start and stop calls; the settings must be set before start, and
 * the Context arguments are not used.
 */
package org.cocos2dx.javascript.audiohandle.recoder;

import android.content.Context;

/**
 * @ClassName: AudioRecoderManager
 * @Description: 录音管理（单例）
 */
public class AudioRecoderManager {

    private static AudioRecoderManager instance = null;

    /**
     * Created once with the manager, so every caller drives the same recorder and shares its
     * state.
     */
    private final IAudioRecoder recoder = new MediaAudioRecoder();

    public static AudioRecoderManager getInstance() {
        if (instance == null) {
            instance = new AudioRecoderManager();
        }
        return instance;
    }

    public AudioRecoderManager setAudioRecoderData(AudioRecoderData audioRecoderData) {
        recoder.setAudioData(audioRecoderData);
        return this;
    }

    public AudioRecoderManager setAudioRecoderListener(AudioRecoderListener audioRecoderListener) {
        recoder.setAudioRecoderListener(audioRecoderListener);
        return this;
    }

    public void start(Context context) {
        recoder.start();
    }

    public void stop(Context context) {
        recoder.stop();
    }
}
