/*
 * Binds a list of countries to list rows, one row per country in list order. Recycled rows are
 * reused through a ViewHolder kept in each row's tag, so the text views are looked up only once
 * per inflated row.
 */
package com.belnenor.pangousa.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.Country;

import java.util.ArrayList;

/**
 * Shows each country's name and phone prefix in the order of the passed list, with no filtering.
 */
public class CountriesAdapter extends BaseAdapter {


    /**
     * Held by reference, not copied; it may be null, which getCount treats as an empty list.
     */
    ArrayList<Country> countries;

    private LayoutInflater mInflater;

    public CountriesAdapter(Context context, ArrayList<Country> countries) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.countries = countries;

    }


    /**
     * Keeps the two text views found once per inflated row, so a recycled row skips findViewById.
     */
    public static class ViewHolder {
        TextView textViewCountryName;
        TextView textViewCountryPrefix;
    }


    @Override
    public int getCount() {
        return countries == null ? 0 : countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        Country country = (Country) getItem(position);

        ViewHolder holder;

        if (convertView == null) {
            // Inflated with no parent, so the layout parameters of the layout's root are not
            // applied.
            convertView = mInflater.inflate(R.layout.list_item_country,
                    null);
            holder = new ViewHolder();

            holder.textViewCountryName = (TextView) convertView.findViewById(R.id.TextViewCountryName);
            holder.textViewCountryPrefix = (TextView) convertView.findViewById(R.id.TextViewCountryPrefix);


            convertView.setTag(holder);


        } else {
            // A recycled row always carries a holder, because every row this adapter inflates gets
            // one.
            holder = (ViewHolder) convertView.getTag();

        }

        holder.textViewCountryName.setText(country.getCountryName());
        holder.textViewCountryPrefix.setText(country.getCountryPrefix());


        return convertView;
    }


}
