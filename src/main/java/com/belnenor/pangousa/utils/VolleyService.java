/*
 * Builds Volley string requests for every backend call named in Services. createVolleyRequest
 * takes the HTTP method from getServiceMethod and the URL from getServiceURL, adds headers that
 * carry the credential from getAuthorizationString, and sends params either as form fields (a Map)
 * or as a UTF-8 JSON body (any other object's toString). Responses are decoded to text and passed
 * to a VolleyServiceListener together with the Services value, so one listener can tell calls
 * apart. The URL is read from PangoData when the request is built, while headers are read from
 * preferences each time Volley asks for them.
 */
package com.belnenor.pangousa.utils;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.belnenor.pangousa.Consts;
import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.RestError;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Volley service for using the Volley library of requests.
 *
 */
public class VolleyService {

    /**
     * Callbacks for a request made by createVolleyRequest; both receive the Services value that
     * was requested, so one shared listener can dispatch on it.
     */
    public interface VolleyServiceListener {
        void onServiceSuccess(VolleyService.Services service, String response);

        void onServiceError(VolleyService.Services service, VolleyError error);
    }

    /**
     * params may be null, a Map sent as form fields, or any other object whose toString is sent as
     * a JSON body; listener may be null, in which case results are silently dropped. The returned
     * request does nothing until it is added to a Volley RequestQueue.
     */
    public static Request<String> createVolleyRequest(final Services service, final Object params, final VolleyServiceListener listener) {
        // Logging is switched by the log_request boolean resource; the credential itself is never
        // printed, only whether one exists.
        if (MainApplication.instance.getResources().getBoolean(R.bool.log_request))
            Log.i("dana", "Service name: " + service.name() + "\nAuth: " + (getAuthorizationString() == null ? "null" : "<hidden>") + "\nParams: " + (params == null ? "null" : params.toString()));
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are reported, and logged, only when a listener was given; the log message
                // is taken from a RestError built from the Volley error.
                if (listener != null) {
                    listener.onServiceError(service, error);
                    if (MainApplication.instance.getResources().getBoolean(R.bool.log_request))
                        Log.i("dana", "Service error: " + service.name() + ".\nError: " + RestError.getRestErrorFromResponse(error, service.name()).getErrorMsg());
                }
            }
        };

        // Method and URL are fixed here, so PangoData's base URL, location and parking values are
        // captured at creation time; headers, params and body are produced later, when Volley
        // sends the request.
        return new Request<String>(getServiceMethod(service), getServiceURL(service), errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers;
                // The push-token registration goes to its own fixed host and gets no headers at
                // all, not even Authorization; the empty map is immutable.
                if (service == Services.POST_UPDATE_PUSH_TOKEN) {
                    headers = Collections.emptyMap();
                } else {
                    headers = new HashMap<>();
                    String authString = getAuthorizationString();
                    headers.put("Accept", "application/json");
                    // Two-letter language code of the device's default locale, e.g. en for an
                    // English locale.
                    headers.put("Accept-Language", Locale.getDefault().getLanguage());
                    // No Authorization header is sent when getAuthorizationString returns null,
                    // e.g. with type NONE or an empty stored token.
                    if (authString != null) {
                        headers.put("Authorization", authString);
                    }
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // A Map becomes Volley's form fields; the unchecked cast means it must hold String
                // keys and values.
                if (params instanceof Map) {
                    return (Map) params;
                }
                return super.getParams();
            }

            /**
             * Returns content type of request body
             */
            @Override
            public String getBodyContentType() {
                // Must agree with getBody: a non-Map object is sent as JSON, while a Map or null
                // keeps Volley's default form-encoded content type.
                if (params != null && !(params instanceof Map))
                    return "application/json; charset=utf-8";
                else
                    return super.getBodyContentType();
            }

            /**
             * Returns the raw POST or PUT body to be sent
             *
             * @throws AuthFailureError in the event of auth failure
             */
            @Override
            public byte[] getBody() throws AuthFailureError {
                byte[] body = null;
                // A non-Map object is sent as the UTF-8 bytes of its toString, so it should render
                // valid JSON, for example a JSON object.
                if (params != null && !(params instanceof Map)) {
                    try
                    {
                        body = params.toString().getBytes("UTF-8");
                    }
                    catch (UnsupportedEncodingException uee)
                    {
                        // Java platforms must support UTF-8, so this branch is not expected to
                        // run; if it did, the request would be sent with no body.
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", params.toString(), "UTF-8");
                        body = null;
                    }
                } else {
                    // For Map params Volley's default body URL-encodes getParams, e.g. {a=1, b=2}
                    // becomes a=1&b=2 in map order; null params give no body.
                    body = super.getBody();
                }
                return body;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    // Decodes using the charset named in the Content-Type header, with Volley's
                    // default when none is named.
                    parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                } catch (Exception e) {
                    // If that charset name cannot be used, the bytes are decoded with the platform
                    // default charset instead of failing the request.
                    parsed = new String(response.data);
                }
                // Every response is a success here; the cache entry is built from the response's
                // cache headers.
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(String response) {
                // Called by Volley's delivery mechanism after a successful parse; logging follows
                // the callback and runs whether or not a listener exists.
                if (listener != null) {
                    listener.onServiceSuccess(service, response);
                }
                if (MainApplication.instance.getResources().getBoolean(R.bool.log_request))
                    Log.i("dana", "Service result: " + service.name() + ".\n" + response.toString());
            }
        };
    }

    /**
     * Builds the Authorization header value from the auth_key preference, or returns null when no
     * header should be sent. It is also read when logging, but only to check for null.
     */
    public static String getAuthorizationString() {
        int pref = MainApplication.getIntPref("auth_key", VolleyService.AuthenticationType.NONE);
        String authString = null;
        if (pref != VolleyService.AuthenticationType.NONE) {
            // An auth_key value with no case below falls through and returns this empty string,
            // which is not null and so is still sent as the header.
            authString = "";
            switch (pref) {
                case VolleyService.AuthenticationType.FACEBOOK:
                    String token = MainApplication.getStringPref("auth_token", "");
                    if (TextUtils.isEmpty(token)) {
                        authString = null;
                    } else {
                        // With a stored token abc the header becomes Token token=abc; an empty or
                        // missing token gives null instead.
                        authString = "Token token=" + token;
                    }
                    break;
                case VolleyService.AuthenticationType.BASIC:
                    String username = MainApplication.getStringPref("userName", "");
                    String password = MainApplication.getStringPref("password", "");
                    // With user u and password p this is Basic dTpw, the Base64 of u:p; NO_WRAP
                    // keeps a line break out of the header, and getBytes uses the platform default
                    // charset.
                    authString = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
                    break;
            }
        }
        return authString;
    }

    /**
     * Return service method (GET, POST, PUT).
     */
    private static int getServiceMethod(VolleyService.Services service) {
        // Maps each call to a Volley HTTP method constant; a new Services constant must be added
        // here and in getServiceURL.
        switch (service) {
            case PUT_REGISTER:
            case PUT_LOGIN:
            case PUT_PASSWORD_CHANGE:
            case PUT_ADD_VEHICLE:
            case PUT_REGISTER_PHONE:
            case PUT_DELETE_VEHICLE:
            case PUT_UPDATE_USER_DETAILS:
            case PUT_CODE_VALIDATION:
            case PUT_UPDATE_DRIVER:
            case PUT_FORGOT_PASSWORD:
            case PUT_UPDATE_VEHICLE_WITH_PERMIT:
            case PUT_ADD_DRIVER:
            case PUT_STOP_PARKING_SPACE:
            case PUT_START_PARKING_SPACE:
            case PUT_START_PARKING_MESSAGE:
            case PUT_UPDATE_ADDITIONAL_SERVICES:
            case PUT_PAYPAL_CONFIRMATION:
            case PUT_DELETE_DRIVER:
            case CHECK_PARKING_LOCATION:
                return Request.Method.PUT;


            case POST_UPDATE_PUSH_TOKEN:
            case POST_SET_SETTINGS:
            case POST_WPS_TICKET_DATA:
            case GET_WPS_TICKET_DATA:
            case REDEEM_COUPON:
            case REPORT_COUPON_CLICK:
            case SEND_PROMOTION:
                return Request.Method.POST;

            case GET_PARKING:
            case GET_IS_CAR_PARKING:
            case GET_PARKING_HISTORY_SESSIONS:
            case GET_INBOX_MESSAGES:
            case GET_VALET_GET_MY_CAR:
            case GET_MANDATORY_UPDATE:
            case GET_COUNTRIES:
            case GET_STATES:
            case GET_LINE_TO_DRAW:
            case GET_CITIES_ONLY:
            case GET_ZONES_ONLY:
            case GET_VALIDATION_CODE:
            case GET_WPS_CITIES_AND_ZONE:
            case GET_COUPONS:
                return Request.Method.GET;

            // Every current Services constant is listed above, so -1 is returned only for a
            // constant added to the enum but not here.
            default:
                return -1;
        }
    }

    /**
     * Return the relevant URL for the service type.
     */
    private static String getServiceURL(VolleyService.Services service) {
        PangoData pangoData = PangoData.getInstance();
        // pangoBaseURL is null when no user is stored, so every case that uses it needs a
        // logged-in user with a base URL.
        String pangoBaseURL = pangoData.getPangoUser() == null ? null : pangoData.getPangoUser().getBaseURL();
        switch (service) {
            case POST_UPDATE_PUSH_TOKEN:
                return "http://push-registration.example/Apps/basics/Registration/RegisterOrUpdate";
            case PUT_DELETE_DRIVER:
                return pangoBaseURL + "/deleteDriver";
            case GET_PARKING:
                // The base URL is joined into the format string itself, and the %s placeholders
                // are then filled with the user's latitude and longitude.
                return String.format(pangoBaseURL + "/getParkingInfo?&lat=%s&lng=%s", pangoData.getUserLat(), pangoData.getUserLon());
            case GET_IS_CAR_PARKING:
                return String.format(pangoBaseURL + "/isCarParking");
            case GET_PARKING_HISTORY_SESSIONS:
                return pangoBaseURL + "/getParkingHistoryWithActiveSessions";
            case PUT_START_PARKING_MESSAGE:
                return pangoBaseURL + "/getStartParkingMessageWithSpace";
            case PUT_START_PARKING_SPACE:
                return pangoBaseURL + "/startParkingWithTimeSpace";
            case PUT_STOP_PARKING_SPACE:
                    return pangoBaseURL + "/stopParkingWithSpace";
            case GET_INBOX_MESSAGES:
                return String.format(pangoBaseURL + "/getInboxMessages?lat=%s&lng=%s", pangoData.getUserLat(), pangoData.getUserLon());
            case GET_VALET_GET_MY_CAR:
                // Needs a current parking in PangoData; the car number is passed through
                // StringUtils.encodeStringUTF8, and %d requires the requested time to be an
                // integer type.
                return String.format(pangoBaseURL + "/ValetGetMyCar?car=%s&time=%d&lat=%s&lng=%s", StringUtils.encodeStringUTF8(pangoData.getUserCurrentParking().getCar_no()), pangoData.getRequestedTimeValetGetMyCar(), pangoData.getUserLat(), pangoData.getUserLon());
            case GET_MANDATORY_UPDATE:
                return String.format(pangoBaseURL + "/mandatoryUpdate?lat=%s&lng=%s&appVer=%s", pangoData.getUserLat(), pangoData.getUserLon(), pangoData.getVersionName());
            case PUT_REGISTER:
                // Register, login, phone registration and forgot-password use the fixed Consts
                // base, so they work before any user base URL is known.
                return Consts.URL_MOBYDOM_BASE + "/register";
            case PUT_LOGIN:
                return Consts.URL_MOBYDOM_BASE + "/login";
            case PUT_PASSWORD_CHANGE:
                return pangoBaseURL + "/passwordChange";
            case PUT_ADD_VEHICLE:
                return pangoBaseURL + "/addVehicle";
            case PUT_REGISTER_PHONE:
                return Consts.URL_MOBYDOM_BASE + "/registerPhone";
            case PUT_DELETE_VEHICLE:
                return pangoBaseURL + "/deleteVehicle";
            case PUT_UPDATE_USER_DETAILS:
                return pangoBaseURL + "/updateUserDetails";
            case PUT_CODE_VALIDATION:
                return pangoBaseURL + "/codeValidation";
            case GET_STATES:
                return pangoBaseURL + "/getStates";
            case GET_COUNTRIES:
                return String.format(Consts.URL_MOBYDOM_BASE + "/getCountriesWithGPS?lat=%s&lng=%s", pangoData.getUserLat(), pangoData.getUserLon());
            case PUT_UPDATE_DRIVER:
                return pangoBaseURL + "/UpdateDriver";
            case PUT_FORGOT_PASSWORD:
                return Consts.URL_MOBYDOM_BASE + "/forgotPassword";
            case PUT_UPDATE_VEHICLE_WITH_PERMIT:
                return pangoBaseURL + "/updateVehicleWithPermit";
            case PUT_ADD_DRIVER:
                return pangoBaseURL + "/addDriver";
            case GET_LINE_TO_DRAW:
                // Uses a fixed external host, with the visible map corners from PangoData as the
                // query bounds.
                return String.format("http://api.parko.com/viewport/segments?id=YOUR_PARKO_API_ID&right-upper-corner=%s&left-bottom-corner=%s&probability=1&coordinates=1", pangoData.getLatLngNortHeast(), pangoData.getLatLngSouthWest());
            case PUT_UPDATE_ADDITIONAL_SERVICES:
                return pangoBaseURL + "/updateAdditionalServices";
            case PUT_PAYPAL_CONFIRMATION:
                return pangoBaseURL + "/sendPayPalConfirmation";
            case GET_CITIES_ONLY:
                return String.format(pangoBaseURL + "/citiesOnly?&lat=%s&lng=%s", pangoData.getUserLat(), pangoData.getUserLon());
            case GET_ZONES_ONLY:
                // Needs a current city in PangoData; its id is sent as the city parameter along
                // with the location.
                return String.format(pangoBaseURL + "/zonesOnly?&lat=%s&lng=%s&city=%s", pangoData.getUserLat(), pangoData.getUserLon(), pangoData.getCurrentCity().id);
            case GET_VALIDATION_CODE:
                // Both the car number and the validation code of the current parking go through
                // StringUtils.encodeStringUTF8 before being placed in the query.
                return String.format(pangoBaseURL + "/parking/validate?carId=%s&code=%s", StringUtils.encodeStringUTF8(pangoData.getUserCurrentParking().getCar_no()), StringUtils.encodeStringUTF8(pangoData.getUserCurrentParking().getValidationCode()));
            case GET_WPS_CITIES_AND_ZONE:
                return String.format(pangoBaseURL + "/WPSGetCitiesAndZones?&lat=%s&lng=%s", pangoData.getUserLat(), pangoData.getUserLon());
            case POST_SET_SETTINGS:
                return pangoBaseURL + "/setSettings";
            case GET_WPS_TICKET_DATA:
                return pangoBaseURL + "/getWPSTicketData";
            case POST_WPS_TICKET_DATA:
                return pangoBaseURL + "/postWPSTicketData";
            case CHECK_PARKING_LOCATION:
                return pangoBaseURL +  "/checkParkingLocation";
            case GET_COUPONS:
                return String.format(pangoBaseURL + "/getCouponsList?lat=%s&lng=%s", pangoData.getUserLat(), pangoData.getUserLon());
            case REDEEM_COUPON:
                return pangoBaseURL + "/RedeemCoupon";
            case REPORT_COUPON_CLICK:
                return pangoBaseURL + "/reportCouponClicked";
            case SEND_PROMOTION:
                return pangoBaseURL + "/sendPromotion";
            // Reached only for a constant not listed above; the request would then be built with a
            // null URL.
            default:
                return null;
        }
    }

    /**
     * Enumeration holding all Services types.
     */
    public enum Services {
        /**
         * Each constant names one backend call and must have a case in both getServiceMethod and
         * getServiceURL.
         */
        POST_UPDATE_PUSH_TOKEN,
        PUT_DELETE_DRIVER,
        GET_PARKING,
        GET_IS_CAR_PARKING,
        GET_PARKING_HISTORY_SESSIONS,
        PUT_START_PARKING_MESSAGE,
        PUT_START_PARKING_SPACE,
        PUT_STOP_PARKING_SPACE,
        GET_INBOX_MESSAGES,
        GET_VALET_GET_MY_CAR,
        GET_MANDATORY_UPDATE,
        PUT_REGISTER,
        PUT_LOGIN,
        PUT_PASSWORD_CHANGE,
        PUT_ADD_VEHICLE,
        PUT_REGISTER_PHONE,
        PUT_DELETE_VEHICLE,
        PUT_UPDATE_USER_DETAILS,
        PUT_CODE_VALIDATION,
        GET_STATES,
        GET_COUNTRIES,
        PUT_UPDATE_DRIVER,
        PUT_FORGOT_PASSWORD,
        PUT_UPDATE_VEHICLE_WITH_PERMIT,
        PUT_ADD_DRIVER,
        GET_LINE_TO_DRAW,
        PUT_UPDATE_ADDITIONAL_SERVICES,
        PUT_PAYPAL_CONFIRMATION,
        GET_CITIES_ONLY,
        GET_ZONES_ONLY,
        GET_VALIDATION_CODE,
        POST_SET_SETTINGS,
        GET_WPS_CITIES_AND_ZONE,
        GET_WPS_TICKET_DATA,
        POST_WPS_TICKET_DATA,
        CHECK_PARKING_LOCATION,
        GET_COUPONS,
        REPORT_COUPON_CLICK,
        REDEEM_COUPON,
        SEND_PROMOTION
    }

    /**
     * Values stored under the auth_key preference; NONE is also the default when nothing has been
     * stored.
     */
    public interface AuthenticationType {
        int NONE = -1;
        int FACEBOOK = 0;
        int BASIC = 2;
    }

}
