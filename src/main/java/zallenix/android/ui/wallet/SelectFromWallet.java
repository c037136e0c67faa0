/*
 * Lets the user pick one entry from the cached wallet list and hands the chosen position back to
 * the calling screen. onCreate reads the starting position from the "WALLET_INDEX" extra and fills
 * a spinner with the entry names in list order, so a spinner position is also a wallet position.
 * Each selection stores that position and redraws the logo and details; updateCardInfoView picks a
 * parser from the entry type. The select button returns the position under the same "WALLET_INDEX"
 * key with RESULT_OK, and back returns RESULT_CANCELED with no data.
 */
package zallenix.android.ui.wallet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.wallet.WalletItem;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;

import java.util.ArrayList;

public class SelectFromWallet extends Activity 
{
	
	/**
	 * Position in mWallet of the shown entry: set from the intent, changed by the spinner,
	 * returned by the select button.
	 */
	int 			 				mWalletIndex;
	Button	 		 				mSelectBtn = null;
	/**
	 * Replaced in onCreate by a reference to the cache's wallet list, so later reads see that
	 * list, not this empty one.
	 */
	private ArrayList<WalletItem>	mWallet = new ArrayList<WalletItem>();
	Spinner 						mSpinner = null;
	String[] 						mItems = null;
	WalletItem 						item = null;
	ImageView 						mCardImg = null;
	TextView  						mCardHolderLabel = null;
	TextView						mCardHolderValue = null;
	TextView  						mCardNumLabel = null;
	TextView  						mCardNumValue = null;
	TextView						mExpValue = null;
	RelativeLayout					mExpLayout = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// When this check fails no layout or listeners are set up.
		if ( isGlobalVariableExist() ) 
		{
			setContentView(R.layout.select_from_wallet);
			
			mDataCache = DataCacheEngine.connect();
			mWallet = mDataCache.wallet;
		
			Intent data = getIntent();
			// Defaults to 0 when the caller passes no index.
			mWalletIndex = data.getIntExtra("WALLET_INDEX", 0);
			
			mExpLayout 	= (RelativeLayout)findViewById(R.id.select_wallet_expiration);
			
			// init wallet spinner
			mSpinner = (Spinner)findViewById(R.id.select_wallet_card_spinner);
			mSpinner.setOnItemSelectedListener(
					new AdapterView.OnItemSelectedListener() 
					{

						@Override
						public void onItemSelected( AdapterView<?> parent, 
											 		View view, 
											 		int pos, 
											 		long id ) 
						{	
							// Spinner positions match wallet positions because initSpinner adds
							// names in list order.
							mWalletIndex = pos;
							updateCardInfoView();
						}
	
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}	
					});
			
			initSpinner();
			
			// wallet card information
			mCardImg	  	 = (ImageView)findViewById(R.id.select_wallet_card_image);
			mCardHolderLabel = (TextView)findViewById(R.id.select_wallet_cardholder_label);
			mCardHolderValue = (TextView)findViewById(R.id.select_wallet_cardholder_value);
			mCardNumLabel    = (TextView)findViewById(R.id.select_wallet_cardnum_label);
			mCardNumValue	 = (TextView)findViewById(R.id.select_wallet_cardnum_value);		
			mExpValue 		 = (TextView)findViewById(R.id.select_wallet_expiration_value);
		
			// Called directly here because the view lookups above must be done before the card
			// views are filled.
			updateCardInfoView();
			
			// handle button click
			mSelectBtn = (Button)findViewById(R.id.select_wallet_select_btn);
			mSelectBtn.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						v.startAnimation(AnimationUtils.loadAnimation(SelectFromWallet.this, R.anim.image_click));
                        
