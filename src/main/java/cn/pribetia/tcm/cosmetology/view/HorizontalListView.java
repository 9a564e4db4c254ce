/*
 * Builds its children from the adapter only when marked stale, by setAdapter or the data observer.
 * It then measures each child at its natural width, lays them in one row from x = 0, and moves the
 * whole row with scrollTo as a finger drags. Every adapter item becomes a live child at once, with
 * no recycling, so a long list costs one view per item.
 */
package cn.pribetia.tcm.cosmetology.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Lays every view of its adapter side by side, left to right, and scrolls them sideways by drag.
 * The views are made at the next measure, so a ViewBinder set after setAdapter still applies.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/**
	 * Cleared in onMeasure once the children are rebuilt; a layout pass alone never rebuilds them.
	 */
	private boolean dataChanged = false;
	private float lastX;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// Marks the children stale and resets the scroll, so a new adapter starts at its first
		// item.
		dataChanged = true;
		scrollTo(0, 0);
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (dataChanged) {
			dataChanged = false;
			removeAllViewsInLayout();
			if (adapter != null) {
				for (int i = 0; i < adapter.getCount(); i++) {
					// A null convertView makes the adapter create a new view for every position on
					// each rebuild.
					View child = adapter.getView(i, null, this);
					LayoutParams params = child.getLayoutParams();
					if (params == null) {
						params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
					}
					addViewInLayout(child, -1, params, true);
				}
			}
		}
		int height = 0;
		// Children get an unspecified width, so each takes its natural width; their height is
		// forced to the parent's only when the parent's height is exact.
		int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		// Width is whatever the parent offers; height is the tallest child, bounded by the
		// parent's spec through resolveSize.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			int maxScroll = 0;
			if (getChildCount() > 0) {
				// The farthest scroll is how far the last child's right edge passes the view.
				// Children ending at 900 in a 400-wide view give 500, and a row narrower than the
				// view gives 0.
				maxScroll = Math.max(0, getChildAt(getChildCount() - 1).getRight() - getWidth());
			}
			// Moving the finger left raises scrollX; the result is then clamped to 0..maxScroll.
			int target = (int) (getScrollX() + lastX - event.getX());
			scrollTo(Math.max(0, Math.min(maxScroll, target)), 0);
			lastX = event.getX();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Takes the gesture from the item views once it moves sideways.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The DOWN is recorded here because, once a MOVE is intercepted, onTouchEvent receives
			// moves without ever seeing their DOWN.
			lastX = event.getX();
		}
		return event.getAction() == MotionEvent.ACTION_MOVE;
	}
}
