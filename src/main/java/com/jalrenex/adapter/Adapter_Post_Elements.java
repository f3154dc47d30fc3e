/*
 * Binds an editable list of attributes, one row each showing the attribute's name and value. A
 * text watcher stored in each row's holder copies every edit into whichever attribute the row
 * currently shows. The holder is made once per inflated row and reused as rows recycle, so getView
 * only repoints it and refreshes the text and the error. The list is held by reference, so edits
 * land in the caller's own Attributes objects.
 */
package com.jalrenex.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrenex.R;
import com.jalrenex.model.Attributes;

import java.util.ArrayList;

/**
 * One input row per attribute of the post. Typed text is written straight back into the attribute,
 * where the post screen reads it on submit.
 */
public class Adapter_Post_Elements extends BaseAdapter {
    private ArrayList<Attributes> features;
    private LayoutInflater inflater;

    /**
     * Both modes show the value the attribute holds: the stored value of an edited post, or the empty
     * value of a new one, so isEditMode changes nothing here.
     */
    public Adapter_Post_Elements(Context context, ArrayList<Attributes> features, boolean isEditMode) {
        this.features = features;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return features.size();
    }

    @Override
    public Object getItem(int position) {
        return features.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not follow an attribute if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.custom_item_for_post_element, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Attributes feature = features.get(position);
        // The holder points at the new attribute before the text is set, so the watcher never writes
        // a recycled row's text into another attribute.
        viewHolder.feature = feature;
        viewHolder.txt_name.setText(feature.getAttribute_name());
        // Setting the text fires the row's watcher, which stores the shown text back into this
        // same attribute.
        viewHolder.edt_value.setText(feature.getAttribute_value());
        // The error text is the attribute's name; null removes an error that a recycled row was
        // still showing.
        viewHolder.edt_value.setError(feature.isError() ? feature.getAttribute_name() : null);
        return view;
    }

    private static class ViewHolder implements TextWatcher {
        private TextView txt_name;
        private EditText edt_value;
        private Attributes feature;

        private ViewHolder(View v) {
            txt_name = v.findViewById(R.id.txt_name);
            edt_value = v.findViewById(R.id.edt_value);
            // The watcher is added only when a row is inflated, so each EditText has exactly one
            // watcher however often the row is recycled.
            edt_value.addTextChangedListener(this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // No attribute is attached until getView's first bind, and until then edits are not
            // stored.
            if (feature != null) {
                feature.setAttribute_value(s.toString());
                // A filled value clears the flag, so a later redraw does not show the error again.
                if (s.length() > 0)
                    feature.setError(false);
            }
        }
    }
}
