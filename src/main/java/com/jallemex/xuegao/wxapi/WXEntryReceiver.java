/*
 * Receives broadcasts meant for the WeChat SDK, builds a fresh IWXAPI for the app id in WXApi, and
 * lets handleIntent call back onReq or onResp on this object. Both callbacks only show a toast
 * describing what arrived, and request types or response codes not listed produce nothing.
 */
package com.jallemex.xuegao.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryReceiver extends BroadcastReceiver implements IWXAPIEventHandler {

	Context mContext;
	@Override
	public void onReceive(Context context, Intent intent) {
		// Stored before handleIntent because the callbacks it triggers need a Context for their
		// toasts.
		mContext = context;
		IWXAPI api = WXAPIFactory.createWXAPI(context, WXApi.WXAppID);
		api.handleIntent(intent, this);
	}
	
	@Override
	public void onReq(BaseReq req) {
		// Only the get-message and show-message requests are announced; other types fall to the
		// empty default.
		switch (req.getType()) {
		case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
			Toast.makeText(mContext, "get message from wx, processed here", Toast.LENGTH_LONG).show();
			break;
		case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
			Toast.makeText(mContext, "show message from wx, processed here", Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		switch (resp.getType()) {
		case ConstantsAPI.COMMAND_SENDAUTH:
			Toast.makeText(mContext, "get auth resp, processed here", Toast.LENGTH_LONG).show();
			break;
		case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
			// Result of a share sent through WXApi: each known error code maps to its own toast,
			// and any other code is ignored.
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				Toast.makeText(mContext, "认证被否决", Toast.LENGTH_LONG).show();
				break;
			case BaseResp.ErrCode.ERR_UNSUPPORT:
				Toast.makeText(mContext, "不支持错误", Toast.LENGTH_LONG).show();
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				Toast.makeText(mContext, "用户取消", Toast.LENGTH_LONG).show();
				break;
			case BaseResp.ErrCode.ERR_OK:
				Toast.makeText(mContext, "正确返回", Toast.LENGTH_LONG).show();
				break;
			case BaseResp.ErrCode.ERR_SENT_FAILED:
				Toast.makeText(mContext, "发送失败", Toast.LENGTH_LONG).show();
				break;
			case BaseResp.ErrCode.ERR_COMM:
				Toast.makeText(mContext, "一般错误", Toast.LENGTH_LONG).show();
				break;
			}
			break;
		}
	}

}
