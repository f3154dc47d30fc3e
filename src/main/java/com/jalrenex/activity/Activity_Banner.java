/*
 * Shows banner offers fetched from the server in a swipeable pager, and lets the user share the
 * visible offer or move on into the app. onCreate maps views, wires listeners, then posts the
 * offers request. Its response fills the pager through setDetails, and every selected page (plus
 * page 0 at load) passes through setHeaderData. That method stores the current offer in the offer
 * field and reports a view to the server. The share actions and the website link all read that
 * field, so they do nothing useful until a page has been shown.
 */
package com.jalrenex.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrenex.R;
import com.jalrenex.controller.WS;
import com.jalrenex.adapter.Adapter_Offers;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.RequestJson;
import com.jalrenex.helper.ContextWrapper;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.Helper;
import com.jalrenex.helper.ShareWith;
import com.jalrenex.helper.Util;
import com.jalrenex.model.Me;
import com.jalrenex.model.Offer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Banner extends AppCompatActivity implements View.OnClickListener,Helper.ImageCallback {
    /**
     * Null until a successful offers response is parsed; setHeaderData and the empty-result check
     * in getBannerOffers both rely on that.
     */
    private ArrayList<Offer>offers;
    private LinearLayout layout_error,layout_share;
    private TextView txt_error;
    private ProgressBar progress_bar;
    private ViewPager view_pager;
    private CircleIndicator indicator;
    private TextView txt_view,txt_website;
    private ImageView iv_share,iv_facebook,iv_instgram,iv_sms,iv_twitter,iv_email;
    private LinearLayout layout_next;
    /**
     * The offer on the currently selected page, set only by setHeaderData; null until the first
     * page is shown.
     */
    private Offer offer;
    /**
     * Kept in a field so onImageDownloaded, which arrives later, can dismiss the dialog opened in
     * shareOfferImage.
     */
    private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helper.hideStatusBar(this);
        setContentView(R.layout.activity_offers);
        // Views must be looked up before listeners are attached and before the request code
        // touches layout_error and view_pager.
        idMappings();
        setClickListeners();
        getBannerOffers();

    }

    private void idMappings() {
        layout_error=findViewById(R.id.layout_error);
        txt_error=findViewById(R.id.txt_error);
        progress_bar=findViewById(R.id.progress_bar);
        layout_share=findViewById(R.id.layout_share);
        layout_next=findViewById(R.id.layout_next);

        view_pager=findViewById(R.id.view_pager);
        txt_view=findViewById(R.id.txt_view);
        txt_website=findViewById(R.id.txt_website);
        iv_share=findViewById(R.id.iv_share);
        iv_facebook=findViewById(R.id.iv_facebook);
        iv_instgram=findViewById(R.id.iv_instgram);
        iv_email=findViewById(R.id.iv_email);
        iv_sms=findViewById(R.id.iv_sms);
        iv_twitter=findViewById(R.id.iv_twitter);
        indicator=findViewById(R.id.indicator);

    }

    private void setClickListeners() {
        iv_share.setOnClickListener(this);
        iv_facebook.setOnClickListener(this);
        iv_instgram.setOnClickListener(this);
        iv_email.setOnClickListener(this);
        iv_sms.setOnClickListener(this);
        iv_twitter.setOnClickListener(this);
        layout_next.setOnClickListener(this);
        txt_website.setOnClickListener(this);
        Helper.setAlpha(txt_website);
        Helper.setAlpha(iv_share);

        view_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each page change updates the view count and the current offer, and sends one
                // view-counter request, so swiping back and forth reports repeat views.
                setHeaderData(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void setHeaderData(int position) {
        // The null checks cover an unloaded list and null entries, but position must still be a
        // valid index into offers.
        if(offers!=null && offers.get(position)!=null) {
            txt_view.setText(""+offers.get(position).getNumber_of_view());
            offer=offers.get(position);
            addViewOffer(offers.get(position).getId());
        }
    }

    private void setDetails(ArrayList<Offer> offers) {
        view_pager.setAdapter(new Adapter_Offers(this,offers));
        indicator.setViewPager(view_pager);
        // With a single offer there is nothing to page through, so the dots are hidden.
        if(offers.size()>1)indicator.setVisibility(View.VISIBLE);
        else indicator.setVisibility(View.GONE);
        // The pager does not call onPageSelected for the initial page, so page 0's header, current
        // offer and view report are set here directly.
        setHeaderData(0);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so every resource this activity loads resolves in the user's
        // stored language rather than the device locale.
        Locale locale = new Locale(new Me(newBase).getLanguageCode());
        super.attachBaseContext(ContextWrapper.wrap(newBase, locale));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_share:
                // The share icon toggles the panel of share targets open and closed.
                if(layout_share.getVisibility()==View.VISIBLE){
                    layout_share.setVisibility(View.GONE);
                }else layout_share.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_facebook:
                if(offer!=null) {
                    Intent fb_intent = new Intent(this, ShareWith.class);
                    fb_intent.putExtra("title", offer.getName());
                    // Facebook gets text and an image URL through ShareWith. The other targets
                    // first build a local image in shareOfferImage.
                    fb_intent.putExtra("message", "Phone:" + offer.getCall() + "\n  Link:" + offer.getWebsite());
                    fb_intent.putExtra("image_url", offer.getImage());
                    fb_intent.putExtra("type", "fb");
                    startActivity(fb_intent);
                }
                break;
            case R.id.iv_sms:
                // SMS, Twitter, Instagram and email all take the same image-building path; which
                // icon was tapped is not passed on.
                shareOfferImage();
                break;
            case R.id.iv_twitter:
                shareOfferImage();
                break;
            case R.id.iv_instgram:
                shareOfferImage();
                break;
            case R.id.iv_email:
                shareOfferImage();
                break;
            case R.id.layout_next:
                // A stored user id of 0 sends the user to language selection instead of home.
                // Either way the banner finishes, so Back does not return to it.
                if(new Me(this).getId()!=0){
                    startActivity(new Intent(this,Activity_Home.class));
                    finish();
                }
                else{
                    startActivity(new Intent(this,Activity_Language_Selection.class));
                    finish();
                }
                break;
            case R.id.txt_website:
                // A missing or empty website shows a dialog instead of opening a browser.
                if(offer!=null && offer.getWebsite()!=null && !offer.getWebsite().isEmpty()){
                    Helper.OpenWebSite(this,offer.getWebsite() );
                }else DialogUtil.showDialogSingleButton(this,R.string.no_web_url,null);
                break;
        }
    }

    private void shareOfferImage() {
      if(offer!=null){
          layout_share.setVisibility(View.GONE);
            // The fourth argument makes the dialog indeterminate. It stays up until
            // onImageDownloaded dismisses it.
            progressDialog = ProgressDialog.show(this, "Sharing Offer",
                    "Building image for sharing", true);
            // The activity is passed as the callback, so the result comes back through
            // onImageDownloaded with an image path and a message, which are then handed to
            // Helper.shareOffer.
            Helper.DownloadImage(offer.getImage(),"Phone:"+ offer.getCall() + "\n" + "Link:" + offer.getWebsite(),this);
        }
    }

    public void getBannerOffers(){
        // The error layout is shown while loading. On an empty result it stays visible, with the
        // progress bar hidden and the no-offers text set. On success it is hidden.
        layout_error.setVisibility(View.VISIBLE);
        view_pager.setVisibility(View.GONE);
        RequestJson request = new RequestJson(Request.Method.POST, WS.OFFERS,
                getParam(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only the value "SFD" (any case) in the error field counts as success; any
                    // other value leaves offers as it was.
                    if(response.getString("error").equalsIgnoreCase("SFD")) {
                        offers=new Gson().fromJson(response.getJSONArray("data").toString(),new TypeToken<List<Offer>>(){}.getType());}
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    if(offers==null || offers.size()<=0){
                        progress_bar.setVisibility(View.GONE);
                        view_pager.setVisibility(View.GONE);
                        txt_error.setText(R.string.no_offers_available);
                    }else {
                        setDetails(offers);
                        layout_error.setVisibility(View.GONE);
                        view_pager.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("Error", volleyError.toString());
                // On a failed request both the error layout and the pager end up hidden; the error
                // is only written to the log.
                layout_error.setVisibility(View.GONE);
            }
        });
        // Allows 6000 ms per attempt, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(6000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }

    private Map<String, String> getParam() {
        HashMap<String, String> params = new HashMap<>();
        params.put("language_id", ""+new Me(this).getLanguage_Id());
        // Asks the offers endpoint for the banner type, in the user's stored language.
        params.put("type", Offer.OFFER_BANNER);
        Log.e("Param ", "" + params);
        return params;
    }

    /**
     * Reports one view of the given offer together with this device's id. Failures are only
     * logged, and the screen does not depend on the reply.
     */
    public void addViewOffer(final int offer_id){
        RequestJson request = new RequestJson(Request.Method.POST, WS.ADD_VIEW_COUNTER,
                getAddviewParam(offer_id), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if(response.getString("error").equalsIgnoreCase("SFD")) {

                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("Error", volleyError.toString());
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(6000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }

    private Map<String, String> getAddviewParam(int offer_id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("offer_id",""+offer_id );
        params.put("device_id", Util.getUniquePsuedoID());
        Log.e("Param ", "" + params);
        return params;
    }
    @Override
    public void onImageDownloaded(String image_path, String message) {
        if (progressDialog != null)
            progressDialog.dismiss();
        // The image path and message come from the download, not from the current offer. If the
        // user swipes while the image is being built, the image that was requested is still the
        // one shared.
        if(offer!=null) {
           Helper.shareOffer(this,image_path,message);
        }
    }


}
