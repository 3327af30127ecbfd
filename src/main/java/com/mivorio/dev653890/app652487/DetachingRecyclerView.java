/*
 * Keeps a RecyclerView from holding its adapter once it leaves the window, by swapping in no
 * adapter whenever it is detached.
 */
package com.mivorio.dev653890.app652487;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true also removes and recycles the current item views; after this the list has
		// no adapter, so a reattached view shows nothing until one is set again.
		swapAdapter(null, true);
	}
}
