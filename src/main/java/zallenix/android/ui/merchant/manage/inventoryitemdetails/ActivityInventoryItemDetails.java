/*
 * Hosts the inventory item details screen. onCreate builds an action bar that carries a custom
 * title view with a back button and five navigation tabs, and pairs each tab with its own new
 * fragment through an InventoryDetailsTabsListener. The back button plays a click animation and
 * then, after a short delay, ends the screen with a cancelled result. A logout notification
 * delivered through ILogoutListener also closes the screen.
 */
package zallenix.android.ui.merchant.manage.inventoryitemdetails;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import zallenix.android.R;
import zallenix.android.app.inactivity.ILogoutListener;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.Utility;
import zallenix.android.ui.merchant.manage.inventoryitemdetails.tabs.FragmentAuctionTab;
import zallenix.android.ui.merchant.manage.inventoryitemdetails.tabs.FragmentColorTab;
import zallenix.android.ui.merchant.manage.inventoryitemdetails.tabs.FragmentConfigTab;
import zallenix.android.ui.merchant.manage.inventoryitemdetails.tabs.FragmentInfoTab;
import zallenix.android.ui.merchant.manage.inventoryitemdetails.tabs.FragmentSizeTab;

public class ActivityInventoryItemDetails extends ActionBarActivity implements ILogoutListener 
{
	//
	// Members
	//
	InputMethodManager 	mIm 				= null;
	ImageView			mBackBtn			= null;
	DataCacheEngine		mDataCache			= null;	
	
	
	//
	// OnCreate Event Handler
	//
	@Override
    protected void onCreate(Bundle aSavedInstanceState) 
    {
        super.onCreate(aSavedInstanceState);
        ZallenixDEBUG.log("ActivityInventoryItemDetails::onCreate()");
        
        mIm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        
        setContentView(R.layout.activity_inventory_item_details);

        // Set up ActionBar
        ActionBar actionbar = getSupportActionBar();
        // Tab navigation mode is what makes the tabs added at the end appear in the action bar.
        // The standard title, icon and logo are switched off so that the custom view set below
        // fills that space instead.
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionbar.setDisplayHomeAsUpEnabled(false);   // for UP arrow
        actionbar.setIcon(null);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayUseLogoEnabled(false);
        
        // Inflate custom actionbar
        View title = LayoutInflater.from(this).inflate(R.layout.inventory_item_details_actionbar_title, null);
        mBackBtn = (ImageView)title.findViewById(R.id.inventory_item_details_nav_back);
		mBackBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				v.startAnimation(AnimationUtils.loadAnimation(ActivityInventoryItemDetails.this, R.anim.image_click));
				// The 300 ms delay gives the click animation time to play before the activity
				// closes. The Handler is created on the UI thread, so the Runnable also runs
				// there.
				Handler h = new Handler();
		    	h.postDelayed(new Runnable(){
		    		@Override
		    		public void run() 
		    		{
		    			// Reports a cancelled result to whichever activity started this one for a
		    			// result.
		    			setResult(Activity.RESULT_CANCELED);
		    			finish();
	    			}}, 300L);
	    	}});
        actionbar.setCustomView(title);
        
        // Create Tabs
        ActionBar.Tab tab1 = actionbar.newTab().setText(Utility.capitalizeFirstLetter(getString(R.string.info_text)));
        ActionBar.Tab tab2 = actionbar.newTab().setText(getString(R.string.Auction));
        ActionBar.Tab tab3 = actionbar.newTab().setText(getString(R.string.Color));
        ActionBar.Tab tab4 = actionbar.newTab().setText(getString(R.string.Size));
        ActionBar.Tab tab5 = actionbar.newTab().setText(getString(R.string.Config));
        
        // Set fragments for Tabs
        Fragment tab1Fragment = new FragmentInfoTab();
        Fragment tab2Fragment = new FragmentAuctionTab();
        Fragment tab3Fragment = new FragmentColorTab();
        Fragment tab4Fragment = new FragmentSizeTab();
        Fragment tab5Fragment = new FragmentConfigTab();
        
        // Set Tab Listeners
        tab1.setTabListener(new InventoryDetailsTabsListener(tab1Fragment, getApplicationContext()));
        tab2.setTabListener(new InventoryDetailsTabsListener(tab2Fragment, getApplicationContext()));
        tab3.setTabListener(new InventoryDetailsTabsListener(tab3Fragment, getApplicationContext()));
        tab4.setTabListener(new InventoryDetailsTabsListener(tab4Fragment, getApplicationContext()));
        tab5.setTabListener(new InventoryDetailsTabsListener(tab5Fragment, getApplicationContext()));
        
        // Tabs appear in the order they are added, and the first one added, Info, becomes the
        // selected tab.
        actionbar.addTab(tab1);
        actionbar.addTab(tab2);
        actionbar.addTab(tab3);
        actionbar.addTab(tab4);
        actionbar.addTab(tab5);
    }


	//
	// OnResume Event Handler
	//
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	
	//
	// Implementation of ILogoutListener
	//
	@Override
	public void onLogout() 
	{
		// Closes the screen without calling setResult, so a caller waiting for a result receives
		// RESULT_CANCELED.
		ZallenixDEBUG.log("---- ActivityInventoryItemDetails::onLogout() invoked ----");
		finish();
	}
}
