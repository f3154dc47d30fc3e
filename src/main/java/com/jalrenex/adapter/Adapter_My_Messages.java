/*
 * Fills a list of conversations with one row per User, showing each person's name, photo, unread
 * count and a preview of their last message. getView reuses recycled row views through the
 * ViewHolder kept in the view tag, then hands each row to setDetails, which binds the data and
 * attaches two click handlers. Tapping the front of a row asks the hosting Activity_Home to add a
 * Fragment_Chat for that user. Tapping the delete area opens a confirmation dialog and, on OK,
 * calls deleteChat on the Fragment_My_Messages passed to the constructor.
 */
package com.jalrenex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.jalrenex.R;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.fragment.Fragment_Chat;
import com.jalrenex.fragment.Fragment_My_Messages;
import com.jalrenex.helper.DateTimeUtil;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.Util;
import com.jalrenex.model.Me;
import com.jalrenex.model.User;

import java.util.ArrayList;
import java.util.Locale;

public class Adapter_My_Messages extends BaseAdapter {
    /**
     * Held by reference, not copied, so getCount, getItem and setDetails all index into the
     * caller's list and positions must stay within its current size.
     */
    private ArrayList<User> users;
    /**
     * Used for resources, Glide, Me settings and dialogs; the row click casts it to Activity_Home,
     * so it must be that activity.
     */
    private Context context;

    private Fragment_My_Messages fm;

    public Adapter_My_Messages(Context context, ArrayList<User> users, Fragment_My_Messages fm) {
        this.context = context;
        this.users = users;
        this.fm = fm;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int i) {
        return users.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as its id, so ids shift whenever the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null view means no recycled row is available, so a new one is inflated and its
        // ViewHolder is stored in the tag; otherwise the tag already holds the holder from that
        // earlier inflation, which saves repeated findViewById lookups.
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = mInflater.inflate(R.layout.custom_item_for_my_message, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        setDetails(viewHolder, i);
        return view;
    }

    /**
     * Caches the child views of one row layout, so rebinding a recycled row needs no lookups.
     */
    private static class ViewHolder {
        private TextView txt_posted,txt_name, txt_counter,txt_last_message;
        private ImageView iv_photo;
        private FrameLayout delete_layout;
        private SwipeRevealLayout swipeLayout;
        private LinearLayout front_layout;
        private ViewHolder(View v) {
            txt_name = (TextView) v.findViewById(R.id.txt_name);
            txt_posted = (TextView) v.findViewById(R.id.txt_posted);
            txt_last_message = (TextView) v.findViewById(R.id.txt_last_message);
            iv_photo = (ImageView) v.findViewById(R.id.iv_photo);
            txt_counter = (TextView) v.findViewById(R.id.txt_counter);
            delete_layout = (FrameLayout) v.findViewById(R.id.delete_layout);
            swipeLayout = (SwipeRevealLayout) v.findViewById(R.id.swipe_layout);
            front_layout = (LinearLayout) v.findViewById(R.id.front_layout);
        }

    }

    /**
     * Binds one conversation row. Last message text and time are shown only when the user has a
     * last message.
     */
    private void setDetails(ViewHolder holder, final int i) {
        final User user = users.get(i);
        if (user.getLast_message() != null) {

            // Text messages are decoded with Util.decodeFromNonLossyAscii before display. The
            // image type shows the word Photo with a photo icon, and every other type, including
            // unknown ones, shows Audio with the recorder icon. Each branch either sets or clears
            // the left drawable, so a recycled row never keeps the previous row's icon.
            if (user.getLast_message().getMessage_type().equals("text")) {
                holder.txt_last_message.setText(Util.decodeFromNonLossyAscii(user.getLast_message().getMessage()));
                holder.txt_last_message.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else if (user.getLast_message().getMessage_type().equals("image")) {
                holder.txt_last_message.setText("Photo");
                @SuppressWarnings("deprecation")
                Drawable img = context.getResources().getDrawable(R.drawable.ic_photo);
                holder.txt_last_message.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            } else {
                holder.txt_last_message.setText("Audio");
                @SuppressWarnings("deprecation")
                Drawable img = context.getResources().getDrawable(R.drawable.ic_audiorecoder);
                holder.txt_last_message.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            }

            // date_time is parsed as epoch milliseconds. When its short-format date equals
            // today's, only the time of day is shown; otherwise only the date is shown. A value
            // that is not a number makes Long.parseLong throw NumberFormatException.
            if (DateTimeUtil.getFormattedDateShortFormat(System.currentTimeMillis()).equals(DateTimeUtil.getFormattedDateShortFormat(Long.parseLong(user.getLast_message().getDate_time())))) {
                holder.txt_posted.setText(DateTimeUtil.getFormattedTime(Long.parseLong(user.getLast_message().getDate_time())));

            } else {
                holder.txt_posted.setText(DateTimeUtil.getFormattedDateShortFormat(Long.parseLong(user.getLast_message().getDate_time())));
            }
        } else {
            // Without a last message, the text, icon and time are cleared so nothing carries over
            // from a recycled row.
            holder.txt_last_message.setText("");
            holder.txt_last_message.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.txt_posted.setText("");
        }
        // Language id 2 puts the last name first; any other id shows the first name, then the last
        // name.
        if (new Me(context).getLanguage_Id() == 2) {
            holder.txt_name.setText(String.format("%s %s", user.getLast_name(), user.getFirst_name()));
        } else {
            holder.txt_name.setText(String.format("%s %s", user.getFirst_name(), user.getLast_name()));
        }
        // Locale.ENGLISH keeps the count in ASCII digits. A zero count hides the badge with GONE,
        // so it takes no space in the row.
        if (user.getTotal_unread_message() != 0) {

            holder.txt_counter.setVisibility(View.VISIBLE);
            holder.txt_counter.setText(String.format(Locale.ENGLISH,"%d", user.getTotal_unread_message()));
        } else {
            holder.txt_counter.setVisibility(View.GONE);
        }

        // Loads the user image with the default_user placeholder and caches the original source on
        // disk.
        Glide.with(context).load(user.getUser_image()).dontAnimate().dontTransform().placeholder(R.drawable.default_user).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.iv_photo);

        // Built once per bind. For language id 2 the question mark goes before the text; for any
        // other id it goes after the full name.
        final String finalMessage = new Me(context).getLanguage_Id() == 2 ? "? " + context.getString(R.string.delete_chat_with) + " " + user.getFirst_name() + " " + user.getLast_name()
                : context.getString(R.string.delete_chat_with) + " " + user.getFirst_name() + " " + user.getLast_name() + " ?";
        holder.delete_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showDialogTwoButton(context, 0, context.getString(R.string.delete_char)
                        , finalMessage,
                        context.getString(R.string.ok), context.getString(R.string.cancel)
                        , new DialogUtil.CallBack() {
                            @Override
                            public void onDismiss(boolean isOk) {
                                // Only OK deletes. The chat master id comes from the last message,
                                // or is 0 when the user has none.
                                if (isOk) {
                                    if (user.getLast_message() != null) {
                                        fm.deleteChat(user.getUser_id(), user.getLast_message().getChat_master_id());
                                    } else {
                                        fm.deleteChat(user.getUser_id(), 0);
                                    }
                                }
                            }
                        });

            }
        });

        holder.front_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity_Home) context).addFragment(Fragment_Chat.newInstance(user), true);
            }
        });
    }
}
