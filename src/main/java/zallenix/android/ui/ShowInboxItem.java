/*
 * Shows one inbox message, taken from the static `message` field, and lets the user answer it when
 * it is a pending payment request or invite. onCreate registers the activity as an inbox observer,
 * sends a read POST when `dirty` is "NO", and then setupMessageType chooses which layout rows to
 * add under `layout`. A pending payment request needs wallet data in the shared DataCacheEngine,
 * so it may first go through loadWallet and onWalletResponse. Each answer is a POST tagged with a
 * request id; onRequestComplete posts the result to `mHandler` and routes it by that id. A "00"
 * response code sets the result for the caller, unregisters the observer and finishes.
 */
package zallenix.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import zallenix.android.R;
import zallenix.android.REST.representations.inbox.InboxMessage;
import zallenix.android.REST.representations.wallet.WalletItem;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import zallenix.android.app.pushnotification.IInboxNotificationListener;
import zallenix.android.app.pushnotification.InboxManager;
import zallenix.android.app.security.SecurityHelper;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.ServerResponse;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.wallet.SelectFromWallet;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class ShowInboxItem extends IPhoneHeaderActivity implements
		IInboxNotificationListener {
	/**
	 * Must be assigned before this activity starts; onIsGlobalVariableExist returns false while it
	 * is null, so onCreate then skips all setup.
	 */
	public static InboxMessage message = null;
	private TextView txNotes;
	private TextView txCardGoto;
	private TextView btnAccept;
	private TextView btnReject;
	public static final String BACK_TITLE = "BackTitle";
	private LinearLayout layout, layoutMessage, layoutPaymentReqMessage;
	/**
	 * Position in mDataCache.wallet of the card used to pay. It starts at the cache's default
	 * index and is replaced by the SelectFromWallet result.
	 */
	int mWalletIndex = 0;
	HttpGet mGetWalletReq = null;
	HttpPost<payRequestPost> mPostReq = null;
	HttpPost<inviteResponsePost> mInviteReq = null;

	/**
	 * SELECT_WALLET is the startActivityForResult code. The HTTP_* values are request ids that
	 * onRequestComplete switches on.
	 */
	static final int SELECT_WALLET = 1221;
	static final int HTTP_REQ_GET_WALLET = 47742;
	static final int HTTP_POST_REQ_PAY_ACCEPT = 47743;
	static final int HTTP_POST_REQ_PAY_REJECT = 47744;
	static final int HTTP_POST_INVITE_ACCEPT = 47745;
	static final int HTTP_POST_INVITE_REJECT = 47746;
	private static final int HTTP_REQ_READ = 47741;

	/**
	 * Empty body posted by setRead; only the URL carries the message id.
	 */
	public class ReadRequest {
	};

	public class payRequestPost implements Serializable {
		public static final long serialVersionUID = 0L;
		@SerializedName("type")
		String mType;

		@SerializedName("note")
		String mNote;

		@SerializedName("walletId")
		String mWalletId;

		@SerializedName("walletAlias")
		String mWalletAlias;

		@SerializedName("amount")
		String mAmount;

		public payRequestPost(String type, String note, String walletId,
				String walletAlias, String amount) {
			mType = type;
			mNote = note;
			mWalletId = walletId;
			mWalletAlias = walletAlias;
			mAmount = amount;
		}

		public payRequestPost(String type, String note, String amount) {
			mType = type;
			mNote = note;
			mAmount = amount;
		}
	}

	/**
	 * JSON body for answering an invite. `accept` is "1" for accept and "0" for reject.
	 */
	public class inviteResponsePost implements Serializable {
		public static final long serialVersionUID = 0L;
		@SerializedName("notes")
		String mNotes;

		@SerializedName("accept")
		String mAccept;

		public inviteResponsePost(String notes, String accept) {
			mNotes = notes;
			mAccept = accept;
		}
	}

	/**
	 * Reply parsed for both payment and invite answers. The handlers read only mResponse's code
	 * and message.
	 */
	public class payReqResponse implements Serializable {
		public static final long serialVersionUID = 0L;
		@SerializedName("ResponseCode")
		String mResponseCode;

		@SerializedName("ResponseMessage")
		String mResponseMessage;

		@SerializedName("response")
		ServerResponse mResponse;

		@SerializedName("id")
		String mId;

		public payReqResponse(ServerResponse response, String ResponseCode,
				String ResponseMessage, String id) {
			mResponse = response;
			mResponseCode = ResponseCode;
			mResponseMessage = ResponseMessage;
			mId = id;
		}
	}

	/**
	 * Chooses between AppSettings.OK_REFRESH_INBOX_LIST and RESULT_OK as the result handed back to
	 * the caller.
	 */
	private boolean mRefreshList = false;

	/**
	 * Order matters: mDataCache must be connected before setupMessageType reads mIsWalletRead, and
	 * setupViews must find `layout` before any setup method adds rows to it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isGlobalVariableExist()) {
			InboxManager.setObserver(this.getLocalClassName(), this);
			mDataCache = DataCacheEngine.connect();
			setTitle(getString(R.string.Message_text) + " "
					+ getString(R.string.Details_text));
			setContentView(R.layout.show_inbox_message_detail_layout);
			if (message.dirty.equalsIgnoreCase("NO")) {
				setRead();
			}
			setupViews();
			setupMessageType();
		}
	}

	@Override
	protected boolean onIsGlobalVariableExist() {
		return super.onIsGlobalVariableExist() && message != null;
	}

	/**
	 * Answered items are recognised by a non-empty date string. For example, a PAYMENT_REQUEST
	 * with empty paymentdate and rejecteddate and mIsWalletRead false goes to loadWallet, which
	 * later reaches setupPaymentRequest through onWalletResponse. Types other than PAYMENT_REQUEST
	 * and INVITE, matched ignoring case, get only the plain details.
	 */
	private void setupMessageType() {
		if (message.inboxtype.equalsIgnoreCase("PAYMENT_REQUEST")) {

			if ((message.paymentdate.length() > 0)
					|| (message.rejecteddate.length() > 0)) {
				setupPaymentAcceptedOrRejected();
			} else {
				// if the wallet has not been read, read it first, otherwise set up the request
				if (mDataCache.mIsWalletRead == false) {
					loadWallet();
				} else {
					setupPaymentRequest();
				}
			}
		} else if (message.inboxtype.equalsIgnoreCase("INVITE")) {

			if ((message.accepteddate.length() > 0)
					|| (message.rejecteddate.length() > 0)) {
				setupInviteAcceptedOrRejected();
			} else {
				setupInviteRequest();
			}
		} else {
			setupMessageDetails();
		}
	}

	/**
	 * A non-empty paymentdate counts as paid. Otherwise the item is treated as rejected and
	 * rejecteddate is shown as its status.
	 */
	private void setupPaymentAcceptedOrRejected() {
		boolean isAccept = false;
		setupMessageDetails();

		// Inflated with attachToRoot false and then added, so the payment rows follow the message
		// detail rows in `layout`.
		layoutPaymentReqMessage = (LinearLayout) getLayoutInflater().inflate(
				R.layout.show_message_payment_accepted_rejected, layout, false);
		layout.addView(layoutPaymentReqMessage);
		if (message.paymentdate.length() > 0) {
			isAccept = true;
		}

		setText(findViewById(R.id.layoutAmount), message.requestAmount);
		if (isAccept) {
			setText(findViewById(R.id.layoutStatus), message.paymentdate);
		} else {
			setText(findViewById(R.id.layoutStatus), message.rejecteddate);
		}

		setText(findViewById(R.id.layoutNotes), message.note);

		TextView caption = (TextView) findViewById(R.id.textCaption);
		caption.setText(isAccept ? R.string.paid : R.string.rejected);
	}

	/**
	 * Same as the payment version, but with the merchant header, and accepteddate decides between
	 * accepted and rejected.
	 */
	private void setupInviteAcceptedOrRejected() {
		boolean isAccept = false;
		setupMessageDetailsWithMerchant();

		LinearLayout layoutInviteMessage = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.show_message_invite_accepted_rejected,
						layout, false);
		layout.addView(layoutInviteMessage);

		if (message.accepteddate.length() > 0) {
			isAccept = true;
		}

		if (isAccept) {
			setText(findViewById(R.id.layoutStatus), message.accepteddate);
		} else {
			setText(findViewById(R.id.layoutStatus), message.rejecteddate);
		}

		setText(findViewById(R.id.layoutNotes), message.note);

		TextView caption = (TextView) findViewById(R.id.textCaption);
		caption.setText(isAccept ? R.string.accepted : R.string.rejected);
	}

	/**
	 * txNotes holds the note text that invitePost reads when either button is pressed.
	 */
	private void setupInviteRequest() {
		setupMessageDetailsWithMerchant();

		LinearLayout layoutInviteMessage = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.show_message_invite_request, layout, false);
		layout.addView(layoutInviteMessage);

		setText(findViewById(R.id.layoutStatus),
				getString(R.string.Pending_text));
		txNotes = (TextView) findViewById(R.id.inviteNotes);
		txNotes.setText(message.note);

		btnAccept = (TextView) findViewById(R.id.btnInviteAccept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invitePost("ACCEPT");
			}
		});

		btnReject = (TextView) findViewById(R.id.btnInviteReject);
		btnReject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invitePost("REJECT");
			}
		});

	}

	/**
	 * Builds the URL as resource + messageId + "?as=json" with no separator, so the resource
	 * string supplies any trailing slash. For example, ".../invite/" and id 42 give
	 * ".../invite/42?as=json". If the lookup fails, it is only logged and nothing is sent.
	 */
	protected void invitePost(String action) {
		String uri = null;
		try {
			uri = RESTkit.resourceFor("invite_req_accept_reject");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (uri != null) {
			uri += message.messageId + "?as=json";

			inviteResponsePost data;

			if (action.equalsIgnoreCase("ACCEPT")) {
				data = new inviteResponsePost(txNotes.getText().toString(), "1");
				mInviteReq = new HttpPost<inviteResponsePost>(uri, data,
						inviteResponsePost.class, HTTP_POST_INVITE_ACCEPT, this);
			} else {
				data = new inviteResponsePost(txNotes.getText().toString(), "0");
				mInviteReq = new HttpPost<inviteResponsePost>(uri, data,
						inviteResponsePost.class, HTTP_POST_INVITE_REJECT, this);
			}

			// The Handler is created here on the UI thread so that onRequestComplete can post back
			// to this thread. The progress dialog is dismissed in the response handlers or on a
			// non-200 status.
			mWebService = WebServiceEngine.connect();
			mHandler = new Handler();
			mWebService.submit(mInviteReq);

			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.Processing_text), false);
		}
	}

	/**
	 * The default card comes from the cache. If fetching it throws, for example because the wallet
	 * list is empty, a toast is shown and finish() is called. finish() does not return from this
	 * method, so the buttons below are still wired.
	 */
	private void setupPaymentRequest() {
		setupMessageDetails();

		layoutPaymentReqMessage = (LinearLayout) getLayoutInflater().inflate(
				R.layout.show_message_payment_request, layout, false);
		layout.addView(layoutPaymentReqMessage);

		setText(findViewById(R.id.layoutAmount), message.requestAmount);

		// SET THE DEFAULT CARD
		mWalletIndex = mDataCache.getWalletDefaultIndex();
		try {
			setText(findViewById(R.id.layoutCard),
					mDataCache.wallet.get(mWalletIndex).name);
		} catch (Exception e) {
			Toast toast = Toast.makeText(this,
					getString(R.string.Add_card_account_first_text),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			finish();

		}

		// Animated by onGotoWallet before the wallet picker opens.
		txCardGoto = (TextView) findViewById(R.id.inbox_pay_goto_wallet);
		txNotes = (TextView) findViewById(R.id.reqPayNotes);
		txNotes.setText(message.note);

		btnAccept = (TextView) findViewById(R.id.btnPayReqAccept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reqPayPost("ACCEPT");
			}
		});

		btnReject = (TextView) findViewById(R.id.btnPayReqReject);
		btnReject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reqPayPost("REJECT");
			}
		});

	}

	private void setupViews() {
		layout = (LinearLayout) findViewById(R.id.layout);
	}

	/**
	 * The three rows come from the show_message_detail layout. Each row is addressed by its row
	 * id, and setText fills its inner textValue.
	 */
	private void setupMessageDetails() {
		layoutMessage = (LinearLayout) getLayoutInflater().inflate(
				R.layout.show_message_detail, layout, false);
		layout.addView(layoutMessage);
		setText(findViewById(R.id.layoutFrom), message.from);
		setText(findViewById(R.id.layoutSend), message.senddate);
		setText(findViewById(R.id.layoutMessage), message.message);
	}

	/**
	 * Variant used for invites. It adds the merchant name and loads the logo into imageLogo,
	 * showing R.drawable.placeholder until the image arrives and caching the image for 120000 ms
	 * (two minutes).
	 */
	private void setupMessageDetailsWithMerchant() {
		layoutMessage = (LinearLayout) getLayoutInflater().inflate(
				R.layout.show_message_detail_with_merchant, layout, false);
		layout.addView(layoutMessage);
		setText(findViewById(R.id.layoutFrom), message.from);
		setText(findViewById(R.id.layoutSend), message.senddate);
		setText(findViewById(R.id.layoutMessage), message.message);

		TextView sent = (TextView) findViewById(R.id.textName);
		sent.setText(message.merchantname);

		ImageView imageLogo = (ImageView) findViewById(R.id.imageLogo);
		UrlImageViewHelper.setUrlDrawable(imageLogo, message.merchantimage,
				R.drawable.placeholder, 120000L);
	}

	/**
	 * Every row layout holds a TextView with the same id textValue, so the search is scoped to the
	 * given row so that rows do not collide.
	 */
	private void setText(View layout, String text) {
		((TextView) layout.findViewById(R.id.textValue)).setText(text);
	}

	/**
	 * URL is resource + "/" + messageId + "?as=json". The listener is null, so no completion
	 * reaches onRequestComplete. The unread count is lowered right after submit, without waiting
	 * for the server.
	 */
	private void setRead() {
		String uri = null;
		try {
			uri = RESTkit.resourceFor("user_inbox_message_read");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (uri != null) {
			uri += "/" + message.messageId + "?as=json";

			mHttpPost = new HttpPost<ReadRequest>(uri, new ReadRequest(),
					ReadRequest.class, HTTP_REQ_READ, null);

			mHttpPost.setRequiredStatusLine(true);
			mWebService.submit(mHttpPost);

			onSuccessfulRead();
		}
	}

	private HttpPost<ReadRequest> mHttpPost;

	/**
	 * Runs the result on `mHandler` so that UI work happens on the thread that created it. Any
	 * status other than 200 dismisses an open dialog and shows a network error. Unknown ids fall
	 * to the empty default.
	 */
	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {

				if (aStatus == HttpURLConnection.HTTP_OK) {
					switch (aReqId) {
					case HTTP_REQ_GET_WALLET:
						onWalletResponse();
						break;

					case HTTP_POST_REQ_PAY_ACCEPT:
						reqPayResponseHandler(HTTP_POST_REQ_PAY_ACCEPT);
						break;

					case HTTP_POST_REQ_PAY_REJECT:
						reqPayResponseHandler(HTTP_POST_REQ_PAY_REJECT);
						break;

					case HTTP_POST_INVITE_ACCEPT:
						reqInviteResponseHandler(HTTP_POST_INVITE_ACCEPT);
						break;

					case HTTP_POST_INVITE_REJECT:
						reqInviteResponseHandler(HTTP_POST_INVITE_REJECT);
						break;

					default: {
						break;
					}
					}
				} else {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					showToast(getString(R.string.Network_Error_text));
				}
			}
		});
	}

	/**
	 * Matches the type with case-sensitive equals, unlike setupMessageType. A type that matches
	 * none of the three leaves all counts unchanged.
	 */
	protected void onSuccessfulRead() {

		// decrease the unread count matching the inbox type of the item
		if (message.inboxtype.equals("INVITE")) {
			InboxManager.updateMessageCount(this, InboxManager.MsgType.INVITATION, false);
		} else if (message.inboxtype.equals("MESSAGE")) {
			InboxManager.updateMessageCount(this, InboxManager.MsgType.INBOX_MSG, false);
		} else if (message.inboxtype.equals("PAYMENT_REQUEST")) {
			InboxManager.updateMessageCount(this, InboxManager.MsgType.PAYMENT_REQUEST,
					false);
		}
	}

	/**
	 * The 300 ms delay lets the click animation play before SelectFromWallet opens with the
	 * current index.
	 */
	public void onGotoWallet(View view) {
		final Intent go = new Intent(this, SelectFromWallet.class);
		go.putExtra("WALLET_INDEX", mWalletIndex);
		txCardGoto.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.image_click));
		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivityForResult(go, SELECT_WALLET);
			}
		}, 300);
		return;
	}

	/**
	 * TIMEOUT logs the user out. RESULT_CANCELED keeps the current card. RESULT_OK reads
	 * WALLET_INDEX, falling back to the current index, and shows that card's name.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == AppSettings.TIMEOUT) {
			super.onLogout();
		} else if (resultCode == Activity.RESULT_CANCELED) {
		} else if (resultCode == Activity.RESULT_OK) {
			// SAVE THE SELECTION
			mWalletIndex = data.getIntExtra("WALLET_INDEX", mWalletIndex);
			setText(findViewById(R.id.layoutCard),
					mDataCache.wallet.get(mWalletIndex).name);
		}
	}

	/**
	 * URL is resource + "/" + memberId + "/wallet?as=json". Member 7, for example, gives
	 * ".../7/wallet?as=json". The completion is routed back as HTTP_REQ_GET_WALLET.
	 */
	private void loadWallet() {
		// Request WALLET Data
		String uri = null;
		try {
			uri = RESTkit.resourceFor("members");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}

		if (uri != null) {
			uri += "/" + Integer.toString(RESTkit.sharedClient().getMemberId())
					+ "/wallet?as=json";

			mGetWalletReq = new HttpGet(uri, HTTP_REQ_GET_WALLET, this);
			mWebService.submit(mGetWalletReq);

			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.Getting_Wallet_Information_text), false);
		}
	}

	/**
	 * The TypeToken carries the generic ArrayList<WalletItem> type, which erasure would otherwise
	 * lose, so the JSON array can be parsed. Setting mIsWalletRead lets later visits skip the
	 * fetch and build the payment view at once.
	 */
	private void onWalletResponse() {
		mProgressDialog.dismiss();
		Type WalletList = new TypeToken<ArrayList<WalletItem>>() {
		}.getType();

		mDataCache.wallet = (ArrayList<WalletItem>) mGetWalletReq
				.getDataAsArrayList(WalletList);

		mDataCache.mIsWalletRead = true;
		ZallenixDEBUG.log("----- OK, WE HAVE WALLET DATA NOW -----");
		setupPaymentRequest();
	}

	/**
	 * URL is resource + messageId + "/clientnumber/" + fromClientNumber + "?as=json". The wallet
	 * id is encrypted with the session key for both actions, so a valid mWalletIndex is needed
	 * even to reject.
	 */
	public void reqPayPost(String action) {

		String uri = null;
		try {
			uri = RESTkit.resourceFor("payment_req_accept_reject");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (uri != null) {
			uri += message.messageId + "/";

			uri += "clientnumber/" + message.fromClientNumber;

			uri += "?as=json";

			final String encryptWalletID;
			encryptWalletID = SecurityHelper.encryptData(RESTkit
					.sharedClient().getSessionKey(), mDataCache.wallet.get(
					mWalletIndex).id);

			payRequestPost data;

			// Accept sends the amount without "$" ("$25.00" becomes "25.00") along with the card
			// id and name. Reject sends requestAmount unchanged and no card.
			if (action.equalsIgnoreCase("ACCEPT")) {
				data = new payRequestPost("payment accepted", txNotes.getText()
						.toString(), encryptWalletID,
						mDataCache.wallet.get(mWalletIndex).name, message.requestAmount.replace("$", ""));
				mPostReq = new HttpPost<payRequestPost>(uri, data,
						payRequestPost.class, HTTP_POST_REQ_PAY_ACCEPT, this);
			} else {
				data = new payRequestPost("payment reject", txNotes.getText()
						.toString(), message.requestAmount);
				mPostReq = new HttpPost<payRequestPost>(uri, data,
						payRequestPost.class, HTTP_POST_REQ_PAY_REJECT, this);
			}

			mWebService = WebServiceEngine.connect();
			mHandler = new Handler();

			mWebService.submit(mPostReq);

			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.Processing_text), false);
		}
	}

	/**
	 * If parsing throws, a network error is shown and the screen stays open. A non-"00" code shows
	 * the server's message and also keeps the screen open, so the user can try again. Only "00"
	 * closes it.
	 */
	public void reqPayResponseHandler(int respFrom) {
		mProgressDialog.dismiss();
		payReqResponse resp = null;
		try {
			resp = mPostReq.getDataAsInstance(payReqResponse.class);

		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
			showToast(getString(R.string.Network_Error_text));
			return;
		}
		if (resp.mResponse.getCode().equalsIgnoreCase("00")) {
			if (respFrom == HTTP_POST_REQ_PAY_ACCEPT)
				Toast.makeText(this, getString(R.string.Payment_Accepted_text),
						Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, getString(R.string.Payment_Rejected_text),
						Toast.LENGTH_SHORT).show();

			if (mRefreshList) {
				setResult(AppSettings.OK_REFRESH_INBOX_LIST);
			} else {
				setResult(Activity.RESULT_OK);
			}
			InboxManager.removeObserver(this.getLocalClassName());
			finish();

		} else {
			Toast.makeText(this, resp.mResponse.getMessage(),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Unregisters the observer and returns the same result codes as a successful answer.
	 */
	@Override
	public void onBackPressed() {
		InboxManager.removeObserver(this.getLocalClassName());
		if (mRefreshList) {
			setResult(AppSettings.OK_REFRESH_INBOX_LIST);
		} else {
			setResult(Activity.RESULT_OK);
		}
		finish();
	}

	/**
	 * Mirrors reqPayResponseHandler but reads the reply from mInviteReq and uses the invite texts.
	 */
	public void reqInviteResponseHandler(int respFrom) {
		mProgressDialog.dismiss();
		payReqResponse resp = null;
		try {
			resp = mInviteReq.getDataAsInstance(payReqResponse.class);

		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
			showToast(getString(R.string.Network_Error_text));
			return;
		}
		if (resp.mResponse.getCode().equalsIgnoreCase("00")) {
			if (respFrom == HTTP_POST_INVITE_ACCEPT)
				Toast.makeText(this, getString(R.string.Invite_Accepted_text),
						Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, getString(R.string.Invite_Rejected_text),
						Toast.LENGTH_SHORT).show();

			if (mRefreshList) {
				setResult(AppSettings.OK_REFRESH_INBOX_LIST);
			} else {
				setResult(Activity.RESULT_OK);
			}
			InboxManager.removeObserver(this.getLocalClassName());
			finish();

		} else {
			Toast.makeText(this, resp.mResponse.getMessage(),
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onInboxSync() {
		// nothing really needed to be done here.
	}

	@Override
	public void onPushNotification(InboxManager.MsgType aType) {
		// we do not need to show a dialog.
	}

}
