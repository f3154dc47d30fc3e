/*
 * Renders ChatList entries into one row layout that holds a date header, a sender bubble and a
 * receiver bubble, showing only the parts each entry needs. An entry with a date string shows the
 * header, and its type picks which bubble appears. A non-null file replaces the text with a
 * Glide-loaded image. Both bubbles are always filled with the same message, time and image, so
 * visibility alone decides what the user sees.
 */
package com.jalrenex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalrenex.R;
import com.jalrenex.model.ChatList;

import java.util.ArrayList;

public class Adapter_Chat extends BaseAdapter {
    private ArrayList<ChatList> chatLists;
    private Context context;

    public Adapter_Chat(Context context, ArrayList<ChatList> chatLists) {
        super();
        this.chatLists = chatLists;
        this.context = context;

    }

    @Override
    public int getCount() {
        return this.chatLists.size();
    }

    @Override
    public Object getItem(int position) {
        return this.chatLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, not taken from the entry.
        return position;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.custom_item_for_chat, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

        } else
            holder = (ViewHolder) convertView.getTag();

        setDetails(holder, chatLists.get(position));
        return convertView;
    }

    private void setDetails(ViewHolder holder, ChatList chat) {

        // A null or empty date hides the header; a non-empty date shows it above whichever bubble
        // the type selects.
        if (chat.getMessage_date() != null && !chat.getMessage_date().isEmpty()) {
            holder.txt_date.setText(chat.getMessage_date());
            holder.layout_date.setVisibility(View.VISIBLE);
            holder.layout_sender.setVisibility(View.GONE);
            holder.layout_receiver.setVisibility(View.GONE);
        } else {
            holder.layout_date.setVisibility(View.GONE);
            holder.layout_sender.setVisibility(View.VISIBLE);
            holder.layout_receiver.setVisibility(View.VISIBLE);
        }
        // Any type other than SENDER or RECEIVER hides both bubbles, so that entry shows at most
        // the date header.
        if (chat.getType() == ChatList.SENDER) {
            holder.layout_sender.setVisibility(View.VISIBLE);
            holder.layout_receiver.setVisibility(View.GONE);
        } else if (chat.getType() == ChatList.RECEIVER) {
            holder.layout_sender.setVisibility(View.GONE);
            holder.layout_receiver.setVisibility(View.VISIBLE);
        } else {
            holder.layout_sender.setVisibility(View.GONE);
            holder.layout_receiver.setVisibility(View.GONE);
        }

        // Both image views get the same file and both text views are hidden, so a recycled row
        // that showed text does not keep it; the text branch does the reverse.
        if (chat.getFile() != null) {
            Glide.with(context)
                    .load(chat.getFile())
                    .into(holder.iv_receiver);
            Glide.with(context)
                    .load(chat.getFile())
                    .into(holder.iv_sender);
            holder.iv_receiver.setVisibility(View.VISIBLE);
            holder.iv_sender.setVisibility(View.VISIBLE);
            holder.txt_sender_message.setVisibility(View.GONE);
            holder.txt_receiver_message.setVisibility(View.GONE);
        } else {
            holder.txt_sender_message.setText(chat.getMessage());
            holder.txt_receiver_message.setText(chat.getMessage());
            holder.iv_receiver.setVisibility(View.GONE);
            holder.iv_sender.setVisibility(View.GONE);
            holder.txt_sender_message.setVisibility(View.VISIBLE);
            holder.txt_receiver_message.setVisibility(View.VISIBLE);
        }

        // Times go into both bubbles, in the same way the message body is filled.
        holder.txt_receiver_message_time.setText(chat.getMessage_time());
        holder.txt_sender_message_time.setText(chat.getMessage_time());


    }

    /**
     * Looks up each part once per inflated row. The casts require the layout to declare the
     * bubbles as RelativeLayout and the header as LinearLayout.
     */
    private static class ViewHolder {
        ImageView iv_sender;
        ImageView iv_receiver;
        private RelativeLayout layout_receiver;
        private RelativeLayout layout_sender;
        private LinearLayout layout_date;
        private TextView txt_date;
        private TextView txt_receiver_message;
        private TextView txt_sender_message;
        private TextView txt_receiver_message_time;
        private TextView txt_sender_message_time;

        private ViewHolder(View v) {
            layout_receiver = (RelativeLayout) v.findViewById(R.id.layout_receiver);
            layout_sender = (RelativeLayout) v.findViewById(R.id.layout_sender);
            layout_date = (LinearLayout) v.findViewById(R.id.layout_date);

            iv_sender = (ImageView) v.findViewById(R.id.iv_sender);
            iv_receiver = (ImageView) v.findViewById(R.id.iv_receiver);
            txt_date = (TextView) v.findViewById(R.id.txt_date);
            txt_receiver_message = (TextView) v.findViewById(R.id.txt_receiver_message);
            txt_sender_message = (TextView) v.findViewById(R.id.txt_sender_message);
            txt_receiver_message_time = (TextView) v.findViewById(R.id.txt_receiver_message_time);
            txt_sender_message_time = (TextView) v.findViewById(R.id.txt_sender_message_time);

        }
    }

}
