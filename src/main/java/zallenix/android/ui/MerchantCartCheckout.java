/*
 * Shows a cart's subtotal, a zero tax line and a total equal to the subtotal, then opens
 * PassionAccept for payment when the header action is tapped. The merchant and its cached details
 * come from the shared DataCacheEngine, keyed by the merchant id as a string. When the payment
 * screen returns AppSettings.OK_SUMMARY_NEXT, this screen passes the same result to its own caller
 * and closes.
 */
package zallenix.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.MerchantDetailsModel;
import zallenix.android.REST.representations.merchants.MerchantModel;
import zallenix.android.REST.representations.passions.PassionDetailsModel;
import zallenix.android.base.AppSettings;
import zallenix.android.helpers.CartUtil;
import zallenix.android.helpers.CurrencyConverter;
import zallenix.android.helpers.DataCacheEngine;

public class MerchantCartCheckout extends IPhoneHeaderActivity {
	/**
	 * Request code for the PassionAccept launch, checked again in onActivityResult.
	 */
	private static final int ACCEPT_PAYMENT = 1637;
	private CartUtil cart;
	private TextView textAmount;
	private TextView textTax;
	private TextView textTotal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isGlobalVariableExist()) {
			setContentView(R.layout.merchant_cart_checkout);
			// The cache must be connected before getAcceptIntent runs, since it reads merchant,
			// passionDetails and merchantDetails from it.
			mDataCache = DataCacheEngine.connect();

			cart = new CartUtil(this);

			setTitle(R.string.Check_Out_text);
			setActionText(getString(R.string.accept));
			showActionButton();

			setupViews();
			fillData();
		}
	}

	private void fillData() {
		textAmount.setText(CurrencyConverter.CURRENCY_FORMAT.format(cart.getSubTotal()));
		// Tax is always shown as 0.0, so the total equals the subtotal; a subtotal of 12.5 shows
		// as 12.5 in both amount and total.
		textTax.setText(CurrencyConverter.CURRENCY_FORMAT.format(0.0));
		textTotal.setText(CurrencyConverter.CURRENCY_FORMAT.format(cart.getSubTotal()));
	}

	private void setupViews() {
		textAmount = (TextView) findViewById(R.id.textAmount);
		textTax = (TextView) findViewById(R.id.textTax);
		textTotal = (TextView) findViewById(R.id.textTotal);
	}

	@Override
	protected void onActionClicked() {
		// Any exception while building or starting the intent is logged, and the tap has no
		// visible effect.
		try {
			Intent intent = getAcceptIntent(this);

			// The amount is fixed to the cart subtotal and sent with AMOUNT_EDITABLE set to false.
			intent.putExtra("AMOUNT", cart.getSubTotal());
			intent.putExtra("AMOUNT_EDITABLE", false);
			startActivityForResult(intent, ACCEPT_PAYMENT);
		} catch (Exception e) {
			Log.e("MerchantCartCheckout", "Could not open the payment screen", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -995: the cart was cancelled in the payment screen
		if (requestCode == ACCEPT_PAYMENT && resultCode == AppSettings.OK_SUMMARY_NEXT) {
			// Forwarding the same result code lets the screen that opened checkout advance too;
			// any other result leaves this screen open.
			setResult(AppSettings.OK_SUMMARY_NEXT);
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private Intent getAcceptIntent(Context context) {
		// Defaults used when the merchant has no settings: no tip, tax "0.0", and neither CVV nor
		// zip required.
		Boolean _show = false;
		String _tax = "0.0";
		Boolean _cvv = false;
		Boolean _zip = false;

		MerchantModel merchant = mDataCache.merchant;
		if (merchant.getSettings() != null) {
			_show = merchant.getSettings().isAllowTip();
			_tax = merchant.getSettings().taxRate;
			_cvv = merchant.getSettings().isRequiredCCV();
			_zip = merchant.getSettings().isRequiredZip();
		}

		// MerchantID as a decimal string, for example 42 becoming "42", is the key for both caches
		// and the ID extra.
		String id = Integer.toString(merchant.MerchantID);
		PassionDetailsModel details = mDataCache.passionDetails.get(id);
		// When no passion details are cached for this merchant, a new entry holding only its
		// settings is stored, so later lookups of the same id find it.
		if (details == null) {
			details = new PassionDetailsModel();
			details.merchantsettings = merchant.getSettings();
			mDataCache.passionDetails.put(id, details);
		}
		// The accepted payment kinds come from the details the dashboard cached under the same id.
		MerchantDetailsModel accepts = mDataCache.merchantDetails.get(id);

		Intent intent = new Intent(context, PassionAccept.class);
		intent.putExtra("ID", id);
		intent.putExtra("NAME", merchant.Name);
		intent.putExtra("CLIENT_NUMBER", merchant.ClientNumber);
		intent.putExtra("PROCESS_ACC_NUMBER", merchant.ProcessingAccountNumber);
		intent.putExtra("CATEGORY", "merchants");
		intent.putExtra("SHOW_TIP", _show);
		intent.putExtra("TAX_RATE", _tax);
		intent.putExtra("CVV_REQ", _cvv);
		intent.putExtra("ZIP_REQ", _zip);
		intent.putExtra("NON_PROFIT", merchant.isNonProfit());
		// The posting extras are only added when the merchant has settings.
		if (merchant.getSettings() != null) {
			intent.putExtra("POST_FACEBOOK", merchant.getSettings().isFacebook());
			intent.putExtra("POST_TWITTER", merchant.getSettings().isTwitter());
			intent.putExtra("TWITTER_ACCESS_CODE", merchant.getSettings().twitterAccessCode);
			intent.putExtra("TWITTER_ACCESS_SECRET_CODE", merchant.getSettings().twitterAccessSecretCode);
			intent.putExtra("FACEBOOK_ACCESS_CODE", merchant.getSettings().facebookAccessCode);
			intent.putExtra("POST_ACTION_TEXT", merchant.getSettings().postActionText);
			intent.putExtra("POST_AMOUNT", merchant.getSettings().isPostAmount());
			intent.putExtra("POST_NAME", merchant.getSettings().isPostName());
		}
		intent.putExtra("WWW", "");
		intent.putExtra("PROV_ACC_ID", merchant.ProvisionAccountID);
		// Each CAN_ACCEPT flag is copied from the merchant details cached under the same id.
		intent.putExtra("CAN_ACCEPT_AMEX", accepts.CanAcceptAMEX());
		intent.putExtra("CAN_ACCEPT_CASH", accepts.CanAcceptCash());
		intent.putExtra("CAN_ACCEPT_CHECK", accepts.CanAcceptCheck());
		intent.putExtra("CAN_ACCEPT_DISCOVER", accepts.CanAcceptDiscover());
		intent.putExtra("CAN_ACCEPT_MASTERCARD", accepts.CanAcceptMasterCard());
		intent.putExtra("CAN_ACCEPT_VISA", accepts.CanAcceptVISA());
		intent.putExtra("LOGO_URL", merchant.LogoURI);

		return intent;
	}
}
