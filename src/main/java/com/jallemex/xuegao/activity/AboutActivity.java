/*
 * Shows the about screen, filling the version label with the installed package's version name
 * after a "V", and closes when back is pressed.
 */
package com.jallemex.xuegao.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jallemex.xuegao.R;

/**
 * The app's name, its version from the package manager, and the about texts.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		TextView tvVersion = (TextView) findViewById(R.id.tv_version);
		// If the package lookup fails, the label keeps whatever text the layout gave it.
		try {
			tvVersion.setText("V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
