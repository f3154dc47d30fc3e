/*
 * Offers the app's share text through the system share sheet. newInstance puts a custom message in
 * the arguments; without arguments the message is the localized shop text plus Constant.ShareURL.
 * Each of the six icons starts the same plain-text chooser, so the icon tapped does not pick the
 * target app.
 */
package com.jalrenex.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrenex.R;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.controller.Constant;
import com.jalrenex.helper.Helper;

public class Fragment_Share extends Fragment implements  View.OnClickListener {

    private View rootView;
    private Context context;


    private ImageView iv_facebook,iv_twitter,iv_instagram,iv_email,iv_sms,iv_whatsapp;
    private String message;


    /**
     * The message travels in the arguments Bundle, which the framework restores when it recreates
     * the fragment, unlike a constructor parameter.
     */
    public static Fragment newInstance(String message) {
        Fragment fragment = new Fragment_Share();
        Bundle bundle = new Bundle();
        bundle.putString("message",message);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        ((Activity_Home) context).setTitle(getString(R.string.share));
        // The message is worked out only on first inflation, together with the views, so later
        // onCreateView calls keep the earlier text.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_share, container, false);
            idMapping();
            setOnClickListeners();
            message =getString(R.string.checkout_this_shop_in_syria_app) +"\n\n"+ Constant.ShareURL;
            // An instance made by newInstance always has arguments, so the passed message replaces
            // the default even when it is null.
            if(getArguments()!=null){
                message = getArguments().getString("message");
            }
        }
        setDetails();
        return rootView;
    }

    private void idMapping() {
        iv_facebook=(ImageView) rootView.findViewById(R.id.iv_facebook);
        iv_twitter=(ImageView) rootView.findViewById(R.id.iv_twitter);
        iv_instagram=(ImageView) rootView.findViewById(R.id.iv_instagram);
        iv_email=(ImageView) rootView.findViewById(R.id.iv_email);
        iv_sms=(ImageView) rootView.findViewById(R.id.iv_sms);
        iv_whatsapp=(ImageView) rootView.findViewById(R.id.iv_whatsapp);
    }

    private void setOnClickListeners() {
        iv_facebook.setOnClickListener(this);
        iv_twitter.setOnClickListener(this);
        iv_instagram.setOnClickListener(this);
        iv_email.setOnClickListener(this);
        iv_sms.setOnClickListener(this);
        iv_whatsapp.setOnClickListener(this);

        Helper.ImageSelector(iv_facebook);
        Helper.ImageSelector(iv_twitter);
        Helper.ImageSelector(iv_instagram);
        Helper.ImageSelector(iv_email);
        Helper.ImageSelector(iv_sms);
        Helper.ImageSelector(iv_whatsapp);
    }

    private void setDetails() {
    }

    // ----------------------------------------------------- On Create ------------------------------------------------------ //

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Needed so that onPrepareOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true);

    }

    // ----------------------------------------------------- On Prepare Options Menu ------------------------------------------------------ //

    public void onPrepareOptionsMenu(Menu menu) {

        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_home).setVisible(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        // All six ids fall through to one branch; the user picks the actual app in the chooser,
        // whatever icon was tapped.
        switch (v.getId()) {
            case R.id.iv_facebook:
            case R.id.iv_twitter:
            case R.id.iv_instagram:
            case R.id.iv_email:
            case R.id.iv_sms:
            case R.id.iv_whatsapp:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                // The chooser title is a fixed English string, unlike the localized screen title.
                startActivity(Intent.createChooser(shareIntent, "Share Using"));
                break;
        }
    }
}
