package zallenix.android.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.passions.PassionModel;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

/**
 * Lists the caller's grouped passions. The first passion of a category shows the category header;
 * the others of that category carry the category "HIDE". A passion whose showDelete is set shows
 * its delete button, tagged with its index in the list for the caller's click listener.
 */
public class PassionAdapter extends BaseAdapter {

	private final ArrayList<PassionModel> mData;
	private final int mLayoutResourceId;
	private final LayoutInflater mListInflater;
	private final View.OnClickListener mDeleteListener;
	// icon width and height, enlarged on large screens
	private int mImageWidthHeight = 70;

	public PassionAdapter(Context aContext, int aLayoutResourceId, ArrayList<PassionModel> aData,
			View.OnClickListener aDeleteListener, int screenHeight, int screenWidth) {
		mLayoutResourceId = aLayoutResourceId;
		mData = aData;
		mDeleteListener = aDeleteListener;
		mListInflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if ((screenWidth > 1000) && (screenHeight > 1800)) {
			mImageWidthHeight = 130;
		} else if ((screenWidth > 1000) && (screenHeight > 1700)) {
			mImageWidthHeight = 135;
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public PassionModel getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mListInflater.inflate(mLayoutResourceId, parent, false);
		}
		PassionModel passion = getItem(position);

		TextView category = (TextView) convertView.findViewById(R.id.passion_category);
		if (passion.category == null || passion.category.equals("HIDE")) {
			category.setVisibility(View.GONE);
		} else {
			category.setVisibility(View.VISIBLE);
			category.setText(passion.category);
		}

		((TextView) convertView.findViewById(R.id.passion_name)).setText(passion.name);
		((TextView) convertView.findViewById(R.id.passion_slogan)).setText(passion.slogan);

		ImageView icon = (ImageView) convertView.findViewById(R.id.passion_icon);
		icon.setLayoutParams(new LinearLayout.LayoutParams(mImageWidthHeight, mImageWidthHeight));
		UrlImageViewHelper.setUrlDrawable(icon, passion.uri, R.drawable.placeholder, 120000L);

		View delete = convertView.findViewById(R.id.passion_delete_btn);
		delete.setTag(Integer.valueOf(position));
		delete.setOnClickListener(mDeleteListener);
		delete.setVisibility(Boolean.TRUE.equals(passion.showDelete) ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
