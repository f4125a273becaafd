/*
 * Drives the whole game from one JUnit method and also supplies the helpers the other tests share.
 * launch starts the manifest's launcher activity, which registers itself with the WeChat entry
 * activities. script calls RewardVideo statics by reflection. fromWechat pushes a message through
 * WeChat's SDK and hands back the intent it produced, for the caller to build the entry activity
 * with. scriptCalls reads back what the bridge stub logged under the evalString tag, so the order
 * of script calls can be checked after the fact.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.altalia.herocoming.wxapi.WXEntryActivity;
import com.altalia.herocoming.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.cocos2dx.javascript.ttunion.RewardVideo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the game with Robolectric as its Android host, and plays the hosts' parts: the game's
 * script calls RewardVideo as the engine's bridge does, and WeChat sends a login and a pay result.
 * The log it prints shows each call that the script gets. Not a test: it asserts nothing.
 * Run it with: mvn test -Dtest=RunGame
 */
@RunWith(RobolectricTestRunner.class)
public class RunGame {

    @Test
    public void run() throws Exception {
        // Echoes every Log call, the evalString scripts included, to standard output, which is how
        // this run shows what the script receives.
        ShadowLog.stream = System.out;
        // Comes first so that AppActivity.app is set before RewardVideo or the WeChat entry
        // activities look for the running game.
        launch();

        // The third argument is the number of ads kept cached: with 2, preloadADs starts two
        // loads, as RewardVideoTest shows.
        RewardVideo.init(640, 1136, 2, "945123456", "player-1");
        RewardVideo.preloadADs();
        // The stub loader posts its answers to the main looper, so idling it delivers them and
        // fills the cache before the ad is shown.
        shadowOf(Looper.getMainLooper()).idle();
        // The stub plays the oldest ad through at once; showAD then starts a refill load, which
        // the following idle completes.
        script("showAD");
        shadowOf(Looper.getMainLooper()).idle();

        SendAuth.Resp login = new SendAuth.Resp();
        // errCode 0 reaches the script as onAuthResp(0, "021AbCdEf"), with no toast.
        login.errCode = 0;
        login.code = "021AbCdEf";
        Robolectric.buildActivity(WXEntryActivity.class, fromWechat(WXEntryActivity.class, login)).setup();
        PayResp pay = new PayResp();
        // The pay entry passes the code on as it is, here as onPayResp(-2).
        pay.errCode = -2;
        Robolectric.buildActivity(WXPayEntryActivity.class, fromWechat(WXPayEntryActivity.class, pay)).setup();
    }

    /** Opens the activity of the manifest's launcher intent, as Android does. */
    public static Activity launch() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // With no MAIN/LAUNCHER entry in the manifest this gives null and the next line throws a
        // NullPointerException.
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, postCreate, resume and visible, so onCreate has already run
        // and AppActivity.app is set when this returns.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Calls a RewardVideo static as the engine's bridge does, private ones too. */
    public static Object script(String name) {
        // Only no-argument statics can be reached this way: the method is looked up by name and
        // made accessible, and its result comes back boxed, so a boolean returns as Boolean.
        return ReflectionHelpers.callStaticMethod(RewardVideo.class, name);
    }

    /** Sends a response or request through WeChat's SDK, and returns the intent that it starts the entry activity with. */
    public static Intent fromWechat(Class<? extends Activity> entry, Object message) {
        Application application = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        // Anything that is not a BaseResp is cast to BaseReq, so a message of any other type
        // throws ClassCastException.
        if (message instanceof BaseResp) {
            ((BaseResp) message).toBundle(bundle);
        } else {
            ((BaseReq) message).toBundle(bundle);
        }
        // Adds the SDK's own token key and message value, so the bundle carries the same token as
        // a message WeChat sends.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = application.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = bundle;
        // Starts the target activity from the application context; Robolectric does not launch it
        // but records the start.
        MMessageActV2.send(application, args);
        // Takes the recorded start out of Robolectric's list, so it is returned once only; this is
        // null if nothing was started.
        return shadowOf(application).getNextStartedActivity();
    }

    /** The scripts that the game's script engine was given, in order. */
    public static List<String> scriptCalls() {
        List<String> calls = new ArrayList<>();
        // Robolectric resets ShadowLog between tests, so each test reads only its own calls, in
        // the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("evalString")) {
            calls.add(item.msg);
        }
        return calls;
    }
}
