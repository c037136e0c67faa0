/*
 * Activity with a form for creating a merchant menu item: a name, a description, a start date and
 * two on/off sliders. The save button stays disabled until the name holds real text. Saving copies
 * the form into a MenuItem, posts it as JSON through the web-service engine and shows a progress
 * dialog. onRequestComplete handles the reply on the UI thread. A 200 reply closes the dialog and
 * finishes the activity with RESULT_OK, and any other status shows a network-error toast and keeps
 * the form open. mWebService, mHandler and mProgressDialog are inherited from the base Activity.
 */
package zallenix.android.ui.merchant.manage;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import zallenix.android.R;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DateTextListener;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

public class MerchantInventoryMenuAdd extends Activity{
	
	private final static int HTTP_REQ_SAVE = 532;
	
	class MenuItem {
		
		@SerializedName("name")
		public String name;
		@SerializedName("enabled")
		public int enabled;
		@SerializedName("description")
		public String description;
		@SerializedName("visible")
		public int visible;
		@SerializedName("startdate")
		public String startdate;
		
		public MenuItem() {}
		
		public MenuItem(String name, int enabled, String description, int visible, String startdate){
			this.name = name;
			this.enabled = enabled;
			this.description = description;
			this.visible = visible;
			this.startdate = startdate;
			
		}
	}
	
	private EditText editDescription;
	private EditText mEditName;
	private EditText editActiveDate;
	
	ImageView mEnabledToggle = null;
	/**
	 * Tracks the enabled slider. Each tap flips it and swaps the slider image to match, and it
	 * starts off.
	 */
	boolean mEnabled = false;
	
	ImageView mVisibleToggle = null;
	/**
	 * Same pattern for the visible slider, also starting off.
	 */
	boolean mVisible = false;
	
	Button mSaveBtn = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchant_inventory_menu_add_layout);

		mWebService = WebServiceEngine.connect();
		mHandler = new android.os.Handler();
		
		setupViews();

	}

	//////////////////////////////////////////
	// View UI interface
	private void setupViews() {
		
		mSaveBtn = (Button) findViewById(R.id.merchant_newmenu_save_btn);
		// Kept disabled until the name watcher sees usable text, so an empty name cannot be
		// submitted.
		mSaveBtn.setEnabled(false);
		
		mEnabledToggle = (ImageView) findViewById(R.id.merchant_newmenu_toggle_enabled);
		mEnabledToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mEnabled)
				{
					mEnabledToggle.setImageResource(R.drawable.slider_off);
					mEnabled = false;
				}
				else {
					mEnabledToggle.setImageResource(R.drawable.slider_on);
					mEnabled = true;
				}
			}
		});

		
		mVisibleToggle = (ImageView) findViewById(R.id.merchant_newmenu_toggle_visible);
		mVisibleToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mVisible)
				{
					mVisibleToggle.setImageResource(R.drawable.slider_off);
					mVisible = false;
				}
				else {
					mVisibleToggle.setImageResource(R.drawable.slider_on);
					mVisible = true;
				}
			}
		});
		
		mEditName = (EditText) findViewById(R.id.merchant_newmenu_editName);
		mEditName.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s) {

				// Only a name that is exactly one space is rejected. "a" enables the button, " "
				// disables it, and "  " (two spaces) enables it again.
				if (s.toString().length() > 0 && !s.toString().equalsIgnoreCase(" "))
				{
					mSaveBtn.setEnabled(true);
					
				} else {
					mSaveBtn.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
		});
		editDescription = (EditText) findViewById(R.id.merchant_newmenu_editDescription);
		editActiveDate = (EditText) findViewById(R.id.merchant_newmenu_editDate);
		// The date field runs every edit through DateTextListener as an input filter, so it limits
		// what can be typed rather than checking the date afterwards.
		editActiveDate.setFilters(new InputFilter[] { new DateTextListener() });

	}
	
	//////////////////////////////////////////
	// OnClick UI Methods
	public void onSaveClicked(View view) {
		saveMenuItem();
	}
	
	
	//////////////////////////////////////////
	// Save Menu Item
	private void saveMenuItem() {
		String uri = null;

		WebServiceEngine mWebService = WebServiceEngine.connect();
		
		// Construct resource path
		try {
			uri = RESTkit.resourceFor("merchant_inventory_menu_add");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		
		// Construct menu object from our fields
		if (uri != null)
		{
			MenuItem item = new MenuItem();
			item.name = mEditName.getText().toString();
			// The slider booleans map to 1 for on and 0 for off to fit the int fields.
			item.enabled = (mEnabled) ? 1 : 0;
			item.description = "" + editDescription.getText().toString();
			item.visible = (mVisible) ? 1 : 0;
			item.startdate = "" + editActiveDate.getText().toString();

			// Adds as=json as a query parameter to the resolved resource path.
			uri += "?as=json";
			HttpPost< MenuItem > mHttpPost = new HttpPost<MenuItem>(uri, item, MenuItem.class, HTTP_REQ_SAVE, this);
			
			// The dialog stays up until onSave or the error branch in onRequestComplete dismisses
			// it.
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Saving_text), false);			
			mWebService.submit(mHttpPost);
		}
	}
	
	
	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {
		// The reply may arrive on a worker thread. mHandler was created in onCreate on the main
		// thread, so posting to it runs the dialog and toast work on the UI thread.
		mHandler.post(new Runnable() {
			public void run() {
				if (aStatus == 200) { // Good response
					switch (aReqId) {
					case HTTP_REQ_SAVE:
						onSave();
						break;
					}
				}
				else {
					// Network error!
					mProgressDialog.dismiss();
					// The activity stays open with its fields intact, so the user can press save
					// again.
					showToast(R.string.Network_Error_text);
				}
			}
		});
	}
	
	// response from saving items
	protected void onSave() {
		mProgressDialog.dismiss();
		showToast(R.string.Saved_successfully_text);
		// Tells the launching screen that an item was created before this screen closes.
		this.setResult(Activity.RESULT_OK);
		finish();
	}
	
}
