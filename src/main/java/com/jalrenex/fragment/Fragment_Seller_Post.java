/*
 * Shows the posts of the seller passed in as a User argument, in a grid inside Activity_Home.
 * getPosts sends a Volley POST to WS.GET_MY_POST with the parameters built by getParam. A
 * successful reply is parsed with Gson into Post objects for Adapter_My_Post, and any other
 * outcome leaves an error message in place of the grid. Tapping a post opens
 * Fragment_Post_Details, and the options menu shows the search and home actions.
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
import com.jalrenex.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Seller_Post extends Fragment {

    private Context context;
    private View rootView;
    private LinearLayout layout_error;
    private TextView txt_error;
    private ProgressBar progress_bar;
    private GridView grd_product;
    private User user;

    /**
     * The user is stored under the key "user"; getParam dereferences it, so the fragment must be
     * created here with a non-null user.
     */
    public static Fragment newInstance(User user) {
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        Fragment fragment = new Fragment_Seller_Post();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        ((Activity_Home) context).setTitle(getString(R.string.seller_post));
        // The view is cached, so arguments are read and posts are fetched only on the first view
        // creation.
        if (rootView == null) {
            // Reuses the favourite list layout, so idMapping relies on that layout's ids.
            rootView = inflater.inflate(R.layout.fragment_my_favorite_list, container, false);
            if (getArguments() != null) {
                user = getArguments().getParcelable("user");
            }
            idMapping();
            setOnClickListeners();
            getPosts();
        }
        return rootView;
    }

    private void idMapping() {
        layout_error = rootView.findViewById(R.id.layout_error);
        txt_error = rootView.findViewById(R.id.txt_error);
        progress_bar = rootView.findViewById(R.id.progress_bar);
        grd_product = rootView.findViewById(R.id.grd_product);
    }

    private void setOnClickListeners() {
        grd_product.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((Activity_Home) context).addFragment(Fragment_Post_Details.newInstance((Post) parent.getItemAtPosition(position)), true);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onPrepareOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Assumes the activity's menu contains both items; findItem would return null otherwise.
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_home).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    public void getPosts() {

        // Loading state: the grid is hidden and the error layout is shown until the reply arrives.
        layout_error.setVisibility(View.VISIBLE);
        grd_product.setVisibility(View.GONE);
        Log.e("Url", WS.GET_MY_POST);
        // getParam runs now, while the request is built, so context and user must already be set.
        final RequestJson jsonRequest = new RequestJson(Request.Method.POST, WS.GET_MY_POST, getParam(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                ArrayList<Post> list = null;
                try {
                    // Only this exact error value, compared case-insensitively, is treated as
                    // success; any other value leaves list null.
                    if (jsonObject.getString("error").equalsIgnoreCase("SFD")) {
                        Gson gson = new Gson();
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // The anonymous TypeToken keeps the generic List<Post> type so Gson can
                        // build Post elements.
                        list = gson.fromJson(jsonArray.toString(), new TypeToken<List<Post>>() {
                        }.getType());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // The finally block updates the UI even after a JSONException, in which case
                    // list is still null.
                    if (isAdded()) {
                        // An empty list is shown the same way as a failed reply.
                        if (list != null && list.size() > 0) {
                            grd_product.setVisibility(View.VISIBLE);
                            layout_error.setVisibility(View.GONE);
                            grd_product.setAdapter(new Adapter_My_Post(context, list));

                        } else {
                            // layout_error is still visible from getPosts, so hiding the progress
                            // bar leaves only the message.
                            progress_bar.setVisibility(View.GONE);
                            txt_error.setText(R.string.no_post_available);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("Error", volleyError.toString());
                // The error callback can also arrive after detach, so views and strings are
                // touched only while the fragment is added.
                if (isAdded()) {
                    grd_product.setVisibility(View.GONE);
                    layout_error.setVisibility(View.VISIBLE);
                    txt_error.setText(getString(R.string.something_went_wrong_please_check_your_internet_connection));
                    progress_bar.setVisibility(View.GONE);
                }
            }
        });
        // Each attempt times out after 6000 ms, with Volley's default retry count and backoff
        // multiplier.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonRequest);
    }

    private Map<String, String> getParam() {
        Me me = new Me(context);
        Map<String, String> params = new HashMap<>();
        // Concatenating with an empty string turns the language id into the string form the
        // parameter map needs.
        params.put("language_id", me.getLanguage_Id() + "");
        params.put("user_id", String.valueOf(user.getUser_id()));
        // Sent as a fixed value on every request from this screen.
        params.put("call_for_vipusers", "yes");
        Log.e("Param ", "" + params);
        return params;
    }
}
