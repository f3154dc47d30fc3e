/*
 * Runs the settings screen: a language row, three switches for user call, voice message and
 * notification, post-limit figures, and a logout or login row. onCreateView inflates and wires the
 * views only once, keeping them in rootView. On every call it starts getPostLimit and fills the
 * views through setDetails. The post-limit response writes into the AppController singleton and
 * redraws through setPostLimit. A Me id of 0 disables the switches, hides the post details and
 * labels the last row login. Switch taps flip the matching Me flag and send it with
 * Master.updateUserSettings.
 */
package com.jalrenex.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrenex.R;
import com.jalrenex.controller.WS;
import com.jalrenex.activity.Activity_Banner;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.activity.Activity_Language_Selection;
import com.jalrenex.activity.Activity_Sign_In;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.Master;
import com.jalrenex.controller.RequestJson;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.Interface.IObjectCallback;
import com.jalrenex.helper.Util;
import com.jalrenex.model.Me;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Settings extends Fragment implements View.OnClickListener, IObjectCallback {

    /**
     * Kept across onCreateView calls, so a return from the back stack reuses the same inflated
     * views and listeners instead of building new ones.
     */
    private View rootView;
    private Context context;

    private SwitchCompat switch_user_call, switch_voice_message, switch_notification;
    private TextView txt_language, txt_free_post_limit, txt_paid_post_limit, txt_refresh_day, txt_logout;
    private LinearLayout layout_logout, layout_language, layout_post_details;
    /**
     * Shared by the onClick branches and the login dialog callbacks, each of which overwrites it
     * just before starting an activity.
     */
    Intent intent;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        ((Activity_Home) context).setTitle(getString(R.string.settings));
        // Inflation, view lookup and listener wiring happen only the first time; the two calls
        // below still run on every onCreateView so the shown values are refreshed.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_settings, container, false);
            idMapping();
            setOnClickListeners();
        }
        // The request is asynchronous, so setDetails first shows whatever limits AppController
        // already holds, and the response later calls setPostLimit again with the fresh values.
        getPostLimit();
        setDetails();
        return rootView;
    }

    private void idMapping() {
        switch_user_call = (SwitchCompat) rootView.findViewById(R.id.switch_user_call);
        switch_voice_message = (SwitchCompat) rootView.findViewById(R.id.switch_voice_message);
        switch_notification = (SwitchCompat) rootView.findViewById(R.id.switch_notification);

        layout_logout = (LinearLayout) rootView.findViewById(R.id.layout_logout);
        layout_language = (LinearLayout) rootView.findViewById(R.id.layout_language);

        txt_language = (TextView) rootView.findViewById(R.id.txt_language);

        txt_free_post_limit = (TextView) rootView.findViewById(R.id.txt_free_post_limit);
        txt_paid_post_limit = (TextView) rootView.findViewById(R.id.txt_paid_post_limit);

        txt_refresh_day = (TextView) rootView.findViewById(R.id.txt_refresh_day);
        layout_post_details = (LinearLayout) rootView.findViewById(R.id.layout_post_details);

        txt_logout = (TextView) rootView.findViewById(R.id.txt_logout);
    }

    private void setOnClickListeners() {
        // This check runs only once, at first inflation, so whether the switches get listeners or
        // are disabled follows the Me id at that moment.
        if (new Me(context).getId()!=0) {
            switch_user_call.setOnClickListener(this);
            switch_voice_message.setOnClickListener(this);
            switch_notification.setOnClickListener(this);
        }
        else{
            switch_user_call.setEnabled(false);
            switch_voice_message.setEnabled(false);
            switch_notification.setEnabled(false);
        }
        layout_logout.setOnClickListener(this);
        layout_language.setOnClickListener(this);
    }

    private void setDetails(){

        Me me = new Me(context);
        // Only language id 1 shows English; every other value, 0 included, shows Arabic.
        if(me.getLanguage_Id() == 1){
            txt_language.setText(getResources().getString(R.string.english));
        }
        else{
            txt_language.setText(getResources().getString(R.string.arabic));
        }

        // With id 0 the switch checked states are left untouched; only the post details are hidden
        // and the row text changes to login.
        if(me.getId() != 0){
            if(me.isCallEnable()){
                switch_user_call.setChecked(true);
            }
            else{
                switch_user_call.setChecked(false);
            }
            if(me.isNotificationEnable()){
                switch_notification.setChecked(true);
            }
            else{
                switch_notification.setChecked(false);
            }
            if(me.isVoiceMessageEnable()){
                switch_voice_message.setChecked(true);
            }
            else{
                switch_voice_message.setChecked(false);
            }
            txt_logout.setText(R.string.logout);
            setPostLimit();
        }
        else{
            layout_post_details.setVisibility(View.GONE);
            txt_logout.setText(R.string.login);
        }

    }

    private void setPostLimit(){
        // Also called from the network callback after the fragment may have been detached;
        // getString needs an attached fragment, so the guard skips the update instead.
        if(isAdded()){
            layout_post_details.setVisibility(View.VISIBLE);
            // Prefixing "" turns the int into text; passing the bare int to setText would be read
            // as a string resource id. A limit of 3 shows "3".
            txt_free_post_limit.setText(""+AppController.getInstance().getFree_post_limit());
            txt_paid_post_limit.setText(""+AppController.getInstance().getPaid_post_limit());
            // The cycle value is joined to the localized days word with a space, so a stored "12"
            // shows as "12" followed by that word.
            txt_refresh_day.setText(AppController.getInstance().getMonthly_refresh_cycle()+" "+getString(R.string.days));
        }

    }

    // ----------------------------------------------------- On Create ------------------------------------------------------ //

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu below is never called for this fragment.
        setHasOptionsMenu(true);

    }

    // ----------------------------------------------------- On Prepare Options Menu ------------------------------------------------------ //

    public void onPrepareOptionsMenu(Menu menu) {

        // The host menu must contain both items, since findItem results are used without a null
        // check.
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_home).setVisible(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_language:
                // Language selection opens its own activity and Activity_Home is finished, so the
                // home screen is built anew when the user comes back.
                intent = new Intent(context, Activity_Language_Selection.class);
                startActivity(intent);
                ((Activity_Home)context).finish();
                break;
            case R.id.layout_logout:
                // updateToken builds its parameters synchronously, so the id and token it sends
                // are read before logout() runs. This branch has no id check and also runs when
                // the row reads login.
                updateToken();
                AppController.getInstance().setFilter_city(null);
                new Me(context).logout();
                intent = new Intent(context,Activity_Banner.class);
                startActivity(intent);
                ((Activity_Home)context).finish();
                break;
            case R.id.switch_user_call:
                // The new value is the inverse of the stored Me flag, not the switch's checked
                // state; the two agree only because setDetails set the switch from that flag.
                if(new Me(context).getId()!=0){
                    if(new Me(context).isCallEnable()){
                        new Me(context).setCallEnable(false);
                    }
                    else{
                        new Me(context).setCallEnable(true);
                    }
                    // This fragment is passed as the callback, but its response method is empty,
                    // so the flag flipped above stays as set whatever the server returns.
                    Master.updateUserSettings(context, this);
                }
                else{
                    // Undoes the visual toggle the tap made, then asks the user to sign in; OK
                    // opens Activity_Sign_In and finishes Activity_Home, Cancel leaves the screen
                    // as it is.
                    switch_user_call.setChecked(false);
                    DialogUtil.showDialogTwoButton(context, 0, "", context.getResources().getString(R.string.please_login_to_continue), context.getResources().getString(R.string.ok), context.getResources().getString(R.string.cancel), new DialogUtil.CallBack() {
                        @Override
                        public void onDismiss(boolean ok) {
                            if(ok){
                                intent = new Intent(context, Activity_Sign_In.class);
                                context.startActivity(intent);
                                ((Activity_Home)context).finish();
                            }
                        }
                    });
                }
                break;
            case R.id.switch_voice_message:
                // Same toggle, send and sign-in prompt as the user call case, applied to the voice
                // message flag.
                if(new Me(context).getId()!=0){
                    if(new Me(context).isVoiceMessageEnable()){
                        new Me(context).setVoiceMessageEnable(false);
                    }
                    else{
                        new Me(context).setVoiceMessageEnable(true);
                    }
                    Master.updateUserSettings(context, this);
                }
                else{
                    switch_voice_message.setChecked(false);
                    DialogUtil.showDialogTwoButton(context, 0, "", context.getResources().getString(R.string.please_login_to_continue), context.getResources().getString(R.string.ok), context.getResources().getString(R.string.cancel), new DialogUtil.CallBack() {
                        @Override
                        public void onDismiss(boolean ok) {
                            if(ok){
                                intent = new Intent(context, Activity_Sign_In.class);
                                context.startActivity(intent);
                                ((Activity_Home)context).finish();
                            }
                        }
                    });
                }
                break;
            case R.id.switch_notification:
                // Same pattern again, for the notification flag.
                if(new Me(context).getId()!=0){
                    if(new Me(context).isNotificationEnable()){
                        new Me(context).setNotificationEnable(false);
                    }
                    else{
                        new Me(context).setNotificationEnable(true);
                    }
                    Master.updateUserSettings(context, this);
                }
                else{
                    switch_notification.setChecked(false);
                    DialogUtil.showDialogTwoButton(context, 0, "", context.getResources().getString(R.string.please_login_to_continue), context.getResources().getString(R.string.ok), context.getResources().getString(R.string.cancel), new DialogUtil.CallBack() {
                        @Override
                        public void onDismiss(boolean ok) {
                            if(ok){
                                intent = new Intent(context, Activity_Sign_In.class);
                                context.startActivity(intent);
                                ((Activity_Home)context).finish();
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public <T> void response(String tag, T object) {

    }

    /**
     * Posts the user id, the FCM token from Me and Util.getUniquePsuedoID to WS.UPDATE_TOKEN. The
     * request goes on the AppController queue, so it can finish after this fragment and its
     * activity are gone.
     */
    private void updateToken(){
        Map<String, String> param = new HashMap<>();
        param.put("user_id", String.valueOf(new Me(context).getId()));
        param.put("device_token", new Me(context).getFcmToken());
        param.put("device_id", Util.getUniquePsuedoID());
        RequestJson request = new RequestJson(Request.Method.POST, WS.UPDATE_TOKEN, param,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // The "SFD" branch is empty. A missing "error" key throws
                            // JSONException, which is only printed, and network failures are only
                            // logged.
                            if (response.getString("error").equals("SFD")) {

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error",""+error.toString());
            }
        });
        AppController.getInstance().addToRequestQueue(request);
    }

    public void getPostLimit() {
        RequestJson request = new RequestJson(Request.Method.POST, WS.GET_USER_POST_LIMIT, getPostLimitParam(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // Only an "SFD" error value, in any letter case, updates the limits;
                            // any other value leaves the cached figures and the screen unchanged.
                            if (response.getString("error").equalsIgnoreCase("SFD")) {
                                // "data" is read as a string and parsed again; org.json's
                                // getString coerces a nested object to its JSON text, so both an
                                // object and its string form work.
                                JSONObject data = new JSONObject(response.getString("data"));
                                // Each key is optional; a missing one keeps the previous
                                // AppController value rather than resetting it.
                                if(data.has("remaining_free_post")){
                                    AppController.getInstance().setFree_post_limit(data.getInt("remaining_free_post"));
                                }
                                if(data.has("remaining_paid_post")){
                                    AppController.getInstance().setPaid_post_limit(data.getInt("remaining_paid_post"));
                                }
                                if(data.has("remaining_days")){
                                    AppController.getInstance().setMonthly_refresh_cycle(data.getString("remaining_days"));
                                }
                                // Stored for use elsewhere; setPostLimit does not display the
                                // total.
                                if(data.has("post_limit")){
                                    AppController.getInstance().setFree_post_total_limit(data.getInt("post_limit"));
                                }
                                setPostLimit();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error", error.toString());
            }
        });
        // Initial socket timeout of 6000 ms, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }
    private Map<String, String> getPostLimitParam() {
        Map<String, String> param = new HashMap<String, String>();
        // For a signed-out user this sends user_id "0", since getId() is 0.
        param.put("user_id", String.valueOf(new Me(context).getId()));
        Log.e("Param ", param+"");
        return param;
    }
}
