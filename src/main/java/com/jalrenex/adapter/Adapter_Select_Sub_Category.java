/*
 * Adds picker-named selection calls over the single selection inherited from Adapter_Sub_Category.
 */
package com.jalrenex.adapter;

import android.content.Context;

import com.jalrenex.model.Category;

import java.util.ArrayList;

/**
 * The create-post picker over the same data as Adapter_Sub_Category: expanding a group selects that
 * sub-category, and a child click selects a sub-sub-category under it.
 */
public class Adapter_Select_Sub_Category extends Adapter_Sub_Category {

    public Adapter_Select_Sub_Category(Context context, ArrayList<Category> categories) {
        super(context, categories);
    }

    public void setGroupSelected(int group) {
        // A child of -1 highlights the group row and none of its children.
        setSelected(group, -1);
    }

    public void setChildSelected(int group, int child) {
        setSelected(group, child);
    }
}
