/*
 * Fills one AudioRecoderData through chained setters; create returns that same object, so setter
 * calls made afterwards still change data already handed out.
 */
package org.cocos2dx.javascript.audiohandle.recoder;

/**
 * @ClassName: DefaultRecoderBuilder
 * @Description: 默认的录音参数建造者
 */
public class DefaultRecoderBuilder extends RecoderBuilder {

    /**
     * Any field that is never set stays at zero or null.
     */
    private final AudioRecoderData data = new AudioRecoderData();

    @Override
    public RecoderBuilder setSAMPLEING_RATE(int SAMPLEING_RATE) {
        data.SAMPLEING_RATE = SAMPLEING_RATE;
        return this;
    }

    @Override
    public RecoderBuilder setMAX_LENGTH(int MAX_LENGTH) {
        data.MAX_LENGTH = MAX_LENGTH;
        return this;
    }

    @Override
    public RecoderBuilder setSaveFolderPath(String SaveFolderPath) {
        data.SaveFolderPath = SaveFolderPath;
        return this;
    }

    @Override
    public RecoderBuilder setMIN_LENGTH(int MIN_LENGTH) {
        data.MIN_LENGTH = MIN_LENGTH;
        return this;
    }

    /**
     * No values are checked, so a zero MAX_LENGTH or SAMPLEING_RATE goes straight to the
     * recorder's timers.
     */
    @Override
    public AudioRecoderData create() {
        return data;
    }
}
