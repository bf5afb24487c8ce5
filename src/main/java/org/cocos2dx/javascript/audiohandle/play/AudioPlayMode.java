package org.cocos2dx.javascript.audiohandle.play;

/**
 * @ClassName: AudioPlayMode
 * @Description: 播放模式
 */
public enum AudioPlayMode {
    MEGAPHONE //扬声器
}
