/*
 * Shows a list of recorded voice messages, each row with a play toggle and a seek bar, and lets
 * the user delete a row by long-pressing it. getView reuses row views through a ViewHolder stored
 * in the view's tag, then setDetails wires that row's controls to its position. Each holder owns
 * its own MediaHelper and a Handler loop that moves the seek bar forward every 100 ms while audio
 * plays. The list is shared with the caller by reference, so a deletion here changes the caller's
 * list too, and the fragment is told through showVoiceRecording.
 */
package com.jalrenex.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.jalrenex.R;
import com.jalrenex.fragment.Fragment_Send_Message;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.MediaHelper;
import com.jalrenex.model.VoiceMessage;

import java.util.ArrayList;

public class Adapter_Voice_Message extends BaseAdapter {

    Fragment_Send_Message fm;
    private Context context;
    private ArrayList<VoiceMessage> voiceMessages;

    public Adapter_Voice_Message(Context context, ArrayList<VoiceMessage> voiceMessages, Fragment_Send_Message fm) {
        this.context = context;
        this.voiceMessages = voiceMessages;
        this.fm = fm;

    }

    @Override
    public int getCount() {
        return voiceMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return voiceMessages.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.custom_item_for_voice_message, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        setDetails(viewHolder, position);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                DialogUtil.showDialogTwoButton(context, 0, context.getString(R.string.delete_voice), context.getString(R.string.delete_voice_message), context.getString(R.string.ok), context.getString(R.string.cancel),
                        new DialogUtil.CallBack() {
                            @Override
                            public void onDismiss(boolean isOk) {
                                if (isOk) {
                                    // Removes from the shared list before notifying, so getCount
                                    // already returns the smaller size when the list redraws.
                                    voiceMessages.remove(position);
                                    fm.showVoiceRecording();
                                    notifyDataSetChanged();
                                }
                            }
                        });

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });


        return view;
    }

    /**
     * The holder, and so its player, stays with the row view when that view is recycled for
     * another position; only the click and seek listeners are replaced here.
     */
    private void setDetails(final ViewHolder viewHolder, final int position) {
        viewHolder.iv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A selected icon means idle, since the holder starts selected. A click while idle
                // starts playback, and a click while playing stops it.
                if (viewHolder.iv_play.isSelected()) {
                    viewHolder.iv_play.setSelected(false);
                    viewHolder.mediaHelper.startPlaying(voiceMessages.get(position).getFile(), viewHolder.iv_play);
                    viewHolder.seek_bar.setProgress(0);
                    // The seek bar counts whole seconds. For example, a duration of 45300 ms gives
                    // a maximum of 45.
                    viewHolder.seek_bar.setMax(viewHolder.mediaHelper.getDuration() / 1000);
                    viewHolder.setCallBack();
                } else {
                    viewHolder.iv_play.setSelected(true);
                    viewHolder.mediaHelper.stopPlaying(viewHolder.iv_play);
                }
            }
        });
        viewHolder.seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the polling loop so it does not pull the thumb back while the user drags
                // it.
                viewHolder.removeCallBack();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                viewHolder.setCallBack();
                // Converts seconds back to milliseconds for the player. For example, progress 12
                // seeks to 12000 ms.
                viewHolder.mediaHelper.setSeekPosition(viewHolder.seek_bar.getProgress() * 1000);
            }
        });

    }

    private static class ViewHolder {
        private ImageView iv_play;
        private AppCompatSeekBar seek_bar;
        private MediaHelper mediaHelper;
        /**
         * The Handler is built when the holder is created inside getView, so the runnable runs on
         * that thread and can update the seek bar there.
         */
        private Handler mHandler = new Handler();
        private Runnable runnable;

        private ViewHolder(View v) {
            iv_play = (ImageView) v.findViewById(R.id.iv_play);
            seek_bar = (AppCompatSeekBar) v.findViewById(R.id.seek_bar);
            mediaHelper = new MediaHelper(v.getContext());
            iv_play.setSelected(true);
            // Sets progress from the player position in seconds, then schedules itself again 100
            // ms later. The loop ends on the first tick after playback stops.
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (mediaHelper != null) {
                        seek_bar.setProgress(mediaHelper.getCurrentPosition() / 1000);
                    }
                    if (mediaHelper.isPlaying()) {
                        mHandler.postDelayed(this, 100);
                    }
                }
            };
        }

        public void removeCallBack() {
            mHandler.removeCallbacks(runnable);
        }

        public void setCallBack() {
            mHandler.postDelayed(runnable, 100);
        }
    }

}
