package zallenix.android.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.campaigns.Campaign;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

/**
 * Lists the cached campaigns, plus a trailing "load next" row when the listener reports a full
 * last page.
 */
public class CampaignAdapter extends BaseAdapter {

	public interface LoadListener {
		boolean isLoadingNext();
		int getLastLoadedCount();
	}
	
	ArrayList<Campaign> mData = null;
	Context mContext;
	DataCacheEngine  mDataCache =null;
	int mLayoutResourceId;
	LayoutInflater mListInflater;
	private LoadListener mListener;
	// icon width and height, enlarged on large screens
	private int mImageWidthHeight = 70;
	
	public CampaignAdapter(Context aContext, int aLayoutResourceId, LoadListener listener) {
		mLayoutResourceId = aLayoutResourceId;
		mContext = aContext;
		mDataCache = DataCacheEngine.connect();
		// This is the cache's own list, not a copy, so campaigns added to the cache show here.
		mData = mDataCache.campaigns;
		mListInflater = (LayoutInflater) aContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mListener = listener;

		// on bigger screens, adjust the size of the campaign icon accordingly
		if ((mDataCache.deviceScreenWidth > 1000 ) && (mDataCache.deviceScreenHeight > 1800)) {
			mImageWidthHeight = 130;
		} else if ((mDataCache.deviceScreenWidth > 1000 ) && (mDataCache.deviceScreenHeight > 1700)) {
			mImageWidthHeight = 135;
		} // if-else
	}

	
	@Override
	public int getCount() {
		// one extra row for the "load next" item when the last page was full
		return mData.size() + (mListener.getLastLoadedCount() < 10 ? 0: 1);
	}

	@Override
	public Campaign getItem(int position) {
		// Positions past the data are the load-next row; getView relies on this null to draw it.
		if (position < mData.size()) {
			return mData.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Campaign campaign   = getItem(position);

		if (campaign != null) {
			// First check to see if the view is null. if so, we will inflate it
			if ((convertView == null) || (convertView.findViewById(R.id.campaign_name) == null)) {
				// A recycled load-next row has no campaign_name view, so it is inflated again
				// instead of reused.
				convertView = mListInflater.inflate(mLayoutResourceId, null);
			} // if

			//set the name 
			TextView name = (TextView) convertView.findViewById(R.id.campaign_name);
			name.setText(campaign.name);

			//set the slogan
			TextView slogan = (TextView) convertView.findViewById(R.id.campaign_slogan);
			slogan.setText(campaign.slogan);

			// Get the campaign icon, and set its width and height
			ImageView imgView = (ImageView) convertView.findViewById(R.id.campaign_icon);
			// New params are set on each bind, so a recycled row always gets this adapter's icon
			// size.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mImageWidthHeight,mImageWidthHeight);
			imgView.setLayoutParams(params);

			//set the campaign image
			String imgURL = mDataCache.campaigns.get(position).uri;
			imgURL = imgURL.replaceAll("(.*):\\/([^\\/].*)", "$1://$2"); // restore "://" after the scheme
			UrlImageViewHelper.setUrlDrawable(imgView,  imgURL, R.drawable.placeholder, 120000L);
		}
		else {
			// The footer ignores convertView and is inflated each time. Its spinner shows only
			// while the next page is loading.
			convertView = mListInflater.inflate(R.layout.campaign_add_load_next_layout, parent, false);
			if(mListener.isLoadingNext()){
				convertView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
			}else{
				convertView.findViewById(R.id.progress).setVisibility(View.GONE);
			}
		}
		return convertView;
	}
}
