/*
 * Lets the user pick a photo from the camera or gallery to start a new post. Clicks record the
 * choice in TYPE and pass it to the inherited setActionPerform; setCallBack wraps a received file
 * in a Post and opens Activity_Create_Post with it. The view and the Post are created once, on the
 * first onCreateView.
 */
package com.jalrenex.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrenex.R;
import com.jalrenex.activity.Activity_Create_Post;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.helper.FilePicker;
import com.jalrenex.model.Me;
import com.jalrenex.model.Media;
import com.jalrenex.model.Post;

import java.io.File;

public class Fragment_Ad_Your_Post extends FilePicker implements View.OnClickListener {

    /**
     * Static, so the last picked file stays reachable from other classes after this fragment is
     * gone.
     */
    public static File file;
    TextView txt_user_name;
    private View rootView;
    private Context context;
    private ImageView iv_camera;
    private ImageView iv_gallery;
    /**
     * Created in setDetails on the first onCreateView; setCallBack relies on it existing.
     */
    private Post postAds;
    private int TYPE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Unlike Fragment_About_Us, getActivity is cast without a null check, so onCreateView
        // expects an attached Activity_Home.
        context = getActivity();
        ((Activity_Home) context).setTitle(getString(R.string.add_your_post));
        if (rootView == null) {


            rootView = inflater.inflate(R.layout.fragment_ad_your_post, container, false);
            idMapping();
            setOnClickListeners();
            setDetails();


        }
        return rootView;
    }

    private void idMapping() {
        iv_camera = rootView.findViewById(R.id.iv_camera);
        iv_gallery = rootView.findViewById(R.id.iv_gallery);
        txt_user_name = rootView.findViewById(R.id.txt_user_name);
    }

    private void setOnClickListeners() {
        iv_camera.setOnClickListener(this);
        iv_gallery.setOnClickListener(this);
    }

    private void setDetails() {
        // The greeting is set only when a username is stored; otherwise the layout's own text
        // stays.
        if (new Me(context).getUsername() != null)
            txt_user_name.setText(String.format("%s %s", getString(R.string.hi), new Me(context).getUsername()));
        postAds = new Post();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_camera:
                TYPE = TYPE_CAMERA;
                setActionPerform(context, TYPE_CAMERA);
                break;
            case R.id.iv_gallery:
                TYPE = TYPE_GALLERY;
                setActionPerform(context, TYPE_GALLERY);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_home).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each pick starts the postAds media list afresh, so media from earlier picks are not carried
     * into the next Activity_Create_Post.
     */
    @Override
    public void setCallBack(File file) {
        super.setCallBack(file);
        postAds.getMedia().clear();
        postAds.getMedia().add(new Media(1, file));
        // The file is also kept in the static field before the Post is handed to
        // Activity_Create_Post under the post_ads extra.
        Fragment_Ad_Your_Post.file = file;
        Intent i = new Intent(context, Activity_Create_Post.class);
        i.putExtra("post_ads", postAds);
        startActivity(i);
    }
}
