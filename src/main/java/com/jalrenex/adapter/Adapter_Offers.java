/*
 * Supplies full-width offer banners to a ViewPager and inflates a new page for each position.
 * instantiateItem loads the offer image through Glide, adds the page to the container and returns
 * the page view itself. So isViewFromObject matches by identity and destroyItem removes that same
 * view.
 */
package com.jalrenex.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jalrenex.R;
import com.jalrenex.helper.Helper;
import com.jalrenex.model.Offer;

import java.util.ArrayList;

public class Adapter_Offers extends PagerAdapter {
    private Context context;
    private ArrayList<Offer> offers;
    private LayoutInflater mLayoutInflater;

    public Adapter_Offers(Context context, ArrayList<Offer> offers) {
        this.context = context;
        this.offers = offers;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return offers.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView = mLayoutInflater.inflate(R.layout.custom_item_for_offers, container, false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_image);


        //set photo every time when pager change
        if(offers.get(position).getImage() != null){
            // The request is resized to the device width by the device height divided by 1.5; a
            // 1080 by 1920 screen asks for 1080 by 1280. The original source is cached on disk.
            Glide.with(context)
                    .load(offers.get(position).getImage())
                    .override(Helper.getDeviceWidth(context), (int) (Helper.getDeviceHeight(context)/1.5))
                    .placeholder(R.drawable.image_holder_potrait)
                    .dontAnimate()
                    .dontTransform()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageView);
        }else{
            // With no image URL, the placeholder drawable itself is loaded at the same size, so
            // every page shows a picture of the same dimensions.
            Glide.with(context)
                    .load(R.drawable.image_holder_potrait)
                    .override(Helper.getDeviceWidth(context), (int) (Helper.getDeviceHeight(context)/1.5))
                    .dontAnimate()
                    .dontTransform()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageView);
        }

        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of custom_item_for_offers to be a RelativeLayout; any other
        // root throws ClassCastException.
        container.removeView((RelativeLayout) object);
    }
}
