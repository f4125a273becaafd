/*
 * Tests RewardVideo, the ad and emulator-check statics the game's script calls, against the ad SDK
 * and engine stubs. Each test first launches the game, then drives RewardVideo directly or through
 * RunGame.script, and reads back the script calls the bridge stub logged. Loads answer only when
 * the main looper is idled: assertions made before idle() see just the load-start step reports,
 * and those made after it also see the results. Private state, such as the loader, the ad cache
 * and the last step code, is read by reflection.
 */
package org.cocos2dx.javascript.ttunion;

import static org.cocos2dx.javascript.RunGame.script;
import static org.cocos2dx.javascript.RunGame.scriptCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.cocos2dx.javascript.RunGame;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoTest {
    private static final String CODE_ID = "945123456";
    /**
     * What one successful stub load reports, in order: step 901, then onLoaded from the load
     * callback and onCached from the cached callback.
     */
    private static final List<String> LOADED = Arrays.asList(step(901),
            "cc.ttUnionADListener.onLoaded()", "cc.ttUnionADListener.onCached()");

    private Context context;

    @Before
    public void startGame() throws Exception {
        // Sets AppActivity.app, which RewardVideo reaches the game through.
        RunGame.launch();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void initSetsUpALoaderAndEmptiesTheCache() throws Exception {
        RewardVideo.init(640, 1136, 1, CODE_ID, "player-1");
        RewardVideo.preloadADs();
        idle();
        assertEquals(1, cache().size());

        // A second init must drop the ad cached after the first one, so one ad is preloaded before
        // init runs again.
        RewardVideo.init(640, 1136, 1, CODE_ID, "player-1");
        assertNotNull(field("mTTAdNative"));
        assertTrue(cache().isEmpty());
        assertEquals(301, field("_stepCode"));
    }

    @Test
    public void preloadLoadsEachMissingAdAndEachReportsWhenItArrives() throws Exception {
        RewardVideo.init(640, 1136, 2, CODE_ID, "player-1");
        RewardVideo.preloadADs();
        // One load-start report per missing ad, 701 then 702, is sent during preloadADs itself,
        // before any load answers.
        assertEquals(Arrays.asList(step(701), step(702)), scriptCalls());
        idle();
        assertEquals(2, cache().size());
        // The stub delivers each load's callbacks back to back in a single posted runnable, so the
        // three reports stay together: the first ad fills indices 2 to 4 and the second fills 5 to
        // 7.
        assertEquals(LOADED, scriptCalls().subList(2, 5));
        assertEquals(LOADED, scriptCalls().subList(5, 8));

        // With the cache full, a second preload starts nothing, so the count stays at 8.
        RewardVideo.preloadADs();
        assertEquals(8, scriptCalls().size());
    }

    @Test
    public void aRefusedLoadReportsItsError() throws Exception {
        // An empty code id makes the stub loader answer with error 40006, and RewardVideo passes
        // both the code and the message to onError as strings.
        RewardVideo.init(640, 1136, 1, "", "player-1");
        RewardVideo.loadAD();
        idle();
        assertEquals(Arrays.asList(step(801), "cc.ttUnionADListener.onError(\"40006\",\"code id is empty\")"),
                scriptCalls());
        assertTrue(cache().isEmpty());
    }

    @Test
    public void showPlaysTheOldestAdOnceAndRefills() throws Exception {
        RewardVideo.init(640, 1136, 2, CODE_ID, "player-1");
        RewardVideo.preloadADs();
        idle();
        // Index 0 holds the oldest ad, the one showAD is expected to play and remove.
        Object oldest = cache().get(0);
        int before = scriptCalls().size();

        // The stub plays the whole ad inside showRewardVideoAd, and runOnGLThread runs at once, so
        // every report arrives synchronously. The reward "1","gold" is the one RewardVideo put in
        // its slot, which the stub echoes back. The refill start 701 comes last.
        script("showAD");
        assertEquals(Arrays.asList("cc.ttUnionADListener.onShow()", "cc.ttUnionADListener.onVideoComplete()",
                "cc.ttUnionADListener.onRewardVerify(\"true\",\"1\",\"gold\")", "cc.ttUnionADListener.onClose()",
                step(701)), scriptCalls().subList(before, scriptCalls().size()));
        // The played ad is removed before the refill answers; after idle the cache holds two
        // again.
        assertFalse(cache().contains(oldest));
        idle();
        assertEquals(2, cache().size());
    }

    @Test
    public void anEmptyCacheOrAnHourOldAdGivesNotLoadedAndARefill() throws Exception {
        RewardVideo.init(640, 1136, 1, CODE_ID, "player-1");
        // With nothing cached, showAD reports notLoaded and starts one load to fill the gap.
        script("showAD");
        assertEquals(Arrays.asList("cc.ttUnionADListener.notLoaded()", step(701)), scriptCalls());
        idle();
        assertEquals(1, cache().size());

        // After Robolectric's clock moves on one hour, the cached ad is too old: showAD discards
        // it instead of playing it, reports notLoaded, and starts a fresh load.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        int before = scriptCalls().size();
        script("showAD");
        assertEquals(Arrays.asList("cc.ttUnionADListener.notLoaded()", step(701)),
                scriptCalls().subList(before, scriptCalls().size()));
        assertTrue(cache().isEmpty());
    }

    @Test
    public void aPhoneWithoutHintsIsNoEmulatorAndTenPointHardwareIs() throws Exception {
        RewardVideo.init(640, 1136, 1, CODE_ID, "player-1");
        // These properties, the camera flash and the seven accelerometers together give the
        // profile for which checkIsEmulator returns false, with step code 601.
        setProperties("1.0", "phone-user", "board", "msm", "qcom");
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        for (int i = 0; i < 7; i++) {
            sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        assertEquals(false, script("checkIsEmulator"));
        assertEquals(601, field("_stepCode"));

        // Changing only ro.hardware turns the result to true, with step code 512.
        ShadowSystemProperties.override("ro.hardware", "ttvm_x86");
        assertEquals(true, script("checkIsEmulator"));
        assertEquals(512, field("_stepCode"));
    }

    @Test
    public void aNullContextSkipsTheFlashAndSensorHints() throws Exception {
        setProperties("", "", "", "msm", "qcom");
        // With a null context the flash and sensor checks are skipped, and these properties alone
        // give false (505).
        assertFalse(RewardVideo.checkIsRunningInEmulator(null));
        assertEquals(505, field("_stepCode"));
        // With the context, those checks also run, and the result becomes true with step code 507.
        assertTrue(RewardVideo.checkIsRunningInEmulator(context));
        assertEquals(507, field("_stepCode"));
    }

    @Test
    public void theLightSensorIsFoundAmongTheSensors() throws Exception {
        // Robolectric's sensor manager starts with no sensors, so the first call finds none and
        // reports 401.
        assertFalse(RewardVideo.hasLightSensor(context));
        assertEquals(401, field("_stepCode"));
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        assertTrue(RewardVideo.hasLightSensor(context));
        assertEquals(402, field("_stepCode"));
    }

    @Test
    public void isEmulatorChecksBuildThenOperatorAndDialer() {
        // A null context always gives false here.
        assertFalse(RewardVideo.isEmulator(null));
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "unknown");
        // SDK_INT is forced to N_MR1 (API 25) so that the "unknown" serial is treated as an
        // emulator sign.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        assertTrue(RewardVideo.isEmulator(context));

        // From Android 8 on, real phones read the serial as "unknown" too.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // Back at the test's own SDK level the result is still true, because no app answers a dial
        // intent yet.
        assertTrue(RewardVideo.isEmulator(context));
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123456"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "com.android.dialer.Dialer";
        // Registering a dialer for exactly this ACTION_DIAL tel: intent lets the dial check
        // resolve it, which makes the result false.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        assertFalse(RewardVideo.isEmulator(context));
        // An operator name of "Android" by itself is then enough to report an emulator again.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Android");
        assertTrue(RewardVideo.isEmulator(context));
    }

    @Test
    public void permissionsAreRequestedWithTheAppOnlyAfterInit() throws Exception {
        // With no app kept, the call has no context to use, and the test checks that nothing is
        // logged.
        ReflectionHelpers.setStaticField(RewardVideo.class, "app", null);
        RewardVideo.requestPermissionIfNecessary();
        assertTrue(ShadowLog.getLogsForTag("TTAdManager").isEmpty());

        RewardVideo.init(640, 1136, 1, CODE_ID, "player-1");
        RewardVideo.requestPermissionIfNecessary();
        // The stub logs the package of the context it is given, which shows that init supplied the
        // game's context.
        assertEquals("requestPermissionIfNecessary com.altalia.herocoming",
                ShadowLog.getLogsForTag("TTAdManager").get(0).msg);
    }

    private static String step(int code) {
        return "cc.ttUnionADListener.onStepCodeResult(\"" + code + "\")";
    }

    private static void idle() {
        // Runs every runnable posted to the main looper; the stub loader answers there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Overrides, through Robolectric, the five system properties these emulator tests vary.
     */
    private static void setProperties(String baseband, String flavor, String board, String platform, String hardware) {
        ShadowSystemProperties.override("gsm.version.baseband", baseband);
        ShadowSystemProperties.override("ro.build.flavor", flavor);
        ShadowSystemProperties.override("ro.product.board", board);
        ShadowSystemProperties.override("ro.board.platform", platform);
        ShadowSystemProperties.override("ro.hardware", hardware);
    }

    private ShadowSensorManager sensors() {
        return shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * Reads a private static by name; ints come back as Integer, so assertEquals compares them as
     * objects.
     */
    private static Object field(String name) {
        return ReflectionHelpers.getStaticField(RewardVideo.class, name);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> cache() {
        // The cast assumes the field is a List; tests only check the cache's size, order and
        // identity.
        return (List<Object>) field("mTTRewardVideoAds");
    }
}
