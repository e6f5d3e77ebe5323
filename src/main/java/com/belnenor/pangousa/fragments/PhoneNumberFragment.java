/*
 * Runs phone-number sign-up: the user picks a country prefix from a server-supplied list, submits
 * the number, and then types a four-part SMS code that is sent back for validation.
 * onActivityCreated wires the views and requests the country list. The send button issues
 * PUT_REGISTER_PHONE, and on success a dialog's OK reveals the code layout. Text watchers on the
 * four code fields move focus along and send PUT_CODE_VALIDATION once all are non-empty and the
 * terms box, where shown, is checked. All three replies come back through onServiceSuccess or
 * onServiceError, which store results in the PangoData singleton, set the isSmsSent and
 * isActivated preferences that onResume reads to reopen the code step, and hand off to
 * UserDetailsFragment inside NewRegistrationActivity.
 */
package com.belnenor.pangousa.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mobileapptracker.MobileAppTracker;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.NewRegistrationActivity;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.adapters.CountriesAdapter;
import com.belnenor.pangousa.models.Country;
import com.belnenor.pangousa.models.PangoUser;
import com.belnenor.pangousa.models.RestError;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.RestErrorHandler;
import com.belnenor.pangousa.utils.TutorialGenerator;
import com.belnenor.pangousa.utils.VolleyService;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the VolleyServiceListener for its own requests, so each request built here passes this
 * and gets its reply in onServiceSuccess or onServiceError.
 */
public class PhoneNumberFragment extends SherlockFragment implements VolleyService.VolleyServiceListener{

