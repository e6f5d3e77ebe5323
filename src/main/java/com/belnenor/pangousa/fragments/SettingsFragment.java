/*
 * Shows and edits the signed-in user's account settings as checkboxes, sends each change to the
 * server, and resets the tutorials on request. onCreateView inflates the layout and finds the
 * views. onActivityCreated then reads the cached user from PangoData, hides each section that the
 * user's system info does not offer, attaches click handlers only to the sections it shows, and
 * fills every checkbox from the user. A click either confirms the reminder service in a dialog or
 * posts all three plain settings together, showing the progress overlay while the request runs.
 * Both requests report back to onServiceSuccess or onServiceError, which hide the overlay and
 * re-fill the checkboxes from the cached user, replaced by the response when it parses.
 */
package com.belnenor.pangousa.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.PangoUser;
import com.belnenor.pangousa.models.RestError;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.RestErrorHandler;
import com.belnenor.pangousa.utils.TutorialGenerator;
import com.belnenor.pangousa.utils.VolleyService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends SherlockFragment implements View.OnClickListener, VolleyService.VolleyServiceListener {

    /**
     * Keys sent as the "k" of each entry in the settings array; this fragment only writes them and
     * never reads them back.
     */
    public final static String PARKING_AVAILABILITY_SETTING = "parkingAvailability";
    public final static String BEST_PARKING_SETTING = "bestParkingMode";
    public final static String RECEIVE_NOTIFICATIONS_SETTING = "receiveNotifications";

    /**
     * Full-screen overlay shown while a request is in flight; it is toggled only through
     * setProgressBarVisibility.
     */
    private View progressbarLayout;
    private View rootView;
    private Gson gson;
    private RequestQueue queue;
    /**
     * Cached user whose values the checkboxes show, and the value a cancelled or failed change
     * falls back to; it is replaced only by a parsed server response.
     */
    private PangoUser pangoUser;

    private CheckBox best_parking_checkbox;
    private CheckBox parking_availability_checkbox;
    private CheckBox reminder_service_checkbox;
    private CheckBox notification_service_checkbox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Assumes the host is a SherlockFragmentActivity; the title text is wrapped in a white
        // font tag and rendered through Html.fromHtml.
        ActionBar ab = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
        ab.setTitle(Html.fromHtml("<font color='#ffffff'>"+getString(R.string.settings_title)+"</font>"));

        progressbarLayout = rootView.findViewById(R.id.layout_progress_bar);
        best_parking_checkbox = (CheckBox) rootView.findViewById(R.id.best_parking_checkbox);
        parking_availability_checkbox = (CheckBox)rootView.findViewById(R.id.parking_availability_checkbox);
        reminder_service_checkbox = (CheckBox) rootView.findViewById(R.id.reminder_service_checkbox);
        notification_service_checkbox = (CheckBox) rootView.findViewById(R.id.notifications_checkbox);

        // The reset button is wired here, and not in onActivityCreated, because it does not depend
        // on the user's system info.
        Button reset_tutorial = (Button) rootView.findViewById(R.id.reset_tutorial);
        reset_tutorial.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        gson=new Gson();
        queue = MainApplication.getRequestQueue();
        // Needs onCreateView to have run first, since the visibility checks below use rootView and
        // the checkbox fields.
        pangoUser = PangoData.getInstance().getPangoUser();

        // Each section has two layouts that are hidden together, and a hidden section's checkbox
        // gets no listener, so it can never start a request. Best parking needs a map data
        // provider, parking availability needs parkoMode exactly 1, reminders need any
        // reminderServiceMode other than 0, and notifications need the receive-notifications flag.
        if(!PangoData.getInstance().getPangoUser().getSysInfo().isMapDataProvider()) {
            rootView.findViewById(R.id.best_parking_layout_1).setVisibility(View.GONE);
            rootView.findViewById(R.id.best_parking_layout_2).setVisibility(View.GONE);
        } else
            best_parking_checkbox.setOnClickListener(this);
        if(PangoData.getInstance().getPangoUser().getSysInfo().parkoMode != 1) {
            rootView.findViewById(R.id.parking_availability_layout_1).setVisibility(View.GONE);
            rootView.findViewById(R.id.parking_availability_layout_2).setVisibility(View.GONE);
        } else
            parking_availability_checkbox.setOnClickListener(this);
        if(pangoUser.getSysInfo().reminderServiceMode == 0) {
            rootView.findViewById(R.id.reminder_layout_1).setVisibility(View.GONE);
            rootView.findViewById(R.id.reminder_layout_2).setVisibility(View.GONE);
        } else
            reminder_service_checkbox.setOnClickListener(this);
        if(!pangoUser.getSysInfo().isReceiveNotifications()) {
            rootView.findViewById(R.id.notifications_layout_1).setVisibility(View.GONE);
            rootView.findViewById(R.id.notifications_layout_2).setVisibility(View.GONE);
        } else
            notification_service_checkbox.setOnClickListener(this);

        //set userValues
        setUserValues();
    }

    /**
     * Sets all four boxes, hidden ones included, so the settings request always carries the user's
     * current values for sections it does not show. setChecked does not fire an OnClickListener,
     * so re-filling never starts a new request.
     */
    private void setUserValues() {
        best_parking_checkbox.setChecked(pangoUser.getBestParkingMode());
        parking_availability_checkbox.setChecked(pangoUser.getParkingAvailability());
        reminder_service_checkbox.setChecked(pangoUser.isReminderServiceOn());
        notification_service_checkbox.setChecked(pangoUser.getReceiveNotifications());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reminder_service_checkbox:
                // Read at click time, when the box has already flipped, so the dialog asks the
                // user to confirm this new state.
                final boolean isChecked = reminder_service_checkbox.isChecked();

                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Converts 20 dp to pixels: with a density of 2.0 the padding is 40 px on each
                // side.
                int padding = (int) (20f * metrics.density);
                String message;
                // When turning on, the template gets the price with the currency symbol appended,
                // then the reminder service link; LinkMovementMethod makes links in the HTML
                // clickable.
                if(isChecked)
                    message = String.format(getResources().getString(R.string.reminder_service_on_message), pangoUser.getReminderServicePrice()+pangoUser.getSysInfo().currencySymbol, pangoUser.getSysInfo().reminderServiceURL);
                else
                    message = getResources().getString(R.string.reminder_service_off_message);
                TextView tv = new TextView(getActivity());
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setText(Html.fromHtml(message));
                tv.setPadding(padding, padding, padding, padding);

                // Not cancelable, so the box is settled only through one of the two buttons.
                new AlertDialog.Builder(getActivity())
                        .setCancelable(false)
                        .setView(tv)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel puts the box back to the cached user's value, undoing the
                                // click without sending a request.
                                reminder_service_checkbox.setChecked(pangoUser.isReminderServiceOn());
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setProgressBarVisibility(true);
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    // The reminder flag goes out as the integer 1 or 0, unlike the
                                    // string values of the settings array.
                                    jsonObject.put("reminderService", isChecked ? 1 : 0);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                queue.add(VolleyService.createVolleyRequest(VolleyService.Services.PUT_UPDATE_ADDITIONAL_SERVICES, jsonObject, SettingsFragment.this));
                                dialog.dismiss();
                            }
                        }).create().show();
                break;
            // Any of these three boxes sends all three values, not only the clicked one, as an
            // array of objects of the form {"k": key, "v": "1" or "0"}. For example, with only
            // notifications checked the array holds bestParkingMode "0", parkingAvailability "0"
            // and receiveNotifications "1".
            case R.id.best_parking_checkbox:
            case R.id.parking_availability_checkbox:
            case R.id.notifications_checkbox:
                setProgressBarVisibility(true);
                JSONObject jsonObject = new JSONObject();
                JSONArray settings = new JSONArray();
                try {
                    JSONObject bestParkingSetting = new JSONObject();
                    bestParkingSetting.put("k", BEST_PARKING_SETTING);
                    bestParkingSetting.put("v", best_parking_checkbox.isChecked() ? "1" : "0");

                    JSONObject parkingAvailabilitySetting = new JSONObject();
                    parkingAvailabilitySetting.put("k", PARKING_AVAILABILITY_SETTING);
                    parkingAvailabilitySetting.put("v", parking_availability_checkbox.isChecked() ? "1" : "0");

                    JSONObject receiveNotificationSetting = new JSONObject();
                    receiveNotificationSetting.put("k", RECEIVE_NOTIFICATIONS_SETTING);
                    receiveNotificationSetting.put("v", notification_service_checkbox.isChecked() ? "1" : "0");

                    settings.put(bestParkingSetting);
                    settings.put(parkingAvailabilitySetting);
                    settings.put(receiveNotificationSetting);

                    jsonObject.put("settings", settings);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                queue.add(VolleyService.createVolleyRequest(VolleyService.Services.POST_SET_SETTINGS, jsonObject, this));
                break;
            case R.id.reset_tutorial:
                // Asks first; only the OK button gets a listener here, which clears the tutorial
                // state and confirms with a toast.
                AlertUtil.createCustomDialog(getActivity(), R.string.app_name, R.string.reset_question, false, R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TutorialGenerator.resetTutorials(getActivity());
                        Toast.makeText(getActivity(), R.string.reset_confirm, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                }).show();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the overlay on true and removes it from the layout on false.
     */
    private void setProgressBarVisibility(boolean isVisible) {
        if (isVisible){
            progressbarLayout.setVisibility(View.VISIBLE);
        } else {
            progressbarLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onServiceSuccess(VolleyService.Services service, String response) {
        // Handles PUT_UPDATE_ADDITIONAL_SERVICES and POST_SET_SETTINGS the same way; service is
        // not checked.
        setProgressBarVisibility(false);
        try {
            // The whole response is parsed as a PangoUser. If parsing fails or an empty response
            // yields no user, the previous user is kept and the checkboxes are reset from it.
            PangoUser answer = gson.fromJson(response, PangoUser.class);
            if (answer != null) {
                pangoUser = answer;
                PangoData.getInstance().setPangoUser(pangoUser);
                // PangoData's car status is replaced too, taken from the returned user.
                PangoData.getInstance().setCarStatus(pangoUser.getCarsStatus());
            }
        } catch (Exception e) {/* Do Nothing. Can ignore and continue */}
        setUserValues();
        // A screen already left has no activity to show the toast in.
        if (getActivity() != null)
            Toast.makeText(getActivity(), R.string.settings_updated, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onServiceError(VolleyService.Services service, VolleyError error) {
        setProgressBarVisibility(false);
        // The server kept its values, so the checkboxes go back to the cached user's.
        setUserValues();
        // The error dialog needs an activity, so a detached fragment stops here, after the
        // checkboxes have already been reset.
        if (getActivity() == null)
            return;
        // The service name is passed along with the Volley error when building the RestError.
        RestError restError = RestError.getRestErrorFromResponse(error, service.name());
        RestErrorHandler restErrorHandler = new RestErrorHandler(getActivity());
        restErrorHandler.handlePangoRestError(restError,false);
    }
}
