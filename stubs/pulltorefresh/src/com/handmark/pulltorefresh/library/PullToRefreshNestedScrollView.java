/*
 * Stand-in for PullToRefreshNestedScrollView of the app's changed copy of the pull-to-refresh
 * library (com.handmark.pulltorefresh.library).
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;

public class PullToRefreshNestedScrollView extends PullToRefreshBase<NestedScrollView> {

	public PullToRefreshNestedScrollView(Context context) {
		super(context);
	}

	public PullToRefreshNestedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected NestedScrollView createRefreshableView(Context context) {
		return new NestedScrollView(context);
	}
}
