/*
 * Loads reference data (cities, categories, subcategories, terms text) and saves user settings
 * through JSON requests on the shared AppController queue, reporting each outcome to a callback
 * tagged with the endpoint URL. Every request method builds a RequestJson and counts a reply as
 * successful only when its "error" field equals "SFD", then reads the "data" field. The callback
 * runs in a finally block, so it still fires when the reply lacks the expected keys, passing null,
 * an empty string or false. The city list is held in a static cache after its first non-empty
 * success. showTermsConditions opens a dialog and fills it through getTerms.
 */
package com.jalrenex.controller;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrenex.R;
import com.jalrenex.helper.Interface.IListCallback;
import com.jalrenex.helper.Interface.IObjectCallback;
import com.jalrenex.helper.Util;
import com.jalrenex.model.Category;
import com.jalrenex.model.City;
import com.jalrenex.model.Me;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Master {
    /**
     * Null until a response yields a non-empty list. Being static, it is shared by all callers for
     * the life of the process, and nothing here clears it.
     */
    private static ArrayList<City> cities ;

    public static void getCities(final IListCallback iListCallback){
        // A cache hit is answered synchronously, before any request is made. With a null callback
        // the request is still sent, and its result can refresh the cache.
        if(cities!=null && iListCallback!=null) {
            iListCallback.response(WS.CITY_LIST,cities);
            return;
        }
        RequestJson request_json = new RequestJson(WS.CITY_LIST, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    ArrayList<City> arrayList = null;
                    // getString throws JSONException when the "error" key is missing, which skips
                    // the parse and goes straight to the finally block.
                    if (response.getString("error").equals("SFD")) {
                        arrayList = new Gson().fromJson(response.getString("data"), new TypeToken<List<City>>() {}.getType());
                    }
                    // Only a non-empty list replaces the cache, so an empty or non-SFD reply
                    // leaves an earlier list in place. For example, if the first load stored 5
                    // cities and a later reply holds none, the callback below still receives those
                    // 5 cities; if nothing was ever stored, it receives null.
                    if (arrayList != null && arrayList.size() > 0) {
                        cities = arrayList;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    if (iListCallback != null) {
                        iListCallback.response(WS.CITY_LIST, cities);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path hands over null rather than the cache. With a non-null callback
                // this path is only reached when the cache was empty.
                Log.e("error", "" + error.toString());
                if(iListCallback!=null)
                    iListCallback.response(WS.CITY_LIST,null);
            }

        });
        AppController.getInstance().addToRequestQueue(request_json);
    }

    /**
     * Nothing is cached, so each call is a POST. language_id always comes from the stored user,
     * and category_id is sent only when a parent category is given.
     */
    public static void getCategories(Context ctx, Category category, final IListCallback iListCallback) {
        Map<String,String> param = new HashMap<>();
        param.put("language_id", String.valueOf(new Me(ctx).getLanguage_Id()));
        if(category!=null)
            param.put("category_id", String.valueOf(category.getId()));

        RequestJson request_json = new RequestJson(Request.Method.POST, WS.CATEGORIES, param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ArrayList<Category> arrayList = null;
                try {
                    // arrayList stays null unless the reply is SFD. An empty list from the server
                    // is passed through as empty, unlike in getCities.
                    if (response.getString("error").equals("SFD")) {
                        arrayList = new Gson().fromJson(response.getString("data"), new TypeToken<List<Category>>() {}.getType());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    if(iListCallback!=null)
                        iListCallback.response(WS.CATEGORIES,arrayList);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error", "" + error.toString());
                if(iListCallback!=null)
                    iListCallback.response(WS.CATEGORIES,null);
            }
        });
        AppController.getInstance().addToRequestQueue(request_json);
    }

    /**
     * A category of 0 means no parent filter, so category_id is left out of the request.
     */
    public static void getSubCategories(Context ctx, int category, final IListCallback iListCallback) {
        Map<String,String> param = new HashMap<>();
        param.put("language_id", String.valueOf(new Me(ctx).getLanguage_Id()));
        if(category!=0)
            param.put("category_id", String.valueOf(category));

        Log.e("Param",param.toString());

        RequestJson request_json = new RequestJson(Request.Method.POST,WS.SUB_CATEGORIES, param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ArrayList<Category> arrayList = null;
                try {
                        if (response.getString("error").equals("SFD")) {
                            arrayList = new Gson().fromJson(response.getString("data"), new TypeToken<List<Category>>() {}.getType());
                        }
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    // The result is tagged WS.SUB_CATEGORIES, so a callback shared with
                    // getCategories tells the two apart by api_name.
                    if(iListCallback!=null)
                        iListCallback.response(WS.SUB_CATEGORIES,arrayList);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error", "" + error.toString());
                if(iListCallback!=null)
                    iListCallback.response(WS.SUB_CATEGORIES,null);
            }
        });
        AppController.getInstance().addToRequestQueue(request_json);
    }

    /**
     * Sends the values already stored in Me, so the new settings must be saved there before this
     * is called. The booleans go out as "true" or "false" through String.valueOf, and the callback
     * receives a Boolean.
     */
    public static void updateUserSettings(Context ctx, final IObjectCallback iObjectCallback) {
        Map<String,String> param = new HashMap<>();
        param.put("user_id", String.valueOf(new Me(ctx).getId()));
        param.put("user_can_call", String.valueOf(new Me(ctx).isCallEnable()));
        param.put("user_can_send_voice_message", String.valueOf(new Me(ctx).isVoiceMessageEnable()));
        param.put("notification_enable", String.valueOf(new Me(ctx).isNotificationEnable()));

        RequestJson request_json = new RequestJson(Request.Method.POST, WS.UPDATE_SETTING, param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                boolean success = false;
                try {
                        // A missing "error" key throws before this assignment, so success stays
                        // false.
                        success = response.getString("error").equals("SFD");

                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    if(iObjectCallback!=null)
                        iObjectCallback.response(WS.UPDATE_SETTING,success);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error", "" + error.toString());
                if(iObjectCallback!=null)
                    iObjectCallback.response(WS.UPDATE_SETTING,false);
            }
        });
        AppController.getInstance().addToRequestQueue(request_json);
    }

    /**
     * The dialog opens at once with a spinner and the text hidden. The views are filled in later,
     * when getTerms calls back.
     */
    public static void showTermsConditions(final Context ctx){
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_terms_conditions);
        // Changing the width in the attributes has no effect until the attributes are set back on
        // the window below.
        dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.setCancelable(true);
        // The back key closes the dialog but a tap outside does not. The accept button only
        // dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setAttributes(dialog.getWindow().getAttributes());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button btn_accept = (Button) dialog.findViewById(R.id.btn_accept);
        btn_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final TextView txt_data = (TextView) dialog.findViewById(R.id.txt_terms_conditions);
        final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
        // Lets long terms text scroll inside its own TextView.
        txt_data.setMovementMethod(new ScrollingMovementMethod());

        progressBar.setVisibility(View.VISIBLE);
        txt_data.setVisibility(View.GONE);

        Master.getTerms(ctx,new IObjectCallback() {
            @Override
            public <T> void response(String api_name, T data) {
                // data is null after a network error and "" after a non-SFD or malformed reply. In
                // both cases the spinner is swapped for the text, which is either left unchanged
                // (null) or set to empty ("").
                if(data!=null){
                    txt_data.setText(Util.fromHtml(String.valueOf(data)));
                }

                txt_data.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });

        dialog.show();
    }
    /**
     * The callback gets the description string from the "data" object on SFD. It gets "" when the
     * status is different or the keys are missing, and null on a network error.
     */
    public static void getTerms(Context ctx, final IObjectCallback iObjectCallback) {
        Map<String,String> param = new HashMap<>();
        param.put("language_id", String.valueOf(new Me(ctx).getLanguage_Id()));

        RequestJson request_json = new RequestJson(Request.Method.POST,WS.TERMS, param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String result = "";
                try {
                    if (response.getString("error").equals("SFD")) {
                        result = response.getJSONObject("data").getString("description");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    if(iObjectCallback!=null)
                        iObjectCallback.response(WS.TERMS,result);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error", "" + error.toString());
                if(iObjectCallback!=null)
                    iObjectCallback.response(WS.TERMS,null);
            }
        });
        AppController.getInstance().addToRequestQueue(request_json);
    }

}
