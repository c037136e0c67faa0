/*
 * Lets the user give a chosen amount to a passion, identified by the PASSION_ID extra, from a
 * wallet card account. The amount comes either from four preset buttons or from a numeric keypad
 * that this activity observes through its KeypadListener, where digits are entered as cents. Both
 * paths write mAmount and the amount text, and they enable the give button only for amounts above
 * zero. pay() posts the displayed amount, an encrypted wallet id and any current location to the
 * members wallet payment endpoint, and onRequestComplete finishes with RESULT_OK on response code
 * "00". The card can be swapped through SelectFromWallet, whose WALLET_INDEX result updates
 * mWalletIndex.
 */
package zallenix.android.ui.payment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import zallenix.android.R;
import zallenix.android.REST.representations.passions.PassionPaymentModel;
import zallenix.android.REST.representations.passions.PassionPaymentResponse;
import zallenix.android.app.keypad.KeypadBase;
import zallenix.android.app.keypad.KeypadListener;
import zallenix.android.app.location.LocationEngine;
import zallenix.android.app.security.SecurityHelper;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.CurrencyConverter;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.wallet.SelectFromWallet;

public class PassionPay extends Activity implements KeypadBase
{
	/**
	 * Request code used when starting SelectFromWallet; onActivityResult does not check it, so any
	 * RESULT_OK that carries WALLET_INDEX changes the card.
	 */
	static final int SELECT_WALLET = 1;
	LocationEngine mLocEngine;

    /**
     * Receives keypad presses and forwards them to newInput once setObserver(this) runs in
     * onCreate.
     */
    KeypadListener mKeyListener = new KeypadListener();
    /**
     * True while the numeric keypad is shown; the amount field click, the preset buttons and
     * onBackPressed read and clear it to decide whether to show or hide the keypad.
     */
    Boolean mNumPadVisible = false;

    TableLayout mKeypad = null;

    // values to pay passion with
    String mPassionId = null;

    EditText mAmountEdit = null;
    /**
     * Digits typed on the keypad, read as a whole number of cents; empty means zero. The preset
     * buttons do not change it.
     */
    String mAmountString = "";
    /**
     * Amount currently shown; the give button is enabled only when this is above zero.
     */
    float  mAmount = 0;

    TextView mGoto = null;
    Button mGiveBtn = null;
    TextView mCardName = null;

    /**
     * Kept in a field so onRequestComplete can read the response body from the same request.
     */
    HttpPost<PassionPaymentModel> mPostReq = null;

    ProgressDialog mProgressDialog = null;
    private Handler mHandler = null;

    /**
     * Index into mDataCache.wallet of the card used to pay; it starts at the wallet default and
     * can change after SelectFromWallet returns.
     */
    int mWalletIndex = 0;

    /**
     * Held in a field so the delayed runnable in onGotoWallet can start it.
     */
    Intent go = null;

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Without the global state the activity stops here, before any layout or listener is set.
        if (isGlobalVariableExist() == false)
		{
			return;
		}

		setContentView(R.layout.passion_pay);

		mDataCache = DataCacheEngine.connect();

        // label "Goto Wallet" to select an alternate bpay or fsa to pay with
        mGoto = (TextView)findViewById(R.id.passion_pay_goto_wallet);


		mWebService = WebServiceEngine.connect();
		mHandler = new Handler();


        // amount to pay edit text

