/*
 * Keeps a list of loaded reward video ads and reports every ad event to the game's JavaScript.
 * init stores the activity and settings and builds the ad loader. preloadADs calls loadAD until
 * the list could reach the wanted size. Each successful load adds a TTRewardVideoSlot and attaches
 * listeners that forward show, click, close, completion, error, reward and skip events through
 * calljs. showAD drops expired slots, shows the oldest remaining one on the UI thread and starts
 * refilling. _stepCode holds progress values, some of which are sent as onStepCodeResult.
 */
package org.cocos2dx.javascript.ttunion;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class RewardVideo {

    private static AppActivity app;

    /**
     * This is built in init, and loadAD dereferences it, so init must run before any load.
     */
    private static TTAdNative mTTAdNative;
    //存储视频广告
    private static List<TTRewardVideoSlot> mTTRewardVideoAds = new ArrayList<TTRewardVideoSlot>();

    private static int _width = 640;
    private static int _height = 1136;
    /**
     * This is the number of ads preloadADs aims to keep in the list.
     */
    private static int _TotalCachedCount = 3;
    private static String _codeId = "";
    private static String _userId = "";
    /**
     * Each step overwrites this value, so it holds only the latest marker; for example, it is 301
     * after init returns.
     */
    private static int _stepCode = 0;

    /**
     * Replaces the ad list with a new empty one, so re-running init drops any cached slots.
     * AppActivity.app is read here, so it must already be set before this call.
     */
    public static void init(int width, int height, int totalCachedCount, String codeId, String userId) {
        app = AppActivity.app;
        _width = width;
        _height = height;
        _TotalCachedCount = totalCachedCount;
        _codeId = codeId;
        _userId = userId;
        mTTRewardVideoAds = new ArrayList<TTRewardVideoSlot>();

        TTAdManager ttAdManager = TTAdManagerHolder.get();
        _stepCode = 101;

        _stepCode = 201;

        mTTAdNative = ttAdManager.createAdNative(app);
        _stepCode = 301;
    }

    public static void preloadADs() {
        // The bound is recomputed on each pass using the current list size. Example: with 3 wanted
        // and 1 cached, i=0 and i=1 pass, so two loads start and 701 then 702 are reported,
        // provided no load callback adds to the list during the loop.
        for (int i = 0; i < _TotalCachedCount - mTTRewardVideoAds.size(); i++) {
            _stepCode = 701 + i;
            calljs("onStepCodeResult", "" + _stepCode);
            loadAD();
        }
    }

    public static void loadAD() {

        Log.i("ttad", "codeid " + _codeId);
        //step3:创建广告请求参数AdSlot,具体参数含义参考文档
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(_codeId) //广告位id
                .setSupportDeepLink(true)
                .setImageAcceptedSize(_width, _height)
                .setRewardName("gold") //奖励的名称
                .setRewardAmount(1)  //奖励的数量
                .setUserID(_userId)//用户id,必传参数
                .setMediaExtra("media_extra") //附加参数，可选
                .setOrientation(TTAdConstant.VERTICAL)//必填参数，期望视频的播放方向：TTAdConstant.HORIZONTAL 或 TTAdConstant.VERTICAL
                .build();
        //step4:请求广告，对请求回调的广告作渲染处理
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // A failed load first reports step 801 and then calls onError with the code and
                // message as strings. For example, code 5 with message text gives
                // onError("5","text").
                _stepCode = 801;
                calljs("onStepCodeResult", "" + _stepCode);
                calljs("onError", String.valueOf(code), message);
                Log.d("ttad", "onError: " + message + " codeid " + _codeId);
            }

            //缓存成功回调
            @Override
            public void onRewardVideoCached() {
                calljs("onCached");
            }

            //获取激励视频广告素材成功回调
            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad){
                // The slot stamps its load time here, and showAD later checks that time for
                // expiry. The interaction listener is attached before the ad can be shown, because
                // showAD only takes ads from this list.
                mTTRewardVideoAds.add(new TTRewardVideoSlot(ad));
                _stepCode = 901;
                calljs("onStepCodeResult", "" + _stepCode);
                calljs("onLoaded");
                ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        //激励视频广告页面展示
                        calljs("onShow");
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        //激励视频广告下载栏点击
                        calljs("onVideoBarClick");
                    }

                    @Override
                    public void onAdClose() {
                        //激励视频广告退出
                        calljs("onClose");
                    }

                    //视频播放完成回调
                    @Override
                    public void onVideoComplete() {
                        //激励视频播放完毕
                        calljs("onVideoComplete");
                    }

                    @Override
                    public void onVideoError() {
                        //激励视频播放失败
                        calljs("onVideoError");
                    }

                    //视频播放完成后，奖励验证回调，rewardVerify：是否有效，rewardAmount：奖励数量，rewardName：奖励名称
                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                        // String.valueOf turns a null rewardName into the text null, which calljs
                        // then passes as a quoted string.
                        calljs("onRewardVerify", String.valueOf(rewardVerify), String.valueOf(rewardAmount), String.valueOf(rewardName));
                    }

                    @Override
                    public void onSkippedVideo() {
                        calljs("onSkippedVideo");
                    }

                });
            }
        });
    }

    /**
     * Walking the list from the end means remove(i) only shifts items that have already been
     * checked.
     */
    private static void showAD() {
        //先清理无效广告
        for (int i = mTTRewardVideoAds.size() - 1; i >= 0; --i) {
            if (!mTTRewardVideoAds.get(i).isValid()) {
                mTTRewardVideoAds.remove(i);
                Log.d("TTRewardVideoSlot", "showAD:remove: " + i );
            }
        }

        // When no valid ad is left, JavaScript gets notLoaded and a refill starts at once.
        if (mTTRewardVideoAds.size() <= 0) {
            calljs("notLoaded");
            preloadADs();
            return;
        }

        // Index 0 holds the oldest loaded ad. Removing it before showing means each ad is handed
        // out at most once.
        final TTRewardVideoSlot adslot = mTTRewardVideoAds.remove(0);
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the slot or its ad is null, JavaScript gets notLoaded instead. In both cases
                // preloadADs runs afterwards to replace the slot just taken.
                if(adslot != null && adslot.getRewardVideo() != null)
                    adslot.getRewardVideo().showRewardVideoAd(app);
                else
                    calljs("notLoaded");
                preloadADs();
            }
        });
    }

    /**
     * Builds cc.ttUnionADListener.<function>(args) with each parameter as a double-quoted string
     * and evaluates it on the GL thread. Example: calljs("onError", "5", "a\"b") yields
     * onError("5","a\"b"). The comma after the last argument is cut off by the substring call.
     */
    private static void calljs(final String function, final String... params) {
        final int argc = params.length;
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (argc == 0)
                    Cocos2dxJavascriptJavaBridge.evalString("cc.ttUnionADListener." + function + "()");
                else {
                    String x = "";
                    for (int i = 0; i < argc; ++i) {
                        // escape so the value stays inside the JS string literal
                        x += "\"" + String.valueOf(params[i]).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\",";
                    }
                    x = x.substring(0, x.length() - 1);
                    Cocos2dxJavascriptJavaBridge.evalString("cc.ttUnionADListener." + function + "(" + x + ")");
                }
            }
        });
    }

    /**
     * Returns true when checkIsRunningInEmulator counts more than three hints. That check sets its
     * own step code, and 601 replaces it only on the false path.
     */
    private static boolean checkIsEmulator() {
        boolean runningInEmulator = checkIsRunningInEmulator(app.getApplicationContext());
        if (runningInEmulator) {
            Log.d("checkIsEmulator", "runningInEmulator");
            return true;
        }
        _stepCode = 601;
        return false;
    }

    /**
     * Sets step 402 when any sensor reports the light type, and 401 otherwise. The context must
     * not be null, because it is dereferenced at once.
     */
    public static boolean hasLightSensor(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor s : list) {
            if (Sensor.TYPE_LIGHT == s.getType()) {
                _stepCode = 402;
                return true;
            }
        }
        _stepCode = 401;
        return false;
    }

    /**
     * Counts emulator hints from system properties, camera flash, sensors and cgroup.
     * @param context used for the camera flash and sensor checks, may be null
     * @return true when more than three hints are found
     */
    public static boolean checkIsRunningInEmulator(Context context) {
        // Each hint adds 1, except a hardware name containing ttvm or nox, which adds 10 and so
        // exceeds the threshold of 3 on its own.
        _stepCode = 501;
        int suspectCount = 0;

        String basebandVersion = getProperty("gsm.version.baseband");
        // The non-short-circuit | still evaluates "".equals on a null value, which returns false
        // rather than throwing.
        if (basebandVersion == null | "".equals(basebandVersion)) {
            Log.d("checkIsEmulator", "runningInEmulator baseband");
            suspectCount++;
        }

        String buildFlavor = getProperty("ro.build.flavor");
        // A flavor counts once when it contains vbox, is null or is empty.
        if ((buildFlavor != null && buildFlavor.contains("vbox")) | (buildFlavor == null | "".equals(buildFlavor))) {
            Log.d("checkIsEmulator", "runningInEmulator vbox");
            suspectCount++;
        }

        String productBoard = getProperty("ro.product.board");
        if ("".equals(productBoard) | productBoard == null) {
            Log.d("checkIsEmulator", "runningInEmulator board");
            suspectCount++;
        }

        String boardPlatform = getProperty("ro.board.platform");
        if ("".equals(boardPlatform) | boardPlatform == null) {
            Log.d("checkIsEmulator", "runningInEmulator platform");
            suspectCount++;
        }

        String hardwardInfo = getProperty("ro.hardware");
        if (hardwardInfo == null) {
            suspectCount++;
        } else {
            if (hardwardInfo.toLowerCase().contains("ttvm")) {
                suspectCount = suspectCount + 10;
            } else if (hardwardInfo.toLowerCase().contains("nox")) {
                suspectCount = suspectCount + 10;
            }
        }

        // The flash and sensor hints only count when a context is given. Without one, the highest
        // score from one-point hints drops from 8 to 6.
        if (context != null) {
            boolean hasFlash = context.getPackageManager().hasSystemFeature("android.hardware.camera.flash");
            if (!hasFlash) {
                suspectCount++;
            }
            String camera = hasFlash ? "support CameraFlash" : "unsupport CameraFlash";
            //传感器数量
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            int sensorNum = sensorManager.getSensorList(Sensor.TYPE_ALL).size();
            String sensor = "sensorNum";
            // Fewer than seven sensors of any type counts as one hint.
            if (sensorNum < 7) {
                suspectCount++;
            }
            sensor += sensorNum;
            Log.d("checkIsEmulator", "runningInEmulator-" + camera + "-" + sensor);
        }

        // Empty output counts as a hint, and so does a null result from exec when the shell could
        // not run.
        String cGroup = exec("cat /proc/self/cgroup");
        if (cGroup == null || cGroup.length() == 0) {
            Log.d("checkIsEmulator", "runningInEmulator cgroup");
            suspectCount++;
        }

        Log.d("checkIsEmulator", "runningInEmulator suspectCount: " + suspectCount);
        // Example: two hints give step 504 and a false result, while four hints give step 506 and
        // true.
        _stepCode = 502 + suspectCount;

        return suspectCount > 3;
    }

    /**
     * Reads a system property through reflection on android.os.SystemProperties.get(String). Any
     * failure, including a missing class or method, yields null, and the callers count null as a
     * hint.
     */
    private static String getProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            Object valueObj = method.invoke(null, key);
            if (valueObj != null && valueObj instanceof String) {
                return (String) valueObj;
            }
            return null;
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Starts sh, writes the command and a newline to its input, then closes that input so the
     * shell exits after the one command. It waits for the process and reads its stdout. Any
     * exception makes it return null, and the finally block closes both streams and destroys the
     * process in every case.
     */
    private static String exec(String command) {
        BufferedOutputStream os = null;
        BufferedInputStream is = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("sh");
            os = new BufferedOutputStream(process.getOutputStream());
            is = new BufferedInputStream(process.getInputStream());
            os.write(command.getBytes());
            os.write('\n');
            os.flush();
            os.close();
            process.waitFor();
            return getStrFromBufferInputSteam(is);
        } catch (Exception e) {
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) process.destroy();
        }
        return null;
    }

    //convert BufferedInputStream to string
    private static String getStrFromBufferInputSteam(BufferedInputStream bufferedInputStream) {
        // Reads in 512-byte chunks and stops at the first read shorter than a full chunk or at end
        // of stream. The bytes are decoded with the platform default charset.
        if (null == bufferedInputStream) return "";
        int BUFFER_SIZE = 512;
        byte[] buffer = new byte[BUFFER_SIZE];
        StringBuilder result = new StringBuilder();
        try {
            int count = 0;
            while ((count = bufferedInputStream.read(buffer)) > 0) {
                result.append(new String(buffer, 0, count));
                if (count < BUFFER_SIZE) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Checks build properties, the network operator name and whether a dialer is present.
     * @param context used for the dialer and telephony checks
     * @return true when the device looks like an emulator, false for a null context
     */
    public static boolean isEmulator(Context context) {
        // The build checks are evaluated first, and any single match makes the result true.
        if (context == null) {
            return false;
        }
        Intent intent = new Intent();
        intent.setData(Uri.parse("tel:" + "123456"));
        intent.setAction(Intent.ACTION_DIAL);
        boolean hasDialer = intent.resolveActivity(context.getPackageManager()) != null;
        boolean genericFingerprint = Build.FINGERPRINT.startsWith("generic");
        boolean vboxFingerprint = Build.FINGERPRINT.toLowerCase().contains("vbox");
        boolean testKeysFingerprint = Build.FINGERPRINT.toLowerCase().contains("test-keys");
        boolean googleSdkModel = Build.MODEL.contains("google_sdk");
        boolean emulatorModel = Build.MODEL.contains("Emulator");
        // From Android 8 on, apps read the serial as "unknown" on real phones too.
        boolean unknownSerial = Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Build.SERIAL.equalsIgnoreCase("unknown");
        boolean androidSerial = Build.SERIAL.equalsIgnoreCase("android");
        boolean x86SdkModel = Build.MODEL.contains("Android SDK built for x86");
        boolean genymotion = Build.MANUFACTURER.contains("Genymotion");
        boolean genericBrandAndDevice = (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
        boolean googleSdkProduct = "google_sdk".equals(Build.PRODUCT);
        boolean result = (genericFingerprint || vboxFingerprint || testKeysFingerprint || googleSdkModel || emulatorModel || unknownSerial || androidSerial || x86SdkModel || genymotion || genericBrandAndDevice || googleSdkProduct);
        // the operator name is only queried when no build property matched
        if (!result) {
            // Reached only when no build field matched; the result is then true when the network
            // operator name equals android in any letter case or when no activity handles a dial
            // intent.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operatorName = telephonyManager.getNetworkOperatorName();
            String operator = operatorName.toLowerCase();
            boolean androidOperator = operator.equals("android");
            result = (androidOperator || !hasDialer);
        }
        return result;
    }

    /**
     * Does nothing until init has set app.
     */
    public static void requestPermissionIfNecessary() {
        if (app != null) {
            TTAdManagerHolder.get().requestPermissionIfNecessary(app);
        }
    }
}
