/*
 * Builds the notification screen inside the home activity. Each time the view is requested, it
 * sets the activity title. The layout is inflated and its error, progress and list views are
 * looked up only once, and then the fragment registers itself as the list's item click listener.
 * It opts into the options menu so that the search and home actions are visible while it is shown.
 */
package com.jalrenex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrenex.R;
import com.jalrenex.activity.Activity_Home;

public class Fragment_Notification extends Fragment implements AdapterView.OnItemClickListener {

    private View rootView;
    private Context context;
    private LinearLayout layout_error;
    private TextView txt_error;
    private ProgressBar progress_bar;
    private ListView lst_message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        ((Activity_Home)context).setTitle(getString(R.string.notification));
        // The inflated view is kept in a field. When the fragment's view is requested again, for
        // example on return from the back stack, the same views and listener are reused instead of
        // being inflated again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_notification, container, false);
            idMapping();
            setOnClickListeners();
        }
        setDetails();
        return rootView;
    }

    private void idMapping(){
        layout_error = (LinearLayout)rootView.findViewById(R.id.layout_error);
        txt_error = (TextView) rootView.findViewById(R.id.txt_error);
        progress_bar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        lst_message = (ListView) rootView.findViewById(R.id.lst_message);
    }

    private void setOnClickListeners(){
        lst_message.setOnItemClickListener(this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_home).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    private void setDetails() {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int selected, long id) {

    }
}
