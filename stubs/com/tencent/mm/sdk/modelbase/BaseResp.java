package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's response (the SDK is not served here): the command type it answers
 * and its error code.
 */
public class BaseResp {
	public static final class ErrCode {
		public static final int ERR_OK = 0;
		public static final int ERR_COMM = -1;
		public static final int ERR_USER_CANCEL = -2;
		public static final int ERR_SENT_FAILED = -3;
		public static final int ERR_AUTH_DENIED = -4;
		public static final int ERR_UNSUPPORT = -5;
	}

	private final int mType;
	public int errCode;

	public BaseResp(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}
}