        mAmountEdit = (EditText)findViewById(R.id.passion_pay_amount_value);
        // Focus changes are only logged; showing the keypad is done by the click listener below.
        mAmountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ZallenixDEBUG.log("----------- AMOUNT EDIT HAS FOCUS--------------");
                } else {
                    ZallenixDEBUG.log("----------- AMOUNT EDIT LOST FOCUS--------------");
                }
            }
        });
        // limit cursor movement ..
        mAmountEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first click while the keypad is hidden starts a fresh entry: the text shows
                // a formatted zero, typed digits are cleared, and the give button stays disabled
                // until newInput sees a non-zero amount.
                if (mNumPadVisible == false) {
                    mNumPadVisible = true;


                    // reset amount on keypad to 0
                    mAmountEdit.setText(CurrencyConverter.CURRENCY_FORMAT.format(0d));
                    mAmountEdit.setSelection(5);

                    mAmountString = "";
                    mAmount = 0;
                    mKeypad.setVisibility(View.VISIBLE);
                    // mGiveBtn is assigned later in onCreate, but this line runs only on a click,
                    // after onCreate has finished.
                    mGiveBtn.setEnabled(false);
                }
                mAmountEdit.setSelected(true);
            }
        });

        // numeric keypad

        mKeypad = (TableLayout)findViewById(R.id.numeric_keypad);
        // The keypad starts hidden; a click on the amount field is what reveals it.
        mKeypad.setVisibility(View.GONE);
        mNumPadVisible = false;


        mKeyListener.setObserver(this);

        // $1 button

        Button oneBtn = (Button)findViewById(R.id.passion_pay_one_btn);
        // Each preset label is the cached currency symbol followed by the preset value.
        oneBtn.setText(mDataCache.currSymbol + "1");
        oneBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Choosing a preset closes an open keypad and replaces the shown amount;
                // mAmountString keeps whatever was typed before and is cleared on the next click
                // of the amount field.
                if (mNumPadVisible == true)
                {
                    mKeypad.setVisibility(View.GONE);
                    mNumPadVisible = false;
                }
                mAmountEdit.setText(CurrencyConverter.CURRENCY_FORMAT.format(1d));
                mAmountEdit.setSelection(5);

                mAmount = 1.0f;
                mGiveBtn.setClickable(true);
                mGiveBtn.setEnabled(true);

                if (mNumPadVisible == true)
                {
                    mKeypad.setVisibility(View.GONE);
                }
            }
        });

        Button fiveBtn = (Button)findViewById(R.id.passion_pay_five_btn);
        fiveBtn.setText(mDataCache.currSymbol + "5");
        fiveBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mNumPadVisible == true)
                {
                    mKeypad.setVisibility(View.GONE);
                    mNumPadVisible = false;
                }
                mAmountEdit.setText(CurrencyConverter.CURRENCY_FORMAT.format(5d));
                mAmount = 5.0f;
                mAmountEdit.setSelection(5);
                mGiveBtn.setClickable(true);
                mGiveBtn.setEnabled(true);
            }
        });

        Button tenBtn = (Button)findViewById(R.id.passion_pay_ten_btn);
        tenBtn.setText(mDataCache.currSymbol + "10");
        tenBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mNumPadVisible == true)
                {
                    mKeypad.setVisibility(View.GONE);
                    mNumPadVisible = false;
                }

                mAmountEdit.setText(CurrencyConverter.CURRENCY_FORMAT.format(10d));
                mAmount = 10.0f;
                mAmountEdit.setSelection(6);
                mGiveBtn.setClickable(true);
                mGiveBtn.setEnabled(true);
            }
        });

        Button twentyBtn = (Button)findViewById(R.id.passion_pay_twenty_btn);
        twentyBtn.setText(mDataCache.currSymbol + "20");
        twentyBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mNumPadVisible == true)
                {
                    mKeypad.setVisibility(View.GONE);
                    mNumPadVisible = false;
                }

                mAmountEdit.setText(CurrencyConverter.CURRENCY_FORMAT.format(20d));
                mAmount = 20.0f;
                mAmountEdit.setSelection(6);
                mGiveBtn.setClickable(true);
                mGiveBtn.setEnabled(true);
            }
        });


        // Pay Passion button

        mGiveBtn = (Button)findViewById(R.id.passion_pay_pay_btn);
        // Tapping give sends the payment; the button is kept disabled while the amount is zero.
        mGiveBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pay();
            }
        });

        // PassioN information

        TextView passionName = (TextView)findViewById(R.id.passion_pay_name);
        // The passion name and id come from the extras of the intent that started this screen.
        passionName.setText(getIntent().getStringExtra("PASSION_NAME"));

        mCardName = (TextView)findViewById(R.id.passion_pay_card_name);
        mPassionId = getIntent().getStringExtra("PASSION_ID");

        mWalletIndex = mDataCache.getWalletDefaultIndex();
        // If the wallet has no entry at the default index, the lookup throws; the screen then
        // shows a toast and closes.
        try {
        mCardName.setText(mDataCache.wallet.get(mWalletIndex).name);
        } catch (Exception e) {
            // user has NO card accounts
            showToast(R.string.Add_card_account_first_text);
            finish();
        }

        // Initial state is a zero amount with the give button disabled, so nothing can be paid
        // until a preset or keypad amount is chosen.
        mAmountEdit.setText(CurrencyConverter.CURRENCY_FORMAT.format(0d));
        mAmountEdit.setSelection(5);
        mAmountEdit.setSelected(true);
        mAmount = 0f;
        mGiveBtn.setClickable(false);
        mGiveBtn.setEnabled(false);

        // twitter - facebook setup
        setupSocialPostFields();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open keypad; only a second back, with the keypad hidden, closes the
        // screen with RESULT_CANCELED.
        if (mNumPadVisible == true) {
            mNumPadVisible = false;
            mKeypad.setVisibility(View.GONE);
        } else {
            this.setResult(RESULT_CANCELED);
            this.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // user is logging out
        if (resultCode == AppSettings.TIMEOUT)
        {
            // A TIMEOUT result from a child screen logs the user out.
            super.onLogout();
        }
        else if (resultCode == RESULT_CANCELED)
        {
            // user chose not to pay
        }
        else if (resultCode == RESULT_OK)
        {
            // Keeps the current index if the result carries no WALLET_INDEX, then shows the chosen
            // card name.
            mWalletIndex = data.getIntExtra("WALLET_INDEX", mWalletIndex);
            mCardName.setText(mDataCache.wallet.get(mWalletIndex).name);
        }
    }


    /**
     * Builds the payment and submits it asynchronously; the outcome arrives in onRequestComplete.
     * If the members resource cannot be resolved, the failure is only logged and nothing is sent
     * or shown.
     */
    void pay()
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
			// Example: a resource base and member id 42 give base/42/walletpayment?as=json.
			url = serviceUrl + "/" + Integer.toString(RESTkit.sharedClient().getMemberId()) + "/walletpayment?as=json";

            String lat = new String("");
            String lon = new String("");

            // Location is optional; latitude and longitude stay empty strings when there is no
            // engine or no current fix.
            mLocEngine = LocationEngine.connect(this);
            if (mLocEngine != null)
            {
                Location loc = mLocEngine.getCurrentLocation();
                if (loc != null)
                {
                    lat = Double.toString(loc.getLatitude());
                    lon = Double.toString(loc.getLongitude());
                }
            }

            // The total sent is the amount text minus its first character, so it follows the
            // formatted display rather than mAmount.
            String total = mAmountEdit.getText().toString().substring(1);

            // The wallet entry id is encrypted with the current session key before it is placed in
            // the request.
            String idEncrypted = SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(),
                                                            mDataCache.wallet.get(mWalletIndex).id);


            PassionPaymentModel out = new PassionPaymentModel("pay",
                                                              idEncrypted,
                                                              lon,
                                                              lat,
                                                              total,
                                                              mPassionId);

            mPostReq = new HttpPost<PassionPaymentModel>(url, out, PassionPaymentModel.class, this);
			mWebService.submit(mPostReq);

			// Every branch of onRequestComplete dismisses this dialog.
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Processing_text), false);
		}

    }

    @Override
    public void onRequestComplete(final int aStatus, int aReqId) {
        ZallenixDEBUG.log("-------- PassionPay::onRequestComplete() status =  " + aStatus + " -----" );

        // The result is posted to the handler created in onCreate, so dismissing the dialog,
        // showing toasts and finishing run on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Code "00" means success: the social toggles are checked and the screen returns
                // RESULT_OK. Any other code shows the server's message and keeps the screen open
                // for another try.
                if (aStatus == 200) {
                    PassionPaymentResponse data = mPostReq.getDataAsInstance(PassionPaymentResponse.class);

                    if (data.response.getCode().equalsIgnoreCase("00")) {
                        ZallenixDEBUG.log("--- PASSION PAY OK ---");

                        // social share
                        postSocial();

                        mProgressDialog.dismiss();

                        setResult(RESULT_OK);
                        finish();

                    } else {
                        // show error
                        mProgressDialog.dismiss();
                        showToast(data.response.getMessage());
                    }

                } else {
                    mProgressDialog.dismiss();
                    // A non-200 status shows a generic network error, and the response body is not
                    // read.
                    showToast(R.string.Network_Error_text);
                }
            }
        });
    }

    @Override
    public KeypadListener getListener()
    {
        return mKeyListener;
    }

    /**
     * Receives each keypad key. Digits are appended to mAmountString as cents, so typing 1, 2, 5
     * gives "125" and shows 1.25; BACK_SPACE drops the last digit.
     */
    @Override
    public void newInput(String keystring)
    {
        // ignore a leading zero
        if (!mAmountString.isEmpty() || !"0".equals(keystring))
        {
            // A digit is accepted only while at most seven are held, so at most eight digits are
            // kept, which keeps parseInt within int range; backspace is always allowed.
            if (mAmountString.length () <= 7 || "BACK_SPACE".equals(keystring))
            {
                if ("BACK_SPACE".equals(keystring))
                {
                    int len = mAmountString.length();
                    // Removing the last remaining digit resets the amount to zero and disables the
                    // give button.
                    if (len <= 1)
                    {
                        mAmountString = new String("");
                        mAmount = 0f;
                        String s = CurrencyConverter.CURRENCY_FORMAT.format(mAmount);
                        mAmountEdit.setText(s);
                        mAmountEdit.setSelection (s.length());

                        if (mAmount > 0) {
                            mGiveBtn.setEnabled(true);
                        } else {
                            mGiveBtn.setEnabled(false);
                        }

                        return;
                    }
                    String temp = mAmountString.substring(0, len-1);
                    mAmountString = new String(temp);
                }

                else
                {
                    mAmountString += keystring;
                }

                String s;
                // Example: "1250" parses to 1250 and dividing by 100 gives 12.50.
                int i = Integer.parseInt(mAmountString);

                // digits are entered in cents
                mAmount = i;
                mAmount /= 100.0F;

                s = CurrencyConverter.CURRENCY_FORMAT.format(mAmount);
                mAmountEdit.setText(s);
                mAmountEdit.setSelection (s.length());

                if (mAmount > 0) {
                    mGiveBtn.setClickable(true);
                    mGiveBtn.setEnabled(true);
                } else {
                    mGiveBtn.setEnabled(false);
                }
            }
        }
    }

    /**
     * Plays the click animation on the wallet label and, 300 ms later, opens SelectFromWallet with
     * the current index; the chosen index comes back through onActivityResult.
     */
    public void onGotoWallet(View view)
    {
        go = new Intent(this, SelectFromWallet.class);
        go.putExtra("WALLET_INDEX", mWalletIndex);
        mGoto.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivityForResult(go, SELECT_WALLET);
            }
        }, 300);
    }

    // ------------------------------------------------
    //  social posting to twitter and facebook
    // ------------------------------------------------
    View layoutFacebook, layoutTwitter;

    /**
     * Each toggle starts from the user's publish setting, so a setting other than "1" leaves that
     * row switched off and disabled.
     */
    private void setupSocialPostFields()
    {
        // twitter and facebook toggles follow the Settings screen
        layoutFacebook = findViewById(R.id.layoutFacebook);
        layoutTwitter = findViewById(R.id.layoutTwitter);

        setupOnOff(layoutFacebook, RESTkit.getUserSettings().publishFacebook.equals("1"), null);
        setupOnOff(layoutTwitter, RESTkit.getUserSettings().publishTwitter.equals("1"), null);
    }

    /**
     * When value is true, tapping anywhere in the row flips the toggle; when it is false, both the
     * toggle and the row are disabled and no row listener is set. The given listener is attached
     * to the toggle in both cases.
     */
    public void setupOnOff(View view, boolean value, CompoundButton.OnCheckedChangeListener listener)
    {
        final ToggleButton button = (ToggleButton)view.findViewById(R.id.toggleButton);
        button.setChecked(value);
        button.setOnCheckedChangeListener(listener);

        if (value == false) {
            button.setEnabled(false);
            view.setEnabled(false);
        } else {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (button.isChecked() == true) {
                        button.setChecked(false);
                    } else {
                        button.setChecked(true);
                    }
                }
            });
        }
    }

    /**
     * Reads the current state of the toggle inside the given row.
     */
    public boolean getOnOff(View view)
    {
        ToggleButton button = (ToggleButton)view.findViewById(R.id.toggleButton);
        return button.isChecked();
    }

    /**
     * Runs after a successful payment and relies on setupSocialPostFields having set layoutTwitter
     * in onCreate.
     */
    void postSocial()
    {
        // checks the twitter toggle and settings; nothing is posted yet
        if (getOnOff(layoutTwitter)) {
            if (RESTkit.getUserSettings().publishTwitter.equals("1")) {
                if (RESTkit.getUserSettings().publishAmountToTwitter.equals("1")) {

                } else if (RESTkit.getUserSettings().tweetToTwiter.equals("1")) {

                }
            }
        }
    }
}
