/*
 * Shows the sub-categories of one category in an expandable list, fetched once when the view is
 * first built, and routes taps onward. Tapping a child, or a group with no children, opens that
 * category's post list. Header controls open special offers, the post form or a city picker. The
 * category arrives through the arguments bundle set by newInstance. A city chosen in the bottom
 * sheet is written into the app-wide filter city held by AppController, which setDetails and the
 * add-post check also read. The host is cast to Activity_Home throughout, so the fragment must be
 * attached to that activity.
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
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrenex.R;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.activity.Activity_Sign_In;
import com.jalrenex.adapter.Adapter_Sub_Category;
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

public class Fragment_Sub_Category_List extends Fragment implements View.OnClickListener, ResponseListener, ExpandableListView.OnChildClickListener, IListCallback, ExpandableListView.OnGroupExpandListener {
    private ExpandableListView listView;

    // widgets
    private LinearLayout layout_error;
    private TextView txt_error, txt_city;
    private ProgressBar progressBar;
    private ImageView iv_add_post;
    private TextView btn_special_offer;

    // objects
    private View rootView;
    private Context context;
    private Adapter_Sub_Category adapter_sub_category;
    private Category category;
    private BottomSheetCity bottomSheetCity;

    /**
     * The "category" key written here is the one onCreateView reads back; changing one without the
     * other leaves category null and skips both the fetch and the title.
     */
    public static Fragment newInstance(Category category) {
        Fragment fragment = new Fragment_Sub_Category_List();
        Bundle bundle = new Bundle();
        bundle.putParcelable("category", category);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        // The inflated view is kept in rootView and returned as is on later calls, so coming back
        // from the back stack neither re-inflates nor re-requests sub-categories; context is still
        // refreshed above because it sits outside this check.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sub_category_list, container, false);
            mapping();
            if (getArguments() != null) {
                category = getArguments().getParcelable("category");

                // Until a reply arrives, the list stays hidden and the error and progress area is
                // shown in its place.
                listView.setVisibility(View.GONE);
                layout_error.setVisibility(View.VISIBLE);
                // The fragment passes itself as the listener, so the sub-category list comes back
                // through response(String, List); category must be non-null here or getId throws.
                Master.getSubCategories(context, category.getId(), this);

                setDetails();
            }
        }

        return rootView;
    }

    private void mapping() {
        // linear layout
        layout_error = rootView.findViewById(R.id.layout_error);

        // text view
        txt_error = rootView.findViewById(R.id.txt_error);
        txt_city = rootView.findViewById(R.id.txt_city);

        // progress bar
        progressBar = rootView.findViewById(R.id.progress_bar);

        // image view
        iv_add_post = rootView.findViewById(R.id.iv_add_post);

        // special offer button and list view
        btn_special_offer = rootView.findViewById(R.id.btn_special_offer);
        listView = rootView.findViewById(R.id.lst_category);

        // Listeners are attached only after every view above has been looked up, because each call
        // needs a non-null widget.
        listeners();
    }

    private void listeners() {
        txt_city.setOnClickListener(this);
        btn_special_offer.setOnClickListener(this);
        iv_add_post.setOnClickListener(this);
        listView.setOnChildClickListener(this);
        listView.setOnGroupExpandListener(this);

        Helper.ImageSelector(iv_add_post);
    }

    private void setDetails() {
        if (category != null)
            ((Activity_Home) context).setTitle(category.getName());

        // The app-wide filter city wins over the user's registered city; when neither is set,
        // txt_city keeps whatever text the layout gives it.
        if (AppController.getInstance().getFilter_city() != null) {
            txt_city.setText(AppController.getInstance().getFilter_city().getName());
        } else if (new Me(context).getCity() != null) {
            txt_city.setText(new Me(context).getCity().getName());
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_add_post:
                // An id of 0 is treated as not signed in.
                if (new Me(context).getId() != 0) {
                    // Posting is allowed when either quota has room left; for example, a free
                    // limit of 0 and a paid limit of 2 still passes.
                    if (AppController.getInstance().getFree_post_limit() > 0 || AppController.getInstance().getPaid_post_limit() > 0) {
                        // When the browsing filter city differs from the registered city (say
                        // filter id 5, registered id 3), the user is warned that the post goes to
                        // the registered city, and the form opens after the dialog closes, however
                        // it is dismissed.
                        if (AppController.getInstance().getFilter_city() != null && new Me(context).getCity() != null && new Me(context).getCity().getId() != AppController.getInstance().getFilter_city().getId()) {
                            DialogUtil.showDialogSingleButton(context, 0, getString(R.string.city_change_alert), getString(R.string.your_new_post_will_be_posted_in_your_registered_city) + " " + new Me(context).getCity().getName(), getResources().getString(R.string.ok), new DialogUtil.CallBack() {
                                @Override
                                public void onDismiss(boolean clickedOk) {
                                    getToAddPost();
                                }
                            });
                        } else {
                            getToAddPost();
                        }
                    } else {
                        DialogUtil.showDialogTwoButton(context, 0, getString(R.string.post_limit_alert), context.getResources().getString(R.string.your_post_limit_for_this_month_reached) + " " + AppController.getInstance().getMonthly_refresh_cycle() + " " + context.getResources().getString(R.string.please_contact_us_for_paid_post), context.getResources().getString(R.string.ok), getString(R.string.request_paid_ads), new DialogUtil.CallBack() {
                            @Override
                            public void onDismiss(boolean clickedOk) {
                                // The second button reports clickedOk as false, so only the
                                // request-paid-ads choice opens the contact screen; OK just closes
                                // the dialog.
                                if (!clickedOk) {
                                    ((Activity_Home) context).addFragment(new Fragment_Contact_Us(), false);
                                }
                            }
                        });

                    }
                } else {
                    DialogUtil.showDialogSingleButton(context, R.string.please_login_to_continue, new DialogUtil.CallBack() {
                        @Override
                        public void onDismiss(boolean clickedOk) {
                            // Sign-in runs in a separate activity and the home activity is
                            // finished, so pressing back does not return here.
                            Intent intent = new Intent(context, Activity_Sign_In.class);
                            startActivity(intent);
                            ((Activity_Home) context).finish();
                        }
                    });
                }
                break;
            case R.id.btn_special_offer:
                ((Activity_Home) context).addFragment(new Fragment_Special_Offers(), true);
                break;
            case R.id.txt_city:
                bottomSheetCity = new BottomSheetCity();
                // The picker is preselected with the current filter city, falling back to the
                // registered city, matching what setDetails shows; the choice comes back through
                // response(Object).
                if (AppController.getInstance().getFilter_city() != null) {
                    bottomSheetCity.setSelected(AppController.getInstance().getFilter_city());
                } else {
                    bottomSheetCity.setSelected(new Me(context).getCity());
                }
                bottomSheetCity.setResponseListener(this);
                if (getActivity() != null)
                    bottomSheetCity.show(getActivity().getSupportFragmentManager(), "select_city");
                break;
        }
    }

    private void getToAddPost() {
        Fragment fragment = new Fragment_Ad_Your_Post();
        ((Activity_Home) context).addFragment(fragment, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onPrepareOptionsMenu below is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Both items must exist in the menu the activity inflates, since findItem returns null
        // otherwise and setVisible would throw.
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_home).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The adapter exists only after the first non-null list reply, so taps before that do
        // nothing.
        if (adapter_sub_category != null) {
            adapter_sub_category.setSelected(groupPosition, childPosition);
            adapter_sub_category.getChildId(groupPosition, childPosition);
            ((Activity_Home) context).addFragment(Fragment_Post_List.newInstance((Category) adapter_sub_category.getChild(groupPosition, childPosition), null, null, null), true);
        }
        // Returning false leaves the click unconsumed by this listener, so the list's default
        // child-click handling still runs.
        return false;
    }

    /**
     * Position of the last expanded group, or -1 before any group has been opened; it is used to
     * keep at most one group open at a time.
     */
    int previousItem = -1;

    @Override
    public void onGroupExpand(int groupPosition) {
        // Collapsing the old group before recording the new one keeps a single group expanded;
        // re-expanding the same group skips the collapse.
        if(groupPosition != previousItem )
            listView.collapseGroup( previousItem );
        if (adapter_sub_category != null)
            adapter_sub_category.setSelected(groupPosition, -1);
        previousItem = groupPosition;
        // A sub-category without items opens its posts directly.
        if (adapter_sub_category != null && adapter_sub_category.getChildrenCount(groupPosition) == 0)
            ((Activity_Home) context).addFragment(Fragment_Post_List.newInstance((Category) adapter_sub_category.getGroup(groupPosition), null, null, null), true);
    }

    @Override
    public <T> void response(String requestName, List<T> list) {
        // The reply can arrive after the fragment has left its activity, so views and context are
        // touched only while it is still added.
        if (isAdded()) {
            // A non-null list is shown even when it is empty; only null switches to the
            // no-categories message, with the progress bar hidden.
            if (list != null) {
                layout_error.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                adapter_sub_category = new Adapter_Sub_Category(context, (ArrayList) list);
                listView.setAdapter(adapter_sub_category);
            } else {
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                txt_error.setText(R.string.no_categories_available);
            }
        }
    }

    @Override
    public void response(Object object) {
        // A null selection resets the label to the select-city prompt and leaves the stored filter
        // city unchanged.
        if (object == null) {
            txt_city.setText(R.string.select_city);
        } else {
            City city = (City) object;
            // Storing the city in AppController makes it the filter read by setDetails and by the
            // add-post city check.
            AppController.getInstance().setFilter_city(city);
            txt_city.setText(city.getName());
            ((Activity_Home) context).onBackPressed();
        }

    }
}
