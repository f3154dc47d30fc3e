/*
 * Shows the about-us text fetched from the server for the current language, inside a scroll view
 * that stays hidden behind a progress bar while the request runs. onCreateView inflates the
 * layout, maps the views and starts getAboutUs only when rootView is still null, so later view
 * creations reuse the same view and do not refetch. The Volley listeners fill the text with the
 * HTML description on success or a centered error message on failure.
 */
package com.jalrenex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrenex.R;
import com.jalrenex.controller.WS;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.RequestJson;
import com.jalrenex.helper.Util;
import com.jalrenex.model.Me;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_About_Us extends Fragment {


    /**
     * Kept across onCreateView calls so the layout and request run once per fragment instance.
     */
    private View rootView;
    private Context context;
    private TextView txt_about_us;
    private ScrollView scrollView;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host is assumed to be Activity_Home; the cast throws for any other activity.
        context = getActivity();
        if (context != null)
            ((Activity_Home) context).setTitle(getString(R.string.about_us));
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_about_us, container, false);
            mapping();
            getAboutUs();
        }
        return rootView;
    }

    private void mapping() {
        scrollView = rootView.findViewById(R.id.scrollView);
        progressBar = rootView.findViewById(R.id.progressBar);
        txt_about_us = rootView.findViewById(R.id.txt_about_us);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu to be called; that method expects the host menu to
        // contain action_search and action_home, since findItem returns null otherwise.
        setHasOptionsMenu(true);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_home).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }


    private void getAboutUs() {
        scrollView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<>();
        params.put("language_id", String.valueOf(new Me(context).getLanguage_Id()));
        RequestJson requestJson = new RequestJson(Request.Method.POST, WS.ABOUT_US, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Responses can arrive after the fragment is detached, when getString
                        // would throw IllegalStateException, so they are dropped.
                        if (!isAdded()) return;
                        try {
                            // Any error value other than SFD leaves the text unchanged, but the
                            // finally block still shows the scroll view.
                            if (response.getString("error").equals("SFD")) {
                                txt_about_us.setGravity(Gravity.START);
                                txt_about_us.setText(Util.fromHtml(response.getJSONObject("data").getString("description")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // Runs after JSON errors too, so the progress bar never stays up once
                            // a response arrives.
                            scrollView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) return;
                scrollView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // Centered gravity sets the failure text apart from the start-aligned description.
                txt_about_us.setGravity(Gravity.CENTER);
                txt_about_us.setText(getString(R.string.something_went_wrong_please_check_your_internet_connection));
                Log.e("error", "" + error.toString());
            }
        });
        AppController.getInstance().addToRequestQueue(requestJson);
    }
}
