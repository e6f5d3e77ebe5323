/*
 * Backs a list of cities whose visible rows can be narrowed by a text query. The constructor
 * copies every city into the shown list, and getCount, getItem and getView read only that list.
 * filter rebuilds the shown list from the full list and tells the attached view to redraw.
 */
package com.belnenor.pangousa.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.City;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for a city list. `cities` keeps the full set, and `shownCities` holds the subset currently
 * shown, which `filter` rebuilds.
 */
public class CitiesAdapter extends BaseAdapter {
	

    Context context;
    ArrayList<City> cities;
   
    private ArrayList<City> shownCities;

    private LayoutInflater mInflater;

    public CitiesAdapter(Context context, ArrayList<City> cities) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cities = cities;
        // The shown list is a separate list, so clearing it in filter never empties the caller's
        // cities list.
        this.shownCities = new ArrayList<City>();
        this.shownCities.addAll(cities);
        
        
        
    }


	public	static class ViewHolder {
		TextView textViewCityName;
	}


    @Override
    public int getCount() {
        return shownCities == null ? 0 : shownCities.size();
    }

    @Override
    public Object getItem(int position) {
        return shownCities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    
        City city = (City) getItem(position);

        ViewHolder holder;

        // Row views are recycled. A new one is inflated only when none is passed in, and its
        // TextView is kept in a ViewHolder tag so reused rows skip the lookup.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_city_name,
                    null);
            holder = new ViewHolder();

			holder.textViewCityName = (TextView) convertView.findViewById(R.id.TextViewCityName);

            convertView.setTag(holder);



        } else {
            holder = (ViewHolder) convertView.getTag();

        }

		holder.textViewCityName.setText(city.name);
        
        
        return convertView;
    }

    /**
     * Does a case-insensitive substring match against the full list, so each call starts over
     * rather than narrowing the last result. For example 'an' keeps any city whose lowercased name
     * contains 'an', and an empty query restores every city. charText must be non-null, since
     * toLowerCase is called on it.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        shownCities.clear();
        if (charText.length() == 0) {
        	shownCities.addAll(cities);
        } 
        else {
            for (City c : cities) {
                if (c.name.toLowerCase(Locale.getDefault()).contains(charText) ) {                	
                	shownCities.add(c);
                }
            }
        }
        // Without this the list view would keep showing the old rows and count.
        notifyDataSetChanged();
    }
}
