/*
 * Shows eleven on/off privacy switches backed by the static
 * ShowSettings.privacyAndActivitySettings, which must already be loaded or the screen closes at
 * once. initToggles copies each value into a row's ToggleButton and lets a tap anywhere on the row
 * flip it. Save clones the shared object, writes the toggle states into the clone and sends it as
 * a PUT. Only a 200 reply makes onSaveSettings write the same states into the shared object, so a
 * failed save leaves it unchanged and keeps the screen open.
 */
package zallenix.android.ui.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.google.gson.annotations.SerializedName;

import zallenix.android.R;
import zallenix.android.REST.representations.settings.PrivacyActivity;
import zallenix.android.app.webservice.HttpPut;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

/**
 * Extends the app's own Activity base, which supplies mWebService, mHandler, mProgressDialog,
 * showToast and isGlobalVariableExist.
 */
public class ShowSettingsPrivacy extends Activity {

	/**
	 * Each row view holds a child ToggleButton with id toggleButton, which setupOnOff, setOnOff
	 * and getOnOff look up by that id.
	 */
	private View layoutShareName;
	private View layoutShareDOB;
	private View layoutShareAge;
	private View layoutShareNickName;
	private View layoutShareEmail;
	private View layoutShareMobile;
	private View layoutSharePicture;
	private View layoutShareAddress;
	private View layoutShareCity;
	private View layoutShareCountry;
	private View layoutSharePostalCode;
	
	/**
	 * Request id passed to HttpPut and matched in onRequestComplete to route a successful reply to
	 * onSaveSettings.
	 */
	private static final int HTTP_REQ_SAVE_SETTINGS		=	745;
	
