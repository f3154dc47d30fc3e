/*
 * Static helpers that screens call directly: window and status-bar setup, keyboard hiding, press
 * feedback on views, and launching browser, dialer, mail and share intents. It also offers a
 * full-screen image viewer, image download into the cache, and small string, date and display
 * queries. All intents go through start, which logs the call and drops it when no app can handle
 * it. A path from DownloadImage can be handed to shareOffer, which exposes the file through the
 * same FileProvider AUTHORITY that FilePicker uses for camera output.
 */
package com.jalrenex.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.jalrenex.R;
import com.jalrenex.controller.AppController;
import com.jalrenex.model.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static UI and intent helpers shared by the screens.
 */
public final class Helper {

    /**
     * Must match the FileProvider authority declared for the app; getUriForFile throws for files
     * outside the paths that provider is configured to serve.
     */
    static final String AUTHORITY = "com.jalrenex.fileprovider";

    public interface ImageCallback {
        /**
         * The path is null when the image could not be downloaded.
         */
        void onImageDownloaded(String imagePath, String message);
    }

    private Helper() {
    }

    /**
     * Full screen without the status bar. Call before setContentView.
     */
    public static void hideStatusBar(Activity activity) {
        // FLAG_FULLSCREEN is passed as its own mask, so other window flags stay as they were.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Lays the content out behind a transparent status bar.
     */
    public static void setTransparentStatusBar(Activity activity) {
        // On versions below Lollipop this call and setStatusBarColor do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // LAYOUT_STABLE together with LAYOUT_FULLSCREEN lets content draw under the status bar
            // while keeping the layout insets stable.
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            setStatusBarColor(activity, Color.TRANSPARENT);
        }
    }

    /**
     * The colour is a colour value, not a resource id.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // Translucent status must be cleared and system-bar backgrounds enabled, or
            // setStatusBarColor has no visible effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        // Falls back to the decor view when nothing has focus, so a window token is still
        // available.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Dims the view while it is pressed. The touch is not consumed, so click listeners still run.
     */
    public static void setAlpha(View view) {
        pressFeedback(view, 0.5f, false);
    }

    /**
     * Same touch feedback as setAlpha, but the view dims only to 70 percent opacity.
     */
    public static void ButtonSelector(View view) {
        pressFeedback(view, 0.7f, false);
    }

    /**
     * Darkens the image while it is pressed.
     */
    public static void ImageSelector(ImageView imageView) {
        // An alpha of 1 keeps full opacity, so only the dark colour filter shows. The listener
        // casts the view, so it must be an ImageView.
        pressFeedback(imageView, 1f, true);
    }

