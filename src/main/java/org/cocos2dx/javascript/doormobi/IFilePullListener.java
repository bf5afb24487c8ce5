/*
 * Callback for a pull or push result; error is ESUCCESS or EFAILED.
 */
package org.cocos2dx.javascript.doormobi;

//图片下载回调
public interface IFilePullListener {
	public static int ESUCCESS = 0;
	public static int EFAILED  = -1;
	public abstract void onDownloadResult(int error, String path);
}
