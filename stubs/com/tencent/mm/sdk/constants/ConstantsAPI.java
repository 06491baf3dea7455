package com.tencent.mm.sdk.constants;

/**
 * Stand-in for the WeChat SDK's constants (the SDK is not served, and WeChat, the host program
 * that answers, is not here). The action and extras are this stand-in's own form of the broadcast
 * that brings WeChat's answers to the app.
 */
public final class ConstantsAPI {
	public static final int COMMAND_SENDAUTH = 1;
	public static final int COMMAND_SENDMESSAGE_TO_WX = 2;
	public static final int COMMAND_GETMESSAGE_FROM_WX = 3;
	public static final int COMMAND_SHOWMESSAGE_FROM_WX = 4;

	public static final String ACTION_RESPONSE = "com.tencent.mm.sdk.ACTION_RESPONSE";
	public static final String EXTRA_COMMAND_TYPE = "wx_command_type";
	public static final String EXTRA_ERR_CODE = "wx_err_code";

	private ConstantsAPI() {
	}
}