    private static void pressFeedback(View view, final float alpha, final boolean darken) {
        // Replaces any touch listener already set on the view.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Views that are not clickable get no UP event, so they are left unchanged.
                boolean pressed = event.getActionMasked() == MotionEvent.ACTION_DOWN && (v.isClickable() || v.isLongClickable());
                // CANCEL is handled as well as UP, so a press that is dragged away or taken over
                // by a parent still restores the view.
                boolean released = event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL;
                if (pressed || released) {
                    v.setAlpha(pressed ? alpha : 1f);
                    if (darken) {
                        if (pressed)
                            ((ImageView) v).setColorFilter(Color.argb(90, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
                        else
                            ((ImageView) v).clearColorFilter();
                    }
                }
                // Returning false lets the view's own touch handling run, so click listeners and
                // pressed states still work.
                return false;
            }
        });
    }

    /**
     * Opens the link in a browser; no link (null or empty) opens nothing.
     */
    public static void OpenWebSite(Context context, String url) {
        if (url == null || url.isEmpty())
            return;
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the dialer with the number filled in; the user places the call.
     */
    public static void MakeCall(Context context, String number) {
        // ACTION_DIAL only fills in the dialer and needs no call permission.
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    public static void Email(Context context, String address) {
        // SENDTO with a mailto URI limits the choice of apps to ones that handle email addresses.
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    /**
     * Every outgoing intent passes through here, so on a device with no matching app the call is
     * logged instead of crashing.
     */
    private static void start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("Helper", "No app for " + intent);
        }
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Full-screen viewer for a local file or a server URL. A tap closes it.
     */
    public static void showImageView(Context context, Media media) {
        // The dialog keeps the default cancelable state, so the back key closes it too.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_image_view);
        ImageView iv_image = (ImageView) dialog.findViewById(R.id.iv_image);
        // A local file takes priority; the URL is used only when getFile is null.
        if (media.getFile() != null)
            Glide.with(context).load(media.getFile()).placeholder(R.drawable.placeholder).into(iv_image);
        else
            Glide.with(context).load(media.getUrl()).placeholder(R.drawable.placeholder).into(iv_image);
        iv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Downloads the image into the app cache on a background thread, then calls back on the main
     * thread, with a null path if the download failed.
     */
    public static void DownloadImage(final String imageUrl, final String message, final ImageCallback callback) {
        // The handler is bound to the main looper, so the callback runs on the main thread
        // whichever thread called DownloadImage.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = null;
                try {
                    File folder = new File(AppController.getInstance().getCacheDir(), "share");
                    folder.mkdirs();
                    // The name comes from the URL's hash, so the same URL always reuses and
                    // overwrites one cache file. String.valueOf turns a null URL into "null" here;
                    // new URL then throws, and the callback gets a null path.
                    File file = new File(folder, "offer_" + Integer.toHexString(String.valueOf(imageUrl).hashCode()) + ".jpg");
                    HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                    try {
                        // copy closes the stream and the file, and disconnect runs even when
                        // reading fails. An HTTP error status makes getInputStream throw, so error
                        // pages are not saved as images.
                        copy(connection.getInputStream(), file);
                    } finally {
                        connection.disconnect();
                    }
                    // Set only after a complete copy, so any exception leaves the path null.
                    path = file.getAbsolutePath();
                } catch (Exception e) {
                    Log.e("DownloadImage", e.toString());
                }
                final String imagePath = path;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // callback must be non-null; it runs on the main thread.
                        callback.onImageDownloaded(imagePath, message);
                    }
                });
            }
        }).start();
    }

    /** Writes the stream to the file and closes both. */
    static void copy(InputStream in, File file) throws IOException {
        // Opening the stream truncates any content already in the file.
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            // Writes only the n bytes each read returned, so a short final read does not write
            // stale buffer bytes.
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * Shares the text, with the image when a path is given, through the system chooser.
     */
    public static void shareOffer(Context context, String imagePath, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        if (imagePath != null) {
            intent.setType("image/*");
            // Together with the flag below, this content URI gives the receiving app temporary
            // read access to the file.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, AUTHORITY, new File(imagePath)));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else
            intent.setType("text/plain");
        // The chooser, titled with R.string.share, is shown even when a default app exists for the
        // intent.
        start(context, Intent.createChooser(intent, context.getString(R.string.share)));
    }

    /**
     * True when a process of the package is in the foreground or visible to the user.
     */
    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service or a null process list gives false.
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Lower importance values mean more important processes, so <= IMPORTANCE_VISIBLE
                // matches foreground and visible ones.
                if (packageName.equals(process.processName)
                        && process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
                    return true;
            }
        }
        return false;
    }

    /**
     * Adds, rather than sets, the flags, so flags already on the intent stay.
     */
    public static void clearAllPreviousActivity(Intent intent) {
        // With NEW_TASK, CLEAR_TASK removes the activities already in the target task, so the
        // started activity becomes its only one; CLEAR_TASK has no effect without NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /**
     * "cASH" gives "Cash". Null gives "".
     */
    public static String sentenceCaseString(String text) {
        if (text == null || text.isEmpty())
            return "";
        // Case changes use the default locale.
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    public static String formatDate(String pattern, long time) {
        // A new formatter on each call means no formatter state is shared between callers; names
        // such as months use the device locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    public static int getDeviceWidth(Context context) {
        // Measured for the current orientation, so width and height swap when the device rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
