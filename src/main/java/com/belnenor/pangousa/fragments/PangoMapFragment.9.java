package com.belnenor.pangousa.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.actionbarsherlock.app.SherlockFragment;
import com.android.volley.RequestQueue;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.VisibleRegion;
import com.belnenor.pangousa.Consts;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.NewRegistrationActivity;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.SplashActivity;
import com.belnenor.pangousa.interfaces.DataSynchronizeObserver;
import com.belnenor.pangousa.models.CarStatus;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.VolleyService;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class PangoMapFragment extends SherlockFragment implements
        DataSynchronizeObserver, GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener, GoogleMap.OnCameraChangeListener, VolleyService.VolleyServiceListener {

    private static int[] $SWITCH_TABLE$com$belnenor$pangousa$utils$VolleyService$Services;

    private static final String TAG = PangoMapFragment.class.getSimpleName();

    /**
     * These are static, so they are shared by every instance of this fragment and kept for the
     * life of the process.
     */
    static int initialBUTTONWidth = 0;
    static int initiallayout_testWidth = 0;
    static int layout_menu_parko_width = 0;
    static int[] locationBtnSelectCar = new int[2];
    static int[] locationBtnSelectCity = new int[2];
    static int[] locationBtnSelectZone = new int[2];
    static int[] locationBtnSelectValidation = new int[2];
    static int[] locationBtnSelectRepark = new int[2];
    static int[] locationImgDummy = new int[2];

    private PangoData pangoData;

    private SharedPreferences prefs;


    private LocationClient mLocationClient;

    private LocationRequest mLocationRequest;

    private RequestQueue queue;

    private Marker myLocationMarker;
    private LatLng latLngUserUpdatedLocation, latLngLastCameraPosition;
    private boolean pendingPublishReauthorization = false;
    private boolean isDrawUserLocationMarkerFirstTime;

    private boolean addLinesToMapfinish = true;
    private RelativeLayout layout_progress_bar_map ;


    private boolean disableOnLocationChanged = false;

    private RelativeLayout legendParkoLines;

    private int pretimeDuration;

    private UiLifecycleHelper uiHelper;

	private Context appContext;

    private GoogleMap map;


    /*
     * Google Play Services connectivity
     */

    private boolean servicesConnected() {
        Dialog errorDialog;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        // Returns true only on SUCCESS. Otherwise an error dialog is shown when one exists for the
        // code, and false is returned.
        if (resultCode == ConnectionResult.SUCCESS) {
            Log.d("Location Updates",
                    "Google Play services is available.");
            return true;
        } else {
            errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(),
                    9000);
            if (errorDialog != null) {
                SplashActivity.ErrorDialogFragment errorFragment = new SplashActivity.ErrorDialogFragment();
                errorFragment.setDialog(errorDialog);
                errorFragment.show(getActivity().getSupportFragmentManager(), "Location Updates");
            }
        }
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {

        if (location != null) {
            LatLng curLatLng = new LatLng(location.getLatitude(),
                    location.getLongitude());
            // A fix is accepted when it lies 10 m or more from the last accepted fix, or while
            // isDrawUserLocationMarkerFirstTime is set.
            if (isLocationUpdateRequired(curLatLng, latLngUserUpdatedLocation) || isDrawUserLocationMarkerFirstTime) {
                if (isDrawUserLocationMarkerFirstTime) {
                    isDrawUserLocationMarkerFirstTime = false;
                }
                // Distance is measured from the last accepted fix, not the last reported one.
                // Small moves add up until they reach 10 m in total.
                latLngUserUpdatedLocation = new LatLng(location.getLatitude(),
                        location.getLongitude());
                String msg = "Updated Location: " +
                		 Double.toString(location.getLatitude()) + "," +
                		 Double.toString(location.getLongitude());
                Log.i(TAG, "Location updated: " + msg);
                // Stored as strings, and the location is marked as a real fix rather than the
                // default.
                pangoData.setUserLat(location.getLatitude() + "");
                pangoData.setUserLon(location.getLongitude() + "");
                pangoData.setDefaultLocation(false);
                // The old marker is removed first so at most one own-location marker is on the
                // map.
                if (myLocationMarker != null) {
                    myLocationMarker.remove();
                }
                if (map != null) {
                    if (!disableOnLocationChanged) {
                        // The camera follows the user at zoom 16 unless disableOnLocationChanged
                        // is set. The marker still moves in either case.
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLngUserUpdatedLocation, 16);
                        map.animateCamera(cameraUpdate);
                    }


                    myLocationMarker = map.addMarker(new MarkerOptions()
                            .position(latLngUserUpdatedLocation)
                            .icon(BitmapDescriptorFactory
                                    .defaultMarker(180)));

                }

            }
        }

    }

    private boolean isLocationUpdateRequired(LatLng curLocation, LatLng lastLocation) {
        float results[] = new float[5];
        Location.distanceBetween(curLocation.latitude, curLocation.longitude, lastLocation.latitude, lastLocation.longitude, results);
        // The cast truncates, so 9.99 m becomes 9 and is not an update. results[0] holds the
        // distance in metres. Both arguments must be non-null.
        int distanceMeters = (int) results[0];
        Log.i(TAG, "isLocationUpdateRequired: " + distanceMeters);
        if (distanceMeters >= 10) {
            return true;
        }
        return false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                // The resolution is started on the activity, so its result goes to the activity's
                // onActivityResult, not this fragment's.
                connectionResult.startResolutionForResult(getActivity(), 9000);
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        } else {
            showErrorDialog(connectionResult.getErrorCode());
        }

    }

    /*
     * Shows the Google Play services error dialog for the given error code.
     */
    private void showErrorDialog(int errorCode) {

        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(),
                9000);

        if (errorDialog != null) {
            SplashActivity.ErrorDialogFragment errorFragment = new SplashActivity.ErrorDialogFragment();
            errorFragment.setDialog(errorDialog);
            errorFragment.show(getActivity().getSupportFragmentManager(), "Location Updates");
        }

    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "Play Services Connected");
        // Updates can only be requested once the client is connected, so it is done in this
        // callback.
        mLocationClient.requestLocationUpdates(mLocationRequest, this);

    }

    @Override
    public void onDisconnected() {
        Log.i(TAG, "Google Play Services Disconnected. Please re-connect.");
    }


    /**
     * Requests a Pango service
     *
     * @param service the service to request
     */
    private void sendPangoRequest(VolleyService.Services service) {
        JSONObject data = null;
        // Only the services handled here are sent; any other service is ignored
        switch ($SWITCH_TABLE$com$belnenor$pangousa$utils$VolleyService$Services()[service.ordinal()]) {
            // Case labels are values looked up by ordinal in the switch table, not ordinals. These
            // three send the request with data left null.
            case 3:
            case 10:
            case 26:
                break;
            case 6:
            case 7:
            case 8:
                showProgressBarLoadingStartStopLayout(true);
			    CarStatus currentParking = pangoData.getUserCurrentParking();
                data = new JSONObject();
                try {
                    data.put("carNo", currentParking.getCar_no());
                    // A stop request carries only carNo, deviceType, lat and lng.
                    if (service != VolleyService.Services.PUT_STOP_PARKING_SPACE) {
                        Log.e("dana", "ParkingLocation:" + currentParking.getParkingLocation().toString());
                        // With no space number, this is zone parking and space is sent as "0".
                        // Otherwise zoneId is sent as 0 and the space number is used. Only one of
                        // the two is ever meaningful.
                        if (TextUtils.isEmpty(currentParking.getParkingLocation().getSpace_number())) {
                            data.put("zoneId", currentParking.getParkingLocation().getZoneId());
                            data.put("space", "0");
                            data.put("Duration", pretimeDuration);
                        } else {
                            data.put("zoneId", 0);
                            data.put("space", currentParking.getParkingLocation().getSpace_number());
                            data.put("Duration", pretimeDuration);
                        }
                        data.put("cityId", pangoData.getCurrentCity().id);
                    }
                    data.put("deviceType", "Android");
                    data.put("lat", pangoData.getUserLat());
                    data.put("lng", pangoData.getUserLon());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                return;
        }

        queue.add(VolleyService.createVolleyRequest(service, data, this));

    }

    /**
     * Reads last car id from shared preferences
     *
     * @return last car id
     */
    private String getLastCarSharedPreferences() {
        SharedPreferences settings = appContext.getSharedPreferences(Consts.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // "NO_CAR" is returned when no car has been saved yet.
        String carID = settings.getString("last car", "NO_CAR");
        return carID;
    }

    /**
     * Saves preference for last selected car
     *
     * @param carID
     */
    private void saveLastCarSharedPreferences(String carID) {
        SharedPreferences settings = appContext.getSharedPreferences(Consts.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Commit the edits!
        editor.putString("last car", carID);
        // commit writes synchronously before returning.
        editor.commit();
    }

    private void logMsg(String msg) {
        Log.i("ViewProperty", msg);

    }


    private void showProgressBarLoadingStartStopLayout(boolean isStart) {
        if (isStart) {
            layout_progress_bar_map.setVisibility(View.VISIBLE);
        } else {
            layout_progress_bar_map.setVisibility(View.GONE);
        }
    }

    /**
     * Haversine great-circle distance on a sphere of mean radius 6,371,000 m. For example, points
     * 0.01° of latitude apart are 0.00017453 rad apart, about 1112 m.
     */
    public static double getDistanceinMetersBetweenTwoCoordinates(double lat1, double lon1, double lat2, double lon2) {
        int R = 6371000; // radius of earth in meter
        double dLat = Math.toRadians((lat2 - lat1));
        double dLon = Math.toRadians((lon2 - lon1));
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return R * c;
    }

    @Override
    public void onCameraChange(CameraPosition pos) {
        Log.i(TAG, "Camera new pos: " + pos.target.toString());

        if (pangoData.getPangoUser().getParkingAvailability()) {
            LatLng cornerRightUpper = map.getProjection().getVisibleRegion().latLngBounds.northeast;
            LatLng cornerleftBottom = map.getProjection().getVisibleRegion().latLngBounds.southwest;
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int heightSreen = displaymetrics.heightPixels;
            int widthScreen = displaymetrics.widthPixels;
            // Both points start at the centre of the whole display, not of the map view.
            Point pointCenterTr = new Point(widthScreen / 2, heightSreen / 2);
            Point pointCenterBl = new Point(widthScreen / 2, heightSreen / 2);
            LatLng latLngUppercornerLeft = map.getProjection().getVisibleRegion().farLeft;
            LatLng latLngUppercornerRight = map.getProjection().getVisibleRegion().farRight;
            // The visible width in metres is measured between the two far (top) corners of the
            // visible region.
            double dist = getDistanceinMetersBetweenTwoCoordinates(latLngUppercornerLeft.latitude, latLngUppercornerLeft.longitude,
                    latLngUppercornerRight.latitude, latLngUppercornerRight.longitude);
            double pixelPerMeters = widthScreen / dist;
            // This is the pixel count for 750 m, half of a 1500 m box centred on the screen. For
            // example, at 1080 px width over 1000 m visible, that is 1.08 px/m, so 810 px. The
            // Point fields are ints, so the += and -= below truncate the fraction.
            double halfWidthPixels = (1500 * pixelPerMeters) / 2;
            pointCenterTr.x += halfWidthPixels;
            pointCenterTr.y -= halfWidthPixels;
            pointCenterBl.x -= halfWidthPixels;
            pointCenterBl.y += halfWidthPixels;

            LatLng LatLngTr = map.getProjection().fromScreenLocation(pointCenterTr);
            LatLng LatLngBl = map.getProjection().fromScreenLocation(pointCenterBl);
            // The corners are stored as "lat,lng" strings. North-east is x+/y- because screen y
            // grows downward.
            pangoData.setLatLngNortHeast(LatLngTr.latitude + "," + LatLngTr.longitude);
            pangoData.setLatLngSouthWest(LatLngBl.latitude + "," + LatLngBl.longitude);

            VisibleRegion vr = map.getProjection().getVisibleRegion();

            // Below 2250 m of visible width, lines are requested. At or above it, every drawn line
            // and its data is cleared and the legend hidden.
            if (dist < 2250) {


                if (addLinesToMapfinish) {
                    // Cleared before the request so that camera moves while it is false send no
                    // further line request.
                    addLinesToMapfinish = false;
                    if (vr.latLngBounds.getCenter().latitude >= cornerleftBottom.latitude
                            && vr.latLngBounds.getCenter().longitude >= cornerleftBottom.longitude
                            &&
                            vr.latLngBounds.getCenter().latitude <= cornerRightUpper.latitude
                            && vr.latLngBounds.getCenter().longitude <= cornerRightUpper.longitude
                            ) {
                        //request the line, if needed
                        sendPangoRequest(VolleyService.Services.GET_LINE_TO_DRAW);
                    }
                }

            } else {
                List<Polyline> lineC = pangoData.getPolylines();
                // Returning here also skips the best-parking update and the
                // latLngLastCameraPosition update at the end of this method. So when zoomed out
                // with no lines, the camera move is not recorded.
                if (lineC == null || lineC.size() == 0) {
                    //zoomed out too far and there are no lines to clear
                    return;
                }
                for (Polyline polyline : lineC) {
                    polyline.remove();
                }
                // The polylines, the line data and the server line data are cleared together so
                // the three stay in step.
                lineC.clear();
                pangoData.getLineDraws().clear();
                pangoData.getLineDrawsFromServer().clear();
                legendParkoLines.setVisibility(View.GONE);
                legendParkoLines.invalidate();
            }

        }

        // The camera target is recorded as the best-parking point whether or not availability mode
        // is on.
        pangoData.setBestParkingLat(pos.target.latitude + "");
        pangoData.setBestParkingLon(pos.target.longitude + "");

        if(pangoData.getPangoUser().getBestParkingMode()) {
            initBestParkingTask();
        }

        latLngLastCameraPosition = new LatLng(pos.target.latitude, pos.target.longitude);


    }

    /**
     * Saves boolean parameters into shared preferences
     *
     * @param key   the key
     * @param value the value
     */
    private void savePreferences(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }


    /**
     * Switches to new fragment and shows it
     * @param newContent the new fragment
     * @param tag the fragment tag
     */
    private void switchFragment(Fragment newContent, String tag) {
        // There is no activity while the fragment is detached, so nothing is switched.
        if (getActivity() == null)
            return;
        if (getActivity() instanceof NewRegistrationActivity)	{
            NewRegistrationActivity testNewRegistrationActivity = (NewRegistrationActivity) getActivity();
            testNewRegistrationActivity.switchContent(newContent, tag, true);
        }
        else {
            // Any host other than NewRegistrationActivity is cast to MainActivity.
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.switchContent(newContent, tag, true, false);
        }
    }

    //set place icon on map
    private int setPlacesIcon(int maxSpace, int freeSpace, int parkingAvailability) {

        int resID;

        // An availability of 9 picks ic_price_test whatever the space counts are.
        if (parkingAvailability == 9) {
            resID = R.drawable.ic_price_test;
        } else {
            // For example, 3 free of 8 gives 0.375, which is graph7. Shared bounds go to the first
            // matching range, so exactly 0.125 is graph9. With maxSpace 0 the ratio is Infinity or
            // NaN, which fails every range and falls to ic_price_test, as do negative ratios and
            // those above 1.125.
            double d = (double) ((double) freeSpace / (double) maxSpace);


            if (0 <= d && d <= 0.125) {

                resID = R.drawable.graph9;


            } else if (0.125 <= d && d <= 0.250) {

                resID = R.drawable.graph8;

            } else if (0.250 <= d && d <= 0.375) {

                resID = R.drawable.graph7;

            } else if (0.375 <= d && d <= 0.5) {

                resID = R.drawable.graph6;

            } else if (0.5 <= d && d <= 0.625) {

                resID = R.drawable.graph5;

            } else if (0.625 <= d && d <= 0.75) {

                resID = R.drawable.graph4;

            } else if (0.75 <= d && d <= 0.875) {

                resID = R.drawable.graph3;

            } else if (0.875 <= d && d <= 1) {

                resID = R.drawable.graph2;

            } else if (1 <= d && d <= 1.125) {

                resID = R.drawable.graph1;

            } else {

                resID = R.drawable.ic_price_test;

            }
        }

        return resID;
    }

    private Bitmap writeTextOnDrawable(int drawableId, String text) {

        // Decoded resources are immutable, and Canvas needs a mutable bitmap, so a mutable
        // ARGB_8888 copy is drawn on.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId)
                .copy(Bitmap.Config.ARGB_8888, true);

        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(convertToPixels(getActivity(), 11));

        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);

        Canvas canvas = new Canvas(bm);

        //If the text is bigger than the canvas , reduce the font size
        if (textRect.width() >= (canvas.getWidth() - 4))    //the padding on either sides is considered as 4, so as to appropriately fit in the text
            paint.setTextSize(convertToPixels(getActivity(), 7));        //Scaling needs to be used for different dpi's

        //Calculate the positions
        int xPos = (int) ((canvas.getWidth() / 2) - 2);     //-2 is for regulating the x position offset


        //"- ((paint.descent() + paint.ascent()) / 2)" is the distance from the baseline to the center.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));

        canvas.drawText(text, xPos, yPos, paint);

        return bm;

    }

    public static int convertToPixels(Context context, int nDP) {
        final float conversionScale = context.getResources().getDisplayMetrics().density;

        // Adding 0.5 before the cast rounds to the nearest pixel. For example, 11 dp at density
        // 1.5 gives 16.5 + 0.5 = 17 px, and 7 dp at density 2.0 gives 14 px.
        return (int) ((nDP * conversionScale) + 0.5f);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook session gets every activity result, whatever the request code.
        Session.getActiveSession().onActivityResult(this.getActivity(), requestCode, resultCode, data);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The static layout values are written into the bundle along with this instance's flag.
        outState.putBoolean("pendingPublishReauthorization", pendingPublishReauthorization);
        outState.putInt("initialBUTTONWidth", initialBUTTONWidth);
        outState.putInt("initiallayout_testWidth", initiallayout_testWidth);
        outState.putInt("layout_menu_parko_width", layout_menu_parko_width);
        outState.putIntArray("locationBtnSelectCar", locationBtnSelectCar);
        outState.putIntArray("locationBtnSelectCity", locationBtnSelectCity);
        outState.putIntArray("locationBtnSelectZone", locationBtnSelectZone);
        outState.putIntArray("locationBtnSelectValidation", locationBtnSelectValidation);
        outState.putIntArray("locationBtnSelectRepark", locationBtnSelectRepark);
        outState.putIntArray("locationImgDummy", locationImgDummy);

        if (uiHelper != null)
            uiHelper.onSaveInstanceState(outState);
    }

    private void DisplayShareDialogSuccess() {

        AlertUtil.createCustomDialog(getActivity(), R.string.app_name, R.string.fb_post_success, true, R.string.ok).show();
    }

    private void showCouponsDialog() {
        final ViewGroup nullParent = null;
        // Inflated with a null parent, so the root's layout_ attributes get no parent to apply to.
        View content = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_promotion, nullParent);
        final EditText promotionCode = (EditText) content
                .findViewById(R.id.promotion_code);
        DialogInterface.OnClickListener promotionDialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (TextUtils.isEmpty(promotionCode.getText())) {
                    Toast.makeText(getActivity(), R.string.empty_coupon_code,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is dismissed only after a non-empty code has been sent.
                    sendPromotionRequest(promotionCode.getText().toString());
                    dialog.dismiss();
                }
            }
        };

        AlertUtil.showDecoratedDialog(getActivity(),
                getString(R.string.coupon_title),
                content, getString(R.string.ok),
                getString(R.string.cancel), promotionDialogListener, null);
    }



    private void sendPromotionRequest(String text) {
        // The progress bar is shown before the request is queued.
        showProgressBarLoadingStartStopLayout(true);
        JSONObject data = new JSONObject();
        try {
            data.put("lat", pangoData.getUserLat());
            data.put("lng", pangoData.getUserLon());
            data.put("code", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(VolleyService.createVolleyRequest(VolleyService.Services.SEND_PROMOTION, data, this));
    }


}
