/*
 * Lets a merchant view and edit account settings: CCV, tip, zip, signature and tax rules, tax
 * rate, and convenience fee. On create, settings come from the cached merchant; if there are none,
 * the panel is hidden and a JSON GET is sent, and its result arrives through onRequestComplete. A
 * 200 parses the settings, a 400 substitutes defaults, and both then build the fields. Save copies
 * the toggles and text fields back into the shared settings object and PUTs it; a 200 stores it on
 * the cached merchant, sets RESULT_OK and finishes.
 */
package zallenix.android.ui.merchant.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.MerchantModel;
import zallenix.android.REST.representations.merchants.MerchantSettingsOption;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.HttpPut;
import zallenix.android.app.webservice.IWebServiceListener;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.IPhoneHeaderActivity;

public class MerchantSettingsAccounts extends IPhoneHeaderActivity {
	/**
	 * Static, so one value is shared by every instance in the process; when the cache holds no
	 * merchant, a value left by an earlier instance is reused and the fetch is skipped.
	 */
	public static MerchantSettingsOption mMerchantSettings = null;
	/**
	 * REST
	 */
	private static final int HTTP_REQ_MERCHANT_SETTINGS = 1432;
	private static final int HTTP_REQ_SAVE_SETTINGS = 1433;

	private HttpGet mHttpGet;
	private HttpPut<MerchantSettingsOption> mHttpPut;

	private MerchantModel mMerchant = null;

