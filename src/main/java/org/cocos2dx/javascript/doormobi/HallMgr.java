/*
 * Downloads an update package to a local path, reports progress and outcome to an
 * IHallMgrListener, and launches the system installer for it. downloadPkg skips the download when
 * the file already exists; otherwise download streams chunks into path.dt and onHttpSuccess
 * renames that over the final path. downloadType acts as a busy flag: it is EDTYPE_NONE when idle,
 * set when a request starts and reset by both completion callbacks, so a download requested while
 * one runs is ignored.
 */
package org.cocos2dx.javascript.doormobi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class HallMgr extends NativeAPI implements QpIHttpListener {
	// 下载类型
	public static int EDTYPE_NONE = 0;
	public static int EDTYPE_PKG  = 1;

	private QpHttp mHttp = null;
	private IHallMgrListener mListener = null;
	
	private FileOutputStream fout  = null;
	/**
	 * Expected package size from the caller, used only as the progress denominator; zero or less
	 * suppresses progress reports.
	 */
	private int sizeTotal = 0;
	private int sizeCurr  = 0;
	private int downloadType = EDTYPE_NONE;
	private String pathname = null;
	
	public HallMgr(Context context, IHallMgrListener handler) {
		this.mListener = handler;
		this.downloadType = EDTYPE_NONE;
	}

	private void download(Context context, String fileUrl, String filePath, int nType) {
		// 防止重复点击下载
		if (this.downloadType != EDTYPE_NONE) {
			return;
		}
		this.mHttp = new QpHttp(this);

		// 创建接收临时文件
		String temp = filePath + ".dt"; // 临时文件
		File fileA = new File(temp);
		// This local shadows the sizeTotal field and holds the resume offset, which stays 0
		// because the temp file was just deleted, unless deletion failed.
		int sizeTotal = 0;
		fileA.delete();
		if (fileA.exists()) {
			sizeTotal = (int)fileA.length();
		}
		try {
			// 打开接收文件
			fout = new FileOutputStream(temp, true);
		} catch (Exception ex) {
			mHttp = null;
		}
		if (null == mHttp) {
			if (nType == EDTYPE_PKG) {
				this.mListener.onDownloadPkgFailure();
			} 
			return;
		} else {
			this.pathname = filePath;
		}

		// 开始get数据
		this.sizeCurr = sizeTotal;
		// The type is set only after the file opens, so a failed open leaves the busy flag clear.
		this.downloadType = nType;
		this.mHttp.getData(context, fileUrl, sizeTotal);
	}
	
	public static boolean isResourceDownloaded(String filePath) {

		File pathA = new File(filePath);

		if (pathA.exists()) {
			return true;
		}
		return false;
	}

	// ================================公开部分==============================================//
	// /////////////////////////////////////////////android调用接口///////////////////////////////////
	public void cancelDownload() {
		if (this.downloadType == EDTYPE_NONE) {
			return;
		}
		this.downloadType = EDTYPE_PKG;
		this.mHttp.cancelUpdate();
	}

	public void downloadPkg(Context context, int nSizeTotal, String fileUrl) {
		this.sizeTotal = nSizeTotal;
		String filePath = QpUtils.pathNameFromURL(fileUrl, EDTYPE_PKG);
		if (isResourceDownloaded(filePath)) {
			this.mListener.onDownloadPkgSuccess();
		} else {
			download(context, fileUrl, filePath, EDTYPE_PKG);
		}
	}

	public void installPkg(Context context, String fileUrl) {
		String filePath = QpUtils.pathNameFromURL(fileUrl, EDTYPE_PKG);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Log.w("ContentValues", "版本大于 N ，开始使用 fileProvider 进行安装");
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			uri = FileProvider.getUriForFile(
					context,
					"org.doormobi.qxs.fileProvider",
					new File(filePath));
		} else {
			Log.w("ContentValues", "正常进行安装");
			uri = Uri.fromFile(new File(filePath));
		}

		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// The context must be an Activity; it is finished right after the installer starts.
		Activity activity = (Activity)context;
		activity.startActivity(intent);
		activity.finish();
	}
	
	// /////////////////////////////////////////////http接口处理///////////////////////////////////
	@Override
	public void onHttpError(int error) {
		int type = this.downloadType;
		this.mHttp = null;
		this.downloadType = EDTYPE_NONE;
		QpUtils.close(this.fout);
		this.fout = null;
		this.pathname = null;
		if (type == EDTYPE_PKG) {
			this.mListener.onDownloadPkgFailure();
		}
	}

	@Override
	public void onHttpReceive(byte[] arr) {
		boolean flag = true;
		try {
			this.fout.write(arr);
		} catch (Exception ex) {
			ex.printStackTrace();
			flag = false;
		}
		if (!flag) {
			onHttpError(-9);
		} else {
			this.sizeCurr += arr.length;
			// 更新进度
			if (EDTYPE_PKG == this.downloadType && this.sizeTotal > 0) {
				// Computed in double so 100 * sizeCurr can't overflow int; for example 5,000,000
				// of 20,000,000 bytes gives 25.
				int nProgress = (int)(100.0 * this.sizeCurr/this.sizeTotal);
				this.mListener.onDownloadPkgProgress(nProgress);
				QpLog.log("progress : " + nProgress);
			}
		}
	}

	@Override
	public void onHttpSuccess() {
		// Type and path are captured before the fields are cleared so the rename and callback
		// still have them.
		int type = this.downloadType;
		String path = this.pathname;

		// 释放
		this.mHttp = null;
		this.downloadType = EDTYPE_NONE;
		QpUtils.close(this.fout);
		this.fout = null;
		this.pathname = null;

		// 删除旧文件、重命名新文件
		File fileA = new File(path);
		File fileB = new File(path + ".dt");
		fileA.delete();
		fileB.renameTo(fileA);

		// 回调
		if (type == EDTYPE_PKG) {
			this.mListener.onDownloadPkgSuccess();
		}
	}
}
