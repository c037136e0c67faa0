/*
 * Shows a paged list of payment requests from the inbox service, ten per page, with
 * pull-to-refresh and a trailing "next 10 messages" row. loadList builds a range URL and sends one
 * request at a time, guarded by isLoadingNext. onRequestComplete posts the outcome to mHandler and
 * routes a 200 to onLoadMessages, which appends the page, and a 400 or 204 to
 * onFailedLoadMessageList. loadAllMessages restarts from page one; if a request is still in
 * flight, it sets isReloadPending so that reply is dropped and page one is asked for instead.
 * MessageItemAdapter reads Messages and lastLoadedCount to decide whether the load-next row
 * appears.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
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
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class MerchantNetworkPaymentRequestHistory extends IPhoneHeaderActivity
		implements AdapterView.OnItemClickListener {

	public static final String TITLE = "Payment Request";
	public static final String PAYMENT_REQUEST = "PAYMENT_REQUEST";
	private MessageItemAdapter adapter;
	/**
	 * Number of pages appended so far; it is 0 before the first reply and after each restart.
	 */
	public int currentLoadedPage = 0;
	/**
	 * True while a list request is out. loadList starts no new page while it is set, except
	 * REFRESH_PAGE.
	 */
	private boolean isLoadingNext = false;
	/** Set when the list restarts while a request is in flight; that reply is then dropped. */
	private boolean isReloadPending = false;
	/**
	 * Size of the last page received, or -1 before any. The adapter shows the load-next row only
	 * when it is at least TOTAL_ITEM_IN_PAGE, so -1 hides the row at the start.
	 */
	public int lastLoadedCount = -1;
	private HttpGet mHttpGet;
	public ArrayList<InboxMessage> Messages = new ArrayList<InboxMessage>();
	private static final int SHOW_RECEIPT = 7521;
	/**
	 * Sentinel page number that asks loadList to fetch everything loaded so far in one range;
	 * Integer.MIN_VALUE can't clash with a real page number.
	 */
	public static final int REFRESH_PAGE = Integer.MIN_VALUE;
	public static final int TOTAL_ITEM_IN_PAGE = 10;
	protected static final int HTTP_REQ_MESSAGE_LIST = 8371;
	public static final String LIST = "List";
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * True while the pull gesture drives a load; the progress dialog is then neither shown nor
	 * dismissed.
	 */
	private boolean isPullRefreshing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isGlobalVariableExist()) {
			setContentView(R.layout.show_inbox_message_list_layout);
			setTitle("Payment Request");
			this.setupViews();
			this.loadAllMessages();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is taken one lower before the lookup. A null item is the trailing load-next
		// row, so the tap fetches the next page instead of opening a message.
		InboxMessage message = (InboxMessage) adapter
				.getItem(position - 1);
		if (message == null) {
			this.loadList(currentLoadedPage + 1);
			adapter.notifyDataSetChanged();
		} else
			showMessageDetails(message);
	}

	private void showMessageDetails(InboxMessage message) {
		// A paymentdate longer than one character marks an accepted request, the same test the
		// adapter uses, and opens the receipt screen; any other message shows its note in a
		// dialog.
		if (message.paymentdate.length() > 1) {
			Intent intent = new Intent(this,
					MerchantPaymentReqHistoryReceiptActivity.class);
			// The receipt screen reads the message from its static field, so the field is set
			// before the start.
			MerchantPaymentReqHistoryReceiptActivity.message = message;			
			this.startActivityForResult(intent,
					MerchantNetworkPaymentRequestHistory.SHOW_RECEIPT);
		} else {
			this.showNoteWithOK(message.from,
					message.senddate + "\n\n" + message.note);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Coming back from the receipt with RESULT_OK reloads the list from page one.
		if(requestCode == MerchantNetworkPaymentRequestHistory.SHOW_RECEIPT && resultCode == RESULT_OK){
			this.loadAllMessages();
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
						// The flag is set before the load so that loadList shows no progress
						// dialog for a pull.
						loadAllMessages();
					}
				});
		adapter = new MessageItemAdapter();
		mPullRefreshListView.getRefreshableView().setAdapter(adapter);
		mPullRefreshListView.getRefreshableView().setOnItemClickListener(this);
	}

	private void loadList(int page) {
		// Example: while page 2 is loading, a tap on the load-next row asks for page 3 and is
		// ignored, because isLoadingNext is still true.
		if (!isLoadingNext
				|| page == MerchantNetworkPaymentRequestHistory.REFRESH_PAGE) {
			isLoadingNext = true;
			String url = null;
			try {
				url = RESTkit.resourceFor("merchant_payment_req_history");
			} catch (ResourceNotFoundException e) {
				ZallenixDEBUG.log(e.toString());
			} catch (Exception e) {
				ZallenixDEBUG.log(e.toString());
			}

			if (url != null) {
				int startFrom = 0, total = 0;
				if (page != MerchantNetworkPaymentRequestHistory.REFRESH_PAGE) {
					// Example: page 3 gives startFrom (3 - 1) * 10 + 1 = 21 and total 21 + 10 - 1
					// = 30, so items 21 to 30.
					startFrom = ((page - 1) * MerchantNetworkPaymentRequestHistory.TOTAL_ITEM_IN_PAGE) + 1;
					total = startFrom
							+ MerchantNetworkPaymentRequestHistory.TOTAL_ITEM_IN_PAGE - 1;
				} else {
					// A refresh asks for items 1 to 10 * currentLoadedPage; for example, with 3
					// pages loaded that is 1 to 30.
					startFrom = 1;
					total = MerchantNetworkPaymentRequestHistory.TOTAL_ITEM_IN_PAGE
							* currentLoadedPage;
				}

				url = url + "/" + "begin" + "/" + startFrom;
				url = url + "/" + "end" + "/" + total;
				int offset = 0;
				url = url + "/" + "count" + "/" + offset;
				// memberid is sent empty, and msgtype limits the reply to payment requests.
				url = url + "/inbox?as=json&memberid=&msgtype="
						+ MerchantNetworkPaymentRequestHistory.PAYMENT_REQUEST;

				mHttpGet = new HttpGet(url, HTTP_REQ_MESSAGE_LIST, this);
				mHttpGet.setRequiredStatusLine(true);
				mWebService.submit(mHttpGet);
				// The dialog appears only for the first page or a refresh, and not during a pull.
				// Later pages show the spinner in the load-next row instead.
				if ((page == 1 || page == MerchantNetworkPaymentRequestHistory.REFRESH_PAGE)
						&& !this.isPullRefreshing)
					mProgressDialog = ProgressDialog.show(this, null,
							"Loading...", false);
				// Redraws the list so that the load-next row picks up isLoadingNext and shows its
				// spinner.
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// A restart happened while this request was out, so its reply is ignored whatever
				// its status. The flags are cleared and page one is requested, since
				// loadAllMessages reset currentLoadedPage to 0.
				if (aReqId == HTTP_REQ_MESSAGE_LIST && isReloadPending) {
					isReloadPending = false;
					isLoadingNext = false;
					loadList(currentLoadedPage + 1);
					return;
				}
				if (aStatus == 200) {
					switch (aReqId) {
					case HTTP_REQ_MESSAGE_LIST:
						MerchantNetworkPaymentRequestHistory.this.onLoadMessages();
						break;

					default:
						break;
					// end of inner switch
					}
				} else if (aStatus == 400
						|| aStatus == 204) {
					switch (aReqId) {
					case HTTP_REQ_MESSAGE_LIST:
						MerchantNetworkPaymentRequestHistory.this
								.onFailedLoadMessageList();
						break;

					default:
						break;
					}

				} else {
					// For any other status the flags are reset and the pull indicator is stopped,
					// so a later load or pull can start again.
					if (!MerchantNetworkPaymentRequestHistory.this.isPullRefreshing)
						MerchantNetworkPaymentRequestHistory.this.mProgressDialog
								.dismiss();
					MerchantNetworkPaymentRequestHistory.this.isPullRefreshing = false;
					MerchantNetworkPaymentRequestHistory.this.isLoadingNext = false;
					mPullRefreshListView.onRefreshComplete();
					adapter.notifyDataSetChanged();
					MerchantNetworkPaymentRequestHistory.this
							.showToast("--- Networking error ----");
				}
			}
		});
	}

	protected void loadAllMessages() {
		this.currentLoadedPage = 0;
		// A new list replaces the old one; the adapter reads the Messages field on each call, so
		// it sees the empty list at once.
		this.Messages = new ArrayList<InboxMessage>();
		// Example: a pull while page 2 is loading sets the pending flag, and the loadList(1) below
		// returns without sending because isLoadingNext is still true.
		if (isLoadingNext)
			isReloadPending = true;
		this.loadList(currentLoadedPage + 1);
	}

	protected void onLoadMessages() {
		isLoadingNext = false;
		// The page counter is raised before parsing, so a refresh afterwards covers this page too.
		currentLoadedPage++;
		Type list = new TypeToken<ArrayList<InboxMessage>>() {
		}.getType();
		ArrayList<InboxMessage> NewList = (ArrayList) this.mHttpGet
				.getDataAsArrayList(list);
		// A page shorter than ten ends paging. For example, a 7-item page makes lastLoadedCount 7,
		// which is below 10 and hides the load-next row.
		lastLoadedCount = NewList.size();
		Messages.addAll(NewList);
		if (!this.isPullRefreshing)
			mProgressDialog.dismiss();
		this.isPullRefreshing = false;
		mPullRefreshListView.onRefreshComplete();
		adapter.notifyDataSetInvalidated();
	}

	protected void onFailedLoadMessageList() {
		isLoadingNext = false;
		if (!this.isPullRefreshing)
			mProgressDialog.dismiss();
		this.isPullRefreshing = false;
		mPullRefreshListView.onRefreshComplete();
		// A failed first page empties the list; a failed later page keeps the loaded pages and
		// ends paging.
		Toast.makeText(this, "No Records Found", Toast.LENGTH_LONG).show();
		if (currentLoadedPage == 0)
			this.Messages.clear();
		else
			lastLoadedCount = 0;
		adapter.notifyDataSetInvalidated();
	}

	public class MessageItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Example: 20 messages with a last page of 10 give 21 rows, the last being the
			// load-next row; after a 7-item page, 27 messages give 27 rows.
			return Messages.size()
					+ ((lastLoadedCount < TOTAL_ITEM_IN_PAGE) ? 0 : 1);
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end of Messages return null, which getView and onItemClick take
			// as the load-next row.
			return (position < Messages.size()) ? Messages.get(position)
					: null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;
			InboxMessage message = (InboxMessage) getItem(position);
			if (message != null) {
				// Both message rows and load-next rows come from this method, so a recycled view
				// is reused only if it holds layoutMessage, that is, if it is a message row.
				if (convertView != null
						&& convertView.findViewById(R.id.layoutMessage) != null)
					view = convertView;
				else
					view = getLayoutInflater().inflate(
							R.layout.merchant_pay_req_history_list_item, parent,
							false);

				((ImageView) view.findViewById(R.id.imageType))
						.setImageResource(R.drawable.pending_pay_req);
				// A message with dirty set to YES gets a dimmed icon (alpha 92 of 255); any other
				// gets a fully opaque icon.
				if (message.dirty.equalsIgnoreCase("YES"))
					((ImageView) view.findViewById(R.id.imageType))
							.setAlpha(92);
				else
					((ImageView) view.findViewById(R.id.imageType))
							.setAlpha(255);
				((TextView) view.findViewById(R.id.textName))
						.setText(message.from);
				((TextView) view.findViewById(R.id.textDate))
						.setText(message.senddate);
				String status = "Pending";
				
				// The first date longer than one character decides the status: paymentdate gives
				// Accepted and rejecteddate gives Rejected. Otherwise the status stays Pending
				// with the pending icon set above.
				if(message.paymentdate.length()>1){
					status = "Accepted";
					((ImageView) view.findViewById(R.id.imageType))
					.setImageResource(R.drawable.accepted_pay_req);
				}
				else if(message.rejecteddate.length()>1){
					status = "Rejected";
					((ImageView) view.findViewById(R.id.imageType))
					.setImageResource(R.drawable.declined_pay_req);
				}
				
				((TextView) view.findViewById(R.id.textStatus))
				.setText(status);
				((TextView) view.findViewById(R.id.textPayment))
				.setText(message.requestAmount);

			} else {
				// The load-next row is inflated fresh each time and shows its spinner while
				// isLoadingNext is true.
				view = getLayoutInflater().inflate(
						R.layout.show_inbox_message_load_next, parent, false);
				((TextView) view.findViewById(R.id.textLoadNext))
						.setText("next 10 messages");
				if (isLoadingNext)
					view.findViewById(R.id.progress).setVisibility(
							View.VISIBLE);
				else
					view.findViewById(R.id.progress).setVisibility(View.GONE);
			}
			return view;
		}
	}
}
