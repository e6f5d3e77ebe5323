/*
 * Runs the email sign-in screen: it fills the user name, password and checkbox from remembered
 * preferences, checks the typed address against an email pattern, and sends either a login or a
 * forgot-password request through the shared Volley queue, with itself as the listener. Before the
 * login request is built, sign-in stores the credentials and a basic login type in the application
 * preferences, and the request body reads that login type back. Both requests show the progress
 * bar and block the sign-in button until onServiceSuccess or onServiceError hides it again. A
 * successful login saves or blanks the remembered values, stores the parsed user and starts
 * SplashActivity; a failed login logs out.
 */
package com.belnenor.pangousa.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.SplashActivity;
import com.belnenor.pangousa.models.PangoUser;
import com.belnenor.pangousa.models.RestError;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.RestErrorHandler;
import com.belnenor.pangousa.utils.VolleyService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LogInFragment extends SherlockFragment implements
        VolleyService.VolleyServiceListener {

    private ProgressBar ProgressBar_Activation;
    private Button sign_in_btn;
    private PangoData pangoData;
    private RestErrorHandler restErrorHandler;
    private EditText editText_userName, editText_password;
    private RequestQueue queue;
    private SharedPreferences prefs;
    private CheckBox rememberMe;
    /**
     * Set anew on every verifyEmail call, and only verifyEmail reads them.
     */
    private Pattern pattern;
    private Matcher matcher;
    private TextView textView_forgot_password;
    private ActionBar actionBar;
    private Gson gson;

    /**
     * A successful login writes these keys and initUI reads them back to fill the form. When the
     * box is unchecked, the login stores empty strings and false, so the next visit starts blank.
     */
    private final static String REMEMBER_USER_PREF = "remember_userName";
    private final static String REMEMBER_PASS_PREF = "remember_password";
    private final static String REMEMBER_CHECK_PREF = "remember_checked";

    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pangoData = PangoData.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        restErrorHandler = new RestErrorHandler(getActivity());
        // The queue comes from the application, so a request may finish after this fragment has
        // left its activity; the success handler checks for that.
        queue = MainApplication.getRequestQueue();
        gson = new Gson();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_new_log_in, container,
                false);
        initUI(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on each resume, which needs the host to be a SherlockFragmentActivity. The bar
        // stays hidden while this screen shows, and nothing here shows it again.
        actionBar = ((SherlockFragmentActivity) this.getActivity())
                .getSupportActionBar();
        actionBar.hide();
    }

    private void initUI(View view) {
        ProgressBar_Activation = (ProgressBar) view
                .findViewById(R.id.ProgressBar_Activation);
        editText_userName = (EditText) view
                .findViewById(R.id.EditText_userName);
        editText_password = (EditText) view
                .findViewById(R.id.EditText_password);
        rememberMe = (CheckBox) view.findViewById(R.id.checkbox_remember_me);
        textView_forgot_password = (TextView) view
                .findViewById(R.id.TV_forgot_password);
        sign_in_btn = (Button) view.findViewById(R.id.sign_in_btn);
        // Missing keys give an empty form and an unchecked box.
        editText_userName.setText(prefs.getString(REMEMBER_USER_PREF, ""));
        editText_password.setText(prefs.getString(REMEMBER_PASS_PREF, ""));
        rememberMe.setChecked(prefs.getBoolean(REMEMBER_CHECK_PREF, false));

        textView_forgot_password.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The address is checked before any request is made. The forgot-password request
                // sends the user name field as the email.
                if (verifyEmail(editText_userName.getText().toString()))
                    createRequestForgotPassword();
                else
                    DisplayWrongEmailDialog();
            }
        });

        sign_in_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkUserNamePassword();
            }
        });

    }

    protected boolean verifyEmail(String email) {
        // Compiles the pattern on every call and keeps the last pattern and matcher in the fields.
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    private void DisplayWrongEmailDialog() {
        AlertUtil.createCustomDialog(getActivity(), R.string.invalid_email_title, R.string.invalid_email_msg, true,
                R.string.retry).show();
    }

    private void DisplayLogInFailedDialog() {
        AlertUtil.createCustomDialog(getActivity(), R.string.login_failed_title, R.string.login_failed_msg, true,
                R.string.retry).show();
    }

    private void DisplayForgotPasswordDialog() {
        AlertUtil.createCustomDialog(getActivity(), R.string.forgot_password_title, R.string.forgot_password_msg, true,
                R.string.ok).show();
    }

    private void checkUserNamePassword() {
        // The pattern needs at least one character on each side of the @, so an empty user name
        // already fails here. In practice the next test turns on whether the password is empty.
        if (!verifyEmail(editText_userName.getText().toString()))
            DisplayWrongEmailDialog();
        else if (!TextUtils.isEmpty(editText_userName.getText().toString())
                && !TextUtils.isEmpty(editText_password.getText().toString())) {
            // These must be saved before createRequestLogIn, which reads auth_key back for the
            // login type. The request body itself holds no user name or password.
            MainApplication.SavePreferences("userName", editText_userName
                    .getText().toString());
            MainApplication.SavePreferences("password", editText_password
                    .getText().toString());
            MainApplication.SavePreferences("auth_key", VolleyService.AuthenticationType.BASIC);
            createRequestLogIn();
        } else
            DisplayLogInFailedDialog();
    }

    private void createRequestForgotPassword() {
        setProgressBarVisibility(true);
        JSONObject jsonObject = new JSONObject();

        // If put throws, the stack trace is printed and the request is still queued with whatever
        // fields the object already holds.
        try {
            jsonObject.put("email", editText_userName.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(VolleyService.createVolleyRequest(VolleyService.Services.PUT_FORGOT_PASSWORD,
                jsonObject, this));
    }

    public void createRequestLogIn() {
        setProgressBarVisibility(true);
        JSONObject jsonObject = new JSONObject();

        try {
            // Falls back to basic when auth_key was never saved.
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
        // Only the sign-in button is blocked; the forgot-password link stays clickable while a
        // request runs.
        sign_in_btn.setClickable(!visible);
        ProgressBar_Activation.setVisibility(visible ? View.VISIBLE
                : View.GONE);
    }

    /********************
     * Volley Functions *
     ********************/
    @Override
    public void onServiceSuccess(VolleyService.Services service, String response) {
        // Runs first for every service, so the button works again even for services this switch
        // ignores.
        setProgressBarVisibility(false);
        switch (service) {
            case PUT_LOGIN:
                // Remembered values are written only after the server accepts the login, so a
                // failed attempt leaves the previous ones in place.
                MainApplication.SavePreferences(REMEMBER_USER_PREF, rememberMe.isChecked() ?
                        editText_userName.getText().toString() : "");
                MainApplication.SavePreferences(REMEMBER_PASS_PREF, rememberMe.isChecked() ?
                        editText_password.getText().toString() : "");
                MainApplication.SavePreferences(REMEMBER_CHECK_PREF, rememberMe.isChecked());
                try {
                    // If parsing throws, the user held by PangoData stays as it was and the flow
                    // still goes on to activation.
                    PangoUser pangoUser = gson.fromJson(response, PangoUser.class);
                    pangoData.setPangoUser(pangoUser);
                } catch (Exception e) {
                }

                // Stored before the detached check, so the flag is saved even when no screen is
                // started.
                MainApplication.SavePreferences("isActivated", true);
                // A screen already left has no activity to go on from; the next start logs in.
                if (getActivity() == null)
                    break;
                Intent intent = new Intent(getActivity(), SplashActivity.class);
                startActivity(intent);
                // The host activity is finished after SplashActivity starts, so it does not stay
                // beneath it.
                getActivity().finish();
                break;
            case PUT_FORGOT_PASSWORD:
                DisplayForgotPasswordDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onServiceError(VolleyService.Services service, VolleyError error) {
        // The error becomes a RestError keyed by the service name before the progress bar is
        // hidden and the handler reports it.
        RestError restError = RestError.getRestErrorFromResponse(error,
                service.name());
        setProgressBarVisibility(false);
        restErrorHandler.handlePangoRestError(restError, false);
        switch (service) {
            case PUT_LOGIN:
                // Only a failed login logs out; a failed forgot-password request is only reported.
                MainApplication.logout();
                break;
            default:
                break;
        }
    }
}
