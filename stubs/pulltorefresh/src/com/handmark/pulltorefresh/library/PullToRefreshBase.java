/*
 * Stand-in for PullToRefreshBase of the pull-to-refresh library (com.handmark.pulltorefresh.library),
 * in the changed form the app calls: a two-argument onRefresh and a NestedScrollView variant.
 * Written from the app's callers.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Wraps one refreshable view; the children given in XML go into it. Dragging past its start (or,
 * in Mode.BOTH, past its end) moves the content with the finger; released further than the
 * threshold, the listener is called with the offset: negative when pulled from the start,
 * positive from the end. The content stays moved until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		PULL_FROM_START, BOTH
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView, int value);
	}

	private static final float FRICTION = 2f;
	private static final int THRESHOLD_DP = 48;

	private final T refreshableView;
	private final int touchSlop;
	private final int threshold;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> onRefreshListener;
	private float startY;
	/** -1 while pulled from the start, 1 from the end, 0 when not pulled. */
	private int pullDirection;
	private boolean refreshing;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = (int) (THRESHOLD_DP * context.getResources().getDisplayMetrics().density + 0.5f);
		refreshableView = createRefreshableView(context);
		super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context);

	/** Children, as from XML, go into the refreshable view. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) refreshableView).addView(child, index, params);
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		scrollTo(0, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (refreshing)
			return false;
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startY = event.getY();
			pullDirection = 0;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && pullDirection == 0) {
			pullDirection = directionOf(event.getY() - startY);
		}
		return pullDirection != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshing)
			return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startY = event.getY();
				pullDirection = 0;
				return true;
			case MotionEvent.ACTION_MOVE:
				float dy = event.getY() - startY;
				if (pullDirection == 0)
					pullDirection = directionOf(dy);
				if (pullDirection < 0)
					scrollTo(0, Math.round(Math.min(0f, -dy / FRICTION)));
				else if (pullDirection > 0)
					scrollTo(0, Math.round(Math.max(0f, -dy / FRICTION)));
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				int value = getScrollY();
				pullDirection = 0;
				if (Math.abs(value) >= threshold && onRefreshListener != null) {
					refreshing = true;
					scrollTo(0, Integer.signum(value) * threshold);
					onRefreshListener.onRefresh(this, value);
				} else {
					scrollTo(0, 0);
				}
				return true;
		}
		return false;
	}

	/** The pull a move of dy starts: -1 down at the start, 1 up at the end (Mode.BOTH), else 0. */
	private int directionOf(float dy) {
		if (dy > touchSlop && !refreshableView.canScrollVertically(-1))
			return -1;
		if (dy < -touchSlop && mode == Mode.BOTH && !refreshableView.canScrollVertically(1))
			return 1;
		return 0;
	}
}
