/*
 * Stand-in for com.chauthai.swipereveallayout.SwipeRevealLayout (SwipeRevealLayout library). Not
 * the real library: a FrameLayout whose first child is the secondary (behind) view and second
 * child the main view; a horizontal drag slides the main view aside to reveal the secondary one,
 * towards the edge the secondary view is laid out at, and it snaps open or closed on release.
 */
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Only horizontal swipes are handled, with the edge taken from where the secondary view is laid
 * out; the library's dragEdge and mode attributes, including its top and bottom edges, are not
 * read here.
 */
public class SwipeRevealLayout extends FrameLayout {

    private final int touchSlop;
    private float downX, downY, startX;
    private boolean dragging;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Translation of the main view when open: negative when the secondary view is at the right. */
    private float openOffset() {
        View secondary = getChildAt(0);
        return secondary.getLeft() > getPaddingLeft() ? -secondary.getWidth() : secondary.getWidth();
    }

    private void down(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        startX = getChildAt(1).getTranslationX();
        dragging = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2)
            return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            down(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = Math.abs(ev.getX() - downX);
            if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2)
            return super.onTouchEvent(ev);
        View main = getChildAt(1);
        float open = openOffset();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                float x = startX + ev.getX() - downX;
                main.setTranslationX(Math.max(Math.min(open, 0), Math.min(Math.max(open, 0), x)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                boolean opened = Math.abs(main.getTranslationX()) > Math.abs(open) / 2;
                main.animate().translationX(opened ? open : 0).setDuration(200).start();
                break;
        }
        return true;
    }
}
