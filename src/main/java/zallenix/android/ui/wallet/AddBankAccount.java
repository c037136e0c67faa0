/*
 * Collects a bank account's nickname, routing number, account number, type, holder name and postal
 * address from a form, and posts them as a NewBankAccount to the member's wallet check resource.
 * onCreate wires each field to a listener that copies its text or selection into a member field.
 * The three text listeners also re-run setSaveBtnState, so Save is enabled only while the name,
 * account number and routing number meet minimum lengths. save() builds and submits the request
 * behind a progress dialog; onRequestComplete closes the dialog and finishes with RESULT_OK when
 * the response code is "00". The state row is shown only while the country spinner is at position
 * 224.
 */
package zallenix.android.ui.wallet;

import java.net.HttpURLConnection;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.login.PinCodeResponse;
import zallenix.android.REST.representations.wallet.NewBankAccount;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.PostalCodeFormater;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

/**
 * Returns RESULT_OK to its caller after a successful save, and RESULT_CANCELED when Back is
 * pressed.
 */
public class AddBankAccount extends Activity
{
	/**
	 * Kept after submit so onRequestComplete can read the response body from the same request
	 * object.
	 */
	HttpPost<NewBankAccount> mPostReq = null;
	EditText mNameEdit = null;
	String mName = "";
	ImageView mDefault = null;
	/**
	 * Flipped on each tap of mDefault, which swaps the slider image to match.
	 */
	Boolean mDefaultON = false;
	EditText mAccNumEdit = null; 
	String mAccNum = "";
	EditText mRoutingEdit = null; 
	String mRouting = "";
	Spinner mSpinner = null;
	/**
	 * Replaced with the selected entry of R.array.accountTypes once the spinner reports a
	 * selection.
	 */
	String mType = "Checking";
	InputMethodManager mIm = null;
	Parcelable[] mWallet = null;
	Button mSaveBtn = null;
	Spinner mStateSpinner = null;
	/**
	 * Empty while the state row is hidden, because hideStateSelection resets it.
	 */
	String mState = new String(""); 
	Spinner mCountrySpinner = null;
	String mCountry = "United States";

	private EditText mZipEdit = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Everything below runs only when isGlobalVariableExist() returns true; otherwise no
		// layout, views or listeners are set up.
		if(isGlobalVariableExist())
		{
			setContentView(R.layout.add_bank_account);
			
			mZipEdit = (EditText)findViewById(R.id.add_bank_acc_postal_edit);
			// Input type and length filter both come from PostalCodeFormater, so the postal field
			// follows its rules.
			mZipEdit.setInputType(PostalCodeFormater.getInputType());
			mZipEdit.setFilters(PostalCodeFormater.getMaxLenght());
			
			mIm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// mWebService and mHandler are inherited fields; save() and onRequestComplete depend
			// on both being set here.
			mWebService = WebServiceEngine.connect();
			mHandler = new Handler();
			
			mNameEdit = (EditText)findViewById(R.id.add_bank_acc_name_edit);
			mNameEdit.setOnKeyListener(mKeyListener);
			mNameEdit.addTextChangedListener(new TextWatcher() 
			{
				public void afterTextChanged(Editable s) 
				{
					// Each edit copies the text and re-checks whether Save may be enabled.
					mName = mNameEdit.getText().toString();
					setSaveBtnState();
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
				});
			
			mDefault = (ImageView)findViewById(R.id.add_bank_acc_default_toggle);
			mDefault.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{			
					if( mDefaultON ) 
					{
						mDefault.setImageResource(R.drawable.slider_off);
						mDefaultON = false;
					}
					else 
					{
						mDefault.setImageResource(R.drawable.slider_on);
						mDefaultON = true;
					}
				}		
			});
			