    private PangoData pangoData;
    private RequestQueue queue;
    /**
     * Kept from onCreateView because the views are looked up only later, in onActivityCreated.
     */
    private View rootView;
	private EditText editText_validationCode1,editText_validationCode2,editText_validationCode3,editText_validationCode4;
	private EditText editText_phoneNumber;
	private Button btn_send_phoneNumber;
	/**
	 * Shows the chosen prefix; while it still reads R.string.state, no prefix has been chosen,
	 * which verifyPhoneNumber and the GET_COUNTRIES branch both test.
	 */
	private TextView button_stateNumber;
	/**
	 * One bar is shared by all three requests, so any reply hides it even if another request is
	 * still pending.
	 */
	private ProgressBar ProgressBar_Activation;
	private View code_validation_layout;
	private ActionBar actionBar;
	private Gson gson;
	/**
	 * Held in a field so the close icon and the item-click listener can dismiss it; each call to
	 * showCountriesDialog builds a new one.
	 */
	private Dialog selctionDialog;
	private CountriesAdapter countriesAdapter;
	/**
	 * Assigned only in onResume, and createRequestCodeValidation calls it, so code validation
	 * relies on onResume having run first.
	 */
	private MobileAppTracker mobileAppTracker;
	private RestErrorHandler restErrorHandler;
	private TextView termOfUseTV = null;
	private CheckBox CheckBox_terms_of_use = null;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_phone_number, container, false);    
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		pangoData = PangoData.getInstance();
		queue = MainApplication.getRequestQueue();
        restErrorHandler = new RestErrorHandler(getActivity());
        gson = new Gson();

        // initUI must run before createRequestGetCountries, because the request calls
        // showProgressBar and its reply writes button_stateNumber, and both views are null until
        // initUI assigns them.
        initUI(rootView);
        createRequestGetCountries();
        
        // Passes the inflated root so the tutorial can be built over this screen's views.
        TutorialGenerator.getTutorialForScreen(rootView, TutorialGenerator.PHONE_NUMBER);
	}
	
	private void initUI(View v){
		
		termOfUseTV = (TextView)v.findViewById(R.id.termOfUseTV);
		CheckBox_terms_of_use = (CheckBox)v.findViewById(R.id.CheckBox_terms_of_use);
		ProgressBar_Activation = (ProgressBar)v.findViewById(R.id.ProgressBar_Activation);
		code_validation_layout = v.findViewById(R.id.code_validation_layout);
		button_stateNumber = (TextView)v.findViewById(R.id.button_stateNumber);
		editText_phoneNumber = (EditText)v.findViewById(R.id.editText_phoneNumber);
		editText_validationCode1 = (EditText)v.findViewById(R.id.editText_validationCode1);
		editText_validationCode2 = (EditText)v.findViewById(R.id.editText_validationCode2);
		editText_validationCode3 = (EditText)v.findViewById(R.id.editText_validationCode3);
		editText_validationCode4 = (EditText)v.findViewById(R.id.editText_validationCode4);
		btn_send_phoneNumber = (Button)v.findViewById(R.id.btn_send_phoneNumber);
		
		btn_send_phoneNumber.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				verifyPhoneNumber();
			}
		});
		
		button_stateNumber.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCountriesDialog();
			}
		});
		
		// Forces the soft keyboard to stay visible while the first code field has focus; the code
		// watchers switch it to hidden once all four fields are filled.
		editText_validationCode1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }

        });
		
		editText_phoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override 
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }

        });
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Session measurement runs on every resume, not only the first.
		mobileAppTracker = MobileAppTracker.getInstance();
		mobileAppTracker.setReferralSources(getActivity());
		mobileAppTracker.measureSession();
			
		
		actionBar = ((SherlockFragmentActivity)getActivity()).getSupportActionBar();
        actionBar.show();
        // The title goes through Html.fromHtml so the font tag can color it white.
        actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.phone_number) + "</font>"));
        // The bar restyling and the resume-at-validation path apply only in
        // NewRegistrationActivity; in other hosts only the title is set.
        if(getActivity() instanceof NewRegistrationActivity){
        	actionBar.setDisplayHomeAsUpEnabled(false);
    		actionBar.setDisplayShowHomeEnabled(false);
    		actionBar.setHomeButtonEnabled(false);    
    		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_header)));
    		// An SMS was already sent but the code was never confirmed: resume at the validation step
    		if(MainApplication.isLoggedIn() && pangoData.getPangoUser() != null && !MainApplication.getBooleanPref("isActivated", false) && MainApplication.getBooleanPref("isSmsSent", false)){
    			// Restoring the prefix here means a later GET_COUNTRIES reply sees a prefix
    			// already set and leaves it as it is.
    			editText_phoneNumber.setText(pangoData.getPangoUser().getPhoneNumber());
				button_stateNumber.setText(pangoData.getPangoUser().getPrefix());
    			showValidationLayout();
    		}
        }
	}
	
	/**
	 * Uses button_stateNumber only as the view whose window token the input manager needs; it is
	 * called only with false, after a non-Facebook validation.
	 */
	private void toggleKeyboard(boolean show){
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(show)
			imm.showSoftInput(button_stateNumber, 0);
		else
			imm.hideSoftInputFromWindow(button_stateNumber.getWindowToken(), 0);
	}
	
	/**
	 * Rejects an empty number or a prefix still showing the R.string.state label, for example a
	 * user who typed a number but never opened the country list.
	 */
	private void verifyPhoneNumber() {
		if(TextUtils.isEmpty(editText_phoneNumber.getText().toString()) 
				|| button_stateNumber.getText().toString().equals(getResources().getString(R.string.state))){
			DisplayWrongPhoneDialog();
		} else {
			
			// Clearing focus first moves focus off the number field before the request is sent.
			editText_phoneNumber.clearFocus();
			
			createRequestRegisterPhone();
		}
	}

	
	private void DisplayWrongPhoneDialog() {
		AlertUtil.createCustomDialog(getActivity(),
				R.string.registration_failed_title,
				R.string.code_verification_phone_msg_failed, true,
				R.string.retry).show();
	}
	
	private void DisplayConfirmTermsOfUseDialog() {
		
		AlertUtil.createCustomDialog(getActivity(),
				R.string.registration_failed_title,
				R.string.confirm_terms_of_use, true,
				R.string.retry).show();
	}

	/**
	 * The dialog is not cancelable, so its OK button is the way to reach the code layout after the
	 * SMS request succeeds.
	 */
	private void DisplayCodeValidationDialog() {
		DialogInterface.OnClickListener arrivedListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                
                showValidationLayout();
                
            }
        };
        AlertUtil.createCustomDialog(getActivity(), R.string.code_sent_msg, R.string.verif_code_msg, false, R.string.ok, arrivedListener).show();
	}
	
	/**
	 * Reached from the dialog's OK and from onResume when an SMS was sent but never confirmed, so
	 * it can run more than once.
	 */
	private void showValidationLayout(){
		// A layout already shown has its field watchers, added below.
		boolean isShown = code_validation_layout.getVisibility() == View.VISIBLE;
		// Under MainActivity the terms box is hidden, and since the watchers check its visibility,
		// a full code is sent there without any terms check.
		if(getActivity() instanceof MainActivity){
			CheckBox_terms_of_use.setVisibility(View.GONE);
			termOfUseTV.setVisibility(View.GONE);
		}
		code_validation_layout.setVisibility(View.VISIBLE);
		code_validation_layout.invalidate();
		
		// LinkMovementMethod makes the anchor in the text below clickable.
		termOfUseTV.setMovementMethod(LinkMovementMethod.getInstance());
		try{
			// Any exception, such as a missing user or missing sys info, falls back to the same
			// wording without a link.
			termOfUseTV.setText(Html.fromHtml(getResources().getString(R.string.read_terms_of_use) + " "
					+ "<a href='"+ pangoData.getPangoUser().getSysInfo().TermsOfServiceURL + "'>" + getResources().getString(R.string.terms_of_service) + "</a>"));
		}catch(Exception e){
			termOfUseTV.setText(Html.fromHtml(getResources().getString(R.string.read_terms_of_use)
					+ getResources().getString(R.string.terms_of_service)));
		}
		
		editText_phoneNumber.clearFocus();
		editText_validationCode1.requestFocus();
		// Focus and the terms text are refreshed on each call, but the four watchers and the
		// checkbox listener below are attached only on the first.
		if(isShown)
			return;
		
		// Each digit field moves focus to the next one; once all four are filled the code is sent
		editText_validationCode1.addTextChangedListener(new TextWatcher() {
            // Each edit here, including being cleared, hands focus to the second field before
            // testing whether all four are filled.
            public void afterTextChanged(Editable s) {
            		editText_validationCode1.clearFocus();

		            	editText_validationCode2.setFocusable(true);
		            	editText_validationCode2.requestFocus();

	            	if(!TextUtils.isEmpty(editText_validationCode4.getText().toString()) 
	            		&& !TextUtils.isEmpty(editText_validationCode1.getText().toString())
	            		&& !TextUtils.isEmpty(editText_validationCode2.getText().toString())
	            		&& !TextUtils.isEmpty(editText_validationCode3.getText().toString())){
	            		
	            		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	            		
	            		// An unchecked visible terms box blocks sending; the checkbox listener
	            		// below sends the code once it is ticked.
	            		if(CheckBox_terms_of_use.getVisibility() == View.VISIBLE && !CheckBox_terms_of_use.isChecked()){
	    					DisplayConfirmTermsOfUseDialog();
	            		} else {
	            			createRequestCodeValidation();
	            		}
		            	
	            	}
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

        });
		
	editText_validationCode2.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            		editText_validationCode2.clearFocus();
            		

		            	editText_validationCode3.setFocusable(true);
		            	editText_validationCode3.requestFocus();

	            	
	            	if(!TextUtils.isEmpty(editText_validationCode4.getText().toString()) 
	            		&& !TextUtils.isEmpty(editText_validationCode1.getText().toString())
	            		&& !TextUtils.isEmpty(editText_validationCode2.getText().toString())
	            		&& !TextUtils.isEmpty(editText_validationCode3.getText().toString())){
	            		
	            		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	            		
	            		if(CheckBox_terms_of_use.getVisibility() == View.VISIBLE && !CheckBox_terms_of_use.isChecked()){
	    					DisplayConfirmTermsOfUseDialog();
	            		} else {
	            			createRequestCodeValidation();
	            		}
		            	
	            	}
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

        });
	
	editText_validationCode3.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            		editText_validationCode3.clearFocus();
		            	
		            	
		            	editText_validationCode4.setFocusable(true);
		            	editText_validationCode4.requestFocus();

	            	
	            	if(!TextUtils.isEmpty(editText_validationCode4.getText().toString()) 
	            		&& !TextUtils.isEmpty(editText_validationCode1.getText().toString())
	            		&& !TextUtils.isEmpty(editText_validationCode2.getText().toString())
	            		&& !TextUtils.isEmpty(editText_validationCode3.getText().toString())){
	            		
	            		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	            		
	            		if(CheckBox_terms_of_use.getVisibility() == View.VISIBLE && !CheckBox_terms_of_use.isChecked()){
	    					DisplayConfirmTermsOfUseDialog();
	            		} else {
	            			createRequestCodeValidation();
	            		}
		            	
	            	}
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

        });
	
	// The last field has no next field, so it only clears its own focus before the same all-filled
	// check.
	editText_validationCode4.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            		editText_validationCode4.clearFocus();
		            	
	            	if(!TextUtils.isEmpty(editText_validationCode4.getText().toString()) 
	            		&& !TextUtils.isEmpty(editText_validationCode1.getText().toString())
	            		&& !TextUtils.isEmpty(editText_validationCode2.getText().toString())
	            		&& !TextUtils.isEmpty(editText_validationCode3.getText().toString())){
	            		
	            		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	            		
	            		if(CheckBox_terms_of_use.getVisibility() == View.VISIBLE && !CheckBox_terms_of_use.isChecked()){
	    					DisplayConfirmTermsOfUseDialog();
	            		} else {
	            			createRequestCodeValidation();
	            		}
		            	
	            	}
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

        });
	
		
		// Lets the user fill in the code first and tick the terms later; ticking with all four
		// fields filled sends the code.
		CheckBox_terms_of_use.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked && !TextUtils.isEmpty(editText_validationCode4.getText().toString()) 
	            		&& !TextUtils.isEmpty(editText_validationCode1.getText().toString())
	            		&& !TextUtils.isEmpty(editText_validationCode2.getText().toString())
	            		&& !TextUtils.isEmpty(editText_validationCode3.getText().toString())){
					createRequestCodeValidation();
				}
				
			}
		});
		
	}
	
	private void createRequestRegisterPhone() {
        showProgressBar();
        JSONObject jsonObject = new JSONObject();
        try {
            // The prefix sent is the button's label text, whether it was picked, restored in
            // onResume, or taken from the default country.
            jsonObject.put("phoneNumber", editText_phoneNumber.getText().toString());
            jsonObject.put("prefix", button_stateNumber.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply arrives in onServiceSuccess under PUT_REGISTER_PHONE, which shows the code
        // dialog.
        queue.add(VolleyService.createVolleyRequest(VolleyService.Services.PUT_REGISTER_PHONE, jsonObject, this));
    }
	
	private void createRequestCodeValidation() {
        mobileAppTracker.measureAction("Entered SMS authentication");
        
        showProgressBar();
        
        // Joins the fields in order, so fields holding 1, 2, 3 and 4 send the code "1234".
        String code = editText_validationCode1.getText().toString() + editText_validationCode2.getText().toString()
					+ editText_validationCode3.getText().toString() + editText_validationCode4.getText().toString();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            // This request names the number "phone", while the register request uses
            // "phoneNumber".
            jsonObject.put("phone", editText_phoneNumber.getText().toString());
            jsonObject.put("prefix", button_stateNumber.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(VolleyService.createVolleyRequest(VolleyService.Services.PUT_CODE_VALIDATION, jsonObject, this));
    }

    private void createRequestGetCountries() {
        showProgressBar();
        // Sends no body; the reply fills PangoData's country list that showCountriesDialog reads.
        queue.add(VolleyService.createVolleyRequest(VolleyService.Services.GET_COUNTRIES, null, this));
    }
    
    private void showCountriesDialog() {

		selctionDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		selctionDialog.setContentView(R.layout.dialog_countries_list);
		selctionDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		selctionDialog.setCancelable(true);

		ListView listViewCountries = (ListView)selctionDialog.findViewById(R.id.listview_countries);
		// Reads the list stored by the GET_COUNTRIES reply, which is stored only after that reply
		// arrives.
		countriesAdapter = new CountriesAdapter(getActivity(), pangoData.getCountries());


		ImageView close_countries_dialog = (ImageView)selctionDialog.findViewById(R.id.close_countries_dialog);
		close_countries_dialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selctionDialog.dismiss();
			}
		});
		
		listViewCountries.setAdapter(countriesAdapter);		
		listViewCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int pos, long arg3) {
				Country country =(Country) adapter.getItemAtPosition(pos);
				// Only the prefix is kept from the chosen country, and focus returns to the number
				// field.
				button_stateNumber.setText(country.getCountryPrefix());
				editText_phoneNumber.requestFocus();

				selctionDialog.dismiss();
			}
		});
		
		selctionDialog.show();
	}
    
    /**
     * Returns when the fragment is detached, since a reply can arrive after that; hosts other than
     * NewRegistrationActivity get no switch.
     */
    private void switchFragment(Fragment fragment, String fragmentName) {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof NewRegistrationActivity) {
            ((NewRegistrationActivity) getActivity()).switchContent(fragment, fragmentName, false);
        }
    }
    
    private void removeProgressBar() {
    	ProgressBar_Activation.setVisibility(View.GONE);
    }

    private void showProgressBar() {
    	ProgressBar_Activation.setVisibility(View.VISIBLE);
    }

	@Override
	public void onServiceSuccess(VolleyService.Services service, String response) {
		
		// Every reply hides the progress bar, including the country list loaded at start.
		removeProgressBar();
		
		switch (service) {
		case PUT_REGISTER_PHONE:
			try {
                PangoUser pangoUser = gson.fromJson(response, PangoUser.class);
                // The parsed user replaces the one PangoData holds before its fields are adjusted
                // below.
                pangoData.setPangoUser(pangoUser);
				
				// A missing car list is stored as an empty list instead of null.
				if(pangoUser.getCarsStatus() == null){
                    pangoData.setCarStatus(new ArrayList<>());
                } else {
                    pangoData.setCarStatus(pangoUser.getCarsStatus());
                }
				
				// When the stored auth type is Facebook, the name and email come from the values
				// PangoData keeps for that login.
				if(MainApplication.getIntPref("auth_key", VolleyService.AuthenticationType.BASIC) == VolleyService.AuthenticationType.FACEBOOK){
					pangoUser.setFirst_name(pangoData.getFirstNameFB());
					pangoUser.setLast_name(pangoData.getLastNameFB());
					pangoUser.setEmail(pangoData.getEmailFB());
				}
				
					// The entered number and prefix are written over whatever the server returned
					// for them.
					pangoData.getPangoUser().setPhoneNumber(editText_phoneNumber.getText().toString());
					pangoData.getPangoUser().setPrefix(button_stateNumber.getText().toString());
                    
            } catch (Exception e) {
                e.getMessage();
            }
			// Both the dialog and the isSmsSent flag follow the try block, so they happen even
			// when parsing the reply throws.
			DisplayCodeValidationDialog();
			// With isActivated still false, this flag makes onResume reopen the code layout if the
			// user comes back before confirming.
			MainApplication.SavePreferences("isSmsSent", true);
			break;
		case PUT_CODE_VALIDATION:
			try {
                PangoUser pangoUser = gson.fromJson(response, PangoUser.class);
                pangoData.setPangoUser(pangoUser);
				
				if(pangoUser.getCarsStatus() == null){
                    pangoData.setCarStatus(new ArrayList<>());
                } else {
                    pangoData.setCarStatus(pangoUser.getCarsStatus());
                }
				
				if(MainApplication.getIntPref("auth_key", VolleyService.AuthenticationType.BASIC) == VolleyService.AuthenticationType.FACEBOOK){
					pangoUser.setFirst_name(pangoData.getFirstNameFB());
					pangoUser.setLast_name(pangoData.getLastNameFB());
					pangoUser.setEmail(pangoData.getEmailFB());
				} else {
					// Only non-Facebook logins hide the keyboard here.
					toggleKeyboard(false);
				}
				
					pangoData.getPangoUser().setPhoneNumber(editText_phoneNumber.getText().toString());
					pangoData.getPangoUser().setPrefix(button_stateNumber.getText().toString());
					
				// The switch to UserDetailsFragment happens only under NewRegistrationActivity,
				// but isActivated is saved in any host.
				UserDetailsFragment userDetailsFragment = new UserDetailsFragment();
                switchFragment(userDetailsFragment, UserDetailsFragment.class.getSimpleName());
                    // Once true, this stops onResume from reopening the code step.
                    MainApplication.SavePreferences("isActivated", true);
            } catch (Exception e) {
                // A reply that cannot be read is shown as an error, and the code can be entered again.
                onServiceError(service, null);
            }
			break;
			
		case GET_COUNTRIES:
			
			ArrayList<Country> countries = new ArrayList<Country>();
            
            Type collectionType = new TypeToken<ArrayList<Country>>() {}.getType();
            JSONArray array;
			try {
				JSONObject json = new JSONObject(response);
				// Country data sits under the GetCountriesPrefixesWithGPSResult key of the reply
				// object and is passed to Gson as that array's JSON text.
				array = json.getJSONArray("GetCountriesPrefixesWithGPSResult");
				countries = gson.fromJson(array.toString() , collectionType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
            pangoData.setCountries(countries);
			// Only a prefix not yet restored in onResume or picked by the user takes the default.
			boolean isPrefixSet = !button_stateNumber.getText().toString().equals(button_stateNumber.getResources().getString(R.string.state));
			// isPrefixSet is not updated inside the loop, so when several countries are marked
			// default the last one in the list sets the prefix.
			for(Country country: countries){
				if(country.isDefault() && !isPrefixSet){
					button_stateNumber.setText(country.getCountryPrefix());
				}
			}
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onServiceError(VolleyService.Services service, VolleyError error) {
		
		removeProgressBar();
		
		// The service name is passed along with the error to build the RestError shown by the
		// handler.
		RestError restError = RestError.getRestErrorFromResponse(error, service.name());
        restErrorHandler.handlePangoRestError(restError, false);
        switch (service) {
			case PUT_CODE_VALIDATION:
				editText_validationCode1.setClickable(true);
				editText_phoneNumber.setFocusable(true);
				// Clearing the fields fires each watcher, which moves focus but finds the fields
				// empty, so no new validation request is sent until the user types again.
				editText_validationCode1.setText("");
				editText_validationCode2.setText("");
				editText_validationCode3.setText("");
				editText_validationCode4.setText("");
				break;
	
			default:
				break;
		}
		
	}

}
