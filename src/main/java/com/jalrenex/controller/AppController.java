/*
 * Application subclass that serves as a process-wide holder of shared services and state, reached
 * through getInstance once onCreate has stored the instance. onCreate starts Crashlytics and
 * Firebase and checks for a messaging token. The Volley request queue, image loader, bitmap cache
 * and event bus are each created lazily on first use and then reused. Every request added through
 * addToRequestQueue gets one shared retry policy and a tag, which cancelPendingRequests can later
 * match. The remaining fields are plain in-memory values (availability, an audio file, a filter
 * city, post limits, a refresh cycle) that other screens set and read through getters and setters.
 */
package com.jalrenex.controller;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.jalrenex.R;
import com.jalrenex.helper.ContextWrapper;
import com.jalrenex.model.City;
import com.jalrenex.model.Me;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

public class AppController extends Application {

    /**
     * Default tag for queued requests, so cancelPendingRequests(TAG) cancels every request added
     * without its own tag.
     */
    public static final String TAG = AppController.class.getSimpleName();
    private static AppController mInstance;
    LruBitmapCache lruBitmapCache;
    /**
     * Socket timeout in milliseconds
     */
    private static final int MY_SOCKET_TIMEOUT_MS = 0;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    /**
     * One policy instance, built from the timeout constant with a retry count of -1, is shared by
     * every request added through either addToRequestQueue overload.
     */
    private DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    private Bus bus;
    private boolean available;
    private File audio_file;
    City filter_city;

    /**
     * These hold their defaults until a caller sets them.
     */
    private int free_post_limit = 0;
    private int paid_post_limit = 0;
    private int free_post_total_limit = 0;
    private String monthly_refresh_cycle = "0";

    /**
     * Synchronized so concurrent first calls see a single instance; normally it returns the object
     * stored by onCreate.
     */
    public static synchronized AppController getInstance() {
        if (mInstance == null)
            mInstance = new AppController();

        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        mInstance = this;
        FirebaseApp.initializeApp(this);
        // getToken can return null before a token has been generated; only the token's presence is
        // logged, never its value.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null && !token.isEmpty())
            Log.e("Token", "FCM token available");


    }


    public RequestQueue getRequestQueue() {

        if (mRequestQueue == null) {
            // Built with the application context so the queue is not tied to any single screen.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        // Called first so mRequestQueue is non-null when the ImageLoader is built. That loader
        // gets its own LruBitmapCache, separate from the one getLruBitmapCache returns.
        getRequestQueue();
        if (mImageLoader == null)
            mImageLoader = new ImageLoader(mRequestQueue, new LruBitmapCache());
        return mImageLoader;
    }

    /*
      * This method will add Request to a volley request queue and set request retry policy and Tag value to the request.
      */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setRetryPolicy(defaultRetryPolicy);
        // A null or empty tag falls back to TAG.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setRetryPolicy(defaultRetryPolicy);
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // Does nothing if no request was ever queued, because the queue is only created on demand.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public void cancelAllPendingRequests() {
        if (mRequestQueue != null) {
            // The filter accepts every request, so everything in the queue is cancelled whatever
            // its tag.
            mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    public LruBitmapCache getLruBitmapCache() {
        if (lruBitmapCache == null)
            lruBitmapCache = new LruBitmapCache();

        return this.lruBitmapCache;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the stored language code again on each configuration change and passes a Locale
        // built from it to the wrapper.
        String lang = new Me(this).getLanguageCode();
        ContextWrapper.wrap(this, new Locale(lang));
    }

    public Bus getBus() {
        if (bus == null)
            bus = new Bus(ThreadEnforcer.ANY);
        return bus;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isAvailable() {
        return this.available;
    }


    /**
     * Does nothing for a null or empty URL. Otherwise it shows the default picture until a
     * non-null bitmap arrives, and falls back to that picture on error. Volley can call onResponse
     * at once with a null bitmap when the image is not cached yet, which is why the null check is
     * needed.
     */
    public void setImage(String image, final RoundedImageView imageView) {

        if (image != null && !image.isEmpty()) {
            imageView.setImageResource(R.drawable.default_user);
            getImageLoader().get(image, new ImageLoader.ImageListener() {

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap bitmap = response.getBitmap();
                    if (bitmap != null)
                        imageView.setImageBitmap(bitmap);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    imageView.setImageResource(R.drawable.default_user);

                }
            });
        }
    }


    /**
     * Copies an object by serializing it to bytes and reading it back, so the object and
     * everything it references must be Serializable. Any exception is logged and null is returned,
     * and callers must cast the result.
     */
    public static Object deepClone(Object object) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);

            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            return ois.readObject();
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
        return null;
    }

    public void setAudioFile(File audio_file) {
        this.audio_file = audio_file;
    }

    public File getAudio_file() {
        return this.audio_file;
    }

    public City getFilter_city() {
        return filter_city;
    }

    public void setFilter_city(City filter_city) {
        this.filter_city = filter_city;
    }

    public int getFree_post_limit() {
        return free_post_limit;
    }

    public void setFree_post_limit(int free_post_limit) {
        this.free_post_limit = free_post_limit;
    }

    public int getPaid_post_limit() {
        return paid_post_limit;
    }

    public void setPaid_post_limit(int paid_post_limit) {
        this.paid_post_limit = paid_post_limit;
    }

    public String getMonthly_refresh_cycle() {
        return monthly_refresh_cycle;
    }

    public void setMonthly_refresh_cycle(String monthly_refresh_cycle) {
        this.monthly_refresh_cycle = monthly_refresh_cycle;
    }


    public int getFree_post_total_limit() {
        return free_post_total_limit;
    }

    public void setFree_post_total_limit(int free_post_total_limit) {
        this.free_post_total_limit = free_post_total_limit;
    }
}
