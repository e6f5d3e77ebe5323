/*
 * Lists states with their full and short names, reading rows from the list given to the
 * constructor and recycling row views through a ViewHolder kept in each view's tag.
 */
package com.belnenor.pangousa.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.State;

import java.util.ArrayList;

public class StatesAdapter extends BaseAdapter {


    ArrayList<State> states;

    private LayoutInflater mInflater;

    public StatesAdapter(Context context, ArrayList<State> states) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.states = states;

    }


    public static class ViewHolder {
        TextView textViewStateName;
        TextView textViewStateShortName;
    }


    @Override
    public int getCount() {
        // A null list gives zero rows.
        return states == null ? 0 : states.size();
    }

    @Override
    public Object getItem(int position) {
        return states.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        State state = (State) getItem(position);

        ViewHolder holder;

        // Inflation and both TextView lookups happen once per new view; recycled views reuse the
        // holder.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_state,
                    null);
            holder = new ViewHolder();

            holder.textViewStateName = (TextView) convertView.findViewById(R.id.TextViewStateName);
            holder.textViewStateShortName = (TextView) convertView.findViewById(R.id.TextViewStateShortName);


            convertView.setTag(holder);


        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        // Both fields are set on every call, so a recycled row shows only the current state's
        // text.
        holder.textViewStateName.setText(state.getStateName());
        holder.textViewStateShortName.setText(state.getStateShortName());


        return convertView;
    }


}
