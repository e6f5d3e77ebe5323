/*
 * Lets the user pick a top-up amount on a seek bar and pay it, then reports the payment to the
 * server. onCreateView reads the arguments and views, and onActivityCreated derives the seek bar
 * range from the user's SysInfo before resending any stored confirmation. A pay click asks
 * BillingService for payment; onPaymentResult stores and sends the confirmation. The service reply
 * clears it, and the returned user fills the screen. setProgressBarVisibility is the one switch
 * between busy and idle, and it keeps the pay button disabled while busy.
 */
package com.belnenor.pangousa.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.VolleyError;
import com.example.billing.BillingService;
import com.google.gson.Gson;
import com.belnenor.pangousa.Consts;
import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.PangoUser;
import com.belnenor.pangousa.models.RestError;
import com.belnenor.pangousa.models.SysInfo;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.RestErrorHandler;
import com.belnenor.pangousa.utils.VolleyService;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prepaid top-up, of the account (isURBS false) or of the URBS card (isURBS true). The amount
 * lies within SysInfo's limits and steps. A paid payment is confirmed to the server, and the
 * user it returns shows the new prepaid state. The confirmation is kept in the
 * PAYPAL_CONFIRMATION_PREF_KEY preference until the server has it, and is sent again the next
 * time this screen opens.
 */
