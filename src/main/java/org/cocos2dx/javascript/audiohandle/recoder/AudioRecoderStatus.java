package org.cocos2dx.javascript.audiohandle.recoder;

/**
 * @ClassName: AudioRecoderStatus
 * @Description:    录音状态
 */

public enum AudioRecoderStatus {
    RECODERING,//正在录音
    FREE, //空闲
    STOPING; //正在停止
}
