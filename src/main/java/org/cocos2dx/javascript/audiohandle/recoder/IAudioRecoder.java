package org.cocos2dx.javascript.audiohandle.recoder;

/**
 * @ClassName: IAudioRecoder
 * @Description: 录音器基本接口
 */
public interface IAudioRecoder {


    /**
     * 销毁录音器，释放录音相关资源
     */
    void destroy();

    /**
     * 开始一次录音
     */
    void start();

    /**
     * 停止一次录音
     */
    void stop();

    /**
     * 取消一次录音
     */
    void cancel();
    /*初始化录音参数*/
    void setAudioData(AudioRecoderData audioRecoderData);

    /*异常*/
    void putERR(final Exception e, final String msg);

    /* 设置监听 */
    void setAudioRecoderListener(AudioRecoderListener audioRecoderListener);

}