public class PrepaidFragment extends SherlockFragment implements VolleyService.VolleyServiceListener,
		BillingService.PaymentListener {

	/**
	 * Up to two decimals with trailing zeros dropped: 10.5 shows as 10.5 and 10.0 as 10.
	 */
	private final static NumberFormat amountFormatter = new DecimalFormat("#.##");

	private boolean isURBS;
	private PangoData pangoData;
	private SysInfo sysInfo;
	private RestErrorHandler restErrorHandler;
	private Gson gson;

	private TextView textView_balance, textView_card, textView_expiry, textView_status;
	private TextView textView_amount, textView_limits;
	private SeekBar seekBar_amount;
	private Button button_pay;
	private ProgressBar ProgressBar_prepaid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_prepaid, container, false);
		textView_balance = (TextView) v.findViewById(R.id.textView_prepaid_balance);
		textView_card = (TextView) v.findViewById(R.id.textView_prepaid_card);
		textView_expiry = (TextView) v.findViewById(R.id.textView_prepaid_expiry);
		textView_status = (TextView) v.findViewById(R.id.textView_prepaid_status);
		textView_amount = (TextView) v.findViewById(R.id.textView_prepaid_amount);
		textView_limits = (TextView) v.findViewById(R.id.textView_prepaid_limits);
		seekBar_amount = (SeekBar) v.findViewById(R.id.seekBar_prepaid_amount);
		button_pay = (Button) v.findViewById(R.id.button_prepaid_pay);
		ProgressBar_prepaid = (ProgressBar) v.findViewById(R.id.ProgressBar_prepaid);

		// A missing isURBS reads as false, the account top-up.
		isURBS = getArguments().getBoolean("isURBS");
		((SherlockFragmentActivity) getActivity()).getSupportActionBar().setTitle(
				Html.fromHtml("<font color='#ffffff'>" + getArguments().getString("prepaidTitle") + "</font>"));
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pangoData = PangoData.getInstance();
		// Needs a user already in PangoData, as the login sets it.
		sysInfo = pangoData.getPangoUser().getSysInfo();
		restErrorHandler = new RestErrorHandler(getActivity());
		gson = new Gson();

		// One seek bar position per step from the minimum; no step allows the minimum only.
		seekBar_amount.setMax(sysInfo.stepPrepaid > 0 ? (int) Math.max(0,
				Math.round((sysInfo.maxPrepaidAmount - sysInfo.minPrepaidAmount) / sysInfo.stepPrepaid)) : 0);
		// With min 10, max 100 and step 5, the range set above is round(90 / 5) = 18, so positions
		// 0 to 18 map to amounts 10 to 100; a max below the min gives 0. Every change, by the user
		// or by code, redraws the amount.
		seekBar_amount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				showAmount();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// The limits are formatted like the amount, so min 10.0 shows as 10.
		textView_limits.setText(getString(R.string.prepaid_limits, amountFormatter.format(sysInfo.minPrepaidAmount),
				amountFormatter.format(sysInfo.maxPrepaidAmount), sysInfo.currencySymbol));
		button_pay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disables the button before the payment starts, so a second tap cannot start
				// another one while this one runs.
				setProgressBarVisibility(true);
				BillingService.requestPayment(getAmount(), PrepaidFragment.this);
			}
		});
		// Both texts are filled from data already held, before any reply arrives.
		showAmount();
		showPrepaidState();

		// A confirmation left from an earlier paid payment is resent first, and the screen stays
		// busy until its reply. With none pending, the screen goes idle, which also enables the
		// button for a positive amount.
		String pendingConfirmation = MainApplication.getStringPref(Consts.PAYPAL_CONFIRMATION_PREF_KEY, "");
		if (!TextUtils.isEmpty(pendingConfirmation)) {
			sendConfirmation(pendingConfirmation);
		} else {
			setProgressBarVisibility(false);
		}
	}

	/**
	 * Maps the seek bar position to money: min plus position times step, capped at max and rounded
	 * to cents. Example: min 10, step 2.5 and position 3 give 17.5; with max 15 they give 15.
	 */
	private double getAmount() {
		double amount = sysInfo.minPrepaidAmount + seekBar_amount.getProgress() * sysInfo.stepPrepaid;
		return Math.round(Math.min(amount, sysInfo.maxPrepaidAmount) * 100) / 100.0;
	}

	private void showAmount() {
		textView_amount.setText(getString(R.string.prepaid_amount, amountFormatter.format(getAmount()),
				sysInfo.currencySymbol));
	}

	private void showPrepaidState() {
		PangoUser pangoUser = pangoData.getPangoUser();
		textView_balance.setText(getString(R.string.prepaid_balance, amountFormatter.format(pangoUser.getBalance()),
				pangoUser.getSysInfo().currencySymbol));
		// The card rows are shown only for a user who has a prepaid card.
		int cardVisibility = TextUtils.isEmpty(pangoUser.getPrepaid_card_id()) ? View.GONE : View.VISIBLE;
		textView_card.setVisibility(cardVisibility);
		textView_expiry.setVisibility(cardVisibility);
		textView_status.setVisibility(cardVisibility);
		textView_card.setText(getString(R.string.prepaid_card, pangoUser.getPrepaid_card_id()));
		// A null expiry would print as "null" through the format, so it is replaced by an empty
		// string; the card and status rows are hidden anyway when there is no card id.
		textView_expiry.setText(getString(R.string.prepaid_expiry,
				pangoUser.getPrepaid_expiry() == null ? "" : pangoUser.getPrepaid_expiry()));
		textView_status.setText(getString(R.string.prepaid_status, pangoUser.getPrepaid_status()));
	}

	private void setProgressBarVisibility(boolean visible) {
		// The button is enabled only when idle and the amount is above zero. Example: min 0 at
		// position 0 gives 0, so the button stays disabled.
		button_pay.setEnabled(!visible && getAmount() > 0);
		ProgressBar_prepaid.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onPaymentResult(boolean paid, String paymentId) {
		// Nothing is shown once the fragment is detached.
		if (getActivity() == null)
			return;
		if (!paid) {
			setProgressBarVisibility(false);
			AlertUtil.createCustomDialog(getActivity(), R.string.app_name,
					R.string.prepaid_payment_not_completed, true, R.string.ok).show();
			return;
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("paymentId", paymentId);
			jsonObject.put("amount", getAmount());
			jsonObject.put("isURBS", isURBS);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Kept until the server confirms it, so a failed request is not a lost payment.
		MainApplication.SavePreferences(Consts.PAYPAL_CONFIRMATION_PREF_KEY, jsonObject.toString());
		sendConfirmation(jsonObject.toString());
	}

	/**
	 * Parses the stored JSON text back into an object for the request. The busy state is set only
	 * after the request is queued, so text that is not valid JSON leaves the screen as it was.
	 */
	private void sendConfirmation(String confirmation) {
		try {
			MainApplication.getRequestQueue().add(VolleyService.createVolleyRequest(
					VolleyService.Services.PUT_PAYPAL_CONFIRMATION, new JSONObject(confirmation), this));
			setProgressBarVisibility(true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceSuccess(VolleyService.Services service, String response) {
		// Any success clears the pending confirmation, even if the body then fails to parse; this
		// fragment sends only PUT_PAYPAL_CONFIRMATION, so the service is not checked.
		MainApplication.SavePreferences(Consts.PAYPAL_CONFIRMATION_PREF_KEY, "");
		try {
			PangoUser pangoUser = gson.fromJson(response, PangoUser.class);
			pangoData.setPangoUser(pangoUser);
			pangoData.setCarStatus(pangoUser.getCarsStatus());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The preference and PangoData are updated even when detached; only the views need an
		// activity.
		if (getActivity() != null) {
			setProgressBarVisibility(false);
			showPrepaidState();
			AlertUtil.createCustomDialog(getActivity(), R.string.app_name,
					R.string.prepaid_payment_confirmed, true, R.string.ok).show();
		}
	}

	@Override
	public void onServiceError(VolleyService.Services service, VolleyError error) {
		// On failure the stored confirmation is left as it is, and the view returns to idle.
		if (getActivity() != null) {
			setProgressBarVisibility(false);
			restErrorHandler.handlePangoRestError(RestError.getRestErrorFromResponse(error, service.name()), false);
		}
	}
}
