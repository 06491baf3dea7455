package com.jallemex.xuegao;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Puts back the framework's own TabHost and TabSpec under Robolectric (named in
 * robolectric.properties): Robolectric's default shadows of them are a legacy fake that creates
 * every tab's content at once and never shows it.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * With no methods here, every TabSpec call goes to the framework's own code.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