	private View layoutRequiredCCV;
	private View layoutAllowTip;
	private View layoutRequiredZip;
	private View layoutRequireSignature;
	private View layoutRequiredTax;
	private View layoutTaxRate;
	private View layoutConvFee;
	private View layoutConvFeeValue;
	private CheckBox chkConvFee;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.merchant_settings_account);

		mDataCache = DataCacheEngine.connect();

		// May be null, in which case loaded settings are not written back to any merchant.
		mMerchant = mDataCache.merchant;

		setTitle(R.string.Account);

		setActionText(getString(R.string.Save_text));
		showActionButton();

		fillMerchantsSettings();
	}

	private void fillMerchantsSettings() {

		if (mMerchant != null) {
			// A merchant with no settings yields null here, which leads to the network fetch
			// below.
			mMerchantSettings = mMerchant.getSettings();
		}

		if (mMerchantSettings == null) {

			// The panel stays hidden until setupFields shows it, so nothing can be edited before
			// settings exist.
			findViewById(R.id.layoutSettings).setVisibility(View.GONE);

			String uri = null;

			try {
				uri = RESTkit.resourceFor("merchant_settings");
			} catch (ResourceNotFoundException e) {
				ZallenixDEBUG.log(e.toString()); // no such resource exposed
			} catch (Exception e) {
				ZallenixDEBUG.log(e.toString());
			}

			
			if (uri != null) {				
				uri += "?as=json";

				mHttpGet = new HttpGet(uri, HTTP_REQ_MERCHANT_SETTINGS, this);
				mHttpGet.setRequiredStatusLine(true);
				mWebService.submit(mHttpGet);
				
				// Every completion branch of onRequestComplete that handles this request dismisses
				// this dialog.
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
			}
		} else {
			setupFields();
		}

	}

	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {
		// The callback's thread is not assumed; posting to mHandler moves the dialog, toast and
		// view work onto the handler's thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {

				if (aStatus == 200) {
					switch (aReqId) {
					// A 200 with any other request id falls to default and leaves the progress
					// dialog showing.
					case HTTP_REQ_MERCHANT_SETTINGS:
						onLoadMerchantSettings();
						break;

					case HTTP_REQ_SAVE_SETTINGS:
						onSaveMerchantSettings();
						break;

					default:
						break;
					}
				} else if (aStatus == 400) { // fall back to default settings
					onLoadDefaultSettings();
				} else {
					mProgressDialog.dismiss();
					showToast(getString(R.string.Network_Error_text));
				}
			}
		});

	}

	protected void onLoadDefaultSettings() {
		// Defaults are stored on the cached merchant too, so the next open finds settings and
		// skips the fetch.
		mMerchantSettings = MerchantSettingsOption.getDefaultSettings();

		if (mMerchant != null) {
			mMerchant.setSettings(mMerchantSettings);
		}

		mProgressDialog.dismiss();

		setupFields();

	}

	protected void onSaveMerchantSettings() {
		mProgressDialog.dismiss();

		if (mDataCache.merchant != null) {
			mDataCache.merchant.setSettings(mMerchantSettings);
		}

		showToast(getString(R.string.Saved_successfully_text));

		// RESULT_OK is only set here, after the server accepted the save.
		setResult(RESULT_OK);
		finish();
	}

	protected void onLoadMerchantSettings() {
		mMerchantSettings = mHttpGet.getDataAsInstance(MerchantSettingsOption.class);

		if (mMerchant != null) {
			mMerchant.setSettings(mMerchantSettings);
		}

		mProgressDialog.dismiss();
		setupFields();
	}

	private void setupFields() {
		findViewById(R.id.layoutSettings).setVisibility(View.VISIBLE);

		layoutRequiredCCV = findViewById(R.id.layoutRequiredCCV);
		layoutAllowTip = findViewById(R.id.layoutAllowTip);
		layoutRequiredZip = findViewById(R.id.layoutRequiredZip);
		layoutRequireSignature = findViewById(R.id.layoutRequiredSignature);
		layoutRequiredTax = findViewById(R.id.layoutRequiredTax);
		layoutTaxRate = findViewById(R.id.layoutTaxRate);
		layoutConvFee = findViewById(R.id.layoutConvFee);
		layoutConvFeeValue = findViewById(R.id.layoutConvFeeValue);
		chkConvFee = (CheckBox) findViewById(R.id.chkConvFee);

		setupOnOff(layoutRequiredTax, mMerchantSettings.isRequiredTax());
		setupInputDouble(layoutTaxRate, getString(R.string.Tax_Rate_text), mMerchantSettings.getTaxRate());
		setupOnOff(layoutRequiredCCV, mMerchantSettings.isRequiredCCV());
		setupOnOff(layoutAllowTip, mMerchantSettings.isAllowTip());
		setupOnOff(layoutRequiredZip, mMerchantSettings.isRequiredZip());
		setupOnOff(layoutRequireSignature, mMerchantSettings.isSignature());

		// In the not-applicable case the checkbox is ticked and the fee toggle is hidden but kept
		// in layout space (INVISIBLE, not GONE); the fee value row is still filled below.
		if (mMerchantSettings.isConvFeeNotApplicable()) {
			chkConvFee.setChecked(true);
			ToggleButton button = (ToggleButton) layoutConvFee.findViewById(R.id.toggleButton);
			button.setVisibility(View.INVISIBLE);
		} else {
			setupOnOff(layoutConvFee, mMerchantSettings.isConvenienceFeeType());
		}

		// Attached after the initial setChecked, so that first change does not fire it. Unticking
		// shows the toggle and resets it to the stored fee type, dropping any earlier tap.
		chkConvFee.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ToggleButton button = (ToggleButton) layoutConvFee.findViewById(R.id.toggleButton);
				if (isChecked) {
					button.setVisibility(View.INVISIBLE);
				} else {
					button.setVisibility(View.VISIBLE);
					setupOnOff(layoutConvFee, mMerchantSettings.isConvenienceFeeType());
				}

			}
		});

		setupInputDouble(layoutConvFeeValue, getString(R.string.conv_fee), mMerchantSettings.getiConvenienceFee());

	}

	/**
	 * Shows the value in the row's textValue; tapping the row opens an edit dialog that writes
	 * back into that same TextView, which getInputDouble later reads.
	 */
	public void setupInputDouble(View view, final String Title, String value) {
		final TextView textValue = (TextView) view.findViewById(R.id.textValue);

		textValue.setText(value);

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The combined flags request a numeric keyboard that also accepts a decimal point.
				showDialog(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, textValue, Title);

			}
		});

	}

	public void showDialog(int inputType, final TextView textValue, String Title) {
		LayoutInflater inflater = getLayoutInflater();
		AlertDialog.Builder builder;

		View view = inflater.inflate(R.layout.settings_text_dialog_layout, null,
				false);

		final EditText editValue = (EditText) view.findViewById(R.id.editValue);
		editValue.setInputType(inputType);
		editValue.setText(textValue.getText());

		builder = new AlertDialog.Builder(this);
		builder.setTitle(Title)
				.setView(view)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// An empty entry keeps the old text; other text is copied as typed, with
						// no parsing.
						if (editValue.getText().length() != 0) {
							textValue.setText(editValue.getText());

						}
					}
				}).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		builder.create().show();
	}

	/**
	 * Tapping anywhere on the row flips the toggle; getOnOff reads the result back on save.
	 */
	public void setupOnOff(View view, boolean value) {

		final ToggleButton button = (ToggleButton) view.findViewById(R.id.toggleButton);
		button.setChecked(value);

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (button.isChecked()) {
					button.setChecked(false);
				} else {
					button.setChecked(true);
				}
			}
		});

	}

	public void setOnOff(View view, boolean isOn) {
		ToggleButton button = (ToggleButton) view.findViewById(R.id.toggleButton);
		button.setChecked(isOn);

	}

	public boolean getOnOff(View view) {
		ToggleButton button = (ToggleButton) view.findViewById(R.id.toggleButton);
		return button.isChecked();
	}

	/**
	 * Returns the text as shown, so an empty field gives "" rather than "0.0"; "0.0" is returned
	 * only if reading the text throws.
	 */
	public String getInputDouble(View view) {
		TextView textValue = (TextView) view.findViewById(R.id.textValue);
		String s = "0.0";
		try {
			s = textValue.getText().toString();
		} catch (Exception e) {
		}

		return s;
	}

	@Override
	protected void onActionClicked() {

		// chkConvFee is only set in setupFields, so Save does nothing while loading or after a
		// failed lookup.
		if (mMerchantSettings == null || chkConvFee == null) {
			return;
		}
		mMerchantSettings.setRequiredCCV(getOnOff(layoutRequiredCCV));
		mMerchantSettings.setAllowTip(getOnOff(layoutAllowTip));
		mMerchantSettings.setRequiredZip(getOnOff(layoutRequiredZip));
		mMerchantSettings.setiSignature(getOnOff(layoutRequireSignature));
		mMerchantSettings.setRequiredTax(getOnOff(layoutRequiredTax));
		mMerchantSettings.setTaxRate(getInputDouble(layoutTaxRate));

		// When ticked, the fee type toggle and fee value field are not read; otherwise both are
		// copied.
		if (chkConvFee.isChecked()) {
			mMerchantSettings.setConvFeeNotApplicable();
		} else {
			mMerchantSettings.setConvenienceFeeType(getOnOff(layoutConvFee));
			mMerchantSettings.setiConvenienceFee(getInputDouble(layoutConvFeeValue));
		}

		saveMerchantSettings();
	}

	private void saveMerchantSettings() {

		mHttpPut = saveMerchantSettings(mMerchantSettings, this);

		// A null result means the resource lookup failed and nothing was sent, so no dialog is
		// shown.
		if (mHttpPut != null) {
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Saving_text), false);
		}
	}

	/**
	 * Static and given its listener, so it needs no activity instance; the listener gets the
	 * completion with HTTP_REQ_SAVE_SETTINGS.
	 */
	public static HttpPut<MerchantSettingsOption> saveMerchantSettings(MerchantSettingsOption merchantSettings,
			IWebServiceListener listener) {
		String uri = null;

		WebServiceEngine mWebService = WebServiceEngine.connect();

		HttpPut<MerchantSettingsOption> mHttpPut;

		try {
			uri = RESTkit.resourceFor("merchant_settings");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString()); // no such resource exposed
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}

		if (uri == null) {
			mHttpPut = null;
		} else {
			uri += "?as=json";
			// The query becomes "?as=json&memberid=" followed by RESTkit's member id, appended
			// after the format flag.
			uri += "&memberid=" + RESTkit.getMemberId();

			mHttpPut = new HttpPut<MerchantSettingsOption>(uri, merchantSettings, MerchantSettingsOption.class,
					HTTP_REQ_SAVE_SETTINGS, listener);

			mWebService.submit(mHttpPut);
		}

		return mHttpPut;
	}
}
