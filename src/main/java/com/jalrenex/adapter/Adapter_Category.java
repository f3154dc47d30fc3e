/*
 * Fills a grid of fixed-size square cells, each showing a category's icon and name. An entry with
 * id -1 gets a bundled icon instead of a downloaded logo. Any entry whose name contains "other",
 * in any case, is drawn as a text-only cell with a selector background and the title text size.
 * Both branches of each check set the scale type, visibility, background, text and size they
 * touch, because cells are recycled between entries.
 */
package com.jalrenex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jalrenex.R;
import com.jalrenex.helper.Helper;
import com.jalrenex.model.Category;

import java.util.ArrayList;

public class Adapter_Category extends BaseAdapter {
    private Context context;
    private ArrayList<Category> categories;
    private LayoutInflater inflater;

    public Adapter_Category(Context context, ArrayList<Category> categories) {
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
        // Ids come from the category itself, so the special entry reports -1.
        return this.categories.get(position).getId();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.custom_item_for_category, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

        } else
            holder = (ViewHolder) convertView.getTag();

        Category category = categories.get(position);
        if (category.getId() == -1) {
            // A logo still loading for the cell's earlier entry must not replace the icon.
            Glide.clear(holder.iv_icon);
            holder.iv_icon.setImageResource(R.drawable.icon_vip_user);
            holder.iv_icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.iv_icon.setPadding(0, 0, 0, 0);
        } else {
            // Scale type is set back to center-crop because a recycled cell may have last shown a
            // -1 entry with fit-center.
            holder.iv_icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(context)
                    .load(category.getLogo())
                    .placeholder(R.drawable.image_holder_square)
                    .dontAnimate()
                    .dontTransform()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.iv_icon);
        }

        // The match is case-insensitive and on any substring, so "Others" matches. Such a name
        // keeps its case, while every other name is upper-cased. This check also decides icon
        // visibility, so an "other" entry hides its icon even after a logo load has started above.
        if (categories.get(position).getName().toLowerCase().contains("other")) {
            holder.txt_name.setText(category.getName());
            holder.iv_icon.setVisibility(View.GONE);
            holder.layout_parent.setBackgroundResource(R.drawable.edit_text_selector);
            holder.txt_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_size_title));
        } else {
            holder.txt_name.setText(category.getName().toUpperCase());
            holder.iv_icon.setVisibility(View.VISIBLE);
            holder.layout_parent.setBackgroundColor(Color.TRANSPARENT);
            holder.txt_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_size_date));

        }
        return convertView;
    }

    private static class ViewHolder {
        private TextView txt_name;
        private ImageView iv_icon;
        private LinearLayout layout_parent;

        private ViewHolder(View v) {
            iv_icon = (ImageView) v.findViewById(R.id.iv_icon);
            txt_name = (TextView) v.findViewById(R.id.txt_name);
            layout_parent = (LinearLayout) v.findViewById(R.id.layout_parent);
            ViewGroup.LayoutParams params = layout_parent.getLayoutParams();
            // Square cells sized to device width / 3.25; for example 1080 px gives 332 by 332.
            params.height = (int) (Helper.getDeviceWidth(v.getContext()) / 3.25);
            params.width = (int) (Helper.getDeviceWidth(v.getContext()) / 3.25);
        }
    }

}
