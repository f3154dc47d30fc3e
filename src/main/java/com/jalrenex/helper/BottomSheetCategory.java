/*
 * Shows one level of the category tree in a bottom sheet and reports the tapped row. setCallback
 * supplies the level and the categories it depends on. onCreateView then fetches the list through
 * Master, or uses the children already held. response fills the list, marks the current category
 * on the top level, and shows an error text when nothing came back.
 */
package com.jalrenex.helper;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrenex.R;
import com.jalrenex.adapter.Adapter_CategoryFilter;
import com.jalrenex.controller.Master;
import com.jalrenex.helper.Interface.IListCallback;
import com.jalrenex.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Sheet for one level of the category tree: the top categories, the sub categories of the
 * current category, or the children (items) of the given sub category. A tap returns the pick
 * with the same type and closes the sheet.
 */
public class BottomSheetCategory extends BottomSheetDialogFragment implements IListCallback, AdapterView.OnItemClickListener {
    public static final int TYPE_CATEGORY = 1;
    public static final int TYPE_SUB_CATEGORY = 2;
    public static final int TYPE_SUB_SUB_CATEGORY = 3;

    public interface ResponseListener {
        void response(Object object, int type);
    }

    private Category current;
    private Category subCategory;
    private int type;
    private ResponseListener listener;
    private View rootView;
    private Adapter_CategoryFilter adapter;

    /**
     * Must be called before the sheet is shown. TYPE_SUB_CATEGORY reads current's id and
     * TYPE_SUB_SUB_CATEGORY reads subCategory's children, so each must be non-null for its type.
     */
    public void setCallback(Category current, Category subCategory, int type, ResponseListener listener) {
        this.current = current;
        this.subCategory = subCategory;
        this.type = type;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bottom_sheet_list, container, false);
        ((TextView) rootView.findViewById(R.id.txt_title)).setText(type == TYPE_CATEGORY ? R.string.select_category
                : type == TYPE_SUB_CATEGORY ? R.string.select_sub_category : R.string.select_item);
        ((TextView) rootView.findViewById(R.id.txt_error)).setText(R.string.no_categories_available);
        ((ListView) rootView.findViewById(R.id.lst_items)).setOnItemClickListener(this);
        // The first two levels load through Master with this sheet as the callback. The third
        // needs no request and calls response directly, which works because rootView is already
        // set.
        if (type == TYPE_CATEGORY)
            Master.getCategories(getActivity(), null, this);
        else if (type == TYPE_SUB_CATEGORY)
            Master.getSubCategories(getActivity(), current.getId(), this);
        else
            response(null, subCategory.getSub_categories());
        return rootView;
    }

    @Override
    public <T> void response(String api_name, List<T> list) {
        // rootView is null after onDestroyView, so a reply arriving after the sheet closed is
        // dropped.
        if (rootView == null)
            return;
        rootView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        if (list == null || list.isEmpty()) {
            rootView.findViewById(R.id.txt_error).setVisibility(View.VISIBLE);
            return;
        }
        // The reply is copied and assumed to hold Category items.
        adapter = new Adapter_CategoryFilter(rootView.getContext(), new ArrayList<Category>((List<Category>) list));
        if (type == TYPE_CATEGORY)
            adapter.setSelected(current);
        ((ListView) rootView.findViewById(R.id.lst_items)).setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap can only come after response has set the adapter.
        adapter.setSelected(position);
        if (listener != null)
            listener.response(adapter.getItem(position), type);
        // Allowing state loss means dismissing does not throw if the activity has saved its state.
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        rootView = null;
        super.onDestroyView();
    }
}
