/*
 * A ScrollView that calls its single listener, passing the id it was registered with, whenever a
 * downward scroll brings the bottom of its first child into view.
 */
package com.ixvitro.tvapp.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener, with the id it was given, when it is scrolled to the
 * bottom.
 */
public class BounceScrollView extends ScrollView {

    public interface BounceScrollViewListener {
        void botomReached(int id);
    }

    private BounceScrollViewListener listener;
    private int listenerId;

    public BounceScrollView(Context context) {
        super(context);
    }

    public BounceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBounceScrollViewListener(BounceScrollViewListener listener, int id) {
        this.listener = listener;
        this.listenerId = id;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View child = getChildAt(0);
        // t > oldt keeps this to downward scrolls. The child's bottom is in view when it is at
        // most the visible height plus the scroll offset: for example, height 800, t 1200 and
        // bottom 2000 give 2000 <= 2000, so it fires.
        if (listener != null && child != null && t > oldt && child.getBottom() <= getHeight() + t)
            listener.botomReached(listenerId);
    }
}
