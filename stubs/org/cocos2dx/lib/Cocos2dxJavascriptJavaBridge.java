// Stand-in for the Cocos2d-x engine's script bridge: the engine is not served. With no script
// engine here, each script is written to the Android log, tag "evalString".
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String value) {
        Log.i("evalString", value);
    }
}
