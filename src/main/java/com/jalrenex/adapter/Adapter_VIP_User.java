/*
 * Shows a list of users, each row with a photo loaded by Glide and the user's first and last name.
 * Rows are recycled through a ViewHolder kept in the view's tag. The name and photo are set on
 * every bind, so no earlier user's data stays on a recycled row.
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
import com.jalrenex.R;
import com.jalrenex.model.User;

import java.util.ArrayList;

/**
 * List of VIP users: photo and full name. getItem returns the User, which the list's click opens.
 */
public class Adapter_VIP_User extends BaseAdapter {
    private Context context;
    private ArrayList<User> users;
    private LayoutInflater inflater;

    public Adapter_VIP_User(Context context, ArrayList<User> users) {
        this.context = context;
        this.users = users;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, not user ids.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A row is inflated only when the list has none to recycle, and its new holder then caches
        // the two child views.
        if (view == null) {
            view = inflater.inflate(R.layout.custom_item_for_vip_user, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        User user = users.get(position);
        // Joins the two name parts with one space.
        viewHolder.txt_name.setText(String.format("%s %s", user.getFirst_name(), user.getLast_name()));
        // A null URL still goes through Glide, so a recycled row drops the previous user's photo and
        // shows the placeholder.
        Glide.with(context).load(user.getUser_image()).dontAnimate().placeholder(R.drawable.default_user).into(viewHolder.iv_photo);
        return view;
    }

    /**
     * Holds the child views so findViewById runs once per inflated row, not on every bind.
     */
    private static class ViewHolder {
        private ImageView iv_photo;
        private TextView txt_name;

        private ViewHolder(View v) {
            iv_photo = v.findViewById(R.id.iv_photo);
            txt_name = v.findViewById(R.id.txt_name);
        }
    }
}
