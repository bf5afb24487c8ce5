/*
 * Callbacks for a QpHttp request: received byte chunks, completion, or an error code.
 */
package org.cocos2dx.javascript.doormobi;

//http回调
public interface QpIHttpListener {
	public abstract void onHttpError(int error);
	public abstract void onHttpReceive(byte[] arr);
	public abstract void onHttpSuccess();
}
