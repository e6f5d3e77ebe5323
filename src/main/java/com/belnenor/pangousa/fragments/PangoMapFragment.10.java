package com.belnenor.pangousa.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.actionbarsherlock.app.SherlockFragment;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.interfaces.DataSynchronizeObserver;
import com.belnenor.pangousa.models.CarStatus;
import com.belnenor.pangousa.models.City;
import com.belnenor.pangousa.models.LineDraw;
import com.belnenor.pangousa.models.RestError;
import com.belnenor.pangousa.models.Zone;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.RestErrorHandler;
import com.belnenor.pangousa.utils.StringUtils;
import com.belnenor.pangousa.utils.VolleyService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PangoMapFragment extends SherlockFragment implements DataSynchronizeObserver,
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener, GoogleMap.OnCameraChangeListener, VolleyService.VolleyServiceListener {

	private static int[] $SWITCH_TABLE$com$belnenor$pangousa$utils$VolleyService$Services;
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private GoogleMap map;
	private static final String TAG = PangoMapFragment.class.getSimpleName();
	private Handler mHandler;

	private RequestQueue queue;

	private PangoData pangoData;
	private Gson gson;
	private RestErrorHandler pangoRestErrorHandler;

	private View.OnClickListener layoutReparkListener;
	private boolean addLinesToMapfinish = true;
	private TextView textZone;
	private boolean isParking;
	private boolean notShowAgainPopUp;
	private String lastSpaceId;

	private ProgressDialog progressDialogShareSettings;

	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	private boolean isFromShareButton;
	private boolean pendingPublishReauthorization = false;

	private void publishStory() {
		Session session = Session.getActiveSession();
		progressDialogShareSettings = new ProgressDialog(getActivity());
		progressDialogShareSettings.setMessage("Sending");
		// Any exception from show() is ignored so the post still goes ahead without the dialog.
		try {
			progressDialogShareSettings.show();
		} catch (Exception e) {
		}
		progressDialogShareSettings.setCancelable(false);
		if (session != null) {

			List<String> permissions = session.getPermissions();
			// Without publish_actions the dialog is closed and permission is requested; the post
			// is retried from SessionStatusCallback.
			if (!permissions.containsAll(PERMISSIONS)) {
				progressDialogShareSettings.dismiss();
				pendingPublishReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS);
				session.requestNewPublishPermissions(newPermissionsRequest);
				return;
			} else {

				Bundle postParams = new Bundle();
				postParams.putString("name", "Pango");
				String msg = getString(R.string.fb_share_msg_parking_details);
				// Replaces the literal placeholder "locationName" in the template with the current
				// parking's city, so current parking must be set here.
				msg = msg.replace("locationName", pangoData.getUserCurrentParking().getParkingLocation().getCityName());
				postParams.putString("message", msg);
				postParams.putString("link", getResources().getString(R.string.fb_share_pango_url));

				Request.Callback callback = new Request.Callback() {
					@Override
					public void onCompleted(Response response) {

						try {
							progressDialogShareSettings.dismiss();
						} catch (Exception e) {
						}
						FacebookRequestError error = response.getError();
						if (error != null) {
							Toast.makeText(getActivity(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
						} else {

							DisplayShareDialogSuccess();
						}
					}
				};
				Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
				RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
			}

		}

	}

	public void shareOnFacebook() {
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			publishStory();
		} else {
			this.isFromShareButton = true;
			// A session that is neither open nor closed can be opened for publishing in place; a
			// closed one cannot be reopened, so a new active session is opened instead.
			if (!session.isOpened() && !session.isClosed()) {
				session.openForPublish(new Session.OpenRequest(this).setPermissions(PERMISSIONS).setCallback(statusCallback));
			} else {
				Session.openActiveSession(getActivity(), true, statusCallback);
			}
		}
	}

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Resumes a post that publishStory paused to ask for publish permission; it runs only
			// once the token has been updated with the new permission.
			if (pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
				pendingPublishReauthorization = false;
				publishStory();
			}

			// A session opened from shareOnFacebook posts as soon as it is open; the flag is
			// cleared first so later state changes don't post again.
			if (isFromShareButton && (state.isOpened())) {
				isFromShareButton = false;
				publishStory();
			}
		}
	}

	void startParkingWithParams(final CarStatus status, final int cityID, final Object... zoneParams) {
		Runnable startParking = new Runnable() {
			@Override
			public void run() {
				if (map == null) {
					// Retries every 200 ms until the map exists, with no limit on attempts; the
					// parking flow starts only once the map is ready.
					mHandler.postDelayed(this, 200);
				} else {
					// Drops every request still queued so a late response from an earlier city or
					// zone cannot overwrite the state set below.
					queue.cancelAll(new RequestQueue.RequestFilter() {

						@Override
						public boolean apply(com.android.volley.Request<?> request) {
							return true;
						}
					});
					setCarStatus(status);
					City city = pangoData.getCityByID(cityID);
					setCity(city, false);
					showProgressBarLoadingStartStopLayout(true);
					queue.add(VolleyService.createVolleyRequest(VolleyService.Services.GET_ZONES_ONLY, null,
							new VolleyService.VolleyServiceListener() {
						@Override
						public void onServiceSuccess(VolleyService.Services service, String response) {
							Type collectionType = new TypeToken<ArrayList<Zone>>() {
							}.getType();
							ArrayList<Zone> zones = gson.fromJson(response, collectionType);
							pangoData.setCurrentZones(zones);
							// The first parameter chooses the path: a String is a space id and
							// goes through checkSpaceParkingType, while anything else must be an
							// Integer zone ID. At least one parameter is required.
							if (zoneParams[0] instanceof String) {
								Zone mZone = new Zone();
								mZone.name = zoneParams[0].toString();
								mZone.isSpace = true;
								lastSpaceId = mZone.name;
								checkSpaceParkingType(mZone);
							} else {
								setZone(pangoData.getZoneByID((Integer) zoneParams[0]));
								isParking = status.isParked();
								showConfirmationStartStopDialog();
							}

						}

						@Override
						public void onServiceError(VolleyService.Services service, VolleyError error) {
							showProgressBarLoadingStartStopLayout(false);
							RestError response = RestError.getRestErrorFromResponse(error, service.name());
							pangoRestErrorHandler.handlePangoRestError(response, false);
						}
					}));
				}
			}
		};
		mHandler.postDelayed(startParking, 200);
	}

	void stopCurrentParking(final CarStatus status) {
		Runnable stopParking = new Runnable() {
			@Override
			public void run() {
				if (map == null) {
					mHandler.postDelayed(this, 200);
				} else {
					setCarStatus(status);
					isParking = status.isParked();
					// Parking types 4 and 5 skip the confirmation dialog and go through the repark
					// listener, which is called with a null view.
					if (status.getParkingType() != 4 && status.getParkingType() != 5)
						showConfirmationStartStopDialog();
					else
						layoutReparkListener.onClick(null);
				}
			}
		};
		mHandler.postDelayed(stopParking, 200);
	}

	@Override
	public void onServiceSuccess(VolleyService.Services service, String response) {
		// Responses that arrive after the fragment has detached are dropped, because the handlers
		// below need the activity for dialogs and toasts.
		if (getActivity() == null)
			return;

		Log.i(TAG, service.name() + " finished successfully");
		// cases are the service's index in the switch table
		switch ($SWITCH_TABLE$com$belnenor$pangousa$utils$VolleyService$Services()[service.ordinal()]) {
		case 6:
			showProgressBarLoadingStartStopLayout(false);
			showConfirmationDialog(false, StringUtils.stripQuotes(response));
			break;

		case 10:
			CarStatus carStatus = new CarStatus(pangoData.getUserCurrentParking());
			// The flag is set both on the copy stored in the status list and on the current
			// parking itself.
			carStatus.setGet_my_car_request_sent(true);
			pangoData.updateUserParkingStatusList(carStatus);
			pangoData.getUserCurrentParking().setGet_my_car_request_sent(true);
			disableStartStopParking();
			switchLayoutStartStopMode();
			break;

		case 3:
			ArrayList<CarStatus> parkings = new ArrayList<CarStatus>();
			Type collectionType = new TypeToken<ArrayList<CarStatus>>() {
			}.getType();
			try {
				// Car statuses sit under getParkingInfoResult.carsStatus. If parsing fails, an
				// empty list is stored and the success callback still runs.
				JSONObject jsonObject = new JSONObject(response);
				jsonObject = jsonObject.getJSONObject("getParkingInfoResult");
				JSONArray array = jsonObject.getJSONArray("carsStatus");
				parkings = gson.fromJson(array.toString(), collectionType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			pangoData.setCarStatus(parkings);
			onUpdateParkingStatusSuccess();
			break;

		// Plain-text error bodies are caught before JSON parsing. Every exit that draws nothing
		// sets addLinesToMapfinish back to true.
		case 26:
			if (response.contains("Please submit valid GET request") || response.equals("Error processing request")
					|| response.equals("No closest city found")) {
				addLinesToMapfinish = true;
				return;
			}
			ArrayList<LineDraw> lcs = new ArrayList<LineDraw>();
			try {
				JsonParser parser = new JsonParser();
				JsonArray jArray = parser.parse(response).getAsJsonArray();
				// An empty array means there is nothing to draw, so the map is left as it is.
				if (jArray.size() == 0) {
					addLinesToMapfinish = true;
					return;
				}
				for (JsonElement obj : jArray) {
					LineDraw cse = gson.fromJson(obj, LineDraw.class);
					lcs.add(cse);
				}
				pangoData.setLineDrawsFromServer(lcs);
				addLineToMap();
			} catch (Exception e) {
				addLinesToMapfinish = true;
				return;
			}

			break;

		case 29:
			try {
				showProgressBarLoadingStartStopLayout(false);
				collectionType = new TypeToken<ArrayList<City>>() {
				}.getType();
				ArrayList<City> cities = gson.fromJson(response, collectionType);
				pangoData.setCities(cities);
				showMessages();
			} catch (Exception e) {
			}
			break;

		case 30:
			ArrayList<Zone> zones;
			try {
				collectionType = new TypeToken<ArrayList<Zone>>() {
				}.getType();
				zones = gson.fromJson(response, collectionType);
			} catch (Exception e) {
				return;
			}
			// After reducing, more than one zone opens the chooser and exactly one is selected
			// directly; with none, no zone is set. Any earlier space selection is cleared.
			reduceSpacesZones(zones);
			pangoData.setCurrentZones(zones);
			pangoData.setCurrentSpace(null);
			lastSpaceId = null;
			showProgressBarLoadingStartStopLayout(false);
			if (zones.size() > 1) {
				showZoneDialog();
			} else if (zones.size() == 1) {
				setZone(zones.get(0));
			}

			break;

		case 36:
			// The flag and the hidden progress bar stay in place even if parsing fails and returns
			// early.
			notShowAgainPopUp = true;
			showProgressBarLoadingStartStopLayout(false);
			Zone multiSpaceParkedZone = null;
			try {
				multiSpaceParkedZone = gson.fromJson(response, Zone.class);
			} catch (Exception e) {
				return;
			}
			Zone currentZone = new Zone();
			currentZone.parkingType = multiSpaceParkedZone.parkingType;
			// The returned zone gives only its type and limits; its name comes from the space id
			// stored in lastSpaceId. Limits are copied only for parking type 4.
			currentZone.name = lastSpaceId;
			currentZone.isSpace = true;
			pangoData.setCurrentSpace(multiSpaceParkedZone);
			if (StringUtils.getIntParkingType(currentZone.parkingType) == 4) {
				currentZone.parkingLimit = multiSpaceParkedZone.parkingLimit;
				currentZone.parkingLimitMin = multiSpaceParkedZone.parkingLimitMin;
				currentZone.parkingLimitStep = multiSpaceParkedZone.parkingLimitStep;
			}
			setZone(currentZone);
			break;

		case 31:
			showProgressBarLoadingStartStopLayout(false);
			String spaceZone = StringUtils.stripQuotes(response);
			AlertUtil.createCustomDialog(getActivity(), R.string.app_name, spaceZone, true, R.string.ok).show();
			break;

		case 40:
			showProgressBarLoadingStartStopLayout(false);
			String zoneSpace = StringUtils.stripQuotes(response);
			AlertUtil.createCustomDialog(getActivity(), R.string.app_name, zoneSpace, true, R.string.ok).show();
			break;

		case 7:
			try {
				carStatus = gson.fromJson(response, CarStatus.class);
				pangoData.setUserCurrentParking(new CarStatus(carStatus));
				pangoData.updateUserParkingStatusList(carStatus);
				onStartParkingSuccess();
			} catch (Exception e) {
			}
			break;

		case 8:
			try {
				carStatus = gson.fromJson(response, CarStatus.class);
				pangoData.setUserCurrentParking(new CarStatus(carStatus));
				// The balance is refreshed from the stop-parking response.
				pangoData.getPangoUser().setBalance(carStatus.getBalance());
				pangoData.updateUserParkingStatusList(carStatus);
				onStopParkingSuccess();
			} catch (Exception e) {
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Walks from the end so that removing an item does not shift indices not yet visited. For
	 * example, [A(space), B, C(space)] becomes [B, C].
	 */
	private void reduceSpacesZones(ArrayList<Zone> zones) {
		// keep only one space zone (the last one in the list), remove the other space zones
		boolean spaceFind = false;
		for (int i = zones.size() - 1; i >= 0; i--) {
			if (zones.get(i).parkingType.equals("BY_SPACE")) {
				if (spaceFind)
					zones.remove(i);
				else
					spaceFind = true;
			}
		}

		// The hint shows whether the list still holds a space zone.
		textZone.setHint(spaceFind ? R.string.parking_control_space_hint : R.string.parking_control_zone_hint);
	}

	@Override
	public void onServiceError(VolleyService.Services service, VolleyError error) {
		RestError response = RestError.getRestErrorFromResponse(error, service.name());
		switch ($SWITCH_TABLE$com$belnenor$pangousa$utils$VolleyService$Services()[service.ordinal()]) {
		case 3:
			Log.e(TAG, "GET_PARKING error: " + error.getMessage());
			break;
		case 6:
			showProgressBarLoadingStartStopLayout(false);
			pangoRestErrorHandler.handlePangoRestError(response, false);
			break;
		case 30:
			showProgressBarLoadingStartStopLayout(false);
			pangoRestErrorHandler.handlePangoRestError(response, false);
			break;
		case 29:
			showProgressBarLoadingStartStopLayout(false);
			pangoRestErrorHandler.handlePangoRestError(response, false);
			break;
		case 36:
			showProgressBarLoadingStartStopLayout(false);
			pangoRestErrorHandler.handlePangoRestError(response, false);
			break;

		case 10:
			Toast.makeText(getActivity(), " VALET_GET_MY_CAR error: " + error, Toast.LENGTH_SHORT).show();
			break;

		case 7:
			// Error 233 goes to updateParkingDataOnParkingError instead of the generic handler,
			// and the start/stop control is not re-enabled on that path.
			if (response.getErrorCode() == 233)
				updateParkingDataOnParkingError(233);
			else {
				pangoRestErrorHandler.handlePangoRestError(response, false);
				enableStartStopParking();
			}
			showProgressBarLoadingStartStopLayout(false);
			break;
		case 8:
			// The same split applies here for error 232.
			if (response.getErrorCode() == 232)
				updateParkingDataOnParkingError(232);
			else {
				pangoRestErrorHandler.handlePangoRestError(response, false);
				enableStartStopParking();
			}
			showProgressBarLoadingStartStopLayout(false);
			break;

		case 31:
			showProgressBarLoadingStartStopLayout(false);
			pangoRestErrorHandler.handlePangoRestError(response, false);
			break;

		case 40:
			showProgressBarLoadingStartStopLayout(false);
			pangoRestErrorHandler.handlePangoRestError(response, false);
			break;
		case 26:
			// A failed line request also clears the in-progress state so lines can be requested
			// again.
			addLinesToMapfinish = true;
			break;

		default:
			break;
		}

	}

}
