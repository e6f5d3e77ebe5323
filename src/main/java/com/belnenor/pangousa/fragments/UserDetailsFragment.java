/*
 * Shows and edits the signed-in user's account: name, email, phone, balance, driver and vehicle
 * counts, the reminder-service opt-in, and entry points to sub-screens. The user comes from the
 * PangoData singleton in onActivityCreated. Each onResume rebuilds the screen through initUI and
 * sends a GET_PARKING request to refresh the balance. The fragment is the Volley listener for its
 * own requests, so every reply comes back through onServiceSuccess or onServiceError. Behaviour
 * forks on the host activity: under NewRegistrationActivity the bottom button saves and continues
 * to the splash screen, while under MainActivity it logs out and saving moves to the options menu.
 */
package com.belnenor.pangousa.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.mobileapptracker.MobileAppTracker;
import com.belnenor.pangousa.Consts;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.NewRegistrationActivity;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.SplashActivity;
import com.belnenor.pangousa.models.PangoUser;
import com.belnenor.pangousa.models.RestError;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.RestErrorHandler;
import com.belnenor.pangousa.utils.StringUtils;
import com.belnenor.pangousa.utils.TutorialGenerator;
import com.belnenor.pangousa.utils.VolleyService;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailsFragment extends SherlockFragment implements
		VolleyService.VolleyServiceListener {

	private LinearLayout layout_user_details_phone;
	private LinearLayout layout_user_details_change_password;
	private LinearLayout layout_user_details_vehicles_details;
	private LinearLayout layout_user_details_drivers_details;
	private LinearLayout layout_user_details_payment_details;
	private LinearLayout layout_user_details_prepaid_details;
	private LinearLayout layout_user_details_promotion_code;
	/**
	 * Root view kept from onCreateView, because the tutorial in onActivityCreated needs it before
	 * getView is used by initUI.
	 */
	private View view;
	private TextView textView_number_of_drivers;
	private TextView textView_number_of_vehicles;
	private TextView textView_phone_Number;
	private TextView textView_balance;
	private TextView textView_next;
	private EditText editText_user_details_firstName;
	private EditText editText_user_details_lastName;
	private EditText editText_user_details_email;

	private String userName;
	/**
	 * Replaced by the server's parsed copy after each successful PUT reply, so later rebinds in
	 * initUI show the updated account.
	 */
	private PangoUser pangoUser;
	private ActionBar actionBar;
	private PangoData pangoData;
	private RequestQueue queue;
	private Gson gson;
	private MobileAppTracker mobileAppTracker;

	/**
	 * Shown by the save, reminder and promotion requests and hidden on their success or on any
	 * service error; GET_PARKING never shows it.
	 */
	private View ProgressBar_Activation;
	private RestErrorHandler restErrorHandler;
	private CheckBox reminder_service_checkbox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.fragment_user_details, container,
				false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pangoData = PangoData.getInstance();
		pangoUser = pangoData.getPangoUser();
		setHasOptionsMenu(true);
		restErrorHandler = new RestErrorHandler(getActivity());
		queue = MainApplication.getRequestQueue();
		gson = new Gson();
		// The tutorial overlay is skipped for Facebook logins; when no auth preference is stored,
		// the default BASIC counts as non-Facebook.
		if (MainApplication.getIntPref("auth_key", VolleyService.AuthenticationType.BASIC) != VolleyService.AuthenticationType.FACEBOOK) {
			TutorialGenerator.getTutorialForScreen(view, TutorialGenerator.USER_DETAILS);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getActivity() instanceof NewRegistrationActivity) {
			// Only during registration, and only when the reminder feature is enabled (mode not 0)
			// and the user already has it on, is a notice about the paid service shown at start.
			if (pangoUser.getSysInfo().reminderServiceMode != 0
					&& pangoUser.isReminderServiceOn()) {
				// The first placeholder gets price and currency symbol joined with no space, e.g.
				// a price of 1.5 and symbol "$" gives "1.5$"; the second gets the service URL.
				String message = String
						.format(getResources().getString(
								R.string.reminder_service_on_message),
								pangoUser.getReminderServicePrice()
										+ pangoUser.getSysInfo().currencySymbol,
								pangoUser.getSysInfo().reminderServiceURL);
				TextView tv = new TextView(getActivity());
				// LinkMovementMethod makes the link in the HTML message tappable inside the
				// dialog.
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				tv.setText(Html.fromHtml(message));
				AlertUtil.showDecoratedDialog(getActivity(),
						R.string.reminder_service, tv, R.string.ok,
						null, null, null);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The save action exists only when hosted by MainActivity; Facebook users lose it because
		// their name fields are locked in initUI.
		if (getActivity() instanceof MainActivity) {
			inflater.inflate(R.menu.menu_user_details_fragment, menu);
			if (MainApplication.getIntPref("auth_key", VolleyService.AuthenticationType.BASIC) == VolleyService.AuthenticationType.FACEBOOK) {
				menu.removeItem(R.id.action_save);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isActionSelected;
		switch (item.getItemId()) {
		case R.id.action_save:
			// Saving goes through validation first, so an empty name or missing phone shows a
			// dialog instead of sending a request.
			verifyFirstAndLastName();
			isActionSelected = true;
			break;

		default:
			isActionSelected = super.onOptionsItemSelected(item);
		}
		return isActionSelected;
	}

	@Override
	public void onResume() {
		super.onResume();
		mobileAppTracker = MobileAppTracker.getInstance();
		mobileAppTracker.setReferralSources(getActivity());
		mobileAppTracker.measureSession();

		// The host must be a SherlockFragmentActivity or this cast throws.
		actionBar = ((SherlockFragmentActivity) getActivity())
				.getSupportActionBar();
		actionBar.show();
		actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>"
				+ getString(R.string.user_details_fragment) + "</font>"));
		// During registration the home/up affordances are removed so the user can't navigate away,
		// and a preference flag is set to true.
		if (getActivity() instanceof NewRegistrationActivity) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
					.getColor(R.color.blue_header)));
			 MainApplication.SavePreferences(Consts.SHOW_REGISTRATION_DIALOG_PREF,true);
		}
		// Views are looked up again and listeners re-registered on every resume, and all values
		// are rebound from the pangoUser field.
		initUI(getView());
		updateParkingStatus();

	}

	private void initUI(View view) {
		ProgressBar_Activation = view
				.findViewById(R.id.ProgressBar_Activation);
		textView_number_of_drivers = (TextView) view
				.findViewById(R.id.textView_number_of_drivers);
		textView_number_of_vehicles = (TextView) view
				.findViewById(R.id.textView_number_of_vehicles);
		textView_phone_Number = (TextView) view
				.findViewById(R.id.textView_phone_Number);
		// Prefix and number are shown as one string; the registration Next button later tests this
		// text for emptiness.
		textView_phone_Number.setText(pangoUser.getPrefix() + pangoUser.getPhoneNumber());
		textView_balance = (TextView) view.findViewById(R.id.textView_balance);
		textView_next = (TextView) view.findViewById(R.id.textView_next);
		editText_user_details_firstName = (EditText) view
				.findViewById(R.id.editText_user_details_firstName);
		editText_user_details_lastName = (EditText) view
				.findViewById(R.id.editText_user_details_lastName);
		editText_user_details_email = (EditText) view
				.findViewById(R.id.editText_user_details_email);
		editText_user_details_email.setText(userName);
		editText_user_details_email.setFocusable(false);
		editText_user_details_email.setClickable(false);
		editText_user_details_email.setFocusableInTouchMode(false);
		// The email field shows the stored email and is made non-focusable and non-clickable, so
		// it can't be typed into.
		editText_user_details_email.setText(pangoUser.getEmail());
		editText_user_details_firstName.setText(pangoUser.getFirst_name());
		editText_user_details_lastName.setText(pangoUser.getLast_name());
		layout_user_details_change_password = (LinearLayout) view
				.findViewById(R.id.layout_user_details_change_password);
		layout_user_details_phone = (LinearLayout) view
				.findViewById(R.id.layout_user_details_phone);
		layout_user_details_vehicles_details = (LinearLayout) view
				.findViewById(R.id.layout_user_details_vehicles_details);
		layout_user_details_drivers_details = (LinearLayout) view
				.findViewById(R.id.layout_user_details_drivers_details);
		layout_user_details_payment_details = (LinearLayout) view
				.findViewById(R.id.layout_user_details_payment_details);
		layout_user_details_prepaid_details = (LinearLayout) view
				.findViewById(R.id.layout_user_details_prepaid_details);
		layout_user_details_promotion_code = (LinearLayout) view
				.findViewById(R.id.layout_user_details_promotion_code);
		reminder_service_checkbox = (CheckBox) view
				.findViewById(R.id.reminder_service_checkbox);
		// The box mirrors the stored state; the state only changes when a
		// PUT_UPDATE_ADDITIONAL_SERVICES reply replaces pangoUser.
		reminder_service_checkbox.setChecked(pangoUser.isReminderServiceOn());
		reminder_service_checkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The box has already toggled when onClick runs, so this is the state the user is
				// asking for; it is final so the dialog callback can send it.
				final boolean isChecked = reminder_service_checkbox.isChecked();
				String message = null;
				if (isChecked) { // checked
					message = String
							.format(getResources().getString(
									R.string.reminder_service_on_message),
									pangoUser.getReminderServicePrice()
											+ pangoUser.getSysInfo().currencySymbol,
									pangoUser.getSysInfo().reminderServiceURL);
				} else { // unchecked
					message = getResources().getString(
							R.string.reminder_service_off_message);
				}
				TextView tv = new TextView(getActivity());
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				tv.setText(Html.fromHtml(message));

				AlertUtil.showDecoratedDialog(getActivity(),
						R.string.reminder_service, tv, R.string.ok,
						R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// Confirming sends the requested state; the checkbox is left as
								// toggled until the reply rebuilds the UI.
								createUpdateAdditionalServiceRequest(isChecked);
								dialog.dismiss();

							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancelling sets the box back to the stored state, undoing the
								// toggle.
								reminder_service_checkbox.setChecked(pangoUser
										.isReminderServiceOn());
								dialog.dismiss();
							}
						});
			}
		});
		// Made visible first, then hidden again below when there is no phone number.
		layout_user_details_prepaid_details.setVisibility(View.VISIBLE);
		textView_balance.setText(pangoUser.getBalance() + " " + pangoUser.getSysInfo().currencySymbol);
		// Without a phone number the vehicle, driver, payment and prepaid sections are hidden,
		// since those screens depend on a registered phone.
		if (TextUtils.isEmpty(pangoUser.getPhoneNumber())) {
			layout_user_details_vehicles_details.setVisibility(View.GONE);
			layout_user_details_drivers_details.setVisibility(View.GONE);
			layout_user_details_payment_details.setVisibility(View.GONE);
			layout_user_details_prepaid_details.setVisibility(View.GONE);
		}
		layout_user_details_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhoneNumberFragment phoneNumberFragment = new PhoneNumberFragment();
				String tag = PhoneNumberFragment.class.getSimpleName();
				switchFragment(phoneNumberFragment, tag);
			}
		});

		layout_user_details_vehicles_details
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						VehiclesDetailsFragment vehiclesDetailsFragment = new VehiclesDetailsFragment();
						String tag = VehiclesDetailsFragment.class
								.getSimpleName();
						switchFragment(vehiclesDetailsFragment, tag);
					}
				});

		layout_user_details_drivers_details
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DriversDetailsFragment driverDetailsFragment = new DriversDetailsFragment();
						String tag = DriversDetailsFragment.class
								.getSimpleName();
						switchFragment(driverDetailsFragment, tag);
					}
				});

		layout_user_details_payment_details
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle args = new Bundle();
						// Query values are appended without encoding; for a payment URL P and base
						// URL B the result is "P?baseURL=B&mode=0".
						String url = pangoUser.getSysInfo().paymentURL + "?baseURL=" + pangoUser.getBaseURL() + "&mode=0";
						args.putString(WebViewFragment.URL_BUNDLE_KEY, url);
						args.putString(WebViewFragment.TITLE_BUNDLE_KEY, getString(R.string.payment_details));
						args.putBoolean(WebViewFragment.TOUCH_MODE_BUNDLE_KEY, true);
						String tag = "AccountWebview";
						WebViewFragment webViewFragment = new WebViewFragment();
						webViewFragment.setArguments(args);
						switchFragment(webViewFragment, tag);
					}
				});

		layout_user_details_prepaid_details
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						PrepaidFragment prepaidFragment = new PrepaidFragment();
						Bundle args = new Bundle();
						// Opens the prepaid screen in its non-URBS mode with the prepaid title.
						args.putBoolean("isURBS", false);
						args.putString("prepaidTitle", getString(R.string.prepaid));
						prepaidFragment.setArguments(args);
						switchFragment(prepaidFragment, "Prepaid Fragment");
					}
				});

		layout_user_details_promotion_code
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Coupon codes are entered in a dialog rather than a separate screen.
						showCouponsDialog();
					}
				});

		// In registration the bottom button is "Next": hidden when the phone text is empty,
		// otherwise it validates and saves.
		if (getActivity() instanceof NewRegistrationActivity) {
			if (TextUtils.isEmpty(textView_phone_Number.getText().toString())) {
				textView_next.setVisibility(View.GONE);
				textView_next.setClickable(false);
			}
			textView_next.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					verifyFirstAndLastName();
				}
			});
		} else {
			// Under MainActivity the email is also disabled, change password is offered, and the
			// bottom button is restyled as log out.
			editText_user_details_email.setEnabled(false);
			editText_user_details_email.setClickable(false);

			editText_user_details_email.setFocusable(false);
			editText_user_details_email.setFocusableInTouchMode(false);

			layout_user_details_change_password.setVisibility(View.VISIBLE);
			layout_user_details_change_password
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
							String tag = ChangePasswordFragment.class
									.getSimpleName();
							switchFragment(changePasswordFragment, tag);
						}
					});
					textView_next.setText(R.string.log_out);
					textView_next.setTextColor(getResources().getColor(R.color.Black));
					textView_next.setBackgroundResource(R.drawable.log_out_button_account);
					textView_next.setPadding(15, 0, 0, 0);
					textView_next.setCompoundDrawablesWithIntrinsicBounds(R.drawable.power_account,0,0,0);
					textView_next.setOnClickListener(new View.OnClickListener() {		
						@Override
						public void onClick(View v) {
							logOutApplication();
						}
					});
					
		}

		// Facebook accounts can't change password, and the name and email fields are made
		// non-focusable so they stay read-only.
		if (MainApplication.getIntPref("auth_key", VolleyService.AuthenticationType.BASIC) == VolleyService.AuthenticationType.FACEBOOK) {
			layout_user_details_change_password.setVisibility(View.GONE);
			editText_user_details_firstName.setClickable(false);
			editText_user_details_firstName.setFocusable(false);
			editText_user_details_firstName.setFocusableInTouchMode(false);
			editText_user_details_email.setClickable(false);
			editText_user_details_email.setFocusable(false);
			editText_user_details_email.setFocusableInTouchMode(false);
			editText_user_details_lastName.setClickable(false);
			editText_user_details_lastName.setFocusable(false);
			editText_user_details_lastName.setFocusableInTouchMode(false);
		}
		// Counts are refreshed on each rebuild from the current pangoUser lists.
		setNumberofDriversAndVehicles(pangoUser);
		// The reminder section is shown only when the feature mode is not 0.
		if (pangoUser.getSysInfo().reminderServiceMode != 0){
			view.findViewById(R.id.layout_user_details_reminder_details).setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * dismiss is called only when a code was entered; an empty code just shows a toast.
	 */
	private void showCouponsDialog(){
		View promotionView = getActivity().getLayoutInflater().inflate(R.layout.dialog_promotion, null);
	    final EditText promotionCode = (EditText) promotionView.findViewById(R.id.promotion_code);
		AlertUtil.showDecoratedDialog(getActivity(), getString(R.string.coupon_title), promotionView, getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(TextUtils.isEmpty(promotionCode.getText())){
					Toast.makeText(getActivity(), R.string.empty_coupon_code, Toast.LENGTH_SHORT).show();
				}
				else {
					sendPromotionRequest(promotionCode.getText().toString());
					dialog.dismiss();
				}
			}
		}, null);
	}
	private void DisplayEmptyfieldsDialog() {
    	// The retry button does nothing but close the dialog, so the user can fill the fields and
    	// save again.
    	AlertUtil.createCustomDialog(getActivity(), R.string.app_name, R.string.empties_fields, true, R.string.retry).show();
	}

	/**
	 * After confirmation the session is cleared, the registration activity is started, and this
	 * activity finishes so Back can't return to the account screen.
	 */
	private void logOutApplication() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_leave_application_title)
				.setMessage(R.string.dialog_log_out_application_msg);

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MainApplication.logout();
						Intent intentToNewRegistrationActivity = new Intent(
								getActivity(), NewRegistrationActivity.class);
						startActivity(intentToNewRegistrationActivity);
						getActivity().finish();
					}
				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void verifyFirstAndLastName() {
		// All three must be non-empty; TextUtils.isEmpty only checks for length 0, so a name of
		// spaces passes.
		if (!TextUtils
				.isEmpty(editText_user_details_firstName.getText().toString())
				&& !TextUtils.isEmpty(editText_user_details_lastName.getText()
						.toString()) && !TextUtils.isEmpty(pangoUser.getPhoneNumber())) {
			createUpdateUserDetailsRequest();
		} else {
			DisplayEmptyfieldsDialog();
		}
	}

	/**
	 * Sends FirstName, LastName and email from the fields; the reply is handled under
	 * PUT_UPDATE_USER_DETAILS in onServiceSuccess.
	 */
	private void createUpdateUserDetailsRequest() { // update first name, last
													// name and email
		showProgressBar();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("FirstName", editText_user_details_firstName
					.getText().toString());
			jsonObject.put("LastName", editText_user_details_lastName.getText()
					.toString());
			jsonObject.put("email", editText_user_details_email.getText()
					.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		queue.add(VolleyService.createVolleyRequest(
				VolleyService.Services.PUT_UPDATE_USER_DETAILS, jsonObject,
				this));

	}

	private void createUpdateAdditionalServiceRequest(boolean on) {
		showProgressBar();
		JSONObject jsonObject = new JSONObject();
		try {
			// The service expects 1 for on and 0 for off, not a boolean.
			jsonObject.put("reminderService", on ? 1 : 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		queue.add(VolleyService.createVolleyRequest(
				VolleyService.Services.PUT_UPDATE_ADDITIONAL_SERVICES,
				jsonObject, this));

	}
	/**
	 * Has no body and shows no progress bar; only the balance label is updated from the reply.
	 */
	private void updateParkingStatus() {
		queue.add(VolleyService.createVolleyRequest(
				VolleyService.Services.GET_PARKING, null, this));
	}

	private void switchFragment(Fragment fragment, String tag) {
		// A detached fragment has no activity to switch content in, so the request is dropped.
		if (getActivity() == null)
			return;
		// Only the two known hosts are handled; any other host fails the MainActivity cast.
		if (getActivity() instanceof NewRegistrationActivity) {
			((NewRegistrationActivity) getActivity()).switchContent(fragment, tag, true);

		} else {
			((MainActivity) getActivity()).switchContent(fragment, tag, true,
					false);

		}
	}

	@Override
	public void onServiceSuccess(VolleyService.Services service, String response) {
		switch (service) {
		case GET_PARKING:
			try {
				JSONObject jsonObject = new JSONObject(response);
				// The balance sits under getParkingInfoResult as a string and is parsed to a
				// float.
				jsonObject = jsonObject.getJSONObject("getParkingInfoResult");
				float balanceCount = Float.parseFloat(jsonObject
						.getString("balance"));
				pangoUser.setBalance(balanceCount);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs even when parsing failed, then it shows the previous balance again.
			textView_balance.setText(pangoUser.getBalance() + " " + pangoUser.getSysInfo().currencySymbol);
			textView_balance.invalidate();
			break;
		case PUT_UPDATE_USER_DETAILS:
			// Falls through on purpose: after recording the tracker action, a details save is
			// handled like a reminder update.
			mobileAppTracker.measureAction("Save personal details");
		case PUT_UPDATE_ADDITIONAL_SERVICES:
			removeProgressBar();
			try {
				// The reply is a full user; it replaces both the field and the PangoData copy, and
				// car status is copied too.
				pangoUser = gson.fromJson(response, PangoUser.class);
				pangoData.setPangoUser(pangoUser);
				pangoData.setCarStatus(pangoUser.getCarsStatus());

				// Only a details save during registration moves on to the splash screen; a
				// reminder change there just rebuilds this screen.
				if (getActivity() instanceof NewRegistrationActivity
						&& service == VolleyService.Services.PUT_UPDATE_USER_DETAILS) {
					Intent intent = new Intent(getActivity(),
							SplashActivity.class);
					startActivity(intent);
					getActivity().finish();
				} else {
					initUI(getView());
				}
			} catch (Exception e) {
			}
			// Shown for both PUT replies under MainActivity, even if parsing above failed.
			if (getActivity() instanceof MainActivity)
				Toast.makeText(getActivity(), R.string.driver_updated,
						Toast.LENGTH_SHORT).show();
			break;
		case SEND_PROMOTION:
			removeProgressBar();
			// The reply is a quoted string; quotes are stripped before it is shown as the dialog
			// message.
			String message = StringUtils.stripQuotes(response);			
			AlertUtil.createCustomDialog(getActivity(), R.string.app_name, message, true, R.string.ok).show();
			break;
		default:
			break;
		}

	}

	private void removeProgressBar() {
		ProgressBar_Activation.setVisibility(View.GONE);
	}

	private void showProgressBar() {
		ProgressBar_Activation.setVisibility(View.VISIBLE);
	}

	@Override
	public void onServiceError(VolleyService.Services service, VolleyError error) {
		// Hides the bar for every service, including GET_PARKING, then converts the Volley error
		// using the service name for the shared handler.
		removeProgressBar();
		RestError restError = RestError.getRestErrorFromResponse(error,
				service.name());
		restErrorHandler.handlePangoRestError(restError, false);
	}

	/**
	 * A null or empty list shows "0"; otherwise the list size is shown, e.g. three drivers gives
	 * "3".
	 */
	private void setNumberofDriversAndVehicles(PangoUser pangoUser) {
		if (pangoUser.getDriverInformation() == null
				|| pangoUser.getDriverInformation().size() == 0) {
			textView_number_of_drivers.setText(""
					+ 0);
		} else {
			textView_number_of_drivers.setText(""
					+ pangoUser.getDriverInformation().size());
		}

		if (pangoUser.getCarsStatus() == null
				|| pangoUser.getCarsStatus().size() == 0) {
			textView_number_of_vehicles.setText("" + 0);
		} else {
			textView_number_of_vehicles.setText(""
					+ pangoUser.getCarsStatus().size());
		}
	}
	
	private void sendPromotionRequest(String code) {
		showProgressBar();
		JSONObject jsonObject = new JSONObject();
		try {
			// The user's current location is sent with the code, read from PangoData.
			jsonObject.put("lat", pangoData.getUserLat());
			jsonObject.put("lng", pangoData.getUserLon());
			jsonObject.put("code", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		queue.add(VolleyService.createVolleyRequest(
				VolleyService.Services.SEND_PROMOTION, jsonObject, this));
	}

}
