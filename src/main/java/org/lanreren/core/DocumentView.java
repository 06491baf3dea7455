/*
 * Draws document pages as one vertically scrolling strip, taking page sizes and bitmaps from the
 * decoding service and sharing zoom, progress, current page and tap state through the models. Once
 * the view has a width, layout computes each page's top. Every scroll, zoom or size change then
 * runs refresh, which asks for decodes of pages near the screen and recycles distant ones.
 * Finished bitmaps come back through the callback, which stores them and refreshes again.
 * setDecodeService must be called before the view is sized or asked for its page count.
 */
package org.lanreren.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import org.lanreren.core.events.ZoomListener;
import org.lanreren.core.models.CurrentPageModel;
import org.lanreren.core.models.DecodingProgressModel;
import org.lanreren.core.models.TouchModel;
import org.lanreren.core.models.ZoomModel;

/**
 * The pages one under another, fitted to the view width times the zoom. The current page is the
 * one at the top edge of the view; the last page can be scrolled up to the top edge.
 */
public class DocumentView extends View implements ZoomListener {
	private static final int PAGE_GAP = 4;

	private final ZoomModel zoomModel;
	private final DecodingProgressModel progressModel;
	private final CurrentPageModel currentPageModel;
	private final TouchModel touchModel;
	private final GestureDetector gestureDetector;
	private final Scroller scroller;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect pageRect = new Rect();
	/** Decoded pages near the screen. */
	private final SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();
	/**
	 * Pages that have a decode request in flight, so refresh does not queue the same page twice.
	 */
	private final SparseBooleanArray decoding = new SparseBooleanArray();
	private DecodeService decodeService;
	/** Top of every page, then the bottom of the last page plus a gap; null until laid out. */
	private int[] pageTops;
	/** Page to show once the view has its size; -1 for none. */
	private int pendingPage = -1;

	private final DecodeService.DecodeCallback decodeCallback = new DecodeService.DecodeCallback() {
		public void decodeComplete(int page, Bitmap bitmap) {
			decoding.delete(page);
			progressModel.decrease();
			Bitmap old = bitmaps.get(page);
			if (old != null) {
				old.recycle();
			}
			bitmaps.put(page, bitmap);
			// Recycles the page again if it has left the screen meanwhile.
			refresh();
		}
	};

