/*
 * Lists attribute name and value pairs, each with an icon, in an Android list view. getView either
 * reuses a passed-in row or inflates a new one, and caches its children in a holder tag. It then
 * hands off to setDetails, which starts the icon load with Glide and fills the two texts. The
 * value goes through Helper.sentenceCaseString before it is shown.
 */
package com.jalrenex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jalrenex.R;
import com.jalrenex.helper.Helper;
import com.jalrenex.model.Attributes;

import java.util.ArrayList;

public class Adapter_Feature extends BaseAdapter {
    private Context context;
    private ArrayList<Attributes> features;


    public Adapter_Feature(Context context, ArrayList<Attributes> features) {
        this.context = context;
        this.features = features;
    }

    @Override
    public int getCount() {
        return features.size();
    }

    @Override
    public Object getItem(int position) {
        return features.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            // The inflater is taken from the parent's context at inflate time instead of being
            // stored, so the constructor needs only the context and the list.
            LayoutInflater layoutInflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.custom_item_for_feature, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        setDetails(viewHolder, position);
        return view;
    }

    private void setDetails(ViewHolder viewHolder, int position) {
        Attributes feature = features.get(position);

        // With a URL, Glide loads it behind the square placeholder. Without one, it loads the
        // placeholder drawable itself, so a recycled row's old icon is replaced either way. Both
        // requests skip animation and transformation and cache the source data on disk.
        if (feature.getAttribute_image() != null && !feature.getAttribute_image().isEmpty()) {
            Glide.with(context).load(feature.getAttribute_image()).placeholder(R.drawable.image_holder_square)
                    .dontAnimate().dontTransform().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(viewHolder.iv_icon);
        } else {
            Glide.with(context).load(R.drawable.image_holder_square)
                    .dontAnimate().dontTransform().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(viewHolder.iv_icon);
        }

        // The name is shown unchanged, while only the value is sentence-cased.
        viewHolder.txt_name.setText(feature.getAttribute_name());
        viewHolder.txt_value.setText(Helper.sentenceCaseString(feature.getAttribute_value()));
    }

    private static class ViewHolder {
        private TextView txt_name;
        private TextView txt_value;
        private ImageView iv_icon;

        private ViewHolder(View v) {
            iv_icon = v.findViewById(R.id.iv_icon);
            txt_name = v.findViewById(R.id.txt_name);
            txt_value = v.findViewById(R.id.txt_value);
        }
    }
}
