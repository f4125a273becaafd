// Stand-in for the ad SDK's manager: the ad SDK is not served.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.util.Log;

public class TTAdManager {

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }

    /**
     * Only logs here; the SDK requests permissions.
     */
    public void requestPermissionIfNecessary(Context context) {
        Log.i("TTAdManager", "requestPermissionIfNecessary " + context.getPackageName());
    }
}
