/*
 * Clears its adapter whenever the list leaves the window, so the adapter's views are removed and
 * the adapter is released each time the view is detached.
 */
package com.dalridex.titanic.ringtones.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(final Context context) {
		super(context);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Passing true removes and recycles the current item views as the adapter is cleared.
		swapAdapter(null, true);
	}
}
