/*
 * Shows one campaign ad, with its name from the "NAME" extra and its bitmap looked up in the
 * cache's campaignAds by the "ID" extra.
 */
package zallenix.android.ui;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.base.Activity;
import zallenix.android.helpers.DataCacheEngine;

public class ShowCampaignAd extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If the check fails, no layout is set and the screen stays empty.
		if ( isGlobalVariableExist() ){
			setContentView(R.layout.show_campaign_ad);
			
			//Fill the data
			TextView name = (TextView) findViewById(R.id.campaign_ad_name);
			name.setText( getIntent().getStringExtra("NAME"));
			
			ImageView ad = (ImageView) findViewById(R.id.campaign_ad_image);
			mDataCache = DataCacheEngine.connect();
			ad.setImageBitmap(mDataCache.campaignAds.get(getIntent().getStringExtra("ID")));
		}
		
	}

	@Override
    public void onBackPressed() {
		// Back reports RESULT_CANCELED and closes without calling the superclass handler.
		setResult(RESULT_CANCELED);
	    finish();
	}
	
}
