/*
 * Shows the city list in a bottom sheet. onCreateView asks Master for the cities with this sheet
 * as the callback. response fills the list and marks the city given to setSelected, and a tap
 * reports that city. setSelected takes effect only if it is called before the reply arrives.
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
import com.jalrenex.adapter.Adapter_City;
import com.jalrenex.controller.Master;
import com.jalrenex.helper.Interface.IListCallback;
import com.jalrenex.model.City;

import java.util.ArrayList;
import java.util.List;

/**
 * Sheet listing the cities, with the given city marked. A tap hands the city to the listener and
 * closes the sheet; closing it otherwise reports nothing.
 */
public class BottomSheetCity extends BottomSheetDialogFragment implements IListCallback, AdapterView.OnItemClickListener {
    private City selected;
    private ResponseListener listener;
    private View rootView;
    private Adapter_City adapter;

    public void setSelected(City city) {
        this.selected = city;
    }

    public void setResponseListener(ResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bottom_sheet_list, container, false);
        ((TextView) rootView.findViewById(R.id.txt_title)).setText(R.string.select_city);
        ((ListView) rootView.findViewById(R.id.lst_items)).setOnItemClickListener(this);
        Master.getCities(this);
        return rootView;
    }

    @Override
    public <T> void response(String api_name, List<T> list) {
        // A reply after onDestroyView finds no view and is dropped.
        if (rootView == null)
            return;
        rootView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        // An empty reply leaves the list empty and shows the error text.
        if (list == null || list.isEmpty()) {
            rootView.findViewById(R.id.txt_error).setVisibility(View.VISIBLE);
            return;
        }
        // The reply is copied and assumed to hold City items.
        adapter = new Adapter_City(rootView.getContext(), new ArrayList<City>((List<City>) list));
        adapter.setSelected(selected);
        ((ListView) rootView.findViewById(R.id.lst_items)).setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Marks the tapped row before the sheet closes.
        adapter.setSelected(position);
        if (listener != null)
            listener.response(adapter.getItem(position));
        // Allowing state loss means dismissing does not throw after the activity has saved its
        // state.
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        rootView = null;
        super.onDestroyView();
    }
}
