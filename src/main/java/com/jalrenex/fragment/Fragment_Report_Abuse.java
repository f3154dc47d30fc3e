/*
 * Reports a post with a written reason and an optional screenshot. The post id comes from the
 * fragment arguments. The screenshot is chosen through the gallery flow of the FilePicker base
 * class, whose setCallBack hands back the file for preview. Send checks the message and then posts
 * a multipart request carrying the reason, the ids and the image, and on success a dialog clears
 * the message and returns to the previous screen.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.jalrenex.R;
import com.jalrenex.controller.WS;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.MultipartRequest;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.FilePicker;
import com.jalrenex.helper.Helper;
import com.jalrenex.model.Me;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment used to report abuse for particular post
 */

public class Fragment_Report_Abuse extends FilePicker implements View.OnClickListener {

    private View rootView;
    private Context context;
    private Button btn_send;
    private EditText edt_message;

    private TextView txt_title;
    private LinearLayout layout_add;
    private ImageView iv_icon;
    private RelativeLayout layout_recoding;

    /**
     * Stays 0 when the fragment is created without arguments.
     */
    private int post_id = 0;
    private File media_file;

    public static Fragment newInstance(int post_id){
        Fragment_Report_Abuse fragment = new Fragment_Report_Abuse();
        Bundle args = new Bundle();
        args.putInt("post_id",post_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        ((Activity_Home)context).setTitle(getString(R.string.abuse));
        // Inflation, listener setup, argument reading and setDetails happen only when no cached
        // view exists, so a picked screenshot preview survives the view being requested again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_send_your_message, container, false);
            idMapping();
            setOnClickListeners();
            if (getArguments() != null)
                post_id = getArguments().getInt("post_id");
            setDetails();
        }
        return rootView;
    }

    private void idMapping(){
        edt_message = (EditText) rootView.findViewById(R.id.edt_message);
        btn_send = (Button) rootView.findViewById(R.id.btn_send);
        txt_title = (TextView) rootView.findViewById(R.id.txt_title);
        layout_add = rootView.findViewById(R.id.layout_add);
        iv_icon = rootView.findViewById(R.id.iv_icon);
        layout_recoding = rootView.findViewById(R.id.layout_recoding);
        // The recording area of this layout is hidden and the title row is shown, and setDetails
        // then turns that row into a screenshot picker.
        layout_recoding.setVisibility(View.GONE);
        txt_title.setVisibility(View.VISIBLE);
    }

    private void setOnClickListeners(){
        btn_send.setOnClickListener(this);
        layout_add.setOnClickListener(this);
        Helper.ButtonSelector(layout_add);
    }

    private void setDetails(){
        txt_title.setText(R.string.add_screen_shot_from_library);
        iv_icon.setImageResource(R.drawable.ic_photo);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_send:
                // Only an empty message is rejected, so text made only of spaces is sent.
                if (edt_message.getText().toString().isEmpty()) {
                    edt_message.setError(getString(R.string.please_write_your_message));
                }
                else
                    reportAbuse();
                break;

            case R.id.layout_add:
                setActionPerform(context, TYPE_GALLERY);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_home).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * FilePicker calls this with the picked file, which is kept for getFile and previewed in
     * iv_icon. Picking again replaces the earlier file.
     */
    @Override
    public void setCallBack(File file) {
        super.setCallBack(file);
        media_file = file;
        Glide.with(context).load(file).into(iv_icon);
    }



    /**
     * The indeterminate progress dialog is closed in the finally block after any response and also
     * in the error listener. Only an error field exactly equal to SFD, compared case-sensitively,
     * shows the success dialog. Any other value only closes the progress dialog, with no message
     * to the user.
     */
    private void reportAbuse(){
        final ProgressDialog progressDialog = ProgressDialog.show(context,"Reporting post","Please wait",true);

        MultipartRequest multipartRequest = new MultipartRequest(WS.REPORT_POST, getFile(), getParamHashMap(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("error").equals("SFD")) {
                                DialogUtil.showDialogSingleButton(context, 0, getString(R.string.abuse), context.getString(R.string.your_message_has_been_sent_successfully), getString(R.string.ok), new DialogUtil.CallBack() {
                                    @Override
                                    public void onDismiss(boolean isYes) {
                                        edt_message.setText("");
                                        getActivity().onBackPressed();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Log.e("error",""+error.toString());
                    }
                });
        AppController.getInstance().addToRequestQueue(multipartRequest);
    }




    /**
     * The reason is sent as typed, and the reporting user's id is read from Me at send time.
     */
    private Map<String,String> getParamHashMap(){
        Map<String,String> params = new HashMap<String,String>();
        params.put("post_id",String.valueOf(post_id));
        params.put("reason",edt_message.getText().toString());
        params.put("user_id",String.valueOf(new Me(context).getId()));


        Log.e("param",params.toString());
        return params;
    }


    /**
     * The image part is added only when a screenshot was picked, otherwise an empty file map goes
     * to MultipartRequest.
     */
    private Map<String, File> getFile() {
        HashMap<String, File> file = new HashMap<>();
        if (media_file != null) {
            file.put("image", media_file);
        }
        Log.e("file param", file.toString());
        return file;
    }
}
