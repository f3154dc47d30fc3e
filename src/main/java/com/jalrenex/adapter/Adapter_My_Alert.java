/*
 * Shows notifications in an Android list view, each row with its title and creation time. A
 * notification whose type equals "alert", ignoring case, and that carries a post also shows a post
 * card with a thumbnail, price, title and date. Tapping that card asks Activity_Home to add a post
 * details fragment for the post. Every other row hides the card. Rows are recycled through a
 * holder tag, and setDetails sets every field on each bind.
 */
package com.jalrenex.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalrenex.R;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.fragment.Fragment_Post_Details;
import com.jalrenex.model.Notification;

import java.util.ArrayList;

public class Adapter_My_Alert extends BaseAdapter {
    /**
     * When a post card is tapped, this must be an Activity_Home, because the click handler casts
     * it to that type.
     */
    private Context context;
    private ArrayList<Notification> notifications;

    public Adapter_My_Alert(Context context, ArrayList<Notification> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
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
            view = layoutInflater.inflate(R.layout.custom_item_for_notification, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        setDetails(viewHolder, position);
        return view;
    }

    private void setDetails(ViewHolder viewHolder, int position) {
        final Notification notification = notifications.get(position);
        viewHolder.txt_message.setText(notification.getTitle());
        // Both dates are shown as the raw strings from the model, without reformatting.
        viewHolder.txt_posted.setText(notification.getCreated_datetime());

        // getType must be non-null here, since equalsIgnoreCase is called on it. "Alert" and
        // "ALERT" also match.
        if (notification.getType().equalsIgnoreCase("alert")) {

            if (notification.getPost() != null) {
                viewHolder.layout_post.setVisibility(View.VISIBLE);
                // The first media item is the thumbnail. With no media, no image load is issued and
                // the placeholder shows.
                if (notification.getPost().getMedia() != null && notification.getPost().getMedia().size() > 0) {
                    Glide.with(context).load(notification.getPost().getMedia().get(0).getUrl()).placeholder(R.drawable.image_holder_square).into(viewHolder.iv_post);
                } else
                    Glide.clear(viewHolder.iv_post);

                // String.valueOf gives Java's default text for the price's type, with no currency
                // and no fixed decimals.
                viewHolder.txt_price.setText(String.valueOf(notification.getPost().getPrice()));
                viewHolder.txt_name.setText(notification.getPost().getTitle());
                viewHolder.txt_posted_date.setText(notification.getPost().getCreated_datetime());

                // A new listener replaces the one from the row's previous use, so a tap always
                // opens the post of the notification now shown. The final local lets the anonymous
                // class capture it.
                viewHolder.layout_post.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((Activity_Home) context).addFragment(Fragment_Post_Details.newInstance(notification.getPost()), true);
                    }
                });
            } else
                viewHolder.layout_post.setVisibility(View.GONE);

        } else {
            // Needed for recycled rows that showed a post card before.
            viewHolder.layout_post.setVisibility(View.GONE);
        }
    }

    private static class ViewHolder {
        private TextView txt_posted;
        private TextView txt_message;
        private CardView layout_post;
        private TextView txt_price;
        private TextView txt_name;
        private TextView txt_posted_date;
        private ImageView iv_post;

        private ViewHolder(View v) {
            txt_posted = v.findViewById(R.id.txt_posted);
            txt_message = v.findViewById(R.id.txt_message);

            layout_post = v.findViewById(R.id.layout_post);
            txt_price = v.findViewById(R.id.txt_price);
            txt_name = v.findViewById(R.id.txt_name);
            txt_posted_date = v.findViewById(R.id.txt_posted_date);
            iv_post = v.findViewById(R.id.iv_post);
        }
    }
}
