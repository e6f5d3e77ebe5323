/*
 * Lets the user pick a parking duration as hours plus minutes from a fixed list of allowed minute
 * totals, or tick a maximum box that makes the duration 0. The constructor builds that list and
 * puts it with the limits into the fragment arguments, where onCreate reads them back.
 * onCreateDialog builds both pickers, refreshMinutes refills the minutes picker whenever the hour
 * changes, and getDuration reads the two pickers once they exist.
 */
package com.belnenor.pangousa.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.belnenor.pangousa.R;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

public class PretimePickerDialog extends SherlockDialogFragment implements CompoundButton.OnCheckedChangeListener {
    private View.OnClickListener listener;
    private boolean isMaximumAllowed ;
    private int parkingLimitMin, parkingLimit;
    private int parkingLimitStep ;
    /**
     * Allowed durations in minutes, in ascending order; its last entry sets the top value of the
     * hours picker.
     */
    private List<Integer> values = new ArrayList<Integer>();
    /**
     * Minute labels for the hour now shown; getDuration parses the picked label back into a
     * number.
     */
    private String[] minutesValues;
    private View parking_pretime_container, selectMaximumContainer, line, cancelbutton;
    private NumberPicker hoursPicker, minutesPicker;
    private CheckBox selectMaximum;

    /**
     * The framework re-creates the dialog with this constructor; onCreate takes the settings back
     * from the arguments.
     */
    public PretimePickerDialog() {
    }

    public PretimePickerDialog(int parkingLimit, int parkingLimitStep, int parkingLimitMin, boolean isMaximumAllowed) {
        this.isMaximumAllowed = isMaximumAllowed;
        this.parkingLimit = parkingLimit;
        this.parkingLimitMin = parkingLimitMin;
        // A step of 0 becomes 1, since the loop below adds the step each round and would never end
        // otherwise.
        this.parkingLimitStep = (parkingLimitStep == 0 ? 1 : parkingLimitStep);

        // The minimum comes first, followed by every multiple of the step up to the limit that is
        // above the minimum. With limit 120, step 15 and minimum 20 this gives 20, 30, 45, 60, 75,
        // 90, 105, 120.
        values.add(parkingLimitMin);
        for (int i = 0; i <= this.parkingLimit; i += this.parkingLimitStep) {
            if (i > parkingLimitMin)
            values.add(i);
        }

        // Only the finished list goes into the arguments, not the step, since onCreate needs just
        // the list and the limits.
        Bundle arguments = new Bundle();
        arguments.putInt("parkingLimit", this.parkingLimit);
        arguments.putInt("parkingLimitMin", this.parkingLimitMin);
        arguments.putBoolean("isMaximumAllowed", this.isMaximumAllowed);
        arguments.putIntegerArrayList("values", (ArrayList<Integer>) values);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parkingLimit = getArguments().getInt("parkingLimit");
        parkingLimitMin = getArguments().getInt("parkingLimitMin");
        isMaximumAllowed = getArguments().getBoolean("isMaximumAllowed");
        values = getArguments().getIntegerArrayList("values");
    }
    
    public void setPositiveListener(View.OnClickListener listener) {
        this.listener = listener;
    }
    
    /**
     * Returns 0 when maximum is ticked, else hours times 60 plus the label at the minutes index:
     * hour 1 with labels 0, 15, 30, 45 and index 2 gives 60 + 30 = 90. Needs onCreateDialog to
     * have run first, since the pickers are set there.
     */
    public int getDuration() {
        return selectMaximum.isChecked() ? 0 :  hoursPicker.getValue() * 60 + Integer.parseInt(minutesValues[minutesPicker.getValue()]); 
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_pretime_picker, null);
        
        selectMaximum = (CheckBox) v.findViewById(R.id.selectMaximum);
        selectMaximumContainer = v.findViewById(R.id.selectMaxContainer);
        selectMaximum.setOnCheckedChangeListener(this);
        
        if (!isMaximumAllowed) {
            selectMaximum.setVisibility(View.GONE);
            v.findViewById(R.id.selectMaximumText).setVisibility(View.GONE);
        }

        ((TextView) v.findViewById(R.id.titleParking)).setText(getResources().getString(R.string.choose_time));
        parking_pretime_container = v.findViewById(R.id.parking_pretime_container);
        line = v.findViewById(R.id.line);
        cancelbutton = v.findViewById(R.id.dialog_cancel_button);

        hoursPicker = (NumberPicker) v.findViewById(R.id.numberPickerHours);
        // Hours run from the minimum's hour to the last allowed value's hour; with minimum 20 and
        // last value 120 that is 0 to 2.
        hoursPicker.setMinValue(parkingLimitMin / 60);
        hoursPicker.setMaxValue(values.get(values.size() -1)/ 60);
        hoursPicker.setValue(hoursPicker.getMinValue());
        hoursPicker.setFocusable(true);
        hoursPicker.setFocusableInTouchMode(true);

        minutesPicker = (NumberPicker) v.findViewById(R.id.numberPickerMinutes);
        minutesPicker.setFocusable(true);
        minutesPicker.setFocusableInTouchMode(true);
        // Fills the minutes for the starting hour, which is the hours picker's first value.
        refreshMinutes(parkingLimitMin / 60 );

        hoursPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                refreshMinutes(newVal);
            }
        });

        v.findViewById(R.id.dialog_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PretimePickerDialog.this.dismiss();
            }
        });

        v.findViewById(R.id.dialog_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs only while the picker area is visible, and before dismiss, so
                // it can still read getDuration; refreshMinutes hides that area when an hour has
                // no allowed minutes.
                if (listener != null && parking_pretime_container.getVisibility() == View.VISIBLE)
                    listener.onClick(v);

                PretimePickerDialog.this.dismiss();
            }
        });

        return builder.setView(v).create();
    }

    /**
     * Keeps the allowed values that fall inside the given hour, capped at the limit, and shows
     * their minute part. With the list above, hour 0 spans 0 to 59 and shows 20, 30, 45, while
     * hour 2 spans 120 to 120 and shows 0.
     */
    private void refreshMinutes(int hours) {
        int start =  hours*60 ;
        int end =  Math.min(parkingLimit, ((hours+1)*60)-1);

        List<String> steps = new ArrayList<String>();
        for (Integer i : values)
            if (i >= start && i <= end) {
               steps.add("" + i%60);
            }
        // No value falls in this hour, as when a minimum of 150 sits above a limit of 120: the
        // choice area and cancel button are hidden, so OK only closes the dialog.
        if (steps.size() == 0) {
            selectMaximumContainer.setVisibility(View.GONE);
            parking_pretime_container.setVisibility(View.INVISIBLE);
            line.setBackgroundColor(Color.TRANSPARENT);
            cancelbutton.setVisibility(View.GONE);
        } else {
            minutesValues = steps.toArray(new String[0]);
            // The range is cut to one entry before the labels are swapped, so the picker never
            // points past a shorter new label array; the old index is then kept, clamped to the
            // new last index, so index 3 on a list of two becomes 1.
            int oldValue = minutesPicker.getValue();
            minutesPicker.setValue(0);
            minutesPicker.setMaxValue(0);
            minutesPicker.setDisplayedValues(minutesValues);
            minutesPicker.setMaxValue(minutesValues.length -1);
            minutesPicker.setValue(Math.min(minutesValues.length -1, oldValue));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ticking maximum locks both pickers; getDuration ignores them then and returns 0.
        hoursPicker.setEnabled(!isChecked);
        minutesPicker.setEnabled(!isChecked);
    }
}
