/*
 * Lets the signed-in user edit their profile and send the changes to the server as a multipart
 * request. onCreateView inflates the layout once, then refills the fields from the stored Me
 * profile every time it runs. Taps on the photo or the city label open bottom sheets, whose
 * results come back through onPicked and response and are kept in the file and selected_city
 * fields. Tapping the edit button runs validate, then editProfile, which builds the text form from
 * getParamHashMap and the optional image from getFile. When the server's reply matches,
 * editProfile writes the returned data back into Me.
 */
package com.jalrenex.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.jalrenex.R;
import com.jalrenex.controller.WS;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.MultipartRequest;
import com.jalrenex.helper.BottomSheetCity;
import com.jalrenex.helper.BottomSheetFilePicker;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.FilePickerListener;
import com.jalrenex.helper.ResponseListener;
import com.jalrenex.helper.Util;
import com.jalrenex.model.City;
import com.jalrenex.model.Me;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Edit_Profile extends Fragment implements View.OnClickListener, FilePickerListener, ResponseListener {
    private View rootView;
    private ImageView iv_photo;
    private EditText edt_first_name;
    private EditText edt_last_name;
    private EditText edt_user_name;
    private EditText edt_email;
    private EditText edt_mobile;
    private EditText edt_password;
    private EditText edt_confirm_password;
    private Button btn_edit;
    private TextView txt_select_city;
    private Context context;
    /**
     * Image chosen through onPicked; it stays null until a pick is made, and then getFile sends no
     * image part.
     */
    private File file;
    /**
     * City chosen in the bottom sheet; while it is null, getParamHashMap falls back to the city
     * stored in Me.
     */
    private City selected_city;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        ((Activity_Home) context).setTitle(getString(R.string.edit_profile));
        // The layout is inflated and wired only once and kept in rootView, so returning to this
        // fragment reuses the same views and listeners instead of inflating again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);
            idMapping();
            setOnClickListeners();
        }
        // Runs on every view creation, so the fields are reset from the stored profile and any
        // unsaved text typed earlier is replaced.
        setDetails();
        return rootView;
    }

    private void idMapping() {
        iv_photo = (ImageView) rootView.findViewById(R.id.iv_photo);
        edt_email = (EditText) rootView.findViewById(R.id.edt_email);
        edt_mobile = (EditText) rootView.findViewById(R.id.edt_mobile);
        edt_password = (EditText) rootView.findViewById(R.id.edt_password);
        edt_last_name = (EditText) rootView.findViewById(R.id.edt_last_name);
        edt_user_name = (EditText) rootView.findViewById(R.id.edt_user_name);
        edt_first_name = (EditText) rootView.findViewById(R.id.edt_first_name);
        edt_confirm_password = (EditText) rootView.findViewById(R.id.edt_confirm_password);
        btn_edit = (Button) rootView.findViewById(R.id.btn_edit);
        txt_select_city = (TextView) rootView.findViewById(R.id.txt_select_city);
    }

    private void setOnClickListeners() {
        btn_edit.setOnClickListener(this);
        iv_photo.setOnClickListener(this);
        txt_select_city.setOnClickListener(this);
    }

    private void setDetails() {
        Me me = new Me(context);
        edt_first_name.setText(me.getFirstName());
        edt_last_name.setText(me.getLastNam());
        edt_email.setText(me.getEmail());
        edt_mobile.setText(me.getMobileNumber());
        edt_user_name.setText(me.getUsername());
        // The username is never typed by the user; validate rebuilds it from the first and last
        // names before each submit.
        edt_user_name.setVisibility(View.GONE);
        // When no city is stored, the label keeps whatever text the layout gives it.
        if (me.getCity() != null)
            txt_select_city.setText(me.getCity().getName());

            // The placeholder shows while the thumbnail loads, or stays when the load fails.
            Glide.with(context)
                    .load(me.getThumb())
                    .placeholder(R.drawable.default_user)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(iv_photo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment gets no onPrepareOptionsMenu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Menu.findItem returns null for an id the menu lacks, so this expects the host menu to
        // define both items.
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_home).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_photo:
                if (getActivity() != null) {
                    BottomSheetFilePicker bottomSheetFilePicker = new BottomSheetFilePicker();
                    // Request code 1 is handed back to onPicked, which does not check it.
                    bottomSheetFilePicker.setCallBack(1, null, this);
                    bottomSheetFilePicker.show(getActivity().getSupportFragmentManager(), "filepicker");
                }
                break;
            case R.id.btn_edit:
                if (validate()) {
                    // The last argument makes the dialog non-cancelable, so only the success or
                    // error listener in editProfile can dismiss it.
                    ProgressDialog progressDialog = ProgressDialog.show(context, null, context.getString(R.string.please_wait), true, false);
                    editProfile(progressDialog, "");
                }

                break;

            case R.id.txt_select_city:
                BottomSheetCity bottomSheetCity = new BottomSheetCity();
                // Passes the current choice so the sheet can show it as selected; null means
                // nothing is chosen yet.
                bottomSheetCity.setSelected(selected_city);
                bottomSheetCity.setResponseListener(this);
                bottomSheetCity.show(((Activity_Home)context).getSupportFragmentManager(), "select_city");
                break;
        }
    }

    private boolean validate() {
        // Each check runs even after an earlier one fails, so every invalid field shows its error
        // at once.
        boolean result = true;

        // Derived username, for example "Anna" and "Smith" give "annasmith".
        edt_user_name.setText(String.format("%s%s", edt_first_name.getText().toString().toLowerCase(), edt_last_name.getText().toString().toLowerCase()));

        if (edt_first_name.getText().toString().isEmpty()) {
            edt_first_name.setError(context.getString(R.string.please_enter_your_first_name));
            result = false;
        } else if (edt_first_name.getText().toString().length() < 4) {
            edt_first_name.setError(getString(R.string.please_enter_at_least_4_letters));
            result = false;
        }

        if (edt_last_name.getText().toString().isEmpty()) {
            edt_last_name.setError(context.getString(R.string.please_enter_your_last_name));
            result = false;
        } else if (edt_last_name.getText().toString().length() < 4) {
            edt_last_name.setError(getString(R.string.please_enter_at_least_4_letters));
            result = false;
        }

        if (!Util.isValidEmail(edt_email.getText().toString())) {
            edt_email.setError(context.getString(R.string.please_enter_valid_email_address));
            result = false;
        }

        // This check comes after the format check, so an empty email ends up with the "enter your
        // email" error, which replaces the format error.
        if (edt_email.getText().toString().isEmpty()) {
            edt_email.setError(context.getString(R.string.please_enter_your_email_id));
            result = false;
        }

        // An empty number fails this length check too, but the empty check below then replaces the
        // message.
        if (edt_mobile.getText().toString().length() < 8) {
            edt_mobile.setError(context.getString(R.string.please_enter_valid_mobile_number));
            result = false;
        }

        if (edt_mobile.getText().toString().isEmpty()) {
            edt_mobile.setError(context.getString(R.string.please_enter_your_mobile_number));
            result = false;
        }

        Me me = new Me(context);
        // Passes when either a stored city or a new selection exists; getParamHashMap relies on
        // this when it falls back to the stored city.
        if (me.getCity() == null && selected_city == null){
            DialogUtil.showDialogSingleButton(context, R.string.please_select_city, null);
            result = false;
        }

        if (result) {
            // Checked only when everything else passed; an empty password means no change, so the
            // confirm field is then ignored.
            if (!edt_password.getText().toString().isEmpty() && !edt_password.getText().toString().equals(edt_confirm_password.getText().toString())) {
                edt_password.setError(context.getString(R.string.password_and_confirm_password_doesnt_matct));
                edt_confirm_password.setError(context.getString(R.string.password_and_confirm_password_doesnt_matct));
                result = false;
            }
        }

        return result;
    }

    @Override
    public void onPicked(int requestCode, ImageView iv, final File file) {
        // Kept for getFile, so the next submit uploads this image.
        this.file = file;
        // Posted to the UI thread because the load writes into iv_photo.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Glide.with(context)
                        .load(file)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(iv_photo);
            }
        });
    }

    private void editProfile(final ProgressDialog progressDialog, String param) {
        // The request is queued below and answered asynchronously; the listeners run later, after
        // the fields may have changed.
        MultipartRequest multipartRequest = new MultipartRequest(WS.REGISTRATION, getFile(),
                getParamHashMap(param),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Me is updated only when "error" equals this exact value; any other
                            // reply just closes the dialog. A missing key throws JSONException.
                            if (response.getString("error").equals("SFD")) {
                                JSONObject data = response.getJSONObject("data");
                                Me me = new Me(context);
                                me.setFirstName(data.getString("first_name"));
                                me.setLastName(data.getString("last_name"));
                                me.setUsername(data.getString("username"));
                                me.setThumb(data.getString("user_image"));
                                me.setMobileNumber(data.getString("mobile_number"));
                                me.setEmail(data.getString("email"));
                                // getBoolean throws if a key is absent or not a boolean, which
                                // stops the remaining updates while the setters already called
                                // stay applied.
                                me.setVoiceMessageEnable(data.getBoolean("can_send_voice_message"));
                                me.setCallEnable(data.getBoolean("allow_user_to_call"));
                                me.setNotificationEnable(data.getBoolean("notification_enable"));

                                // isNull is true for both a missing key and a JSON null, and in
                                // either case the stored city is kept.
                                if (!data.isNull("city")){
                                    Gson gson = new Gson();
                                    City city = gson.fromJson(data.getJSONObject("city").toString(), City.class);
                                    me.setCity(city);
                                }

                                // The password is stored locally only when one was typed and sent.
                                if (!edt_password.getText().toString().isEmpty())
                                    me.setPassword(edt_password.getText().toString());

                                DialogUtil.showDialogSingleButton(context, R.string.your_profile_has_been_updated_successfully, new DialogUtil.CallBack() {
                                    @Override
                                    public void onDismiss(boolean result) {
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            //close the progress dialog
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error, nothing in Me changes.
                        progressDialog.dismiss();
                        Log.e("error", "" + error.toString());
                    }
                });
        AppController.getInstance().addToRequestQueue(multipartRequest);
    }

    private Map<String, File> getFile() {
        // An empty map means the request carries no file part.
        Map<String, File> param = new HashMap<>();
        if (file != null)
            param.put("user_image", file);

        return param;
    }

    private Map<String, String> getParamHashMap(String param) {
        Map<String, String> hm = new HashMap<>();
        hm.put("user_id", String.valueOf(new Me(context).getId()));
        // Names go through Util.encode, while email and mobile below are sent as typed.
        hm.put("firstname", Util.encode(edt_first_name.getText().toString()));
        hm.put("lastname", Util.encode(edt_last_name.getText().toString()));
        hm.put("username", Util.encode(edt_user_name.getText().toString()));
        if (!edt_password.getText().toString().isEmpty())
            hm.put("password", Util.encode(edt_password.getText().toString()));

        hm.put("email", edt_email.getText().toString());
        hm.put("mobile_number", edt_mobile.getText().toString());
        // A new selection wins; otherwise the stored city's id is sent, which validate has ensured
        // exists.
        if (selected_city != null)
            hm.put("city_id", String.valueOf(selected_city.getId()));
        else
            hm.put("city_id", String.valueOf(new Me(context).getCity().getId()));

        // keep the password out of the log
        Map<String, String> logged = new HashMap<>(hm);
        logged.remove("password");
        Log.e("param", logged.toString());
        return hm;
    }

    @Override
    public void response(Object object) {
        // Objects of any other type are ignored.
        if (object instanceof City) {
            selected_city = (City) object;
            txt_select_city.setText(selected_city.getName());
        }
    }
}
