/*
 * Runs the sign-in screen: it pre-fills the email and password saved in Me, checks the fields
 * locally, then asks PlayServiceHelper for a device token before it posts the login form. The
 * server's "error" code decides what happens next. "SFD" stores the returned profile in Me and
 * opens Activity_Home, "UID" shows the account-suspended dialog, and any other code shows the
 * check-email-and-password dialog. A separate dialog collects an email for a password-reset
 * request. The layout_loading overlay covers the login path from the token request until a network
 * response arrives, and a ProgressDialog does the same for the reset path.
 */
package com.jalrenex.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.jalrenex.R;
import com.jalrenex.controller.WS;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.RequestJson;
import com.jalrenex.fcm.PlayServiceHelper;
import com.jalrenex.helper.ContextWrapper;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.Helper;
import com.jalrenex.helper.Util;
import com.jalrenex.model.City;
import com.jalrenex.model.Me;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Sign_In extends AppCompatActivity implements View.OnClickListener {

    private EditText edt_password, edt_user_name;
    private Button btn_sign_up, btn_login;
    private LinearLayout layout_guest;
    private TextView txt_forgot_password;
    /**
     * Replaced on every login tap that passes validation; only the callback passed to its
     * constructor is used here.
     */
    PlayServiceHelper playserviceHelper;
    /**
     * Overlay shown while a login is in flight and hidden on every outcome: null token, parsed
     * response, JSON failure or network error.
     */
    RelativeLayout layout_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helper.setTransparentStatusBar(this);
        Helper.setStatusBarColor(this, Color.TRANSPARENT);
        setContentView(R.layout.activity_sign_in);
        // mapping() also calls listeners(), so every view is found before any click listener or
        // alpha is set on it.
        mapping();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the saved email and password replace whatever
        // was typed before the screen was left.
        setDetail();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the stored language's Locale before any resources load,
        // so getString and the layout use that language.
        super.attachBaseContext(ContextWrapper.wrap(newBase, new Locale(new Me(newBase).getLanguageCode())));
    }

    private void mapping() {
        edt_password = (EditText) findViewById(R.id.edt_password);
        edt_user_name = (EditText) findViewById(R.id.edt_user_name);
        btn_sign_up = (Button) findViewById(R.id.btn_sign_up);
        btn_login = (Button) findViewById(R.id.btn_login);
        layout_guest = (LinearLayout) findViewById(R.id.layout_guest);
        txt_forgot_password = (TextView) findViewById(R.id.txt_forgot_password);
        layout_loading = (RelativeLayout) findViewById(R.id.layout_loading);
        listeners();
    }

    private void listeners() {
        btn_sign_up.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        layout_guest.setOnClickListener(this);
        txt_forgot_password.setOnClickListener(this);

        Helper.setAlpha(btn_sign_up);
        Helper.setAlpha(layout_guest);
        Helper.setAlpha(txt_forgot_password);
    }

    private void setDetail() {
        // Each call builds a fresh Me and reads the values a successful login last stored through
        // its setters.
        edt_user_name.setText(new Me(Activity_Sign_In.this).getEmail());
        edt_password.setText(new Me(Activity_Sign_In.this).getPassword());
    }

    @Override
    public void onClick(View view) {
        // Clicks are routed by view id; an id with no matching case does nothing.
        switch (view.getId()) {
            case R.id.btn_sign_up:
                startActivity(new Intent(this, Activity_Sign_Up.class));
                break;

            case R.id.btn_login:
                // The overlay appears only after both fields pass. A null token hides it again and
                // no request is sent.
                if (isValidate()) {
                    layout_loading.setVisibility(View.VISIBLE);
                    playserviceHelper = new PlayServiceHelper(new PlayServiceHelper.Callback() {
                        @Override
                        public void response(String token) {
                            if (token != null) {
                                Log.e("Registration id", token);
                                login(token);
                            } else {
                                layout_loading.setVisibility(View.GONE);
                            }
                        }
                    });
                }
                break;

            case R.id.layout_guest:
                startActivity(new Intent(this, Activity_Home.class));
                // Finishing removes sign-in from the back stack, so Back from home does not return
                // here.
                finish();
                break;

            case R.id.txt_forgot_password:
                showForgotPassword();
                break;
        }
    }

    /**
     * Both fields are checked on every call rather than stopping at the first failure, so both
     * errors can show at once. For example, an empty email with the password "abc" sets both
     * errors and returns false.
     */
    private boolean isValidate() {
        boolean is_valid = true;
        if (edt_user_name.getText().toString().isEmpty()) {
            edt_user_name.setError(getString(R.string.please_enter_your_username));
            is_valid = false;
        } else if (!isValidEmail(edt_user_name.getText().toString())) {
            edt_user_name.setError(getString(R.string.please_enter_valid_emailid));
            is_valid = false;
        }

        if (edt_password.getText().toString().isEmpty()) {
            edt_password.setError(getString(R.string.please_enter_your_password));
            is_valid = false;
        } else if (edt_password.getText().toString().length() < 6) {
            edt_password.setError(getString(R.string.please_check_password_length));
            is_valid = false;
        }


        return is_valid;
    }

    public static boolean isValidEmail(CharSequence target) {
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


    /**
     * Sends the typed credentials with the token as form parameters in a POST to WS.LOGIN, queued
     * through the AppController singleton. The outcome arrives only in the two listeners below.
     */
    private void login(final String token) {
        Map<String, String> map = new HashMap<>();
        map.put("email", edt_user_name.getText().toString());
        map.put("password", edt_password.getText().toString());
        map.put("device_name", "android");
        map.put("device_token", token);
        map.put("device_id", Util.getUniquePsuedoID());
        RequestJson requestJson = new RequestJson(Request.Method.POST, WS.LOGIN, map, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // The "error" field carries a status code. Only "SFD" reads "data", saves the
                    // profile and leaves this screen.
                    if (response.getString("error").equals("SFD")) {
                        JSONObject bodyObject = response.getJSONObject("data");
                        Me me = new Me(Activity_Sign_In.this);
                        // Each getInt, getString or getBoolean throws JSONException if its key is
                        // missing or has the wrong type. That jumps to catch, leaves Me partly
                        // updated and keeps the user here.
                        me.setId(bodyObject.getInt("user_id"));
                        me.setFcmToken(token);
                        // The password comes from the typed field, not from the response, so
                        // setDetail can refill it next time.
                        me.setPassword(edt_password.getText().toString());
                        me.setFirstName(bodyObject.getString("first_name"));
                        me.setLastName(bodyObject.getString("last_name"));
                        me.setUsername(bodyObject.getString("username"));
                        me.setThumb(bodyObject.getString("user_image"));
                        me.setMobileNumber(bodyObject.getString("mobile_number"));
                        me.setEmail(bodyObject.getString("email"));
                        me.setVoiceMessageEnable(bodyObject.getBoolean("can_send_voice_message"));
                        me.setCallEnable(bodyObject.getBoolean("allow_user_to_call"));
                        me.setNotificationEnable(bodyObject.getBoolean("notification_enable"));
                        // isNull is true both when "city" is absent and when it is JSON null, and
                        // then no City is stored. Otherwise the object is re-serialised and mapped
                        // by Gson onto City.
                        if (!bodyObject.isNull("city"))
                            me.setCity(new Gson().fromJson(bodyObject.getJSONObject("city").toString(), City.class));

                        Intent intent = new Intent(Activity_Sign_In.this, Activity_Home.class);
                        startActivity(intent);
                        // finish() keeps Back from home from landing on sign-in.
                        finish();
                    } else if (response.getString("error").equals("UID")) {
                        DialogUtil.showDialogSingleButton(Activity_Sign_In.this, 0, getString(R.string.account_suspended), getString(R.string.your_account_has_been_deactivated), getResources().getString(R.string.ok), null);

                    } else {
                        // Every code other than "SFD" and "UID" gets the same
                        // check-email-and-password message.
                        DialogUtil.showDialogSingleButton(Activity_Sign_In.this, R.string.please_check_email_n_password, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // finally hides the overlay whether the code matched, fell through, or parsing
                    // threw.
                    layout_loading.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged, so the user just sees the overlay
                // disappear.
                layout_loading.setVisibility(View.GONE);
                Log.e("error", "" + error.toString());
            }
        });
        AppController.getInstance().addToRequestQueue(requestJson);
    }

    private void showForgotPassword() {
        // Builds a full-width, untitled dialog with a transparent background. Submit validates the
        // email and hands it to sendForgotPassword; Cancel only dismisses.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_forgot_password);

        // The attributes object is edited and then set back through setAttributes so the new width
        // takes effect.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.setCancelable(true);
        // Back can close the dialog, but a touch outside it cannot.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button btn_submit = (Button) dialog.findViewById(R.id.btn_submit);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);

        final EditText edt_email_id = (EditText) dialog.findViewById(R.id.edt_email);

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edt_email_id.getText().toString().isEmpty()) {
                    // An empty email reuses the username-empty message.
                    edt_email_id.setError(getString(R.string.please_enter_your_username));
                } else if (!isValidEmail(edt_email_id.getText().toString())) {
                    edt_email_id.setError(getString(R.string.please_enter_valid_emailid));
                } else {
                    // The input dialog closes before the request so that only the progress dialog
                    // stays on screen.
                    dialog.dismiss();
                    sendForgotPassword(edt_email_id.getText().toString());
                }
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void sendForgotPassword(String email_id) {
        // An indeterminate progress dialog that each listener below dismisses.
        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.submitting_request), getString(R.string.request_for_password_reset_sent), true);
        Map<String, String> map = new HashMap<>();
        map.put("email", email_id);
        RequestJson requestJson = new RequestJson(Request.Method.POST, WS.FORGOT_PASSWORD, map, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (response.getString("error").equals("SFD")) {
                        DialogUtil.showDialogSingleButton(Activity_Sign_In.this, R.string.your_password_reset_request_is_sent, null);
                    } else if (response.getString("error").equals("NRE")) {
                        DialogUtil.showDialogSingleButton(Activity_Sign_In.this, R.string.enter_valid_registered_email_id, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Log.e("error", "" + error.toString());
            }
        });
        AppController.getInstance().addToRequestQueue(requestJson);
    }

}
