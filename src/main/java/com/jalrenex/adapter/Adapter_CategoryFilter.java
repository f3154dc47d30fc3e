/*
 * Lists categories by name for a single choice, marking the chosen row with selected text and a
 * visible check image. The choice is kept as a position, with -1 meaning none. It can be set by
 * position or by matching a category's id, and getSelected reads it back, returning null when no
 * valid choice exists.
 */
package com.jalrenex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrenex.R;
import com.jalrenex.model.Category;

import java.util.ArrayList;

public class Adapter_CategoryFilter extends BaseAdapter {
    private Context context;
    private ArrayList<Category> categories;
    private LayoutInflater inflater;
    /**
     * Index into categories; -1 means no choice. Nothing here adjusts it when the list changes.
     */
    private int selected_position = -1;


    public Adapter_CategoryFilter(Context context, ArrayList<Category> categories) {
        super();
        this.context = context;
        this.categories = categories;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.categories.size();
    }

    @Override
    public Object getItem(int position) {
        return this.categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.custom_item_for_city, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

        } else
            holder = (ViewHolder) convertView.getTag();

        Category category = categories.get(position);
        holder.txt_title.setText(category.getName());
        // Both marks follow the one stored position, so the refresh after setSelected moves them
        // to the new row and clears the old one.
        holder.txt_title.setSelected(selected_position == position);
        holder.iv_selected.setVisibility(selected_position == position ? View.VISIBLE : View.GONE);
        return convertView;
    }

    public Category getSelected() {
        // Guards against -1, a null list and a position past the end; for example, 5 with only 3
        // categories returns null.
        if (categories != null && selected_position >= 0 && categories.size() > selected_position)
            return categories.get(selected_position);
        return null;
    }

    /**
     * Picks the first category with the same id. If none matches, or either argument is null, the
     * previous choice stays and no refresh happens.
     */
    public void setSelected(Category category) {
        if (categories != null && category != null) {
            int position = 0;
            for (Category c : categories) {
                if (c.getId() == category.getId()) {
                    setSelected(position);
                    break;
                }
                position++;
            }
        }
    }

    /**
     * Stored without range checks; getSelected does the checking when the value is read.
     */
    public void setSelected(int position) {
        selected_position = position;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        private TextView txt_title;
        private ImageView iv_selected;

        private ViewHolder(View v) {
            txt_title = (TextView) v.findViewById(R.id.txt_title);
            iv_selected = (ImageView) v.findViewById(R.id.iv_selected);
        }
    }

}
