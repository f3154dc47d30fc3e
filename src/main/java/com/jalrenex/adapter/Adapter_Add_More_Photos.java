/*
 * Shows a grid of Media photos, loading each file with Glide, or an add-photos icon when an item
 * or its file is null. Every cell except the last has a remove control. A tap on it removes that
 * photo from the shared list, asks the owning fragment to check its limit, and then refreshes the
 * grid.
 */
package com.jalrenex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jalrenex.R;
import com.jalrenex.fragment.Fragment_Add_More_Photos;
import com.jalrenex.helper.Helper;
import com.jalrenex.model.Media;

import java.util.ArrayList;

public class Adapter_Add_More_Photos extends BaseAdapter {
    private Context context;
    private ArrayList<Media> photos;
    private Fragment_Add_More_Photos fm;

    public Adapter_Add_More_Photos(Context context, ArrayList<Media> photos, Fragment_Add_More_Photos fm) {
        super();
        this.context = context;
        this.photos = photos;
        this.fm = fm;

    }

    @Override
    public int getCount() {
        return this.photos.size();
    }

    @Override
    public Object getItem(int position) {
        return this.photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it shifts when an earlier photo is removed.
        return position;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.custom_item_for_add_more_photos, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

        } else
            holder = (ViewHolder) convertView.getTag();

        setDetails(holder, position);
        return convertView;
    }

    /**
     * The photo is captured for the listener below, so removal goes by object rather than by a
     * position that may have shifted.
     */
    private void setDetails(ViewHolder holder, final int position) {
        final Media photo = this.photos.get(position);
        if (photo != null && photo.getFile() != null) {
            Glide.with(context)
                    .load(photo.getFile())
                    .centerCrop()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.iv_offer);

        } else {
            Glide.with(context)
                    .load(R.drawable.ic_add_photos)
                    .fitCenter()
                    .dontTransform()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.iv_offer);
        }

        // The last cell's remove control is hidden with INVISIBLE, which keeps its space, whatever
        // that cell holds; with three items, only positions 0 and 1 show it. txt_remove copies the
        // same visibility.
        if (position == photos.size() - 1)
            holder.iv_remove.setVisibility(View.INVISIBLE);
        else
            holder.iv_remove.setVisibility(View.VISIBLE);
        holder.txt_remove.setVisibility(holder.iv_remove.getVisibility());

        holder.iv_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the list passed to the constructor, so the fragment already sees the
                // removal when checkLimit runs; the refresh comes after.
                photos.remove(photo);
                fm.checkLimit();
                notifyDataSetChanged();
            }
        });


    }


    private static class ViewHolder {
        private ImageView iv_offer, iv_remove;
        private LinearLayout layout_parent;
        private View txt_remove;

        private ViewHolder(View v) {
            iv_offer = (ImageView) v.findViewById(R.id.iv_offer);
            iv_remove = (ImageView) v.findViewById(R.id.iv_remove);
            txt_remove = v.findViewById(R.id.txt_remove);
            layout_parent = (LinearLayout) v.findViewById(R.id.layout_parent);
            ViewGroup.LayoutParams params = layout_parent.getLayoutParams();
            // Sets only the height, to device width / 3.3; for example, 1080 px gives 327 px. The
            // width stays as the layout gives it.
            params.height = (int) (Helper.getDeviceWidth(v.getContext()) / 3.3);
        }
    }

}
