/*
 * Runs a small form screen: submit checks the title, sends the three trimmed fields as one event
 * and closes the screen, while back closes it without sending anything.
 */
package com.jallemex.xuegao.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jallemex.xuegao.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for a book that search did not find. The request goes out as an analytics event holding
 * the title, author and publishing; the title is required.
 */
public class HelpActivity extends Activity {
	private EditText mEditTitle;
	private EditText mEditAuthor;
	private EditText mEditPublishing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		mEditTitle = (EditText) findViewById(R.id.edit_title);
		mEditAuthor = (EditText) findViewById(R.id.edit_author);
		mEditPublishing = (EditText) findViewById(R.id.edit_publishing);

		Button btnSubmit = (Button) findViewById(R.id.btn_help_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = mEditTitle.getText().toString().trim();
				// A title of only spaces counts as empty because it is trimmed first; the screen
				// stays open so the user can fill it in.
				if (TextUtils.isEmpty(title)) {
					Toast.makeText(HelpActivity.this, R.string.tips_help_no_title, Toast.LENGTH_SHORT).show();
					return;
				}
				Map<String, String> request = new HashMap<String, String>();
				request.put("title", title);
				// Author and publishing may be empty strings, but they are still put in the map,
				// so every event carries all three keys.
				request.put("author", mEditAuthor.getText().toString().trim());
				request.put("publishing", mEditPublishing.getText().toString().trim());
				// The success toast follows this call directly; nothing here checks whether the
				// event reached the analytics service.
				MobclickAgent.onEvent(HelpActivity.this, "help", request);
				Toast.makeText(HelpActivity.this, R.string.tips_help_submit_finish, Toast.LENGTH_SHORT).show();
				finish();
			}
		});

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
