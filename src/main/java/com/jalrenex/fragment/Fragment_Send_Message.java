/*
 * Lets the user answer a post with a text message, voice recordings, or both, and sends them to
 * the chat endpoint for the post's owner. onCreateView builds the screen once from the Post in the
 * arguments. The add area and play icon go through setPlay, and so does the send button while
 * recording; setPlay checks audio and storage permissions, then toggles between starting a
 * RecordingService with a timer and stopping it. The selected state of iv_play is the recording
 * flag read across the class: selected means idle, cleared means recording. A stopped recording is
 * added to the list and its file kept in audio_file, and sendMessage then posts the text through
 * Volley and uploads that file in the background, with a progress dialog that can span both and a
 * success dialog that leaves the screen.
 */
package com.jalrenex.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.jalrenex.R;
import com.jalrenex.controller.WS;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.adapter.Adapter_Voice_Message;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.RequestJson;
import com.jalrenex.helper.AsyncTaskCompleteListener;
import com.jalrenex.helper.Async_Upload_File;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.Helper;
import com.jalrenex.helper.RecordingService;
import com.jalrenex.helper.Util;
import com.jalrenex.model.Me;
import com.jalrenex.model.Message;
import com.jalrenex.model.Post;
import com.jalrenex.model.User;
import com.jalrenex.model.VoiceMessage;
import com.jalrenex.views.ExpandedHeightListView;
import com.tyorikan.voicerecordingvisualizer.RecordingSampler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class Fragment_Send_Message extends Fragment implements EasyPermissions.PermissionCallbacks, View.OnClickListener, RecordingSampler.CalculateVolumeListener, AsyncTaskCompleteListener {
    /**
     * Inflated once and kept across onCreateView calls, so the views, the recording list and the
     * recording state are reused rather than rebuilt.
     */
    private View rootView;
    private Button btn_send;
    private EditText edt_message;
    private Context context;
    private TextView txt_title;
    /**
     * Read from the fragment arguments; post_user is its owner and is sent as the user_id in
     * getParamMap.
     */
    Post post;
    User post_user;
    private LinearLayout layout_add;
    private RelativeLayout layout_recoding;
    private ScrollView scrollView;
    private ImageView iv_icon;
    private ImageView iv_play;
    private ExpandedHeightListView lst_messages;
    private Adapter_Voice_Message adapter;
    /**
     * Recordings made on this screen; its size decides whether sendMessage uploads audio and
     * whether a sent text closes the screen on its own.
     */
    private ArrayList<VoiceMessage> voiceMessages;
    /**
     * Chronometer ticks since the current recording started; reset to 0 at each start.
     */
    int duration = 0;
    private static final int REQUEST_PERMISSION = 102;
    Chronometer mChronometer = null;
    long timeWhenPaused = 0;
    private ImageView visualizer;
    /**
     * Latest finished recording, read from AppController when a recording stops; sendMessage
     * uploads this one file.
     */
    File audio_file = null;
    /**
     * Created on the first onRecord call and reused, so stopService names the same
     * RecordingService component that startService started.
     */
    Intent intent;

    /**
     * Shared by addMessage and the upload callbacks, so a text plus voice send can run under one
     * dialog.
     */
    ProgressDialog progressDialog;

    /**
     * The Post must be Serializable to go into the arguments; onCreateView reads it back under the
     * same "post" key.
     */
    public static Fragment newInstance(Post post) {
        Fragment_Send_Message myFragment = new Fragment_Send_Message();
        Bundle args = new Bundle();
        args.putSerializable("post", post);
        myFragment.setArguments(args);
        return myFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast assumes the host is Activity_Home; the title is set on every call, even when
        // the cached view is reused.
        context = getActivity();
        ((Activity_Home) context).setTitle(getString(R.string.send_your_message));
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_send_your_message,
                    container, false);
            if (getArguments() != null) {
                post = (Post) getArguments().getSerializable("post");
                post_user = post.getUser_details();
            }
            // Order matters: the listeners and details below need the views found by idMapping.
            idMapping();
            setOnClickListeners();
            setDetails();
        }

        return rootView;
    }

    private void idMapping() {
        edt_message = (EditText) rootView.findViewById(R.id.edt_message);
        btn_send = (Button) rootView.findViewById(R.id.btn_send);
        txt_title = (TextView) rootView.findViewById(R.id.txt_title);
        layout_add = (LinearLayout) rootView.findViewById(R.id.layout_add);
        layout_recoding = (RelativeLayout) rootView.findViewById(R.id.layout_recoding);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        iv_icon = (ImageView) rootView.findViewById(R.id.iv_icon);
        iv_play = (ImageView) rootView.findViewById(R.id.iv_play);
        lst_messages = (ExpandedHeightListView) rootView.findViewById(R.id.lst_messages);
        mChronometer = (Chronometer) rootView.findViewById(R.id.chronometer);
        visualizer = (ImageView) rootView.findViewById(R.id.visualizer);
        // Starts iv_play selected, meaning idle; setPlay, stopRecording and onDestroy read this
        // state as the recording flag.
        iv_play.setSelected(true);
    }

    private void setOnClickListeners() {
        btn_send.setOnClickListener(this);
        iv_play.setOnClickListener(this);
        layout_add.setOnClickListener(this);
        Helper.ButtonSelector(layout_add);

    }

    private void setDetails() {
        txt_title.setText(R.string.send_a_voice_message);
        iv_icon.setImageResource(R.drawable.ic_audiorecoder);
        voiceMessages = new ArrayList<>();
        // The adapter receives voiceMessages; later recordings are added to this list and followed
        // by notifyDataSetChanged.
        adapter = new Adapter_Voice_Message(context, voiceMessages, this);
        lst_messages.setAdapter(adapter);
        txt_title.setVisibility(View.VISIBLE);
        // Recording controls stay hidden until setPlay starts a recording.
        layout_recoding.setVisibility(View.GONE);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_add:
                // Tapping the add area toggles, which from idle starts a recording; the area then
                // stays unclickable until showVoiceRecording restores it.
                setPlay(false);
                layout_add.setClickable(false);
                break;
            case R.id.btn_send:
                // While recording, send first stops the recording with isSend true, and
                // stopRecording then queues sendMessage; when idle it sends at once.
                if (!iv_play.isSelected()) {
                    setPlay(true);
                    layout_add.setClickable(false);
                } else {
                    sendMessage();
                }
                break;
            case R.id.iv_play:
                // The play icon toggles: it starts a recording when idle and stops one, without
                // sending, while recording.
                setPlay(false);
                break;
        }
    }

    private void sendMessage() {
        // Blank means empty after trim, so text of only spaces with no recordings shows the error
        // on the text field and sends nothing.
        if (edt_message.getText().toString().trim().isEmpty() && voiceMessages.size() == 0) {
            edt_message.setError(getString(R.string.please_write_your_n_recording_message));
        } else {
            if (!edt_message.getText().toString().trim().isEmpty()) {
                // Text and voice go as separate requests to the same WS.ADD_CHAT endpoint; the
                // text request is queued first, so its dialog can already be showing when the
                // upload's onPreExecute checks.
                addMessage(Message.from(edt_message.getText().toString().trim()));
            }
            if (voiceMessages.size() > 0) {
                HashMap<String, File> fileHashMap = new HashMap<>();
                // The file goes under the "message" part name, and its fields come from
                // getParamMap with a Message of type "audio".
                fileHashMap.put("message", audio_file);
                Async_Upload_File async_upload_file = new Async_Upload_File(context, this, fileHashMap, getParamMap(Message.from(audio_file, "audio")),
                        WS.ADD_CHAT);
                async_upload_file.execute();
            }
        }
    }

    /**
     * Does nothing until all three permissions are held; a missing one triggers the request, and
     * onPermissionsGranted calls back in here. isSend only matters on the stopping branch.
     */
    private void setPlay(boolean isSend) {
        if (requestAudioPermission()) {
            if (iv_play.isSelected()) {
                txt_title.setVisibility(View.GONE);
                layout_recoding.setVisibility(View.VISIBLE);
                Glide
                        .with(context)
                        .load(R.drawable.visualizer).asGif()
                        .into(visualizer);
                // The flag is cleared before onRecord, because onRecord only starts a recording
                // when iv_play is unselected.
                iv_play.setSelected(false);
                onRecord(true, false);
            } else {
                txt_title.setVisibility(View.VISIBLE);
                lst_messages.setVisibility(View.VISIBLE);
                layout_recoding.setVisibility(View.GONE);
                Glide
                        .with(context)
                        .load(R.drawable.visualizer_line)
                        .into(visualizer);
                // Set back to selected first, since stopRecording does nothing unless iv_play is
                // selected.
                iv_play.setSelected(true);
                onRecord(false, isSend);
            }
            // Runs on both branches, so once a recording has started the title no longer reads
            // send_a_voice_message.
            txt_title.setText(R.string.add_more_voice_message);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A recording still running when the screen goes is stopped with it.
        if (iv_play != null && !iv_play.isSelected()) {
            mChronometer.stop();
            getActivity().stopService(intent);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // findItem returns null if the host activity's menu lacks these ids.
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_home).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @AfterPermissionGranted(REQUEST_PERMISSION)
    private boolean requestAudioPermission() {
        // Storage permissions are asked for with audio because onRecord creates its folder under
        // external storage.
        String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(context, perms)) {
            // Already have permission
            return true;
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.permission_audio_rationale), REQUEST_PERMISSION, perms);
            // Returns false at once; the answer arrives later through onRequestPermissionsResult.
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Without the forwarding below, onPermissionsGranted and onPermissionsDenied would never
        // run.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d("EasyPermission", "onPermissionsGranted:" + requestCode + ":" + perms.size());
        // A grant retries the toggle, which from idle starts recording; setPlay checks all three
        // permissions again, so a partial grant asks for the rest.
        setPlay(true);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial only logs; nothing starts, and the user has to tap again.
        Log.d("EasyPermission", "onPermissionsDenied:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onCalculateVolume(int volume) {
    }

    /**
     * On start it resets and runs the chronometer, whose ticks enforce the 60-tick limit, starts
     * RecordingService and keeps the screen on; on stop it hands over to stopRecording.
     */
    private void onRecord(boolean start, boolean isSend) {
        if (intent == null)
            intent = new Intent(getActivity(), RecordingService.class);

        if (start) {
            // Guards against a second start: setPlay has already cleared the flag when a start is
            // meant.
            if (!iv_play.isSelected()) {
                File folder = new File(Environment.getExternalStorageDirectory() +
                        "/skills_learner");
                if (!folder.exists()) {
                    folder.mkdir();
                }

                duration = 0;
                // A base of now makes the display count up from 00:00.
                mChronometer.setBase(SystemClock.elapsedRealtime());
                mChronometer.start();
                mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                    @Override
                    public void onChronometerTick(Chronometer chronometer) {
                        duration = duration + 1;
                        // A Chronometer ticks about once a second, so duration counts seconds, and
                        // the limit trips on the 61st tick. Each recording starts the count at zero.
                        if (duration > 60) {
                            getActivity().runOnUiThread(new Runnable() {
                                // Limit path for recordings longer than 60 ticks: it stops the
                                // chronometer and the service, attaches the file and hides
                                // layout_add, like stopRecording does, but never sends.
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Audio Limit Reached You can not record audio more than 1 Minutes", Toast.LENGTH_LONG).show();
                                    mChronometer.stop();
                                    // Marks the fragment idle, so onDestroy and setPlay no longer
                                    // treat it as recording and the next play tap starts a new
                                    // recording.
                                    iv_play.setSelected(true);
                                    timeWhenPaused = 0;
                                    getActivity().stopService(intent);
                                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    audio_file = AppController.getInstance().getAudio_file();
                                    Log.e("File Path", AppController.getInstance().getAudio_file().getAbsolutePath());
                                    voiceMessages.add(new VoiceMessage(audio_file.getAbsoluteFile()));
                                    adapter.notifyDataSetChanged();
                                    layout_add.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                        }
                                    });
                                    layout_add.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });
                getActivity().startService(intent);
                // Keeps the screen on while recording; the limit path, stopRecording and onDestroy
                // each clear the flag.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            stopRecording(intent, isSend);
        }
    }

    /**
     * Finishes a recording that setPlay has already marked as stopped: it stops the timer and
     * service, adds the file from AppController to the list, scrolls down and hides the add area,
     * then sends if isSend is true.
     */
    private void stopRecording(Intent intent, Boolean isSend) {
        if (iv_play.isSelected()) {
            mChronometer.stop();
            // Unlike the limit path, it also resets the base so the display returns to 00:00.
            mChronometer.setBase(SystemClock.elapsedRealtime());
            timeWhenPaused = 0;
            getActivity().stopService(intent);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            audio_file = AppController.getInstance().getAudio_file();
            Log.e("File Path", AppController.getInstance().getAudio_file().getAbsolutePath());
            voiceMessages.add(new VoiceMessage(audio_file.getAbsoluteFile()));
            adapter.notifyDataSetChanged();
            // Posted to run after the current layout pass, so the scroll can reach the newly added
            // row.
            layout_add.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
            layout_add.setVisibility(View.GONE);
            if (isSend) {
                // Posted rather than called directly, so sendMessage runs on a later main-thread
                // pass, after the queued scroll; by then voiceMessages holds the new recording, so
                // the upload runs.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        sendMessage();
                    }
                });
            }
        }
    }

    /**
     * Posts one text message through Volley with the fields from getParamMap.
     */
    public void addMessage(Message message) {
        // Not cancelable, so the user cannot leave while the request runs. Each outcome dismisses
        // it, except a sent text while a recording is also being uploaded.
        progressDialog = ProgressDialog.show(context, null, context.getString(R.string.please_wait), true, false);

        RequestJson requestJson = new RequestJson(Request.Method.POST, WS.ADD_CHAT, getParamMap(message), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The server reports success with "SFD" in its error field. When recordings
                    // exist the dialog is left open and no success dialog is shown here, since the
                    // upload's onPostExecute shows it.
                    if (response.getString("error").equalsIgnoreCase("SFD")) {
                        if (voiceMessages.size() == 0) {
                            progressDialog.dismiss();
                            DialogUtil.showDialogSingleButton(context, 0, getString(R.string.send_message), context.getString(R.string.your_message_has_been_sent_successfully), getString(R.string.ok), new DialogUtil.CallBack() {
                                @Override
                                public void onDismiss(boolean isOk) {
                                    edt_message.setText("");
                                    getActivity().onBackPressed();
                                }
                            });
                        }
                    } else {
                        // Any other value, a bad JSON body or a network error only dismisses the
                        // dialog; no error is shown.
                        progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
            }
        });
        AppController.getInstance().addToRequestQueue(requestJson);
    }


    /**
     * Builds the fields shared by text and voice sends: the post owner as user_id, the id from Me
     * as created_by, plus language, type and post. The text goes in only when non-null, encoded by
     * Util.encodeToNonLossyAscii.
     */
    private Map<String, String> getParamMap(Message message) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_id", String.valueOf(post_user.getUser_id()));
        map.put("language_id", String.valueOf(new Me(context).getLanguage_Id()));
        map.put("message_type", message.getMessage_type());
        if (message.getMessage() != null)
            map.put("message", Util.encodeToNonLossyAscii(message.getMessage()));
        map.put("post_id", String.valueOf(post.getPost_id()));
        map.put("created_by", String.valueOf(new Me(context).getId()));
        Log.e("Param", map.toString());
        return map;
    }


    @Override
    public void onProgressUpdated(int requestType, float percent) {
        // percent is truncated, so 42.9 sets 42.
        progressDialog.setProgress((int) percent);
    }

    @Override
    public void onPreExecute(int requestType) {
        // When addMessage's dialog for the text part is still showing, it is reused, so text plus
        // voice share one dialog.
        if (progressDialog == null || !progressDialog.isShowing())
            progressDialog = ProgressDialog.show(context, null, context.getString(R.string.please_wait), true, false);
    }

    @Override
    public void onPostExecute(int requestType, String response) {
        // Dismisses the dialog whether it was opened here or by addMessage, then shows the same
        // success dialog as the text-only path; the response string is not read.
        progressDialog.dismiss();
        DialogUtil.showDialogSingleButton(context, 0, getString(R.string.send_message), context.getString(R.string.your_message_has_been_sent_successfully), getString(R.string.ok), new DialogUtil.CallBack() {
            @Override
            public void onDismiss(boolean isOk) {
                edt_message.setText("");
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Restores the add area hidden after a recording and the click disabled in onClick, and hides
     * the recording controls, so another recording can be added.
     */
    public void showVoiceRecording() {
        layout_recoding.setVisibility(View.GONE);
        layout_add.setVisibility(View.VISIBLE);
        layout_add.setClickable(true);
    }


}
