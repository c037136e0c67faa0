/*
 * Shows one community member's profile as a list header, with that member's messages paged below
 * it five at a time, and links to send a message or request a payment. The caller fills the static
 * mItem and member before starting the screen, and onCreate builds nothing if either is missing.
 * loadList builds a ranged inbox URL and submits an HttpGet. onRequestComplete posts the outcome
 * to mHandler, which routes it to onLoadMessages or onFailedLoadMessages. MessagesAdapter reads
 * the shared Messages, lastLoadedCount and isLoadingNext to draw message rows, a trailing "next
 * messages" row, or a blank placeholder.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.Member;
import zallenix.android.REST.representations.merchants.MemberMessage;
import zallenix.android.REST.representations.passions.PassionModel;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DateUtil;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ShowPassionCommunityMemberDetail extends IPhoneHeaderActivity implements AdapterView.OnItemClickListener {

	/**
	 * Messages received so far, in page order; loadAllMessages replaces the list and
	 * onLoadMessages appends to it.
	 */
	private ArrayList<MemberMessage> Messages = new ArrayList<MemberMessage>();
	private static final int HTTP_REQ_MESSAGES = 0x4A;
	private HttpGet mHttpGet;
	/**
	 * Set while a request is in flight so that loadList ignores further calls; all three outcome
	 * branches of onRequestComplete clear it.
	 */
	private boolean isLoadingNext;

	/**
	 * Maps an upper-cased message type to its row icon; getIcon uses the email icon for any type
	 * not listed here.
	 */
	private static HashMap<String, Integer> IconMap = new HashMap<String, Integer>();
	static {
		IconMap.put("EMAIL", R.drawable.email);
		IconMap.put("SMS", R.drawable.sms);
		IconMap.put("FACEBOOK", R.drawable.facebook);
		IconMap.put("TWITTER", R.drawable.twitter);
	}

	/**
	 * Passed to loadList in place of a page number, it asks for the range 1 to currentLoadedPage *
	 * TOTAL_ITEM_IN_PAGE.
	 */
	public static final int REFRESH_PAGE = 0x80000000;
	public static final int TOTAL_ITEM_IN_PAGE = 5;
	/**
	 * Count of pages appended so far; it goes up by one in onLoadMessages and is reset to 0 by
	 * loadAllMessages.
	 */
	public int currentLoadedPage = 0;
	/**
	 * Size of the last page received; -1 before any load, which keeps the "next" row hidden.
	 */
	public int lastLoadedCount = -1;
	protected static final int SEND_MESSAGE = 0x1269;

	/**
	 * Static hand-off fields set by the calling screen and cleared in onDestroy once the activity
	 * is finishing.
	 */
	public static PassionModel mItem;
	public static Member member;
	private MessagesAdapter adapter;
	private ListView list;
	private ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isGlobalVariableExist()) {
			setContentView(R.layout.member_detail_layout);

			// Created before setupViews because addHeaderView uses it to load the profile photo.
			imageLoader = new ImageLoader(this);

			setTitle(getString(R.string.Member_text) + getString(R.string.Details_text));

			showActionButton();
			setActionText("");
			setActionIcon(getResources().getDrawable(R.drawable.write_message_icon));

			setupViews();
			loadAllMessages();
		}
	}

	@Override
	protected boolean onIsGlobalVariableExist() {
		// Both static inputs must be present, or onCreate skips building the screen.
		return super.onIsGlobalVariableExist() && mItem != null && member != null;
	}

	/**
	 * Starts over from page 1, for example after a message has been sent.
	 */
	private void loadAllMessages() {
		currentLoadedPage = 0;
		Messages = new ArrayList<MemberMessage>();
		loadList(currentLoadedPage + 1);
	}

	private void loadList(int page) {
		if (!isLoadingNext) {
			isLoadingNext = true;

			String url = null;
			try {
				url = RESTkit.resourceFor("my_member_message_list");
			} catch (ResourceNotFoundException e) {

				ZallenixDEBUG.log(e.toString());

			} catch (Exception e) {

				ZallenixDEBUG.log(e.toString());
			}

			if (url != null) {
				int begin, end, count;

				// For page 2 this gives begin = (2 - 1) * 5 + 1 = 6 and end = 2 * 5 = 10.
				if (page != REFRESH_PAGE) {
					// Load the requested page only
					begin = ((page - 1) * TOTAL_ITEM_IN_PAGE) + 1;
					end = page * TOTAL_ITEM_IN_PAGE;
				} else {
					// Refresh all loaded pages, starting from the beginning
					begin = 1;
					end = currentLoadedPage * TOTAL_ITEM_IN_PAGE;
				}
				count = 0;
				url += "/begin/" + begin; //$NON-NLS-1$
				url += "/end/" + end; //$NON-NLS-1$
				url += "/count/" + count; //$NON-NLS-1$

				// The member's corpayid narrows the inbox to this member, and the date filters are
				// sent empty.
				url += "/inbox?as=json&startDate=&endDate=&memberid=" + member.corpayid; //$NON-NLS-1$
				mHttpGet = new HttpGet(url, HTTP_REQ_MESSAGES, this);
				mHttpGet.setRequiredStatusLine(true);
				mWebService.submit(mHttpGet);

				// Only a first load or a refresh shows a blocking dialog; later pages show the
				// spinner in the "next" row instead, because getView checks isLoadingNext.
				if (page == 1 || page == REFRESH_PAGE) {
					mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
				}
			}
		}
	}

	private void setupViews() {
		list = (ListView) findViewById(R.id.list);
		// The header is added before setAdapter, which older ListView versions require, and it
		// takes list position 0.
		addHeaderView();
		adapter = new MessagesAdapter();
		list.setHeaderDividersEnabled(false);
		list.setCacheColorHint(0);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> view, View item, int index, long param) {
		// Position 0 is the profile header, so list positions are one ahead of adapter indexes.
		if (index != 0) {
			MemberMessage select = (MemberMessage) adapter.getItem(index - 1);

			// A null item means the "next messages" row, or the blank row shown while the list is
			// empty, so tapping it fetches the following page. notifyDataSetChanged redraws that
			// row with its spinner visible.
			if (select == null) {
				loadList(currentLoadedPage + 1);
				adapter.notifyDataSetChanged();
			}
		}
	}

	protected void onLoadMessages() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		// Clearing the flag before the adapter is invalidated lets the "next" row redraw without
		// its spinner.
		isLoadingNext = false;
		currentLoadedPage++;

		Type list = new TypeToken<ArrayList<MemberMessage>>() {
		}.getType();

		ArrayList<MemberMessage> NewList = (ArrayList<MemberMessage>) mHttpGet.getDataAsArrayList(list);
		// A page shorter than TOTAL_ITEM_IN_PAGE makes getTotalItems drop the "next" row.
		lastLoadedCount = NewList.size();
		Messages.addAll(NewList);
		adapter.notifyDataSetInvalidated();
	}

	protected void onFailedLoadMessages() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		isLoadingNext = false;
		Toast.makeText(this, R.string.No_Records_Found_text, Toast.LENGTH_LONG).show();
		adapter.notifyDataSetInvalidated();
	}

	public void onRequestComplete(final int aStatus, final int aReqId) {

		// Handling is posted to mHandler, so the dialog, flags and adapter are changed from that
		// handler's thread and not from the caller of this callback.
		mHandler.post(new Runnable() {
			public void run() {
				if (aStatus == 200) {
					switch (aReqId) {
					case HTTP_REQ_MESSAGES: {
						onLoadMessages();
						break;
					}
					}
				} else {
					// A 400 or 204 reply counts as "no records"; any other non-200 status is
					// reported as a network error.
					if (aStatus == 400 || aStatus == 204) {
						switch (aReqId) {
						case HTTP_REQ_MESSAGES: {
							onFailedLoadMessages();
							break;
						}
						}
					} else {
						if (mProgressDialog != null)
							mProgressDialog.dismiss();

						isLoadingNext = false;
						showToast(getString(R.string.Network_Error_text));
					}
				}
			}

		});

	}

	private void addHeaderView() {
		// Inflated with the list as parent but not attached, so the layout params come from the
		// ListView.
		View header = getLayoutInflater().inflate(R.layout.member_item_header_layout, list, false);
		header.setClickable(false);
		header.setFocusableInTouchMode(false);
		header.setFocusable(false);

		((TextView) header.findViewById(R.id.textName)).setText(member.getFullName());
		((TextView) header.findViewById(R.id.textAddress)).setText(member.getAddress());

		if (member.picture != null && member.picture.length() > 0) {
			imageLoader.DisplayImage(member.picture, (ImageView) header.findViewById(R.id.imageProfilePhoto), new ImageLoader.OnImageLoadedListener() {
				public void onImageLoaded(Bitmap bitmap) {

				}
			});
		}

		((LinearLayout) header.findViewById(R.id.layoutRequestPayment)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ShowPassionCommunityMemberDetail.this, MemberPaymentRequestActivity.class);
				MemberPaymentRequestActivity.member = member;
				startActivityForResult(i, PAYMENT_REQUEST);
			}
		});

		// Passing false for isSelectable keeps the header out of selection, while it still takes
		// position 0 for onItemClick.
		list.addHeaderView(header, null, false);
	}

	@Override
	protected void onDestroy() {
		// The static inputs are cleared only when the activity is really finishing, so a recreated
		// instance still finds them.
		if (isFinishing()) {
			mItem = null;
			member = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActionClicked() {
		Intent intent = new Intent(this, ShowPassionCommunityMemberSendActivity.class);
		// The send screen reads its inputs from its own static fields, so they are set before it
		// starts.
		ShowPassionCommunityMemberSendActivity.member = member;
		ShowPassionCommunityMemberSendActivity.mItem = mItem;
		startActivityForResult(intent, SEND_MESSAGE);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// A successful send returns RESULT_OK, and the whole list is reloaded from page 1 so
			// the new message shows.
			if (requestCode == SEND_MESSAGE) {
				loadAllMessages();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static final int PAYMENT_REQUEST = 0x3ff;

	public class MessagesAdapter extends BaseAdapter {

		public int getCount() {
			// An empty list still reports one row, the blank placeholder built in getView.
			if (Messages.size() == 0)
				return 1;
			else
				return getTotalItems();
		}

		public int getTotalItems() {
			// For example, 10 messages with lastLoadedCount 5 give 11 rows, the last one being the
			// "next" row. With lastLoadedCount 3 or -1 there is no extra row.
			return Messages.size() + (lastLoadedCount < TOTAL_ITEM_IN_PAGE ? 0 : 1);
		}

		public Object getItem(int index) {
			// Indexes past the loaded messages return null, which getView and onItemClick treat as
			// the "next" row.
			if (index < Messages.size())
				return Messages.get(index);
			else
				return null;
		}

		public long getItemId(int index) {
			return index;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			MemberMessage item = (MemberMessage) getItem(position);
			// While no messages exist, row 0 is an empty plain View with no background styling.
			if (item == null && Messages.size() == 0) {
				view = new View(ShowPassionCommunityMemberDetail.this);
			} else {
				if (item == null) {
					view = getLayoutInflater().inflate(R.layout.member_detail_message_load_next, parent, false);
				} else {
					// A recycled view is reused only if it has textName, that is, if it is a
					// message row and not a "next" row.
					if (convertView == null || (convertView != null && convertView.findViewById(R.id.textName) == null)) {
						view = getLayoutInflater().inflate(R.layout.member_detail_message_item, parent, false);
					} else {
						view = convertView;
					}
				}

				// Set data
				if (item != null) {
					((TextView) view.findViewById(R.id.textName)).setText(item.from);
					((TextView) view.findViewById(R.id.textNotes)).setText(item.message);
					((ImageView) view.findViewById(R.id.imageMessageType)).setImageResource(getIcon(item));
					Date sendDate = item.getSendDate();
					((TextView) view.findViewById(R.id.textDate)).setText(DateUtil.getElapsedDateString(sendDate, true));

					if (DateUtil.isMoreThan30Days(sendDate)) {
						((TextView) view.findViewById(R.id.textTime)).setText(DateUtil.formatTime(sendDate));
					} else
						((TextView) view.findViewById(R.id.textTime)).setText(" "); //$NON-NLS-1$
				} else {
					((TextView) view.findViewById(R.id.textLoadNext)).setText(getString(R.string.Next_XXX_Messages_text, TOTAL_ITEM_IN_PAGE));
					if (isLoadingNext)
						view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
					else
						view.findViewById(R.id.progress).setVisibility(View.GONE);

				}

				// With 3 rows, position 0 gets the top shape, 1 the middle and 2 the bottom, and a
				// single row gets the one-piece shape. Outer padding is given only on the exposed
				// edges.
				View layout = view.findViewById(R.id.layout);

				// Set Background
				if (getCount() == 1) {
					layout.setBackgroundResource(R.drawable.iphone_content_single);
					view.setPadding(15, 15, 15, 15);
				} else
					if (position == 0) {
						layout.setBackgroundResource(R.drawable.iphone_content_top);
						view.setPadding(15, 15, 15, 0);
					} else
						if (position == getCount() - 1) {
							layout.setBackgroundResource(R.drawable.iphone_content_bottom);
							view.setPadding(15, 0, 15, 15);
						} else {
							layout.setBackgroundResource(R.drawable.iphone_content_middle);
							view.setPadding(15, 0, 15, 0);
						}

				layout.setClickable(false);
				layout.setPadding(10, 10, 10, 10);

				view.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			}
			return view;
		}
	}

	/**
	 * Type matching ignores case because the name is upper-cased before the lookup.
	 */
	public int getIcon(MemberMessage item) {
		Integer i = IconMap.get(item.type.toUpperCase());
		return i != null ? i : R.drawable.email;
	}
}
