/*
 * Lists vehicles by display name from the list given to the constructor, recycling row views
 * through a ViewHolder stored in each view's tag.
 */
package com.belnenor.pangousa.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.CarStatus;

import java.util.ArrayList;

public class VehiclesDetailsAdapter extends BaseAdapter {


    Context context;
    private ArrayList<CarStatus> vehiclesDetailsArrayList;

    private LayoutInflater mInflater;

    public VehiclesDetailsAdapter(Context context, ArrayList<CarStatus> vehiclesDetailsArrayList) {

        this.context = context;
        this.vehiclesDetailsArrayList = vehiclesDetailsArrayList;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static class ViewHolder {
        TextView text_view_vehicle_id;

    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return  vehiclesDetailsArrayList== null ? 0 :  vehiclesDetailsArrayList.size();
    }

    @Override
    public Object getItem(int position) {

        // The position indexes the list directly; no filtering applies here.
        return vehiclesDetailsArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CarStatus carStatus = (CarStatus) getItem(position);

        ViewHolder holder;

        // The row layout is inflated and its TextView found only for new views; recycled ones take
        // the holder from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_item_vehicles_details_list_view, null);
            holder = new ViewHolder();

            holder.text_view_vehicle_id = (TextView) convertView.findViewById(R.id.text_view_vehicle_id);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        // A null or empty nickname shows the car number alone. Otherwise the nickname comes first
        // with the number in brackets, so 'Van' and '123' show 'Van (123)'.
        if(TextUtils.isEmpty(carStatus.getNickName())){
            holder.text_view_vehicle_id.setText(carStatus.getCar_no());
        }
        else {
            holder.text_view_vehicle_id.setText(new StringBuilder()
                    .append(carStatus.getNickName()).append(" (").append(carStatus.getCar_no()).append(")").toString());
        }

        return convertView;
    }


}
