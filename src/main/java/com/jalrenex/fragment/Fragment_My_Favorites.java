/*
 * Loads the user's favourite posts into a grid, opens a post's details when one is tapped, and
 * offers a call that asks the server to remove a single favourite. The view is inflated and the
 * fetch is sent once per fragment instance. The Gson-parsed list is kept in posts and passed to
 * Adapter_My_Favorites together with this fragment instance. Both requests use the shared request
 * queue with the same retry policy, and the fetch callbacks touch views only while the fragment is
 * attached.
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
import com.jalrenex.adapter.Adapter_My_Favorites;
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

public class Fragment_My_Favorites extends Fragment implements AdapterView.OnItemClickListener {
    private Context context;
    private View rootView;
    private LinearLayout layout_error;
    private ProgressBar progress_bar;
    private TextView txt_error;
    private GridView gridView;
    /**
     * Holds the favourites from the last SFD response and stays null until one arrives.
     */
    private ArrayList<Post> posts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        ((Activity_Home) context).setTitle(getString(R.string.my_favorite));
        // Reusing the inflated view means a return from the back stack shows the grid already
        // loaded instead of fetching it again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_my_favorite_list, container, false);
            idMapping();
            getPosts();
        }
        return rootView;
    }

    /*this method used for id mapping of variable to layout*/
    private void idMapping() {
        layout_error = (LinearLayout) rootView.findViewById(R.id.layout_error);
        txt_error = (TextView) rootView.findViewById(R.id.txt_error);
        progress_bar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        gridView = (GridView) rootView.findViewById(R.id.grd_product);
        // The click listener is attached during binding, before any adapter is set.
        gridView.setOnItemClickListener(this);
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


    // Get favourite posts
    public void getPosts() {
        // Only the error layout and grid are toggled here; progress_bar is not touched, so its
        // initial visibility comes from the layout.
        layout_error.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);
        RequestJson request_json = new RequestJson(Request.Method.POST, WS.GET_FAVOURITE, getParam(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Success requires the error field to equal SFD, ignoring case; any
                            // other value or a missing key leaves posts unchanged.
                            if (response.getString("error").equalsIgnoreCase("SFD")) {
                                Gson gson = new Gson();
                                posts = gson.fromJson(response.getJSONArray("data").toString(), new TypeToken<List<Post>>() {
                                }.getType());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // Views are updated only while attached, because the response may
                            // arrive after the fragment has been detached.
                            if (isAdded()) {
                                if (posts != null && posts.size() > 0) {
                                    layout_error.setVisibility(View.GONE);
                                    gridView.setVisibility(View.VISIBLE);
                                    gridView.setAdapter(new Adapter_My_Favorites(context, posts, Fragment_My_Favorites.this));
                                } else {
                                    // An empty or missing list keeps the error layout visible,
                                    // hides the spinner and shows the no-favourites text; for
                                    // example, a data array of [] parses to size 0 and lands here.
                                    progress_bar.setVisibility(View.GONE);
                                    txt_error.setText(R.string.no_favourites_available);
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error", error.toString());
                if (isAdded()) {
                    gridView.setVisibility(View.GONE);
                    layout_error.setVisibility(View.VISIBLE);
                    // A network failure shows a connectivity message, which is different from the
                    // empty-list message.
                    txt_error.setText(getString(R.string.something_went_wrong_please_check_your_internet_connection));
                    progress_bar.setVisibility(View.GONE);
                }
            }
        });
        request_json.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request_json);
    }

    private Map<String, String> getParam() {
        Map<String, String> param = new HashMap<>();
        param.put("language_id", "" + new Me(context).getLanguage_Id());
        param.put("user_id", String.valueOf(new Me(context).getId()));
        Log.e("Param ", "" + param);
        return param;
    }

    /**
     * Takes the tapped Post from the adapter through getItemAtPosition and asks the host activity
     * to add its details fragment, passing true to addFragment.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((Activity_Home) context).addFragment(Fragment_Post_Details.newInstance((Post) parent.getItemAtPosition(position)), true);
    }

    /**
     * Posts a remove request for one post id; the response only has its error field read, and
     * neither posts nor the grid is changed here.
     */
    public void removeFavourite(int postId) {
        RequestJson request_json = new RequestJson(Request.Method.POST, WS.ADD_REMOVE_FAVOURITE, getParam(postId),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            response.getString("error").equalsIgnoreCase("SFD");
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
        request_json.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request_json);
    }

    /**
     * Overloads getParam by argument and fixes type to remove; the user id is concatenated to text
     * and the post id goes through String.valueOf, both giving decimal strings.
     */
    private Map<String, String> getParam(int postId) {
        Map<String, String> param = new HashMap<>();
        param.put("user_id", "" + new Me(context).getId());
        param.put("type", "remove");
        param.put("post_id", String.valueOf(postId));
        Log.e("Param ", "" + param);
        return param;
    }


}
