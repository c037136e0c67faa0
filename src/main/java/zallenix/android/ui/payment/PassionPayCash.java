/*
 * Records a cash tender against the amount held in the shared customer info and asks the server to
 * authorize a CASH payment for that passion. Keypad input builds the tendered amount in whole
 * units, and setTotalChange shows either the change owed or the amount still due. authorize()
 * posts the customer details from mDataCache to the payments endpoint for that category and
 * passion. On code "00", the returned approval data are stored back into the cache and the
 * Signature screen opens, and its OK_SUMMARY_NEXT result is passed on to the caller.
 */
package zallenix.android.ui.payment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.passions.PassionAuthResponse;
import zallenix.android.REST.representations.passions.PassionCheckAuthModel;
import zallenix.android.app.keypad.KeypadBase;
import zallenix.android.app.keypad.KeypadListener;
import zallenix.android.app.location.LocationEngine;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.CartUtil;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.Signature;

public class PassionPayCash extends Activity implements KeypadBase
{
	KeypadListener keyListener = new KeypadListener();

	EditText mEdit = null;
	/**
	 * Tendered amount as a string of whole units typed on the keypad; "0" means nothing has been
	 * entered.
	 */
	String mTender = new String("0");
	/**
	 * Amount due, parsed from customerInfo.mAmount in onCreate; it stays 0 when that text is not a
	 * number.
	 */
	float mAmount = 0.0f;
	String temp = new String("");

	TextView mChange = null;

	HttpPost<PassionCheckAuthModel> mPostReq = null;

