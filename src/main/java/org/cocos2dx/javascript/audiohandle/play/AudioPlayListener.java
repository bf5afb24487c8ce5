package org.cocos2dx.javascript.audiohandle.play;

/**
 * @ClassName: AudioPlayListener
 * @Description: 播放监听
 */
public interface AudioPlayListener {

    //开始播放
    void onPlay(String path);

    //播放进度
    void onProgress(int totalTime, int currentTime);

    void onPause();

    //播放结束
    void onStop();

    //播放失败
    void onFail(Exception e, String message);
}
