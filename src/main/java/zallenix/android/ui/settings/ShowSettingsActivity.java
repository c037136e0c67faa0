/*
 * Edits five activity flags (auto check-in, auto check-out, confirm check-in, accept offers,
 * accept invites) held in ShowSettings.privacyAndActivitySettings. Each flag is a row view whose
 * ToggleButton is set from the shared object. Save builds a clone with the toggle states and
 * submits it as an HTTP PUT with a progress dialog. On a 200 reply, the same states are copied
 * into the shared object and the screen closes.
 */
package zallenix.android.ui.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;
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

public class ShowSettingsActivity extends Activity 
{
	/**
	 * Row views for the five flags; each contains a ToggleButton with id toggleButton, which
	 * getOnOff reads.
	 */
	private View	layoutAutoCheckIn, layoutAutoCheckOut, layoutConfirmIn, layoutAcceptOffers, layoutAcceptInvites;
	
	private static final int HTTP_REQ_SAVE_SETTINGS = 4125;

	private HttpPut<PrivacyActivity> mHttpPut;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if( !isGlobalVariableExist() )
			return;
		// Without loaded settings there is nothing to show, for example if the load has not
		// finished or failed, so the screen closes at once.
		if( ShowSettings.privacyAndActivitySettings == null )
		{
			finish();
			return;
		}

		mWebService= WebServiceEngine.connect();
		mHandler= new Handler();

		setContentView(R.layout.show_settings_activity);
		
