/*
 * Lets the user change the password. The typed current password is compared with the one stored in
 * default shared preferences, then the new password, entered twice, is sent as a
 * PUT_PASSWORD_CHANGE request. The new value is staged in preferences under newPassword before
 * sending and is copied over password only when the server reports success, so a failed request
 * leaves the stored password unchanged. Save is disabled while the request is pending, and on
 * success a dialog appears whose OK button leaves the screen.
 */
package com.belnenor.pangousa.fragments;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.RestError;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.RestErrorHandler;
import com.belnenor.pangousa.utils.VolleyService;
import com.belnenor.pangousa.utils.VolleyService.Services;
import com.belnenor.pangousa.utils.VolleyService.VolleyServiceListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends SherlockFragment implements VolleyServiceListener {

	private EditText editText_currentPassword, editText_newPassword, editText_confirmPassword;
	private TextView textView_change_password_save;
	private ProgressBar ProgressBar_Activation;
	private RequestQueue queue;
	private RestErrorHandler restErrorHandler;
	ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		restErrorHandler = new RestErrorHandler(getActivity());
		queue = MainApplication.getRequestQueue();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_change_password, container, false);
		// Views are bound here because this fragment keeps no root view field for a later
		// lifecycle step.
		initUI(v);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		actionBar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
		actionBar.show();
		actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.change_password) + "</font>"));
		// Unlike the add-vehicle screen, this screen applies the blue header whatever activity
		// hosts it.
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_header)));
	}

	/**
	 * init user interface.
	 */
	private void initUI(View v) {
		ProgressBar_Activation = (ProgressBar) v.findViewById(R.id.ProgressBar_Activation);
		editText_currentPassword = (EditText) v.findViewById(R.id.editText_currentPassword);
		editText_newPassword = (EditText) v.findViewById(R.id.editText_newPassword);
		editText_confirmPassword = (EditText) v.findViewById(R.id.editText_confirmPassword);
		textView_change_password_save = (TextView) v.findViewById(R.id.TextView_change_password_save);
		textView_change_password_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				verifyPassword();

			}
		});

	}

	/**
	 * verify if passwords entered are correct 
	 */
	private void verifyPassword() {
		String password = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("password", "");
		// The stored password check comes first, so a wrong current password shows the toast even
		// when other fields are empty. An empty current field gets past this check only when no
		// password is stored.
		if (!editText_currentPassword.getText().toString().equals(password)) {
			Toast.makeText(getActivity(), "wrong password", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(editText_currentPassword.getText().toString()) || TextUtils.isEmpty(editText_newPassword.getText().toString()) || TextUtils.isEmpty(editText_confirmPassword.getText().toString()))
			DisplayEmptyfieldsDialog();
		else if (!editText_newPassword.getText().toString().equals(editText_confirmPassword.getText().toString()))
			DisplayWrongPasswordDialog();
		else
			createRequestChangePassword();

	}

	/**
	 * create and display dialog for wrong password
	 */
	private void DisplayWrongPasswordDialog() {
		AlertUtil.createCustomDialog(getActivity(), R.string.app_name, R.string.password_msg, true, R.string.retry).show();
	}

	/**
	 * create and display dialog for empty fields
	 */
	private void DisplayEmptyfieldsDialog() {
		AlertUtil.createCustomDialog(getActivity(), R.string.app_name, R.string.empties_fields, true, R.string.retry).show();
	}

	/**
	 * create and display dialog for successful password change
	 */

	private void DisplayChangePasswordSuccessDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Going back only after OK keeps the user on this screen until they have seen the
				// message; the null check covers a fragment that is already detached.
				if(getActivity() != null){
					getActivity().onBackPressed();
				}
			}
		};
		AlertUtil.createCustomDialog(getActivity(), R.string.app_name, R.string.password_change_success, false, R.string.ok, listener).show();
	}

	/**
	 * create request to change password
	 */
	private void createRequestChangePassword() {
		showProgressBar();
		// Staged before the request because the success callback ignores the response body and
		// reads the new password back from this key.
		MainApplication.SavePreferences("newPassword", editText_newPassword.getText().toString());

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("newPassword", editText_newPassword.getText().toString());
			// oldPassword comes from the stored preference, not from the typed field.
			jsonObject.put("oldPassword", MainApplication.getStringPref("password", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		queue.add(VolleyService.createVolleyRequest(Services.PUT_PASSWORD_CHANGE, jsonObject, this));
	}

	private void removeProgressBar() {
		// Re-enables Save after both success and error, so the user can try again.
		textView_change_password_save.setClickable(true);
		ProgressBar_Activation.setVisibility(View.GONE);
	}

	private void showProgressBar() {
		// Save takes no taps while the change request is pending.
		textView_change_password_save.setClickable(false);
		ProgressBar_Activation.setVisibility(View.VISIBLE);
	}

	@Override
	public void onServiceSuccess(Services service, String response) {
		removeProgressBar();
		// Only now does the staged value become the stored password. On error the staged key
		// stays, and the next attempt overwrites it.
		MainApplication.SavePreferences("password", MainApplication.getStringPref("newPassword", ""));
		// A screen already left has no activity to show the dialog in.
		if(getActivity() != null){
			DisplayChangePasswordSuccessDialog();
		}

	}

	@Override
	public void onServiceError(Services service, VolleyError error) {
		// Error path: the progress bar is hidden, and the Volley error is converted with the
		// service name and passed to the shared handler.
		removeProgressBar();
		RestError restError = RestError.getRestErrorFromResponse(error, service.name());
		restErrorHandler.handlePangoRestError(restError, false);

	}

}
