/*
 * Offers three sort orders in a bottom sheet and sorts the given post list by the tapped one.
 * Labels and comparators sit in parallel arrays, so the tapped row's position picks both. The
 * sorted list is handed back to the listener.
 */
package com.jalrenex.helper;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrenex.R;
import com.jalrenex.model.Post;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Sheet of sort orders for a copy of the post list. A tap sorts the copy in place, returns it
 * (same size) to the listener and closes the sheet.
 */
public class BottomSheetSortList extends BottomSheetDialogFragment implements AdapterView.OnItemClickListener {
    private static final int[] LABELS = {R.string.sort_by_name, R.string.sort_price_low_high, R.string.sort_price_high_low};
    /**
     * Must stay in the same order as LABELS, so row 1 shows price low to high and sorts with
     * priceSortLowToHigh.
     */
    private static final Comparator<?>[] ORDERS = {Post.accendingNameSort, Post.priceSortLowToHigh, Post.priceSortHighToLow};
    private ResponseListener listener;
    private ArrayList<Post> posts;

    public void setCallback(ResponseListener listener, ArrayList<Post> posts) {
        this.listener = listener;
        this.posts = posts;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_list, container, false);
        ((TextView) view.findViewById(R.id.txt_title)).setText(R.string.sort_by);
        // The options are local, so the loading indicator is hidden at once.
        view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        ArrayList<String> labels = new ArrayList<>();
        for (int label : LABELS)
            labels.add(getString(label));
        ListView lst_items = (ListView) view.findViewById(R.id.lst_items);
        lst_items.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, labels));
        lst_items.setOnItemClickListener(this);
        return view;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Sorts the list given to setCallback in place; if no list was set, the listener still
        // gets null.
        if (posts != null)
            Collections.sort(posts, (Comparator<Post>) ORDERS[position]);
        if (listener != null)
            listener.response(posts);
        // Allowing state loss means dismissing does not throw after the activity has saved its
        // state.
        dismissAllowingStateLoss();
    }
}
