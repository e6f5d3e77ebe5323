/*
 * Lists parking zones, each with a name and an icon chosen by parking type, and narrows the rows
 * by name through filter. The constructor fills shownZones from zones, getView picks each row's
 * icon from the zone's parkingType string, and filter rebuilds shownZones and asks the view to
 * redraw.
 */
package com.belnenor.pangousa.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.Zone;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Zones with a type icon. `zones` is the full set, and `shownZones` is the filtered subset that
 * getCount and getItem read.
 */
public class ZonesAdapter extends BaseAdapter {


    Context context;
    ArrayList<Zone> zones;
    private ArrayList<Zone> shownZones;
    private LayoutInflater mInflater;

    public ZonesAdapter(Context context, ArrayList<Zone> zones) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.zones = zones;

        this.shownZones = new ArrayList<Zone>();

        // A null zones list leaves shownZones empty instead of failing here.
        if (zones != null) {
            for (Zone z : zones) {
                shownZones.add(z);
            }
        }
    }


    public static class ViewHolder {
        TextView textViewZone;
        ImageView imageViewZoneIcon;
    }


    @Override
    public int getCount() {
        return shownZones == null ? 0 : shownZones.size();
    }

    @Override
    public Object getItem(int position) {
        return shownZones.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        Zone zone = (Zone) getItem(position);

        ViewHolder holder;

        // New views are inflated and their child views looked up once; recycled views reuse the
        // holder from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_zone_name,
                    null);
            holder = new ViewHolder();

            holder.textViewZone = (TextView) convertView.findViewById(R.id.TextViewZoneName);
            holder.imageViewZoneIcon = (ImageView) convertView.findViewById(R.id.ImageView_zoneIcon);

            convertView.setTag(holder);


        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        holder.textViewZone.setText(zone.name);
        // parkingType must be non-null, since equals is called on it. ON_STREET and PRETIME share
        // one icon. Any other type sets no image, so the view keeps the icon it already had.
        if (zone.parkingType.equals("ON_STREET")) {
            holder.imageViewZoneIcon.setImageResource(R.drawable.ic_onstreet_in_adapter);
        } else if (zone.parkingType.equals("OFF_STREET")) {
            holder.imageViewZoneIcon.setImageResource(R.drawable.dialog_ic_zone);
        } else if (zone.parkingType.equals("VALET")) {
            holder.imageViewZoneIcon.setImageResource(R.drawable.icon_valet);
        } else if (zone.parkingType.equals("PRETIME")) {


            holder.imageViewZoneIcon.setImageResource(R.drawable.ic_onstreet_in_adapter);

        }

        return convertView;
    }

    /**
     * Does a case-insensitive substring match on the zone name using the default locale. Each call
     * starts from the full list, and an empty query restores every zone.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        shownZones.clear();
        if (charText.length() == 0) {
            shownZones.addAll(zones);
        } else {
            for (Zone z : zones) {
                if (z.name.toLowerCase(Locale.getDefault()).contains(charText)) {
                    shownZones.add(z);
                }
            }
        }
        // Tells the list view to reread the count and rows after shownZones changes.
        notifyDataSetChanged();
    }
}
