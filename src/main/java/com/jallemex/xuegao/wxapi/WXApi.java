/*
 * Wraps the WeChat SDK's IWXAPI for one Context so callers can register the app, share a text
 * message, or share a link card with a thumbnail. Each send builds a media message and wraps it in
 * a SendMessageToWX.Req with a time-based transaction id. It picks the timeline or chat scene from
 * the installed client's supported API level and hands the request to sendReq. BaseViewerActivity
 * registers in onCreate and unregisters in onDestroy.
 */
package com.jallemex.xuegao.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jallemex.common.utils.Utils;
import com.jallemex.xuegao.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXApi {

	public static final String WXAppID = "YOUR_WX_APP_ID";
	public static final String WXAppSecret = "YOUR_WX_APP_SECRET";
	
	/**
	 * Threshold compared with getWXAppSupportAPI(). At or above it, both send methods target the
	 * timeline scene; below it, they target a chat session.
	 */
	public static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	private Context mContext;
	private IWXAPI api;
	
	public WXApi(Context context) {
		mContext = context;
		api = WXAPIFactory.createWXAPI(mContext, WXAppID);
	}
	
	public void registerToWX() {
		// 将该app注册到微信
		api.registerApp(WXAppID);
	}
	
	public void unregisterFromWX() {
		api.unregisterApp();
	}

	/**
	 * Appends the current millisecond time to type, so "txt" at time 123 gives "txt123", and a
	 * null type gives just "123". Two calls with the same type in one millisecond get the same id.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	public void sendText(final String text) {
		//初始化一个WXTextObject对象
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;

		//用WXTextObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = text;

		//构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("txt"); //transaction字段用于唯一标识一个请求
		req.message = msg;
		req.scene = (api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

		//调用api接口发送数据到微信
		api.sendReq(req);
	}

	public void sendWebPage() {
		sendWebPage("数千份课后答案免费下载，学习必备神器", "好东西怎能独享，快发到朋友圈让小伙伴们都能看到吧！");
	}

	/**
	 * Shares the app's page as sendWebPage() does, with the book in the message.
	 */
	public void sendWebPage(String title, String author, String publishing) {
		// Author and publishing are joined with one space to form the description, so "A" and "B"
		// give "A B".
		sendWebPage(title, author + " " + publishing);
	}

	private void sendWebPage(String title, String description) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.jallemex.xuegao";
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		Bitmap thumb = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.share_image);
		msg.thumbData = Utils.bmpToByteArray(thumb, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = (api.getWXAppSupportAPI() < TIMELINE_SUPPORTED_VERSION) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
	}
}
