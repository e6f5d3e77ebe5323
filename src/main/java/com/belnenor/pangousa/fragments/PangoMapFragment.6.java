package com.belnenor.pangousa.fragments;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.SplashActivity;
import com.belnenor.pangousa.adapters.ParkingCarsAdapter;
import com.belnenor.pangousa.adapters.ValetGetMyCarAdapter;
import com.belnenor.pangousa.interfaces.DataSynchronizeObserver;
import com.belnenor.pangousa.models.CarStatus;
import com.belnenor.pangousa.models.ParkingLocation;
import com.belnenor.pangousa.models.Zone;
import com.belnenor.pangousa.utils.RestUtil;
import com.belnenor.pangousa.utils.VolleyService;

/**
 * This map fragment drives the parking controls: car, city and zone selection, start/stop,
 * validation and repark. It also receives location, camera, Play Services and Volley callbacks.
 */
public class PangoMapFragment extends SherlockFragment implements DataSynchronizeObserver,
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener, GoogleMap.OnCameraChangeListener, VolleyService.VolleyServiceListener {
    private LayoutInflater mInflater;
    private Dialog selctionDialog;
    private boolean isCarReady;
    private boolean isCityReady;
    private boolean isZoneReady;
    private boolean isParking;
    private boolean isLayoutStartStopEnabled;
    private boolean isOffStreetParkingWithGate;
    private boolean isControlsLayoutOpen;
    private PangoData pangoData;
    private TextView textRepark;
    private TextView textCarID;
    private TextView textCity;
    private TextView textZone;
    private TextView textValidation;
    private ImageView carImg;
    private ImageView cityImg;
    private ImageView zoneImg;
    private ImageView validationImg;
    private ImageView reparkImg;
    private RelativeLayout LayoutStartStop;
    private RelativeLayout layoutSelectCar;
    private RelativeLayout layoutSelectCity;
    private RelativeLayout layoutSelectZone;
    private RelativeLayout layoutValidation;
    private RelativeLayout layoutRepark;
    private Button btn_updateDetails;
    /**
     * This is static, so it is shared by all instances together with the once-only measurement
     * flag. It stays 0 until something assigns it.
     */
    static int initiallayout_testWidth = 0;
    private ImageView imgViewOpenCloseControls;
    private RelativeLayout layout_gradient;
    private String strCarID;
    private String lastCar;
    private int lastZoneID;
    private int lastCityID;
    private String strCityName;
    private String strZoneName;
    private String lastSpaceId;
    /**
     * This holds the time of the last accepted start/stop tap, used by the 1000 ms check.
     */
    private long startClickedTime;
    private View.OnClickListener layoutReparkListener;

    private void initParkingControls() {

        // With no user, the fragment hands over to the splash screen and finishes. None of the
        // listeners below are attached.
        if (pangoData.getPangoUser() == null) {
            Intent startIntent = new Intent(getActivity(), SplashActivity.class);
            getActivity().startActivity(startIntent);
            getActivity().finish();

        } else {
            // The static flag on MainActivity makes the button measurement happen once per
            // process. Later instances of this fragment reuse what was measured then.
            if (!MainActivity.isAnimationMeasurmentsTaken) {
                MainActivity.isAnimationMeasurmentsTaken = true;
                getLocationOfButtonsOnScreen();
            }
            // A value of 0 means the user cannot park. The parking controls are hidden and
            // disabled, and the button shows the user's cannot-park message and opens user details
            // instead.
            if (pangoData.getPangoUser().getCanPark() == 0) {
                // Cannot park handling
                LayoutStartStop.setVisibility(View.GONE);
                layoutSelectCar.setVisibility(View.GONE);
                layoutSelectCity.setVisibility(View.GONE);
                layoutSelectZone.setVisibility(View.GONE);
                imgViewOpenCloseControls.setVisibility(View.GONE);
                LayoutStartStop.setEnabled(false);
                layoutSelectCar.setEnabled(false);
                layoutSelectCity.setEnabled(false);
                layoutSelectZone.setEnabled(false);
                imgViewOpenCloseControls.setEnabled(false);
                btn_updateDetails.setVisibility(View.VISIBLE);
                btn_updateDetails.setText(pangoData.getPangoUser().getCannotParkMessage());
                btn_updateDetails.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // on click Updating user details
                        UserDetailsFragment detailsFragment = new UserDetailsFragment();
                        String tagString = UserDetailsFragment.class.getSimpleName();
                        switchFragment(detailsFragment, tagString);
                    }
                });

            } else {
                // start stop layout click
                LayoutStartStop.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // on click start stop parking
                        long pressTime = System.currentTimeMillis();
                        // Taps within 1000 ms of the last accepted tap are ignored, and only an
                        // accepted tap moves startClickedTime. For example, a tap at 10,000 ms is
                        // accepted, one at 10,600 ms is dropped, and one at 11,000 ms is accepted
                        // because the gap is not below 1000.
                        if (pressTime - startClickedTime < 1000) {
                            return;
                        }
                        startClickedTime = pressTime;
                        // An empty or null car list makes the tap do nothing. The tap still counts
                        // toward the 1000 ms wait.
                        if (pangoData.getPangoUser().getCarsStatus() == null || pangoData.getPangoUser().getCarsStatus().size() == 0) {
                            return;
                        }
                        // Without a connection, only a toast is shown and no dialog opens.
                        if (RestUtil.isInternetConnectionExists(getActivity())) {
                            if (isLayoutStartStopEnabled) {
                                // START / STOP PARKING
                                if (isOffStreetParkingWithGate) {
                                    // Show Gate dialog
                                    showGateDialog();
                                } else {
                                    // Parking type 2 uses the valet dialogs. Type 4 while parking
                                    // shows nothing from this button. Every other case asks for
                                    // start/stop confirmation.
                                    if (pangoData.getUserCurrentParking().getParkingType() == 2) {
                                        if (isParking) {
                                            // Show Get My Car dialog
                                            showValetGetMyCarDialog();
                                        } else {
                                            // Show Tell My Valet Dialog
                                            showTellToYourValetDialog();
                                        }
                                    } else if (pangoData.getUserCurrentParking().getParkingType() != 4 || !isParking) {
                                        showConfirmationStartStopDialog();
                                    }
                                }
                            } else {
                                // selection not complete: ask for the missing car, city or zone
                                if (pangoData.getUserCurrentParking().getParkingType() != 2) {
                                    if (!isCarReady) {
                                        showCarDialog();
                                    } else if (!isCityReady) {
                                        showCityDialog();
                                    } else if (!isZoneReady) {
                                        showZoneDialog();
                                    }
                                }
                            }

                        } else {
                            Toast.makeText(getActivity(), "No Network connection please connect and try again...", Toast.LENGTH_LONG).show();
                        }

                    }
                });

                // This runs when the toggle's fade-out ends and flips isControlsLayoutOpen.
                // Closing collapses the buttons in place. Opening first slides each button back to
                // translation 0,0 over 300 ms and expands it only when that slide ends.
                // clearAnimation() comes before each new animation so a pending one cannot
                // overwrite the result.
                AnimatorListenerAdapter listenerimgViewOpenCloseControlsFadeOut = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // enbale OpenCloseControls button
                        imgViewOpenCloseControls.setClickable(true);
                        imgViewOpenCloseControls.setEnabled(true);
                        // Which buttons move depends on isParking. While parking, validation moves
                        // if enabled and repark moves for parking type 4. Otherwise city and zone
                        // move. The car button always moves.
                        if (isControlsLayoutOpen) {
                            // close animation
                            isControlsLayoutOpen = false;
                            imgViewOpenCloseControls.setBackgroundResource(R.drawable.ic_map_open_controls);
                            layoutSelectCar.startAnimation(expandButtons(layoutSelectCar, initiallayout_testWidth,
                                    true, carImg, textCarID, true));
                            if (isParking) {
                                if (pangoData.getUserCurrentParking().isValidation_enabled()) {
                                    // collapse validation button
                                    layoutValidation.clearAnimation();
                                    layoutValidation.startAnimation(expandButtons(layoutValidation, initiallayout_testWidth, true,
                                            validationImg, textValidation, true));
                                }
                                if (pangoData.getUserCurrentParking().getParkingType() == 4) {
                                    // collapse repark button
                                    layoutRepark.clearAnimation();
                                    layoutRepark.startAnimation(expandButtons(layoutRepark, initiallayout_testWidth, true,
                                            reparkImg, textRepark, true));
                                }
                            } else {
                                layoutSelectCity.clearAnimation();
                                layoutSelectZone.clearAnimation();
                                layoutSelectCity.startAnimation(expandButtons(layoutSelectCity, initiallayout_testWidth, true,
                                        cityImg, textCity, true));
                                layoutSelectZone.startAnimation(expandButtons(layoutSelectZone, initiallayout_testWidth, true,
                                        zoneImg, textZone, true));
                            }
                            layout_gradient.setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            // open animation
                            isControlsLayoutOpen = true;
                            imgViewOpenCloseControls.setBackgroundResource(R.drawable.ic_map_close_controls);
                            AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    layoutSelectCar.clearAnimation();
                                    layoutSelectCar.startAnimation(expandButtons(layoutSelectCar, initiallayout_testWidth, false,
                                            carImg, textCarID, false));
                                }
                            };
                            layoutSelectCar.clearAnimation();
                            enableView(layoutSelectCar);
                            ViewPropertyAnimator.animate(layoutSelectCar).translationX(0).translationY(0).setDuration(300)
                                    .setListener(listener);

                            if (isParking) {
                                if (pangoData.getUserCurrentParking().isValidation_enabled()) {
                                    // validation button showing animation
                                    AnimatorListenerAdapter listenerlayoutValidation = new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            layoutValidation.clearAnimation();
                                            layoutValidation.startAnimation(expandButtons(layoutValidation, initiallayout_testWidth, false,
                                                    validationImg, textValidation, false));
                                        }
                                    };
                                    layoutValidation.clearAnimation();
                                    enableView(layoutValidation);
                                    ViewPropertyAnimator.animate(layoutValidation).translationX(0).translationY(0).setDuration(300)
                                            .setListener(listenerlayoutValidation);
                                }
                                if (pangoData.getUserCurrentParking().getParkingType() == 4) {
                                    // repark button showing animation
                                    AnimatorListenerAdapter listenerlayoutRepark = new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            layoutRepark.clearAnimation();
                                            layoutRepark.startAnimation(expandButtons(layoutRepark, initiallayout_testWidth, false,
                                                    reparkImg, textRepark, false));
                                        }
                                    };
                                    layoutRepark.clearAnimation();
                                    enableView(layoutRepark);
                                    ViewPropertyAnimator.animate(layoutRepark).translationX(0).translationY(0).setDuration(300)
                                            .setListener(listenerlayoutRepark);
                                }
                            } else {
                                // city and zone showing animation
                                AnimatorListenerAdapter listenerlayouCity = new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        layoutSelectCity.clearAnimation();
                                        layoutSelectCity.startAnimation(expandButtons(layoutSelectCity, initiallayout_testWidth, false,
                                                cityImg, textCity, false));
                                    }
                                };

                                AnimatorListenerAdapter listenerlayouZone = new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        layoutSelectZone.clearAnimation();
                                        layoutSelectZone.startAnimation(expandButtons(layoutSelectZone, initiallayout_testWidth, false,
                                                zoneImg, textZone, false));
                                    }
                                };

                                layoutSelectCity.clearAnimation();
                                layoutSelectZone.clearAnimation();
                                enableView(layoutSelectCity);
                                enableView(layoutSelectZone);
                                ViewPropertyAnimator.animate(layoutSelectCity).translationX(0).translationY(0).setDuration(300)
                                        .setListener(listenerlayouCity);
                                ViewPropertyAnimator.animate(layoutSelectZone).translationX(0).translationY(0).setDuration(300)
                                        .setListener(listenerlayouZone);
                            }
                            layout_gradient.setBackgroundResource(R.drawable.gradient);
                        }
                        // Clearing the listener matters because the fade-out listener stays on
                        // this view's animator. Without it, the end of this fade-in would run the
                        // toggle again.
                        ViewPropertyAnimator.animate(imgViewOpenCloseControls).alpha(1).setDuration(100).setListener(null);
                    }
                };
                // Openclose button
                imgViewOpenCloseControls.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // When the first current zone has parking type "INFO", the buttons are
                        // collapsed directly with no fade of the toggle.
                        if (pangoData.getCurrentZones() != null && pangoData.getCurrentZones().size() > 0
                                && ((Zone) pangoData.getCurrentZones().get(0)).parkingType.equals("INFO")) {
                            // collapse buttons
                            closeButtons();
                        } else {
                            // always fading out the button.
                            imgViewOpenCloseControls.setClickable(false);
                            imgViewOpenCloseControls.setEnabled(false);
                            ViewPropertyAnimator.animate(imgViewOpenCloseControls).setListener(listenerimgViewOpenCloseControlsFadeOut)
                                    .alpha(0).setDuration(100);
                        }
                    }
                });

                layoutSelectCar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // on click select car dialog
                        showCarDialog();
                    }
                });

                layoutSelectCity.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // on click select city dialog
                        showCityDialog();

                    }
                });

                layoutSelectZone.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // check for city ready
                        if (isCityReady) {
                            // on click select zone dialog
                            showZoneDialog();
                        } else {
                            Toast.makeText(getActivity(), "Must Choose City first", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                layoutValidation.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // on click validation dialog
                        showValidationCodeDialog();
                    }
                });

                // The field's value at this moment is what gets attached, so layoutReparkListener
                // must be assigned before this method runs.
                layoutRepark.setOnClickListener(layoutReparkListener);
            }
        }
    }

    /**
     * This shows the view and lets it take clicks. disableView() is its inverse and uses GONE, so
     * it also frees the layout space.
     */
    private void enableView(View view) {
        view.setVisibility(View.VISIBLE);
        view.setClickable(true);
        view.setEnabled(true);

    }

    private void disableView(View view) {
        view.setVisibility(View.GONE);
        view.setClickable(false);
        view.setEnabled(false);
    }

    /**
     * Every selection dialog shares the selctionDialog field. Opening one replaces the reference
     * to any earlier one.
     */
    private void showCarDialog() {
        selctionDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        selctionDialog.setContentView(R.layout.dialog_car_list);
        selctionDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        ListView listViewCar = (ListView) selctionDialog.findViewById(R.id.listview_cars);
        // all parking car adapter show car list
        ParkingCarsAdapter allparkingCarsAdapter = new ParkingCarsAdapter(getActivity(), pangoData.getCarStatus());
        // if cancel click
        ImageView close_car_dialog = (ImageView) selctionDialog.findViewById(R.id.close_car_dialog);
        close_car_dialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selctionDialog.dismiss();
            }
        });
        listViewCar.setAdapter(allparkingCarsAdapter);
        listViewCar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View arg1, int pos, long arg3) {
                // Picking a car applies it and closes the dialog in one step.
                CarStatus parking = (CarStatus) adapter.getItemAtPosition(pos);
                setCarStatus(parking);
                selctionDialog.dismiss();
            }
        });
        selctionDialog.show();
    }

    /**
     * strCarID must be non-null before this is called, because equals() is invoked on it. Choosing
     * a different car clears city, zone and space and disables start/stop. Reselecting the same
     * car keeps them.
     */
    void setCarStatus(CarStatus parking) {
        if (!strCarID.equals(parking.getCar_no())) {
            isCityReady = false;
            isZoneReady = false;
            lastSpaceId = null;
            textCity.setText("");
            textZone.setText("");
            disableStartStopParking();
        }
        strCarID = parking.getCar_no();
        // Validation and repark text are cleared on every car selection, even for the same car.
        textValidation.setText("");
        textRepark.setText("");

        lastCar = strCarID;
        saveLastCarSharedPreferences(strCarID);
        if (TextUtils.isEmpty(parking.getNickName())) {
            textCarID.setText(strCarID);
        } else {
            textCarID.setText(parking.getNickName() + " (" + strCarID + ")");
        }

        isCarReady = true;

        // A parked car's status is copied into the current parking and start/stop is enabled at
        // once, whatever the city and zone state.
        if (parking.isParked()) {
            pangoData.setUserCurrentParking(new CarStatus(parking));
            isParking = true;
            enableStartStopParking();
        } else {
            isParking = false;
            CarStatus parkingStatus = new CarStatus();
            if (!TextUtils.isEmpty(parking.getNickName())) {
                parkingStatus.setNickName(parking.getNickName());
            }
            parkingStatus.setCar_no(strCarID);
            // The new status carries the last city and zone ids and names. After a car change,
            // lastSpaceId is already null here.
            parkingStatus.setParkingLocation(new ParkingLocation(lastCityID, strCityName, lastZoneID, strZoneName,
                    lastSpaceId != null ? lastSpaceId : null));

            pangoData.setUserCurrentParking(parkingStatus);

            // After a car change both flags are false, so start/stop stays disabled until city and
            // zone are chosen again.
            if (isCityReady && isZoneReady) {
                enableStartStopParking();
            }
        }

        // This runs last so the start/stop mode reflects the isParking and ready flags set above.
        switchLayoutStartStopMode();
    }

    private void showValetGetMyCarDialog() {
        selctionDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        selctionDialog.setContentView(R.layout.dialog_valet_list);

        selctionDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        ListView listViewValet = (ListView) selctionDialog.findViewById(R.id.listview_valet);

        // The view is inflated with no parent because ListView attaches the footer itself.
        mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewFooter = mInflater.inflate(R.layout.list_item_footer_valet_get_my_car, null);

        // The footer is added before setAdapter(), which older ListView versions require. Tapping
        // it acts as cancel.
        listViewValet.addFooterView(viewFooter);

        viewFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if cancel click
                selctionDialog.dismiss();
            }
        });
        ImageView close_valet_dialog = (ImageView) selctionDialog.findViewById(R.id.close_valet_dialog);
        // if cancel click
        close_valet_dialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selctionDialog.dismiss();
            }
        });
        ValetGetMyCarAdapter getMyCarAdapter = new ValetGetMyCarAdapter(getActivity(), pangoData.getPangoUser().getSysInfo());
        listViewValet.setAdapter(getMyCarAdapter);
        listViewValet.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View arg1, int pos, long arg3) {
                // The wait grows with the row position. With an interval of 5, row 0 gives 5 and
                // row 2 gives 15.
                int timeToGetCar = (pos + 1) * pangoData.getPangoUser().getSysInfo().valetParkingStepsInterval;
                // sendPangoRequest receives only the service type, so the requested time must
                // already be stored on pangoData.
                pangoData.setRequestedTimeValetGetMyCar(timeToGetCar);
                sendPangoRequest(VolleyService.Services.GET_VALET_GET_MY_CAR);
                selctionDialog.dismiss();
            }
        });
        selctionDialog.show();
    }
}
