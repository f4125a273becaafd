/*
 * Receives the results that the WeChat SDK routes back to the app and hands login results to the
 * game's JavaScript. On creation and on each new intent, handleIntent parses the intent and calls
 * back onReq or onResp. Both callbacks end with finish, so the activity closes once it has handled
 * a result. onResp shows a toast for any non-success code. For an authorization response it also
 * posts the auth code to the GL thread, which runs cc.wechatListener.onAuthResp with the code
 * passed through escapeJsString.
 */
package com.altalia.herocoming.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.wechat.WechatConstants;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private String TAG = "MicroMsg.WXEntryActivity";
	private static AppActivity app;
	private IWXAPI api;

	public static void init(AppActivity context) {
		app = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The false argument turns off the SDK's signature check for this API instance.
		api = WXAPIFactory.createWXAPI(this, WechatConstants.APP_ID, false);
		// An exception from handleIntent is only printed, and in that case neither onReq nor
		// onResp runs.
		try{
		    Intent intent = getIntent();
		    api.handleIntent(intent, this);
		}catch(Exception e){
		    e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this newest intent instead of the one that first
		// started the activity.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
			Toast.makeText(this, req.toString(), Toast.LENGTH_LONG).show();
			break;
		case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
			Toast.makeText(this, req.toString(), Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
		// The activity finishes for every request type, including the ones the switch ignores.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		String result = "";
		// Each known error code maps to its own fixed message, and any other code gets the default
		// one. The message is used only in the toast below.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = "发送成功";
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "发送取消";
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = "发送被拒绝";
			break;
		case BaseResp.ErrCode.ERR_UNSUPPORT:
			result = "不支持的错误";
			break;
		default:
			result = "发送返回";
			break;
		}

		// A success shows no toast and every other code does.
		if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
			Toast.makeText(this, result + ", type=" + resp.getType(), Toast.LENGTH_SHORT).show();
		}
		
		if(resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // The cast holds because only authorization responses reach this branch. A null code
            // becomes the empty string, so escapeJsString, which reads the length, never receives
            // null.
            String code = ((SendAuth.Resp) resp).code;
            if(code == null)
            	code = "";
            
            Log.d(TAG, "onResp: auth code - " + code);
            
            // The values are copied into final locals so the anonymous Runnable can capture them.
            // For example, errCode 0 with code abc runs cc.wechatListener.onAuthResp(0, "abc") on
            // the GL thread.
            final int authErrCode = resp.errCode;
            final String respCode = code;
            Cocos2dxHelper.runOnGLThread(new Runnable() {

				@Override
				public void run() {
					Cocos2dxJavascriptJavaBridge.evalString("cc.wechatListener.onAuthResp(" + authErrCode + ", \"" + escapeJsString(respCode) + "\")");
				}
            	
            });

        }
		finish();
	}

	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '"' || c == '\'' || c < 0x20 || c == '\u2028' || c == '\u2029' || c == '<' || c == '>') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
