/*
 * Lists barriers as single text rows, each built from the description and name of an entry in the
 * list passed to the constructor. Recycled row views hold their TextView in a ViewHolder tag.
 */
package com.belnenor.pangousa.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.Barrier;

import java.util.ArrayList;

public class GatesAdapter extends BaseAdapter {


    ArrayList<Barrier> barriers;

    private LayoutInflater mInflater;

    public GatesAdapter(Context context, ArrayList<Barrier> barriers) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.barriers = barriers;

    }


    public static class ViewHolder {
        TextView textViewBarrier;
    }


    @Override
    public int getCount() {
        // A null list yields zero rows.
        return barriers == null ? 0 : barriers.size();
    }

    @Override
    public Object getItem(int position) {
        return barriers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        Barrier barrier = (Barrier) getItem(position);

        ViewHolder holder;

        // Inflates and looks up the TextView only when no recycled view is supplied; otherwise it
        // reuses the holder stored in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_barrier_name,
                    null);
            holder = new ViewHolder();

            holder.textViewBarrier = (TextView) convertView.findViewById(R.id.TextViewBarrierName);


            convertView.setTag(holder);


        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        // The text is the description, a comma and space, then the name, so description 'North'
        // and name 'G1' show 'North, G1'.
        holder.textViewBarrier.setText(new StringBuilder().append(barrier.getDescription()).append(", ").append(barrier.getName()).toString());
        return convertView;
    }


}
