/*
 * Shows an error dialog for a RestError and decides where the user goes after pressing its single
 * button. handlePangoRestError stores the close flag and whether the error is the invalid phone
 * serial case, which also logs out at once, then picks the resource-id or the text dialog. The
 * button listeners read these fields when clicked, so they reflect the most recent call on this
 * handler.
 */
package com.belnenor.pangousa.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.NewRegistrationActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.SplashActivity;
import com.belnenor.pangousa.models.RestError;

public class RestErrorHandler {

	private Activity activity;
	private boolean closeAppAfterDialogMsg;
	
	private boolean isInvalidPhoneSerialNumberErr;

	public static final int ERR_CAR_ALREADY_PARKED = 233;
	public static final int ERR_CAR_NOT_PARKED = 232;
	
	public static final int CANNOT_CONNECT = -19583;
	public static final int ERR_INVALID_PHONE_SERIAL_NUMBER = 301;

	public RestErrorHandler(Activity activity) {
		this.activity = activity;
	}

	public void handlePangoRestError(RestError pangoRestError, boolean closeAppAfterDialogMsg) {
		this.closeAppAfterDialogMsg = closeAppAfterDialogMsg;
		// The logout happens before any dialog is built, so it takes effect even when the text
		// dialog is skipped for a finishing activity.
		isInvalidPhoneSerialNumberErr = pangoRestError.getErrorCode() == ERR_INVALID_PHONE_SERIAL_NUMBER;
		if (isInvalidPhoneSerialNumberErr) {
			MainApplication.logout();
		}
		// -1 means the error carries no message resource
		if(pangoRestError.getErrorMsgResID() == -1) {
			String msg = pangoRestError.getErrorMsg();
			if (msg!=null && msg.length() > 0) {
				showErrorDialog(msg);			
			}
			else {
				// An empty or null text falls back to the generic network message, which the
				// resource-id dialog always treats as a reason to redirect to registration.
				showErrorDialog(R.string.network_error_msg);
			}
		}
		else {
			showErrorDialog(pangoRestError.getErrorMsgResID());	
		}
	}

	private void showErrorDialog(final int errMsgResID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setCancelable(false).setMessage(errMsgResID).setTitle(R.string.error_handler_dialog_title)
		.setNeutralButton(R.string.dialog_positive_button,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// This overload does not check the invalid serial flag, so that case only goes to
				// SplashActivity when the message came as text.
				if ((closeAppAfterDialogMsg) || (errMsgResID == R.string.network_error_msg)) {
					Intent intentRedirect = new Intent(activity, NewRegistrationActivity.class);
					activity.startActivity(intentRedirect);
					activity.finish();
				}
				
				dialog.dismiss();
			}
		});
		
		AlertDialog alertDialog = builder.create();
		try{
			alertDialog.show();
		}catch(Exception e){
		}
	}
	
	private void showErrorDialog(String errorMSG) {
		// Only show the dialog while the activity is not finishing.
		if (!activity.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			builder.setCancelable(false).setMessage(errorMSG).setTitle(R.string.error_handler_dialog_title)
			.setNeutralButton(R.string.dialog_positive_button,  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The invalid serial case wins over closeAppAfterDialogMsg, restarting at
					// SplashActivity instead of registration.
					if (isInvalidPhoneSerialNumberErr) {
						Intent intent=new Intent(activity.getApplicationContext(), SplashActivity.class);
						activity.startActivity(intent);
						activity.finish();
					}
					else if (closeAppAfterDialogMsg) {
						Intent intentRedirect = new Intent(activity, NewRegistrationActivity.class);
						activity.startActivity(intentRedirect);
						activity.finish();
					}
					dialog.dismiss();
				}
			});
			
			AlertDialog alertDialog = builder.create();
			
			alertDialog.show();
		}
	}
}
