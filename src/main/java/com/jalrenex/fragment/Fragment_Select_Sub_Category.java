/*
 * Second step of post creation: lists the sub-categories of the post's chosen category in an
 * expandable list whose groups are sub-categories and whose children are sub-sub-categories.
 * Expanding a group stores it as the post's sub_category and clears sub_sub_category, and tapping
 * a child stores sub_sub_category. The data comes from Master.getSubCategories into response,
 * which fills subCategories and adapter. The expand and child listeners use both fields, so they
 * depend on that reply having arrived. The next button opens Fragment_Created_PostDetails only
 * when the chosen sub-category has no children or one of its children has been picked.
 */
package com.jalrenex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrenex.R;
import com.jalrenex.activity.Activity_Create_Post;
import com.jalrenex.adapter.Adapter_Select_Sub_Category;
import com.jalrenex.controller.Master;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.Helper;
import com.jalrenex.helper.Interface.IListCallback;
import com.jalrenex.model.Category;

import java.util.ArrayList;
import java.util.List;

public class Fragment_Select_Sub_Category extends Fragment implements View.OnClickListener, ExpandableListView.OnChildClickListener, IListCallback {

    private View rootView;
    private Context context;
    private ArrayList<Category> subCategories;
    private Adapter_Select_Sub_Category adapter;
    private ExpandableListView lst_category;
    private LinearLayout layout_error;
    private TextView txt_error, txt_title;
    private ProgressBar progress_bar;
    private ImageView iv_add_post;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        if (context != null) {
            ((Activity_Create_Post) context).setActionBarVisible(true);
            ((Activity_Create_Post) context).setBackButtonVisible(true);
            ((Activity_Create_Post) context).setTitle(getString(R.string.select_sub_category));
        }
        // The cached rootView means the sub-category request runs only the first time, and later
        // returns reuse the loaded list.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_select_sub_category_list, container, false);
            idMapping();
            setOnClickListeners();
            // The error layout is shown until response arrives; on failure it stays visible to
            // carry the message.
            layout_error.setVisibility(View.VISIBLE);
            lst_category.setVisibility(View.GONE);
            // Needs the post's category to be non-null, which the previous step's button check
            // ensures.
            Master.getSubCategories(context, ((Activity_Create_Post) context).getPost().getCategory().getId(), this);
        }
        return rootView;
    }

    private void idMapping() {
        layout_error = rootView.findViewById(R.id.layout_error);
        txt_error = rootView.findViewById(R.id.txt_error);
        progress_bar = rootView.findViewById(R.id.progress_bar);
        iv_add_post = rootView.findViewById(R.id.iv_add_post);
        txt_title = rootView.findViewById(R.id.txt_title);
        lst_category = rootView.findViewById(R.id.lst_category);
    }

    private void setOnClickListeners() {
        iv_add_post.setOnClickListener(this);
        Helper.ImageSelector(iv_add_post);
        lst_category.setOnChildClickListener(this);
        lst_category.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Remembers the last expanded group so that only one stays open; for example,
            // expanding group 2 after group 0 collapses group 0. Before any expansion the value is
            // -1.
            int previousGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                ((Activity_Create_Post) context).getPost().setSub_category(subCategories.get(groupPosition));
                ((Activity_Create_Post) context).getPost().setSub_sub_category(null);
                adapter.setGroupSelected(groupPosition);
                // Re-expanding the group that is already recorded skips the collapse.
                if (groupPosition != previousGroup) {
                    lst_category.collapseGroup(previousGroup);
                }
                previousGroup = groupPosition;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_add_post:
                // Example: a sub-category with children and no child picked shows the dialog, and
                // a childless sub-category goes straight to the details step.
                if (((Activity_Create_Post) context).getPost().getSub_category() != null) {
                    if (((Activity_Create_Post) context).getPost().getSub_category().hasChild()) {
                        if (((Activity_Create_Post) context).getPost().getSub_sub_category() != null) {
                            ((Activity_Create_Post) context).addFragment(Fragment_Created_PostDetails.newInstance(false, null), true);
                        } else {
                            DialogUtil.showDialogSingleButton(context, R.string.please_select_sub_category, null);
                        }
                    } else {
                        ((Activity_Create_Post) context).addFragment(Fragment_Created_PostDetails.newInstance(false, null), true);
                    }
                } else {
                    DialogUtil.showDialogSingleButton(context, R.string.please_select_sub_category, null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int
            childPosition, long id) {
        ((Activity_Create_Post) context).getPost().setSub_sub_category((Category) adapter.getChild(groupPosition, childPosition));
        adapter.setChildSelected(groupPosition, childPosition);
        // The redraw is posted to the list's message queue, so it runs after this click handler
        // returns.
        lst_category.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
        // Returning false tells the list the click was not fully handled here.
        return false;
    }

    @Override
    public <T> void response(String message, List<T> list) {
        // The callback can arrive after the fragment is detached, when resources must not be read.
        if (!isAdded())
            return;
        // Only a null reply counts as failure; an empty list installs an adapter with no groups.
        if (list != null) {
            // The cast requires an ArrayList from Master, and later expand events index into this
            // list by group position.
            subCategories = (ArrayList<Category>) list;
            adapter = new Adapter_Select_Sub_Category(context, subCategories);
            lst_category.setAdapter(adapter);
            txt_title.setText(R.string.add_sub_category);
            layout_error.setVisibility(View.GONE);
            lst_category.setVisibility(View.VISIBLE);
        } else {
            progress_bar.setVisibility(View.GONE);
            lst_category.setVisibility(View.GONE);
            // The error layout is still visible from onCreateView, so this text replaces the
            // hidden progress bar.
            txt_error.setText(getResources().getString(R.string.no_categories_available));
        }
    }
}
