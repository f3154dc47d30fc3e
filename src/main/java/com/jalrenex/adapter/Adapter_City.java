/*
 * Feeds a list of cities into an Android list view, one row per city showing its name, and tracks
 * one selected row by its index. getView marks the row whose position equals the stored index by
 * selecting its title and showing the check image, and unmarks every other row. Callers can select
 * by index or by City. The City form finds the matching id and then calls the index form, which
 * redraws the list. getSelected reads the same index back against the current list.
 */
package com.jalrenex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrenex.R;
import com.jalrenex.model.City;

import java.util.ArrayList;

public class Adapter_City extends BaseAdapter {
    private Context context;
    private ArrayList<City> cities;
    private LayoutInflater inflater;
    /**
     * -1 means no selection, so no row shows the check image until setSelected is called.
     */
    private int selected_position = -1;

    public Adapter_City(Context context, ArrayList<City> cities) {
        this.context = context;
        this.cities = cities;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public Object getItem(int position) {
        return cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null view means nothing to reuse. The row is inflated once and its holder is stored as
        // the tag, so later calls reuse the child lookups.
        if (view == null) {
            view = inflater.inflate(R.layout.custom_item_for_city, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        City city = cities.get(position);
        viewHolder.txt_title.setText(city.getName());
        // Both lines set the state in either case, because a recycled row may still carry the mark
        // from the city it showed before.
        viewHolder.txt_title.setSelected(selected_position == position);
        viewHolder.iv_selected.setVisibility(selected_position == position ? View.VISIBLE : View.GONE);

        return view;
    }

    private static class ViewHolder {
        private TextView txt_title;
        private ImageView iv_selected;

        private ViewHolder(View v) {
            txt_title = v.findViewById(R.id.txt_title);
            iv_selected = v.findViewById(R.id.iv_selected);
        }
    }

    /**
     * With a selection, this returns that city, or null if the list is now too short for the
     * stored index. With no selection (-1), it falls back to the first city, or null when there
     * is none.
     */
    public City getSelected() {
        if (cities != null && selected_position != -1) {
            if (cities.size() > selected_position) {
                return cities.get(selected_position);
            }
            return null;
        }

        return cities != null && !cities.isEmpty() ? cities.get(0) : null;
    }

    /**
     * Matches by id, not by object identity, so a different City instance with the same id still
     * selects that row. If no id matches, or either input is null, the selection is left as it
     * was.
     */
    public void setSelected(City city) {
        if(cities != null && city != null){
            int index = 0;
            for(City item : cities) {
                if (item.getId() == city.getId()) {
                    setSelected(index);
                    break;
                }
                index++;
            }
        }

    }

    /**
     * The index is stored as given and the list redraws. An index past the end marks no row, and
     * getSelected then returns null.
     */
    public void setSelected(int position) {
        this.selected_position = position;
        notifyDataSetChanged();
    }

}
