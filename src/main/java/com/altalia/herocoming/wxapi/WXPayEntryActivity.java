/*
 * Receives WeChat payment results and forwards them to the game's JavaScript. onCreate builds the
 * API with the configured app id and lets handleIntent dispatch the launch intent. onReq does
 * nothing. onResp logs the code and, for a pay-type response, posts
 * cc.wechatListener.onPayResp(errCode) to the GL thread before finishing.
 */
package com.altalia.herocoming.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.wechat.WechatConstants;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static final String TAG = "MicroMsg.WXPayActivity";
	private static AppActivity app;
		
    public static void init(AppActivity context) {
    	app = context;
    }
	
    private IWXAPI api;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	api = WXAPIFactory.createWXAPI(this, WechatConstants.APP_ID);
        api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// 支付结果
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		
		// Responses of other types are only logged, and finish below still runs for them. The
		// error code reaches JavaScript as a bare number, so ERR_OK arrives as its integer value.
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            final int errCode = resp.errCode;
            Cocos2dxHelper.runOnGLThread(new Runnable() {

				@Override
				public void run() {
		            Cocos2dxJavascriptJavaBridge.evalString("cc.wechatListener.onPayResp(" + errCode + ")");
				}
            	
            });
        }
		finish();
	}

}
