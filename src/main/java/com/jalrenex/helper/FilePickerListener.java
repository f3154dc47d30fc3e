/*
 * A single-method callback; the implementer decides, by request code, what to do with the file and
 * the view.
 */
package com.jalrenex.helper;

import android.widget.ImageView;

import java.io.File;

/**
 * Receives the local image file picked through BottomSheetFilePicker, with the request code and
 * target view that were passed to it.
 */
public interface FilePickerListener {
    void onPicked(int requestCode, ImageView imageView, File file);
}
