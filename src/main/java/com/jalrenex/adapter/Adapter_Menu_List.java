/*
 * Renders menu entries in an Android list view, each with an icon resource, a name and an optional
 * count badge. getView recycles rows through a holder stored as the view's tag and defers to
 * setDetails to fill the fields.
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
import com.jalrenex.model.Menu;

import java.util.ArrayList;

public class Adapter_Menu_List extends BaseAdapter {
    private Context context;
    private ArrayList<Menu> menus;

    public Adapter_Menu_List(Context context, ArrayList<Menu> menus) {
        this.context = context;
        this.menus = menus;
    }

    @Override
    public int getCount() {
        return menus.size();
    }

    @Override
    public Object getItem(int position) {
        return menus.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.custom_item_for_menu_item, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        setDetails(viewHolder, position);
        return view;
    }

    private void setDetails(final ViewHolder viewHolder, final int position) {
        Menu menu = menus.get(position);
        // getIcon is used as a drawable resource id.
        viewHolder.iv_icon.setImageResource(menu.getIcon());
        viewHolder.txt_title.setText(menu.getItem_name());
        // A counter of zero hides the badge. Any other value, negative included, is shown as
        // decimal text; for example, 3 shows "3". Both branches set visibility so a recycled row
        // never keeps a stale badge.
        if (menu.getCounter() != 0) {
            viewHolder.txt_counter.setVisibility(View.VISIBLE);
            // Appending "" makes the int a string. Passing the int alone to setText would be read
            // as a string resource id.
            viewHolder.txt_counter.setText(menu.getCounter()+"");
        }else {
            viewHolder.txt_counter.setVisibility(View.GONE);
        }

    }

    private static class ViewHolder {

        private TextView txt_title;
        private TextView txt_counter;
        private ImageView iv_icon;

        private ViewHolder(View v) {
            iv_icon = v.findViewById(R.id.iv_icon);
            txt_title = v.findViewById(R.id.txt_title);
            txt_counter = v.findViewById(R.id.txt_counter);
        }
    }
}
