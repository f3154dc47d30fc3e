/*
 * Binds a RecyclerView of posts in which some rows are adverts rather than listings.
 * getItemViewType asks isAd about each position. onBindViewHolder uses that answer to either show
 * the advert image with a link to the offer website, or fill the listing fields and open
 * Fragment_Post_Details on tap. onCreateViewHolder picks the layout from the TYPE field rather
 * than the view type, so adverts and listings share one holder class and layout. The context must
 * be an Activity_Home, because listing taps cast it.
 */
package com.jalrenex.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jalrenex.R;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.controller.Constant;
import com.jalrenex.fragment.Fragment_Post_Details;
import com.jalrenex.fragment.Fragment_Post_List;
import com.jalrenex.helper.Helper;
import com.jalrenex.model.Category;
import com.jalrenex.model.Post;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Recycler adapter for posts. TYPE GRID uses the type 1 product layout and any other value uses
 * type 2. Rows flagged as ads reuse the same holder to show a banner.
 */
public class Adapter_Post extends RecyclerView.Adapter<Adapter_Post.ViewHolder> {

    private ArrayList<Post> posts;
    private Context context;
    /**
     * Starts as GRID, but the constructor always overwrites it.
     */
    private int TYPE = Fragment_Post_List.GRID;
    private Category category;


    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView iv_image, iv_ads;
        private TextView txt_price, txt_name, txt_posted_date, txt_currency, txt_post_views;
        private LinearLayout layout_default;
        private RelativeLayout layout_sold;

        public ViewHolder(View itemView) {
            super(itemView);

            iv_image = (ImageView) itemView.findViewById(R.id.iv_image);
            iv_ads = (ImageView) itemView.findViewById(R.id.iv_ads);
            txt_price = (TextView) itemView.findViewById(R.id.txt_price);
            txt_name = (TextView) itemView.findViewById(R.id.txt_name);
            txt_posted_date = (TextView) itemView.findViewById(R.id.txt_posted_date);
            layout_default = (LinearLayout) itemView.findViewById(R.id.layout_default);

            layout_sold = (RelativeLayout) itemView.findViewById(R.id.layout_sold);
            txt_currency = (TextView) itemView.findViewById(R.id.txt_currency);
            txt_post_views = (TextView) itemView.findViewById(R.id.txt_post_views);
        }
    }

    public Adapter_Post(Context context, ArrayList<Post> posts, int TYPE, Category category) {
        this.context = context;
        this.posts = posts;
        this.category = category;
        this.TYPE = TYPE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Only TYPE decides the layout, not viewType, so advert and listing rows are inflated
        // alike.
        if (TYPE == Fragment_Post_List.GRID) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_for_product_type_1, null);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_for_product_type_2, null);
        }
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Post post = posts.get(position);
        // AD_ITEM_TYPE marks an ad and DEFAULT_ITEM_TYPE a regular post. Both toggle
        // layout_default and iv_ads, so a recycled holder shows the right one.
        if (getItemViewType(position) == Fragment_Post_List.AD_ITEM_TYPE) {
            holder.layout_default.setVisibility(View.GONE);
            holder.iv_ads.setVisibility(View.VISIBLE);
            // A null or empty offer image clears the banner instead, so a recycled holder shows no
            // earlier image.
            if (post.getOffer().getImage() != null && !post.getOffer().getImage().isEmpty()) {
                Glide.with(context).load(post.getOffer().getImage()).dontAnimate().dontTransform().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.iv_ads);
            } else
                Glide.clear(holder.iv_ads);
            holder.iv_ads.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The website string is parsed as a URI and opened with ACTION_VIEW, when
                    // there is one and an app for it.
                    String url = post.getOffer().getWebsite();
                    if (url == null || url.isEmpty())
                        return;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    try {
                        context.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Log.e("Adapter_Post", "No app for " + url);
                    }
                }
            });
        } else {
            holder.layout_default.setVisibility(View.VISIBLE);
            holder.iv_ads.setVisibility(View.GONE);
            holder.txt_price.setText(String.format(Locale.ENGLISH, Constant.TWO_DECIMAL, post.getPrice()));
            // Keeps only the text before the first space, so the value 'A B' shows as 'A'; a value
            // without a space is shown whole.
            holder.txt_posted_date.setText(post.getCreated_datetime().contains(" ") ? post.getCreated_datetime().split(" ")[0] : post.getCreated_datetime());
            holder.txt_post_views.setText(""+post.getPost_view_count());
            // Only the first media URL is loaded; with no media the image is cleared, so a
            // recycled holder does not show another post's picture.
            if (post.getMedia() != null && post.getMedia().size() > 0) {
                Glide.with(context).load(post.getMedia().get(0).getUrl()).placeholder(R.drawable.image_holder_square).dontTransform().dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.iv_image);
            } else
                Glide.clear(holder.iv_image);

            holder.txt_name.setText(post.getTitle());
            if (post.getCity() != null) {
                holder.txt_currency.setText(post.getCity().getCity_currency());
            } else {
                holder.txt_currency.setText(context.getResources().getString(R.string.default_currency));
            }
            // The listener is set again on every bind, so a recycled holder opens the post it is
            // now bound to, captured through the final post variable.
            holder.layout_default.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Activity_Home) context).addFragment(Fragment_Post_Details.newInstance(post), true);
                }
            });
        }
        // In grid mode the image height is the device width divided by 2.2 and truncated; 1080
        // pixels wide gives 490. This runs on every bind, for advert rows too.
        if (TYPE == Fragment_Post_List.GRID) {
            //set height
            ViewGroup.LayoutParams params = holder.iv_image.getLayoutParams();
            params.height = (int) (Helper.getDeviceWidth(context) / 2.2);
        }
        // Runs for advert and listing rows alike and sets both states, so recycled holders never
        // keep a stale sold badge.
        if (post.isIs_sold()) {
            holder.layout_sold.setVisibility(View.VISIBLE);
        } else {
            holder.layout_sold.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Reads the isAds flag of the post at that position, so the position must lie within the
        // posts list.
        if (isAd(position))
            return Fragment_Post_List.AD_ITEM_TYPE;
        else
            return Fragment_Post_List.DEFAULT_ITEM_TYPE;
    }

    private boolean isAd(int position) {
        return posts.get(position).isAds();
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    public int getTYPE() {
        return TYPE;
    }

    /**
     * Changing TYPE affects only holders created afterwards. Holders already built keep the layout
     * they were inflated with, while bound rows apply the grid height rule according to the new
     * value.
     */
    public void setTYPE(int TYPE) {
        this.TYPE = TYPE;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever rows move.
        return position;
    }
}
