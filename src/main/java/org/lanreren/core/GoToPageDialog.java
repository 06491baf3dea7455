/*
 * Reads the page number the user typed, checks it against the decoding service's page count and,
 * if it fits, moves the document view there and closes the dialog.
 */
package org.lanreren.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.lanreren.R;

/** Asks for a 1-based page number and goes there. */
public class GoToPageDialog extends Dialog {
	private final DocumentView documentView;
	private final DecodeService decodeService;

	public GoToPageDialog(Context context, DocumentView documentView, DecodeService decodeService) {
		super(context);
		this.documentView = documentView;
		this.decodeService = decodeService;
		setTitle("跳转到页");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gotopage);
		findViewById(R.id.goToButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToPage();
			}
		});
	}

	private void goToPage() {
		EditText text = (EditText)findViewById(R.id.pageNumberTextEdit);
		int pageCount = decodeService.getPageCount();
		int page;
		try {
			page = Integer.parseInt(text.getText().toString().trim());
		} catch (NumberFormatException e) {
			// Empty or non-numeric text becomes 0, which the range check below rejects like any
			// other bad number.
			page = 0;
		}
		if (page < 1 || page > pageCount) {
			Toast.makeText(getContext(), "页码超出范围：1 - " + pageCount, Toast.LENGTH_SHORT).show();
			return;
		}
		// The view counts pages from 0, so a typed 3 becomes index 2.
		documentView.goToPage(page - 1);
		dismiss();
	}
}
