/*
 * Binds a list of Message objects to chat rows. Each row uses the receiver or sender layout,
 * chosen by comparing the message's creator id with the current user's id, and then shows text, a
 * Glide-loaded image or an audio player, depending on the message kind. Audio playback follows the
 * static selected index: a play tap sets or clears it and refreshes the list, and each bound row
 * then starts or stops its own MediaHelper to match. A per-row Handler polls the player once a
 * second to move the seek bar, and it clears the selection when playback ends.
 */
package com.jalrenex.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;
import com.jalrenex.R;
import com.jalrenex.helper.DateTimeUtil;
import com.jalrenex.helper.Helper;
import com.jalrenex.helper.MediaHelper;
import com.jalrenex.model.Me;
import com.jalrenex.model.Media;
import com.jalrenex.model.Message;
import com.jalrenex.model.User;

import java.util.ArrayList;

public class AdapterChat extends BaseAdapter {
    private ArrayList<Message> chats;
    private LayoutInflater inflater;
    private Context context;
    private User professional;
    private int last_message_id = 0;
    /**
     * Shared by every AdapterChat instance and every ViewHolder; -1 means no audio row is chosen.
     * The constructor resets it, and the polling runnable sets it back to -1 when a player stops.
     */
    public static int selected = -1;
    public static final int RECEIVER = 1, SENDER = 2;

    public AdapterChat(Context context, ArrayList<Message> chats, User professional) {
        super();
        this.chats = chats;
        this.context = context;
        this.professional = professional;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selected = -1;
    }

    @Override
    public int getCount() {
        return this.chats.size();
    }

    @Override
    public Object getItem(int position) {
        return this.chats.get(position);
    }