	LocationEngine mLocEngine = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.passion_pay_cash);

		mDataCache = DataCacheEngine.connect();

		keyListener.setObserver(this);

		// Connected once here; fillOutputData reads a location from it when authorizing.
		mLocEngine = LocationEngine.connect(this);

		Button mBtn = (Button)findViewById(R.id.passion_paycash_auth_btn);

		mBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				authorize();
			}
		});

		TextView amount = (TextView)findViewById(R.id.passion_paycash_total_amount);
		// The total shown is the cached text as it is, not the parsed mAmount.
		amount.setText(mDataCache.currSymbol + mDataCache.customerInfo.mAmount);

		try
		{
			mAmount = Float.valueOf(mDataCache.customerInfo.mAmount);
		}
		catch(NumberFormatException nfe)
		{
			ZallenixDEBUG.log("Could not parse " + nfe);
		}

		mEdit = (EditText)findViewById(R.id.passion_paycash_tender);
		mEdit.setText(mDataCache.currSymbol + "0");
		mEdit.setSelection(1);

		mChange = (TextView)findViewById(R.id.passion_paycash_total_change);
	}

	@Override
	public KeypadListener getListener()
	{
		return keyListener;
	}

	/**
	 * Handles each keypad key. Example: starting from "0", the keys 2 then 0 give "2" and then
	 * "20", shown after the currency symbol.
	 */
	@Override
	public void newInput(String aInput)
	{
		if(aInput == "BACK_SPACE")
		{
			int len = mTender.length();
			// Deleting the only digit restores "0" and shows the full amount as still due, in
			// parentheses.
			if(len <= 1)
			{
				mTender = "0";
				mEdit.setText(mDataCache.currSymbol + "0");
				mEdit.setSelection(1);
				mChange.setText("(" + mDataCache.currSymbol + mDataCache.customerInfo.mAmount + ")");
				return;
			}
			temp = mTender.substring(0, len-1);
			mTender = temp;
		}

		else
		{
			// Input stops once six characters are held, and further digits are dropped.
			if(mTender.length() > 5)
			{
				return;
			}
			else if(mTender.length() == 1 && mTender.charAt(0) == '0')
			{
				mTender = aInput;
			}
			else
			{
				mTender = mTender + aInput;
			}
		}

		mEdit.setText(mDataCache.currSymbol + mTender);
		mEdit.setSelection(mTender.length() + 1);

		setTotalChange();
	}

	/**
	 * Compares the tender with the amount due. Example: with 12.50 due, a tender of 20 gives -7.5,
	 * shown as change of 7.50; a tender of 10 gives 2.5, shown as (2.50) still due.
	 */
	private void setTotalChange()
	{
		float tend = 0.0f;
		try
		{
			tend = Float.valueOf(mTender);
		}
		catch (NumberFormatException nfe)
		{
			ZallenixDEBUG.log("Could not parse " + nfe);
		}

		float d = mAmount - tend;

		if(d < 0.0f)
		{
			mChange.setText(mDataCache.currSymbol + String.format("%.2f", (-1.0f) * d));
		}

		else
		{
			mChange.setText("(" + mDataCache.currSymbol + String.format("%.2f", d) + ")");
		}
	}

	/**
	 * The request, web service, handler and progress dialog are set here before submit, and
	 * onRequestComplete reads the request, handler and dialog. If the members resource cannot be
	 * resolved, nothing is sent and no dialog appears.
	 */
	private void authorize()
	{
		// post to webservice

		String serviceUrl = null;
		String url = null;
		try
		{
			serviceUrl = RESTkit.resourceFor("members");
		}
		catch (ResourceNotFoundException e)
		{
			ZallenixDEBUG.log(e.toString());
		}
		catch (Exception e)
		{
			ZallenixDEBUG.log(e.toString());
		}
		if (serviceUrl != null)
		{
			// Resulting shape is base/{member id}/{category}/{passion id}/payments?as=json, with
			// the category and passion id taken from customerInfo.
			url = serviceUrl + "/" + Integer.toString(RESTkit.sharedClient().getMemberId()) + "/"
			    + mDataCache.customerInfo.mCategory + "/" + mDataCache.customerInfo.mPassionID + "/payments?as=json";

			mPostReq = new HttpPost<PassionCheckAuthModel>(url, fillOutputData(), PassionCheckAuthModel.class, this);
			mWebService = WebServiceEngine.connect();
			mHandler = new Handler();
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Authorizing_text), false);
			mWebService.submit(mPostReq);
		}
	}

	private PassionCheckAuthModel fillOutputData()
	{
		String lat = new String("");
		String lon = new String("");

		if(mLocEngine != null)
		{
			Location loc = mLocEngine.getCurrentLocation();
			if(loc != null)
			{
				lat = Double.toString(loc.getLatitude());
				lon = Double.toString(loc.getLongitude());
			}
		}

		String clientNum = "";
		// A client number is sent only for the merchants category; for any other category it is
		// empty.
		if(mDataCache.customerInfo.mCategory.equalsIgnoreCase("merchants"))
		{
			clientNum = RESTkit.getClientNumber();
		}

		// Marks the shared customer info as a cash payment, so later screens that read the cache
		// see CASH.
		mDataCache.customerInfo.mPaymentType = "CASH";

		PassionCheckAuthModel model = new PassionCheckAuthModel(clientNum,
		                                                        mDataCache.customerInfo.mBundleTrackingNumber,
		                                                        mDataCache.customerInfo.address1,
		                                                        mDataCache.customerInfo.postal,
		                                                        mDataCache.customerInfo.mProcessingAccountNumber,
		                                                        "",
		                                                        mDataCache.customerInfo.lastname,
		                                                        "CASH",
		                                                        mDataCache.customerInfo.address2,
		                                                        mDataCache.customerInfo.relationshipInfo,
		                                                        mDataCache.customerInfo.purchaseType,
		                                                        mDataCache.customerInfo.state,
		                                                        lat,
		                                                        mDataCache.customerInfo.relationshipType,
		                                                        mDataCache.customerInfo.firstname,
		                                                        mDataCache.customerInfo.mAmount,
		                                                        mDataCache.customerInfo.country,
		                                                        mDataCache.customerInfo.phone,
		                                                        mDataCache.customerInfo.company,
		                                                        mDataCache.customerInfo.city,
		                                                        mDataCache.customerInfo.mNote,
		                                                        mDataCache.customerInfo.occupation,
		                                                        mDataCache.customerInfo.email,
		                                                        mDataCache.customerInfo.postal,
		                                                        lon,
		                                                        "",
		                                                        mDataCache.customerInfo.purchaseInfo,
		                                                        mDataCache.customerInfo.mTax,
		                                                        mDataCache.customerInfo.mTip,
		                                                        mDataCache.customerInfo.mConvenienceFee);

		// A shopping cart id is attached only when CartUtil returns one.
		String shoppingCartID = new CartUtil(this).getShoppingCartID();
		if(shoppingCartID != null)
		{
			model.shoppingcartid = shoppingCartID;
		}

		return model;
	}

	@Override
	public void onBackPressed()
	{
		this.setResult(RESULT_CANCELED);
		this.finish();
	}

	@Override
	public void onRequestComplete(final int aStatus, int aReqId)
	{
		ZallenixDEBUG.log("-------- PassionPayCash::onRequestComplete() : status =  " + aStatus + " -----");

		// The dialog is dismissed before the status is checked, so it closes for every outcome.
		mProgressDialog.dismiss();

		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(aStatus == 200)
				{
					// On code "00", the processing method, approval code, transaction id and
					// merchant email are saved to customerInfo and mDigits is cleared, then the
					// Signature screen opens with request code 1.
					PassionAuthResponse data = mPostReq.getDataAsInstance(PassionAuthResponse.class);

					if(data.response.getCode().equalsIgnoreCase("00"))
					{
						ZallenixDEBUG.log("--- PAY CASH AUTHENTICATION OK ---");
						mDataCache.customerInfo.mProcessingMethod = data.processingMethod;
						mDataCache.customerInfo.mDigits = "";
						mDataCache.customerInfo.mApprovalCode = data.approvalCode;
						mDataCache.customerInfo.mTransactionIdentifier = data.transactionIdentifier;
						mDataCache.customerInfo.mPaymentMerchantEmail = data.paymentMerchantEmail;
						startActivityForResult(new Intent(PassionPayCash.this, Signature.class), 1);
					}

					else
					{
						showNoteWithOK(getString(R.string.Error_text), data.response.getMessage());
					}
				}

				else
				{
					// A non-200 status shows a network error and keeps the screen open.
					showToast(R.string.Network_Error_text);
				}
			}
		});
	}

	/**
	 * Handle callback from signature
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == AppSettings.TIMEOUT)
		{
			super.onLogout();
		}

		else if(resultCode == RESULT_CANCELED)
		{
			// customer cancelled
		}

		else if(resultCode == AppSettings.OK_SUMMARY_NEXT)
		{
			// The request code is not checked; OK_SUMMARY_NEXT is passed up unchanged so the
			// caller can move on.
			setResult(AppSettings.OK_SUMMARY_NEXT);
			finish();
		}
	}
}
