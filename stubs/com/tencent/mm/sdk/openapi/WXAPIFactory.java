package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

/**
 * Stand-in for the WeChat SDK, which no registry serves; WeChat itself, the host program that
 * would take the messages, is not here. It answers as when WeChat is not installed, writes what it
 * is asked to send to the log under {@link #TAG}, and turns the answer broadcast
 * ({@link ConstantsAPI#ACTION_RESPONSE}) into a request or response for the handler.
 */
public class WXAPIFactory {
	public static final String TAG = "WeChatStandIn";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInAPI(appId);
	}

	private static class StandInAPI implements IWXAPI {
		private final String mAppId;

		StandInAPI(String appId) {
			mAppId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			Log.i(TAG, "registerApp " + appId);
			return true;
		}

		@Override
		public void unregisterApp() {
			Log.i(TAG, "unregisterApp " + mAppId);
		}

		@Override
		public int getWXAppSupportAPI() {
			// Always 0, the value the SDK gives when WeChat is not installed.
			return 0;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			StringBuilder sb = new StringBuilder("sendReq transaction:" + req.transaction);
			if (req instanceof SendMessageToWX.Req) {
				SendMessageToWX.Req send = (SendMessageToWX.Req) req;
				WXMediaMessage msg = send.message;
				sb.append(" scene:").append(send.scene);
				sb.append(" title:").append(msg.title);
				sb.append(" description:").append(msg.description);
				if (msg.mediaObject instanceof WXWebpageObject) {
					sb.append(" link:").append(((WXWebpageObject) msg.mediaObject).webpageUrl);
				} else if (msg.mediaObject instanceof WXTextObject) {
					sb.append(" text:").append(((WXTextObject) msg.mediaObject).text);
				}
				sb.append(" thumb:").append(msg.thumbData == null ? 0 : msg.thumbData.length).append(" bytes");
			}
			Log.i(TAG, sb.toString());
			// Never sends; always false, as the SDK gives when the request can't be sent.
			return false;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			final int type = intent.getIntExtra(ConstantsAPI.EXTRA_COMMAND_TYPE, 0);
			if (type == ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX || type == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
				BaseReq req = new BaseReq() {
					@Override
					public int getType() {
						return type;
					}
				};
				handler.onReq(req);
			} else if (type != 0) {
				BaseResp resp = new BaseResp(type);
				resp.errCode = intent.getIntExtra(ConstantsAPI.EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
				handler.onResp(resp);
			} else {
				return false;
			}
			return true;
		}
	}
}
