package com.belnenor.pangousa.fragments;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.actionbarsherlock.app.SherlockFragment;
import com.android.volley.RequestQueue;
import com.facebook.Session;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.mobileapptracker.MobileAppTracker;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.belnenor.pangousa.Consts;
import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.interfaces.DataSynchronizeObserver;
import com.belnenor.pangousa.models.Barrier;
import com.belnenor.pangousa.models.CarStatus;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.DateTimeUtil;
import com.belnenor.pangousa.utils.TwoSideChronometer;
import com.belnenor.pangousa.utils.VolleyService;
import java.util.ArrayList;

public class PangoMapFragment extends SherlockFragment implements DataSynchronizeObserver,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnCameraChangeListener, VolleyService.VolleyServiceListener {

    private Handler mHandler;
    private String lastCar;
    private ArrayList<Barrier> zoneExitBarriers;
    private boolean isParking;
    private boolean isOffStreetParkingWithGate;
    private Runnable runnableUpdateParkingStatus;
    private boolean isFromSwitchLayout;
    private PangoData pangoData;
    static int initiallayout_testWidth = 0;
    private ImageView carImg, cityImg, zoneImg, validationImg, reparkImg, stopParkingImg;
    private TextView textCarID, textCity, textZone, textValidation, textRepark;
    private TwoSideChronometer chronometerParking;
    private RelativeLayout layoutSelectCar, layoutSelectCity, layoutSelectZone, LayoutStartStop, layoutValidation, layoutRepark;
    private boolean isFirstTimeLoadingAnimation;
    private boolean isControlsLayoutOpen;
    private SupportMapFragment mapFragment;
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    private boolean isLayoutStartStopEnabled;
    private MobileAppTracker mobileAppTracker;
    private LocationClient mLocationClient;
    private LocationRequest mLocationRequest;
    private boolean isLocationParamsInitialized;
    private RequestQueue queue;
    
