/*
 * Builds a list of time choices from SysInfo. The row count is valetParkingStepsCount, and the row
 * at position n shows n+1 times valetParkingStepsInterval.
 */
package com.belnenor.pangousa.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.SysInfo;

public class ValetGetMyCarAdapter extends BaseAdapter {


    Context context;
    private SysInfo sysInfo;
    private LayoutInflater mInflater;

    public ValetGetMyCarAdapter(Context context, SysInfo sysInfo) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.sysInfo = sysInfo;

    }


    public static class ViewHolder {
        TextView textViewHour;
    }


    @Override
    public int getCount() {

        // The row count comes straight from valetParkingStepsCount; sysInfo must be non-null.
        return sysInfo.valetParkingStepsCount == 0 ? 0 : sysInfo.valetParkingStepsCount;
    }

    @Override
    public Object getItem(int position) {


        // Returns the same value for every position: the step count plus one, so 4 steps give 5.
        return sysInfo.valetParkingStepsCount + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        ViewHolder holder;

        // Inflates only when no recycled view is passed in.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_valet_get_my_car,
                    null);
            holder = new ViewHolder();

            holder.textViewHour = (TextView) convertView.findViewById(R.id.TextViewValet);

            convertView.setTag(holder);


        } else {
            holder = (ViewHolder) convertView.getTag();

        }


        // Row values are whole multiples of the interval, so an interval of 15 gives 15, 30 and 45
        // for positions 0, 1 and 2.
        holder.textViewHour.setText(String.valueOf((position + 1) * sysInfo.valetParkingStepsInterval));


        return convertView;
    }


}
