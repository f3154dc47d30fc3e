/*
 * Fills a list of posts, one row per Post, and reuses rows through a ViewHolder kept in the view
 * tag. getView inflates or recycles a row, and setDetails writes the price, date, title, view
 * count, sold badge, currency and first image into it. The posts list is read by reference, so
 * valid positions follow its current size.
 */
package com.jalrenex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jalrenex.R;
import com.jalrenex.controller.Constant;
import com.jalrenex.helper.Helper;
import com.jalrenex.model.Post;

import java.util.ArrayList;
import java.util.Locale;

public class Adapter_My_Post extends BaseAdapter {
    private ArrayList<Post> posts;
    private Context context;

    public Adapter_My_Post(Context context, ArrayList<Post> posts) {
        this.context = context;
        this.posts = posts;
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int i) {
        return posts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null view means there is nothing to recycle, so a new row is inflated and its holder
        // is stored in the tag for later reuse.
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = mInflater.inflate(R.layout.custom_item_for_product_type_1, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        setDetails(viewHolder, i);
        return view;
    }

    private static class ViewHolder {
        private ImageView iv_image;
        private TextView txt_price, txt_name, txt_posted_date, txt_currency, txt_post_views;
        private RelativeLayout layout_sold;

        public ViewHolder(View convertView) {
            iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
            txt_price = (TextView) convertView.findViewById(R.id.txt_price);
            txt_name = (TextView) convertView.findViewById(R.id.txt_name);
            txt_posted_date = (TextView) convertView.findViewById(R.id.txt_posted_date);
            //set height
            ViewGroup.LayoutParams params = iv_image.getLayoutParams();
            // Sets the image height once, when the holder is created, to the device width divided
            // by 2.3 and truncated; a 1080 pixel wide screen gives 469. Recycled rows keep this
            // height.
            params.height = (int) (Helper.getDeviceWidth(convertView.getContext()) / 2.3);

            layout_sold = (RelativeLayout) convertView.findViewById(R.id.layout_sold);
            txt_currency = (TextView) convertView.findViewById(R.id.txt_currency);
            txt_post_views = (TextView) convertView.findViewById(R.id.txt_post_views);
        }
    }

    private void setDetails(ViewHolder holder, int i) {
        Post post = posts.get(i);
        // The price is formatted with the Constant.TWO_DECIMAL pattern under Locale.ENGLISH, so
        // the decimal separator does not follow the device locale.
        holder.txt_price.setText(String.format(Locale.ENGLISH,Constant.TWO_DECIMAL, post.getPrice()));
        // The created date is shown exactly as stored, with no trimming.
        holder.txt_posted_date.setText(post.getCreated_datetime());
        holder.txt_name.setText(post.getTitle());
        holder.txt_post_views.setText(""+post.getPost_view_count());

        // Both branches set visibility, so a recycled row does not keep the sold badge of an
        // earlier post.
        if (post.isIs_sold()) {
            holder.layout_sold.setVisibility(View.VISIBLE);
        } else {
            holder.layout_sold.setVisibility(View.GONE);
        }


        // The currency comes from the post's city; a post with no city falls back to the
        // default_currency string.
        if (post.getCity() != null) {
            holder.txt_currency.setText(post.getCity().getCity_currency());
        } else {
            holder.txt_currency.setText(context.getResources().getString(R.string.default_currency));
        }

        // Only the first media URL is loaded. Null or empty media skips the load and clears an
        // earlier post's image.
        if (post.getMedia() != null && post.getMedia().size() > 0) {
            Glide.with(context).load(post.getMedia().get(0).getUrl()).placeholder(R.drawable.image_holder_square)
                    .dontTransform().dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.iv_image);
        } else
            Glide.clear(holder.iv_image);
    }
}
