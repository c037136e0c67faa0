/*
 * Shows the auction settings tab. onCreateView inflates the layout, shows formatted zero amounts
 * in the minimum and maximum bid fields, hides the numeric keypad and wires a toggle for the price
 * override button. It also registers this fragment as observer of its own KeypadListener, which
 * getListener hands out.
 */
package zallenix.android.ui.merchant.manage.inventoryitemdetails.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.app.keypad.KeypadBase;
import zallenix.android.app.keypad.KeypadListener;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.CurrencyConverter;

public class FragmentAuctionTab extends Fragment implements View.OnTouchListener, KeypadBase
{
	///
	/// Members
	///
	RadioButton mOverride;
	/**
	 * Tracks the override button's intended state, since clicking a RadioButton on its own cannot
	 * uncheck it.
	 */
	boolean mOverrideChecked = false;
	TextView   mMinBidEdit;
	String     mMinBidString = "";
	float mMinBid = 0.0f;
	TextView   mMaxBidEdit;
	String     mMaxBidString = "";
	float mMaxBid = 0.0f;
	TableLayout mKeypad = null;
	KeypadListener keyListener = new KeypadListener();
	Boolean mNumPadVisible = false;

	
	///
	/// Methods
	///
	public FragmentAuctionTab()
	{
	}

	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle savedInstanceState) 
	{
		ZallenixDEBUG.log("FragmentAuctionTab::onCreateView()");
		View v = aInflater.inflate(R.layout.fragment_inventory_item_auction_tab, aContainer, false);

		mOverride = (RadioButton)v.findViewById(R.id.radio_btn_price_override);
 		mOverride.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// A RadioButton's own click only ever checks it, so the flag decides the result:
				// the first click sets true, and the second flips it to false so that
				// setChecked(false) clears the button.
				mOverrideChecked = !mOverrideChecked;
				mOverride.setChecked(mOverrideChecked);
		}});
		
		mMinBidEdit = (TextView) v.findViewById(R.id.min_bid_edit);
		mMinBidEdit.setText(CurrencyConverter.CURRENCY_FORMAT.format(0.0));
		
		mMaxBidEdit = (TextView) v.findViewById(R.id.max_bid_edit);
		mMaxBidEdit.setText(CurrencyConverter.CURRENCY_FORMAT.format(0.0));
		
		// The keypad starts hidden and mNumPadVisible is reset to match, since the fragment's view
		// can be recreated while the field keeps its last value.
		mKeypad = (TableLayout)v.findViewById(R.id.auction_bid_numkeypad);
		mKeypad.setVisibility(View.GONE);
		mNumPadVisible = false;
		
		//Register for Keypad events
		keyListener.setObserver(this);
		
		return v;
	}

	//
	// Implemenation of KeypadBase
	//
	@Override
	public void newInput(String keystring) 
	{
	}
	
	//
	// Implemenation of OnTouch Listener
	//
	@Override
	public boolean onTouch(View view, MotionEvent event) 
	{
		return false;
	}
	
	@Override
	public KeypadListener getListener()
	{
		return keyListener;
	}

}