    private HttpPut<PrivacyActivity> mHttpPut;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the global check fails, nothing in this method is set up: no layout, web service or
		// handler.
		if (isGlobalVariableExist()) {
			// The caller must load the shared settings first; without them the screen finishes
			// before any view is built.
			if (ShowSettings.privacyAndActivitySettings == null) {
				finish();
				return;
			}
			setContentView(R.layout.show_settings_privacy);
			
			// Connect the webservice
			mWebService = WebServiceEngine.connect();
			
			// Create a new handler
			mHandler = new Handler();
			
			initToggles();
		}
	}
    
    @Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

    void initToggles() {
		layoutShareName = findViewById(R.id.layoutShareName);
		layoutShareDOB = findViewById(R.id.layoutShareDOB);
		layoutShareAge = findViewById(R.id.layoutShareAge);
		layoutShareNickName = findViewById(R.id.layoutShareNickName);
		layoutShareEmail = findViewById(R.id.layoutShareEmail);
		layoutShareMobile = findViewById(R.id.layoutShareMobile);
		layoutSharePicture = findViewById(R.id.layoutSharePicture);
		layoutShareAddress = findViewById(R.id.layoutShareAddress);
		layoutShareCity = findViewById(R.id.layoutShareCity);
		layoutShareCountry = findViewById(R.id.layoutShareCountry);
		layoutSharePostalCode = findViewById(R.id.layoutSharePostalCode);

		// Rows and getters pair one to one, with the DOB, Mobile and PostalCode rows mapping to
		// DateOfBirth, Phone and ZipCode.
		setupOnOff(layoutShareName, ShowSettings.privacyAndActivitySettings.Name());
		setupOnOff(layoutShareDOB, ShowSettings.privacyAndActivitySettings.DateOfBirth());
		setupOnOff(layoutShareAge, ShowSettings.privacyAndActivitySettings.Age());
		setupOnOff(layoutShareNickName, ShowSettings.privacyAndActivitySettings.NickName());

		setupOnOff(layoutShareEmail, ShowSettings.privacyAndActivitySettings.Email());
		setupOnOff(layoutShareMobile, ShowSettings.privacyAndActivitySettings.Phone());
		setupOnOff(layoutSharePicture, ShowSettings.privacyAndActivitySettings.Picture());
		setupOnOff(layoutShareAddress, ShowSettings.privacyAndActivitySettings.Address());
		setupOnOff(layoutShareCity, ShowSettings.privacyAndActivitySettings.City());
		setupOnOff(layoutShareCountry, ShowSettings.privacyAndActivitySettings.Country());
		setupOnOff(layoutSharePostalCode, ShowSettings.privacyAndActivitySettings.ZipCode());
		
		findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doSaveSettings();
			}
		});

	}

    /**
     * Resolves the privacy_settings URL, and drops the save with only a debug log when it cannot
     * be found.
     */
    protected void doSaveSettings() {
        
        // Construct the URL
        String url = null;
        try {
			url = RESTkit.resourceFor("privacy_settings");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}   
        if (url==null) return;
        url = url + "?as=json";

        // Edits go into a clone so the shared object changes only after the server answers 200.
        PrivacyActivity req = ShowSettings.privacyAndActivitySettings.Clone();
        
        // All eleven rows are written, so the request carries the current state of every toggle
        // whether or not it changed.
        req.Name( getOnOff(layoutShareName));
        req.Age( getOnOff(layoutShareAge));
        req.DateOfBirth( getOnOff(layoutShareDOB));
        req.NickName( getOnOff(layoutShareNickName));
        req.Email( getOnOff(layoutShareEmail));
        req.Phone( getOnOff(layoutShareMobile));
        req.Picture( getOnOff(layoutSharePicture));
        req.Address( getOnOff(layoutShareAddress));
        req.City( getOnOff(layoutShareCity));
        req.Country( getOnOff(layoutShareCountry));
        req.ZipCode( getOnOff(layoutSharePostalCode));
        
		mHttpPut = new HttpPut<PrivacyActivity>( url, req,  PrivacyActivity.class, HTTP_REQ_SAVE_SETTINGS, this);
			 
        // Start the request
        mWebService.submit( mHttpPut );
 
        mProgressDialog = ProgressDialog.show (this, null, getString(R.string.Saving_text), false);
	}

	@Override
    public void onRequestComplete(final int status, final int requestId) {
    	// Process the response in the UI thread.
		 mHandler.post(new Runnable() {
            @Override
            public void run() {
            	
            	// Any non-200 status closes the dialog and shows a network error while the screen
            	// stays open; a 200 reply with another id leaves the dialog showing.
            	if (status == 200) 
            	{
            		switch (requestId) {
		            	case HTTP_REQ_SAVE_SETTINGS:
		            		onSaveSettings();
		            		break;

	            		default: 
            				break;
	                }
            	}
            	else
            	{
            		mProgressDialog.dismiss();
            		showToast(R.string.Network_Error_text);
            	}
           }
		 });
    
	}
	
    
    /**
     * Copies from the toggles rather than from the server reply, so the shared object matches
     * exactly what was sent.
     */
    protected void onSaveSettings() {
    	
    	ShowSettings.privacyAndActivitySettings.Name(getOnOff(layoutShareName));
		ShowSettings.privacyAndActivitySettings.Age(getOnOff(layoutShareAge));
		ShowSettings.privacyAndActivitySettings.DateOfBirth(getOnOff(layoutShareDOB));
		ShowSettings.privacyAndActivitySettings.NickName(getOnOff(layoutShareNickName));
		ShowSettings.privacyAndActivitySettings.Email(getOnOff(layoutShareEmail));
		ShowSettings.privacyAndActivitySettings.Phone(getOnOff(layoutShareMobile));
		ShowSettings.privacyAndActivitySettings.Picture(getOnOff(layoutSharePicture));
		ShowSettings.privacyAndActivitySettings.Address(getOnOff(layoutShareAddress));
		ShowSettings.privacyAndActivitySettings.City(getOnOff(layoutShareCity));
		ShowSettings.privacyAndActivitySettings.Country(getOnOff(layoutShareCountry));
		ShowSettings.privacyAndActivitySettings.ZipCode(getOnOff(layoutSharePostalCode));
		
		mProgressDialog.dismiss();
		showToast (R.string.Saved_successfully_text);
		finish();
    	
    	
    }

    /**
     * A tap anywhere on the row flips the toggle; a direct tap on the button still toggles it on
     * its own.
     */
    public void setupOnOff(View view, boolean value) {
		final ToggleButton button = (ToggleButton) view.findViewById(R.id.toggleButton);
        
        button.setChecked(value);
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (button.isChecked()) button.setChecked(false);
				else button.setChecked(true);
			}
		});
		
		
	}

    /**
     * Like the two-argument form, plus a listener. Because setChecked notifies the listener
     * whenever the state changes, it fires for row taps as well as direct taps. It does not fire
     * for the initial value, which is set before it is attached.
     */
    public void setupOnOff(View view, boolean value, CompoundButton.OnCheckedChangeListener listener) {
		final ToggleButton button = (ToggleButton) view.findViewById(R.id.toggleButton);
        
        button.setChecked(value);
        button.setOnCheckedChangeListener(listener);
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (button.isChecked()) button.setChecked(false);
				else button.setChecked(true);
			}
		});
	}

    /**
     * Sets the state only, without adding a row click handler.
     */
    public void setOnOff(View view, boolean isOn) {
		final ToggleButton button = (ToggleButton) view.findViewById(R.id.toggleButton);
        button.setChecked(isOn);
	}

	public boolean getOnOff(View view) {
		final ToggleButton button = (ToggleButton) view.findViewById(R.id.toggleButton);
		return (button.isChecked());
	}

    /**
     * Gson shape in which each flag is sent as a string. Getters count only "1" (case ignored) as
     * true and any other value as false, and setters write "1" or "0".
     */
    public class Privacy {
		@SerializedName("name")
		public String name;

		@SerializedName("email")
		public String email;

		@SerializedName("address")
		public String address;

		@SerializedName("city")
		public String city;

		@SerializedName("country")
		public String country;

		@SerializedName("phone")
		public String phone;

		@SerializedName("zipcode")
		public String zipcode;

		@SerializedName("dob")
		public String dob;

		@SerializedName("age")
		public String age;

		@SerializedName("nickname")
		public String nickname;

		@SerializedName("picture")
		public String picture;

		public boolean Name() {
			// A null field throws NullPointerException here, so every field must be filled before
			// any getter is used.
			return name.equalsIgnoreCase("1");
		}

		public boolean Email() {
			return email.equalsIgnoreCase("1");
		}

		public boolean Address() {
			return address.equalsIgnoreCase("1");
		}

		public boolean City() {
			return city.equalsIgnoreCase("1");
		}

		public boolean Country() {
			return country.equalsIgnoreCase("1");
		}

		public boolean Phone() {
			return phone.equalsIgnoreCase("1");
		}

		public boolean ZipCode() {
			return zipcode.equalsIgnoreCase("1");
		}

		public boolean DateOfBirth() {
			return dob.equalsIgnoreCase("1");
		}

		public boolean Age() {
			return age.equalsIgnoreCase("1");
		}

		public boolean NickName() {
			return nickname.equalsIgnoreCase("1");
		}

		public boolean Picture() {
			return picture.equalsIgnoreCase("1");
		}

		public void Name(boolean val) {
			name = val ? "1" : "0";
		}

		public void Email(boolean val) {
			email = val ? "1" : "0";
		}

		public void Address(boolean val) {
			address = val ? "1" : "0";
		}

		public void City(boolean val) {
			city = val ? "1" : "0";
		}

		public void Country(boolean val) {
			country = val ? "1" : "0";
		}

		public void Phone(boolean val) {
			phone = val ? "1" : "0";
		}

		public void ZipCode(boolean val) {
			zipcode = val ? "1" : "0";
		}

		public void DateOfBirth(boolean val) {
			dob = val ? "1" : "0";
		}

		public void Age(boolean val) {
			age = val ? "1" : "0";
		}

		public void NickName(boolean val) {
			nickname = val ? "1" : "0";
		}

		public void Picture(boolean val) {
			picture = val ? "1" : "0";
		}
	}

}
