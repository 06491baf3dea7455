/*
 * Starts MainActivity, then checks that a send-message response broadcast carrying the user-cancel
 * error code ends in the matching toast.
 */
package com.jallemex.xuegao;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

	@Test
	public void answerBroadcastShowsItsToast() {
		AppTestSupport.start();
		// The intent is limited to the app's own package, and the looper is drained after sending
		// so the broadcast is delivered before the toast is checked.
		Intent answer = new Intent(ConstantsAPI.ACTION_RESPONSE)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra(ConstantsAPI.EXTRA_COMMAND_TYPE, ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX)
				.putExtra(ConstantsAPI.EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
		RuntimeEnvironment.getApplication().sendBroadcast(answer);
		AppTestSupport.idle();
		assertTrue(ShadowToast.showedToast("用户取消"));
	}
}
