package zallenix.android.ui.offers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.offers.OfferModel;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.CurrencyConverter;

import java.util.ArrayList;

//
//Specify the template and delegate the rest to our parent.
// Overrides methods for extracting the data necessary for creating              
// the view representing each offer. 
//
public class OfferAdapter extends ArrayAdapter<OfferModel> {
 
/**
 * This is the same list instance the tab fills, so appended offers show up through this adapter.
 */
ArrayList<OfferModel> mData = null;       
OfferModel             mOffer = null;

int               	         mLayoutResourceId ;
Context                      mContext;
LayoutInflater               mListInflater;

public OfferAdapter(Context aContext, int aLayoutResourceId, ArrayList<OfferModel> aData) {
    super(aContext, aLayoutResourceId, aData);
    mLayoutResourceId = aLayoutResourceId;
    mContext          = aContext;
    mData             = aData; 
    mListInflater     = (LayoutInflater)aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
}

@Override
public OfferModel getItem(int position) {
	OfferModel off =null;
	// Position size returns null, which getView renders as the load-more row.
	if (position < mData.size()) {	
		off=mData.get(position); 
	} 
	return off;
}

@Override
public int getCount() {
	// Zero offers stays 0 so the empty view shows. A multiple of 10 gets one extra row: 10 offers
	// give 11 rows, and 15 give 15.
	int len = mData.size();
	// 0 items in the Ad data structure ==> page is empty ==> display the EMPTY VIEW
	if (len == 0) {
		len=0;
	} else {
		// Add an extra "Load next" row when the number of records
		// is a multiple of 10
		if ((len % 10) <= 0) {
			len++;
		}
	}
 
	return len;
}
 
@Override
public long getItemId(int aPosition) {
	// Ids are positions, and hasStableIds reports true.
	return aPosition; 
}
 
//Make sure that we recycle the convertView if it is not null.
@Override
public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
    mOffer = getItem(aPosition);
    
    if (mOffer != null) {
        
    	View v = aConvertView;
        if(aConvertView == null) {
        	ZallenixDEBUG.log("---- convert view is null, mLayoutResourceId = " + mLayoutResourceId); 
            v = mListInflater.inflate(mLayoutResourceId, null);
         }
        
         TextView textView = (TextView) v.findViewById(R.id.offers_list_description_text);
         // A recycled load-more row has no description text, so an offer row is inflated in its
         // place.
         if (textView == null) {
        	 v = mListInflater.inflate(mLayoutResourceId, null);
        	 textView = (TextView) v.findViewById(R.id.offers_list_description_text);
         }
        
         textView.setText(mOffer.description);
        
         textView = (TextView) v.findViewById(R.id.offers_list_expiration);
         textView.setText(mContext.getString(R.string.Expire_on_text)+mOffer.endDate) ;
        
         textView = (TextView) v.findViewById(R.id.offers_list_discount);
         textView.setText(mContext.getString(R.string.Discount_text)+CurrencyConverter.CURRENCY_FORMAT.format(mOffer.discountamount));
         
         
         textView = (TextView) v.findViewById(R.id.offers_list_quantity);
         int q = mOffer.maxOffersPerPerson;
         // Zero or negative means no per-person limit.
         if (q > 0) {
        	 textView.setText(mContext.getString(R.string.Quantity_text)+Integer.toString(q));
         } else {
        	 textView.setText(mContext.getString(R.string.Unlimited_Quantity_text));
         }
            
         textView = (TextView) v.findViewById(R.id.offers_list_clientname);
         textView.setText(mOffer.clientname);
  
         textView = (TextView) v.findViewById(R.id.offers_list_distance);
         // For example, a distance of 1.5 shows as "~ 1.5" followed by the miles text.
         textView.setText("~ " + Float.toString(mOffer.distance) + mContext.getString(R.string.miles_text));
        
        ImageView imgView = (ImageView)v.findViewById(R.id.offers_list_business_icon);
             //cache the images for 2 minutes
        UrlImageViewHelper.setUrlDrawable(
        		imgView, 
        		mOffer.clientURL,
        		R.drawable.placeholder,
        		120000L
        		);
        

        return v;
    } else {
    	// this is the last item in our list, prepare to show "Load More" button
    	return mListInflater.inflate(R.layout.show_offers_load_next, aParent, false);
    }

}

@Override
public boolean hasStableIds() {
	return true;
}
}
