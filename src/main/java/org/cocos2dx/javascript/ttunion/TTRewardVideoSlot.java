/*
 * Pairs a loaded reward video ad with the time it arrived, so the cache can drop it after a fixed
 * lifetime. isValid compares the elapsed time against that limit.
 */
package org.cocos2dx.javascript.ttunion;

import android.os.SystemClock;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

public class TTRewardVideoSlot {

    /**
     * 60 * 60 * 1000 ms is one hour.
     */
    private long expiredTime = 60 * 60 * 1000; //ms
    public TTRewardVideoAd rewardVideo;
    public long loadTimer;

    TTRewardVideoSlot(TTRewardVideoAd rewardVideo){
        this.rewardVideo = rewardVideo;
        // elapsedRealtime counts from boot and keeps running in deep sleep, so wall-clock changes
        // do not affect expiry.
        this.loadTimer = SystemClock.elapsedRealtime();
    }

    //true时是可用状态
    public boolean isValid() {
        Log.d("TTRewardVideoSlot", "curtime: " +  SystemClock.elapsedRealtime() + "  loadtimer: "+ this.loadTimer);
        // Example: an ad loaded at 1,000 ms stays valid while elapsedRealtime is below 3,601,000
        // ms.
        return (SystemClock.elapsedRealtime() - this.loadTimer) < this.expiredTime;
    }

    public TTRewardVideoAd getRewardVideo() {
        return this.rewardVideo;
    }
}
