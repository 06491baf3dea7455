/*
 * Plugs a fresh decoding service into the base viewer activity.
 */
package org.lanreren.core;

/** Opens DjVu documents. */
public class MainViewerActivity extends BaseViewerActivity {
	@Override
	protected DecodeService createDecodeService() {
		return new DecodeService();
	}
}
