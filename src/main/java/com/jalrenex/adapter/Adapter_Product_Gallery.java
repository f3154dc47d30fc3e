/*
 * Pages through a list of Media images, inflating one image page per position and loading it with
 * Glide. The pages are added to and removed from the pager's container by this adapter itself.
 */
package com.jalrenex.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.jalrenex.R;
import com.jalrenex.model.Media;

import java.util.ArrayList;

/**
 * Pager of a post's photos. Server media are loaded from their URL; photos picked while creating a
 * post are loaded from their local file.
 */
public class Adapter_Product_Gallery extends PagerAdapter {
    private Context context;
    private ArrayList<Media> medias;
    private LayoutInflater inflater;

    public Adapter_Product_Gallery(Context context, ArrayList<Media> medias) {
        this.context = context;
        this.medias = medias;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return medias.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view as its key, so a page matches only itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = inflater.inflate(R.layout.custom_item_for_gallery, container, false);
        ImageView iv_image = itemView.findViewById(R.id.iv_image);

        Media media = medias.get(position);
        // A local file wins over the URL, so a media item that has both shows the file.
        if (media.getFile() != null) {
            Glide.with(context).load(media.getFile()).placeholder(R.drawable.placeholder).into(iv_image);
        } else {
            Glide.with(context).load(media.getUrl()).placeholder(R.drawable.placeholder).into(iv_image);
        }

        // The page must be added to the container here; destroyItem removes the same view when the
        // pager drops it.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