    /**
     * The row id is the message's chat master id, not its position.
     */
    @Override
    public long getItemId(int position) {
        return this.chats.get(position).getChat_master_id();

    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * A message whose creator id string equals the current user's id gets RECEIVER and every other
     * message gets SENDER, so the list view only passes back a recycled row that has the same
     * layout.
     */
    @Override
    public int getItemViewType(int position) {
        return (chats.get(position).getCreated_by().equals((new Me(context).getId() + "")) ? RECEIVER : SENDER);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            if (getItemViewType(position) == RECEIVER)
                convertView = inflater.inflate(R.layout.custom_item_chat_reciever, parent, false);
            else if (getItemViewType(position) == SENDER)
                convertView = inflater.inflate(R.layout.custom_item_chat_sender, parent, false);
            else convertView = inflater.inflate(R.layout.custom_item_chat_reciever, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

        } else
            holder = (ViewHolder) convertView.getTag();
        final Message message = this.chats.get(position);

        // The same holder is rebound to other positions as the list scrolls, so it records the
        // position it now shows; the playback check below compares this with selected.
        holder.setPosition(position);
        // Each branch sets all three content views, because a recycled row may still show the
        // previous message's kind. For image and audio messages, the message text is the source.
        if (message.isText()) {
            holder.txt_message.setVisibility(View.VISIBLE);
            holder.iv_image.setVisibility(View.GONE);
            holder.layout_audio.setVisibility(View.GONE);
            holder.txt_message.setText(message.getMessage());
        } else if (message.isImage()) {
            holder.txt_message.setVisibility(View.GONE);
            holder.iv_image.setVisibility(View.VISIBLE);
            holder.layout_audio.setVisibility(View.GONE);
            Glide.with(context)
                    .load(message.getMessage())
                    .placeholder(R.drawable.image_holder_square)
                    .dontAnimate()
                    .dontTransform()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.iv_image);
        } else {
            holder.txt_message.setVisibility(View.GONE);
            holder.iv_image.setVisibility(View.GONE);
            holder.layout_audio.setVisibility(View.VISIBLE);
        }

        // date_time must be a numeric string; Long.parseLong throws on anything else, here and in
        // isDateLabelShow.
        holder.txt_time.setText(DateTimeUtil.getFormattedTime(Long.parseLong(message.getDate_time())));
        if (isDateLabelShow(message, position)) {
            holder.layout_date.setVisibility(View.VISIBLE);
            holder.txt_date.setText(DateTimeUtil.getFormattedDateShortFormat(Long.parseLong(message.getDate_time())));
        } else holder.layout_date.setVisibility(View.GONE);
        // Listeners are set again on every bind, so they capture this position's message rather
        // than the one the recycled row showed before.
        holder.iv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.showImageView(context, new Media(message.getMessage()));
            }
        });

        holder.iv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the chosen row clears the selection, and a tap on any other row moves
                // it there. The refresh then stops the old row and starts the new one.
                if (selected == position) {
                    selected = -1;
                } else selected = position;
                notifyDataSetChanged();
            }
        });

        // Progress is kept in seconds: the max is duration / 1000 and polling sets currentPosition
        // / 1000. Touch start removes the polling so it does not move the thumb under the finger.
        // Touch stop restarts the polling and seeks to progress * 1000; for example, dropping the
        // thumb at 40 seeks to 40000.
        holder.seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                holder.removeCallBack();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                holder.setCallBack();
                holder.mediaHelper.setSeekPosition(holder.seek_bar.getProgress() * 1000);
            }
        });

        Log.e("Position", holder.getPosition() + "  Selected :" + selected);
        // Playback follows the shared index. The matching row starts its player and polling, unless
        // it is playing already (a refresh rebinds the same row); every other bound row
        // stops both.
        if (holder.getPosition() == selected) {
            holder.iv_play.setSelected(true);
            if (!holder.mediaHelper.isPlaying()) {
                holder.mediaHelper.startPlayingURL(message.getMessage(), holder.iv_play);
                holder.setCallBack();
                holder.seek_bar.setProgress(0);
                holder.seek_bar.setMax(holder.mediaHelper.getDuration() / 1000);
            }
        } else {
            holder.iv_play.setSelected(false);
            holder.mediaHelper.stopPlaying(holder.iv_play);
            holder.removeCallBack();
        }


        return convertView;
    }


    /**
     * Position 0 always shows a date label. Any other position shows one only when its formatted
     * short date differs, ignoring case, from the previous message's date.
     */
    private boolean isDateLabelShow(Message message, int position) {
        if (position != 0 && position < getCount()) {
            String previous_date = DateTimeUtil.getFormattedDateShortFormat(Long.parseLong(chats.get(position - 1).getDate_time()));
            String current_date = DateTimeUtil.getFormattedDateShortFormat(Long.parseLong(message.getDate_time()));
            return !previous_date.equalsIgnoreCase(current_date);

        } else if (position < 1) return true;
        else return false;
    }

    /**
     * Keeps the last message's id only when it is non-zero, so a trailing message with id 0 leaves
     * the earlier value in place. A null or empty list changes nothing.
     */
    private void setLasMessageId() {
        if (chats != null && chats.size() > 0) {
            int id = chats.get(getCount() - 1).getChat_master_id();
            if (id != 0) last_message_id = id;
        }
    }

    /**
     * Appends and refreshes only for a non-empty list, then takes the last message id from the new
     * tail. add does not update that id.
     */
    public void addAll(ArrayList<Message> list) {
        if (list != null && list.size() > 0) {

            chats.addAll(list);
            setLasMessageId();
            notifyDataSetChanged();
        }
    }

    public void clearAll() {
        if (chats != null && chats.size() > 0) {
            chats.clear();
            notifyDataSetChanged();
        }
    }

    public void add(Message message) {
        if (message != null) {
            chats.add(message);
            notifyDataSetChanged();
        }
    }

    /**
     * Takes out a message shown before the server had it, when sending it failed.
     */
    public void remove(Message message) {
        // Removes the first element equal to message; the list refreshes even when nothing
        // matched.
        chats.remove(message);
        notifyDataSetChanged();
    }

    /**
     * Keeps the given list reference, so later add and remove calls change the caller's list. A
     * null or empty list is ignored, and the old messages stay.
     */
    public void setMessages(ArrayList<Message> chats) {
        if (chats != null && chats.size() > 0) {
            this.chats = chats;
            setLasMessageId();
            notifyDataSetChanged();
        }
    }

    public int getLastMessageId() {
        return last_message_id;
    }


    /**
     * Each holder owns its own MediaHelper and Handler, so each row view controls its own player
     * and polling.
     */
    public static class ViewHolder {
        private Handler mHandler = new Handler();
        private TextView txt_message;
        private TextView txt_time;
        private TextView txt_date;
        private RoundedImageView iv_image;
        private ImageView iv_play;
        private AppCompatSeekBar seek_bar;
        private MediaHelper mediaHelper;
        private LinearLayout layout_date;
        private LinearLayout layout_audio;
        private Runnable runnable;
        private int position;

        private ViewHolder(View v) {
            txt_message = (TextView) v.findViewById(R.id.txt_message);
            iv_image = (RoundedImageView) v.findViewById(R.id.iv_image);
            txt_time = (TextView) v.findViewById(R.id.txt_time);
            txt_date = (TextView) v.findViewById(R.id.txt_date);
            seek_bar = (AppCompatSeekBar) v.findViewById(R.id.seek_bar);
            iv_play = (ImageView) v.findViewById(R.id.iv_play);
            layout_date = (LinearLayout) v.findViewById(R.id.layout_date);
            layout_audio = (LinearLayout) v.findViewById(R.id.layout_audio);
            Helper.ImageSelector(iv_image);
            mediaHelper = new MediaHelper(v.getContext());
            iv_play.setSelected(true);

            // Runs one second after each setCallBack. It copies the player position into the seek
            // bar and reschedules itself while the player is playing; once playback stops, it
            // clears the shared selection and stops posting.
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (mediaHelper != null) {
                        seek_bar.setProgress(mediaHelper.getCurrentPosition() / 1000);
                    }
                    if (mediaHelper.isPlaying())
                        setCallBack();
                    else {
                        selected = -1;
                        removeCallBack();
                    }
                }
            };
        }

        public void removeCallBack() {
            mHandler.removeCallbacks(runnable);
        }

        public void setCallBack() {
            mHandler.postDelayed(runnable, 1000);
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }

}
