/*
 * Loads the VIP users for the signed-in user from the server and shows them in a list. One message
 * area carries the loading, empty and failure texts. onCreateView inflates the view once and
 * triggers the request, and the Volley reply decides whether the list or the message is shown.
 * Tapping a user opens that seller's posts.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrenex.R;
import com.jalrenex.controller.WS;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.adapter.Adapter_VIP_User;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.RequestJson;
import com.jalrenex.model.Me;
import com.jalrenex.model.User;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_VIP_User extends Fragment implements AdapterView.OnItemClickListener {


    private View rootView;
    private Context context;
    private LinearLayout layout_error;
    private TextView txt_error;
    private ProgressBar progress_bar;
    private ListView listView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        ((Activity_Home) context).setTitle(getString(R.string.vip_users));
        // The view and the request happen only on the first inflation; later calls reuse rootView
        // without fetching again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_notification, container, false);
            idMapping();
            setOnClickListeners();
            setDetails();
        }
        return rootView;
    }

    private void idMapping() {
        layout_error = (LinearLayout) rootView.findViewById(R.id.layout_error);
        txt_error = (TextView) rootView.findViewById(R.id.txt_error);
        progress_bar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        listView = (ListView) rootView.findViewById(R.id.lst_message);
    }

    private void setOnClickListeners() {
        listView.setOnItemClickListener(this);
    }

    private void setDetails() {
        getVipUsers();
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
     * Starts in the loading state, with the message area and progress bar visible and the list
     * hidden, until one of the listeners below replaces it.
     */
    public void getVipUsers() {
        layout_error.setVisibility(View.VISIBLE);
        progress_bar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        this.txt_error.setText(getString(R.string.loading_content));

        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(new Me(context).getId()));
        RequestJson request = new RequestJson(Request.Method.POST, WS.VIP_USER_LIST, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ArrayList<User> userArrayList = null;
                boolean parsed = false;
                try {
                    // Only an "error" value of "SFD" leads to parsing "data"; any other value
                    // leaves userArrayList null and ends in the no-VIP message rather than the
                    // connection error.
                    if (response.getString("error").equals("SFD")) {
                        // The anonymous TypeToken subclass keeps the generic List<User> type at
                        // runtime, so Gson builds User objects rather than maps.
                        Type listType = new TypeToken<List<User>>() {}.getType();
                        userArrayList = new Gson().fromJson(response.getString("data"), listType);
                    }
                    // A missing "error" or "data" key throws before this line, leaving parsed
                    // false so the block after the finally shows nothing further.
                    parsed = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // a failed parse shows the empty message
                    if (!parsed && isAdded()) {
                        txt_error.setText(getString(R.string.no_vip_user_available));
                        progress_bar.setVisibility(View.GONE);
                    }
                }
                if (parsed && isAdded()) {
                    // For example, "SFD" with data "[]" gives an empty list, which takes the else
                    // branch just as a null list does.
                    if (userArrayList != null && userArrayList.size() > 0) {
                        listView.setAdapter(new Adapter_VIP_User(context, userArrayList));
                        layout_error.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        txt_error.setText(getString(R.string.no_vip_user_available));
                        progress_bar.setVisibility(View.GONE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server failure, the message area stays visible with the list
                // hidden, now showing the connection text with the spinner stopped.
                if (isAdded()) {
                    Log.e("error", "" + error.toString());
                    txt_error.setText(getString(R.string.something_went_wrong_please_check_your_internet_connection));
                    progress_bar.setVisibility(View.GONE);
                }
            }
        });
        // The request runs asynchronously on the app's shared queue, so these listeners can fire
        // after the fragment is detached, hence the isAdded checks.
        AppController.getInstance().addToRequestQueue(request);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition returns the adapter's item, so Adapter_VIP_User must hand out User
        // objects for this cast to hold.
        User user = (User) parent.getItemAtPosition(position);
        ((Activity_Home) context).addFragment(Fragment_Seller_Post.newInstance(user), true);
    }
}
