/*
 * Loads special offers for the current language from WS.OFFERS and shows them as pages of a
 * ViewPager through Adapter_My_Offer. The request starts only on first inflation, so a return from
 * the back stack keeps the loaded pages. While loading, layout_error is shown and the pager
 * hidden. The response handler then shows the pager, or hides progress_bar and shows a no-offers
 * or connection message. Every UI step in the callbacks is guarded by isAdded, since the reply can
 * arrive after the fragment is detached.
 */
package com.jalrenex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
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
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.adapter.Adapter_My_Offer;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.RequestJson;
import com.jalrenex.model.Me;
import com.jalrenex.model.Offer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Special_Offers extends Fragment implements View.OnClickListener{

    private View rootView;
    private Context context;
    private ViewPager view_pager;
    ProgressBar progress_bar;
    LinearLayout layout_error;
    TextView txt_error;

    /**
     * Stays null until a successful parse. A response without "SFD" leaves any earlier value in
     * place, so the finally block may redraw the previous list.
     */
    ArrayList<Offer> offers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        ((Activity_Home) context).setTitle(getString(R.string.special_offer));
        // getSpecialOffers runs only here, so there is no reload after the first successful or
        // failed attempt unless it is called again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_special_offers, container, false);
            idMapping();
            setOnClickListeners();
            getSpecialOffers();
        }
        return rootView;
    }

    private void idMapping() {
        view_pager = (ViewPager) rootView.findViewById(R.id.view_pager);
        layout_error = (LinearLayout) rootView.findViewById(R.id.layout_error);
        txt_error = (TextView) rootView.findViewById(R.id.txt_error);
        progress_bar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        // Gap between neighbouring offer pages, taken from the pager_margin dimension.
        view_pager.setPageMargin((int)getResources().getDimension(R.dimen.pager_margin));
    }

    private void setOnClickListeners() {

    }


    private void setDetails(ArrayList<Offer> offers){
        view_pager.setAdapter(new Adapter_My_Offer(context, offers));
        // Keeps every page alive off screen; with 5 offers the limit is 5, so no page is destroyed
        // while paging. Callers pass a non-empty list.
        view_pager.setOffscreenPageLimit(offers.size());
    }
    // ----------------------------------------------------- On Create ------------------------------------------------------ //

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    // ----------------------------------------------------- On Prepare Options Menu ------------------------------------------------------ //

    public void onPrepareOptionsMenu(Menu menu) {

        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_home).setVisible(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    public void getSpecialOffers() {
        // Enters the loading state; progress_bar is not touched here and keeps the visibility it
        // had, which is its layout value on the first call.
        layout_error.setVisibility(View.VISIBLE);
        view_pager.setVisibility(View.GONE);
        RequestJson request = new RequestJson(Request.Method.POST, WS.OFFERS, getParam(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (response.getString("error").equalsIgnoreCase("SFD")) {
                                offers = new Gson().fromJson(response.getJSONArray("data").toString(),
                                        new TypeToken<List<Offer>>() {}.getType());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            if(isAdded()) {
                                // A null or empty list shows the no-offers text; on success
                                // layout_error is hidden as a whole, so progress_bar is not reset
                                // separately.
                                if (offers != null && offers.size() > 0) {
                                    setDetails(offers);
                                    layout_error.setVisibility(View.GONE);
                                    view_pager.setVisibility(View.VISIBLE);
                                } else {
                                    progress_bar.setVisibility(View.GONE);
                                    view_pager.setVisibility(View.GONE);
                                    txt_error.setText(R.string.no_offers_available);
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // hide the progress bar and show the error message
                if(isAdded()) {
                    Log.e("Error", error.toString());
                    view_pager.setVisibility(View.GONE);
                    layout_error.setVisibility(View.VISIBLE);
                    txt_error.setText(getString(R.string.something_went_wrong_please_check_your_internet_connection));
                    progress_bar.setVisibility(View.GONE);
                }
            }
        });
        // Initial socket timeout of 6000 ms, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }
    private Map<String, String> getParam() {
        Map<String, String> param = new HashMap<String, String>();
        // The language id is sent as text, for example "1", so offers come back in the language
        // chosen on the settings screen.
        param.put("language_id", "" + new Me(context).getLanguage_Id());
        param.put("type", Offer.OFFER_SPECIAL);
        Log.e("Param ", param+"");
        return param;
    }

}
