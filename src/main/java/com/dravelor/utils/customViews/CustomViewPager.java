/*
 * A ViewPager whose swiping can be switched off. With swipeable false, both touch hooks return
 * false, so the pager neither intercepts touches meant for its children nor handles drags itself.
 * Swiping is on by default, and switching it off only affects touch input.
 */
package com.dravelor.utils.customViews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    private boolean swipeable;
    private float downX;

    public CustomViewPager(Context context) {
        super(context);
        swipeable = true;
        downX = -1;
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeable = true;
        downX = -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(!swipeable) {
            return false;
        }
        else {
            return super.onInterceptTouchEvent(event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!swipeable) {
            return false;
        }
        else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Takes effect on the next touch event; no redraw is needed.
     */
    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }
}
