/*
 * Lets the user take or choose an image from a bottom sheet. onClick starts FilePicker for the
 * chosen source and keeps the file it returns. The result comes back to onActivityResult, where
 * FilePicker.readResult turns it into a file. That file is passed on with the stored request code
 * and view.
 */
package com.jalrenex.helper;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrenex.R;

import java.io.File;

/**
 * Sheet offering the camera or the gallery. The picked image goes to the listener as a local
 * file, with the request code and view given to setCallBack, and the sheet then closes.
 */
public class BottomSheetFilePicker extends BottomSheetDialogFragment implements View.OnClickListener {
    private int requestCode;
    private ImageView target;
    private FilePickerListener listener;
    /**
     * Kept from onClick so it can be passed to readResult along with the result.
     */
    private File cameraFile;

    public void setCallBack(int requestCode, ImageView target, FilePickerListener listener) {
        this.requestCode = requestCode;
        this.target = target;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_file_picker, container, false);
        view.findViewById(R.id.txt_camera).setOnClickListener(this);
        view.findViewById(R.id.txt_gallery).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Any view other than the camera item means the gallery.
        int type = v.getId() == R.id.txt_camera ? FilePicker.TYPE_CAMERA : FilePicker.TYPE_GALLERY;
        cameraFile = FilePicker.startPicker(this, getActivity(), type);
    }

    @Override
    public void onActivityResult(int code, int resultCode, Intent data) {
        super.onActivityResult(code, resultCode, data);
        FilePicker.readResult(getActivity(), code, resultCode, data, cameraFile, new FilePicker.Picked() {
            @Override
            public void onFile(File file) {
                if (listener != null)
                    listener.onPicked(requestCode, target, file);
                // The sheet may already be detached when the result arrives, so it is dismissed
                // only while it is still added.
                if (isAdded())
                    dismissAllowingStateLoss();
            }
        });
    }
}
