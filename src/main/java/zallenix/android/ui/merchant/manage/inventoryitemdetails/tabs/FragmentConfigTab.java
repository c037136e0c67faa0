/*
 * Shows the configuration tab with five RadioButtons, each turned into an on/off switch by its own
 * click listener and boolean flag. The flags start false, and each listener keeps its flag and its
 * button in step.
 */
package zallenix.android.ui.merchant.manage.inventoryitemdetails.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import zallenix.android.R;
import zallenix.android.base.ZallenixDEBUG;

public class FragmentConfigTab extends Fragment implements View.OnTouchListener
{
	RadioButton mConsumer;
	RadioButton mServer;
	RadioButton mIpad;
	RadioButton mOnline;
	RadioButton mMarketPlace;
	
	/**
	 * Each flag mirrors its button's checked state. It must start equal to the button's state in
	 * the layout, or the first click would go the wrong way.
	 */
	boolean mConsumerChecked    = false;
	boolean mServerChecked      = false;
	boolean mOnlineChecked      = false;
	boolean mIpadChecked        = false;
	boolean mMarketPlaceChecked = false;
	
	//
	// Methods
	//	
	public View onCreateView(final LayoutInflater aInflater, final ViewGroup aContainer, Bundle savedInstanceState) 
	{
		ZallenixDEBUG.log("FragmentConfigTab::onCreateView()");
		View v = aInflater.inflate(R.layout.fragment_inventory_item_config_tab, aContainer, false);
		
		// Set Listeners
		mConsumer = (RadioButton)v.findViewById(R.id.radio_btn_consumer);
		mConsumer.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// A RadioButton clicked while checked stays checked on its own, so the flag is
				// used to undo that. Clicking a checked button sets the flag false and clears the
				// button, and clicking an unchecked one sets both true. The other four listeners
				// below repeat this pattern for their own button and flag.
				if(mConsumerChecked)
				{
					mConsumerChecked = false;
					mConsumer.setChecked(false);
				}
				else
				{
					mConsumerChecked = true;
					mConsumer.setChecked(true);
				}
		}});
		
		mServer = (RadioButton)v.findViewById(R.id.radio_btn_server);
		mServer.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(mServerChecked)
				{
					mServerChecked = false;
					mServer.setChecked(false);
				}
				else
				{
					mServerChecked = true;
					mServer.setChecked(true);
				}
		}});

		mIpad = (RadioButton)v.findViewById(R.id.radio_btn_iPadRegister);
		mIpad.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(mIpadChecked)
				{
					mIpadChecked = false;
					mIpad.setChecked(false);
				}
				else
				{
					mIpadChecked = true;
					mIpad.setChecked(true);
				}
		}});
		
		mOnline = (RadioButton)v.findViewById(R.id.radio_btn_online);
		mOnline.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(mOnlineChecked)
				{
					mOnlineChecked = false;
					mOnline.setChecked(false);
				}
				else
				{
					mOnlineChecked = true;
					mOnline.setChecked(true);
				}
		}});

		mMarketPlace = (RadioButton)v.findViewById(R.id.radio_btn_marketPlace);
		mMarketPlace.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(mMarketPlaceChecked)
				{
					mMarketPlaceChecked = false;
					mMarketPlace.setChecked(false);
				}
				else
				{
					mMarketPlaceChecked = true;
					mMarketPlace.setChecked(true);
				}
		}});
		
		return v;
	}

	
	//
	// Implementation of OnTouch Listener
	//
	@Override
	public boolean onTouch(View view, MotionEvent event) 
	{
		// Returning false leaves the touch unconsumed, so normal view handling continues.
		return false;
	}
}
