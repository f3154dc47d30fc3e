/*
 * Advanced search form for the home screen. The user picks a category, then a sub category, then
 * an item through BottomSheetCategory, and a city through BottomSheetCity. Price bounds and an
 * optional keyword are typed into text fields. Both sheets report back to this fragment: the
 * two-argument `response` handles categories, using the type to tell the level apart, and the
 * one-argument `response` handles the city. The city is stored as the app-wide filter in
 * AppController. Search validates the inputs and then opens Fragment_Post_List with the most
 * specific category chosen.
 */
package com.jalrenex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrenex.R;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.controller.AppController;
import com.jalrenex.helper.BottomSheetCategory;
import com.jalrenex.helper.BottomSheetCity;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.Helper;
import com.jalrenex.helper.ResponseListener;
import com.jalrenex.model.Category;
import com.jalrenex.model.City;
import com.jalrenex.model.Me;

public class Fragment_Advance_Search extends Fragment implements View.OnClickListener, BottomSheetCategory.ResponseListener, ResponseListener {

    private View rootView;
    private Context context;
    private Button btn_search;
    private TextView txt_category, txt_sub_category, txt_item, txt_city;
    private EditText edt_from, edt_to, edt_key_word;
    BottomSheetCategory bottomSheetCategory;
    /**
     * Three levels of selection. Choosing a higher level clears the levels below it, so a lower
     * selection always belongs to the current parent.
     */
    Category select_category, selected_sub_category, selected_sub_sub_category;
    private BottomSheetCity bottomSheetCity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        ((Activity_Home) context).setTitle(getString(R.string.advance_search));
        // The view is kept across recreation, so views are looked up and listeners attached once.
        // `setDetails` still refreshes the city label each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_advanced_search, container, false);
            idMapping();
            setOnClickListeners();
        }
        setDetails();
        return rootView;
    }

    private void idMapping() {

        btn_search = (Button) rootView.findViewById(R.id.btn_search);
        txt_category = (TextView) rootView.findViewById(R.id.txt_category);
        txt_sub_category = (TextView) rootView.findViewById(R.id.txt_sub_category);
        txt_item = (TextView) rootView.findViewById(R.id.txt_item);
        txt_city = (TextView) rootView.findViewById(R.id.txt_city);

        edt_key_word = (EditText) rootView.findViewById(R.id.edt_key_word);
        edt_from = (EditText) rootView.findViewById(R.id.edt_from);
        edt_to = (EditText) rootView.findViewById(R.id.edt_to);

    }

    private void setOnClickListeners() {
        btn_search.setOnClickListener(this);
        txt_category.setOnClickListener(this);
        txt_sub_category.setOnClickListener(this);
        txt_item.setOnClickListener(this);
        txt_city.setOnClickListener(this);
    }

    private void setDetails() {
        // The shared filter city wins over the user's own city. If neither is set, the label keeps
        // its layout text.
        if (AppController.getInstance().getFilter_city() != null) {
            txt_city.setText(AppController.getInstance().getFilter_city().getName());
        } else if (new Me(context).getCity() != null) {
            txt_city.setText(new Me(context).getCity().getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so `onPrepareOptionsMenu` is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // While this screen is shown, the search action is hidden and the home action is shown.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_home).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_search:
                if (valid()) {
                    // search in the most specific category selected
                    Category category;
                    if (selected_sub_sub_category != null) {
                        category = selected_sub_sub_category;
                    } else {
                        // For example, with a category and a sub category chosen but no item, the
                        // sub category is used.
                        category = selected_sub_category != null ? selected_sub_category : select_category;
                    }
                    // An empty keyword is passed as null rather than as an empty string.
                    if (!edt_key_word.getText().toString().isEmpty())
                        ((Activity_Home) context).addFragment(Fragment_Post_List.newInstance(category, edt_from.getText().toString(), edt_to.getText().toString(), edt_key_word.getText().toString()), true);
                    else
                        ((Activity_Home) context).addFragment(Fragment_Post_List.newInstance(category, edt_from.getText().toString(), edt_to.getText().toString(), null), true);
                }
                break;

            case R.id.iv_sms:
                Helper.showToast(context, "SMS");
                break;

            case R.id.txt_category:
                bottomSheetCategory = new BottomSheetCategory();
                // Passes the current category so the sheet can show it as selected.
                bottomSheetCategory.setCallback(select_category, null, BottomSheetCategory.TYPE_CATEGORY, this);
                bottomSheetCategory.show(this.getActivity().getSupportFragmentManager(), context.getResources().getString(R.string.select_category));
                break;

            case R.id.txt_city:
                bottomSheetCity = new BottomSheetCity();
                // Preselects the same city that `setDetails` shows: the filter city, else the
                // user's city.
                if (AppController.getInstance().getFilter_city() != null)
                    bottomSheetCity.setSelected(AppController.getInstance().getFilter_city());
                else
                    bottomSheetCity.setSelected(new Me(context).getCity());
                bottomSheetCity.setResponseListener(this);
                if (getActivity() != null)
                    bottomSheetCity.show(getActivity().getSupportFragmentManager(), "select_city");
                break;

            case R.id.txt_item:
                // Items are listed under a sub category, so one must be chosen first.
                if (selected_sub_category != null) {
                    bottomSheetCategory = new BottomSheetCategory();
                    bottomSheetCategory.setCallback(select_category, selected_sub_category, BottomSheetCategory.TYPE_SUB_SUB_CATEGORY, this);
                    bottomSheetCategory.show(this.getActivity().getSupportFragmentManager(), context.getResources().getString(R.string.select_item));
                } else {
                    DialogUtil.showDialogSingleButton(context, R.string.please_select_parent_category_firt, null);
                }
                break;

            case R.id.txt_sub_category:
                // Sub categories need a parent category. The same prompt as for items is shown
                // when none is set.
                if (select_category != null) {
                    bottomSheetCategory = new BottomSheetCategory();
                    bottomSheetCategory.setCallback(select_category, null, BottomSheetCategory.TYPE_SUB_CATEGORY, this);
                    bottomSheetCategory.show(this.getActivity().getSupportFragmentManager(), context.getResources().getString(R.string.select_sub_category));
                } else {
                    DialogUtil.showDialogSingleButton(context, R.string.please_select_parent_category_firt, null);
                }
                break;
        }
    }

    /**
     * Every check runs even after a failure, so several dialogs can appear for one tap. The price
     * fields are only checked for being non-empty.
     */
    private boolean valid() {

        boolean valid = true;
        if (select_category == null) {
            valid = false;
            DialogUtil.showDialogSingleButton(context, R.string.please_select_category, null);
        }
        if (edt_from.getText().toString().isEmpty() || edt_to.getText().toString().isEmpty()) {
            valid = false;
            DialogUtil.showDialogSingleButton(context, R.string.please_select_price_range, null);
        }
        // A city counts as chosen if either the shared filter or the user's registered city is
        // set, matching what the label shows.
        if (AppController.getInstance().getFilter_city() == null && new Me(context).getCity() == null) {
            valid = false;
            DialogUtil.showDialogSingleButton(context, R.string.please_select_city, null);
        }
        return valid;
    }

    @Override
    public void response(Object object, int type) {
        // The type sent back by the sheet decides the level. Any type other than category or sub
        // category is taken as an item.
        if (object instanceof Category) {
            if (type == BottomSheetCategory.TYPE_CATEGORY) {
                select_category = (Category) object;
                txt_category.setText(select_category.getName());
                selected_sub_category = null;
                selected_sub_sub_category = null;
                // Labels go back to their prompts so they match the cleared selections.
                txt_sub_category.setText(getResources().getString(R.string.select_sub_category));
                txt_item.setText(getResources().getString(R.string.select_item));
            } else if (type == BottomSheetCategory.TYPE_SUB_CATEGORY) {
                selected_sub_category = (Category) object;
                txt_sub_category.setText(selected_sub_category.getName());
                selected_sub_sub_category = null;
                txt_item.setText(getResources().getString(R.string.select_item));
            } else {
                selected_sub_sub_category = (Category) object;
                txt_item.setText(selected_sub_sub_category.getName());
            }
        }
    }

    @Override
    public void response(Object object) {
        // A null result, for example from dismissing the sheet, changes nothing. A chosen city
        // becomes the app-wide filter that other screens also read.
        if (object != null) {
            City city = (City) object;
            AppController.getInstance().setFilter_city(city);
            txt_city.setText(city.getName());
        }
    }
}
