/*
 * Hosts the game engine activity and connects it to the native helpers. onCreate sets up
 * NativeAPI, the image cropper and a HallMgr that reports back through this class's listener
 * methods. Static methods let scripts start, cancel and install a full-package download, and each
 * HallMgr callback becomes a zz.event.emit script run on the GL thread.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.javascript.doormobi.HallMgr;
import org.cocos2dx.javascript.doormobi.IHallMgrListener;
import org.cocos2dx.javascript.doormobi.ImageCrop;
import org.cocos2dx.javascript.doormobi.NativeAPI;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AppActivity extends Cocos2dxActivity implements IHallMgrListener {
    /**
     * Static so the static download methods can reach it; they rely on onCreate having run first.
     */
    private static HallMgr hallMgr = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeAPI.init(this);
        ImageCrop.getInstance().init(this);
        hallMgr = new HallMgr(this, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the image cropper after the base class has handled it.
        ImageCrop.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    // 在GL线程执行js脚本
    public static void doJsFunction(final String script) {
        ((Cocos2dxActivity) getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }

    // 整包更新
    public static void downloadPkg(int size, String url) {
        hallMgr.downloadPkg(getContext(), size, url);
    }

    public static void cancelDownload() {
        hallMgr.cancelDownload();
    }

    public static void installPkg(String url) {
        hallMgr.installPkg(getContext(), url);
    }

    @Override
    public void onDownloadPkgSuccess() {
        doJsFunction("zz.event.emit(\"onEventDownloadPkgSuccess\")");
    }

    @Override
    public void onDownloadPkgProgress(int nProgress) {
        // The progress goes to the script as a quoted string, so 10 becomes "10".
        doJsFunction("zz.event.emit(\"onEventDownloadPkgProgress\", \"" + nProgress + "\")");
    }

    @Override
    public void onDownloadPkgFailure() {
        doJsFunction("zz.event.emit(\"onEventDownloadPkgFailure\")");
    }
}
