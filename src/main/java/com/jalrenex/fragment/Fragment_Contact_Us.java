/*
 * Builds a contact screen that loads support contact details from the server and lets the user
 * send a support message. On first view creation it wires the views, starts the details request
 * and prefills the form from Me when its id is non-zero. Submitting checks the form with valid()
 * and only then posts it via sendSupportRequest(). Both requests run on the shared Volley queue,
 * and their callbacks touch views only while isAdded() is true. Tapping the loaded phone number or
 * email hands that text to Helper.
 */
package com.jalrenex.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.jalrenex.R;
import com.jalrenex.controller.WS;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.RequestJson;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.Helper;
import com.jalrenex.model.Me;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Contact_Us extends Fragment implements View.OnClickListener {

    /**
     * Assigned from getActivity() on every onCreateView, then used for dialogs, Me, Helper and the
     * title cast to Activity_Home.
     */
    private Context context;
    private EditText edt_mobile, edt_email, edt_first_name, edt_message;
    private Button btn_submit;
    /**
     * Kept across onCreateView calls, so inflating, wiring and both network steps run only once
     * per fragment instance.
     */
    private View rootView;
    private TextView txt_locate_us, txt_mobile, txt_email;
    private LinearLayout layout_content;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        ((Activity_Home) context).setTitle(getString(R.string.contact_us));
        // A later onCreateView returns the same view with its typed text intact and skips the
        // details fetch.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_contact_us, container, false);
            idMapping();
            setOnClickListeners();
            setDetails();
        }
        return rootView;
    }

    private void idMapping() {
        btn_submit = (Button) rootView.findViewById(R.id.btn_submit);
        edt_first_name = (EditText) rootView.findViewById(R.id.edt_first_name);
        edt_email = (EditText) rootView.findViewById(R.id.edt_email);
        edt_mobile = (EditText) rootView.findViewById(R.id.edt_mobile);
        edt_message = (EditText) rootView.findViewById(R.id.edt_message);
        txt_locate_us = (TextView) rootView.findViewById(R.id.txt_locate_us);
        txt_mobile = (TextView) rootView.findViewById(R.id.txt_mobile);
        txt_email = (TextView) rootView.findViewById(R.id.txt_email);
        layout_content = (LinearLayout) rootView.findViewById(R.id.layout_content);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
    }

    private void setOnClickListeners() {
        btn_submit.setOnClickListener(this);
        txt_mobile.setOnClickListener(this);
        txt_email.setOnClickListener(this);
    }

    /**
     * The fetch starts first and shows the progress bar, while the prefill below fills the form
     * synchronously before any reply arrives.
     */
    private void setDetails() {
        getSupportDetails();
        // Prefill happens only for a non-zero id, so with id 0 the fields keep whatever the layout
        // gives them.
        if (new Me(context).getId() != 0) {
            edt_mobile.setText(new Me(context).getMobileNumber());
            edt_first_name.setText(new Me(context).getUsername());
            edt_email.setText(new Me(context).getEmail());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onPrepareOptionsMenu below is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Assumes the host menu defines both item ids, since findItem's result is used directly.
        menu.findItem(R.id.action_home).setVisible(true);
        menu.findItem(R.id.action_search).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onClick(View view) {
        // The phone and email texts only hold server data after getSupportDetails succeeds, and
        // before that the layout's text is passed on.
        switch (view.getId()) {
            case R.id.btn_submit:
                if (valid()) {
                    sendSupportRequest();
                }
                break;
            case R.id.txt_email:
                Helper.Email(context, txt_email.getText().toString());
                break;
            case R.id.txt_mobile:
                Helper.MakeCall(context, txt_mobile.getText().toString());
                break;
        }
    }

    /**
     * All four empty checks run without stopping early, so every empty field shows its error at
     * once.
     */
    private boolean valid() {
        Boolean isValid = true;
        if (edt_email.getText().toString().isEmpty()) {
            isValid = false;
            edt_email.setError(getString(R.string.please_enter_your_email_id));
        }
        if (edt_first_name.getText().toString().isEmpty()) {
            isValid = false;
            edt_first_name.setError(getString(R.string.please_enter_your_first_name));
        }
        if (edt_message.getText().toString().isEmpty()) {
            isValid = false;
            edt_message.setError(getString(R.string.please_enter_message));
        }
        if (edt_mobile.getText().toString().isEmpty()) {
            isValid = false;
            edt_mobile.setError(getString(R.string.please_enter_your_mobile_number));
        }
        // Runs after the empty check, so an empty email fails here too and its error becomes the
        // "valid email" message.
        if (!isValidEmail(edt_email.getText().toString())) {
            isValid = false;
            edt_email.setError(getString(R.string.please_enter_valid_emailid));
        }


        return isValid;
    }

    public static boolean isValidEmail(CharSequence target) {
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public void sendSupportRequest() {

        // Indeterminate modal dialog, closed in the finally block or in the error listener.
        final ProgressDialog progressDialog = ProgressDialog.show(context, "Creating Request", "Please wait", true);
        final RequestJson request = new RequestJson(Request.Method.POST, WS.SUPPORT, getParam(), new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                // The screen may be gone (rotated) before the reply; its dialogs are left alone then.
                if (!isAdded())
                    return;
                try {
                    // Only an "error" value equal to "SFD", ignoring case, counts as success, and
                    // any other value closes the progress dialog silently.
                    if (result.getString("error").equalsIgnoreCase("SFD")) {

                        // The message field is cleared whatever isOk is, while name, email and
                        // mobile stay for a further request.
                        DialogUtil.showDialogSingleButton(context, R.string.your_request_has_been_submited_to_customer_supporyt, new DialogUtil.CallBack() {
                            @Override
                            public void onDismiss(boolean isOk) {
                                edt_message.setText("");
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Runs after success, after a failed "SFD" match and after a JSONException,
                    // such as a missing "error" key.
                    progressDialog.dismiss();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error", error.toString());
                // Once the fragment is detached the dialog is left as it is.
                if (isAdded())
                    progressDialog.dismiss();
            }
        });

        // Each attempt gets a 6000 ms timeout, while the retry count and backoff multiplier stay
        // at Volley's defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);

    }

    /**
     * Field text is sent as typed, without trimming, after valid() has passed.
     */
    private Map<String, String> getParam() {
        Map<String, String> params = new HashMap<>();
        params.put("email", edt_email.getText().toString());
        params.put("name", edt_first_name.getText().toString());
        params.put("message", edt_message.getText().toString());
        params.put("mobile_number", edt_mobile.getText().toString());
        // The id is sent as a decimal string, so id 0 goes out as "0".
        params.put("user_id", String.valueOf(new Me(context).getId()));
        Log.e("Param ", "" + params);
        return params;
    }

    public void getSupportDetails() {

        // The form stays hidden until a reply or error arrives and one of the isAdded-guarded
        // branches shows it again.
        progressBar.setVisibility(View.VISIBLE);
        layout_content.setVisibility(View.GONE);
        final RequestJson request = new RequestJson(Request.Method.POST, WS.SUPPORT_DETIAL, getSupportParam(), new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                if (isAdded()) {

                    try {
                        if (result.getString("error").equalsIgnoreCase("SFD")) {
                            // org.json throws JSONException for a missing "data" key instead of
                            // returning null, so that case goes to the catch.
                            JSONObject data = result.getJSONObject("data");
                            if (data != null) {
                                // If a later key such as "email" is missing, the contact number is
                                // already set and the address is left unchanged.
                                txt_mobile.setText(data.getString("contact_number"));
                                txt_email.setText(data.getString("email"));
                                txt_locate_us.setText(data.getString("address"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Content is shown again whether parsing succeeded or failed, so a bad
                        // reply leaves the layout's default texts visible.
                        progressBar.setVisibility(View.GONE);
                        layout_content.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error", error.toString());
                // Mirrors the success path, so a timeout or HTTP error still brings back the form
                // for manual entry.
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    layout_content.setVisibility(View.VISIBLE);
                }
            }
        });

        // Same 6000 ms per-attempt timeout as the submit request.
        request.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);

    }

    private Map<String, String> getSupportParam() {
        Map<String, String> params = new HashMap<>();
        // The id comes from Me's getLanguage_Id() and is sent as a string, so the address and
        // contact texts depend on it.
        params.put("language_id", String.valueOf(new Me(context).getLanguage_Id()));
        Log.e("Param ", "" + params);
        return params;
    }


}
