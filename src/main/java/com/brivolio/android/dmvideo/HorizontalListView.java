/*
 * A horizontally scrolling adapter view that holds a child for every adapter item, not just the
 * visible ones. The data set observer and setAdapter only set mDataChanged and request layout; the
 * next onMeasure or onLayout then calls fillViews to fetch all item views. onLayout places the
 * views side by side at the list's height and works out how far the content can scroll. The
 * gesture detector, fed from dispatchTouchEvent, scrolls the content within 0..mMaxX and turns
 * taps into item clicks by hit-testing children in content coordinates.
 */
package com.brivolio.android.dmvideo;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向列表：首页每个类目一行，手指左右拖动，点击回调OnItemClickListener
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Set by setAdapter and the observer, cleared only by fillViews.
	 */
	private boolean mDataChanged; // 需要重新取view
	/**
	 * Total children width minus the view width, never below 0, recomputed in every onLayout.
	 */
	private int mMaxX; // 最大滚动距离
	private GestureDetector mGesture;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true makes dispatchTouchEvent report the down as handled, so the
				// parent keeps sending this view the rest of the gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (Math.abs(distanceX) > Math.abs(distanceY)) { // 横向拖动时不让外层ScrollView抢事件
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// distanceX is the movement since the last scroll event and is positive when the
				// finger moves left. E.g. scrollX 100 plus 30 gives 130, which is then clamped
				// into 0..mMaxX.
				int x = getScrollX() + (int) distanceX;
				scrollTo(Math.max(0, Math.min(x, mMaxX)), 0);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Children are laid out in content coordinates, so the scroll offset is added.
				// E.g. a tap at x 50 with scrollX 200 tests content x 250.
				int x = (int) e.getX() + getScrollX();
				int y = (int) e.getY();
				for (int i = 0, n = getChildCount(); i < n; i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
						// Child index i is used as the adapter position; this holds because
						// fillViews adds exactly one child per item, in order.
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * The count is not read here: IndexActivity fills the data after this call, so the views are
	 * only asked for when the list is measured.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			// Stops the old adapter's changes from triggering layouts of this list.
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		// Old children are dropped here, so they are not offered as convertViews to the new
		// adapter, and the scroll goes back to the start.
		removeAllViewsInLayout();
		scrollTo(0, 0);
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/**
	 * 取出全部item，旧的view当作convertView复用
	 */
	private void fillViews() {
		// Copied first because removeAllViewsInLayout clears the children; the old view at index i
		// is offered back as convertView for position i.
		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++) {
			old[i] = getChildAt(i);
		}
		removeAllViewsInLayout();
		for (int i = 0, n = mAdapter.getCount(); i < n; i++) {
			View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			// addViewInLayout is used because this runs inside measure or layout;
			// preventRequestLayout true keeps it from queuing another layout pass.
			addViewInLayout(child, -1, params, true);
		}
		mDataChanged = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super sets the measured width that bounds each child's width below.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mAdapter == null) {
			return;
		}
		if (mDataChanged) {
			fillViews();
		}
		// 高度不固定时取最高的item
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// An exact height is passed straight to the children; otherwise they measure unconstrained
		// so their natural height is found.
		int childHeightSpec = heightMode == MeasureSpec.EXACTLY ? heightMeasureSpec : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST);
		int height = 0;
		for (int i = 0, n = getChildCount(); i < n; i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		if (heightMode != MeasureSpec.EXACTLY) {
			if (heightMode == MeasureSpec.AT_MOST) {
				// E.g. a tallest item of 180 under an AT_MOST of 150 gives 150. With EXACTLY,
				// super's dimension is kept.
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		if (mDataChanged) {
			fillViews();
		}
		// 从左到右依次排开，每个item与列表同高
		int height = bottom - top;
		int x = 0;
		for (int i = 0, n = getChildCount(); i < n; i++) {
			View child = getChildAt(i);
			if (child.getMeasuredHeight() != height) {
				// Children measured with a different height are re-measured at exactly the list
				// height so every item fills it.
				child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
			child.layout(x, 0, x + child.getMeasuredWidth(), height);
			x += child.getMeasuredWidth();
		}
		// E.g. items totalling 900 px in a 600 px wide list give mMaxX 300; content narrower than
		// the list gives 0.
		mMaxX = Math.max(0, x - (right - left));
		if (getScrollX() > mMaxX) {
			// Pulls the scroll back when the content has shrunk below the current offset.
			scrollTo(mMaxX, 0);
		}
	}

	/**
	 * Every event goes to the gesture detector as well, so drags and taps work even over children
	 * that handle touches themselves.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get the event first; the detector then sees the same event, and the result is
		// true if either handled it.
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= mGesture.onTouchEvent(ev);
		return handled;
	}
}