	public DocumentView(Context context, ZoomModel zoomModel, DecodingProgressModel progressModel,
			CurrentPageModel currentPageModel, TouchModel touchModel) {
		super(context);
		this.zoomModel = zoomModel;
		this.progressModel = progressModel;
		this.currentPageModel = currentPageModel;
		this.touchModel = touchModel;
		setBackgroundColor(Color.GRAY);
		scroller = new Scroller(context);
		// Dragging scrolls directly, a fling animates through the scroller within the scroll
		// limits, and a tap toggles the controls.
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				scrollBy(Math.round(distanceX), Math.round(distanceY));
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocities are negated because scroll offsets grow against the finger's motion:
				// flinging upward scrolls further down the document.
				scroller.fling(getScrollX(), getScrollY(), (int)-velocityX, (int)-velocityY, 0, getMaxScrollX(), 0, getMaxScrollY());
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				DocumentView.this.touchModel.toggleSingleTap();
				return true;
			}
		});
	}

	public void setDecodeService(DecodeService decodeService) {
		this.decodeService = decodeService;
	}

	public int getPageCount() {
		return decodeService.getPageCount();
	}

	/** Lays the pages out for the current size and shows them; before layout this waits for it. */
	public void showDocument() {
		// A width of 0 means the view is not measured yet; onSizeChanged calls again once it is,
		// and pendingPage waits until then.
		if (getWidth() == 0 || getPageCount() == 0) {
			return;
		}
		layoutPages();
		int page = pendingPage;
		pendingPage = -1;
		// With no pending page the vertical offset is kept, and scrollTo clamps it to the new
		// limits.
		scrollTo(getScrollX(), page >= 0 ? pageTops[page] : getScrollY());
		refresh();
	}

	public void goToPage(int page) {
		if (getPageCount() == 0) {
			return;
		}
		page = Math.max(0, Math.min(page, getPageCount() - 1));
		if (pageTops == null) {
			pendingPage = page;
			return;
		}
		scroller.forceFinished(true);
		scrollTo(getScrollX(), pageTops[page]);
	}

	public int getCurrentPage() {
		// Before layout, or while a jump is still waiting for it, the pending page is the answer,
		// or 0 when there is none.
		if (pageTops == null || pendingPage >= 0) {
			return Math.max(pendingPage, 0);
		}
		int page = 0;
		// Walks down while the next page's top is at or above the scroll offset; stopping at
		// pageTops.length - 2 skips the end marker. With tops 0, 500, 1000, 1500 and scrollY 700,
		// the result is page 1.
		while (page + 2 < pageTops.length && pageTops[page + 1] <= getScrollY()) {
			page++;
		}
		return page;
	}

	public void zoomChanged(float newZoom, float oldZoom) {
		if (pageTops == null) {
			return;
		}
		// Keeps the horizontal centre and the vertical offset at the same spot in the document:
		// from zoom 1 to 2 at width 400, scrollX 0 becomes (0 + 200) * 2 - 200 = 200.
		float ratio = newZoom / oldZoom;
		int x = Math.round((getScrollX() + getWidth() / 2) * ratio - getWidth() / 2);
		int y = Math.round(getScrollY() * ratio);
		layoutPages();
		scrollTo(x, y);
		refresh();
	}

	@Override
	public void scrollTo(int x, int y) {
		// Every scroll, fling and jump is clamped to the range from 0 to the maximum, so the
		// offset never leaves the pages.
		super.scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), Math.max(0, Math.min(y, getMaxScrollY())));
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Keeps the current page at the top when the size changes.
		if (pendingPage < 0) {
			// A page requested before layout takes precedence over the page currently shown.
			pendingPage = getCurrentPage();
		}
		showDocument();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		refresh();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < bitmaps.size(); i++) {
			int page = bitmaps.keyAt(i);
			// Each bitmap is stretched into its layout slot, so a bitmap decoded at the old zoom
			// still fills the right place until its replacement arrives.
			pageRect.set(0, pageTops[page], getPageWidth(), pageTops[page + 1] - PAGE_GAP);
			canvas.drawBitmap(bitmaps.valueAt(i), null, pageRect, paint);
		}
	}

	private void layoutPages() {
		int pageWidth = getPageWidth();
		// One entry more than there are pages: pageTops[0] is 0, and each later entry adds the
		// scaled height plus the gap. A 600x800 page at page width 300 takes 300 * 800 / 600 + 4 =
		// 404 pixels.
		pageTops = new int[getPageCount() + 1];
		for (int i = 0; i < getPageCount(); i++) {
			pageTops[i + 1] = pageTops[i] + pageWidth * decodeService.getPageHeight(i) / decodeService.getPageWidth(i) + PAGE_GAP;
		}
	}

	private int getPageWidth() {
		return Math.round(getWidth() * zoomModel.getZoom());
	}

	private int getMaxScrollX() {
		return getPageWidth() - getWidth();
	}

	private int getMaxScrollY() {
		if (pageTops == null) {
			return 0;
		}
		int bottom = pageTops[pageTops.length - 1] - PAGE_GAP;
		// Scrolling reaches at least the point where the last page's top meets the view top, or
		// further when the document's bottom lies lower; with tops 0, 404, 808, 1212 and height
		// 600, bottom is 1208 and the limit is max(808, 608) = 808.
		return Math.max(pageTops[pageTops.length - 2], bottom - getHeight());
	}

	/**
	 * Decodes the pages within a screen of the visible area, recycles the others, and reports the
	 * current page.
	 */
	private void refresh() {
		if (pageTops == null) {
			return;
		}
		// Pages are kept within one view height above and below the visible area: with scrollY
		// 1000 and height 600, that range is 400 to 2200.
		int top = getScrollY() - getHeight();
		int bottom = getScrollY() + 2 * getHeight();
		for (int page = 0; page + 1 < pageTops.length; page++) {
			Bitmap bitmap = bitmaps.get(page);
			if (pageTops[page + 1] <= top || pageTops[page] >= bottom) {
				if (bitmap != null) {
					bitmap.recycle();
					bitmaps.remove(page);
				}
			} else if ((bitmap == null || Math.abs(bitmap.getWidth() - getPageWidth()) > 1) && !decoding.get(page)) {
				decoding.put(page, true);
				progressModel.increase();
				decodeService.decodePage(page, (float)getPageWidth() / decodeService.getPageWidth(page), decodeCallback);
			}
		}
		currentPageModel.setCurrentPage(getCurrentPage());
		invalidate();
	}
}
