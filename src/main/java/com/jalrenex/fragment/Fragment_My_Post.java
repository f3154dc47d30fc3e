/*
 * Loads the signed-in user's own posts into a grid and opens a details screen for the tapped item.
 * As on the messages screen, the inflated view is cached in rootView, and getPosts runs every time
 * onCreateView is called. getParam builds the POST body from Me. Gson parses the reply into Post
 * objects, the adapter displays them, and the click listener passes them on.
 */
package com.jalrenex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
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
import com.jalrenex.adapter.Adapter_My_Post;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.RequestJson;
import com.jalrenex.model.Me;
import com.jalrenex.model.Post;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_My_Post extends Fragment {
    private Context context;
    private GridView grd_product;
    private View rootView;
    private TextView txt_error;
    private ProgressBar progress_bar;
    private LinearLayout layout_error;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cast to Activity_Home for both setTitle and addFragment, so this fragment only works
        // inside that activity.
        context = getActivity();
        ((Activity_Home) context).setTitle(getString(R.string.my_post));
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_my_favorite_list, container, false);
            idMapping();
            setOnClickListeners();
        }
        getPosts();
        return rootView;
    }

    private void idMapping() {
        layout_error = (LinearLayout) rootView.findViewById(R.id.layout_error);
        txt_error = (TextView) rootView.findViewById(R.id.txt_error);
        progress_bar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        grd_product = (GridView) rootView.findViewById(R.id.grd_product);
    }

    private void setOnClickListeners() {
        // The tapped item is cast to Post and passed to Fragment_My_Post_Details.newInstance,
        // which stores it in that fragment's argument bundle; true is passed through to
        // addFragment.
        grd_product.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((Activity_Home) context).addFragment(Fragment_My_Post_Details.newInstance((Post) parent.getItemAtPosition(position)), true);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onPrepareOptionsMenu below gets called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_home).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Hides the grid behind the panel until the reply decides which of the two to show.
     */
    public void getPosts() {
        layout_error.setVisibility(View.VISIBLE);
        grd_product.setVisibility(View.GONE);
        Log.e("Url", WS.GET_MY_POST);
        RequestJson jsonObjReq = new RequestJson(Request.Method.POST,
                WS.GET_MY_POST,
                getParam(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ArrayList<Post> postArrayList = null;
                        try {
                            // The comparison ignores case, so sfd also counts as success. data
                            // must be a JSON array, because getJSONArray throws JSONException
                            // otherwise, and that leaves the list null.
                            if (response.getString("error").equalsIgnoreCase("SFD")) {
                                Gson gson = new Gson();
                                // The array is turned back into text so that Gson can parse it
                                // into a List<Post>.
                                postArrayList = gson.fromJson(response.getJSONArray("data").toString(), new TypeToken<List<Post>>() {
                                }.getType());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            if (isAdded()) {
                                // Only a non-empty list shows the grid; null (any failure above)
                                // or empty shows the no-posts text and stops the spinner.
                                if (postArrayList != null && postArrayList.size() > 0) {
                                    grd_product.setVisibility(View.VISIBLE);
                                    layout_error.setVisibility(View.GONE);
                                    grd_product.setAdapter(new Adapter_My_Post(context, postArrayList));
                                } else {
                                    progress_bar.setVisibility(View.GONE);
                                    txt_error.setText(R.string.no_post_created_by_you);
                                }
                            }
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error", error.toString());
                // Guarded by isAdded because getString needs an attached fragment; the grid stays
                // hidden and the panel shows the connection error.
                if (isAdded()) {
                    grd_product.setVisibility(View.GONE);
                    layout_error.setVisibility(View.VISIBLE);
                    txt_error.setText(getString(R.string.something_went_wrong_please_check_your_internet_connection));
                    progress_bar.setVisibility(View.GONE);
                }
            }
        });
        // Each attempt waits 6000 ms, then Volley's default retry count and backoff multiplier
        // apply. The next timeout is the current one plus the current one times the multiplier, so
        // with a multiplier of 1, 6000 ms becomes 12000 ms.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * language_id is appended to an empty string, so it is sent as its string form whatever its
     * type. call_for_vipusers is always sent as no.
     */
    private Map<String, String> getParam() {
        Map<String, String> param = new HashMap<>();
        param.put("language_id", "" + new Me(context).getLanguage_Id());
        param.put("user_id", String.valueOf(new Me(context).getId()));
        param.put("call_for_vipusers", "no");
        Log.e("Param ", "" + param);
        return param;
    }
}
