/*
 * Lets the user choose Facebook or email, for sign-up or sign-in as the isSignUp argument sets,
 * inside a NewRegistrationActivity host that it calls back into. The Facebook button stores the
 * Facebook login type and hands control to the host, while the email button swaps in the
 * registration fragment or the email sign-in fragment. The register and login requests built here
 * read that stored login type, go through the shared Volley queue with this fragment as the
 * listener, and block both buttons until a reply arrives. On success the parsed user is stored and
 * the flow moves to the phone number screen or to SplashActivity; on error it logs out.
 */
package com.belnenor.pangousa.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.NewRegistrationActivity;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.SplashActivity;
import com.belnenor.pangousa.models.PangoUser;
import com.belnenor.pangousa.models.RestError;
import com.belnenor.pangousa.utils.RestErrorHandler;
import com.belnenor.pangousa.utils.TutorialGenerator;
import com.belnenor.pangousa.utils.VolleyService;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginChooserFragment extends Fragment implements View.OnClickListener,
        VolleyService.VolleyServiceListener {

    /**
     * Argument key read in onCreate. When the key is absent, getBoolean gives false and the screen
     * acts as sign-in.
     */
    public static final String SIGN_UP_EXTRA = "isSignUp";

    private NewRegistrationActivity parent;
    private PangoData pangoData;
    private boolean isSignUp;
    private TextView signWithFB;
    private TextView signWithMail;
    private ProgressBar progressBar;
    RestErrorHandler restErrorHandler;
    Gson gson;
    RequestQueue queue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pangoData = PangoData.getInstance();
        // getArguments() must not be null, so the fragment has to be created with an arguments
        // Bundle.
        isSignUp = getArguments().getBoolean(SIGN_UP_EXTRA);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must be a NewRegistrationActivity; any other activity fails here with a
            // message naming the expected type.
            parent = (NewRegistrationActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must be of type "
                    + NewRegistrationActivity.class.getSimpleName());
        }
        // Set up in onAttach, which runs before onCreate, so they exist before any click can send
        // a request.
        restErrorHandler = new RestErrorHandler(getActivity());
        queue = MainApplication.getRequestQueue();
        gson = new Gson();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_chooser, container, false);
        ImageView logo = (ImageView) view.findViewById(R.id.logo_pango);
        logo.setImageResource(isSignUp ? R.drawable.pango_signup : R.drawable.pango_sign_in);
        progressBar = (ProgressBar) view
                .findViewById(R.id.ProgressBar_Activation);
        signWithFB = (TextView) view.findViewById(R.id.btn_sign_with_facebook);
        signWithMail = (TextView) view.findViewById(R.id.btn_sign_with_mail);
        signWithFB.setOnClickListener(this);
        signWithMail.setOnClickListener(this);
        // tutorial screen id: 2 for sign up, 4 for sign in
        TutorialGenerator.getTutorialForScreen(view, isSignUp ? TutorialGenerator.LOGIN_SIGNUP : TutorialGenerator.LOGIN_SIGNIN);
        return view;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sign_with_facebook:
                // Saved before the host is called, so the next register or login request built
                // here sends the Facebook login type.
                MainApplication.SavePreferences("auth_key", VolleyService.AuthenticationType.FACEBOOK);
                if (isSignUp)
                    parent.onAttemptRegisterFacebook();
                else
                    parent.onAttemptLoginFacebook();
                break;
            case R.id.btn_sign_with_mail:
                // The email path sends no request here. The new fragment replaces this one and is
                // tagged by its class name, and LogInFragment saves the basic login type itself
                // before it signs in.
                if (isSignUp) {
                    NewRegistrationFragment registration = new NewRegistrationFragment();
                    parent.switchContent(registration, registration.getClass()
                            .getSimpleName(), true);
                } else {
                    LogInFragment login = new LogInFragment();
                    parent.switchContent(login, login.getClass()
                            .getSimpleName(), true);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Builds the register body from the stored login type, the device id, the app version and the
     * OS release. Unlike createRequestLogIn, it sends no latitude or longitude.
     */
    public void createRequestRegister() {
        setProgressBarVisibility(true);
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject
                    .put("loginType", MainApplication.getIntPref("auth_key", VolleyService.AuthenticationType.BASIC));
            jsonObject.put("deviceId", pangoData.getDeviceID());
            jsonObject.put("appVer", pangoData.getVersionName());
            jsonObject.put("osVer", Build.VERSION.RELEASE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(VolleyService.createVolleyRequest(VolleyService.Services.PUT_REGISTER, jsonObject, this));
    }

    public void createRequestLogIn() {
        setProgressBarVisibility(true);
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("loginType", MainApplication.getIntPref("auth_key", VolleyService.AuthenticationType.BASIC));
            jsonObject.put("deviceId", pangoData.getDeviceID());
            jsonObject.put("appVer", pangoData.getVersionName());
            jsonObject.put("lat", pangoData.getUserLat());
            jsonObject.put("lng", pangoData.getUserLon());
            jsonObject.put("osVer", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(VolleyService.createVolleyRequest(VolleyService.Services.PUT_LOGIN, jsonObject,
                this));
    }

    private void setProgressBarVisibility(boolean visible) {
        // Both buttons are blocked together, so neither can start a second flow while a request is
        // pending.
        signWithFB.setClickable(!visible);
        signWithMail.setClickable(!visible);
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onServiceSuccess(VolleyService.Services service, String response) {
        // Replies that arrive after the fragment has left its activity are dropped, so no view or
        // host call runs on a detached fragment.
        if (getActivity() != null) {
            setProgressBarVisibility(false);
            try {
                // If the reply is empty, Gson gives null and the setters below throw; if the reply
                // is unreadable, parsing throws. Either way the flow lands in the catch.
                PangoUser pangoUser = gson.fromJson(response, PangoUser.class);
                pangoData.setPangoUser(pangoUser);
                // The name and email kept from the Facebook step overwrite what the server
                // returned.
                pangoUser.setFirst_name(pangoData.getFirstNameFB());
                pangoUser.setLast_name(pangoData.getLastNameFB());
                pangoUser.setEmail(pangoData.getEmailFB());
            } catch (Exception e) {
                e.printStackTrace();
                // A sign-in whose reply cannot be read or holds no user fails as an error does.
                if (!isSignUp) {
                    onServiceError(service, null);
                    return;
                }
            }
            // Sign-up always goes on to the phone number screen, even when the reply could not be
            // read.
            if (isSignUp) {
                try {

                    PhoneNumberFragment phoneNumgerFragment = new PhoneNumberFragment();
                    String tag = PhoneNumberFragment.class.getSimpleName();
                    parent.switchContent(phoneNumgerFragment, tag, true);
                } catch (Exception e) {
                    e.getMessage();
                }
            } else {
                // A stored user whose phone number is null or empty goes to the phone number
                // screen first; otherwise SplashActivity starts and the host finishes.
                MainApplication.SavePreferences("isActivated", true);
                if (TextUtils.isEmpty(pangoData.getPangoUser().getPhoneNumber())) {
                    PhoneNumberFragment phoneNumgerFragment = new PhoneNumberFragment();
                    String tag = PhoneNumberFragment.class.getSimpleName();
                    parent.switchContent(phoneNumgerFragment, tag, true);
                } else {
                    Intent intent = new Intent(getActivity(), SplashActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            }

        }
    }

    @Override
    public void onServiceError(VolleyService.Services service, VolleyError error) {
        // error is null when the call comes from the success path. Every failed service, register
        // included, logs out before the error is reported.
        if (getActivity() != null) {
            setProgressBarVisibility(false);
            RestError restError = RestError.getRestErrorFromResponse(error,
                    service.name());
            MainApplication.logout();
            restErrorHandler.handlePangoRestError(restError, false);
        }

    }

}
