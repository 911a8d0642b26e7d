/*
 * A GridLayoutManager that, on phones, changes the span count so that each column stays close to
 * the screen width divided by the requested count; on other devices the requested count is kept.
 * When the RecyclerView has not been measured yet, a one-shot global layout listener redoes the
 * calculation once it has a width.
 */
package com.evneria.AlfarizkiDev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	/**
	 * Mirrors the last value passed to setSpanCount and serves as the base count for
	 * recalculation.
	 */
	protected int spanCount;

	/**
	 * Removes itself first, so it runs only once per registration, and then applies the
	 * recalculated count.
	 */
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// --- remove listener.
			View viewFromWhichToRemove = recyclerView;

			// Before API 16 only removeGlobalOnLayoutListener is available.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				viewFromWhichToRemove.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				viewFromWhichToRemove.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			// --- set new Span Count.
			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
		}
	}

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	protected final int calculateSpanCount(int defaultSpanCount) {
		// --- validate.
		RecyclerView recyclerView = recyclerViewRef.get();

		if (recyclerView == null) {
			return defaultSpanCount;
		} else if (recyclerView.getWidth() == 0) {
			// The default is returned for now, and the listener applies the real count after
			// layout. Every call made while the width is 0 adds another listener.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			return defaultSpanCount;
		}

		Context context = recyclerView.getContext();

		if (ScreenUtils.isPhone(context)) {
			// Example: default 2, screen 1080, so the target column width is 540. For a view 2000
			// wide the width differences are 460 for span 2, 126 for span 3, 40 for span 4 and 140
			// for span 5; the difference rose, so the loop stops and returns 4.
			int viewWidth = recyclerView.getWidth();
			int screenWidth = ScreenUtils.getScreenWidth(context);
			int optColumnWidth = screenWidth / defaultSpanCount;
			int optSpanCount = defaultSpanCount;
			int offset = 0;
			int span;
			int minWidthDiff = Integer.MAX_VALUE;
			int prevWidthDiff = Integer.MAX_VALUE;
			do {
				// --- try up to nine larger span counts, keeping the one whose column width is closest to the optimal one.
				span = defaultSpanCount + offset++;
				int currWidthPerColumn = viewWidth / span;
				int widthDiff = Math.abs(currWidthPerColumn - optColumnWidth);
				if (widthDiff < minWidthDiff) {
					minWidthDiff = widthDiff;
					optSpanCount = span;
				} else if (widthDiff > prevWidthDiff) {
					break;
				}
				prevWidthDiff = widthDiff;
			} while (offset < 9);
			return optSpanCount;
		} else {
			return defaultSpanCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		// The view reference is set before calculating because calculateSpanCount reads it. It is
		// weak so the manager does not keep the view alive.
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		// Cleared so that later calculations fall back to the default count.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
}
