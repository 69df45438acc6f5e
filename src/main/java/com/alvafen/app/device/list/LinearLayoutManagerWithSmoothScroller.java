/*
 * A LinearLayoutManager, vertical by default, whose smooth scrolls bring the target row to the top
 * of the list instead of the nearest edge. It also turns off predictive item animations. Each
 * smoothScrollToPosition call builds a fresh top-snapping scroller aimed at the given position and
 * starts it.
 */
package com.alvafen.app.device.list;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {

	public LinearLayoutManagerWithSmoothScroller(Context context) {
		super(context, VERTICAL, false);
	}

	public LinearLayoutManagerWithSmoothScroller(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
		RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
		smoothScroller.setTargetPosition(position);
		startSmoothScroll(smoothScroller);
	}

	@Override
	public boolean supportsPredictiveItemAnimations() {
		// Returning false makes RecyclerView skip the pre-layout pass used to animate rows in from
		// or out to off-screen positions.
		return false;
	}

	private class TopSnappedSmoothScroller extends LinearSmoothScroller {
		public TopSnappedSmoothScroller(Context context) {
			super(context);
		}

		@Override
		public PointF computeScrollVectorForPosition(int targetPosition) {
			// The scroll direction is delegated to the outer manager, which derives it from its
			// orientation and reverseLayout.
			return LinearLayoutManagerWithSmoothScroller.this.computeScrollVectorForPosition(targetPosition);
		}

		/**
		 * -1 matches LinearSmoothScroller.SNAP_TO_START.
		 */
		@Override
		protected int getVerticalSnapPreference() {
			// snap the target view to the top of the list
			return -1;
		}
	}

}
