/*
 * Fetches a file over HTTP into a local cache, or uploads one, reporting through an
 * IFilePullListener. pull returns a cached copy younger than a day at once; otherwise download
 * streams chunks into a timestamped .dt file that onHttpSuccess renames over the target. push
 * posts a file, and the response text is reported instead of a path. The HTTP callbacks work on
 * fout, temp and pathname as the last request left them, so a second transfer started before the
 * first ends overwrites them.
 */
package org.cocos2dx.javascript.doormobi;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class FilePull implements QpIHttpListener {
    /**
     * pull and push set this before starting; every result goes to it with no null check.
     */
    public IFilePullListener mHandler = null;
    public QpHttp mHttp = null;
    private FileOutputStream fout = null;
    private String pathname = null;
    private String temp = null;
    /**
     * Text of the latest received chunk; each chunk replaces it, so only the last one survives.
     */
    private String imgUrl = null;


    private void download(Context context, String fileUrl, String filePath) {

        mHttp = new QpHttp(this);

        // 创建接收临时文件
        temp = filePath + (new Date()).getTime() + ".dt"; // 临时文件
        File fileA = new File(temp);
        fileA.delete();
        // The temp file was just deleted, so this stays 0 unless deletion failed; getData receives
        // it as the starting size.
        int sizeTotal = 0;
        if (fileA.exists()) {
            sizeTotal = (int) fileA.length();
        }
        try {
            // 打开接收文件
            fout = new FileOutputStream(temp, true);
        } catch (Exception ex) {
            mHttp = null;
        }
        if (null == mHttp) {
            onDownloadResult(IFilePullListener.EFAILED, pathname);
            return;
        } else {
            pathname = filePath;
        }

        // 开始get数据
        mHttp.getData(context, fileUrl, sizeTotal);
    }

    // ================================公开部分==============================================//
    // 判断文件是否已存在于本地
    public static boolean isResourceDownloaded(String filePath) {

        File pathA = new File(filePath);

        if (pathA.exists()) {
            return true;
        }
        return false;
    }

    // 判断是否过期资源（超过一天）
    public static boolean isResourceOverCacheTime(String filePath) {

        File fileP = new File(filePath);
        long lastTime = fileP.lastModified();
        Date curTime = new Date();

        long diff = curTime.getTime() - lastTime;
        // 过期时间
        long dura = 1000 * 3600 * 24;

        // The limit is 1000 * 3600 * 24 = 86,400,000 ms; a file modified 25 hours ago gives a diff
        // of 90,000,000 and counts as expired.
        if (diff > dura) {
            return true;
        }
        return false;
    }

    // 获取文件，已存在且未过期则直接返回路径，否则从网络获取
    public void pull(Context context, String fileUrl, IFilePullListener handler) {
        mHandler = handler;

        String filePath = QpUtils.pathNameFromURL(fileUrl);

        // A fresh cached copy is reported before pull returns, with no request made.
        if (isResourceDownloaded(filePath)) {
            // 判断是否过期
            if (isResourceOverCacheTime(filePath)) {
                File fileA = new File(filePath);
                fileA.delete();

                download(context, fileUrl, filePath);
            } else {
                pathname = filePath;
                onDownloadResult(IFilePullListener.ESUCCESS, pathname);
            }

        } else {
            download(context, fileUrl, filePath);
        }
    }

    private void upload(Context context, String url, String filepath)
    {
        mHttp = new QpHttp(this);
        File file = new File(filepath);
        mHttp.postFile(context, url, file);
    }

    public void push(Context context, String uploadurl, String filepath, IFilePullListener h)
    {
        mHandler = h;
        upload(context, uploadurl, filepath);
    }

    public void onDownloadResult(int error, String filepath) {
        mHandler.onDownloadResult(error, filepath);
    }


    // /////////////////////////////////http接口处理///////////////////////////////////
    @Override
    public void onHttpError(int error) {
        // pathname is cleared before the callback, so failures report a null path.
        mHttp = null;
        QpUtils.close(fout);
        fout = null;
        pathname = null;
        onDownloadResult(IFilePullListener.EFAILED, pathname);
    }

    @Override
    public void onHttpReceive(byte[] arr) {
        boolean flag = true;
        try {
            if (null != fout) {
                fout.write(arr);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
            flag = false;
        }
        if(arr!=null){
            imgUrl=new String(arr);
        }
        if (!flag) {
            onHttpError(-9);
        }
    }

    @Override
    public void onHttpSuccess() {
        mHttp = null;
        QpUtils.close(fout);
        fout = null;

        // The old file is deleted first so the finished temp file can be renamed onto its name.
        if (null != pathname) {
            // 删除旧文件、重命名新文件
            File fileA = new File(pathname);
            fileA.delete();
            File fileB = new File(temp);
            fileB.renameTo(fileA);
        }
        // With no pathname, as after an upload on a new instance, the last chunk's text is
        // reported.
        onDownloadResult(IFilePullListener.ESUCCESS, null != pathname ? pathname : imgUrl);
    }
}
