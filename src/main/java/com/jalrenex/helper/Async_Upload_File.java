/*
 * Uploads a multipart form on an AsyncTask. doInBackground builds the whole body from the params
 * and files maps. It streams the body through a byte-counting wrapper that publishes whole-percent
 * progress, then reads the response into a string. The main-thread hooks forward the start, each
 * progress step and the result to the listener.
 */
package com.jalrenex.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts the text fields and files as one multipart form, built like controller.MultipartRequest,
 * and reports start, upload progress (0-100) and the response body (null on failure) on the main
 * thread.
 */
public class Async_Upload_File extends AsyncTask<Void, Float, String> {
    /**
     * Every callback carries this type, so one listener can tell this upload apart.
     */
    private static final int REQUEST_UPLOAD = 1;
    private final AsyncTaskCompleteListener listener;
    private final Map<String, File> files;
    private final Map<String, String> params;
    private final String url;

    /**
     * The context is not needed for the upload itself; the listener gets every result.
     */
    public Async_Upload_File(Context context, AsyncTaskCompleteListener listener, Map<String, File> files, Map<String, String> params, String url) {
        this.listener = listener;
        this.files = files;
        this.params = params;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        listener.onPreExecute(REQUEST_UPLOAD);
    }

    @Override
    protected String doInBackground(Void... voids) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        if (params != null)
            for (Map.Entry<String, String> param : params.entrySet())
                builder.addTextBody(param.getKey(), param.getValue());
        // Either map may be null, and file entries with a null value are skipped.
        if (files != null)
            for (Map.Entry<String, File> file : files.entrySet())
                if (file.getValue() != null)
                    builder.addPart(file.getKey(), new FileBody(file.getValue()));
        HttpEntity entity = builder.build();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The content type carries the multipart boundary, so it must come from the same
            // entity that is written.
            connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
            final long total = entity.getContentLength();
            // With a known length the body is streamed without being buffered, so progress follows
            // the bytes actually sent. An unknown length of -1 falls back to chunked mode.
            if (total >= 0)
                connection.setFixedLengthStreamingMode((int) total);
            else
                connection.setChunkedStreamingMode(0);
            OutputStream stream = new FilterOutputStream(connection.getOutputStream()) {
                long written = 0;
                // Starting at -1 makes the first write always report.
                int percent = -1;

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                    written += len;
                    // Example: a total of 2000 with 500 written gives 25. Only a change of whole
                    // percent is published, so at most 101 updates go out. A zero total always
                    // reports 0.
                    int now = total > 0 ? (int) (written * 100 / total) : 0;
                    if (now != percent) {
                        percent = now;
                        publishProgress((float) now);
                    }
                }
            };
            entity.writeTo(stream);
            // Closing the body before asking for the status ends the request.
            stream.close();
            // Any status of 400 or above returns null, the listener's failure result.
            if (connection.getResponseCode() >= 400) {
                Log.e("Async_Upload_File", "HTTP " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                body.write(buffer, 0, n);
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } catch (IOException e) {
            Log.e("Async_Upload_File", e.toString());
            return null;
        } finally {
            // This runs on every path, including the error returns.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        listener.onProgressUpdated(REQUEST_UPLOAD, values[0]);
    }

    @Override
    protected void onPostExecute(String response) {
        listener.onPostExecute(REQUEST_UPLOAD, response);
    }
}
