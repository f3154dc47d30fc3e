/*
 * Shows the post's photos in a grid whose last cell is a null entry that acts as an "add photo"
 * cell, and lets the user add pictures before choosing a category. The media list `post_medias` is
 * rebuilt on every view creation, either from the post already held by Activity_Create_Post or
 * from the single file held by Fragment_Ad_Your_Post. Picked files come back through `onPicked`,
 * which inserts them just before the placeholder. `checkLimit` is re-run after each change. The
 * next button copies the list without the placeholder into the post and moves on to
 * Fragment_Select_Category.
 */
package com.jalrenex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrenex.R;
import com.jalrenex.activity.Activity_Create_Post;
import com.jalrenex.adapter.Adapter_Add_More_Photos;
import com.jalrenex.helper.BottomSheetFilePicker;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.FilePickerListener;
import com.jalrenex.helper.Helper;
import com.jalrenex.model.Media;

import java.io.File;
import java.util.ArrayList;

public class Fragment_Add_More_Photos extends Fragment implements FilePickerListener, View.OnClickListener {

    private GridView grd_photos;
    private Adapter_Add_More_Photos adapter;
    private Context context;
    private ImageView iv_add_post;
    private ArrayList<Media> post_medias;
    private View rootView;
    private BottomSheetFilePicker bottomSheetFilePicker;
    private boolean isLimitReached = false;
    private TextView txt_title;
    /**
     * Counts list entries, and the placeholder is one of them: 5 photos plus the null cell make 6,
     * which reaches the limit.
     */
    private static final int PHOTO_LIMIT = 6;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();

        if (context != null) {
            ((Activity_Create_Post) context).setActionBarVisible(true);
            ((Activity_Create_Post) context).setBackButtonVisible(false);
            ((Activity_Create_Post) context).setTitle(getString(R.string.add_more_photos));
        }
        // The inflated view is kept across view recreation, so inflation and view lookup happen
        // once. The adapter and listeners are rebound on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_add_more_photos, container, false);

            mapping();
        }
        setDetail();
        listeners();
        return rootView;
    }

    private void mapping() {

        grd_photos = (GridView) rootView.findViewById(R.id.grd_photos);
        iv_add_post = (ImageView) rootView.findViewById(R.id.iv_add_post);

        txt_title = (TextView) rootView.findViewById(R.id.txt_title);
        txt_title.setText(R.string.add_photos);

    }

    private void listeners() {

        iv_add_post.setOnClickListener(this);
        Helper.ImageSelector(iv_add_post);
        grd_photos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // the last cell is the "add photo" placeholder
                if (position == post_medias.size() - 1) {
                    // The flag reflects the last `checkLimit` run, which happens after every build
                    // or insert of the list.
                    if (!isLimitReached) {
                        bottomSheetFilePicker = new BottomSheetFilePicker();
                        // Registers this fragment as the callback, so the chosen file arrives in
                        // `onPicked`.
                        bottomSheetFilePicker.setCallBack(1,null,Fragment_Add_More_Photos.this);
                        if (getActivity() != null)
                        bottomSheetFilePicker.show(getActivity().getSupportFragmentManager(), "filepicker");
                    } else {
                        DialogUtil.showDialogSingleButton(context, R.string.you_cannot_add_more_than_5_images, null);
                    }
                } else {
                    // Any cell before the placeholder is a real photo, so it opens a preview of
                    // that item.
                    Helper.showImageView(context, (Media) adapter.getItem(position));
                }
            }
        });

    }


    private void setDetail() {
        // A post that already has media, for example after returning from the category screen, is
        // rebuilt from that media. Otherwise the list starts from a single first photo.
        if (((Activity_Create_Post) context).getPost().getMedia() != null && ((Activity_Create_Post) context).getPost().getMedia().size() > 0) {
            adapter = new Adapter_Add_More_Photos(context, getExistingMedia(), this);
            grd_photos.setAdapter(adapter);
        } else {
            adapter = new Adapter_Add_More_Photos(context, getNewMedia(), this);
            grd_photos.setAdapter(adapter);
        }
        checkLimit();
    }

    private ArrayList<Media> getExistingMedia() {
        post_medias = new ArrayList<>();
        // Copies into a new list, so the placeholder added next never enters the post's own media
        // list.
        post_medias.addAll(((Activity_Create_Post) context).getPost().getMedia());
        // The null placeholder must stay last, because the click handler and `onPicked` both rely
        // on `size() - 1` being the add cell.
        post_medias.add(null);
        return post_medias;
    }

    private ArrayList<Media> getNewMedia() {
        post_medias = new ArrayList<>();
        post_medias.add(new Media(1, Fragment_Ad_Your_Post.file));
        post_medias.add(null);
        return post_medias;
    }

    @Override
    public void onPicked(int type, ImageView view, File file) {
        if (post_medias != null) {
            // Inserting at `size() - 1` keeps the placeholder last, for example [a, null] becomes
            // [a, b, null].
            post_medias.add(post_medias.size() - 1, new Media(1, file));
            checkLimit();
            ((Activity_Create_Post) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void checkLimit()
    {
        if (post_medias.size() >= PHOTO_LIMIT)
            isLimitReached = true;
        else
            isLimitReached = false;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // `subList` drops the trailing placeholder. Wrapping it in a new ArrayList gives the
            // post its own list instead of a view over the grid's list.
            case R.id.iv_add_post:
                // The trailing placeholder stays in the list; one item means no photo was picked.
                if (post_medias.size() > 1) {
                    ((Activity_Create_Post) context).getPost().setMedia(new ArrayList<>(post_medias.subList(0, post_medias.size() - 1)));
                    ((Activity_Create_Post) context).addFragment(new Fragment_Select_Category(), true);
                }else{
                    DialogUtil.showDialogSingleButton(context, R.string.please_add_one_image, null);
                }
                break;
        }
    }

}