			mSpinner = (Spinner)findViewById(R.id.add_bank_acc_type_spinner);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.accountTypes, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinner.setAdapter(adapter);
			mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
				{
					// The position indexes the same array the adapter was built from, so it maps
					// straight to the chosen label.
					String items[] = getResources().getStringArray(R.array.accountTypes);
					mType = (items[position]);
				}
				public void onNothingSelected(AdapterView<?> parent) {}
			});
					
			mRoutingEdit = (EditText)findViewById(R.id.add_bank_acc_routing_edit);
			mRoutingEdit.setOnKeyListener(mKeyListener);
			mRoutingEdit.addTextChangedListener(new TextWatcher() 
			{
				public void afterTextChanged(Editable s) 
				{
					mRouting = mRoutingEdit.getText().toString();
					setSaveBtnState();
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
				});
		
			mAccNumEdit = (EditText)findViewById(R.id.add_bank_acc_cardnumber_edit);
			mAccNumEdit.setOnKeyListener(mKeyListener);
			// Only decimal digits can be typed, so the length of mAccNum counts digits.
			mAccNumEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			mAccNumEdit.addTextChangedListener(new TextWatcher() 
			{
				public void afterTextChanged(Editable s) 
				{
					mAccNum = s.toString();
					setSaveBtnState();
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
			});
			mAccNumEdit.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					// Tapping the field moves the cursor to the end of the number.
					int pos = mAccNumEdit.getText().length();
					mAccNumEdit.setSelection(pos);
				}
			});
			

			mSaveBtn = (Button)findViewById(R.id.add_bank_acc_save_btn);
			// Starts disabled until setSaveBtnState sees valid lengths.
			mSaveBtn.setEnabled(false);
			mSaveBtn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					save();
				}
				});
			
			mStateSpinner = (Spinner)findViewById(R.id.add_bank_acc_state_spinner);
			ArrayAdapter<CharSequence> adapter_sp = ArrayAdapter.createFromResource(this, R.array.States, android.R.layout.simple_spinner_item);
			adapter_sp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mStateSpinner.setAdapter(adapter_sp);
			mStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
				{
					String items[] = getResources().getStringArray(R.array.States);
					mState = (items[position]);
				}
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			
			mCountrySpinner = (Spinner)findViewById(R.id.add_bank_acc_country_spinner);
			ArrayAdapter<CharSequence> adapter_cnt = ArrayAdapter.createFromResource(this, R.array.Countries, android.R.layout.simple_spinner_item);
			adapter_cnt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCountrySpinner.setAdapter(adapter_cnt);
			mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
				{
					String items[] = getResources().getStringArray(R.array.Countries);
					mCountry = (items[position]);

					// Any position other than 224 hides the state row and clears mState; position
					// 224 shows it.
					if(position != 224 ) hideStateSelection(); 
						else showStateSelection();
				}
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			
			// Preselects the country index from PostalCodeFormater and hides the state row right
			// away, rather than waiting for the selection callback.
			mCountrySpinner.setSelection(PostalCodeFormater.getCountryArrayIndex());
			if(PostalCodeFormater.getCountryArrayIndex() != 224) hideStateSelection(); 
		}
	}

	private void save()
	{
		String uri = null;
		try 
		{
			// A failed lookup is only logged; uri stays null, so save() sends nothing and shows no
			// progress dialog.
			uri = RESTkit.resourceFor("members");
		} 
		catch (ResourceNotFoundException e) 
		{
			ZallenixDEBUG.log(e.toString());
		}catch (Exception e) 
		{
			ZallenixDEBUG.log(e.toString());
		}	
		
		if(uri != null)
		{
			// For member id 42 this appends "/42/wallet/check?as=json" to the members resource.
			uri += "/"+ Integer.toString(RESTkit.sharedClient().getMemberId()) + "/wallet/check?as=json";
			
			EditText firstNameEdit = (EditText)findViewById(R.id.add_bank_acc_firstname_edit);
			String firstname = firstNameEdit.getText().toString();
			
			EditText lastNameEdit = (EditText)findViewById(R.id.add_bank_acc_lastname_edit);
			String lastname = lastNameEdit.getText().toString();
			
			EditText address1Edit = (EditText)findViewById(R.id.add_bank_acc_address1_edit);
			String addr1 = address1Edit.getText().toString();
			
			EditText address2Edit = (EditText)findViewById(R.id.add_bank_acc_address2_edit);
			String addr2 = address2Edit.getText().toString();
			
			EditText cityEdit = (EditText)findViewById(R.id.add_bank_acc_city_edit);
			String city = cityEdit.getText().toString();
			
			String postal = mZipEdit.getText().toString();
			
			// Name, routing, account number, type, state and country come from fields kept up to
			// date by listeners; the rest are read from the views at save time.
			NewBankAccount out = new NewBankAccount(mName, mRouting, mAccNum, mType, firstname, lastname, addr1, addr2, city, mState, mCountry, postal);
			
			mPostReq = new HttpPost<NewBankAccount>(uri, out, NewBankAccount.class, this);
			// Not cancelable, so it stays up until onRequestComplete dismisses it.
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Saving_text), false);
			mWebService.submit(mPostReq);
		}
	}
	
	/**
	 * Shared by the name, routing and account fields: releasing Enter hides the soft keyboard and
	 * consumes the key, while other keys pass through unhandled.
	 */
	private View.OnKeyListener mKeyListener = new View.OnKeyListener()
	{
		public boolean onKey(View v, int keyCode, KeyEvent event) 
		{
			boolean handled = false;
			if((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP))
			{
				handled = true;
				mIm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			return handled;
		}
		};

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back cancels the form without saving anything.
            setResult(RESULT_CANCELED);
            finish();
            handled = true;
        }
        else handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    private void setSaveBtnState()
    {
    	// Name needs at least 1 character, account number at least 10 and routing number at least
    	// 9. For example, a 9-digit routing number and a 10-digit account number with any name
    	// enable Save, while an 8-digit routing number keeps it off.
    	if(mName.length() > 0 && mAccNum.length() > 9 && mRouting.length() > 8 )
    	{
    		mSaveBtn.setEnabled(true);
    	}else
    	{
    		mSaveBtn.setEnabled(false);
    	}
    }
    
    public void onRequestComplete(final int status, final int requestId) 
	{
		ZallenixDEBUG.log("-------- AddBankAccount::onRequestComplete() : status =  "+status+" -----");
		mProgressDialog.dismiss();
		
		// Result handling is posted to mHandler, which was created in onCreate on the UI thread,
		// so finish() and dialogs run there.
		mHandler.post(new Runnable() 
		{
			public void run() 
			{
				 if(status == HttpURLConnection.HTTP_OK)
				 {
					 PinCodeResponse data = mPostReq.getDataAsInstance(PinCodeResponse.class);
					 // Only response code "00", compared ignoring case, counts as success; any
					 // other code shows a failure note and keeps the form open.
					 if(data.response.getCode().equalsIgnoreCase("00"))
					 {
						 ZallenixDEBUG.log("--- BANK ACC ADDED OK ---");
						 setResult(RESULT_OK);
						 finish();
					 }else
					 {
						 showNoteWithOK(getString(R.string.Save_text)+" "
								 +getString(R.string.Failed_text),
									getString(R.string.Unable_to_text));
					 }
				}else
				{
					// Any status other than HTTP 200 is reported as a network error toast.
					showToast(R.string.Network_Error_text);
				}
			}
		});
	}
    
    private void hideStateSelection()
    {
        View div = findViewById(R.id.add_bank_acc_state_divider);
        // mState is cleared only when the row goes from shown to hidden, so a save while the row
        // is hidden sends an empty state.
        if(div.getVisibility() != View.GONE)
        {
        	mState = "";
            div.setVisibility(View.GONE);
        }
        
        TextView text = (TextView)findViewById(R.id.add_bank_acc_state_label);
        if(text.getVisibility() != View.GONE) text.setVisibility(View.GONE);
        
        if(mStateSpinner.getVisibility() != View.GONE) mStateSpinner.setVisibility(View.GONE);
    }
    
    private void showStateSelection()
    {
        View div = findViewById(R.id.add_bank_acc_state_divider);
        // isShown() also checks ancestors, so this may call setVisibility on a view that is
        // already VISIBLE inside a hidden parent, which changes nothing.
        if(!div.isShown()) div.setVisibility(View.VISIBLE);
        
        TextView text = (TextView)findViewById(R.id.add_bank_acc_state_label);
        if(!text.isShown()) text.setVisibility(View.VISIBLE);
 
        if(!mStateSpinner.isShown()) mStateSpinner.setVisibility(View.VISIBLE);
    }
}
