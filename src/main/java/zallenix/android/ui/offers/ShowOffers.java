/*
 * Hosts the offers screen: a custom action bar title with the user's name and a back button, plus
 * three tabs for NearMeTab, MyPassionsTab and AllTab, each wired through MyTabsListener. It
 * registers as the HeartBeat logout listener on each resume, and a logout finishes it with
 * AppSettings.TIMEOUT. Destroying the activity clears the three cached offer lists, so the next
 * visit fetches them again.
 */
package zallenix.android.ui.offers;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.app.inactivity.HeartBeat;
import zallenix.android.app.inactivity.ILogoutListener;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;

public class ShowOffers extends ActionBarActivity implements ILogoutListener {

	ImageView mBackBtn = null;
	
	DataCacheEngine mDataCache = null;
	
	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		ZallenixDEBUG.log("ShowOffers::onCreate()");
		setContentView(R.layout.show_offers);
		
		ActionBar actionbar = getSupportActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionbar.setDisplayHomeAsUpEnabled(false);
		actionbar.setIcon(null);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayUseLogoEnabled(false);
		
		View titleView = LayoutInflater.from(this)
		.inflate(R.layout.show_offers_actionbar_title, null);
		
		TextView owner = (TextView)titleView.findViewById(R.id.show_offers_owner);
		owner.setText(RESTkit.getName());
		
		
		mBackBtn = (ImageView)titleView.findViewById(R.id.show_offers_nav_back);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.startAnimation(AnimationUtils.loadAnimation(ShowOffers.this, R.anim.image_click));
					// The 300 ms delay lets the click animation run before the activity finishes
					// with RESULT_CANCELED.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							setResult(RESULT_CANCELED);
							finish();
						}
					}, 300);
				}
		});
			
		actionbar.setCustomView(titleView);

		ActionBar.Tab nearMeTab = actionbar
		.newTab()
		.setText(getString(R.string.Near_Me_text));

		ActionBar.Tab myPassionsTab = actionbar
		.newTab()
		.setText(getString(R.string.My_Passions_text));

		ActionBar.Tab allTab = actionbar
		.newTab()
		.setText(getString(R.string.All_text));

		Fragment nearMeFragment = new NearMeTab();
		Fragment myPassionsFragment = new MyPassionsTab();
		Fragment allFragment = new AllTab();

		// Each listener gets its own fragment instance and the application context.
		nearMeTab.setTabListener(new MyTabsListener(nearMeFragment, getApplicationContext()));
		myPassionsTab.setTabListener(new MyTabsListener(myPassionsFragment, getApplicationContext()));
		allTab.setTabListener(new MyTabsListener(allFragment, getApplicationContext()));

		 // Adding the first tab to an action bar also selects it, so the near-me tab opens first.
		 actionbar.addTab(nearMeTab);
		 actionbar.addTab(myPassionsTab);
		 actionbar.addTab(allTab);
		 
		 // Connected here for use in onDestroy.
		 mDataCache = DataCacheEngine.connect();
		 
	}

	
	@Override
	protected void onDestroy() {
		ZallenixDEBUG.log("ShowOffers::onDestroy()");
		// Emptying the lists makes each tab's first onActivityCreated request fresh data. The
		// barcode cache is not cleared here.
		mDataCache.mNearMeOffers.clear();
		mDataCache.mMyPassionsOffers.clear();
		mDataCache.mAllOffers.clear();
		
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again on each resume so that timeouts reach whichever offers screen is in front.
		HeartBeat.setLogoutListener(this);
	}

	@Override
	public void onLogout() {
		ZallenixDEBUG.log("---- ShowOffers::onLogout() invoked ----");
		// The TIMEOUT result tells the caller to continue the logout, the same way NearMeTab
		// forwards it from ShowOfferItem.
		this.setResult(AppSettings.TIMEOUT);
		this.finish();	
	}

}
