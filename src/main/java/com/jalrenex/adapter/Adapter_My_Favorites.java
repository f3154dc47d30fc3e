/*
 * Lists the user's favorite posts in an Android list view as product cards. Each card shows an
 * image, price with currency, title, date, view count, a sold badge and a delete control. A delete
 * tap opens a two-button confirm dialog. On confirm, the adapter passes the post id to the owning
 * Fragment_My_Favorites through removeFavourite, removes the post from its list and redraws. The
 * list passed in is held by reference, not copied, so that removal also changes the caller's list.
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
import com.jalrenex.fragment.Fragment_My_Favorites;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.Helper;
import com.jalrenex.model.Post;

import java.util.ArrayList;
import java.util.Locale;

public class Adapter_My_Favorites extends BaseAdapter {
    private Context context;
    private ArrayList<Post> posts;
    /**
     * Receives removeFavourite when a delete is confirmed.
     */
    Fragment_My_Favorites fm;

    public Adapter_My_Favorites(Context context, ArrayList<Post> posts, Fragment_My_Favorites fm) {
        this.context = context;
        this.posts = posts;
        this.fm = fm;

    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int position) {
        return posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.custom_item_for_product_type_1, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        setDetails(viewHolder, position);
        return view;
    }

    private void setDetails(final ViewHolder viewHolder, final int position) {
        final Post product = posts.get(position);
        // The price is formatted with the Constant.TWO_DECIMAL pattern under Locale.ENGLISH, so
        // the separator and digits do not follow the device language.
        viewHolder.txt_price.setText(String.format(Locale.ENGLISH, Constant.TWO_DECIMAL, product.getPrice()));
        viewHolder.txt_posted_date.setText(product.getCreated_datetime());
        viewHolder.txt_name.setText(product.getTitle());
        // Appending "" gives the count's plain decimal string, for example 42 becomes "42".
        viewHolder.txt_post_views.setText(product.getPost_view_count() + "");

        // Only the first media item is loaded.
        if (!product.getMedia().isEmpty()) {
            Glide.with(context).load(product.getMedia().get(0).getUrl()).placeholder(R.drawable.image_holder_square).dontTransform().dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(viewHolder.iv_image);
        } else
            Glide.clear(viewHolder.iv_image);

        // Both branches set visibility so a reused row does not keep another post's sold badge.
        if (product.isIs_sold()) {
            viewHolder.layout_sold.setVisibility(View.VISIBLE);
        } else {
            viewHolder.layout_sold.setVisibility(View.GONE);
        }


        // With no city, the currency falls back to the default_currency string resource.
        if(product.getCity() != null) {
            viewHolder.txt_currency.setText(product.getCity().getCity_currency());
        }else {
            viewHolder.txt_currency.setText(context.getResources().getString(R.string.default_currency));
        }

        // Replaced on every bind. The handler captures this bind's position and product, so it
        // acts on the post the row showed when bound.
        viewHolder.iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.showDialogTwoButton(context, 0, context.getString(R.string.alert), context.getString(
                        R.string.remove_item_from_favorite_list), context.getString(R.string.ok), context.getString(R.string.cancel),
                        new DialogUtil.CallBack() {
                            @Override
                            public void onDismiss(boolean confirmed) {
                                if (confirmed) {
                                    // The fragment is told first, using the id of the post at the
                                    // bound position. The list then removes the bound post by
                                    // object rather than by index, and notifyDataSetChanged
                                    // redraws the remaining rows.
                                    fm.removeFavourite(posts.get(position).getPost_id());
                                    posts.remove(product);
                                    notifyDataSetChanged();
                                }
                            }
                        });

            }
        });
    }

    private static class ViewHolder {
        private ImageView iv_image;
        private ImageView iv_delete;
        private RelativeLayout layout_sold;
        private TextView txt_price;
        private TextView txt_name;
        private TextView txt_posted_date;
        private TextView txt_currency;
        private TextView txt_post_views;

        public ViewHolder(View v) {
            iv_image = v.findViewById(R.id.iv_image);
            iv_delete = v.findViewById(R.id.iv_delete);
            layout_sold = v.findViewById(R.id.layout_sold);
            txt_price = v.findViewById(R.id.txt_price);
            txt_name = v.findViewById(R.id.txt_name);
            txt_posted_date = v.findViewById(R.id.txt_posted_date);
            txt_currency = v.findViewById(R.id.txt_currency);
            txt_post_views = v.findViewById(R.id.txt_post_views);

            // The delete icon and its label are made visible only once, when the row is created.
            // Later binds never change them.
            iv_delete.setVisibility(View.VISIBLE);
            v.findViewById(R.id.txt_delete).setVisibility(View.VISIBLE);

            // The image height is the device width divided by 2.3. For example, a width of 1080
            // gives 469.56, which the int cast truncates to 469.
            ViewGroup.LayoutParams layoutParams = iv_image.getLayoutParams();
            layoutParams.height = (int) (Helper.getDeviceWidth(v.getContext()) / 2.3);
        }


    }
}
