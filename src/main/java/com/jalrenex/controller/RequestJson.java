/*
 * A Volley request that returns a JSONObject. One constructor makes a GET with no parameters; the
 * other takes a method and a map that Volley reads through getParams. The reply is decoded with
 * the charset from its headers, stripped of a UTF-8 byte order mark and parsed. A bad charset or
 * bad JSON becomes a ParseError on the error listener. The class also keeps its own reference to
 * the retry policy it is given.
 */
package com.jalrenex.controller;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestJson extends Request<JSONObject> {

    private Response.Listener<JSONObject> listener;
    private Map<String, String> map;
    private RetryPolicy retry_policy;

    public RequestJson(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
        Log.e("Request", url);
    }

    /**
     * map may be null, in which case getParams returns null.
     */
    public RequestJson(int method, String url, Map<String, String> map, Response.Listener<JSONObject> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        Log.e("Request", url);
        this.listener = listener;
        this.map = map;
        if (map != null)
            Log.d("params", map.toString());
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley form-encodes these pairs as the body for POST and PUT requests.
        return map;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // UTF-8 byte order mark as it appears when decoded as Latin-1
            if (jsonString.startsWith("\u00ef\u00bb\u00bf"))
                jsonString = jsonString.replace("\u00ef\u00bb\u00bf", "");

            Log.e("response", jsonString);
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        Log.e("response", response.toString());
        listener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null or empty header map is swapped for a new HashMap, so callers always get a map
        // they can change. A non-empty map is returned as it is.
        Map<String, String> header = super.getHeaders();
        if (header == null
                || header.equals(Collections.emptyMap())) {
            header = new HashMap<String, String>();
        }
        return header;
    }

    @Override
    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        // Keeps the policy in this field, which getRetryPolicy returns, and also passes it to the
        // base class.
        this.retry_policy = retryPolicy;
        return super.setRetryPolicy(retryPolicy);
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        return retry_policy;
    }
}
