package com.belnenor.pangousa.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.belnenor.pangousa.R;

/**
 * type must be set with setDialogType before the fragment is attached. It is kept in the
 * arguments too, so a fragment recreated by the system has it again.
 */
public class PangoDialogFragment extends DialogFragment {

	// Use this instance of the interface to deliver action events
	private NoticeDialogListener mListener;

	/* The activity that creates an instance of this dialog fragment 
	 * must implement this interface in order to receive event callbacks. 
	 * Each method passes the DialogFragment in case the host needs to 
	 * query it.*/
	public interface NoticeDialogListener {
		public void onDialogPositiveClick (DialogFragment dialog, DialogType type, Object additionalData);		
		public void onDialogNegativeClick (DialogFragment dialog, DialogType type);
	}

	public enum DialogType { ENABLE_GPS, PROGRESS_DIALOG, LEAVE_APPLICATION };

	private String dialogMsg;
	private String positiveButtonText;
	private String negativeButtonText;
	private DialogType type;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (getArguments() != null)
			type = (DialogType) getArguments().getSerializable("type");

		// Progress dialogs skip the cast so any activity can host them. Every other type,
		// including a null type, requires the host activity to implement NoticeDialogListener, or
		// attaching throws.
		if ( type != DialogType.PROGRESS_DIALOG ) 
		{
			// Verify that the host activity implements the callback interface
			try {
				// Instantiate the NoticeDialogListener so we can send events to the host
				mListener = (NoticeDialogListener) activity;
			}
			catch (ClassCastException e) {
				// The activity doesn't implement the interface, throw exception
				throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Create new Dialog based on the passed dialog type.
		Dialog dialog = null;
		// A null type yields a null dialog.
		if (type != null) {
			switch(type){
			case ENABLE_GPS:
				dialog = createEnableGPSdialog();
				break;
			case PROGRESS_DIALOG:
				dialog = createProgressDialog();
				break;
			case LEAVE_APPLICATION:
				dialog = createLeaveApplicationDialog();
				break;
			}

		}

		return dialog;
	}

	private Dialog createLeaveApplicationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.dialog_leave_application_title)
		.setMessage(R.string.dialog_leave_application_msg);

		builder.setPositiveButton(R.string.dialog_leave_application_positive_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Send the positive button event back to the host activity
				mListener.onDialogPositiveClick(PangoDialogFragment.this, getDialogType(), null);
			}
		})
		.setNegativeButton(R.string.dialog_leave_application_negative_button, new DialogInterface.OnClickListener() {
			// Cancelling here does not notify the host, unlike the GPS dialog.
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		return builder.create();
	}


	private Dialog createProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		// Not cancelable, and the key listener below also swallows Back, so only code can close
		// this dialog.
		dialog.setCancelable(false);
		dialog.setMessage(getActivity().getResources().getString(R.string.progress_dialog_msg));

		DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
			public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true; // Consumed key press event
				} else {
					return false; // didn't consume key press event
				}
			}
		};

		dialog.setOnKeyListener(keyListener);

		return dialog;
	}

	private Dialog createEnableGPSdialog() {
		Resources resources = getActivity().getResources();
		dialogMsg = resources.getString(R.string.dialog_gps_enable_msg);
		positiveButtonText = resources.getString(R.string.dialog_positive_button);
		negativeButtonText = resources.getString(R.string.dialog_negetive_button);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Not cancelable, so the user has to pick one of the two buttons, and the host always
		// hears which. The fragment's own flag is set too, since it overrides the dialog's.
		setCancelable(false);
		builder.setCancelable(false).setMessage(dialogMsg)
		.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Send the positive button event back to the host activity
				mListener.onDialogPositiveClick(PangoDialogFragment.this, getDialogType(), null);
			}
		})
		.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The dialog is cancelled before the host is told, so the host sees it already
				// closing.
				PangoDialogFragment.this.getDialog().cancel();
				// Send the negative button event back to the host activity
				mListener.onDialogNegativeClick(PangoDialogFragment.this, getDialogType());
			}
		});

		return builder.create();
	}

	public DialogType getDialogType() {
		return type;
	}

	public void setDialogType(DialogType type) {
		this.type = type;
		Bundle arguments = new Bundle();
		arguments.putSerializable("type", type);
		setArguments(arguments);
	}
}
