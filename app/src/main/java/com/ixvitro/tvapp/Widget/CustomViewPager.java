/*
 * A ViewPager whose swipe paging can be switched off. With dynamic false, both touch hooks return
 * false without calling super, so a swipe never changes the page, while setCurrentItem still does.
 */
package com.ixvitro.tvapp.Widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging by swipe can be turned off with setDynamic(false).
 */
public class CustomViewPager extends ViewPager {

    private boolean dynamic = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The short-circuit skips super, so the pager neither takes touches from its children nor
        // starts a drag.
        return dynamic && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return dynamic && super.onTouchEvent(event);
    }
}
