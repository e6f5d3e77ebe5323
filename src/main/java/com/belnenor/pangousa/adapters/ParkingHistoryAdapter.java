/*
 * Shows parking sessions split into an active section and a history section, each headed by a
 * label row. The constructor inserts null entries into the given list to mark the labels and
 * records their positions. getItemViewType compares a position with those indexes. getView uses
 * that type to hide session-only views, pick the background, and fill in either a label string or
 * the session's car, price and times.
 */
package com.belnenor.pangousa.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.ParkingHistory;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ParkingHistoryAdapter extends BaseAdapter {

	
	private ArrayList<ParkingHistory> parkingsHistory;
	private LayoutInflater mInflater;
	
	private Resources resources;
	/**
	 * A null locale makes Joda use the default locale when printing, in its short date-time style.
	 */
	private DateTimeFormatter dtfWithLocale = DateTimeFormat.shortDateTime().withLocale(null);
	/**
	 * Prints up to two decimals with no trailing zeros: 4.0 prints '4' and 3.456 prints '3.46'.
	 */
	private final static NumberFormat feeFormatter = new DecimalFormat("#.##");
	private static final int TYPE_LABEL_ACTIVE = 1;
	private static final int TYPE_LABEL_HISTORY = 2;
	private static final int TYPE_ITEM = 3;
	
	/**
	 * Both indexes stay -1 when a section has no label, and no position can equal -1.
	 */
	private int activeLabelIndex = -1;
	private int historyLabelIndex = -1;
	
	
	public ParkingHistoryAdapter(Context context, ArrayList<ParkingHistory> parkingsHistory) {
		
		this.resources = context.getResources();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The list is kept and changed in place, so the caller's list also gains the null label
		// entries.
		this.parkingsHistory = parkingsHistory;

		// The active label is only added when the first entry is parked, so parked sessions are
		// expected at the front of the list.
		if (parkingsHistory.size() > 0) {

			// If we have active first item is active.
			if (parkingsHistory.get(0).isParked()) {
				// Add 'active' label
				parkingsHistory.add(0, null);
				activeLabelIndex = 0;
			}

			// Add 'history' label
			for (int i = 0; i < parkingsHistory.size(); i++) {
				// Skips the active label inserted at 0.
				if (parkingsHistory.get(i) == null) {
					continue;
				}

				// The label goes before the first non-parked session. Example: [parked A, parked
				// B, ended C] becomes [null, A, B, C] after the active label; C is then found at
				// 3, giving [null, A, B, null, C] with historyLabelIndex 3. The break is needed
				// because the shifted session now sits at i+1 and would otherwise trigger another
				// insert.
				if (!parkingsHistory.get(i).isParked()) {
					parkingsHistory.add(i, null);
					historyLabelIndex = i;
					break;
				}
			}

		}
	}
	
	
	public static class ViewHolder {
		TextView textViewcarNumber;
		TextView textViewPrice;
		TextView textViewDurationParking;
		TextView activeLabel;
		ImageView imageViewCar;
		ImageView imageViewArrow;
	}
	
	@Override
	public int getItemViewType(int position) {

		if (position == activeLabelIndex) {
			return TYPE_LABEL_ACTIVE;
		}
		if (position == historyLabelIndex) {
			return TYPE_LABEL_HISTORY;
		}
		return TYPE_ITEM;
	}
	
	

	@Override
	public int getCount() {
		return parkingsHistory==null?0: parkingsHistory.size();
	}

	@Override
	public Object getItem(int position) {
		return parkingsHistory.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// This is null for label rows, so it is only read in the TYPE_ITEM branch.
		ParkingHistory parkingHistory = (ParkingHistory) getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_parking_history, null);
			holder = new ViewHolder();
			holder.textViewcarNumber = (TextView) convertView.findViewById(R.id.textView_carID);
			holder.textViewPrice = (TextView) convertView.findViewById(R.id.TextViewPrice);
			holder.textViewDurationParking = (TextView) convertView.findViewById(R.id.textView_duration_parking);
			holder.activeLabel = (TextView) convertView.findViewById(R.id.active_label);
			holder.imageViewCar = (ImageView) convertView.findViewById(R.id.imageViewCar);
			holder.imageViewArrow = (ImageView) convertView.findViewById(R.id.imageViewArrow);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		boolean isItem = getItemViewType(position) == TYPE_ITEM;
		
		// Visibility is reset on every call because rows are recycled between labels and sessions.
		holder.textViewPrice.setVisibility(isItem ? View.VISIBLE : View.GONE);
		holder.textViewDurationParking.setVisibility(isItem ? View.VISIBLE : View.GONE);
		holder.activeLabel.setVisibility(isItem ? View.VISIBLE : View.GONE);
		holder.imageViewCar.setVisibility(isItem ? View.VISIBLE : View.GONE);
		holder.imageViewArrow.setVisibility(isItem ? View.VISIBLE : View.GONE);
		
		// Items get the selector background, labels a plain color
		if (isItem) {convertView.setBackgroundResource(R.drawable.list_view_item_selector);}
		else {convertView.setBackgroundColor(resources.getColor(R.color.Wheat));}

		
		switch (getItemViewType(position)) {
		case TYPE_LABEL_ACTIVE:
			holder.textViewcarNumber.setText(resources.getString(R.string.active_session));
			break;
		case TYPE_LABEL_HISTORY:
			holder.textViewcarNumber.setText(resources.getString(R.string.inactive_session));
			break;
		case TYPE_ITEM:
			// First - show carNumber
			holder.textViewcarNumber.setText(parkingHistory.getCarId());
			if(TextUtils.isEmpty(parkingHistory.getNickName())){
				holder.textViewcarNumber.setText(parkingHistory.getCarId());
			}
			else {
				holder.textViewcarNumber.setText(parkingHistory.getCarId());
				holder.textViewcarNumber.setText(parkingHistory.getNickName()+	" ("+parkingHistory.getCarId()+")");
			}
			// Second - price
			holder.textViewPrice.setText(parkingHistory.getCurrencySymbol() + feeFormatter.format(parkingHistory.getCharge() + parkingHistory.getConvenienceFee()));
			
			// Third - duration
			long startParking = Long.parseLong(parkingHistory.getParkingStartTime()), stopParking = Long.parseLong(parkingHistory.getParkingEndTime()); 
			DateTime dateTimeStartParking = new DateTime(startParking, DateTimeZone.getDefault());
			DateTime dateTimeStopParking = new DateTime(stopParking, DateTimeZone.getDefault());
			// Active sessions show only the start; ended ones show 'start - end', both in the
			// default time zone.
			holder.textViewDurationParking.setText(dtfWithLocale.print(dateTimeStartParking) + (parkingHistory.isParked() ? "" : " - "+ dtfWithLocale.print(dateTimeStopParking)));
			
			// Fourth - show Active label

			holder.activeLabel.setVisibility(parkingHistory.isParked() ?  View.VISIBLE : View.GONE );


			break;
		default:
			break;
		}
		
		// Label rows are disabled; only session rows stay enabled.
		convertView.setEnabled(isItem ? true : false);
		return convertView;
	}

}
