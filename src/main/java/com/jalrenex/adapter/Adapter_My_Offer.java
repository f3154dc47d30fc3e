/*
 * Supplies offer pages to a ViewPager and inflates a fresh view for every page instead of
 * recycling one. instantiateItem builds the page, adds it to the container and returns the view
 * itself as the page key. That is why isViewFromObject compares by identity and destroyItem
 * removes that same object. Tapping the view icon asks the hosting Activity_Home to add a
 * Fragment_View_Offer for the offer at that position.
 */
package com.jalrenex.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalrenex.R;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.fragment.Fragment_View_Offer;
import com.jalrenex.helper.Helper;
import com.jalrenex.model.Offer;

import java.util.ArrayList;

public class Adapter_My_Offer extends PagerAdapter {
    private Context context;
    private ArrayList<Offer> offers;
    private LayoutInflater mLayoutInflater;

    public Adapter_My_Offer(Context context, ArrayList<Offer> offers) {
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
        View itemView = mLayoutInflater.inflate(R.layout.custom_item_for_my_offer, container, false);
        ImageView iv_offer = (ImageView) itemView.findViewById(R.id.iv_offer);
        ImageView iv_view = (ImageView) itemView.findViewById(R.id.iv_view);
        TextView txt_views = (TextView) itemView.findViewById(R.id.txt_views);

        Helper.ImageSelector(iv_view);
        Glide.with(context).load(offers.get(position).getImage()).placeholder(R.drawable.image_holder_potrait).dontAnimate().dontTransform().into(iv_offer);

        // Concatenating with an empty string turns the int count into text; passing the int
        // directly to setText would be taken as a string resource id.
        txt_views.setText("" + offers.get(position).getNumber_of_view());
        iv_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Activity_Home) context).addFragment(Fragment_View_Offer.newInstance(offers.get(position)), true);
            }
        });


        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of custom_item_for_my_offer to be a LinearLayout; any other
        // root throws ClassCastException.
        container.removeView((LinearLayout) object);
    }
}
