/*
 * Shows the details of one offer taken from one of the three DataCacheEngine lists. The
 * INVOKED_FROM extra picks the list and OFFER_INDEX picks the entry. A missing index or an unknown
 * host cancels and finishes at once. The barcode image and value appear only for a positive offer
 * id, using the bitmap NearMeTab cached under that id.
 */
package zallenix.android.ui.offers;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.offers.OfferModel;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import zallenix.android.base.Activity;
import zallenix.android.helpers.DataCacheEngine;

public class ShowOfferItem extends Activity {
	
	OfferModel     mItem = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_offer_item);
		
		// This is the same cache the tab filled, so the index refers to the list as it stood when
		// the row was clicked.
		mDataCache = DataCacheEngine.connect();
		  
		String hostName =  getIntent().getStringExtra("INVOKED_FROM");
		// A default of -1 marks a missing index and leads to the cancel branch.
		int index = getIntent().getIntExtra("OFFER_INDEX", -1);
		
		// When an index is given, INVOKED_FROM must also be present; a null hostName here would
		// throw.
		if ((index > -1) && (hostName.equalsIgnoreCase("NEAR_ME_TAB"))) {
			mItem = mDataCache.mNearMeOffers.get(index); 
		} else if ((index > -1) && (hostName.equalsIgnoreCase("MY_PASSIONS_TAB"))) {
			mItem = mDataCache.mMyPassionsOffers.get(index);
		} else if ((index > -1) && (hostName.equalsIgnoreCase("ALL_TAB"))) {
			mItem = mDataCache.mAllOffers.get(index);
		} else {
			// NearMeTab.onActivityResult ignores RESULT_CANCELED, so the user just returns to the
			// list.
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
			return;
		}
		
		TextView name = (TextView)findViewById(R.id.show_offer_item_merchant_name);
		name.setText(mItem.clientname);
		
		name = (TextView)findViewById(R.id.show_offer_item_distance);
		name.setText("~ " + Float.toString(mItem.distance) + this.getString(R.string.miles_text));
		ImageView img =(ImageView)findViewById(R.id.show_offer_item_offer_icon);
        UrlImageViewHelper.setUrlDrawable(
        		img, 
        		mItem.offerURL,
        		R.drawable.placeholder,
        		120000L
        		);
		
		name = (TextView)findViewById(R.id.show_offer_item_slogan);
		name.setText(mItem.offername);
		
		
		name = (TextView)findViewById(R.id.show_offer_item_quantity);
		name.setText(this.getString(R.string.Remaining_Quantity_text)+Integer.toString(mItem.offersRemaining));
		
		name = (TextView)findViewById(R.id.show_offer_item_discount);
		name.setText(this.getString(R.string.Discount_percentage_text)+Integer.toString(mItem.discountpct));
		

		name = (TextView)findViewById(R.id.show_offer_item_expiration);
		name.setText(this.getString(R.string.Expire_on_text)+mItem.endDate);
		
		name = (TextView)findViewById(R.id.show_offer_item_description);
		name.setText(mItem.description + "\n\n\n");
		
		
		if (mItem.offerid > 0) {
			name = (TextView)findViewById(R.id.show_offer_item_barcode_value);
			name.setText(Integer.toString(mItem.offerid));
			ImageView barcodeView = (ImageView)findViewById(R.id.show_offer_item_barcode);
			// If no bitmap was cached for this id, the lookup gives null and the view gets no
			// bitmap.
			barcodeView.setImageBitmap(mDataCache.mOfferBarcodes.get(Integer.toString(mItem.offerid)));
			barcodeView.setVisibility(View.VISIBLE);
		}

	}

}
