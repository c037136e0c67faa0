/*
 * Shows and edits one passion's settings, taken from the shared data cache under the id in the
 * PASSION_ID extra, and saves them with an HTTP PUT. onCreate loads the model, or a fresh default
 * one if none is cached. It then binds a relationship-type spinner, four text boxes and a row of
 * on/off image toggles, and each of these writes straight into the shared mSettings model and
 * enables the save button. save writes the model back to the cache and submits the PUT.
 * onRequestComplete reports the result and closes the screen.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import zallenix.android.R;
import zallenix.android.REST.representations.passions.PassionSettingsModel;
import zallenix.android.app.webservice.HttpPut;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

public class PassionSettings extends Activity {
	/**
	 * The single model every listener edits in place; it is the object put into the cache and sent
	 * as the PUT body.
	 */
	PassionSettingsModel mSettings = null;
	
	/**
	 * Passion id from the launching intent; it keys the cache entry and becomes a path segment of
	 * the PUT URL.
	 */
	String mID = null; 
	Spinner mTypeSpinner = null;
	
	/**
	 * Real relationship type names from the passionSettingsTypes array resource; name i here
	 * belongs to spinner position i.
	 */
	String[] mRelationshipTypes 	 = null; 
	/**
	 * Spinner position of the chosen type; it stays -1 when a non-empty stored type matches no
	 * name in mRelationshipTypes.
	 */
	int		  mSelectedIndex 	 = -1;
	/**
	 * Labels the spinner shows, the same length as mRelationshipTypes and equal to it except that
	 * slot 0 may hold the Select placeholder.
	 */
	String[] mRelationshipTypeItems = null;
	
	String[]  mTypes 			 = null; 
	EditText  mInformationEdit   = null;
	
	EditText  mTeamEdit			 = null; 
	EditText  mCampaignEdit 	 = null;        
	EditText  mEventEdit		 = null;
	ImageView mAutoCheckIn 		 = null;
	ImageView mAutoCheckOut		 = null;
	ImageView mConfirmCheckIn  	 = null;
	ImageView mAcceptOffers		 = null;
	ImageView mAcceptInvites	 = null;
	ImageView mName 			 = null;
	ImageView mDob 				 = null;	
	ImageView mAge 				 = null;  
	ImageView mNickname 		 = null;
	ImageView mEmail 			 = null;
	ImageView mMobile 			 = null;
	ImageView mPicture 			 = null;
	ImageView mAddress   		 = null;
	ImageView mCity 			 = null;
	ImageView mCountry 			 = null;
	ImageView mPostal 			 = null;
	
	
	Button    mSaveBtn			 = null;
	
	/**
	 * Holds the latest PUT built by save, sent with request id 111.
	 */
	private HttpPut<PassionSettingsModel> mPutReq = null;
	
	/**
	 * True until the spinner's first onItemSelected call has been absorbed, so setting up the
	 * screen does not count as a user change.
	 */
	private boolean mSkipFirstSelection = true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this check fails, everything below is skipped and the activity is left with no
        // layout or listeners.
        if(isGlobalVariableExist() == true) {
	        setContentView(R.layout.passion_settings);
	        mDataCache  = DataCacheEngine.connect();
	        mID         = getIntent().getStringExtra("PASSION_ID");
	        mSettings   = mDataCache.passionSettings.get(mID);
	        // A missing cache entry falls back to a new model. The code below calls
	        // equalsIgnoreCase on its String fields, so those fields must be non-null.
	        if(mSettings == null){
	        	ZallenixDEBUG.log(" -- NO SETTINGS DATA, all values are set to default values ");
	        	mSettings = new PassionSettingsModel(); 
	        }
	        mWebService = WebServiceEngine.connect();
	        mHandler   = new Handler();
	        // save btn
	        mSaveBtn    = (Button)findViewById(R.id.passion_sett_save_btn);
	        // Starts disabled; the spinner, text watchers and toggles turn it on at the first real
	        // change.
	        mSaveBtn.setEnabled(false);
	        mSaveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PassionSettings.this.save();
				}
			});
	        
	        // relationship type spinner
	        mTypeSpinner = (Spinner)findViewById(R.id.passion_sett_type);
	        
	        // populate spinner with values from array resource
	        mRelationshipTypes = getResources().getStringArray(R.array.passionSettingsTypes);
	        int max  = mRelationshipTypes.length;
	        
	        
	        // Created empty and handed to the adapter; one of the two loops further down fills it
	        // before the screen is shown.
	        mRelationshipTypeItems = new String[max];
	        
	        // populate spinner 
	        ArrayAdapter<String> adapter =
	        	new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mRelationshipTypeItems);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    mTypeSpinner.setAdapter(adapter);
	        mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// The spinner's automatic first callback is not a user change.
					if(mSkipFirstSelection){
						mSkipFirstSelection = false;
						// Only records the position; neither mSettings nor the save button is
						// touched for this first call.
						mSelectedIndex = position;
						return;
					}
					// Slot 0 starts as the "Select" placeholder when no type is stored. A user
					// selection puts the real first type back there, so positions always map one
					// to one onto mRelationshipTypes.
					mRelationshipTypeItems[0] = mRelationshipTypes[0];
					mSelectedIndex 			  = position;
					// Example: with types [A,B,C] and nothing stored, the spinner shows
					// [Select,B,C]. Picking position 2 puts A back in slot 0, sets mSelectedIndex
					// to 2 and stores C.
					mSettings.relationshipdata = mRelationshipTypes[position];
					mSaveBtn.setEnabled(true);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
	        
	        // finally if the relational data is not empty go ahead and set the current value
	        if(mSettings.relationshipdata.equalsIgnoreCase("") == true){
	        	mRelationshipTypeItems[0] = getString(R.string.Select_text);
	        	for(int i=1;i<max;i++){
	        		mRelationshipTypeItems[i] = mRelationshipTypes[i];
	        	}
	        }else {
	        	for(int i=0;i<max;i++){
	        		mRelationshipTypeItems[i] = mRelationshipTypes[i];
	        		if(mSettings.relationshipdata.equalsIgnoreCase(mRelationshipTypes[i]) == true){
	        			mSelectedIndex = i;
	        		}
	        	}
	        	// Moves the spinner to the stored type found by the loop above.
	        	mTypeSpinner.setSelection(mSelectedIndex, true);
	        }
	        
	        // Must run after mSettings is loaded, because each toggle's starting image is read
	        // from the model.
	        initToggles();
	        
	        // initialize edit boxes on screen
	        mTeamEdit      = (EditText)findViewById(R.id.passion_sett_team);
	        // setText runs before the watcher is attached, so filling in the stored value does not
	        // enable the save button. The same order is used for the three boxes below.
	        mTeamEdit.setText(mSettings.teamid);
	        mTeamEdit.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s) {
					// Each edit copies the whole text into the model; clearing the box stores an
					// empty string.
					mSettings.teamid = s.toString();
					mSaveBtn.setEnabled(true);
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {}
	        });
	        
	        mCampaignEdit  = (EditText)findViewById(R.id.passion_sett_campaign);
	        // Same pattern as the team box, bound to campaignid.
	        mCampaignEdit.setText(mSettings.campaignid);
	        mCampaignEdit.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s) {
					mSettings.campaignid = s.toString();
					mSaveBtn.setEnabled(true);
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {}
	        });
	        
	        mEventEdit     = (EditText)findViewById(R.id.passion_sett_event);
	        // Same pattern as the team box, bound to eventid.
	        mEventEdit.setText(mSettings.eventid);
	        mEventEdit.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s) {
					mSettings.eventid = s.toString();
					mSaveBtn.setEnabled(true);
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {}
	        });
	        
	        mInformationEdit = (EditText)findViewById(R.id.passion_sett_information);
	        // This box edits relationshipcode, while the spinner owns relationshipdata; the two
	        // fields are separate in the model.
	        mInformationEdit.setText(mSettings.relationshipcode);
	        mInformationEdit.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s) {
					mSettings.relationshipcode = s.toString();
					mSaveBtn.setEnabled(true);
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
	        });
        }
    }
    
    /**
     * Binds each on/off image to one "0"/"1" string field of mSettings. A field equal to "1",
     * ignoring case, shows slider_on at start; any other value keeps the layout's own image. A
     * click flips the field: "1" becomes "0" with slider_off, and anything else becomes "1" with
     * slider_on. Every click enables the save button, even when the user flips a toggle back to
     * where it started.
     */
    void initToggles(){
        mAutoCheckIn = (ImageView)findViewById(R.id.passion_sett_autocheckin);
        if(mSettings.autocheckin.equalsIgnoreCase("1") == true){
        	mAutoCheckIn.setImageResource(R.drawable.slider_on);
        }
        mAutoCheckIn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSaveBtn.setEnabled(true);
				// Example: a stored value of "yes" counts as off here, so the first click stores
				// "1", not "0".
				if(mSettings.autocheckin.equalsIgnoreCase("1") == true){
					mAutoCheckIn.setImageResource(R.drawable.slider_off);
					mSettings.autocheckin = "0";
				}else {
					mAutoCheckIn.setImageResource(R.drawable.slider_on);
					mSettings.autocheckin = "1";
				}
			}
        });
        
        mAutoCheckOut = (ImageView)findViewById(R.id.passion_sett_autocheckout);
        if(mSettings.autocheckout.equalsIgnoreCase("1") == true){
        	mAutoCheckOut.setImageResource(R.drawable.slider_on);
        }
        mAutoCheckOut.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSaveBtn.setEnabled(true);
				if(mSettings.autocheckout.equalsIgnoreCase("1") == true){
					mAutoCheckOut.setImageResource(R.drawable.slider_off);
					mSettings.autocheckout = "0";
				}else {
					mAutoCheckOut.setImageResource(R.drawable.slider_on);
					mSettings.autocheckout = "1";
				}
			}
        });
        
        mConfirmCheckIn = (ImageView)findViewById(R.id.passion_sett_confirmcheckin);
        if(mSettings.confirmcheckin.equalsIgnoreCase("1") == true){
        	mConfirmCheckIn.setImageResource(R.drawable.slider_on);
        }
        mConfirmCheckIn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSaveBtn.setEnabled(true);
				if(mSettings.confirmcheckin.equalsIgnoreCase("1") == true){
					mConfirmCheckIn.setImageResource(R.drawable.slider_off);
					mSettings.confirmcheckin = "0";
				}else {
					mConfirmCheckIn.setImageResource(R.drawable.slider_on);
					mSettings.confirmcheckin = "1";
				}
			}
        });
        
        mAcceptOffers = (ImageView)findViewById(R.id.passion_sett_acceptoffers);
        if(mSettings.acceptoffers.equalsIgnoreCase("1") == true){
        	mAcceptOffers.setImageResource(R.drawable.slider_on);
        }
        mAcceptOffers.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSaveBtn.setEnabled(true);
				if(mSettings.acceptoffers.equalsIgnoreCase("1") == true){
					mAcceptOffers.setImageResource(R.drawable.slider_off);
					mSettings.acceptoffers = "0";
				}else {
					mAcceptOffers.setImageResource(R.drawable.slider_on);
					mSettings.acceptoffers = "1";
				}
			}
        });
        
        mAcceptInvites = (ImageView)findViewById(R.id.passion_sett_acceptinvites);
        if(mSettings.acceptinvites.equalsIgnoreCase("1") == true){
        	mAcceptInvites.setImageResource(R.drawable.slider_on);
        }
        mAcceptInvites.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSaveBtn.setEnabled(true);
				if(mSettings.acceptinvites.equalsIgnoreCase("1") == true){
					mAcceptInvites.setImageResource(R.drawable.slider_off);
					mSettings.acceptinvites = "0";
				}else {
					mAcceptInvites.setImageResource(R.drawable.slider_on);
					mSettings.acceptinvites = "1";
				}
			}
        });
        
        // The rows from here on are the share options; each follows the same flip rule on its own
        // field.
        mName = (ImageView)findViewById(R.id.passion_sett_share_name);
        if(mSettings.name.equalsIgnoreCase("1") == true){
        	mName.setImageResource(R.drawable.slider_on);
        }
        mName.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSaveBtn.setEnabled(true);
				if(mSettings.name.equalsIgnoreCase("1") == true){
					mName.setImageResource(R.drawable.slider_off);
					mSettings.name = "0";
				}else {
					mName.setImageResource(R.drawable.slider_on);
					mSettings.name = "1";
				}
			}
        });
        
        mDob = (ImageView)findViewById(R.id.passion_sett_share_dob);
        if(mSettings.dob.equalsIgnoreCase("1") == true){
        	mDob.setImageResource(R.drawable.slider_on);
        }
        mDob.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSaveBtn.setEnabled(true);
				if(mSettings.dob.equalsIgnoreCase("1") == true){
					mDob.setImageResource(R.drawable.slider_off);
					mSettings.dob = "0";
				}else {
					mDob.setImageResource(R.drawable.slider_on);
					mSettings.dob = "1";
				}
			}
        });
        
        mAge = (ImageView)findViewById(R.id.passion_sett_share_age);
        if(mSettings.age.equalsIgnoreCase("1") == true){
        	mAge.setImageResource(R.drawable.slider_on);
        }
        mAge.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSaveBtn.setEnabled(true);
				if(mSettings.age.equalsIgnoreCase("1") == true){
					mAge.setImageResource(R.drawable.slider_off);
					mSettings.age = "0";
				}else {
					mAge.setImageResource(R.drawable.slider_on);
					mSettings.age = "1";
				}
			}
        });
        
        mNickname = (ImageView)findViewById(R.id.passion_sett_share_nickname);
        if(mSettings.nickname.equalsIgnoreCase("1") == true){
        	mNickname.setImageResource(R.drawable.slider_on);
        }
        mNickname.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSaveBtn.setEnabled(true);
				if(mSettings.nickname.equalsIgnoreCase("1") == true){
					mNickname.setImageResource(R.drawable.slider_off);
					mSettings.nickname = "0";
				}else {
					mNickname.setImageResource(R.drawable.slider_on);
					mSettings.nickname = "1";
				}
			}
        });
        
        mEmail = (ImageView)findViewById(R.id.passion_sett_share_email);
        if(mSettings.email.equalsIgnoreCase("1") == true){
        	mEmail.setImageResource(R.drawable.slider_on);
        }
        mEmail.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSaveBtn.setEnabled(true);
				if(mSettings.email.equalsIgnoreCase("1") == true){
					mEmail.setImageResource(R.drawable.slider_off);
					mSettings.email = "0";
				}else {
					mEmail.setImageResource(R.drawable.slider_on);
					mSettings.email = "1";
				}
			}
        });
        
        // The mobile toggle edits the model's phone field.
        mMobile = (ImageView)findViewById(R.id.passion_sett_share_mobile);
        if(mSettings.phone.equalsIgnoreCase("1") == true){
        	mMobile.setImageResource(R.drawable.slider_on);
        }
        mMobile.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSaveBtn.setEnabled(true);
				if(mSettings.phone.equalsIgnoreCase("1") == true){
					mMobile.setImageResource(R.drawable.slider_off);
					mSettings.phone = "0";
				}else {
					mMobile.setImageResource(R.drawable.slider_on);
					mSettings.phone = "1";
				}
			}
        });
        
        mPicture = (ImageView)findViewById(R.id.passion_sett_share_picture);
        if(mSettings.picture.equalsIgnoreCase("1") == true){
        	mPicture.setImageResource(R.drawable.slider_on);
        }
        mPicture.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSaveBtn.setEnabled(true);
				if(mSettings.picture.equalsIgnoreCase("1") == true){
					mPicture.setImageResource(R.drawable.slider_off);
					mSettings.picture = "0";
				}else {
					mPicture.setImageResource(R.drawable.slider_on);
					mSettings.picture = "1";
				}
			}
        });
        
        mAddress = (ImageView)findViewById(R.id.passion_sett_share_address);
        if(mSettings.address.equalsIgnoreCase("1") == true){
        	mAddress.setImageResource(R.drawable.slider_on);
        }
        mAddress.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSaveBtn.setEnabled(true);
				if(mSettings.address.equalsIgnoreCase("1") == true){
					mAddress.setImageResource(R.drawable.slider_off);
					mSettings.address = "0";
				}else {
					mAddress.setImageResource(R.drawable.slider_on);
					mSettings.address = "1";
				}
			}
        });
        
        mCity = (ImageView)findViewById(R.id.passion_sett_share_city);
        if(mSettings.city.equalsIgnoreCase("1") == true){
        	mCity.setImageResource(R.drawable.slider_on);
        }
        mCity.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSaveBtn.setEnabled(true);
				if(mSettings.city.equalsIgnoreCase("1") == true){
					mCity.setImageResource(R.drawable.slider_off);
					mSettings.city = "0";
				}else {
					mCity.setImageResource(R.drawable.slider_on);
					mSettings.city = "1";
				}
			}
        });
        
        mCountry = (ImageView)findViewById(R.id.passion_sett_share_country);
        if(mSettings.country.equalsIgnoreCase("1") == true){
        	mCountry.setImageResource(R.drawable.slider_on);
        }
        mCountry.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSaveBtn.setEnabled(true);
				if(mSettings.country.equalsIgnoreCase("1") == true){
					mCountry.setImageResource(R.drawable.slider_off);
					mSettings.country = "0";
				}else {
					mCountry.setImageResource(R.drawable.slider_on);
					mSettings.country = "1";
				}
			}
        });
        
        // The postal toggle edits the model's zipcode field.
        mPostal = (ImageView)findViewById(R.id.passion_sett_share_postalcode);
        if(mSettings.zipcode.equalsIgnoreCase("1") == true){
        	mPostal.setImageResource(R.drawable.slider_on);
        }
        mPostal.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSaveBtn.setEnabled(true);
				if(mSettings.zipcode.equalsIgnoreCase("1") == true){
					mPostal.setImageResource(R.drawable.slider_off);
					mSettings.zipcode = "0";
				}else {
					mPostal.setImageResource(R.drawable.slider_on);
					mSettings.zipcode = "1";
				}
			}
        });
    }
    
    @Override
    public void onBackPressed(){
        // Leaves without saving: the cache is not written here and no request is sent, even if the
        // model was edited.
        setResult(RESULT_CANCELED); 
        finish();    	
    }
    /**
     * Stores the edited model in the cache, builds the privacy URL for the current member and
     * passion, and submits the PUT. The result arrives later through onRequestComplete.
     */
    private void save(){
    	// The cache is updated before any network work, so it keeps the edits even if the URL
    	// cannot be resolved or the PUT fails.
    	mDataCache.passionSettings.put(mID, mSettings);
        String url = null;
		try {
			// A failure to resolve the members resource is only logged. url stays null, nothing is
			// sent, no dialog appears and the save button stays enabled.
			url = RESTkit.resourceFor("members");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if(url != null){
			// Example: a members URL of base/members with member id 7 and passion id 42 gives
			// base/members/7/merchants/42/privacy?as=json.
			url += "/"+RESTkit.sharedClient().getMemberId()+"/merchants/"+mID+"/privacy?as=json";
			// Disabled while the request is pending so another tap cannot submit a second PUT.
			mSaveBtn.setEnabled(false);
			// Shows the Saving text with indeterminate set to false; onRequestComplete dismisses
			// it.
			mProgressDialog = ProgressDialog.show(PassionSettings.this, null, getString(R.string.Saving_text),  false);
			// Request id 111 comes back as aReqId; passing this activity routes the finished
			// request to onRequestComplete.
			mPutReq = new HttpPut<PassionSettingsModel>(url, mSettings, PassionSettingsModel.class, 111, this);
			mWebService.submit(mPutReq);
		}
    }
    
	@Override
	public void onRequestComplete(final int aStatus, int aReqId) {
		ZallenixDEBUG.log("-------- PassionSettings::onRequestComplete() : status =  "+aStatus+" -----");
		mProgressDialog.dismiss();
		mHandler.post(new Runnable() {				
			@Override
			public void run() {
				// Only status 200 counts as saved; any other code, such as 201 or 500, shows the
				// network error toast.
				if(aStatus == 200){
					showToast(R.string.Saved_successfully_text);
				}else {
					showToast(R.string.Network_Error_text);
				}
				// The screen closes with RESULT_CANCELED after both success and failure, so the
				// caller cannot tell them apart by the result code.
				setResult(RESULT_CANCELED); 
		        finish();
			}
		});
	}
}
