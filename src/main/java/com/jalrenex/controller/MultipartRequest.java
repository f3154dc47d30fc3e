/*
 * Sends a POST whose body is a multipart form of text fields and optional files, built with
 * Apache's MultipartEntityBuilder, and parses the reply as a JSONObject. Both constructors add all
 * parts to the builder right away. getBody builds the HttpEntity and writes it out, and
 * getBodyContentType reads the content type (with its boundary) from that entity. httpentity is
 * null until getBody has run, so the content type can only be read after the body has been built.
 * The reply is decoded with the charset from its headers and handed to the listener.
 */
package com.jalrenex.controller;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipartRequest extends Request<JSONObject> {
    /**
     * Collects every part added so far. It is rebuilt into an entity each time getBody runs.
     */
    private MultipartEntityBuilder entity = MultipartEntityBuilder.create();
    private HttpEntity httpentity;

    private final Response.Listener<JSONObject> mListener;
    /**
     * Stays null when the text-only constructor is used.
     */
    private Map<String, File> mFilePart = null;
    private final Map<String, String> mStringPart;


    public MultipartRequest(String url, Map<String, String> stringPart, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        Log.e("Request", url);
        mListener = listener;
        mStringPart = stringPart;
        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        buildMultipartEntity();
    }

    public MultipartRequest(String url, Map<String, File> filePart,Map<String, String> stringPart, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        Log.e("Request", url);
        mListener = listener;
        mFilePart = filePart;
        mStringPart = stringPart;
        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        buildMultipartEntity();
    }

    /**
     * stringPart must be a mutable map. The field goes into the builder as well as the map, so it
     * is sent as long as this is called before the body is built.
     */
    public void addStringBody(String param, String value) {
        this.mStringPart.put(param, value);
        // The builder got the other parts at construction, so a later field is added to it too.
        entity.addTextBody(param, value);
    }


    /**
     * Returns the text after the last dot, for example "photo.jpg" gives "jpg". With no dot,
     * lastIndexOf gives -1, so the start index is 0 and the whole name comes back.
     */
    private static String getFileExt(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
    }

    private void buildMultipartEntity() {
        // stringPart must not be null, because it is iterated without a check. filePart may be
        // null.
        Log.e("param header",mStringPart.entrySet().size()+"");
        for (Map.Entry<String, String> set : mStringPart.entrySet()) {
            entity.addTextBody(set.getKey(), set.getValue());
        }

        if(mFilePart==null)
            return ;

        for (Map.Entry<String, File> set : mFilePart.entrySet()) {
            // A key mapped to a null file adds no part, so that field is missing from the request.
            if(set.getValue()!=null) {
                entity.addPart(set.getKey(), new FileBody(set.getValue()));
            }
        }
    }

    @Override
    public String getBodyContentType() {
        return httpentity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws com.android.volley.AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Building here means that fields added after construction are included. On an
            // IOException, whatever bytes were written so far are returned.
            httpentity = entity.build();
            httpentity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }

        return bos.toByteArray();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Swaps in an empty header map so that parseCharset and parseCacheHeaders get a
            // non-null map. parseCharset then uses its default charset.
            if (response.headers == null) {
                response =new NetworkResponse(response.statusCode, response.data, Collections.<String, String>emptyMap(),
                        response.notModified, response.networkTimeMs);
            }
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(
                    new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        Log.e("Response", response.toString());
        mListener.onResponse(response);
    }
}
