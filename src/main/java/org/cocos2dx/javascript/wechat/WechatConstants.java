/*
 * Holds this app's WeChat open platform app id as a compile-time constant.
 */
package org.cocos2dx.javascript.wechat;

public class WechatConstants {
    /**
     * The app id that WeChat's open platform gave this app. Put the real one here.
     */
    public static final String APP_ID = "wx0000000000000000";
}
