/*
 * Runs the registration screen. It validates names, email, mobile, password confirmation and a
 * city chosen through BottomSheetCity, fetches a device token from PlayServiceHelper, then sends a
 * MultipartRequest to WS.REGISTRATION. The hidden username field is derived from the lower-cased
 * first and last names each time validation runs, and getParamHashMap reads it along with the
 * other fields. selected_city is set only by the response() callback, and validation must pass
 * before getParamHashMap dereferences it. On the "SFD" code the returned profile is stored in Me
 * and a success dialog leads back out of the screen; other known codes show matching dialogs.
 */
package com.jalrenex.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.jalrenex.R;
import com.jalrenex.controller.WS;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.Master;
import com.jalrenex.controller.MultipartRequest;
import com.jalrenex.fcm.PlayServiceHelper;
import com.jalrenex.helper.BottomSheetCity;
import com.jalrenex.helper.ContextWrapper;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.Helper;
import com.jalrenex.helper.ResponseListener;
import com.jalrenex.helper.Util;
import com.jalrenex.model.City;
import com.jalrenex.model.Me;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Sign_Up extends AppCompatActivity implements View.OnClickListener, ResponseListener {

    private EditText edt_last_name, edt_first_name, edt_email, edt_mobile, edt_password, edt_user_name, edt_confirm_password;
    private Button btn_sign_up, btn_login;
    private TextView txt_terms_conditions, txt_select_city;
    private LinearLayout layout_guest;
    /**
     * Stays null until BottomSheetCity returns a City through response(); isValidate rejects a
     * null value.
     */
    private City selected_city;
    private PlayServiceHelper play_integrate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helper.setTransparentStatusBar(this);
        Helper.setStatusBarColor(this, Color.TRANSPARENT);
        setContentView(R.layout.activity_sign_up);
        idMappings();
        setOnClickListeners();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, new Locale(new Me(newBase).getLanguageCode())));
    }

    private void idMappings() {
        edt_email = (EditText) findViewById(R.id.edt_email);
        edt_mobile = (EditText) findViewById(R.id.edt_mobile);
        edt_password = (EditText) findViewById(R.id.edt_password);
        edt_user_name = (EditText) findViewById(R.id.edt_user_name);
        edt_confirm_password = (EditText) findViewById(R.id.edt_confirm_password);
        edt_first_name = (EditText) findViewById(R.id.edt_first_name);
        edt_last_name = (EditText) findViewById(R.id.edt_last_name);
        btn_sign_up = (Button) findViewById(R.id.btn_sign_up);
        btn_login = (Button) findViewById(R.id.btn_login);
        layout_guest = (LinearLayout) findViewById(R.id.layout_guest);
        txt_terms_conditions = (TextView) findViewById(R.id.txt_terms_conditions);
        txt_select_city = (TextView) findViewById(R.id.txt_select_city);

        // The username is never typed; isValidate fills it from the names before it is sent.
        edt_user_name.setVisibility(View.GONE);
    }

    private void setOnClickListeners() {
        btn_sign_up.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        layout_guest.setOnClickListener(this);
        txt_terms_conditions.setOnClickListener(this);
        txt_select_city.setOnClickListener(this);

        Helper.setAlpha(btn_login);
        Helper.setAlpha(layout_guest);
        Helper.setAlpha(txt_terms_conditions);
    }


    private boolean isValidate() {
        boolean is_valid = true;
        // Written before any check, so it changes even when validation fails. For example, "John"
        // and "Smith" give "johnsmith".
        edt_user_name.setText(String.format("%s%s", edt_first_name.getText().toString().toLowerCase(), edt_last_name.getText().toString().toLowerCase()));
        if (edt_first_name.getText().toString().isEmpty()) {
            edt_first_name.setError(getString(R.string.please_enter_your_first_name));
            is_valid = false;
        } else if (edt_first_name.getText().toString().length() < 4) {
            edt_first_name.setError(getString(R.string.please_enter_at_least_4_letters));
            is_valid = false;
        }
        if (edt_last_name.getText().toString().isEmpty()) {
            edt_last_name.setError(getString(R.string.please_enter_your_last_name));
            is_valid = false;
        } else if (edt_last_name.getText().toString().length() < 4) {
            edt_last_name.setError(getString(R.string.please_enter_at_least_4_letters));
            is_valid = false;
        }

        if (edt_email.getText().toString().isEmpty()) {
            edt_email.setError(getString(R.string.please_enter_your_email_id));
            is_valid = false;
        }
        if (edt_mobile.getText().toString().isEmpty()) {
            edt_mobile.setError(getString(R.string.please_enter_your_mobile_number));
            is_valid = false;
        }
        if (edt_password.getText().toString().isEmpty()) {
            edt_password.setError(getString(R.string.please_enter_your_password));
            is_valid = false;
        } else if (edt_password.getText().toString().length() < 6) {
            edt_password.setError(getString(R.string.please_check_password_length));
            is_valid = false;
        }
        if (edt_confirm_password.getText().toString().isEmpty()) {
            edt_confirm_password.setError(getString(R.string.please_re_enter_password));
            is_valid = false;
        }
        // A missing city is reported in a dialog, since there is no text field to hold the error.
        if (selected_city == null) {
            DialogUtil.showDialogSingleButton(this, R.string.please_select_city, null);
            is_valid = false;
        }
        // The match check runs only when every earlier check passed, so mismatch errors never
        // stack on other errors. The email-format check sits in the else branch and runs only when
        // that mismatch branch is not taken.
        if (is_valid && !edt_confirm_password.getText().toString().equals(edt_password.getText().toString())) {
            edt_password.setError(getString(R.string.password_and_confirm_password_doesnt_matct));
            edt_confirm_password.setError(getString(R.string.password_and_confirm_password_doesnt_matct));
            is_valid = false;
        } else if (!edt_email.getText().toString().isEmpty() && !isValidEmail(edt_email.getText().toString())) {
            edt_email.setError(getString(R.string.please_enter_valid_emailid));
            is_valid = false;
        }


        return is_valid;
    }

    public static boolean isValidEmail(CharSequence target) {
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_sign_up:
                if (isValidate()) {
                    // The final false makes the dialog non-cancelable, so it stays until
                    // register's listeners or the null-token branch dismiss it.
                    final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.please_wait), true, false);
                    play_integrate = new PlayServiceHelper(new PlayServiceHelper.Callback() {
                        @Override
                        public void response(String token) {
                            // A null token dismisses the dialog and sends nothing.
                            if (token != null) {
                                Log.e("Registration id", token);
                                register(progressDialog, token);
                            } else {
                                progressDialog.dismiss();
                            }
                        }
                    });

                }

                break;

            case R.id.btn_login:
                startActivity(new Intent(this, Activity_Sign_In.class));
                // Finishing means Back from sign-in does not return to this form.
                finish();
                break;

            case R.id.layout_guest:
                startActivity(new Intent(this, Activity_Home.class));
                finish();
                break;
            case R.id.txt_terms_conditions:
                Master.showTermsConditions(this);
                break;
            case R.id.txt_select_city:
                // The sheet is seeded with the current choice and reports the new one back through
                // response() on this activity.
                BottomSheetCity sheetCity = new BottomSheetCity();
                sheetCity.setSelected(selected_city);
                sheetCity.setResponseListener(this);
                sheetCity.show(getSupportFragmentManager(), "select_city");
                break;
        }
    }

    private void register(final ProgressDialog progressDialog, final String token) {
        // Posts the parameter map as a multipart request through the AppController queue. The same
        // progressDialog is closed on success, on a failed parse and on a network error.
        MultipartRequest multipartRequest = new MultipartRequest(WS.REGISTRATION, getParamHashMap(token), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (response.getString("error").equals("SFD")) {
                        // Each getString or getBoolean throws JSONException on a missing key.
                        // catch then skips the success dialog after a partial write to Me, and
                        // finally still closes the progress dialog.
                        JSONObject bodyObject = response.getJSONObject("data");
                        Me me = new Me(Activity_Sign_Up.this);
                        me.setFirstName(bodyObject.getString("first_name"));
                        me.setLastName(bodyObject.getString("last_name"));
                        me.setUsername(bodyObject.getString("username"));
                        me.setThumb(bodyObject.getString("user_image"));
                        me.setMobileNumber(bodyObject.getString("mobile_number"));
                        me.setEmail(bodyObject.getString("email"));
                        me.setPassword(edt_password.getText().toString());

                        me.setVoiceMessageEnable(bodyObject.getBoolean("can_send_voice_message"));
                        me.setCallEnable(bodyObject.getBoolean("allow_user_to_call"));
                        me.setNotificationEnable(bodyObject.getBoolean("notification_enable"));
                        if (!bodyObject.isNull("city"))
                            me.setCity(new Gson().fromJson(bodyObject.getJSONObject("city").toString(), City.class));

                        DialogUtil.showDialogSingleButton(Activity_Sign_Up.this, R.string.registration_successful, new DialogUtil.CallBack() {
                            @Override
                            public void onDismiss(boolean isOk) {
                                // Pressing OK on the success dialog leaves through onBackPressed
                                // instead of opening home.
                                onBackPressed();
                            }
                        });
                    } else if (response.getString("error").equals("EAE")) {
                        DialogUtil.showDialogSingleButton(Activity_Sign_Up.this, R.string.email_address_already_exist, null);
                    } else if (response.getString("error").equals("UAE")) {
                        DialogUtil.showDialogSingleButton(Activity_Sign_Up.this, R.string.username_already_exist_in_our_system, null);
                    } else if (response.getString("error").equals("RAE") || response.getString("error").equalsIgnoreCase("ARE")) {
                        DialogUtil.showDialogSingleButton(Activity_Sign_Up.this, R.string.email_address_already_exist, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Guarded so the dialog is dismissed only if it is still showing.
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures close the dialog and are only logged, with no message
                // to the user.
                progressDialog.dismiss();
                Log.e("error", "" + error.toString());
            }
        });
        AppController.getInstance().addToRequestQueue(multipartRequest);
    }

    private Map<String, String> getParamHashMap(String token) {
        // The names, derived username and password pass through Util.encode, while email and
        // mobile are sent as typed. Only called after isValidate succeeds, so selected_city is
        // non-null at the city_id line.
        Map<String, String> map = new HashMap<>();
        map.put("firstname", Util.encode(edt_first_name.getText().toString()));
        map.put("lastname", Util.encode(edt_last_name.getText().toString()));
        map.put("username", Util.encode(edt_user_name.getText().toString()));
        map.put("email", edt_email.getText().toString());
        map.put("password", Util.encode(edt_password.getText().toString()));
        map.put("mobile_number", edt_mobile.getText().toString());
        // The image is sent empty, and the call, voice-message and notification flags are always
        // the string "true".
        map.put("user_image", "");
        map.put("user_can_call", String.valueOf(true));
        map.put("user_can_send_voice_message", String.valueOf(true));
        map.put("notification_enable", String.valueOf(true));
        map.put("city_id", String.valueOf(selected_city.getId()));
        map.put("device_id", Util.getUniquePsuedoID());
        map.put("device_token", token);
        map.put("device_name", "android");
        // Only the parameter names are logged; the values contain the password
        Log.e("param", map.keySet().toString());
        return map;
    }

    @Override
    public void response(Object object) {
        // Results that are not a City are ignored; a City updates both the field and the label.
        if (object instanceof City) {
            selected_city = (City) object;
            txt_select_city.setText(selected_city.getName());
        }
    }
}
