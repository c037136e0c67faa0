/*
 * Shows one bank account wallet entry from the shared cache and lets the user rename it, edit
 * billing details, make it the default or delete it. onCreate fills the views from the entry at
 * the "Index" extra, then save, makeDefault and delete each build a members URL, encrypt the
 * wallet id with the session key, show a progress dialog and submit a request tagged with an
 * HTTP_REQ_ id. onRequestComplete receives that id and status, switches to the main thread,
 * dismisses the dialog and picks a branch by id. A failure returns early and keeps the screen
 * open; a success clears the cached wallet, marks it unread and finishes with RESULT_OK. mPostReq
 * is shared by the make-default and delete requests, and the reply is read from whichever was
 * assigned last.
 */
package zallenix.android.ui.wallet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.wallet.ModifiedBankAccount;
import zallenix.android.REST.representations.wallet.WalletDefault;
import zallenix.android.REST.representations.wallet.WalletItem;
import zallenix.android.app.security.SecurityHelper;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.HttpPut;
import zallenix.android.app.webservice.ServerResponse;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.PostalCodeFormater;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.net.HttpURLConnection;

public class ShowBankAccount extends Activity 
{
	
	// request id
	final static int 					HTTP_REQ_MAKEDEFAULT = 1;
	/**
	 * Each id is passed with its request and comes back in onRequestComplete to choose how the
	 * reply is handled.
	 */
	final static int 					HTTP_REQ_SAVE 		 = 2;
	final static int					HTTP_REQ_DELETE 	 = 3;
	
	// network objects
	ServerResponse 						rsp = null;
	HttpPut<ModifiedBankAccount> 		mPutReq = null;
	/**
	 * Used by both make-default and delete; onRequestComplete reads the reply of the last one
	 * assigned.
	 */
	HttpPost<WalletDefault>		 		mPostReq = null;
	
	// wallet object
	WalletItem           	  	   		mItem = null;
	String				  	   			mWalletId = null;			
	ImageView		  	   	   	   		mDefault = null;
	/**
	 * Whether the default toggle is on; while true, clicking the toggle does nothing.
	 */
	Boolean				  	   	   		mDefaultON = false;
	int					  	   	   		mIndex = 0;
	ImageView			  	   	 		mDeleteBtn = null;
	Button				  	   	 		mSaveBtn = null;
	EditText			   	   	 		mWalletNameEdit = null;
	EditText			   	   	 		mFirstNameEdit = null;
	EditText			   	   	 		mLastNameEdit = null;
	EditText			   	   	 		mAddr1Edit = null;
	EditText			   	   	 		mAddr2Edit = null;
	EditText			   	   	 		mCityEdit = null;
	EditText			   	   	 		mZipEdit = null;
	TextView			   	   	 		mRouting = null;
	TextView			   	   	 		mAccNum = null;
	Spinner						 		mStateSpinner = null;
	/**
	 * Sent by save; it keeps this value until a spinner selection or a matching stored state
	 * replaces it.
	 */
	String						 		mState = "Alabama";
	Spinner						 		mCountrySpinner = null;
	String						 		mCountry = "United States";
	
	// dialog listener
	DialogInterface.OnClickListener mDialogClickListener = new DialogInterface.OnClickListener() 
	{
		@Override
	    public void onClick(DialogInterface dialog, int which) {
	        // Only the positive button deletes; the negative button just lets the dialog close.
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            // perform delete
	        	delete();
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            //No button clicked
	            break;
	        }
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if ( isGlobalVariableExist() ) 
		{
			setContentView(R.layout.show_bank_account);
			
			mDataCache = DataCacheEngine.connect();
			mWebService = WebServiceEngine.connect();
			mHandler = new Handler();
				
			mSaveBtn = (Button)findViewById(R.id.show_bank_acc_save_btn);
			// Only the wallet name field has a text watcher, so editing the billing fields alone
			// leaves Save disabled.
			mSaveBtn.setEnabled(false); // default is not enabled
			mSaveBtn.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{	
							save();
						}
					});
			
			// edit text view: wallet name, enables save button when changed
			mWalletNameEdit = (EditText)findViewById(R.id.show_bank_acc_name_edit);
			mWalletNameEdit.addTextChangedListener(new TextWatcher()
				{

					@Override
					public void afterTextChanged(Editable s) {
						mSaveBtn.setEnabled(true);					
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}
				
				});
			
