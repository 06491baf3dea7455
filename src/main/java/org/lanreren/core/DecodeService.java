package org.lanreren.core;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.lanreren.djvu.DjvuDocument;

/**
 * Opens a DjVu document and decodes its pages one at a time on a background thread; results are
 * handed back on the UI thread through the container view. A document that cannot be opened has
 * no pages.
 */
public class DecodeService {
	public interface DecodeCallback {
		void decodeComplete(int page, Bitmap bitmap);
	}

	/**
	 * A single thread decodes pages one after another, in the order they were asked for.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private ContentResolver contentResolver;
	private View containerView;
	private DjvuDocument document;

	public void setContentResolver(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}

	public void setContainerView(View containerView) {
		this.containerView = containerView;
	}

	/**
	 * setContentResolver and setContainerView must come first: the open and its error toast use
	 * both.
	 */
	public void open(Uri uri) {
		try {
			InputStream in = contentResolver.openInputStream(uri);
			try {
				document = DjvuDocument.open(in);
			} finally {
				// The stream is closed right after DjvuDocument.open, whether or not it succeeded.
				in.close();
			}
		} catch (IOException e) {
			// A failed open leaves document unchanged, so with no earlier document getPageCount
			// gives 0.
			Toast.makeText(containerView.getContext(), "无法打开文档：" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	public int getPageCount() {
		return document == null ? 0 : document.getPageCount();
	}

	/**
	 * This and getPageHeight need an open document.
	 */
	public int getPageWidth(int page) {
		return document.getPageWidth(page);
	}

	public int getPageHeight(int page) {
		return document.getPageHeight(page);
	}

	/** Renders the page at scale times its size; the callback runs on the UI thread. */
	public void decodePage(final int page, final float scale, final DecodeCallback callback) {
		// The task keeps the document of this call even if recycle clears the field.
		final DjvuDocument doc = document;
		if (doc == null) {
			return;
		}
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = doc.renderPage(page, scale);
				// post runs the callback on the UI thread.
				containerView.post(new Runnable() {
					public void run() {
						callback.decodeComplete(page, bitmap);
					}
				});
			}
		});
	}

	public void recycle() {
		// Pages still queued are dropped and their callbacks never run.
		executor.shutdownNow();
		if (document != null) {
			document.recycle();
			document = null;
		}
	}
}
