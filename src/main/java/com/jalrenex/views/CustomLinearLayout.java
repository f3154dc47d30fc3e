/*
 * Listens to every global layout of its window while attached and turns changes in the visible
 * frame into onShown or onHidden callbacks, firing only when the state flips.
 */
package com.jalrenex.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * LinearLayout that reports the soft keyboard opening and closing. With adjustResize the visible
 * window frame shrinks while the keyboard is up; a loss of more than a sixth of the root height
 * counts as shown.
 */
public class CustomLinearLayout extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface OnSoftKeyboardListener {
        void onShown();

        void onHidden();
    }

    private OnSoftKeyboardListener listener;
    private boolean shown;
    private final Rect frame = new Rect();

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoftKeyboardListener(OnSoftKeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and removed on detach, so a detached view neither receives layouts
        // nor stays referenced by the tree observer.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onGlobalLayout() {
        View root = getRootView();
        root.getWindowVisibleDisplayFrame(frame);
        int height = root.getHeight();
        // height > 0 skips the pass before the root is measured. Example: a root of 1920 px with
        // frame.bottom 1000 gives 920 > 320, so shown; frame.bottom 1800 gives 120, so hidden.
        boolean nowShown = height > 0 && height - frame.bottom > height / 6;
        // shown starts false, so the first layout with the keyboard closed reports nothing.
        if (nowShown == shown)
            return;
        shown = nowShown;
        if (listener != null) {
            if (shown)
                listener.onShown();
            else
                listener.onHidden();
        }
    }
}
