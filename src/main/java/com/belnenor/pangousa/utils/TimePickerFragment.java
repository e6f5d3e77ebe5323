package com.belnenor.pangousa.utils;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.Calendar;

import org.joda.time.DateTime;

/**
 * Picks an arrival or departure time, keeps it as {hour, minute} and shows it on the button.
 */
public class TimePickerFragment extends SherlockDialogFragment implements TimePickerDialog.OnTimeSetListener {
    private Button button;
	private boolean isFromArrival;
	private int [] values;
	
	public TimePickerFragment(){
		// Both slots stay 0 until a time is picked.
		this.values = new int[2];
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        
        TimePickerDialog dialog;
        // For example, at 22:40 departure opens at 01:40 while arrival opens at 22:40.
        if (isFromArrival)
        	dialog = new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        else
        	// Departure defaults to three hours later, wrapping past midnight
        	dialog = new TimePickerDialog(getActivity(), this, (hour+3) % 24, minute, DateFormat.is24HourFormat(getActivity()));
        

        // Create a new instance of TimePickerDialog and return it
        return dialog;
    }

    
    
    /**
     * This writes into whatever array setTimeValues last gave, which needs at least two slots. A
     * picker the framework re-created has no button (it was a view of the old screen), so only the
     * values take the time.
     */
    public void onTimeSet(TimePicker view, int hour, int min) {
    	values[0] = hour;
    	values[1] = min;
    	
        // Show the chosen time on the button
        DateTime d = new DateTime();
        // The date and seconds come from now, but only hour and minute reach the "HH:mm" text.
        d = d.hourOfDay().setCopy(hour);
        d = d.minuteOfHour().setCopy(min);
        
        if (button != null)
            button.setText(d.toString("HH:mm"));
    }

	public Button getButton() {
		return button;
	}

	public void setButton(Button button) {
		this.button = button;
	}

	/**
	 * @return the isFromArrival
	 */
	public boolean isFromArrival() {
		return isFromArrival;
	}

	/**
	 * @param isFromArrival the isFromArrival to set
	 */
	public void setFromArrival(boolean isFromArrival) {
		this.isFromArrival = isFromArrival;
	}

	/**
	 * @return the values
	 */
	public int[] getTimeValues() {
		return values;
	}

	/**
	 * @param values the values to set
	 */
	public void setTimeValues(int []values) {
		// Stored by reference, so onTimeSet writes into the caller's array.
		this.values = values;
	}
}
