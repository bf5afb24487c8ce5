/*
 * Starts AppActivity under Robolectric and prints what a few NativeAPI calls return instead of
 * asserting anything. The bridge stub logs each script under its TAG, and ShadowLog collects those
 * log lines, so the run ends by listing every script that reached the engine.
 */
package org.cocos2dx.javascript;

import android.content.ClipboardManager;
import android.content.Context;

import org.cocos2dx.javascript.doormobi.Const;
import org.cocos2dx.javascript.doormobi.NativeAPI;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the program: launches AppActivity under Robolectric as Android does, then plays the game
 * scripts' part for a few calls. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        // setup() takes the activity through create, start and resume, so the activity stub's
        // onCreate sets its static context before NativeAPI is called.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        NativeAPI.createFile();
        System.out.println("createFile: " + Const.QPWDIR + ", versionCode " + Const.versionCode);
        // getIMEI only reads what getPhoneState stored, so this call must come first.
        NativeAPI.getPhoneState();
        System.out.println("getIMEI: \"" + NativeAPI.getIMEI() + "\"");
        System.out.println("getOSVersion: " + NativeAPI.getOSVersion());
        System.out.println("getDeviceBrand: " + NativeAPI.getDeviceBrand());
        NativeAPI.copyToClip("room 1024");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("copyToClip: clipboard holds " + clipboard.getPrimaryClip().getItemAt(0).getText());
        // Counts every script logged under the bridge's TAG since the run began, including any
        // sent while the activity started.
        System.out.println("scripts that reached the engine bridge: " + ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).size());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            System.out.println("  " + item.msg);
        }
    }
}
