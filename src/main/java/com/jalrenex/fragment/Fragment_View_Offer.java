/*
 * Shows one special offer passed in through the arguments: its image, loaded with Glide, and its
 * view count. It reports a view to the server once per inflation. Call and website taps hand the
 * offer's phone number and web address to Helper. Email, SMS, Twitter and Instagram taps download
 * the offer image together with a phone-and-link caption, then share it when Helper calls back
 * onImageDownloaded, with a progress dialog covering the wait. Facebook instead starts the
 * ShareWith activity with the same text and the image URL.
 */
package com.jalrenex.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.jalrenex.R;
import com.jalrenex.controller.WS;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.RequestJson;
import com.jalrenex.helper.Helper;
import com.jalrenex.helper.ShareWith;
import com.jalrenex.helper.Util;
import com.jalrenex.model.Offer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_View_Offer extends Fragment implements View.OnClickListener, Helper.ImageCallback {


    // widgets
    private ImageView imageView;
    private TextView txt_views, txt_call, txt_visit_website;
    private ImageView iv_facebook, iv_instgram, iv_email, iv_sms, iv_twitter;

    // objects
    private View rootView;
    private Context context;
    private Offer offer;

    // variables
    private int shareType = 0; // 0 -> general sharing | 1 - only instagram sharing

    ProgressDialog progressDialog;

    /**
     * The "offer" key must match the one onCreateView reads back.
     */
    public static Fragment newInstance(Offer offer) {
        Fragment fragment = new Fragment_View_Offer();
        Bundle bundle = new Bundle();
        bundle.putParcelable("offer", offer);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        ((Activity_Home) context).setTitle(getString(R.string.special_offer));
        // Inflation, listener setup and the view-counter request run only once per fragment
        // instance; later calls reuse rootView, so returning from the back stack does not report
        // another view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_view_offer, container, false);
            idMapping();
            setOnClickListeners();
            if (getArguments() != null) {
                offer = getArguments().getParcelable("offer");
            }
            setDetails();
        }
        return rootView;
    }

    private void idMapping() {
        // image view
        imageView = (ImageView) rootView.findViewById(R.id.iv_offer);
        iv_facebook = (ImageView) rootView.findViewById(R.id.iv_facebook);
        iv_instgram = (ImageView) rootView.findViewById(R.id.iv_instgram);
        iv_email = (ImageView) rootView.findViewById(R.id.iv_email);
        iv_sms = (ImageView) rootView.findViewById(R.id.iv_sms);
        iv_twitter = (ImageView) rootView.findViewById(R.id.iv_twitter);

        // text view
        txt_views = (TextView) rootView.findViewById(R.id.txt_views);
        txt_call = (TextView) rootView.findViewById(R.id.txt_call);
        txt_visit_website = (TextView) rootView.findViewById(R.id.txt_visit_website);
    }

    private void setOnClickListeners() {
        txt_visit_website.setOnClickListener(this);
        txt_call.setOnClickListener(this);
        iv_facebook.setOnClickListener(this);
        iv_instgram.setOnClickListener(this);
        iv_email.setOnClickListener(this);
        iv_sms.setOnClickListener(this);
        iv_twitter.setOnClickListener(this);

        Helper.setAlpha(txt_visit_website);
        Helper.setAlpha(txt_call);
        Helper.setAlpha(iv_facebook);
        Helper.setAlpha(iv_instgram);
        Helper.setAlpha(iv_email);
        Helper.setAlpha(iv_sms);
        Helper.setAlpha(iv_twitter);

    }

    private void setDetails() {
        // Without an offer, nothing is loaded or counted, and the image keeps what the layout
        // shows.
        if (offer != null) {
            addViewOffer();
            // The placeholder stays until the download finishes; dontTransform keeps Glide from
            // cropping or scaling the bitmap to the view, and dontAnimate skips the fade-in.
            Glide.with(context).load(offer.getImage()).placeholder(R.drawable.image_holder_potrait).dontAnimate().dontTransform().into(imageView);
            // The count shown is the one carried in the offer; the view posted by addViewOffer is
            // not added to it here.
            txt_views.setText("" + offer.getNumber_of_view());
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_call:
                // These handlers read offer directly, so they rely on the arguments having
                // supplied one.
                Helper.MakeCall(context, offer.getCall());
                break;
            case R.id.txt_visit_website:
                Helper.OpenWebSite(context, offer.getWebsite());
                break;
            case R.id.iv_email:
            case R.id.iv_sms:
            case R.id.iv_twitter:
                shareType = 0;
                // The dialog is indeterminate and stays up until onImageDownloaded dismisses it.
                progressDialog = ProgressDialog.show(context, "Sharing Offer", "Building image for sharing", true);
                // The caption has two lines, "Phone:" followed by the call number, then "Link:"
                // followed by the website; this fragment is the callback that receives the built
                // image.
                Helper.DownloadImage(offer.getImage(), "Phone:" + offer.getCall() + "\nLink:" + offer.getWebsite(), Fragment_View_Offer.this);
                break;
            case R.id.iv_instgram:
                shareType = 1;
                progressDialog = ProgressDialog.show(context, "Sharing Offer", "Building image for sharing", true);
                Helper.DownloadImage(offer.getImage(), "Phone:" + offer.getCall() + "\nLink:" + offer.getWebsite(), Fragment_View_Offer.this);
                break;
            case R.id.iv_facebook:
                // Facebook skips the local download: ShareWith receives the title, the same
                // caption text, the remote image URL and the type "fb".
                Intent intent = new Intent(context, ShareWith.class);
                intent.putExtra("title", offer.getName());
                intent.putExtra("message", "Phone:" + offer.getCall() + "\nLink:" + offer.getWebsite());
                intent.putExtra("image_url", offer.getImage());
                intent.putExtra("type", "fb");
                startActivity(intent);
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
     * Posts the offer id and this device's id so the server can count a view; the reply is parsed
     * but changes nothing on screen, and failures are only logged.
     */
    public void addViewOffer() {
        RequestJson request = new RequestJson(Request.Method.POST, WS.ADD_VIEW_COUNTER, getParam(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("error").equalsIgnoreCase("SFD")) {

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
        // Each attempt times out after 6000 ms, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                6000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }

    private Map<String, String> getParam() {
        Map<String, String> params = new HashMap<>();
        // offer is non-null here because addViewOffer is called only from setDetails, after its
        // null check.
        params.put("offer_id", "" + offer.getId());
        params.put("device_id", Util.getUniquePsuedoID());
        Log.e("Param ", "" + params);
        return params;
    }

    @Override
    public void onImageDownloaded(String path, String caption) {
        // The dialog is dismissed before sharing even when offer is null, and it may be null if no
        // share button was pressed in this instance.
        if (progressDialog != null)
            progressDialog.dismiss();
        if (offer != null) {
            Helper.shareOffer(context, path, caption);
        }

    }
}
