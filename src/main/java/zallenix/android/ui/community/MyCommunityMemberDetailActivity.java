/*
 * Shows one community member's profile header above a list of that member's inbox messages,
 * fetched five at a time from the "my_community_member_message" REST resource. The static member
 * must be set before launch. onCreate builds the list and requests page one, and the reply reaches
 * onRequestComplete, which posts it to mHandler. onLoadMessages then appends the page to Messages.
 * The adapter adds a "load next" row while the last page came back full; tapping it requests the
 * following page, and tapping a message opens a detail dialog. isLoadingNext is shared by
 * loadList, the callbacks and the adapter to allow one request at a time and to drive the row's
 * spinner.
 */
package zallenix.android.ui.community;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import zallenix.android.R;
import zallenix.android.REST.representations.community.CommunityMember;
import zallenix.android.REST.representations.community.CommunityMemberMessage;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DateUtil;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.IPhoneHeaderActivity;
import zallenix.android.ui.MyCommunitySendActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MyCommunityMemberDetailActivity extends IPhoneHeaderActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Sentinel page number equal to Integer.MIN_VALUE; loadList treats it as a request to reload
	 * every page loaded so far.
	 */
	public static final int REFRESH_PAGE = -2147483648;
	public static final int TOTAL_ITEM_IN_PAGE = 5;
	
	private static final int HTTP_REQ_MESSAGES = 74;
	protected static final int SEND_MESSAGE = 4713;

	/**
	 * Input from the launching screen. onIsGlobalVariableExist requires it to be non-null, and
	 * onDestroy clears it when the activity finishes.
	 */
	public static CommunityMember member = null;

	private ArrayList<CommunityMemberMessage> Messages = new ArrayList<CommunityMemberMessage>();
	private ListView list;
	private MessagesAdapter adapter;
	private HttpGet mHttpGet;
	private boolean isLoadingNext;

	public int currentLoadedPage = 0;
	/**
	 * -1 until the first reply arrives. After that it holds the size of the last page received,
	 * and getTotalItems uses it to decide whether to add the load-next row.
	 */
	public int lastLoadedCount = -1;
	private ImageLoader imageLoader;

	/**
	 * Keys are upper case, and getIcon upper-cases the message type before looking it up.
	 */
	private static HashMap<String, Integer> IconMap = new HashMap<String, Integer>();

	static {
		IconMap.put("EMAIL", R.drawable.email);
		IconMap.put("SMS", R.drawable.sms);
		IconMap.put("FACEBOOK", R.drawable.facebook);
		IconMap.put("TWITTER", R.drawable.twitter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a member, no layout or request is set up.
		if (isGlobalVariableExist()) {
			setContentView(R.layout.member_detail_layout);
			imageLoader = new ImageLoader(this);
			setTitle("Member Details");
			showActionButton();
			setActionText("");
			setActionIcon(getResources()
					.getDrawable(R.drawable.write_message_icon));
			setupViews();
			loadAllMessages();
		}
	}

	
	@Override
	protected boolean onIsGlobalVariableExist() {
		return super.onIsGlobalVariableExist() && member != null;
	}

	/**
	 * Clears the counter and swaps in a new list before asking for page 1, so a reload never
	 * appends to old rows.
	 */
	private void loadAllMessages() {
		currentLoadedPage = 0;
		Messages = new ArrayList<CommunityMemberMessage>();
		loadList(currentLoadedPage + 1);
	}

	private void loadList(int page) {
		// Only one request runs at a time. The flag is cleared when no request is sent or when
		// any response arrives.
		if (isLoadingNext) {
			return;
		}
		isLoadingNext = true;
		String uri = null;
		try {
			uri = RESTkit.resourceFor("my_community_member_message");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (uri == null) {
			isLoadingNext = false;
			return;
		}
		int begin;
		int end;
		int count = 0;
		// Works out a 1-based inclusive item range. With REFRESH_PAGE and currentLoadedPage 2, the
		// range is 1 to 10.
		if (page == REFRESH_PAGE) {
			// reload every page loaded so far
			begin = 1;
			end = currentLoadedPage * TOTAL_ITEM_IN_PAGE;
		} else {
			// For example, page 3 gives begin (3-1)*5+1 = 11 and end 3*5 = 15.
			begin = (page - 1) * TOTAL_ITEM_IN_PAGE + 1;
			end = page * TOTAL_ITEM_IN_PAGE;
		}
		uri += "/" + member.corpayid;
		uri += "/begin/" + begin;
		uri += "/end/" + end;
		uri += "/count/" + count;
		uri += "/inbox?as=json&startDate=&endDate=&memberid=&msgtype=";
		mHttpGet = new HttpGet(uri, HTTP_REQ_MESSAGES, this);
		mHttpGet.setRequiredStatusLine(true);
		mWebService.submit(mHttpGet);
		// Only the first page or a refresh blocks with a progress dialog; later pages show the
		// spinner inside the load-next row instead.
		if (page == 1 || page == REFRESH_PAGE) {
			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.Loading_text), false);
		}
	}

	private void setupViews() {
		list = (ListView) findViewById(R.id.list);
		addHeaderView();
		adapter = new MessagesAdapter();
		list.setHeaderDividersEnabled(false);
		list.setCacheColorHint(0);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the member header added by addHeaderView, so adapter positions are one
		// less than list positions.
		if (position == 0) {
			return;
		}
		CommunityMemberMessage message = (CommunityMemberMessage) adapter
				.getItem(position - 1);
		// A null item is the load-next row. notifyDataSetChanged redraws it so its spinner
		// appears, because isLoadingNext has just been set.
		if (message == null) {
			loadList(currentLoadedPage + 1);
			adapter.notifyDataSetChanged();
		} else {
			showMsgDetailsDialog(message);
		}
	}

	public class MessagesAdapter extends BaseAdapter {

		public MessagesAdapter() {
		}

		@Override
		public int getCount() {
			// An empty list still reports one row, which getView renders as a blank View.
			if (Messages.size() == 0) {
				return 1; // one empty placeholder row
			} else {
				return getTotalItems();
			}
		}

		/**
		 * For example, 10 messages with lastLoadedCount 5 give 11 rows, the last being load-next.
		 * If the last page returned 3, no extra row is added.
		 */
		public int getTotalItems() {
			int t = Messages.size();
			if (lastLoadedCount >= TOTAL_ITEM_IN_PAGE) {
				t++;
			}
			return t;
		}

		@Override
		public Object getItem(int position) {
			if (position < Messages.size())
				return Messages.get(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommunityMemberMessage message = (CommunityMemberMessage) getItem(position);

			View v;
			// This is the empty-list placeholder, not a load-next row.
			if (message == null && Messages.size() == 0) {
				return new View(MyCommunityMemberDetailActivity.this);
			} else {
				if (message == null) {
					v = getLayoutInflater().inflate(
							R.layout.member_detail_message_load_next, parent,
							false);
				} else {
					// A recycled view is reused only if it contains textName; otherwise a message
					// row is inflated.
					if (convertView != null
							&& convertView.findViewById(R.id.textName) != null) {
						v = convertView;
					} else {
						v = getLayoutInflater().inflate(
								R.layout.member_detail_message_item, parent,
								false);
					}
				}

				if (message != null) {
					((TextView) v.findViewById(R.id.textName))
							.setText(message.from);
					((TextView) v.findViewById(R.id.textNotes))
							.setText(message.message);
					((ImageView) v.findViewById(R.id.imageMessageType))
							.setImageResource(getIcon(message));
					Date sendDate = message.getSendDate();
					((TextView) v.findViewById(R.id.textDate))
							.setText(DateUtil.getElapsedDateString(sendDate,
									true));
					// The time of day is filled in only when DateUtil.isMoreThan30Days holds;
					// otherwise a blank is set so a reused view keeps no old time.
					if (DateUtil.isMoreThan30Days(sendDate)) {
						((TextView) v.findViewById(R.id.textTime))
								.setText(DateUtil.formatTime(sendDate));
					} else {
						((TextView) v.findViewById(R.id.textTime)).setText(" ");
					}

				} else {
					((TextView) v.findViewById(R.id.textLoadNext))
							.setText("next " + TOTAL_ITEM_IN_PAGE + " messages");
					if (isLoadingNext)
						v.findViewById(R.id.progress).setVisibility(
								View.VISIBLE);
					else
						v.findViewById(R.id.progress).setVisibility(
								View.GONE);
				}
				
				
				
				View layout = v.findViewById(R.id.layout);

				// The background is picked by position to draw a grouped card. For 3 rows, row 0
				// gets the top piece, row 1 the middle and row 2 the bottom; a single row gets the
				// single piece.
				if (this.getCount() == 1) {
					layout.setBackgroundResource(R.drawable.iphone_content_single);
					v.setPadding(15, 15, 15, 15);
				} else if (position == 0) {
					layout.setBackgroundResource(R.drawable.iphone_content_top);
					v.setPadding(15, 15, 15, 0);
				} else if (position == this.getCount() - 1) {
					layout.setBackgroundResource(R.drawable.iphone_content_bottom);
					v.setPadding(15, 0, 15, 15);
				} else {
					layout.setBackgroundResource(R.drawable.iphone_content_middle);
					v.setPadding(15, 0, 15, 0);
				}
				layout.setClickable(false);
				layout.setPadding(10, 10, 10, 10);
				v.setBackgroundColor(Color.TRANSPARENT);
			}
			return v;

		}

	}

	protected void onLoadMessages() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		// Clears the flag so the next tap on load-next can send a request. currentLoadedPage
		// counts pages received, which REFRESH_PAGE uses for its range.
		isLoadingNext = false;
		currentLoadedPage++;
		Type list = new TypeToken<ArrayList<CommunityMemberMessage>>() {
		}.getType();
		ArrayList<CommunityMemberMessage> NewList = (ArrayList) mHttpGet
				.getDataAsArrayList(list);
		// Sets whether the adapter keeps offering a load-next row: a page shorter than
		// TOTAL_ITEM_IN_PAGE ends paging.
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
		// Reached for status 400 or 204. currentLoadedPage is not advanced and Messages is
		// unchanged.
		Toast.makeText(this, "No Records Found", Toast.LENGTH_LONG).show();
		adapter.notifyDataSetInvalidated();
	}

	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {
		// The status is handled inside a Runnable posted to mHandler, so dialogs, flags and the
		// adapter are touched on that handler's thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (aStatus == 200) {
					switch (aReqId) {
					case HTTP_REQ_MESSAGES:
						onLoadMessages();
						break;
					default:
						break;
					}
				} else if (aStatus == 400 || aStatus == 204) {
					switch (aReqId) {
					case HTTP_REQ_MESSAGES:
						onFailedLoadMessages();
						break;
					default:
						break;
					}
				} else {
					// Any other status still clears the dialog and the flag, and redraws the list
					// so the load-next spinner hides.
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					isLoadingNext = false;
					adapter.notifyDataSetChanged();
					showToast("--- Networking error ----");
				}
			}
		});
	}

	private void addHeaderView() {
		View head = getLayoutInflater().inflate(
				R.layout.community_member_item_header_layout, list, false);
		head.setClickable(false);
		head.setFocusableInTouchMode(false);
		head.setFocusable(false);
		((TextView) head.findViewById(R.id.textName)).setText(member
				.getFullName());
		((TextView) head.findViewById(R.id.textAddress)).setText(member
				.getAddress());
		((TextView) head.findViewById(R.id.textEmail)).setText(member
				.getEmailID());

		if (member.picture != null && member.picture.length() > 0) {
			imageLoader.DisplayImage(member.picture,
					(ImageView) head.findViewById(R.id.imageProfilePhoto),
					new ImageLoader.OnImageLoadedListener() {

						@Override
						public void onImageLoaded(Bitmap bitmap) {
						}
					});
		}
		// The header is added as not selectable and must be added before setAdapter, which
		// setupViews does.
		list.addHeaderView(head, null, false);
	}

	@Override
	protected void onDestroy() {
		// The static member is cleared only on a real finish, so a recreated instance still finds
		// it.
		if (isFinishing()) {
			member = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActionClicked() {
		Intent intent = new Intent(this, MyCommunitySendActivity.class);
		// The member is handed over through the send screen's static field, not through the
		// Intent.
		MyCommunitySendActivity.member = member;
		startActivityForResult(intent, SEND_MESSAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK && requestCode == SEND_MESSAGE) {
			// After a successful send, messages reload from page one.
			loadAllMessages();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public int getIcon(CommunityMemberMessage message) {
		// Unknown types fall back to the email icon.
		Integer i = IconMap.get(message.type.toUpperCase());
		if (i == null) {
			return R.drawable.email;
		}
		return i;
	}

	/**
	 * Uses the same date and time rules as the list rows, showing the time only for messages older
	 * than 30 days.
	 */
	private void showMsgDetailsDialog(CommunityMemberMessage aMsg) {
		View dialoglayout = getLayoutInflater().inflate(
				R.layout.community_message_dialog, null);
		Date sendDate = aMsg.getSendDate();

		((TextView) dialoglayout.findViewById(R.id.comm_msg_dialog_date))
				.setText(DateUtil.getElapsedDateString(sendDate, true));

		if (DateUtil.isMoreThan30Days(sendDate)) {
			((TextView) dialoglayout.findViewById(R.id.comm_msg_dialog_time))
					.setText(DateUtil.formatTime(sendDate));
		} else {
			((TextView) dialoglayout.findViewById(R.id.comm_msg_dialog_time))
					.setText(" ");
		}
		((TextView) dialoglayout.findViewById(R.id.comm_msg_dialog_msg))
				.setText(aMsg.message);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton("OK", null);
		builder.setView(dialoglayout);
		builder.show();
	}

}
