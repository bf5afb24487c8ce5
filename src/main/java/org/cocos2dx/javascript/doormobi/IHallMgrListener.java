/*
 * Callbacks for package download success, percentage progress and failure, used by HallMgr.
 */
package org.cocos2dx.javascript.doormobi;

//大厅回调
public interface IHallMgrListener {
	public abstract void onDownloadPkgSuccess(); //整包下载成功	
	public abstract void onDownloadPkgProgress(int nProgress); //进度回调
	public abstract void onDownloadPkgFailure(); //整包下载失败
}
