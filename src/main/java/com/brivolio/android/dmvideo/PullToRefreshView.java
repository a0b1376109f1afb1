/*
 * The layout is a vertical stack: the header is added first with a negative top margin equal to
 * its height, then comes the AdapterView child, then the footer below it. Only the header's top
 * margin ever changes. Raising it shows the header, and lowering it further shifts the list up and
 * brings the footer into view. onInterceptTouchEvent steals a vertical drag once
 * isRefreshViewScroll finds the list at its top (pull down) or bottom (pull up). onTouchEvent then
 * drives move and, on release, either starts refreshing or snaps back. A refreshing state blocks
 * new pulls until the caller calls the matching complete method.
 */
package com.brivolio.android.dmvideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新、上拉加载：头部和底部用负的topMargin藏起来，拖动时改变头部的topMargin。
 * The finger moves the content at half speed: a pull of twice the header height (or twice the
 * footer height upwards) is enough to refresh on release.
 */
public class PullToRefreshView extends LinearLayout {
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private View mHeaderView;
	private View mFooterView;
	private AdapterView<?> mAdapterView;
	private int mHeaderViewHeight;
	private int mFooterViewHeight;
	private ImageView mHeaderImageView;
	private ImageView mFooterImageView;
	private TextView mHeaderTextView;
	private TextView mFooterTextView;
	private TextView mHeaderUpdateTextView;
	private ProgressBar mHeaderProgressBar;
	private ProgressBar mFooterProgressBar;
	/**
	 * Starts at 0, which matches no state constant, so the first move always sets the text and
	 * arrow.
	 */
	private int mHeaderState;
	private int mFooterState;
	/**
	 * Set by isRefreshViewScroll, reset to PULL_NONE on up or cancel.
	 */
	private int mPullState; // 当前拖动方向
	/**
	 * Y of the last down in this view's coordinates; every pull distance is measured from it.
	 */
	private int mDownY;
	/**
	 * Moves no larger than this are never treated as pulls.
	 */
	private int mTouchSlop;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// 头部
		mHeaderView = inflater.inflate(R.layout.refresh_header, this, false);
		mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		mHeaderUpdateTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_updated_at);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		mHeaderProgressBar.setVisibility(View.GONE);
		// A spec of 0 is UNSPECIFIED, giving the header's natural height before any layout pass.
		mHeaderView.measure(0, 0);
		mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderViewHeight);
		params.topMargin = -mHeaderViewHeight;
		addView(mHeaderView, 0, params);
		// 列表
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
			}
		}
		// 底部，排在列表下面，超出本view的高度所以看不到
		mFooterView = inflater.inflate(R.layout.refresh_footer, this, false);
		mFooterImageView = (ImageView) mFooterView.findViewById(R.id.pull_to_load_image);
		mFooterTextView = (TextView) mFooterView.findViewById(R.id.pull_to_load_text);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.pull_to_load_progress);
		mFooterProgressBar.setVisibility(View.GONE);
		mFooterView.measure(0, 0);
		mFooterViewHeight = mFooterView.getMeasuredHeight();
		// Appended after the list, so it sits past this view's bottom until the header margin
		// pulls everything up.
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterViewHeight));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true takes the rest of the gesture away from the list; later moves arrive
			// at onTouchEvent.
			if (isRefreshViewScroll(y - mDownY)) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 列表没有接住DOWN时（空白处）后续事件直接到这里
			mDownY = y;
			// Returning true keeps the later moves of this gesture coming here.
			return true;
		case MotionEvent.ACTION_MOVE:
			// No pull has been chosen yet, so each move is checked until one qualifies.
			if (mPullState == PULL_NONE && !isRefreshViewScroll(y - mDownY)) {
				break;
			}
			move(y - mDownY);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPullState == PULL_NONE) {
				break;
			}
			// Applies the release position before the threshold is checked.
			move(y - mDownY);
			int topMargin = getHeaderTopMargin();
			if (mPullState == PULL_DOWN) {
				// A margin of 0 means the header is fully visible.
				if (topMargin >= 0) {
					headerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			} else {
				// The header is pushed past hidden by the whole footer height, so the footer is
				// fully visible.
				if (topMargin <= -(mHeaderViewHeight + mFooterViewHeight)) {
					footerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			}
			mPullState = PULL_NONE;
			break;
		}
		return true;
	}

	/**
	 * 是否由本view处理拖动：列表在顶部时下拉，在底部时上拉
	 */
	private boolean isRefreshViewScroll(int deltaY) {
		// While either end is refreshing, or the move is within the slop, the list keeps the drag.
		if (mHeaderState == REFRESHING || mFooterState == REFRESHING || Math.abs(deltaY) <= mTouchSlop) {
			return false;
		}
		int count = mAdapterView.getChildCount();
		if (deltaY > 0) {
			View child = mAdapterView.getChildAt(0);
			// An empty list allows both directions. Otherwise a pull down needs the first item at
			// or below the top padding.
			if (count == 0 || (mAdapterView.getFirstVisiblePosition() == 0 && child.getTop() >= mAdapterView.getPaddingTop())) {
				mPullState = PULL_DOWN;
				return true;
			}
		} else {
			// For an empty list this is index -1, but count == 0 is tested first so child is not
			// read.
			View child = mAdapterView.getChildAt(count - 1);
			if (count == 0
					|| (mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1 && child.getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom())) {
				mPullState = PULL_UP;
				return true;
			}
		}
		return false;
	}

	/**
	 * 按手指移动距离的一半移动，并切换提示文字和箭头
	 */
	private void move(int deltaY) {
		// Half speed. E.g. header 60 px and finger 150 px down gives -60 + 75 = 15, which is at
		// least 0, so the state becomes release-to-refresh.
		int topMargin = -mHeaderViewHeight + deltaY / 2;
		if (mPullState == PULL_DOWN) {
			// Keeps the header from rising above its hidden position during a pull down.
			topMargin = Math.max(topMargin, -mHeaderViewHeight);
			setHeaderTopMargin(topMargin);
			int state = topMargin >= 0 ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
			if (state != mHeaderState) {
				mHeaderState = state;
				if (state == RELEASE_TO_REFRESH) {
					mHeaderTextView.setText(R.string.pull_to_refresh_release_label);
					mHeaderImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
				} else {
					mHeaderTextView.setText(R.string.pull_to_refresh_pull_label);
					mHeaderImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow);
				}
			}
		} else {
			// E.g. header 60 and footer 50 with the finger 150 px up gives -60 - 75 = -135, which
			// is at most -110, so the state becomes release-to-load. The clamp keeps the header at
			// or above hidden.
			topMargin = Math.min(topMargin, -mHeaderViewHeight);
			setHeaderTopMargin(topMargin);
			int state = topMargin <= -(mHeaderViewHeight + mFooterViewHeight) ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
			if (state != mFooterState) {
				mFooterState = state;
				if (state == RELEASE_TO_REFRESH) {
					mFooterTextView.setText(R.string.pull_to_refresh_footer_release_label);
					mFooterImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow);
				} else {
					mFooterTextView.setText(R.string.pull_to_refresh_footer_pull_label);
					mFooterImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
				}
			}
		}
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		mHeaderView.setLayoutParams(params);
		invalidate();
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	private void headerRefreshing() {
		mHeaderState = REFRESHING;
		// Holds the header fully in view while refreshing; nothing resets this until
		// onHeaderRefreshComplete.
		setHeaderTopMargin(0);
		mHeaderImageView.setVisibility(View.GONE);
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		mHeaderTextView.setText(R.string.pull_to_refresh_refreshing_label);
		if (mOnHeaderRefreshListener != null) {
			// Runs inside onTouchEvent on the UI thread.
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		mFooterState = REFRESHING;
		// Holds the footer fully in view while loading.
		setHeaderTopMargin(-(mHeaderViewHeight + mFooterViewHeight));
		mFooterImageView.setVisibility(View.GONE);
		mFooterProgressBar.setVisibility(View.VISIBLE);
		mFooterTextView.setText(R.string.pull_to_refresh_footer_refreshing_label);
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	/**
	 * 下拉刷新结束，收起头部并记下刷新时间
	 */
	public void onHeaderRefreshComplete() {
		setHeaderTopMargin(-mHeaderViewHeight);
		mHeaderImageView.setVisibility(View.VISIBLE);
		mHeaderImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow);
		mHeaderTextView.setText(R.string.pull_to_refresh_pull_label);
		mHeaderProgressBar.setVisibility(View.GONE);
		// Formats the current time as month-day hour:minute in the default locale.
		mHeaderUpdateTextView.setText("更新于：" + new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
		mHeaderUpdateTextView.setVisibility(View.VISIBLE);
		// Leaving REFRESHING lets isRefreshViewScroll accept pulls again.
		mHeaderState = PULL_TO_REFRESH;
	}

	/**
	 * 上拉加载结束，收起底部
	 */
	public void onFooterRefreshComplete() {
		// The footer follows the header margin, so resetting it to hidden collapses the footer
		// too.
		setHeaderTopMargin(-mHeaderViewHeight);
		mFooterImageView.setVisibility(View.VISIBLE);
		mFooterImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
		mFooterTextView.setText(R.string.pull_to_refresh_footer_pull_label);
		mFooterProgressBar.setVisibility(View.GONE);
		mFooterState = PULL_TO_REFRESH;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerRefreshListener) {
		mOnHeaderRefreshListener = headerRefreshListener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener footerRefreshListener) {
		mOnFooterRefreshListener = footerRefreshListener;
	}

	public interface OnHeaderRefreshListener {
		public void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		public void onFooterRefresh(PullToRefreshView view);
	}
}
