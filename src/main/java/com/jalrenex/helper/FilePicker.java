/*
 * Lets a fragment obtain an image file from the camera or a gallery picker. setActionPerform calls
 * startPicker, which launches the matching intent and, for the camera, keeps the target file in
 * cameraFile. The system later calls onActivityResult, which hands that file to readResult.
 * readResult does the file work on a worker thread and posts the final file back through Picked,
 * and the fragment forwards it to setCallBack only while still attached. cameraFile must therefore
 * hold its value between the start call and the result.
 */
package com.jalrenex.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.InputStream;

/**
 * Base for screens that take a photo with the camera or pick one from the gallery. The picked
 * image arrives as a local file through setCallBack, on the main thread. The camera writes into
 * the app cache through the FileProvider, and gallery picks are copied there, so no storage or
 * camera permission is needed.
 */
public abstract class FilePicker extends Fragment {
    /**
     * The type values only choose which intent to start; results are matched against
     * REQUEST_CAMERA and REQUEST_GALLERY, the request codes actually sent.
     */
    protected static final int TYPE_CAMERA = 1;
    protected static final int TYPE_GALLERY = 2;
    static final int REQUEST_CAMERA = 201;
    static final int REQUEST_GALLERY = 202;
    /**
     * Set by every setActionPerform call, so it is null after a gallery start; readResult ignores
     * it for gallery results.
     */
    private File cameraFile;

    /**
     * TYPE_CAMERA opens the camera, TYPE_GALLERY the gallery.
     */
    public void setActionPerform(Context context, int type) {
        cameraFile = startPicker(this, context, type);
    }

    /**
     * Receives the picked file. Subclasses override it and call super.
     */
    public void setCallBack(File file) {
        Log.i("FilePicker", "Picked " + file.getAbsolutePath());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // getActivity() is null once the fragment is detached, and readResult returns early on a
        // null context.
        readResult(getActivity(), requestCode, resultCode, data, cameraFile, new Picked() {
            @Override
            public void onFile(File file) {
                // The file arrives asynchronously, so the fragment may have been detached
                // meanwhile; isAdded guards setCallBack against that.
                if (isAdded())
                    setCallBack(file);
            }
        });
    }

    interface Picked {
        void onFile(File file);
    }

    /**
     * Starts the camera or the gallery for a result on the fragment. For the camera it returns
     * the file the photo will be written to.
     */
    static File startPicker(Fragment fragment, Context context, int type) {
        File file = null;
        Intent intent;
        if (type == TYPE_CAMERA) {
            // The file does not exist yet; the camera app writes into it through the content URI.
            file = newFile(context);
            Uri uri = FileProvider.getUriForFile(context, Helper.AUTHORITY, file);
            // The grant flags give the camera app write access to the FileProvider URI, which it
            // could not open otherwise.
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // Any type other than TYPE_CAMERA is treated as gallery. If no app handles the intent,
            // the error is logged and the camera file is still returned, though nothing will write
            // to it.
            fragment.startActivityForResult(intent, type == TYPE_CAMERA ? REQUEST_CAMERA : REQUEST_GALLERY);
        } catch (ActivityNotFoundException e) {
            Log.e("FilePicker", "No app for " + intent);
        }
        return file;
    }

    /**
     * Turns a picker result into a local file off the main thread, then hands it to picked on the
     * main thread. Cancelled or failed picks call nothing.
     */
    static void readResult(Context context, int requestCode, int resultCode, final Intent data, final File cameraFile, final Picked picked) {
        // Cancelled or failed results, and results carrying another request code, are ignored and
        // picked is never called.
        if (resultCode != Activity.RESULT_OK || context == null
                || (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY))
            return;
        final boolean camera = requestCode == REQUEST_CAMERA;
        // The application context is used on the worker thread so the thread does not hold on to
        // the activity.
        final Context app = context.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // For a camera result the photo has already been written to cameraFile; only
                // gallery picks need copying.
                File file = camera ? cameraFile : null;
                try {
                    if (!camera) {
                        file = newFile(app);
                        // data.getData() is the picked content URI, and Helper.copy closes the
                        // stream. A null intent or URI throws here and is caught below.
                        Helper.copy(app.getContentResolver().openInputStream(data.getData()), file);
                    }
                } catch (Exception e) {
                    Log.e("FilePicker", e.toString());
                    file = null;
                }
                // A file that was never written has length 0, so a camera file left empty is
                // dropped here, as is a null file after a failed copy.
                if (file == null || file.length() == 0)
                    return;
                final File result = file;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        picked.onFile(result);
                    }
                });
            }
        }).start();
    }

    private static File newFile(Context context) {
        File folder = new File(context.getCacheDir(), "picker");
        folder.mkdirs();
        // The name uses the current millisecond, so two files created in the same millisecond
        // share a name and the later one overwrites the earlier.
        return new File(folder, "image_" + System.currentTimeMillis() + ".jpg");
    }
}
