/*
 * Shows a screen of five share icons, one per invite channel. Tapping an icon shows a short toast
 * with that channel's name. As in the other fragments, the view is inflated once and then reused,
 * and the options menu shows the search and home actions.
 */
package com.jalrenex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrenex.R;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.helper.Helper;

public class Fragment_Invite_Friends extends Fragment implements View.OnClickListener {
    private View rootView;
    private Context context;
    private ImageView iv_facebook;
    private ImageView iv_twitter;
    private ImageView iv_instagram;
    private ImageView iv_email;
    private ImageView iv_sms;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        ((Activity_Home) context).setTitle(getString(R.string.invite_your_friends));
        // The view is built and wired only on the first call, so later calls return the same
        // cached views with their listeners already set.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_share, container, false);
            idMapping();
            setOnClickListeners();
        }
        setDetails();
        return rootView;
    }

    private void idMapping() {
        iv_facebook = (ImageView) rootView.findViewById(R.id.iv_facebook);
        iv_twitter = (ImageView) rootView.findViewById(R.id.iv_twitter);
        iv_instagram = (ImageView) rootView.findViewById(R.id.iv_instagram);
        iv_email = (ImageView) rootView.findViewById(R.id.iv_email);
        iv_sms = (ImageView) rootView.findViewById(R.id.iv_sms);
    }

    private void setOnClickListeners() {
        iv_facebook.setOnClickListener(this);
        iv_twitter.setOnClickListener(this);
        iv_instagram.setOnClickListener(this);
        iv_email.setOnClickListener(this);
        iv_sms.setOnClickListener(this);

        // Each of the five icons is passed to Helper.ImageSelector right after it gets its click
        // listener.
        Helper.ImageSelector(iv_facebook);
        Helper.ImageSelector(iv_twitter);
        Helper.ImageSelector(iv_instagram);
        Helper.ImageSelector(iv_email);
        Helper.ImageSelector(iv_sms);
    }

    private void setDetails() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // findItem returns null for an id the menu lacks, so this expects the host menu to define
        // both items.
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_home).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        // Only these five ids have listeners, so any other view id matches no case and does
        // nothing.
        switch (view.getId()) {
            case R.id.iv_facebook:
                Helper.showToast(context, "Facebook");
                break;
            case R.id.iv_twitter:
                Helper.showToast(context, "Twitter");
                break;
            case R.id.iv_instagram:
                Helper.showToast(context, "Instagram");
                break;
            case R.id.iv_email:
                Helper.showToast(context, "Email");
                break;
            case R.id.iv_sms:
                Helper.showToast(context, "SMS");
                break;
        }
    }
}
