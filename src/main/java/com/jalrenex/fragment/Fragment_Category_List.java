/*
 * Home screen that shows a grid of categories together with the current city filter. On each view
 * creation the city is taken from the shared filter, else from the user's profile, else loaded
 * from the server, in which case the first returned city is used. Categories are loaded only while
 * the grid has no adapter. Both loads report back through `response(String, List)`, which tells
 * them apart by URL path. Grid item clicks are enabled only once a city is known. The add-post
 * button checks in turn that the user is signed in, that a post limit remains, and whether the
 * filter city differs from the user's city.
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrenex.R;
import com.jalrenex.controller.WS;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.activity.Activity_Sign_In;
import com.jalrenex.adapter.Adapter_Category;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.Master;
import com.jalrenex.helper.BottomSheetCity;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.Helper;
import com.jalrenex.helper.Interface.IListCallback;
import com.jalrenex.helper.ResponseListener;
import com.jalrenex.model.Category;
import com.jalrenex.model.City;
import com.jalrenex.model.Me;

import java.util.ArrayList;
import java.util.List;

public class Fragment_Category_List extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, ResponseListener, IListCallback {

    private Context context;
    private TextView txt_city, btn_special_offer;
    private GridView gridView;
    private View rootView;
    private ImageView iv_add_post;
    private LinearLayout layout_error;
    private TextView txt_error;
    private ProgressBar progress_bar, progressBarCity;
    private BottomSheetCity bottomSheetCity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        if (context != null)
            ((Activity_Home) context).setTitle("");
        // Until categories arrive, the error layout is shown and the grid is hidden.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_category_list, container, false);
            mapping();
            layout_error.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);

        }
        setDetails();
        return rootView;
    }

    /**
     * Routing a known city through `response` both sets the filter and enables grid clicks.
     */
    private void setDetails() {
        if (AppController.getInstance().getFilter_city() != null) {
            response(AppController.getInstance().getFilter_city());
        } else if (new Me(context).getCity() != null) {
            response(new Me(context).getCity());
        } else {
            progressBarCity.setVisibility(View.VISIBLE);
            // The city list returns through the non-category branch of `response(String, List)`,
            // which hides this progress bar.
            Master.getCities(this);
        }

        // Skipping the load when an adapter exists avoids fetching categories again when the kept
        // view is shown after returning from the back stack.
        if (gridView.getAdapter() == null) {
            Master.getCategories(context, null, this);
        }

    }

    private void mapping() {
        layout_error = (LinearLayout) rootView.findViewById(R.id.layout_error);
        txt_error = (TextView) rootView.findViewById(R.id.txt_error);
        progress_bar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        txt_city = (TextView) rootView.findViewById(R.id.txt_city);
        iv_add_post = (ImageView) rootView.findViewById(R.id.iv_add_post);
        btn_special_offer = (TextView) rootView.findViewById(R.id.btn_special_offer);
        gridView = (GridView) rootView.findViewById(R.id.grd_category);
        progressBarCity = (ProgressBar) rootView.findViewById(R.id.progressBarCity);
        setOnClickListeners();
    }

    private void setOnClickListeners() {
        txt_city.setOnClickListener(this);
        btn_special_offer.setOnClickListener(this);
        iv_add_post.setOnClickListener(this);
        Helper.ImageSelector(iv_add_post);
    }

    @Override
    public void onResume() {
        // Clears the title again on resume, since screens opened from here may have set their own.
        super.onResume();
        ((Activity_Home) context).setTitle("");
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_special_offer:
                ((Activity_Home) context).addFragment(new Fragment_Special_Offers(), true);
                break;

            case R.id.iv_add_post:
                // A nonzero user id is treated as signed in.
                if (new Me(context).getId() != 0) {
                    // Posting is blocked only when both the free and the paid limits are zero or
                    // below. One positive limit is enough.
                    if (AppController.getInstance().getFree_post_limit() <= 0 && AppController.getInstance().getPaid_post_limit() <= 0) {
                        DialogUtil.showDialogTwoButton(context, 0, getString(R.string.post_limit_alert),
                                context.getResources().getString(R.string.your_post_limit_for_this_month_reached) + " " + AppController.getInstance().getMonthly_refresh_cycle() + " " + context.getResources().getString(R.string.please_contact_us_for_paid_post),
                                context.getResources().getString(R.string.ok), getString(R.string.request_paid_ads), new DialogUtil.CallBack() {
                                    @Override
                                    public void onDismiss(boolean isYes) {
                                        // Only a false result from the dialog opens Contact Us.
                                        // The other choice just closes the dialog.
                                        if (!isYes)
                                            ((Activity_Home) context).addFragment(new Fragment_Contact_Us(), false);
                                    }
                                });
                    } else {
                        // posts always go to the user's registered city
                        if (new Me(context).getCity() != null && AppController.getInstance().getFilter_city() != null && new Me(context).getCity().getId() != AppController.getInstance().getFilter_city().getId())
                            DialogUtil.showDialogSingleButton(context, 0, getString(R.string.city_change_alert), getString(R.string.your_new_post_will_be_posted_in_your_registered_city) + " " + new Me(context).getCity().getName(), getResources().getString(R.string.ok),
                                    new DialogUtil.CallBack() {
                                        @Override
                                        public void onDismiss(boolean isYes) {
                                            getToAddPost();
                                        }
                                    });
                        else getToAddPost();
                    }

                } else {
                    // Dismissing the login prompt opens the sign-in screen and finishes the home
                    // activity.
                    DialogUtil.showDialogSingleButton(context, R.string.please_login_to_continue, new DialogUtil.CallBack() {
                        @Override
                        public void onDismiss(boolean isYes) {
                            Intent intent = new Intent(context, Activity_Sign_In.class);
                            startActivity(intent);
                            ((Activity_Home) context).finish();
                        }
                    });
                }
                break;
            case R.id.txt_city:
                bottomSheetCity = new BottomSheetCity();
                // Preselects the current filter city, else the user's city.
                if (AppController.getInstance().getFilter_city() != null)
                    bottomSheetCity.setSelected(AppController.getInstance().getFilter_city());
                else
                    bottomSheetCity.setSelected(new Me(context).getCity());
                bottomSheetCity.setResponseListener(this);
                if (getActivity() != null)
                    bottomSheetCity.show(getActivity().getSupportFragmentManager(), "select_city");
                break;

        }
    }

    /**
     * Shared by the direct path and the city-mismatch dialog, so both end on the same screen.
     */
    private void getToAddPost() {
        ((Activity_Home) context).addFragment(new Fragment_Ad_Your_Post(), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Unlike the advanced search screen, this screen keeps the search action visible.
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_home).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }


    /**
     * This runs only after a city is known, because the listener is attached there. Any other
     * nonzero id opens that category's sub categories. Id 0 opens the post list with no price or
     * keyword filter.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // id -1 is the VIP entry, id 0 the latest posts entry
        if (((Category) parent.getItemAtPosition(position)).getId() == -1)
            ((Activity_Home) context).addFragment(new Fragment_VIP_User(), true);
        else if (((Category) parent.getItemAtPosition(position)).getId() != 0)
            ((Activity_Home) context).addFragment(Fragment_Sub_Category_List.newInstance((Category) parent.getItemAtPosition(position)), true);
        else
            ((Activity_Home) context).addFragment(Fragment_Post_List.newInstance((Category) parent.getItemAtPosition(position), null, null, null), true);
    }

    /**
     * A null city shows the select prompt and leaves the stored filter unchanged; a city becomes
     * the filter and enables item clicks.
     */
    @Override
    public void response(Object object) {

        if (object == null)
            txt_city.setText(R.string.select_city);
        else {
            City city = (City) object;
            AppController.getInstance().setFilter_city(city);
            txt_city.setText(city.getName());
            // Attaching the listener again for each new city replaces the previous one, so clicks
            // are not doubled.
            gridView.setOnItemClickListener(this);
        }
    }


    @Override
    public <T> void response(String urlPath, List<T> list) {
        // Results that arrive after the fragment is detached are dropped, since `getString` and
        // view updates need an attached fragment.
        if (isAdded()) {
            // Any path other than the categories endpoint is handled as the result of
            // `Master.getCities`.
            if (urlPath.equalsIgnoreCase(WS.CATEGORIES)) {
                // The error layout, visible since creation, stays up with the "no categories" text
                // and without the spinner.
                if (list == null) {
                    gridView.setVisibility(View.GONE);
                    progress_bar.setVisibility(View.GONE);
                    txt_error.setText(R.string.no_categories_available);
                } else {
                    gridView.setVisibility(View.VISIBLE);
                    ArrayList<Category> categories = (ArrayList<Category>) list;
                    // The two fixed entries are put at the front of the list received, shifting
                    // the server categories down by two. For example, with 4 server categories the
                    // grid shows 6 cells, with VIP at position 0.
                    categories.add(0, new Category(-1, getString(R.string.vip), ""));
                    categories.add(1, new Category(0, getString(R.string.laters_post), "https://i.imgur.com/rVUnZqC.png"));
                    gridView.setAdapter(new Adapter_Category(context, categories));
                    layout_error.setVisibility(View.GONE);
                }
            } else {
                progressBarCity.setVisibility(View.GONE);
                if (list != null) {
                    ArrayList<City> cities = (ArrayList<City>) list;
                    // With no stored or registered city, the first city returned becomes both the
                    // label and the shared filter, and grid clicks are enabled.
                    txt_city.setText(cities.get(0).getName());
                    AppController.getInstance().setFilter_city(cities.get(0));
                    gridView.setOnItemClickListener(this);
                }
            }
        }
    }
}