    private void setUpMapIfNeeded() {
        FragmentManager fm = getChildFragmentManager();
        // The map is looked up by tag first, so a recreated fragment reuses its existing child map
        // instead of adding a second one.
        mapFragment = (SupportMapFragment) fm.findFragmentByTag("my map");
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.frameLayout_map_container, mapFragment, "my map").commit();
        }
    }

    private void initParkingFlowDetails() {

        // With no car status at all, nothing is touched, and the current parking and isParking
        // keep their previous values.
        if (pangoData.getCarStatus() != null && pangoData.getCarStatus().size() > 0) {
            lastCar = getLastCarSharedPreferences();

            // The current parking is reset first, so no earlier selection survives any of the
            // branches below.
            pangoData.setUserCurrentParking(new CarStatus());
            isParking = pangoData.getUserParkingCars().size() > 0;

            if (isParking) {

                // If any car is parked, the first parked car wins over the stored last car, and it
                // replaces the stored value.
                pangoData.setUserCurrentParking(pangoData.getUserParkingCars().get(0));
                lastCar = pangoData.getUserCurrentParking().getCar_no();
                saveLastCarSharedPreferences(lastCar);

            } else if (lastCar.equals("NO_CAR")) {

                CarStatus carStatus = pangoData.getUserNonParkingCars().get(0);
                lastCar = carStatus.getCar_no();
                saveLastCarSharedPreferences(lastCar);
                pangoData.setUserCurrentParking(carStatus);

            } else {
                // If the stored car is no longer in the status list, an empty CarStatus is used
                // and the user is treated as not parking.
                CarStatus parking = pangoData.getParkingByCarID(lastCar);

                if (parking != null) {
                    pangoData.setUserCurrentParking(parking);
                    isParking = parking.isParked();
                } else {
                    pangoData.setUserCurrentParking(new CarStatus());
                    isParking = false;
                }
            }
        }
    }


    @Override
    public void onStart() {

        super.onStart();


        // The flag is set before init, so the location client and request are built once per
        // fragment instance. The connect below still runs on every onStart.
        if (!isLocationParamsInitialized) {
            isLocationParamsInitialized = true;
            initLocationServices();
        }

        if (isLocationParamsInitialized && servicesConnected()) {
            mLocationClient.connect();
        }

        Session.getActiveSession().addCallback(statusCallback);
    }

    @Override
    public void onResume() {
        super.onResume();

        mobileAppTracker = MobileAppTracker.getInstance();
        mobileAppTracker.setReferralSources(getActivity());

        mobileAppTracker.measureSession();


        if (pangoData.getUserCurrentParking() != null)
            textValidation.setText(pangoData.getUserCurrentParking().getValidationCode());
        Log.i("LifeCycleTest", "MapFragment onResume");
        if (pangoData.getCarStatus().size() > 0) {
            // The status refresh runs one minute after resume, and GET_PARKING is also sent right
            // away, so the screen does not wait for the first tick.
            mHandler.postDelayed(runnableUpdateParkingStatus, 60000);
            sendPangoRequest(VolleyService.Services.GET_PARKING);

        }
        // The registration dialog waits until cities are known. When they must be fetched, the
        // start/stop layout shows a progress bar meanwhile.
        if (pangoData.getCities() == null || pangoData.getCities().size() == 0) {

            showProgressBarLoadingStartStopLayout(true);
            queue.add(VolleyService.createVolleyRequest(VolleyService.Services.GET_CITIES_ONLY, null, this));
        } else {
            showMessages();
        }

    }


    private void showMessages() {

        if (MainApplication.getBooleanPref(Consts.SHOW_REGISTRATION_DIALOG_PREF, true)) {
            // The pref is cleared before the dialog is shown, so the dialog appears only once,
            // even if it is dismissed without choosing.
            MainApplication.SavePreferences(Consts.SHOW_REGISTRATION_DIALOG_PREF, false);
            AlertUtil.showDecoratedDialog(getActivity(), R.string.coupon_title, R.string.registration_alert, R.string.registration_alert_positive, R.string.registration_alert_negative,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showCouponsDialog();
                            dialog.dismiss();
                        }
                    }, null);

        }

    }

    private void initLocationServices() {

        mLocationClient = new LocationClient(getActivity(), this, this);

        mLocationRequest = LocationRequest.create();
        // Together with the 20 m displacement below, updates arrive at most every 5 s and only
        // after the device moves at least 20 m.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the update interval
        mLocationRequest.setInterval(5000L);
        // Set the fastest update interval
        mLocationRequest.setFastestInterval(5000L);
        // Set the minimum displacement update interval
        mLocationRequest.setSmallestDisplacement(20.0F);
    }

    /**
     * Only the flag changes here; the views are not touched.
     */
    private void enableStartStopParking() {
        isLayoutStartStopEnabled = true;
    }

    private void disableStartStopParking() {
        isLayoutStartStopEnabled = false;
    }


    void startParking() {

        // With a gated off-street parking, no start request is sent from here.
        if (!isOffStreetParkingWithGate)
            sendPangoRequest(VolleyService.Services.PUT_START_PARKING_SPACE);

    }


    void stopParking() {

        if (!isOffStreetParkingWithGate)
            sendPangoRequest(VolleyService.Services.PUT_STOP_PARKING_SPACE);

    }


    /**
     * handler that switch between start and stop layout mode
     */
    private void switchLayoutStartStopMode() {

        if (isParking) {
            showStopParkingMode();

        } else {
            showStartParkingMode();


        }

        // The flag is cleared after either mode is shown.
        isFromSwitchLayout = false;

    }

    private void showStartParkingMode() {

        setParkingDetails(isParking);
        // Nothing is animated until the controls layout is open; the parking details above are
        // applied either way.
        if (isControlsLayoutOpen) {
            // the layoutControls are there, and we aren't just on the start up mode
            // time to open them

            if (isFirstTimeLoadingAnimation) {
                isFirstTimeLoadingAnimation = false;
                // On the first show, car, city and zone expand together after a 300 ms delay.
                mHandler.postDelayed(new Runnable() {


                    @Override
                    public void run() {
                        layoutSelectCar.clearAnimation();
                        layoutSelectCity.clearAnimation();
                        layoutSelectZone.clearAnimation();


                        layoutSelectCar.startAnimation(expandButtons(
                                layoutSelectCar, initiallayout_testWidth, false, carImg, textCarID, false));
                        layoutSelectCity.startAnimation(expandButtons(
                                layoutSelectCity, initiallayout_testWidth, false, cityImg, textCity, false));
                        layoutSelectZone.startAnimation(expandButtons(
                                layoutSelectZone, initiallayout_testWidth, false, zoneImg, textZone, false));


                    }
                }, 300);


            } else {

                // On later switches, controls that only belong to a parking are collapsed, and
                // city and zone slide back before expanding.
                mHandler.postDelayed(new Runnable() {


                    @Override
                    public void run() {
                        AnimatorListenerAdapter listenerlayoutCity = new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                layoutSelectCity.clearAnimation();

                                // The expansion starts only when the slide back to the origin
                                // ends, so the two animations do not overlap.
                                layoutSelectCity.startAnimation(expandButtons(
                                        layoutSelectCity, initiallayout_testWidth, false, cityImg, textCity, false));
                            }

                        };

                        AnimatorListenerAdapter listenerlayoutZone = new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                layoutSelectZone.clearAnimation();

                                layoutSelectZone.startAnimation(expandButtons(
                                        layoutSelectZone, initiallayout_testWidth, false, zoneImg, textZone, false));
                            }

                        };

                        if (layoutValidation.getVisibility() == View.VISIBLE) {
                            layoutValidation.clearAnimation();
                            // On hiding paths expandButtons gets true for both flags; on showing
                            // paths it gets false for both.
                            layoutValidation.startAnimation(expandButtons(
                                    layoutValidation, initiallayout_testWidth, true, validationImg, textValidation, true));
                        }

                        if (layoutRepark.getVisibility() == View.VISIBLE) {
                            layoutRepark.clearAnimation();
                            layoutRepark.startAnimation(expandButtons(
                                    layoutRepark, initiallayout_testWidth, true, reparkImg, textRepark, true));
                        }

                        // City and zone are animated only when hidden; if they are already visible
                        // they are left as they are.
                        if (layoutSelectCity.getVisibility() != View.VISIBLE) {
                            layoutSelectCity.clearAnimation();
                            enableView(layoutSelectCity);
                            ViewPropertyAnimator.animate(layoutSelectCity).translationX(0).translationY(0)
                                    .setDuration(300).setListener(listenerlayoutCity);
                        }

                        if (layoutSelectZone.getVisibility() != View.VISIBLE) {
                            layoutSelectZone.clearAnimation();
                            enableView(layoutSelectZone);
                            ViewPropertyAnimator.animate(layoutSelectZone).translationX(0).translationY(0)
                                    .setDuration(300).setListener(listenerlayoutZone);
                        }

                    }
                }, 200);

            }
        }

    }

    private void setParkingDetails(boolean isParking) {
        if (isParking) {

            int parkingType = pangoData.getUserCurrentParking().getParkingType();

            stopParkingImg.setVisibility(View.VISIBLE);
            if (parkingType == 2) {

                // Once a get-my-car request is sent, the control is disabled and the timer stops.
                // Nothing here re-enables it; only another call to this method with a different
                // state can.
                if (pangoData.getUserCurrentParking().isGet_my_car_request_sent()) {
                    LayoutStartStop.setBackgroundResource(R.drawable.request_recieived);
                    stopParkingImg.setVisibility(View.GONE);
                    chronometerParking.stop();
                    chronometerParking.setVisibility(View.GONE);
                    disableStartStopParking();
                } else {

                    stopParkingImg.setBackgroundResource(R.drawable.get_my_car);
                    LayoutStartStop.setBackgroundResource(R.drawable.selector_layout_stop);
                    String parkingStartTime = pangoData.getUserCurrentParking().getParkingStartTime();
                    long baseForChronometer = DateTimeUtil.getValidLocalParkingTime(parkingStartTime) ;
                    // The base is set so that elapsedRealtime minus base equals the value returned
                    // for the start time. For example, a return of 600000 ms puts the base ten
                    // minutes in the past, so the chronometer opens at 10:00 and counts up from
                    // there.
                    chronometerParking.setBase(SystemClock.elapsedRealtime() - baseForChronometer);
                    chronometerParking.setVisibility(View.VISIBLE);
                    chronometerParking.start();
                    enableStartStopParking();
                }
            } else {
                stopParkingImg.setVisibility(View.VISIBLE);
                stopParkingImg.setBackgroundResource(R.drawable.ic_stop_text);

                if (parkingType == 4) {
                    LayoutStartStop.setBackgroundResource(R.drawable.ic_stop);
                    stopParkingImg.setVisibility(View.INVISIBLE);
                    String parkingEndTime = pangoData.getUserCurrentParking().getParkingEndTime();
                    long baseForChronometer = DateTimeUtil.getValidLocalParkingTime(parkingEndTime) ;
                    // For type 4 the base is computed from the end time and added rather than
                    // subtracted, and start(true) is used instead of start(). This is the only
                    // branch that runs the chronometer this way.
                    chronometerParking.setBase(SystemClock.elapsedRealtime() + baseForChronometer);
                    chronometerParking.start(true);
                } else {
                    LayoutStartStop.setBackgroundResource(R.drawable.selector_layout_stop);
                    String parkingStartTime = pangoData.getUserCurrentParking().getParkingStartTime();
                    long baseForChronometer = DateTimeUtil.getValidLocalParkingTime(parkingStartTime) ;
                    chronometerParking.setBase(SystemClock.elapsedRealtime() - baseForChronometer);
                    chronometerParking.start();
                }


                chronometerParking.setVisibility(View.VISIBLE);

                enableStartStopParking();
            }
            // Type 1 is the only type that marks the parking as off-street with a gate. That flag
            // turns startParking and stopParking into no-ops until a later call resets it.
            if (parkingType == 1) { // get barriers

                int zoneID = pangoData.getUserCurrentParking().getParkingLocation().getZoneId();
                // The exit barriers are loaded for the current zone only. The zone ID comes from
                // the parking location, so type 1 parkings need a location.
                zoneExitBarriers = pangoData.getBarriersByZone(zoneID, false);
                isOffStreetParkingWithGate = true;
            } else {
                isOffStreetParkingWithGate = false;
            }
        } else {
            chronometerParking.stop();
            chronometerParking.setVisibility(View.GONE);
            stopParkingImg.setVisibility(View.INVISIBLE);
            LayoutStartStop.setBackgroundResource(R.drawable.selector_layout_start);
        }
    }

    private void showStopParkingMode() {

        setParkingDetails(isParking);

        if (isControlsLayoutOpen) {
            // the layoutControls are there, and we aren't just on the start up mode
            // time to open them

            if (isFirstTimeLoadingAnimation) {
                // time to show the layout

                isFirstTimeLoadingAnimation = false;

                mHandler.postDelayed(new Runnable() {


                    @Override
                    public void run() {
                        // While parked, city and zone cannot be changed, so they are disabled and
                        // only the car button expands.
                        disableView(layoutSelectCity);
                        disableView(layoutSelectZone);

                        layoutSelectCar.startAnimation(expandButtons(
                                layoutSelectCar, initiallayout_testWidth, false, carImg, textCarID, false));
                    }
                }, 300);

                if (pangoData.getUserCurrentParking().isValidation_enabled()) {

                    // At 350 ms this runs after the car button, which expands at 300 ms.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            enableView(layoutValidation);
                            layoutValidation.startAnimation(expandButtons(
                                    layoutValidation, initiallayout_testWidth, false, validationImg, textValidation, false));
                        }
                    }, 350);

                }
                // Type 4 is the only type that shows the repark control.
                if (pangoData.getUserCurrentParking().getParkingType() == 4) {
                    mHandler.postDelayed(new Runnable() {


                        @Override
                        public void run() {
                            enableView(layoutRepark);
                            layoutRepark.startAnimation(expandButtons(
                                    layoutRepark, initiallayout_testWidth, false, reparkImg, textRepark, false));
                        }
                    }, 350);

                }

            } else {
                // On later switches, city and zone collapse first at 200 ms, and validation and
                // repark are shown or hidden after them.
                mHandler.postDelayed(new Runnable() {


                    @Override
                    public void run() {
                        if (layoutSelectCity.getVisibility() == View.VISIBLE) {
                            layoutSelectCity.clearAnimation();
                            layoutSelectCity.startAnimation(expandButtons(
                                    layoutSelectCity, initiallayout_testWidth, true, cityImg, textCity, true));
                        }

                        if (layoutSelectZone.getVisibility() == View.VISIBLE) {
                            layoutSelectZone.clearAnimation();
                            layoutSelectZone.startAnimation(expandButtons(
                                    layoutSelectZone, initiallayout_testWidth, true, zoneImg, textZone, true));
                        }

                    }
                }, 200);

                if (pangoData.getUserCurrentParking().isValidation_enabled()) {

                    mHandler.postDelayed(new Runnable() {


                        @Override
                        public void run() {
                            AnimatorListenerAdapter listenerlayoutValidation = new AnimatorListenerAdapter() {

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    layoutValidation.clearAnimation();
                                    layoutValidation.startAnimation(expandButtons(
                                            layoutValidation, initiallayout_testWidth, false, validationImg, textValidation, false));
                                }

                            };

                            // The control slides in and expands only when hidden, so a repeated
                            // switch does not restart its animation.
                            if (layoutValidation.getVisibility() != View.VISIBLE) {

                                enableView(layoutValidation);
                                layoutValidation.clearAnimation();
                                ViewPropertyAnimator.animate(layoutValidation).translationX(0).translationY(0)
                                        .setDuration(300).setListener(listenerlayoutValidation);
                            }


                        }
                    }, 200);

                } else if (layoutValidation.getVisibility() == View.VISIBLE) {
                    layoutValidation.clearAnimation();
                    layoutValidation.startAnimation(expandButtons(
                            layoutValidation, initiallayout_testWidth, true, validationImg, textValidation, true));
                }


                if (pangoData.getUserCurrentParking().getParkingType() == 4) {
                    mHandler.postDelayed(new Runnable() {


                        @Override
                        public void run() {
                            AnimatorListenerAdapter listenerlayoutRepark = new AnimatorListenerAdapter() {

                                @Override
                                public void onAnimationEnd(Animator animation) {

                                    layoutRepark.clearAnimation();
                                    layoutRepark.startAnimation(expandButtons(
                                            layoutRepark, initiallayout_testWidth, false, reparkImg, textRepark, false));
                                }

                            };

                            if (layoutRepark.getVisibility() != View.VISIBLE) {

                                enableView(layoutRepark);
                                layoutRepark.clearAnimation();
                                ViewPropertyAnimator.animate(layoutRepark).translationX(0).translationY(0)
                                        .setDuration(300).setListener(listenerlayoutRepark);

                            }


                        }
                    }, 200);

                } else if (layoutRepark.getVisibility() == View.VISIBLE) {
                    layoutRepark.clearAnimation();
                    layoutRepark.startAnimation(expandButtons(
                            layoutRepark, initiallayout_testWidth, true, reparkImg, textRepark, true));
                }


            }
        }

    }

}
