/*
 * Launcher activity that, on creation, keeps itself in the static app and passes itself to both
 * WeChat entry activities' init, so they hold the running game afterwards.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;

import com.altalia.herocoming.wxapi.WXEntryActivity;
import com.altalia.herocoming.wxapi.WXPayEntryActivity;

/**
 * The game's launcher activity. The WeChat entry activities and RewardVideo reach the running
 * game through it.
 */
public class AppActivity extends Activity {
    public static AppActivity app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
        WXEntryActivity.init(this);
        WXPayEntryActivity.init(this);
    }
}
