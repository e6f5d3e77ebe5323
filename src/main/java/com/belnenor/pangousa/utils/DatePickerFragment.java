/*
 * A dialog fragment whose values array both seeds the date picker and takes the picked date, which
 * is also written to the button if one was set. The constructor fills values with the departure
 * default, so setFromArrival(true) has to come before the dialog is shown for it to start on
 * today. getDateValues returns the live array, which is replaced on every pick or reset.
 */
package com.belnenor.pangousa.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.DatePicker;

import com.actionbarsherlock.app.SherlockDialogFragment;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * Picks an arrival or departure date, keeps it as {year, month 1-12, day} and shows it on the
 * button in the short date style.
 */
public class DatePickerFragment extends SherlockDialogFragment implements DatePickerDialog.OnDateSetListener {
	private Button button;
	/**
	 * Holds {year, month 1-12, day}; the constructor fills it, so it is never null.
	 */
	private int[] values;

	public DatePickerFragment() {
		setFromArrival(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// DatePickerDialog counts months from 0.
		return new DatePickerDialog(getActivity(), this, values[0], values[1] - 1, values[2]);
	}

	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Month is stored from 1: picking March gives monthOfYear 2, stored as 3.
		values = new int[] { year, monthOfYear + 1, dayOfMonth };
		// A picker the framework re-created has no button (it was a view of the old screen).
		if (button != null)
			button.setText(DateTimeFormat.shortDate().withLocale(null).print(new LocalDate(year, monthOfYear + 1, dayOfMonth)));
	}

	public void setButton(Button button) {
		this.button = button;
	}

	/**
	 * Also resets the values to the default date: today for arrival, the date three hours from
	 * now for departure, as the map's defaults are.
	 */
	public void setFromArrival(boolean isFromArrival) {
		DateTime d = isFromArrival ? DateTime.now() : DateTime.now().plusHours(3);
		values = new int[] { d.getYear(), d.getMonthOfYear(), d.getDayOfMonth() };
	}

	public int[] getDateValues() {
		return values;
	}
}
