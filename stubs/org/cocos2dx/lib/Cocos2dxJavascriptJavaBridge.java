// Stand-in for the cocos2d-x engine's bridge to the game's scripts, which is not rebuilt here:
// it writes each script it is given to Android's log, so that a run shows what reached the scripts.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static int evalString(String value) {
        Log.i(TAG, value);
        return 1;
    }
}