						Intent outdata = new Intent();
						outdata.putExtra("WALLET_INDEX", mWalletIndex);
						setResult(Activity.RESULT_OK, outdata);
						finish();
					}
				});
		}
	}
	
	public void onBackPressed()
	{		
		// No data intent goes back, so the caller gets no index.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	private void initSpinner()
	{
		// One spinner label per wallet entry, taken from its name.
		int length = mWallet.size();
		mItems = new String[length];
		
		for ( int i = 0; i < length; i++ )
		{
			mItems[i] = mWallet.get(i).name;
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);
		// Shows the entry the caller passed in instead of the first one.
		mSpinner.setSelection(mWalletIndex);
	}
	
	private void updateCardInfoView()
	{
		item = mWallet.get(mWalletIndex);
		
		boolean isCard = true;
		// Unmatched types keep the check drawable but leave isCard true, so they are parsed as
		// cards; only "CHECK" switches to the bank account layout.
		int 	id = R.drawable.check; 
		
		// Types match case-insensitively, so "visa" and "Visa" both pick the visa drawable.
		if ( item.type.equalsIgnoreCase("AMEX") ) 
		{
			id = R.drawable.express;
		} 
		else if ( item.type.equalsIgnoreCase("VISA") ) 
		{
			id = R.drawable.visa;
		} 
		else if ( item.type.equalsIgnoreCase("MASTER") ) 
		{
			id = R.drawable.mastercard;
		} 
		else if ( item.type.equalsIgnoreCase("DISCOVER") ) 
		{
			id = R.drawable.discover;
		} 
		else if ( item.type.equalsIgnoreCase("CHECK") ) 
		{
			id = R.drawable.check;
			isCard = false;
		}
		
		// The decoded logo is scaled to 90 by 60 pixels with filtering before it is shown.
		Bitmap bm = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), id), 90, 60, true);
		mCardImg.setImageBitmap(bm);

		if ( isCard )
		{
			parseCardDescription(item.description);
		}
		else
		{
			parseBankAccDescription(item.description);
		}
	}
	
	private void parseCardDescription(String description)
	{
		// Label positions come from the trimmed copy but the substrings below are cut from the
		// untrimmed description, so the two line up when the description has no leading
		// whitespace.
		String	temp = description.trim();
		int		start = 0;
		
		/* example of description
		 * Name on Card: <name>
		 * Credit Card: <card number>
		 * Expired Date: MM/YY
		 */
		
		start = temp.indexOf("Name on Card:");
		// "Name on Card:" is 13 characters; adding 14 skips the label and the one character after
		// it.
		start += 14;
		
		ZallenixDEBUG.log("--- desc : " + temp);
		
		int cardNumStart = temp.indexOf("Credit Card:");
		mCardHolderLabel.setText(R.string.Card_Holder_text);
		// The holder name is everything from past the label up to "Credit Card:", trimmed.
		mCardHolderValue.setText(description.substring(start, cardNumStart).trim());
		
		start = temp.indexOf("Expired Date:");
		mCardNumLabel.setText(R.string.Account_Number_text);
		// "Credit Card:" is 12 characters, so adding 13 skips it plus one character; the number
		// runs up to "Expired Date:".
		cardNumStart += 13;
		mCardNumValue.setText(description.substring(cardNumStart, start).trim());
		
		mExpLayout.setVisibility(View.VISIBLE);
		
		// "Expired Date:" is 13 characters, and up to the next 10 characters are taken. "3/2025" gives
		// month "3/", which becomes "03/25", while "12/25" stays "12/25".
		start += 14;
		temp = description.substring(start, Math.min(start+10, description.length())).trim();
		
		int 	 len = temp.length();
		// The year is always the last two characters, the month the first two before any padding.
		String	 year  = temp.substring(len-2, len);
		String	 month = temp.substring(0, 2);
		String	 monthYear = "";
		
		if ( month.contains("/") )
		{
			month = "0" + month.substring(0, 1);
			monthYear = month + "/" + year;
		}
		else
		{
			month = temp.substring(0, 2);
			monthYear = month + "/" + year;
		}
		
		mExpValue.setText(monthYear);
		
		ZallenixDEBUG.log("--- MONTH/YEAR : " + monthYear);
	}
	
	private void parseBankAccDescription(String description)
	{
		String	 temp = description.trim();
		int		 start = 0;
		
		/* example of description
		 * Bank Account: <account number>
		 * Routing Number: <routing number>
		 */
		
		start = temp.indexOf("Bank Account:");
		start += 15;
		mCardHolderLabel.setText(R.string.Account_Number_text);
		mCardHolderValue.setText(description.substring(start, start+9).trim());
		
		mCardNumLabel.setText(R.string.Routing_Number_text);
		start = temp.indexOf("Routing Number:");
		start += 17;
		mCardNumValue.setText(description.substring(start, start+9).trim());

		// Bank accounts have no expiry, so its row is hidden; parseCardDescription shows it again.
		mExpLayout.setVisibility(View.GONE);
	}

}