			// handle clicking on default toggle
			mDefault = (ImageView)findViewById(R.id.show_bank_acc_default_toggle);
			mDefault.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The toggle only switches on from here. It goes back off when the
						// make-default request does not succeed.
						if ( !mDefaultON )
						{
							mDefault.setImageResource(R.drawable.slider_on);
							// The toggle image is switched on before the server answers;
							// onRequestComplete turns it back off on failure.
							makeDefault();
						}
					}
				});
							
			mFirstNameEdit = (EditText)findViewById(R.id.show_bank_acc_firstname_edit);
			mLastNameEdit  = (EditText)findViewById(R.id.show_bank_acc_lastname_edit);
			mAddr1Edit     = (EditText)findViewById(R.id.show_bank_acc_address1_edit);
			mAddr2Edit     = (EditText)findViewById(R.id.show_bank_acc_address2_edit);
			mCityEdit	   = (EditText)findViewById(R.id.show_bank_acc_city_edit);
			mZipEdit	   = (EditText)findViewById(R.id.show_bank_acc_postal_edit);
			// The postal field takes its input type and length limit from PostalCodeFormater.
			mZipEdit.setInputType(PostalCodeFormater.getInputType());
			mZipEdit.setFilters(PostalCodeFormater.getMaxLenght());
			mStateSpinner  = (Spinner)findViewById(R.id.show_bank_acc_state_spinner);
			ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
						this, R.array.States, android.R.layout.simple_spinner_item);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mStateSpinner.setAdapter(adapter2);
			mStateSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener()
				{

					@Override
					public void onItemSelected( AdapterView<?> parent, View view, int position,
							long id )
					{
						// The spinner position indexes the same States array the adapter was built
						// from.
						mState = getResources().getStringArray(R.array.States)[position];		
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}	
				});
			
			mCountrySpinner  = (Spinner)findViewById(R.id.show_bank_acc_country_spinner);
			ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(
						this, R.array.Countries, android.R.layout.simple_spinner_item);
			adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCountrySpinner.setAdapter(adapter3);
			mCountrySpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener()
				{

					@Override
					public void onItemSelected( AdapterView<?> parent, View view, int position,
							long id )
					{
						mCountry = getResources().getStringArray(R.array.Countries)[position];		
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}	
				});
			
			// default country selection
			mCountrySpinner.setSelection(224);
			
			// init delete button
			mDeleteBtn = (ImageView)findViewById(R.id.show_bank_acc_delete_btn);
			mDeleteBtn.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							v.startAnimation(AnimationUtils.loadAnimation(ShowBankAccount.this, R.anim.image_click));
							
							// The confirmation dialog appears 200 ms after the click, once the
							// press animation has been started.
							Handler h = new Handler();
							h.postDelayed(new Runnable()
							{

								@Override
								public void run()
								{
									showConfirmation();									
								}
								
					        }, 200);    
						}
					});
												
			Bundle extra = getIntent().getExtras();
			// Without extras no entry is loaded and the views keep their layout contents.
			if ( extra != null )
			{
				mIndex = extra.getInt("Index");
				// "Index" is a position in the cached wallet list, and the entry there gives the
				// wallet id used in every request.
				mItem = mDataCache.wallet.get(mIndex);
				mWalletId = mItem.id;
				
				// set wallet name
				mWalletNameEdit.setText(mItem.name); 
			
				mSaveBtn.setEnabled(false); // loading the stored name is not an edit
				// check if wallet is default or not
				if ( mItem.defaultwallet )
				{
					mDefault.setImageResource(R.drawable.slider_on);
					mDefaultON = true;
				}
				else
				{
					mDefault.setImageResource(R.drawable.slider_off);
					mDefaultON = false;
				}
				
				TextView type = (TextView)findViewById(R.id.show_bank_acc_type);
				type.setText(mItem.type);
				
				// Must run before any save, because save reads the routing and account numbers
				// back from the views it fills.
				parseDescription(mItem.description);
				
				// Empty billing values leave the field as the layout set it.
				if ( mItem.billingfirstname.length() > 0 )
					mFirstNameEdit.setText(mItem.billingfirstname);
				if ( mItem.billinglastname.length() > 0 )
					mLastNameEdit.setText(mItem.billinglastname);
				
				if ( mItem.billingaddress1.length() > 0 )
					mAddr1Edit.setText(mItem.billingaddress1);
				if ( mItem.billingaddress2.length() > 0 )
					mAddr2Edit.setText(mItem.billingaddress2);
				
				if ( mItem.billingcity.length() > 0 )
					mCityEdit.setText(mItem.billingcity);
				
				// init state
				String temp[] = getResources().getStringArray(R.array.States);
				int length = temp.length;
				for ( int i = 0; i < length; i++ )
				{
					if ( temp[i].equalsIgnoreCase(mItem.billingstate) )
					{
						mStateSpinner.setSelection(i);
						mState = temp[i];
						break;
					}
				}
				
				if ( mItem.billingpostalcode.length() > 0 )
					mZipEdit.setText(mItem.billingpostalcode);
				
				// init country
				temp = getResources().getStringArray(R.array.Countries);
				length = temp.length;
				for ( int i = 0; i < length; i++ )
				{
					if ( temp[i].equalsIgnoreCase(mItem.billingcountry) )
					{
						mCountrySpinner.setSelection(i);
						mCountry = temp[i];
						break;
					}
				}
			}
		}
	}
	
	private void parseDescription(String description)
	{
		String	 temp = description.trim();
		int		 start = 0;
		
		/* example of description
		 * Bank Account: <account number>
		 * Routing Number: <routing number>
		 */
		
		start = temp.indexOf("Bank Account:");
		// "Bank Account:" is 13 characters, so adding 15 skips two more, then exactly nine
		// characters are shown. Positions come from the trimmed copy and are applied to that
		// same copy.
		start += 15;
		mAccNum = (TextView)findViewById(R.id.show_bank_acc_cardnumber);
		mAccNum.setText(temp.substring(start, start+9).trim());
		
		start = temp.indexOf("Routing Number:");
		// "Routing Number:" is 15 characters, so adding 17 skips two more, then exactly nine
		// characters are taken.
		start += 17;
		mRouting = (TextView)findViewById(R.id.show_bank_acc_routing);
		mRouting.setText(temp.substring(start, start+9).trim());
	}
	
	private void showConfirmation()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Both buttons share mDialogClickListener, which tells them apart by the button code.
		builder.setTitle(R.string.Remove_from_Wallet_text)
			   .setMessage(R.string.Are_you_sure_text)
			   .setPositiveButton(R.string.Yes_text, mDialogClickListener)
		       .setNegativeButton(R.string.No_text, mDialogClickListener).show();
	}
	
	public void onBackPressed()
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Marks this entry as the member's default wallet; if no members URL is found, the only effect
	 * is a log line.
	 */
	private void makeDefault()
	{
		String	 	   uri = null;
		
		try {
			// get REST members url
			uri = RESTkit.resourceFor("members");		
		} 
		catch ( ResourceNotFoundException e ) 
		{			
			ZallenixDEBUG.log(e.toString());
		} 
		catch ( Exception e ) 
		{			
			ZallenixDEBUG.log(e.toString());
		}
		
		if ( uri != null )
		{
			// For member 42 the URL becomes the members URL followed by
			// "/42/wallet/default?as=json".
			uri = uri + "/" 
						       + Integer.toString(RESTkit.sharedClient().getMemberId())
						       			 + "/wallet/default"
						       						+ "?as=json";
			
			// 1. encrypt wallet ID
			String encrypted = SecurityHelper.encryptData( RESTkit.sharedClient().getSessionKey(), 
													   	   mItem.id );
			// 2. jsonfy encrypted wallet id
			WalletDefault out = new WalletDefault(encrypted);
			
			mPostReq = new HttpPost<WalletDefault>( uri,
					   	 	   				   		out,
					   	 	   				   		WalletDefault.class,
					   	 	   				   		ShowBankAccount.HTTP_REQ_MAKEDEFAULT,
					   	 	   				   		this );
			
			// The dialog stays up until onRequestComplete dismisses it.
			mProgressDialog = ProgressDialog.show( this,
												   null,
												   getString(R.string.Saving_text),
												   false );
			
			// 3. submit web service call
			mWebService.submit(mPostReq);
		}
	}
	
	/**
	 * Sends the edited name and billing fields, with the parsed routing and account numbers and
	 * the unchanged type, as a PUT to the member's wallet check resource.
	 */
	private void save()
	{
		String	 	   uri = null;
		
		try {
			// get REST members url
			uri = RESTkit.resourceFor("members");		
		} 
		catch ( ResourceNotFoundException e ) 
		{			
			ZallenixDEBUG.log(e.toString());
		} 
		catch ( Exception e ) 
		{			
			ZallenixDEBUG.log(e.toString());
		}
		
		if ( uri != null )
		{
			uri = uri + "/" 
						       + Integer.toString(RESTkit.sharedClient().getMemberId())
						       			 + "/wallet/check"
						       									+ "?as=json";
			// 1. encrypt wallet id
			String walletID = SecurityHelper.encryptData( RESTkit.sharedClient().getSessionKey(), 
														  mItem.id );

			// 2. jsonfy encrypted data
			ModifiedBankAccount out = new ModifiedBankAccount( walletID,
					   									mWalletNameEdit.getText().toString(),
					   									mRouting.getText().toString(),
					   									mAccNum.getText().toString(),
					   									mItem.type,
					   									mFirstNameEdit.getText().toString(), 
					   									mLastNameEdit.getText().toString(), 
					   									mAddr1Edit.getText().toString(), 
					   									mAddr2Edit.getText().toString(), 
					   									mCityEdit.getText().toString(), 
					   									mState, 
					   									mCountry,
					   									mZipEdit.getText().toString() );
			
			// The reply is read later from mPutReq, so this field must still hold this request
			// when the answer arrives.
			mPutReq = new HttpPut<ModifiedBankAccount>( uri,
					   	  					      		out,
					   	  					      		ModifiedBankAccount.class,
					   	  					      		ShowBankAccount.HTTP_REQ_SAVE,
					   	  					      	this );
			
			mProgressDialog = ProgressDialog.show( this,
												   null,
												   getString(R.string.Saving_text),
												   false );
			
			// 3. submit HTTP put request
			mWebService.submit(mPutReq);
		}	
	}
	
	/**
	 * Deletes this entry; it is reached only from the positive button of the confirmation dialog.
	 */
	private void delete()
	{
		String	 	   uri = null;
		
		try {
			// get REST members url
			uri = RESTkit.resourceFor("members");		
		} 
		catch ( ResourceNotFoundException e ) 
		{			
			ZallenixDEBUG.log(e.toString());
		} 
		catch ( Exception e ) 
		{			
			ZallenixDEBUG.log(e.toString());
		}
		
		if ( uri != null )
		{
			uri = uri + "/" 
						       + Integer.toString(RESTkit.sharedClient().getMemberId())
						       			 + "/deletewallet"
						       						+ "?as=json";
			
			
			// The payload has the same shape as make-default, only the encrypted wallet id.
			String id = SecurityHelper.encryptData( RESTkit.sharedClient().getSessionKey(), mItem.id );
			WalletDefault out = new WalletDefault(id);
			mPostReq = new HttpPost<WalletDefault>( uri,
					   	 	   				   		out,
					   	 	   				   		WalletDefault.class,
					   	 	   				   		ShowBankAccount.HTTP_REQ_DELETE,
					   	 	   				   		this );
			
			mProgressDialog = ProgressDialog.show( this,
												   null,
												   getString(R.string.Deleting_text),
												   false );
			mWebService.submit(mPostReq);
		}
	}
	
	@Override
    public void onRequestComplete( final int status, 
    					      	   final int reqId )
    {
		ZallenixDEBUG.log("-------- ShowCreditCard::onRequestComplete() : ReqID = " + reqId + " ,status =  " + status + " -----");
		
		// mHandler was created in onCreate on the main thread, so the dialog, toasts and finish
		// run there whatever thread calls back.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mProgressDialog.dismiss();
				
				switch ( reqId )
				{
					case ShowBankAccount.HTTP_REQ_MAKEDEFAULT:
						if ( status == HttpURLConnection.HTTP_OK )
							{
								rsp = mPostReq.getDataAsInstance(ServerResponse.class);
								// Code "00" marks success. Any other code shows the server message,
								// turns the toggle back off and returns early, leaving the cache as it is.
								if ( rsp.getCode().equalsIgnoreCase("00") )
								{
									showToast(R.string.Saved_successfully_text);						
								}
								else
								{
									showToast(rsp.getMessage());
									mDefault.setImageResource(R.drawable.slider_off);
									return;
								}
							}
							else
							{
								// A non-200 status resets the toggle image and flag without any
								// message.
								mDefault.setImageResource(R.drawable.slider_off);
								mDefaultON = false;
								return;
							}
						break;
						
					case ShowBankAccount.HTTP_REQ_SAVE:
						// A non-200 save returns with no message and leaves the screen open for
						// another try.
						if ( status != HttpURLConnection.HTTP_OK )
							return;
						rsp = mPutReq.getDataAsInstance(ServerResponse.class);
						if ( !rsp.getCode().equalsIgnoreCase("00") )
						{
							showToast(rsp.getMessage());
							return;
						}
						showToast(R.string.Saved_successfully_text);
						break;
						
					case ShowBankAccount.HTTP_REQ_DELETE:
						if ( status == HttpURLConnection.HTTP_OK ) 
						{
							rsp = mPostReq.getDataAsInstance(ServerResponse.class);
							// On success the switch breaks out to the cache reset below; a server
							// error code only shows its message.
							if ( rsp.getCode().equalsIgnoreCase("00") )
							{
								showToast(R.string.Deleted_Successfully_text);
							}
							else
							{
								showToast(rsp.getMessage());
								return;
							}
						}
						else
						{
							return;
						}
						break;
				}

				// make a call to get wallet again
				mDataCache.wallet.clear();
				// Clearing the list and this flag makes the wallet be read again when it is next
				// needed.
				mDataCache.mIsWalletRead = false;
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
    }
}
