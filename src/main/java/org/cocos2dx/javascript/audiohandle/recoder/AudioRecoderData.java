package org.cocos2dx.javascript.audiohandle.recoder;

/**
 * @ClassName: AudioRecoderData
 * @Description: 录音参数
 */
public class AudioRecoderData {
    //音量回调间隔（毫秒）
    public int SAMPLEING_RATE;
    //最长录音时间（毫秒）
    public int MAX_LENGTH;
    //最短录音时间（毫秒）
    public int MIN_LENGTH;
    //录音文件保存目录
    public String SaveFolderPath;
}
