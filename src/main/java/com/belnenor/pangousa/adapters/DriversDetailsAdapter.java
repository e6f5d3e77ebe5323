/*
 * Shows one row per driver with the full name and phone number, reading straight from the list
 * given to the constructor. getView recycles row views through a ViewHolder held in each view's
 * tag.
 */
package com.belnenor.pangousa.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.DriverInformation;

import java.util.ArrayList;

public class DriversDetailsAdapter extends BaseAdapter {


    Context context;
    private ArrayList<DriverInformation> driversDetailsArrayList;

    private LayoutInflater mInflater;

    public DriversDetailsAdapter(Context context, ArrayList<DriverInformation> driversDetailsArrayList) {

        this.context = context;
        this.driversDetailsArrayList = driversDetailsArrayList;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static class ViewHolder {
        TextView textViewDriverDetailsName;
        TextView textViewDriverDetailsPhone;

    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view shows no rows.
        return  driversDetailsArrayList == null ? 0 :  driversDetailsArrayList.size();
    }

    @Override
    public Object getItem(int position) {

        return driversDetailsArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DriverInformation driverInformation = (DriverInformation) getItem(position);

        ViewHolder holder;

        // A row is inflated and its two TextViews are looked up only the first time. Recycled rows
        // reuse the lookups stored in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_item_drivers_details_list_view, null);
            holder = new ViewHolder();

            holder.textViewDriverDetailsName = (TextView) convertView.findViewById(R.id.text_view_driver_details_namme);

            holder.textViewDriverDetailsPhone = (TextView) convertView.findViewById(R.id.text_view_driver_details_phone);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        // The name is first and last name joined by one space, so 'X' and 'Y' give 'X Y'. The
        // phone line joins prefix and number the same way.
        holder.textViewDriverDetailsName.setText(driverInformation.getFirstName() + " " + driverInformation.getLastName());

        holder.textViewDriverDetailsPhone.setText(driverInformation.getPrefix() + " " + driverInformation.getPhone());

        return convertView;
    }

}
