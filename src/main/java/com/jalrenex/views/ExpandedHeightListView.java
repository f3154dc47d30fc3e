/*
 * Overrides only the height measure spec, so the width spec reaches ListView unchanged.
 */
package com.jalrenex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView for use inside a ScrollView: while expanded (the default) it measures every row and
 * takes their full height, so it never scrolls by itself.
 */
public class ExpandedHeightListView extends ListView {

    private boolean expanded = true;

    public ExpandedHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Re-measures at once, since the flag is read only in onMeasure.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded)
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
