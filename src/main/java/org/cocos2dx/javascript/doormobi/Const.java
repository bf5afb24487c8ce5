/*
 * Builds the app's storage paths under the external storage root, records the app version code and
 * creates the directories. InitDoorMobiDIR fills the static fields, which stay null until it runs,
 * and ImageCrop reads QPPPNGDIR from here.
 */
package org.cocos2dx.javascript.doormobi;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Const {
    public static String QPWDIR; // 数据目录
    public static String QPPPNGDIR; //图片数据目录
    public static String QPPKGDIR; //下载路径
    public static int versionCode = 0; // 程序版本
    public static void InitDoorMobiDIR(Context context) {

        QPWDIR = Environment.getExternalStorageDirectory().toString() + File.separator + ".doormobi"+ File.separator;

        // For example, with a root of /sdcard this yields /sdcard/.doormobi/image/, while the data
        // and download paths are both /sdcard/.doormobi/.
        QPPPNGDIR = Environment.getExternalStorageDirectory().toString() + File.separator + ".doormobi"+ File.separator +"image"+ File.separator;

        QPPKGDIR = Environment.getExternalStorageDirectory().toString() + File.separator + ".doormobi"+ File.separator;

        versionCode = Utils.getVersionCode(context);

        // 创建路径
        File f = new File(QPWDIR);
        if (!f.exists()) {
            f.mkdirs();
        }

        File f2 = new File(QPPPNGDIR);
        if (!f2.exists()) {
            f2.mkdirs();
        }

        File f3 = new File(QPPKGDIR);
        if (!f3.exists()) {
            f3.mkdirs();
        }
    }
}
