/*
 * Shows the signed-in user's chat partners in a list fetched from the server, and can delete one
 * conversation. onCreateView inflates the layout only once and keeps it in rootView, so the same
 * views are reused whenever the view is created again, and getMessages runs on every creation.
 * getMessages and deleteChat share one loading state: the error panel and spinner are shown and
 * the list is hidden until a Volley reply decides what to show. deleteChat is public, and the
 * adapter is constructed with a reference to this fragment. A successful delete chains into
 * getMessages, so the list is reloaded from the server rather than edited in place.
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
import com.jalrenex.adapter.Adapter_My_Messages;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.RequestJson;
import com.jalrenex.model.Me;
import com.jalrenex.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_My_Messages extends Fragment {
    /**
     * Set from getActivity() on each onCreateView and used for the title, for Me and for the
     * adapter; it is cast to Activity_Home, so the host must be that activity.
     */
    private Context context;
    /**
     * Kept across onCreateView calls; while it is non-null the layout is not inflated again and
     * idMapping is skipped, so the view fields stay bound to this one view tree.
     */
    private View rootView;
    private ListView lst_message;
    private TextView txt_error;
    private ProgressBar progress_bar;
    /**
     * Serves as both the loading state (with progress_bar) and the place for the empty or failure
     * text; the code shows it whenever lst_message is hidden.
     */
    private LinearLayout layout_error;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        ((Activity_Home) context).setTitle(getString(R.string.my_messages));
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_notification, container, false);
            idMapping();
            setOnClickListeners();
        }
        // Runs outside the inflate branch, so every return to this fragment's view fetches the
        // list again.
        setDetails();
        return rootView;
    }

    private void idMapping() {
        layout_error = (LinearLayout) rootView.findViewById(R.id.layout_error);
        txt_error = (TextView) rootView.findViewById(R.id.txt_error);
        progress_bar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        lst_message = (ListView) rootView.findViewById(R.id.lst_message);
    }

    private void setOnClickListeners() {
    }

    private void setDetails() {
        getMessages();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Requires the host's menu to contain action_search and action_home, because findItem
        // returns null for an absent id.
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_home).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Resets to the loading state before each request, so an earlier list or message stays hidden
     * until the reply decides what to show.
     */
    public void getMessages() {
        layout_error.setVisibility(View.VISIBLE);
        progress_bar.setVisibility(View.VISIBLE);
        lst_message.setVisibility(View.GONE);
        txt_error.setText(getString(R.string.loading_content));

        Map<String, String> param = new HashMap<>();
        // The list is requested for the signed-in user, whose id is read through Me on the current
        // context.
        param.put("user_id", String.valueOf(new Me(context).getId()));
        Log.e("Param", param.toString());
        RequestJson jsonObjReq = new RequestJson(Request.Method.POST,
                WS.CHAT_USER_LIST,
                param,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Stays null unless the error field equals SFD and data parses. Any other
                        // code, a missing field (JSONException) or a parse that yields null
                        // therefore ends in the no-message branch below.
                        ArrayList<User> userArrayList = null;
                        try {
                            if (response.getString("error").equals("SFD")) {
                                Gson gson = new Gson();
                                // data is read as a string and Gson parses it into a List<User>;
                                // Gson builds an ArrayList for a List target, which is what the
                                // declared type needs.
                                userArrayList = gson.fromJson(response.getString("data"), new TypeToken<List<User>>() {
                                }.getType());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // The reply can arrive after the fragment is detached, and getString
                            // then throws IllegalStateException, so all view work is skipped.
                            if (isAdded()) {
                                // Only a non-empty list replaces the panel; an empty or null list
                                // puts the no-message text in the same panel and stops the
                                // spinner.
                                if (userArrayList != null && userArrayList.size() > 0) {
                                    lst_message.setAdapter(new Adapter_My_Messages(context, userArrayList, Fragment_My_Messages.this));
                                    layout_error.setVisibility(View.GONE);
                                    lst_message.setVisibility(View.VISIBLE);

                                } else {
                                    txt_error.setText(getString(R.string.no_message_available));
                                    progress_bar.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server failure keeps the list hidden and turns the loading panel
                // into a connection error message.
                if (isAdded()) {
                    Log.e("error", "" + error.toString());
                    txt_error.setText(getString(R.string.something_went_wrong_please_check_your_internet_connection));
                    progress_bar.setVisibility(View.GONE);
                }
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Posts the argument user_id, the signed-in user as created_by, and last_message_id as given.
     * It uses the same loading state as getMessages and gives the old adapter back on any
     * non-success outcome.
     */
    public void deleteChat(int user_id, int last_message_id) {
        layout_error.setVisibility(View.VISIBLE);
        progress_bar.setVisibility(View.VISIBLE);
        lst_message.setVisibility(View.GONE);
        txt_error.setText(getString(R.string.loading_content));

        Map<String, String> param = new HashMap<>();
        param.put("user_id", String.valueOf(user_id));
        param.put("created_by", String.valueOf(new Me(context).getId()));
        param.put("last_message_id", String.valueOf(last_message_id));
        Log.e("Param", param.toString());
        RequestJson jsonObjReq = new RequestJson(Request.Method.POST,
                WS.DELETE_CHAT,
                param,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("error").equals("SFD")) {
                                // Reloads the whole list instead of removing a row locally;
                                // getMessages sets the loading state again itself.
                                getMessages();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Not deleted: the list comes back as it was.
                        layout_error.setVisibility(View.GONE);
                        lst_message.setVisibility(View.VISIBLE);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error", "" + error.toString());
                // A request failure restores the same unchanged rows as a refused delete.
                layout_error.setVisibility(View.GONE);
                lst_message.setVisibility(View.VISIBLE);
            }
        });
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }
}