		initToggles();
	}

	/**
	 * Leaving by back sends RESULT_CANCELED, which ShowSettings.onActivityResult ignores, and
	 * nothing is saved.
	 */
	public void onBackPressed() 
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	// initialize all toggles
	void initToggles() 
	{
		layoutAutoCheckIn= findViewById(R.id.layoutAutoCheckIn);
		layoutAutoCheckOut= findViewById(R.id.layoutAutoCheckOut);
		layoutConfirmIn= findViewById(R.id.layoutConfirmIn);
		layoutAcceptOffers= findViewById(R.id.layoutAcceptOffers);
		layoutAcceptInvites= findViewById(R.id.layoutAcceptInvites);
		
		// Each row starts from the current shared value, so reopening the screen shows the last
		// loaded or saved states.
		setupOnOff(layoutAutoCheckIn, ShowSettings.privacyAndActivitySettings.AutoCheckIn() );
		setupOnOff(layoutAutoCheckOut, ShowSettings.privacyAndActivitySettings.AutoCheckOut() );
		setupOnOff(layoutConfirmIn, ShowSettings.privacyAndActivitySettings.ConfirmCheckIn() );
		setupOnOff(layoutAcceptOffers, ShowSettings.privacyAndActivitySettings.AcceptOffer() );
		setupOnOff(layoutAcceptInvites, ShowSettings.privacyAndActivitySettings.AcceptInvites() );

		findViewById(R.id.buttonSave).setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				doSaveSettings();
			}
		});
	}
	
	protected void doSaveSettings()
	{
		String path= null;
		try
		{
			path= RESTkit.resourceFor("privacy_settings");
		}
		catch(ResourceNotFoundException ex)
		{
			ZallenixDEBUG.log(ex.toString());
		}
		catch(Exception ex)
		{
			ZallenixDEBUG.log(ex.toString());
		}
		if (path != null) 
		{
			path+= "?as=json";
			// A clone is edited so the shared object keeps the old values until the server accepts
			// the PUT. If the request fails, the settings screen still matches the server.
			PrivacyActivity putRequest= ShowSettings.privacyAndActivitySettings.Clone();
			putRequest.AutoCheckIn( getOnOff(layoutAutoCheckIn) );
			putRequest.AutoCheckOut( getOnOff(layoutAutoCheckOut) );
			putRequest.ConfirmCheckIn( getOnOff(layoutConfirmIn) );
			putRequest.AcceptOffer( getOnOff(layoutAcceptOffers) );
			putRequest.AcceptInvites( getOnOff(layoutAcceptInvites) );
			// PrivacyActivity.class tells HttpPut how to read the reply, and
			// HTTP_REQ_SAVE_SETTINGS routes the completion to onSaveSettings.
			mHttpPut = new HttpPut<PrivacyActivity>(path, putRequest, PrivacyActivity.class, HTTP_REQ_SAVE_SETTINGS, this);
			mWebService.submit(mHttpPut);
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Saving_text), false);
		}
	}
	
	@Override
	public void onRequestComplete( final int aStatus, final int aReqId ) 
	{
		// Unlike ShowSettings, this override does not call super.onRequestComplete. Dialog and
		// toast work is posted to the UI-thread handler.
		mHandler.post(new Runnable() 
		{
			public void run() 
			{
				if( aStatus == 200 )
				{
					switch( aReqId )
        			{
        			case HTTP_REQ_SAVE_SETTINGS: onSaveSettings(); break;
        			}
					return;
				}
				// Any non-200 status keeps the screen open with the edited toggles, so the user
				// can press save again.
				mProgressDialog.dismiss();
				showToast(R.string.Network_Error_text);
			}
		});
	}

	protected void onSaveSettings()
	{
		// Reads the toggles again rather than the sent clone; both hold the same values because
		// the dialog blocks input while the request runs.
		ShowSettings.privacyAndActivitySettings.AutoCheckIn( getOnOff(layoutAutoCheckIn) );
		ShowSettings.privacyAndActivitySettings.AutoCheckOut( getOnOff(layoutAutoCheckOut) );
		ShowSettings.privacyAndActivitySettings.ConfirmCheckIn( getOnOff(layoutConfirmIn) );
		ShowSettings.privacyAndActivitySettings.AcceptOffer( getOnOff(layoutAcceptOffers) );
		ShowSettings.privacyAndActivitySettings.AcceptInvites( getOnOff(layoutAcceptInvites) );

		mProgressDialog.dismiss();
		Toast.makeText(this, R.string.Saved_successfully_text, Toast.LENGTH_SHORT).show();
		finish();
	}
	
	/**
	 * Gson-mapped form of the five flags as JSON strings. A getter returns true only for exactly
	 * "1", and a setter writes "1" or "0".
	 */
	public class ActivityData
	{
		@SerializedName("acceptinvites")
		public String	acceptinvites;
		@SerializedName("acceptoffers")
		public String	acceptoffers;
		@SerializedName("autocheckin")
		public String	autocheckin;
		@SerializedName("autocheckout")
		public String	autocheckout;
		@SerializedName("confirmcheckin")
		public String	confirmcheckin;

		public boolean AcceptInvites() 
		{
			return acceptinvites.equals("1");
		}

		public boolean AcceptOffer() 
		{
			return acceptoffers.equals("1");
		}

		public boolean AutoCheckIn() 
		{
			return autocheckin.equals("1");
		}

		public boolean AutoCheckOut() 
		{
			return autocheckout.equals("1");
		}

		public boolean ConfirmCheckIn() 
		{
			return confirmcheckin.equals("1");
		}

		public void AcceptInvites(boolean aOnOff) 
		{
			acceptinvites = (aOnOff?"1":"0");
		}

		public void AcceptOffer(boolean aOnOff) 
		{
			acceptoffers = (aOnOff?"1":"0");
		}

		public void AutoCheckIn(boolean aOnOff) 
		{
			autocheckin = (aOnOff?"1":"0");
		}

		public void AutoCheckOut(boolean aOnOff) 
		{
			autocheckout = (aOnOff?"1":"0");
		}

		public void ConfirmCheckIn(boolean aOnOff) 
		{
			confirmcheckin = (aOnOff?"1":"0");
		}
	}

    /**
     * Makes the whole row act as the switch: a click anywhere on it flips the ToggleButton, so
     * getOnOff later sees the new state.
     */
    public void setupOnOff(View aView, boolean aIsOn) 
    {
    	final ToggleButton button= (ToggleButton)aView.findViewById(R.id.toggleButton);
    	button.setChecked(aIsOn);
    	aView.setOnClickListener( new View.OnClickListener() 
    	{
    		public void onClick(View v) 
    		{
    			if (button.isChecked())
    				button.setChecked(false);
    			else button.setChecked(true);
    		}
		});
    }
    
    /**
     * The listener is attached after the initial setChecked, so setting up the row does not fire
     * it. Later flips from a row click do fire it.
     */
    public void setupOnOff(View aView, boolean aIsOn, CompoundButton.OnCheckedChangeListener listener) 
    {
    	final ToggleButton button= (ToggleButton)aView.findViewById(R.id.toggleButton);
		button.setChecked(aIsOn);
		button.setOnCheckedChangeListener(listener);
		aView.setOnClickListener( new View.OnClickListener() 
		{
    			public void onClick(View v) 
    			{
    				if (button.isChecked())
    					button.setChecked(false);
    				else button.setChecked(true);
    			}
		});
	}

    /**
     * Sets the row's toggle without attaching any click handling; a listener added earlier by
     * setupOnOff still fires.
     */
    public void setOnOff(View aView, boolean aIsOn)
	{
    	ToggleButton button= (ToggleButton)aView.findViewById(R.id.toggleButton);
    	button.setChecked(aIsOn);
    }
    
    /**
     * Returns the checked state of the ToggleButton inside the given row, which setupOnOff or a
     * direct tap may have changed.
     */
    public boolean getOnOff(View aView) 
    {
    	ToggleButton button= (ToggleButton)aView.findViewById(R.id.toggleButton);
    	return button.isChecked();
    }
}
