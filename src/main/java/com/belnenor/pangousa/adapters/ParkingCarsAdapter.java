/*
 * Lists cars with each one's parking state and lets a text query narrow the rows by car number.
 * The constructor fills shownCars once, getView formats the label and status for each shown car,
 * and filter rebuilds shownCars and asks the view to redraw.
 */
package com.belnenor.pangousa.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.CarStatus;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Cars with their parking state. `carsStatusArrayList` is the full set, and `shownCars` is the
 * filtered subset that getCount and getItem read.
 */
public class ParkingCarsAdapter extends BaseAdapter {


    Context context;
    ArrayList<CarStatus> carsStatusArrayList;
    private ArrayList<CarStatus> shownCars;
    private LayoutInflater mInflater;

    public ParkingCarsAdapter(Context context,
                              ArrayList<CarStatus> carsStatusArrayList) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.carsStatusArrayList = carsStatusArrayList;
        this.shownCars = new ArrayList<CarStatus>();
        // Copying keeps the caller's list intact when filter clears shownCars.
        this.shownCars.addAll(carsStatusArrayList);

    }


    public static class ViewHolder {
        TextView textViewcarNumber;
        TextView textViewIsParkingOrNot;
        ImageView imageViewStar;

    }


    @Override
    public int getCount() {
        return shownCars == null ? 0 : shownCars.size();
    }

    @Override
    public Object getItem(int position) {
        return shownCars.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CarStatus carStatus = (CarStatus) getItem(position);

        ViewHolder holder;

        // Only fresh views inflate and look up their TextViews; recycled ones get the holder back
        // from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_car_name,
                    null);
            holder = new ViewHolder();

            holder.textViewcarNumber = (TextView) convertView.findViewById(R.id.TextViewcarNumber);
            holder.textViewIsParkingOrNot = (TextView) convertView.findViewById(R.id.text_parking_active_or_not);

            convertView.setTag(holder);


        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // With no nickname the row shows just the car number. Otherwise it shows the nickname,
        // then the number in brackets, so 'Work' and '123' show 'Work (123)'. A null or empty
        // nickname both count as none.
        if(TextUtils.isEmpty(carStatus.getNickName())){
            holder.textViewcarNumber.setText(carStatus.getCar_no());
        }
        else {
            holder.textViewcarNumber.setText(new StringBuilder()
                    .append(carStatus.getNickName()).append(" (").append(carStatus.getCar_no()).append(")").toString());
        }

        // Both branches set the text, so a recycled row never keeps the previous car's status.
        if (carStatus.isParked()) {
            holder.textViewIsParkingOrNot.setText(context.getResources().getString(R.string.parking_active));
        } else {
            holder.textViewIsParkingOrNot.setText(context.getResources().getString(R.string.parking_not_active));
        }



        return convertView;
    }

    /**
     * Matches only the car number, not the nickname, lowercasing both sides with the default
     * locale. Each call filters the full list again, and an empty query brings back every car.
     * charText must be non-null.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        shownCars.clear();
        if (charText.length() == 0) {
            shownCars.addAll(carsStatusArrayList);
        } else {
            for (CarStatus p : carsStatusArrayList) {
                if (p.getCar_no().toLowerCase(Locale.getDefault())
                        .contains(charText)) {
                    shownCars.add(p);
                }
            }
        }
        notifyDataSetChanged();
    }
}
