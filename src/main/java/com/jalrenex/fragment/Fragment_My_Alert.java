/*
 * Shows the signed-in user's alerts in a list and lets the user clear all of them from the options
 * menu. On the first view creation it inflates the layout, binds the views and posts an alerts
 * request to the shared request queue. The response is parsed with Gson into the alerts field,
 * which then feeds the list adapter, the stored alert count and the drawer counter. The delete
 * menu action asks for confirmation, then posts a delete request keyed by the same stored user id
 * and empties alerts on success. Both requests share one error layout and spinner, whose
 * visibility toggles against the list.
 */
package com.jalrenex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.jalrenex.adapter.Adapter_My_Alert;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.RequestJson;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.model.Me;
import com.jalrenex.model.Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_My_Alert extends Fragment implements AdapterView.OnItemClickListener {
    private Context context;
    private View rootView;
    private LinearLayout layout_error;
    private ProgressBar progress_bar;
    private TextView txt_error;
    private ListView lst_message;
    /**
     * Holds the alerts from the last SFD response and stays null until one arrives; the delete
     * action checks it to decide whether there is anything to clear.
     */
    private ArrayList<Notification> alerts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Context is reassigned on every view creation and cast to Activity_Home, so this fragment
        // can only run inside that activity.
        context = getActivity();
        ((Activity_Home) context).setTitle(getString(R.string.my_alert));
        // The inflated view is kept for later view creations, for example when the fragment
        // returns from the back stack, so binding and the alerts request happen once per fragment
        // instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_notification, container, false);
            idMapping();
            setOnClickListeners();
            getAlert();
        }
        return rootView;
    }

    /*this method used for id mapping of variable to layout*/
    private void idMapping() {
        layout_error = (LinearLayout) rootView.findViewById(R.id.layout_error);
        txt_error = (TextView) rootView.findViewById(R.id.txt_error);
        progress_bar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        lst_message = (ListView) rootView.findViewById(R.id.lst_message);
    }

    /*this method used to set OnClickListener for layout*/
    private void setOnClickListeners() {
        lst_message.setOnItemClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // These ids must exist in the menu the host inflates; otherwise findItem yields null and
        // setVisible throws.
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_home).setVisible(true);
        menu.findItem(R.id.action_delete).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_delete:
                // The confirmation appears only when a non-empty list was loaded, which also
                // guarantees that alerts is non-null when deleteAlerts later clears it.
                if (alerts != null && alerts.size() > 0) {
                    DialogUtil.showDialogTwoButton(context, 0, getString(R.string.clear_alert),
                            getString(R.string.are_you_sure_you_want_to_delete_alert),
                            getString(R.string.ok), getString(R.string.cancel), new DialogUtil.CallBack() {
                                @Override
                                public void onDismiss(boolean isOk) {
                                    if (isOk) {
                                        deleteAlerts();
                                    }
                                }
                            });
                }
                // The delete action is reported as handled even when there was nothing to confirm.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Get all alerts
    public void getAlert() {
        // While the request runs, the list is hidden and the error layout with its spinner serves
        // as the loading state.
        lst_message.setVisibility(View.GONE);
        layout_error.setVisibility(View.VISIBLE);
        progress_bar.setVisibility(View.VISIBLE);
        RequestJson request_json = new RequestJson(Request.Method.POST, WS.POST_ALERTS, getParam(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Success requires the error field to equal SFD, ignoring case; any
                            // other value leaves alerts unchanged, and a missing error or data key
                            // throws JSONException, which is only printed.
                            if (response.getString("error").equalsIgnoreCase("SFD")) {
                                Gson gson = new Gson();
                                alerts = gson.fromJson(response.getJSONArray("data").toString(), new TypeToken<List<Notification>>() {
                                }.getType());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // The finally block runs after either outcome, so the screen is
                            // decided by whatever alerts now holds; for example, a data array of
                            // [] parses to size 0 and shows the no-alerts message.
                            if (alerts != null && alerts.size() > 0) {
                                lst_message.setAdapter(new Adapter_My_Alert(context, alerts));
                                lst_message.setVisibility(View.VISIBLE);
                                layout_error.setVisibility(View.GONE);
                                // The stored alert count becomes the number received, so 5 parsed
                                // entries store 5, while the drawer counter is refreshed with 0.
                                int notificationCount = alerts.size();
                                new Me(context).setAlertCount(notificationCount);
                                ((Activity_Home) context).updateDrawerCounter(0);
                            } else {
                                lst_message.setVisibility(View.GONE);
                                layout_error.setVisibility(View.VISIBLE);
                                progress_bar.setVisibility(View.GONE);
                                txt_error.setText(R.string.no_alerts_available);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                lst_message.setVisibility(View.GONE);
                layout_error.setVisibility(View.VISIBLE);
                progress_bar.setVisibility(View.GONE);
                txt_error.setText(R.string.no_alerts_available);
                Log.e("Error", error.toString());
            }
        });
        // Uses a 6000 ms initial timeout with Volley's default retry count and backoff multiplier.
        request_json.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request_json);
    }

    private Map<String, String> getParam() {
        Map<String, String> param = new HashMap<>();
        // Both values are read from a fresh Me on each call; concatenating with an empty string
        // turns the language id into text whatever its type.
        param.put("language_id", "" + new Me(context).getLanguage_Id());
        param.put("user_id", String.valueOf(new Me(context).getId()));
        Log.e("Param ", "" + param);
        return param;
    }

    // Delete all alerts
    public void deleteAlerts() {
        lst_message.setVisibility(View.GONE);
        layout_error.setVisibility(View.VISIBLE);
        progress_bar.setVisibility(View.VISIBLE);
        RequestJson request_json = new RequestJson(Request.Method.POST, WS.DELETE_ALERT, getDeleteParam(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response can arrive after the fragment has left its activity, so
                        // this check skips all dialog and view work in that case.
                        if (isAdded()) {
                            try {
                                if (response.getString("error").equalsIgnoreCase("SFD")) {
                                    // On success the stored count is zeroed and the list in memory
                                    // is cleared, but the screen switches to the empty message
                                    // only after the user dismisses the confirmation dialog.
                                    new Me(context).setAlertCount(0);
                                    alerts.clear();
                                    DialogUtil.showDialogSingleButton(context,
                                            R.string.your_alerts_have_been_deleted, new DialogUtil.CallBack() {
                                                @Override
                                                public void onDismiss(boolean isOk) {
                                                    lst_message.setVisibility(View.GONE);
                                                    layout_error.setVisibility(View.VISIBLE);
                                                    txt_error.setText(R.string.no_alerts_available);
                                                }
                                            });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                // The spinner is hidden for every response handled while attached,
                                // including a non-SFD value, in which case the list stays hidden
                                // behind the error layout.
                                progress_bar.setVisibility(View.GONE);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    lst_message.setVisibility(View.GONE);
                    layout_error.setVisibility(View.VISIBLE);
                    progress_bar.setVisibility(View.GONE);
                    txt_error.setText(R.string.no_alerts_available);
                    Log.e("Error", error.toString());
                }
            }
        });
        request_json.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request_json);
    }

    private Map<String, String> getDeleteParam() {
        Map<String, String> param = new HashMap<>();
        // Unlike getParam, only user_id is sent, without a language id.
        param.put("user_id", String.valueOf(new Me(context).getId()));
        Log.e("Param ", "" + param);
        return param;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
