/*
 * Shows comments in an Android list view, one row per comment with the poster's full name, photo,
 * comment text and posting time. getView inflates a row only when none is passed in for reuse, and
 * caches the child views in a holder stored as the view's tag. It then fills or empties every
 * field for the comment at that position. The text passes through Util.decodeFromNonLossyAscii
 * before display. The time passes through Helper.formatDate with a day, short month, year and
 * 12-hour clock pattern.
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
import com.jalrenex.helper.Helper;
import com.jalrenex.helper.Util;
import com.jalrenex.model.Comment;

import java.util.ArrayList;

public class Adapter_Comment extends BaseAdapter {
    /**
     * Glide image loads in getView are tied to this context.
     */
    private Context context;
    private ArrayList<Comment> comments;
    private LayoutInflater inflater;

    public Adapter_Comment(Context context, ArrayList<Comment> comments) {
        this.context = context;
        this.comments = comments;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Recycled rows reuse the holder from their tag instead of searching the layout again.
        if (view == null) {
            view = inflater.inflate(R.layout.custom_item_for_comment, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Comment comment = comments.get(position);

        // The name, photo, comment text and date are shown only when the comment carries user
        // details; otherwise the row is emptied.
        if (comment.getUser_details() != null) {
            // Joins first and last name with one space. String.format writes a null part as the
            // word null.
            viewHolder.txt_user_name.setText(String.format("%s %s", comment.getUser_details().getFirst_name(), comment.getUser_details().getLast_name()));

            // A null or empty image URL skips the load and shows the default photo.
            if (comment.getUser_details().getUser_image() != null && !comment.getUser_details().getUser_image().isEmpty()) {
                Glide.with(context).load(comment.getUser_details().getUser_image()).placeholder(R.drawable.default_user).into(viewHolder.iv_photo);
            } else
                Glide.clear(viewHolder.iv_photo);

            viewHolder.txt_comment.setText(Util.decodeFromNonLossyAscii(comment.getComment()));
            viewHolder.txt_posted_date.setText(Helper.formatDate("dd MMM yyyy hh:mm a", comment.getCreated_datetime()));
        } else {
            // Every field is reset rather than skipped, so a reused row cannot keep another
            // comment's content.
            viewHolder.txt_user_name.setText("");
            Glide.clear(viewHolder.iv_photo);
            viewHolder.txt_comment.setText("");
            viewHolder.txt_posted_date.setText("");
        }

        return view;
    }

    private static class ViewHolder {
        private ImageView iv_photo;
        private TextView txt_user_name;
        private TextView txt_posted_date;
        private TextView txt_comment;

        private ViewHolder(View v) {
            iv_photo = v.findViewById(R.id.iv_photo);
            txt_user_name = v.findViewById(R.id.txt_user_name);
            txt_posted_date = v.findViewById(R.id.txt_posted_date);
            txt_comment = v.findViewById(R.id.txt_comment);
        }
    }

}
