package com.altalia.herocoming.wxapi;

import static org.cocos2dx.javascript.RunGame.fromWechat;
import static org.cocos2dx.javascript.RunGame.scriptCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.RunGame;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WechatEntryTest {
    private Activity game;

    @Before
    public void startGame() throws Exception {
        game = RunGame.launch();
    }

    @Test
    public void theGameStartsAndHandsItselfToBothEntryActivities() {
        assertSame(game, AppActivity.app);
        assertSame(game, ReflectionHelpers.getStaticField(WXEntryActivity.class, "app"));
        assertSame(game, ReflectionHelpers.getStaticField(WXPayEntryActivity.class, "app"));
    }

    @Test
    public void aLoginReachesTheScriptWithItsCodeEscapedAndFinishes() {
        Activity entry = open(WXEntryActivity.class, login(BaseResp.ErrCode.ERR_OK, "0a\"b<c")).get();
        assertEquals(Arrays.asList("cc.wechatListener.onAuthResp(0, \"0a\\u0022b\\u003cc\")"), scriptCalls());
        assertNull(ShadowToast.getLatestToast());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void aFailedLoginWithoutACodeShowsAToastAndSendsAnEmptyCode() {
        open(WXEntryActivity.class, login(BaseResp.ErrCode.ERR_USER_CANCEL, null));
        assertEquals(Arrays.asList("cc.wechatListener.onAuthResp(-2, \"\")"), scriptCalls());
        assertEquals("发送取消, type=1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondLoginArrivesThroughOnNewIntent() {
        ActivityController<WXEntryActivity> entry = open(WXEntryActivity.class, login(0, "first"));
        entry.newIntent(fromWechat(WXEntryActivity.class, login(BaseResp.ErrCode.ERR_AUTH_DENIED, "second")));
        assertEquals(Arrays.asList("cc.wechatListener.onAuthResp(0, \"first\")",
                "cc.wechatListener.onAuthResp(-4, \"second\")"), scriptCalls());
        assertEquals("发送被拒绝, type=1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestsFromWechatShowAToastAndEveryRequestFinishes() {
        ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
        show.message = new WXMediaMessage(new WXTextObject("hello"));
        assertTrue(open(WXEntryActivity.class, show).get().isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(ShowMessageFromWX.Req.class.getName()));
        open(WXEntryActivity.class, new GetMessageFromWX.Req());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(GetMessageFromWX.Req.class.getName()));

        assertTrue(open(WXEntryActivity.class, new LaunchFromWX.Req()).get().isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(scriptCalls().isEmpty());
    }

    @Test
    public void onlyPayResultsReachTheScriptAndEveryResponseFinishes() {
        PayResp pay = new PayResp();
        pay.errCode = BaseResp.ErrCode.ERR_COMM;
        assertTrue(open(WXPayEntryActivity.class, pay).get().isFinishing());
        assertEquals(Arrays.asList("cc.wechatListener.onPayResp(-1)"), scriptCalls());

        assertTrue(open(WXPayEntryActivity.class, login(0, "code")).get().isFinishing());
        assertEquals(1, scriptCalls().size());
    }

    private static SendAuth.Resp login(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> entry, Object message) {
        Intent intent = fromWechat(entry, message);
        return Robolectric.buildActivity(entry, intent).setup();
    }
}
