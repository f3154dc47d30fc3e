/*
 * Adapts a list of categories to an expandable list, with each category's sub_categories as its
 * children. A single (group, child) pair held in two fields decides which rows are highlighted.
 * setSelected changes the pair and redraws, and both row getters compare against it when binding.
 */
package com.jalrenex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.jalrenex.R;
import com.jalrenex.model.Category;

import java.util.ArrayList;

/**
 * Expandable list of sub-categories (groups) and their child categories (children). One group, and
 * optionally one of its children, is shown as selected.
 */
public class Adapter_Sub_Category extends BaseExpandableListAdapter {
    private Context context;
    private ArrayList<Category> categories;
    private LayoutInflater inflater;
    /**
     * -1 means nothing is selected; a selected_child of -1 means no child of the selected group is.
     */
    private int selected_group = -1;
    private int selected_child = -1;

    public Adapter_Sub_Category(Context context, ArrayList<Category> categories) {
        this.context = context;
        this.categories = categories;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * notifyDataSetChanged redraws every visible row, so the previous highlight is cleared. For
     * example, setSelected(2, 0) highlights group 2 and its first child, and setSelected(2, -1)
     * highlights only group 2.
     */
    public void setSelected(int group, int child) {
        selected_group = group;
        selected_child = child;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<Category> children = categories.get(groupPosition).getSub_categories();
        // A null child list counts as no children, so such a group shows none when expanded.
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // This is reached only for positions below getChildrenCount, so the child list is non-null
        // here.
        return categories.get(groupPosition).getSub_categories().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return categories.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return ((Category) getChild(groupPosition, childPosition)).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from category ids but are declared unstable, so the list does not rely on them
        // to keep rows across changes.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null)
            view = inflater.inflate(R.layout.custom_item_for_sub_category_group, parent, false);
        // The group layout's root must be a TextView, since bind receives the row view itself.
        bind((TextView) view, categories.get(groupPosition), selected_group == groupPosition);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null)
            view = inflater.inflate(R.layout.custom_item_for_sub_category_child, parent, false);
        // A child is highlighted only when both indexes match, so with the selection (2, 0), child
        // 0 of group 1 stays plain.
        bind((TextView) view, (Category) getChild(groupPosition, childPosition), selected_group == groupPosition && selected_child == childPosition);
        return view;
    }

    /**
     * The background is set on every bind, because a recycled row still holds the previous row's
     * state.
     */
    private void bind(TextView txt_name, Category category, boolean selected) {
        txt_name.setText(category.getName());
        txt_name.setBackgroundColor(selected ? ContextCompat.getColor(context, R.color.orange_light) : Color.TRANSPARENT);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
