/*
 * Abstract builder for recording settings: setters for sample rate, length limits and save folder
 * each return a builder for chaining, and create yields an AudioRecoderData.
 */
package org.cocos2dx.javascript.audiohandle.recoder;

/**
 * @ClassName: RecoderBuilder
 * @Description: 建造者模式
 */
public abstract class RecoderBuilder {

    public abstract RecoderBuilder setSAMPLEING_RATE(int SAMPLEING_RATE);

    public abstract RecoderBuilder setMAX_LENGTH(int MAX_LENGTH);

    public abstract RecoderBuilder setSaveFolderPath(String SaveFolderPath);

    public abstract RecoderBuilder setMIN_LENGTH(int MIN_LENGTH);
    public abstract AudioRecoderData create();
}
