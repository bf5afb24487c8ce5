package org.cocos2dx.javascript.audiohandle.recoder;

/**
 * @ClassName: AudioRecoderListener
 * @Description: 录音监听
 */

public interface AudioRecoderListener {


    //录音过程出现异常
    void onFail(Exception e, String message);

    //结束转码过变成了短时间了
    void onFailShortTime(Exception e, String message);

    //准备录音开始
    void onStart();

    //录音停止回调
    void onStop(long duration, String filepath);

    void onCancel();
    //达到录音最大上限，强制停止录音
    void onSixtyTimeStop(long duration);
    //当前的音量大小
    void onSoundSize(int size);

}
