/*
 * Shows a grid of categories for the post being built in the host Activity_Create_Post and records
 * the one the user taps on that activity's post. The categories are requested once through
 * Master.getCategories with this fragment as the IListCallback, and the reply arrives later in
 * response. A non-null reply replaces the pending error layout with the grid, while a null reply
 * shows a no-categories message and disables the next button. The next button opens
 * Fragment_Select_Sub_Category only after a grid item has been tapped.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrenex.R;
import com.jalrenex.activity.Activity_Create_Post;
import com.jalrenex.adapter.Adapter_CategoryFilter;
import com.jalrenex.controller.Master;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.Helper;
import com.jalrenex.helper.Interface.IListCallback;
import com.jalrenex.model.Category;

import java.util.ArrayList;
import java.util.List;

public class Fragment_Select_Category extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, IListCallback {

    private View rootView;
    private Context context;
    private GridView grd_category;
    private LinearLayout layout_error;
    private TextView txt_error, txt_title;
    private ProgressBar progress_bar;
    private ImageView iv_add_post;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every cast below assumes the host is Activity_Create_Post; the null check guards only
        // the action bar setup.
        context = getActivity();
        if (context != null) {
            ((Activity_Create_Post) context).setActionBarVisible(true);
            ((Activity_Create_Post) context).setBackButtonVisible(true);
            ((Activity_Create_Post) context).setTitle(getString(R.string.select_a_category));
        }
        // rootView is kept when the view is recreated, such as on returning from the sub-category
        // step, so the layout, listeners and request happen only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_select_category, container, false);
            idMapping();
            setOnClickListeners();
            // The error layout stays visible while the request is pending; response hides it on
            // success.
            grd_category.setVisibility(View.GONE);
            layout_error.setVisibility(View.VISIBLE);
            Master.getCategories(context, null, this);
        }
        return rootView;
    }

    private void idMapping() {
        layout_error = rootView.findViewById(R.id.layout_error);
        txt_error = rootView.findViewById(R.id.txt_error);
        progress_bar = rootView.findViewById(R.id.progress_bar);
        iv_add_post = rootView.findViewById(R.id.iv_add_post);
        txt_title = rootView.findViewById(R.id.txt_title);
        grd_category = rootView.findViewById(R.id.grd_category);
    }

    private void setOnClickListeners() {
        iv_add_post.setOnClickListener(this);
        grd_category.setOnItemClickListener(this);
        Helper.ImageSelector(iv_add_post);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_add_post:
                // A category is required because Fragment_Select_Sub_Category reads
                // getCategory().getId() as soon as its view is created.
                if (((Activity_Create_Post) context).getPost().getCategory() != null) {
                    ((Activity_Create_Post) context).addFragment(new Fragment_Select_Sub_Category(), true);
                } else {
                    DialogUtil.showDialogSingleButton(context, R.string.please_select_category, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the tapped category on the shared post, then tells the adapter which position is
     * selected and redraws the grid so the highlight follows the tap.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
        ((Activity_Create_Post) context).getPost().setCategory((Category) parent.getItemAtPosition(i));
        ((Adapter_CategoryFilter) parent.getAdapter()).setSelected(i);
        ((Adapter_CategoryFilter) parent.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public <T> void response(String message, List<T> list) {
        // The reply can arrive after the fragment is detached, when its views and resources must
        // not be touched.
        if (isAdded()) {
            // Only null counts as no data; an empty list takes the other branch and shows an empty
            // grid with the button enabled.
            if (list == null) {
                txt_error.setText(R.string.no_categories_available);
                progress_bar.setVisibility(View.GONE);
                grd_category.setVisibility(View.GONE);
                layout_error.setVisibility(View.VISIBLE);
                iv_add_post.setEnabled(false);
            } else {
                grd_category.setVisibility(View.VISIBLE);
                // The cast requires Master to deliver an ArrayList; any other List type would
                // throw ClassCastException here.
                grd_category.setAdapter(new Adapter_CategoryFilter(context, (ArrayList<Category>) list));
                txt_title.setText(R.string.add_category);
                layout_error.setVisibility(View.GONE);
                iv_add_post.setEnabled(true);
            }
        }
    }
}
