/*
 * Shows one merchant transaction and lets the user open its receipt or, when the transaction
 * allows it, void or refund it. The transaction is looked up in the shared data cache by the ID
 * passed in the launching intent. onCreate then lets setupViews fill the labels, and setupViews
 * calls setupMenu to wire the bottom menu. Void and refund each build a URI under the
 * "merchant_transaction_history" resource, submit a POST tagged with a request ID and show a
 * progress dialog. onRequestComplete routes the result to the UI thread by that ID. A successful
 * void or refund drops the item from the cache, sets RESULT_OK and finishes.
 */
package zallenix.android.ui.merchant;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;

import zallenix.android.R;
import zallenix.android.REST.representations.transaction.TransactionItem;
import zallenix.android.app.webservice.ZallenixRestTask;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.CurrencyConverter;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.IPhoneHeaderActivity;
import zallenix.android.ui.TransactionReceiptActivity;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public class TransactionDetailsActivity extends IPhoneHeaderActivity {

	private TextView textMerchantName;
	private TextView textAmount;
	private ImageView imageTransactionType;
	private TextView textFrom;
	private TextView textDate;
	private TextView textTime;
	private TextView textNotes;
	private TextView textAuthorizedBy;
	
	/** data to populate views*/
	private TransactionItem mTransaction;
	/**
	 * Read from the "MERCHANT_ID" extra, 0 when absent, and sent in both the void and refund
	 * request bodies.
	 */
	private int mMerchantID;

	/**
	 * Stays null unless setupMenu finds the transaction voidable or refundable; the show and hide
	 * methods are only wired to buttons in that case.
	 */
	private View mMenu = null;
	private Button mButtonCancel;
	private ImageButton mButtonAction;
	private Button mButtonVoid;
	private Button mButtonRefund;
	
	/**
	 * Both formats render the same transaction date, one as month/day/two-digit year and one as
	 * 12-hour time with an AM/PM marker.
	 */
	public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy");
	public final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm a");

	/**
	 * Static, so it is built once by loadIconMap and shared by every instance of this activity.
	 */
	private static HashMap<String,Integer> IconMap;
	
	private HttpPost<VoidTransactionRequest> mHttpVoidPost;
	private ZallenixRestTask mHttpRefundPost;
	
	/**
	 * Passed with each POST and handed back to onRequestComplete, which uses it to tell a void
	 * result from a refund result.
	 */
	private static final int HTTP_REQ_VOID_TRANSACTION = 412;
	private static final int HTTP_REQ_REFUND_TRANSACTION = 413;
	/**
	 * Request code for the receipt screen started from onActionClicked.
	 */
	private static final int SHOW_RECEIPT = 657;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// call load icon map if it not been initialized.
		if(IconMap == null ){
			loadIconMap();
		}
		setContentView(R.layout.transaction_details_layout);
		setTitle(R.string.Transaction_text);

		mMerchantID = getIntent().getIntExtra("MERCHANT_ID", 0);		
		mDataCache = DataCacheEngine.connect();
		// Every later method reads mTransaction directly, so the cache must already hold an entry
		// for the "TRANS_ID" extra when this screen opens.
		mTransaction = mDataCache.mTransactionDetails.get(getIntent().getStringExtra("TRANS_ID"));
		
		/** disable receipts for Reversal and Refund*/
		if( ! mTransaction.notes.equalsIgnoreCase("REFUND") && !mTransaction.notes.equalsIgnoreCase("REVERSAL")){
			// The header action button serves as the receipt button and is handled in
			// onActionClicked. The check ignores case, so "refund" or "Reversal" also hide it.
			setActionText(getString(R.string.Receipt_text));
			showActionButton();
		}
		setupViews();
	}

	@Override 
	protected boolean onIsGlobalVariableExist(){
		return super.onIsGlobalVariableExist();
	}
	
	private void loadIconMap(){
		IconMap = new HashMap<String,Integer>();
		IconMap.put("VISA", R.drawable.visanew);
		IconMap.put("CHECK", R.drawable.checknew);
		IconMap.put("CASH", R.drawable.cashnew);
		IconMap.put("MASTERCARD", R.drawable.mastercardnew);
		IconMap.put("AMEX", R.drawable.amexnew);
		IconMap.put("CREDITCARD", R.drawable.credit_card);
		IconMap.put("DISCOVER",R.drawable.discovernew);
	}
	
	/**
	 * Populate all textViews and imageViews with data
	 */
	private void setupViews(){
		textMerchantName = (TextView)findViewById(R.id.textMerchantName);
		imageTransactionType = (ImageView)findViewById(R.id.imageTransactionType);
		textAmount = (TextView)findViewById(R.id.textAmount);
		textFrom = (TextView)findViewById(R.id.textFrom);
		textDate = (TextView)findViewById(R.id.textDate);
		textTime = (TextView)findViewById(R.id.textTime);
		textNotes = (TextView)findViewById(R.id.textNotes);
		textAuthorizedBy = (TextView)findViewById(R.id.textAuthorizedBy);
		
		textMerchantName.setText(getIntent().getStringExtra("MERCHANT_NAME"));
		// The lookup is case-sensitive on paymenttype. A type that is not in the map leaves the
		// image view as the layout defines it.
		Integer icon = IconMap.get(mTransaction.paymenttype);
		if( icon != null)
			imageTransactionType.setImageResource(icon);
		// The amount is formatted from its absolute value, and negatives are then wrapped in
		// parentheses. For example, -12.5 is formatted as 12.5 and shown inside "(" and ")".
		String Amount = CurrencyConverter.CURRENCY_FORMAT.format(Math.abs(mTransaction.getAmount()));
		if( mTransaction.getAmount() < 0 ){
			Amount = "("+Amount+")";
		}
		// Black is set first, so the amount turns red only when the notes exactly equal one of
		// MerchantHistoryActivity.RED_COLOR_AMOUNT_NOTES. The first match ends the loop.
		textAmount.setTextColor(getResources().getColor(R.color.black_amount_color));
		for (String Notes : MerchantHistoryActivity.RED_COLOR_AMOUNT_NOTES) {
			if(mTransaction.notes.equals(Notes)){
				textAmount.setTextColor(getResources().getColor(R.color.red_amount_color));
				break;
			}
		}
		textAmount.setText(Amount);
		textFrom.setText(mTransaction.payee);
		textDate.setText(DATE_FORMAT.format(mTransaction.getTransactionDate()));
		textTime.setText(TIME_FORMAT.format(mTransaction.getTransactionDate()));
		textNotes.setText(mTransaction.notes);
		textAuthorizedBy.setText(mTransaction.createdbyuser);
		
		setupMenu();
	}	
	
	protected void refundTransaction() {
		String uri = null;
		try {
			// If the base resource cannot be resolved, the error is only logged, uri stays null,
			// and nothing is sent or shown.
			uri = RESTkit.resourceFor("merchant_transaction_history");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (uri != null) {
			// The payment ID and the amount both go into the path, and the body repeats them along
			// with the member and merchant IDs.
			uri += "/payments/" + mTransaction.getPaymentID() + "/amount/"+mTransaction.amount+"/refund";
			uri += "?as=json";		
			RefundTransactionRequest request = new RefundTransactionRequest(RESTkit.getMemberId(),mTransaction.getPaymentID(),mTransaction.amount,mMerchantID);
			mHttpRefundPost = new HttpPost<RefundTransactionRequest>(uri, request, RefundTransactionRequest.class, HTTP_REQ_REFUND_TRANSACTION, this);
			mWebService.submit(mHttpRefundPost);
			// The progress dialog is dismissed in onRequestComplete's error branch or in the
			// success handlers.
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Posting_text), false);
		}
	}
	
	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {
		// The callback's work is posted to mHandler so that dialogs and toasts are created on the
		// UI thread.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// Only status 200 counts as success; any other status dismisses the progress
				// dialog and shows the network error toast.
				if (aStatus==200) {
					switch (aReqId)
					{
					case HTTP_REQ_VOID_TRANSACTION:
						onVoidTransaction();
						break;
					case HTTP_REQ_REFUND_TRANSACTION:
						onRefundTransaction();
						break;
					}
				} else {
					mProgressDialog.dismiss();
					showToast(getString(R.string.Network_Error_text));
				}
				
			}
		});
	}

	/**
	 * Nothing changes until the user presses OK. Then the cached item is removed by its
	 * transactionIdentifier, and RESULT_OK is returned to the activity that started this one
	 * before it closes.
	 */
	protected void onRefundTransaction() {
		mProgressDialog.dismiss();
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.Transaction_text)
		.setMessage(R.string.Transaction_Refund_Successful_text )
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDataCache.mTransactionDetails.remove(mTransaction.transactionIdentifier);
				setResult(RESULT_OK);
				finish();
			}
		}).create().show();
	}
	
	/**
	 * Same flow as onRefundTransaction, showing the void success message instead.
	 */
	protected void onVoidTransaction() {
		mProgressDialog.dismiss();
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.Transaction_text)
		.setMessage(R.string.Transaction_Void_Successful_text)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDataCache.mTransactionDetails.remove(mTransaction.transactionIdentifier);
				setResult(RESULT_OK);
				finish();
			}
		}).create().show();
	}

	/**
	 * Built like refundTransaction, but the path ends at "/void" and neither the path nor the body
	 * carries an amount.
	 */
	protected void voidTransaction() {
		String uri = null;
		try {
			uri = RESTkit.resourceFor("merchant_transaction_history");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (uri != null) {
			uri += "/payments/" + mTransaction.getPaymentID() + "/void";
			uri += "?as=json";		
			VoidTransactionRequest request = new VoidTransactionRequest(RESTkit.getMemberId(),mTransaction.getPaymentID(),mMerchantID);
			mHttpVoidPost = new HttpPost<VoidTransactionRequest>(uri, request, VoidTransactionRequest.class, HTTP_REQ_VOID_TRANSACTION, this);
			mWebService.submit(mHttpVoidPost);
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Posting_text), false);
		}
	}
	
	/**
	 * Serialized using the SerializedName keys. ResponseCode and ResponseMessage keep their
	 * initial values and are sent along with the three IDs.
	 */
	public class VoidTransactionRequest {
		@SerializedName("ResponseCode")
		public String ResponseCode = "00";
		@SerializedName("ResponseMessage")
		public String ResponseMessage = "";
		@SerializedName("memberID")
		public int memberID;
		@SerializedName("paymentID")
		public String paymentID;
		@SerializedName("merchantID")
		public int merchantID;
		
		public VoidTransactionRequest(int memberID, String paymentID,int merchantID) {
			this.memberID = memberID;
			this.paymentID = paymentID;
			this.merchantID = merchantID;
		}
	}
	
	/**
	 * Same shape as VoidTransactionRequest plus the amount string, taken unchanged from the
	 * transaction.
	 */
	public class RefundTransactionRequest {
		@SerializedName("ResponseCode")
		public String ResponseCode = "00";
		@SerializedName("ResponseMessage")
		public String ResponseMessage = "";
		@SerializedName("memberID")
		public int memberID;
		@SerializedName("paymentID")
		public String paymentID;
		@SerializedName("amount")
		public String amount;
		@SerializedName("merchantID")
		public int merchantID;
		
		public RefundTransactionRequest(int memberID, String paymentID, String amount, int merchantID) {
			this.memberID = memberID;
			this.paymentID = paymentID;
			this.amount = amount;
			this.merchantID = merchantID;
		}
	}

	/**
	 * Called only from listeners that setupMenu registers after assigning mMenu.
	 */
	public void showBottomMenu() {
		mMenu.setVisibility(View.VISIBLE);
	}
	
	public void hideBottomMenu() {
		mMenu.setVisibility(View.GONE);
	}

	/**
	 * The receipt screen gets the transaction through a static field set just before launch, not
	 * through an intent extra.
	 */
	@Override
	protected void onActionClicked() {
		super.onActionClicked();
		
		Intent intent = new Intent(this,TransactionReceiptActivity.class);
		intent.putExtra("isImageReciept", false);
		TransactionReceiptActivity.transaction = mTransaction;
		startActivityForResult(intent,SHOW_RECEIPT);

	}
	
	/**
	 * The action button and the menu appear when either flag is true. The void and refund buttons
	 * each become visible only for their own flag, so a transaction may offer one action or both.
	 */
	private void setupMenu() {
		boolean isVoidable = mTransaction.isVoidable();
		if (isVoidable) ZallenixDEBUG.log("TransactionDetails::setupMenu() :: isVoidable=TRUE");
		boolean isRefundable = mTransaction.isRefundable();
		if (isRefundable) ZallenixDEBUG.log("TransactionDetails::setupMenu() :: isRefundable=TRUE");
		if (isVoidable || isRefundable) {
			ZallenixDEBUG.log("TransactionDetails::setupMenu() :: show action btn");
			mMenu = findViewById(R.id.transaction_details_menu);
			findViewById(R.id.layoutActionButton).setVisibility(View.VISIBLE);
			mButtonCancel = (Button)findViewById(R.id.buttonCancel);
			mButtonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideBottomMenu();
				}
			});
			mButtonAction = (ImageButton)findViewById(R.id.buttonAction);
			mButtonAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showBottomMenu();
				}
			});
		}
		
		if (isVoidable) {
			ZallenixDEBUG.log("TransactionDetails::setupMenu() :: show void");
			mButtonVoid = (Button)findViewById(R.id.buttonVoid);
			mButtonVoid.setVisibility(View.VISIBLE);
			mButtonVoid.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The menu hides right after the request is submitted. The outcome arrives
					// later through onRequestComplete.
					voidTransaction();
					hideBottomMenu();
				}
			});
		}
		if (isRefundable) {
			ZallenixDEBUG.log("TransactionDetails::setupMenu() :: show refund");
			mButtonRefund = (Button)findViewById(R.id.buttonRefund);
			mButtonRefund.setVisibility(View.VISIBLE);
			mButtonRefund.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// As with void, the progress dialog from refundTransaction stays up until
					// onRequestComplete handles the response.
					refundTransaction();
					hideBottomMenu();
				}
			});
		}
	}


}
