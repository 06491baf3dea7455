package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's message (the SDK is not served here).
 */
public class WXMediaMessage {
	/** What a message carries: a text or a web page. */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject object) {
		mediaObject = object;
	}
}
