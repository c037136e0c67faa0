/*
 * Android screen that lists inbox messages of one type, named by the launching intent, in pages of
 * ten fetched over REST, with pull-to-refresh. loadList builds a begin/end range URL and submits
 * an HttpGet. onRequestComplete hands the reply through mHandler to onLoadMessages or
 * onFailedLoadMessageList, which append to or replace Messages and redraw the adapter. Push
 * notifications from InboxManager, and a refresh result from the details screen, reload page 1 in
 * place of the list. The flags isLoadingNext, isPullRefreshing, mRefreshingDueToPush and
 * isReloadPending coordinate overlapping requests and decide which progress indicator gets
 * dismissed.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import zallenix.android.R;
import zallenix.android.REST.representations.inbox.InboxMessage;
import zallenix.android.app.pushnotification.IInboxNotificationListener;
import zallenix.android.app.pushnotification.InboxManager;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class ShowInboxList extends IPhoneHeaderActivity implements
		AdapterView.OnItemClickListener, IInboxNotificationListener {

	private static final int SHOW_MESSAGE = 7521;
	public static final String TITLE = "Title";
	public static final String INVITE = "INVITE";
	/**
	 * Page size, used both for the request range and for deciding whether a "load next" row is
	 * shown.
	 */
	public static final int TOTAL_ITEM_IN_PAGE = 10;
	public static final String LIST = "List";
	public static final String PAYMENT_REQUEST = "PAYMENT_REQUEST";
	public static final String MESSAGE = "MESSAGE";
	public static final String ALL = "";
	/**
	 * Sentinel page for loadList: it bypasses the busy guard and requests everything from 1 up to
	 * the pages already loaded.
	 */
	public static final int REFRESH_PAGE = Integer.MIN_VALUE;
	
	private HttpGet mHttpGet;
	protected static final int HTTP_REQ_MESSAGE_LIST = 8371;
	/**
	 * Count of pages received so far; the next request is always for currentLoadedPage + 1.
	 */
	public int currentLoadedPage = 0;
	/**
	 * Size of the last page received. It starts at -1, which is below TOTAL_ITEM_IN_PAGE, so no
	 * "load next" row appears before the first reply.
	 */
	public int lastLoadedCount = -1;
	/**
	 * True from submitting a request until its reply is handled; while set, loadList ignores
	 * ordinary page requests.
	 */
	private boolean isLoadingNext = false;
	/**
	 * Set when the list restarts while a request is in flight; that reply is dropped and page 1
	 * is requested in its place.
	 */
	private boolean isReloadPending = false;
	public ArrayList<InboxMessage> Messages = new ArrayList<InboxMessage>();
	private MessageItemAdapter adapter;
	private PullToRefreshListView mPullRefreshListView;
	private boolean isPullRefreshing = false;
	private boolean mRefreshingDueToPush = false;
	
	/**
	 * Id and adapter index of an unread message the user opened, kept so it can be marked read
	 * when the details screen returns.
	 */
	private String mMessageId = null;
	private int mMessagePosition = -1;
	/**
	 * Keyed by upper-cased message type; getIcon falls back to the email icon for types not listed
	 * here.
	 */
	private static HashMap<String, Integer> IconMap = new HashMap<String, Integer>();
	static {
		IconMap.put(PAYMENT_REQUEST, R.drawable.pay_request_dollar);
		IconMap.put("EMAIL", R.drawable.email);
		IconMap.put("SMS", R.drawable.sms);
		IconMap.put("FACEBOOK", R.drawable.facebook);
		IconMap.put("TWITTER", R.drawable.twitter);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(isGlobalVariableExist()){
			setContentView(R.layout.show_inbox_message_list_layout);
			setTitle(getIntent().getStringExtra(TITLE));
	
			setupViews();
	
			loadAllMessages();
		}
	}
	
	public class MessageItemAdapter extends BaseAdapter {

		public int getCount() {
			// One extra row is added only when the last page was full. Example: 10 messages with
			// lastLoadedCount 10 gives 11 rows, the last being "load next"; lastLoadedCount 7
			// gives no extra row.
			return Messages.size() + (lastLoadedCount < TOTAL_ITEM_IN_PAGE ? 0 : 1);
		}

		public Object getItem(int position) {
			if (position < Messages.size()) {
				return Messages.get(position);
			} else {
				// A null item marks the trailing "load next" row for getView and onItemClick.
				return null;
			}
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			InboxMessage mi = (InboxMessage) getItem(position);
			View v = convertView;
			if (mi != null) {
				// A recycled view may be the "load next" layout, which lacks layoutMessage, so a
				// message row is inflated in its place.
				if (v == null
						|| (v.findViewById(R.id.layoutMessage) == null)) {
					LayoutInflater inflater = getLayoutInflater();
					v = inflater.inflate(
							R.layout.show_inbox_message_list_item, parent, false);
				}
				((ImageView) v.findViewById(R.id.imageType))
						.setImageResource(getIcon(mi));
				
				// Messages whose dirty flag is "YES" get a faded icon (alpha 92 of 255).
				if(mi.dirty.equalsIgnoreCase("YES"))
					((ImageView) v.findViewById(R.id.imageType)).setAlpha(92);
				else
					((ImageView) v.findViewById(R.id.imageType)).setAlpha(255);
				
				((TextView) v.findViewById(R.id.textName)).setText(mi.from);
				((TextView) v.findViewById(R.id.textDate)).setText(mi.senddate);
			} else { // load next
				v = getLayoutInflater().inflate(R.layout.show_inbox_message_load_next, parent, false);
				((TextView) v.findViewById(R.id.textLoadNext)).setText(getString(R.string.Next_text) + " "
						+ TOTAL_ITEM_IN_PAGE + " messages");
				// Shows the spinner while a page request is in flight; loadList calls
				// notifyDataSetChanged so this row is redrawn.
				if(isLoadingNext)
					v.findViewById(R.id.progress).setVisibility(View.VISIBLE);
				else
					v.findViewById(R.id.progress).setVisibility(View.GONE);
			}

			return v;
		}

	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The list's click position is one higher than the adapter index, so one is subtracted
		// before the lookup.
		InboxMessage mi = (InboxMessage) adapter.getItem(position - 1);
		if (mi == null) {
			loadList(currentLoadedPage + 1);
			adapter.notifyDataSetChanged();
		} else {

			// Only a message with dirty "NO" is remembered; opening any other one clears the
			// remembered id.
			if(mi.dirty.equalsIgnoreCase("NO")){
				mMessageId = mi.messageId;
				mMessagePosition = position -1;
			}
			else{
				mMessageId = null;
				mMessagePosition = -1;
			}
			
			showMessageDetails(mi);
		}
	}

	private void showMessageDetails(InboxMessage message) {
		Intent i = new Intent(this, ShowInboxItem.class);
		i.putExtra("BackTitle", getTitle());
		i.putExtra("LIST_TYPE", getIntent().getStringExtra(TITLE));
		// The message goes to the details screen through a static field rather than through the
		// intent.
		ShowInboxItem.message = message;
		// Push updates are not handled while the details screen is open; onActivityResult and
		// onResume register the observer again.
		InboxManager.removeObserver(this.getLocalClassName());
		startActivityForResult(i, SHOW_MESSAGE);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == SHOW_MESSAGE && resultCode == RESULT_OK) {
			InboxManager.setObserver(this.getLocalClassName(), this);
			// mark the opened message as read
			
			if(mMessageId != null){
				((InboxMessage)adapter.getItem(mMessagePosition)).dirty = "YES";
				// Redraws the row just set to "YES" so its icon fades.
				adapter.notifyDataSetChanged();
				mMessagePosition = -1;
				mMessageId = null;
			}
		}else if(resultCode == AppSettings.TIMEOUT){
			super.onLogout();
		} else if(requestCode == SHOW_MESSAGE && resultCode == AppSettings.OK_REFRESH_INBOX_LIST) {
			InboxManager.setObserver(this.getLocalClassName(), this);
			currentLoadedPage = 0;
			mRefreshingDueToPush = true;
			loadList(currentLoadedPage + 1);
		}
	}

	private void setupViews() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listMessage);
		mPullRefreshListView.setDisableScrollingWhileRefreshing(true);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh(PullToRefreshBase refreshView) {
						isPullRefreshing = true;
						loadAllMessages();
					}
				});

		adapter = new MessageItemAdapter();
		mPullRefreshListView.getRefreshableView().setAdapter(adapter);
		mPullRefreshListView.getRefreshableView().setOnItemClickListener(this);
	}

	/**
	 * Requests one page, or the REFRESH_PAGE range. The reply arrives later through
	 * onRequestComplete.
	 */
	private void loadList(int page) {
		if (!isLoadingNext || page == REFRESH_PAGE) {

			isLoadingNext = true;

			String resource = null;

			// build URL
			try {
				// If the resource lookup fails, resource stays null and no request is sent.
				resource = RESTkit.resourceFor("current.member");
			} catch (ResourceNotFoundException e) {
				ZallenixDEBUG.log(e.toString());
			} catch (Exception e) {
				ZallenixDEBUG.log(e.toString());
			}

			if (resource != null) {
				int begin, end, count = 0;

				if(page != REFRESH_PAGE){
					// Example: page 2 gives begin 11 and end 20.
					begin = (page - 1) * TOTAL_ITEM_IN_PAGE + 1;
					end = (page) * TOTAL_ITEM_IN_PAGE;
				}else{
					begin = 1;
					// Example: with 3 pages loaded, the range is 1 to 30.
					end = (currentLoadedPage) * TOTAL_ITEM_IN_PAGE;
				}
				
				resource += "/begin/" + begin;
				resource += "/end/" + end;
				resource += "/count/" + count;

				String startDate = "";
				String endDate = "";
				String messagetype = getIntent().getStringExtra(LIST);
				resource += "/inbox?as=json&startDate=" + startDate
						+ "&endDate=" + endDate + "&msgtype="
						+ messagetype;

				mHttpGet = new HttpGet(resource, HTTP_REQ_MESSAGE_LIST, this);
				mHttpGet.setRequiredStatusLine(true);

				mWebService.submit(mHttpGet);

				// The blocking dialog appears only for a first-page or whole-range load. A pull
				// refresh relies on the list's own indicator.
				if ((page == 1 || page == REFRESH_PAGE) && !isPullRefreshing){
					if(mRefreshingDueToPush)
						mProgressDialog = ProgressDialog.show(this, null,
								getString(R.string.Refreshing_text), false);
					else
						mProgressDialog = ProgressDialog.show(this, null,
							getString(R.string.Loading_text), false);
				}

				adapter.notifyDataSetChanged();
			}
		} else if (page == 1) {
			// Page 1 was asked for while busy, so the reply in flight is dropped and page 1 is
			// requested again when it arrives.
			isReloadPending = true;
		}

	}

	@Override
	public void onRequestComplete(final int status, final int reqId) {

		// The reply is handled by a Runnable posted to mHandler, which touches the list, the flags
		// and the dialogs.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (reqId == HTTP_REQ_MESSAGE_LIST && isReloadPending) {
					isReloadPending = false;
					isLoadingNext = false;
					// currentLoadedPage was reset by whoever restarted the list, so this requests
					// page 1.
					loadList(currentLoadedPage + 1);
					return;
				}
				if (status == 200) {
					switch (reqId) {

					case HTTP_REQ_MESSAGE_LIST:
						onLoadMessages();
						break;
					}
				} else if (status == 400 || status == 204) {
					switch (reqId) {
					case HTTP_REQ_MESSAGE_LIST:
						onFailedLoadMessageList();
						break;
					}
				} else {
					// Any other status clears every loading flag and stops the pull indicator, so
					// the next request can go out.
					if (!isPullRefreshing)
						mProgressDialog.dismiss();
					isLoadingNext = false;
					mRefreshingDueToPush = false;
					isPullRefreshing = false;
					mPullRefreshListView.onRefreshComplete();
					showToast(getString(R.string.Network_Error_text));
				}
			}
		});
	}

	protected void loadAllMessages() {
		currentLoadedPage = 0;
		Messages = new ArrayList<InboxMessage>();
		loadList(currentLoadedPage + 1);
	}

	protected void onLoadMessages() {

		isLoadingNext = false;
		// Incremented before the empty check, so the reply to a first request is seen with
		// currentLoadedPage equal to 1.
		currentLoadedPage++;

		// The anonymous TypeToken subclass keeps the generic element type for Gson.
		Type listType = new TypeToken<ArrayList<InboxMessage>>() {
		}.getType();

		ArrayList<InboxMessage> NewList = (ArrayList<InboxMessage>) mHttpGet
				.getDataAsArrayList(listType);

		lastLoadedCount = NewList.size();
		
		// An empty first page closes this screen, unless a pull refresh caused it. The result code
		// tells the caller which list turned out empty.
		if (lastLoadedCount == 0 && currentLoadedPage == 1) {
			if(!isPullRefreshing){
				mProgressDialog.dismiss();
				// Used when the title matches none of the three titles below.
				int resultCode = AppSettings.NO_PAYMENT_REQUESTS;
		        String title = getIntent().getStringExtra(TITLE);
				if(title.equalsIgnoreCase(getString(R.string.inbox_all)))
					resultCode = AppSettings.NO_MESSAGES_AT_ALL;
				else if(title.equalsIgnoreCase(getString(R.string.inbox_invites)))
					resultCode = AppSettings.NO_INVITES;
				else if(title.equalsIgnoreCase(getString(R.string.Messages)))
					resultCode = AppSettings.NO_MESSAGES;
				
				setResult(resultCode);
				finish();
	        }
		}
		
		// A push refresh replaces the list with page 1. The remembered unread message, if present
		// in it, is marked read first.
		if (mRefreshingDueToPush) {
			mRefreshingDueToPush = false;
			
			if(mMessageId != null){
				for (InboxMessage msg : NewList) {
					if(msg.messageId.equalsIgnoreCase(mMessageId)){
						msg.dirty = "YES";
						mMessageId = null;
						mMessagePosition = -1;
						break;
					}
				}				
			}
			
			Messages.clear();
			Messages.addAll(NewList);
			adapter.notifyDataSetChanged();
			mProgressDialog.dismiss();
		} else {
			// Ordinary page loads append, so earlier pages stay in place.
			Messages.addAll(NewList);

			if (!isPullRefreshing)
				mProgressDialog.dismiss();
			isPullRefreshing = false;
			mPullRefreshListView.onRefreshComplete();
			adapter.notifyDataSetInvalidated();
		}
		
		
	}

	protected void onFailedLoadMessageList() {
		isLoadingNext = false;
		if (!isPullRefreshing)
			mProgressDialog.dismiss();
		mRefreshingDueToPush = false;
		isPullRefreshing = false;
		mPullRefreshListView.onRefreshComplete();
		Toast.makeText(this, getString(R.string.No_Records_Found_text),
				Toast.LENGTH_LONG).show();
		// If nothing has loaded yet, the list is emptied. Otherwise lastLoadedCount is set to 0,
		// which hides the "load next" row.
		if (currentLoadedPage == 0)
			Messages.clear();
		else
			lastLoadedCount = 0;
		adapter.notifyDataSetInvalidated();
	}

	public int getIcon(InboxMessage mi) {
		Integer r = IconMap.get(mi.type.toUpperCase());
		return r != null ? r.intValue() : R.drawable.email;
	}

	@Override
	public void onInboxSync() {
	}

	@Override
	public void onPushNotification(final InboxManager.MsgType msgType) {
		// Reload the first page when a push arrives for the type shown in this list
		
		mHandler.post(new Runnable() {
			public void run(){
				// Pushes are ignored while the progress dialog is showing.
				if(!mProgressDialog.isShowing()){
					String Title = getIntent().getStringExtra(TITLE);
					// The "all" list reloads on every push type; the other lists reload only for
					// their own type.
					if(Title.equalsIgnoreCase(getString(R.string.inbox_all))){
						currentLoadedPage = 0;
						mRefreshingDueToPush = true;
						loadList(currentLoadedPage + 1);
					}else if(Title.equalsIgnoreCase(getString(R.string.inbox_invites))
							&& msgType == InboxManager.MsgType.INVITATION){
						currentLoadedPage = 0;
						mRefreshingDueToPush = true;
						loadList(currentLoadedPage + 1);
					}else if(Title.equalsIgnoreCase(getString(R.string.Messages))
							&& msgType == InboxManager.MsgType.INBOX_MSG){
						currentLoadedPage = 0;
						mRefreshingDueToPush = true;
						loadList(currentLoadedPage + 1);
					}else if(Title.equalsIgnoreCase(getString(R.string.Payment_Request))
							&& msgType == InboxManager.MsgType.PAYMENT_REQUEST){
						currentLoadedPage = 0;
						mRefreshingDueToPush = true;
						loadList(currentLoadedPage + 1);
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers under the local class name, the same key that removeObserver uses.
		InboxManager.setObserver(this.getLocalClassName(), this);
	}
	
	@Override
	protected void onDestroy() {
		InboxManager.removeObserver(this.getLocalClassName());
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key always finishes with RESULT_CANCELED and consumes the event.
			setResult(RESULT_CANCELED);
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
