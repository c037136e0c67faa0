/*
 * Collects a payment amount for a passion or merchant through an on-screen numeric keypad. Tax,
 * tip, convenience fee and total are kept in step with every key press. newInput routes each key
 * to the amount or the tip according to mSumFocused, and each setter recomputes the derived
 * values, enabling the Other button only for a nonzero total. A card swipe reaching onCardData is
 * checked against the accepted brands, confirmed in a dialog and posted by authorize, and
 * onRequestComplete reads the reply and opens the signature screen. The shared
 * mDataCache.customerInfo object carries every value to the follow-on activities, and
 * onActivityResult routes their results back.
 */
package zallenix.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.MerchantSwipeCardAuthModel;
import zallenix.android.REST.representations.passions.CustomerInfoModel;
import zallenix.android.REST.representations.passions.PassionAuthResponse;
import zallenix.android.REST.representations.passions.PassionCardAuthModel;
import zallenix.android.app.cardswipe.CardSwipe;
import zallenix.android.app.cardswipe.CardSwipeListener;
import zallenix.android.app.cardswipe.CardSwipeService;
import zallenix.android.app.keypad.KeypadBase;
import zallenix.android.app.keypad.KeypadListener;
import zallenix.android.app.location.LocationEngine;
import zallenix.android.app.security.SecurityHelper;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.CartUtil;
import zallenix.android.helpers.CurrencyConverter;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.FacebookGraph;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.payment.PassionPayCard;
import zallenix.android.ui.payment.PassionPayCash;
import zallenix.android.ui.payment.PassionPayCheck;
import zallenix.android.ui.wallet.Card;
import zallenix.twitter.TwitterApi;

import java.text.DecimalFormat;

/**
 * Payment flow for swiping at merchants/passions
 */
public class PassionAccept extends Activity implements KeypadBase, CardSwipeListener {
    
    /**
     * Request codes for startActivityForResult. onActivityResult tests only SELECT_PAYMENT_METHOD
     * by request code and routes every other result by its result code. ADD_CUSTOMER_INFO is used
     * both for the customer info screen and for the signature screen.
     */
    static final int ADD_CUSTOMER_INFO = 1;
    static final int SELECT_PAYMENT_METHOD = 2;
    static final int PAY_BY_CARD = 3;
    static final int PAY_BY_CHECK = 4;
    static final int PAY_BY_CASH = 5;
    
    /**
     * Keys for intent extras that onCreate reads, and for the bundle that postSocialOnMerchant
     * reads when it builds and sends the social post text.
     */
    public static final String POST_ACTION_TEXT = "POST_ACTION_TEXT";
    public static final String PAYEE = "PAYEE";
    public static final String NON_PROFIT = "NON_PROFIT";
    public static final String POST_AMOUNT = "POST_AMOUNT";
    public static final String AMOUNT = "AMOUNT";
    public static final String POST_NAME = "POST_NAME";
    public static final String POST_TWITTER = "POST_TWITTER";
    public static final String POST_FACEBOOK = "POST_FACEBOOK";

    /**
     * Access tokens read from the post bundle and handed to the Twitter and Facebook calls in
     * postSocialOnMerchant.
     */
    public static final String TWITTER_ACCESS_CODE = "TWITTER_ACCESS_CODE";
    public static final String TWITTER_ACCESS_SECRET_CODE = "TWITTER_ACCESS_SECRET_CODE";
    public static final String FACEBOOK_ACCESS_CODE = "FACEBOOK_ACCESS_CODE";
    
    /**
     * The CATEGORY value is compared with PASSIONS and MERCHANTS. It picks the request model in
     * authorize, the source of the name and logo, and whether postSocial posts at all, and it also
     * forms one segment of the payment URI.
     */
    public static final String CATEGORY = "CATEGORY";
    public static final String PASSIONS = "passions";
    public static final String MERCHANTS = "merchants";
    public static final String TAX_RATE = "TAX_RATE";
    public static final String CLIENT_NUMBER = "CLIENT_NUMBER";
    public static final String PROCESS_ACC_NUMBER = "PROCESS_ACC_NUMBER";
    public static final String CAN_ACCEPT_VISA = "CAN_ACCEPT_VISA";
    public static final String CAN_ACCEPT_DISCOVER = "CAN_ACCEPT_DISCOVER";
    public static final String CAN_ACCEPT_MASTERCARD = "CAN_ACCEPT_MASTERCARD";
    public static final String CAN_ACCEPT_AMEX = "CAN_ACCEPT_AMEX";
    public static final String CAN_ACCEPT_CASH = "CAN_ACCEPT_CASH";
    public static final String CAN_ACCEPT_CHECK = "CAN_ACCEPT_CHECK";
    
    /**
     * NAME ends the social post text and, for merchants, becomes the stored passion name. ZIP_REQ
     * and CVV_REQ are copied into the customer info, and ID selects the cached passion details.
     */
    public static final String NAME = "NAME";
    public static final String LOGO_URL = "LOGO_URL";
    public static final String LINK = "WWW";
    public static final String ZIP_REQ = "ZIP_REQ";
    public static final String CVV_REQ = "CVV_REQ";
    public static final String ID = "ID";

    /**
     * AMOUNT_EDITABLE false locks a pre-filled amount, and SHOW_TIP false hides the tip row. Both
     * default to true when the extra is absent.
     */
    public static final String AMOUNT_EDITABLE = "AMOUNT_EDITABLE";
    public static final String SHOW_TIP = "SHOW_TIP";
    
    /**
     * Replaced in onCreate by the CATEGORY extra, then compared case-insensitively with PASSIONS
     * wherever the flow splits.
     */
    String mCategory = "";

    /**
     * Card brands accepted, taken from intent extras in onCreate with a default of false.
     * isCardTypeAccepted returns null for a swiped brand whose flag is false.
     */
    private boolean mAcceptVisa;
    private boolean mAcceptMasterCard;
    private boolean mAcceptDiscover;
    private boolean mAcceptAmex;

    /**
     * Keypad relay. onCreate makes this activity its observer and getListener hands it out, which
     * is how key presses reach newInput.
     */
    KeypadListener keyListener = new KeypadListener();

    EditText mSumEdit = null;
    /**
     * True while the amount field receives keypad input, false while the tip field does. newInput,
     * the reset buttons and Previous all branch on it.
     */
    boolean mSumFocused = true;
    /**
     * Digits typed for the amount, read as whole cents, so "1250" means 12.50. An empty string
     * means zero.
     */
    String mSumString = "";
    /**
     * Amount in currency units: mSumString divided by 100, or the AMOUNT extra when one is passed
     * in.
     */
    double mSum = 0;
    
    Button mResetSum = null;
    
    TextView mTaxView = null;
    double mTax = 0;
    /**
     * A fraction, not a percent. onCreate divides the TAX_RATE extra by 100, so "8" becomes 0.08.
     */
    float mTaxRate = 0;
    
    String mPassionId = null;

    EditText mTipEdit = null;
    /**
     * Digits typed for the tip, read as cents just like mSumString. mTip holds that value divided
     * by 100.
     */
    String mTipString = "";
    double mTip = 0;
    TextView mTipText = null;
    Button mResetTip = null;
    
    TextView mTotalView = null;
    
    Button mNextBtn = null;
    Button mPrevBtn = null;
    
    TableLayout mKeypad = null;

    TableRow mNoteEdit = null;
    TableRow mNoteLabel = null;
    /**
     * True while the note rows are shown and the keypad hidden. The amount and tip focus listeners
     * use it to decide whether to swap the keypad back in.
     */
    Boolean mNoteVisible = false;
    EditText mNoteEditor = null;
    String mNote = "";
    
    InputMethodManager mIm = null;
    
    ViewGroup mNavButtons = null;
    /**
     * Whether the Next/Previous button bar is shown. Done hides the bar and clears this flag, and
     * the amount and tip focus listeners show the bar again when it is false.
     */
    Boolean mNavVisible = true;

    Button mOtherBtn = null;
    Button mDoneBtn = null;

    /**
     * From the SHOW_TIP extra. It decides whether tip listeners are attached and where Next and
     * Previous move the focus.
     */
    Boolean mShowTip;

    ImageButton mCustomerInfoBtn = null;

    ImageView mDeviceIcon = null;
    ViewGroup mProgressAnim = null;

    /**
     * Only one of these is created per authorization, chosen by category. onRequestComplete parses
     * the passion request when it is non-null and the merchant request otherwise.
     */
    HttpPost<PassionCardAuthModel> mPostPassionReq = null;
    HttpPost<MerchantSwipeCardAuthModel> mPostMerchantReq = null;
 
    /**
     * Fields of the last swipe that passed isCardTypeAccepted. They are kept for the confirmation
     * dialog, the request models and the customer info written after approval.
     */
    String mCardNum = "";
    String mCardHolder = "";
    String mExpYear = "";
    String mExpMonth = "";
    /**
     * Raw swipe data. The request models receive it only after SecurityHelper.encryptData with the
     * session key.
     */
    String mRawData = "";

    TextView mConvFeeLabel = null;
    TextView mConvFeeVal = null;
    /**
     * Fee added into the total. It is either the fixed value from merchant settings, or mSum times
     * mConvFeeRate recomputed on every amount change.
     */
    double mConvFee = 0;
    /**
     * Fraction for a percentage fee. A setting of "3" becomes 0.03, so an amount of 10.00 yields a
     * fee of 0.30.
     */
    float mConvFeeRate = 0;

    LocationEngine mLocEngine;
    
    /**
     * mShowConvFee is true only when merchant settings carry a fee. mIsConvFeeFixed separates a
     * type of "fixed" (in any letter case) from a percentage fee.
     */
    boolean mShowConvFee;
    boolean mIsConvFeeFixed;
    
    /**
     * Read by newInput, which drops every key while the amount field has focus and the amount is
     * locked.
     */
    private boolean mSumEditable = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passion_accept);
        // Registers for keypad input and swipe device state before the views are set up. onDestroy
        // removes the device state listener again.
        keyListener.setObserver(this);
        CardSwipe.addDeviceStateListener(this);
        mDataCache = DataCacheEngine.connect();
        // Each visit starts a fresh CustomerInfoModel. Later steps write into this shared object,
        // while back press and timeout clear it.
        mDataCache.customerInfo = new CustomerInfoModel();
        mWebService = WebServiceEngine.connect();
        // Created in onCreate, so it posts to the main thread. Swipe and web service callbacks use
        // it to touch views.
        mHandler = new Handler();
        
        mCategory = getIntent().getStringExtra(CATEGORY);
        mPassionId = getIntent().getStringExtra(ID);
        mShowTip = getIntent().getBooleanExtra(SHOW_TIP, true);
        mCustomerInfoBtn = (ImageButton) findViewById(R.id.passion_accept_customerinfo_btn);
        mCustomerInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(PassionAccept.this, R.anim.image_click));
                // Customer details are entered in a separate activity, and its result returns
                // through onActivityResult.
                startActivityForResult(new Intent(PassionAccept.this, AddCustomerInfo.class), ADD_CUSTOMER_INFO);
            }                
        });
 
        mDoneBtn = (Button) findViewById(R.id.passion_accept_done_btn);
        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(PassionAccept.this, R.anim.image_click));
                // Switches from amount entry to note entry. The keypad, soft keyboard and button
                // bar go away, and the note rows appear.
                mKeypad.setVisibility(View.GONE);
                mIm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                mNavButtons.setVisibility(View.GONE);
                mNavVisible = false;
                mNoteVisible = true;
                mNoteEdit.setVisibility(View.VISIBLE);
                mNoteLabel.setVisibility(View.VISIBLE);
            }
        });
        
        mSumFocused = true;
        mSumEdit = (EditText) findViewById(R.id.passion_accept_sum_edit);
        // Entering the amount field makes it the keypad target and puts the cursor at the end. It
        // enables Next but not Previous, because the amount is the first field, and brings the
        // keypad back if the note editor was showing. The views used here are assigned further
        // down in onCreate.
        mSumEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Show keypad, hide note editor, show oth & next
                    mSumFocused = true;
                    mSumEdit.setSelection(mSumEdit.getText().toString().length());
                    mSumEdit.setSelected(true);
                    mResetTip.setClickable(true);
                    mResetSum.setClickable(true);
                    
                    if (!mNavVisible)
                        mNavButtons.setVisibility(View.VISIBLE);
                    mNextBtn.setClickable(true);
                    mNextBtn.setEnabled(true);
                    mPrevBtn.setEnabled(false);
                    mPrevBtn.setClickable(false);
                    
                    if (mNoteVisible) {                 
                        mNoteVisible = false;
                        mNoteEdit.setVisibility(View.GONE);
                        mNoteLabel.setVisibility(View.GONE);
                        mKeypad.setVisibility(View.VISIBLE);
                    }
                }
                else
                    mSumEdit.setSelected(false);
            }
        });

        mTaxView = (TextView) findViewById(R.id.passion_accept_tax);
        mConvFeeLabel = (TextView) findViewById(R.id.passion_accept_convenience_fee_label);
        mConvFeeVal = (TextView) findViewById(R.id.passion_accept_convenience_fee_val);
        // Without cached details and merchant settings for this ID the fee cannot be priced, so
        // the screen closes. The return skips all remaining setup.
        if ((mDataCache.passionDetails == null)
                || (mDataCache.passionDetails.get(mPassionId) == null)
                || (mDataCache.passionDetails.get(mPassionId).merchantsettings == null)) {
            finish();
            return;
        }
        if (mDataCache.passionDetails.get(mPassionId).merchantsettings.iConvenienceFee != null) {
            mShowConvFee = true;
            mConvFeeLabel.setText("+ " + getString(R.string.Convenience_Fee_text));
            // A fixed fee is parsed once and displayed as is. A value that fails to parse falls
            // back to a fee of 0.
            if ("fixed".equalsIgnoreCase(mDataCache.passionDetails.get(mPassionId).merchantsettings.iConvenienceFeeType)) {
                mIsConvFeeFixed = true;
                try {
                    mConvFee = Float.valueOf(mDataCache.passionDetails.get(mPassionId).merchantsettings.iConvenienceFee);
                } catch (Exception nfe) {
                    ZallenixDEBUG.log("Could not parse: " + nfe.toString());
                    mConvFee = 0;
                }
                mConvFeeVal.setText(CurrencyConverter.CURRENCY_FORMAT.format(mConvFee));
            }
            else {
                mIsConvFeeFixed = false;
                try {
                    // A percentage fee is stored as a fraction, and zero or negative values are
                    // left undivided. The fee shows 0.00 because the amount starts at zero, and a
                    // parse failure leaves the rate at 0.
                    mConvFeeRate = Float.valueOf(mDataCache.passionDetails.get(mPassionId).merchantsettings.iConvenienceFee);
                    if (mConvFeeRate > 0)
                        mConvFeeRate /= 100;
                } catch (Exception e) {
                    ZallenixDEBUG.log(e.toString());
                }
                mConvFeeVal.setText(CurrencyConverter.CURRENCY_FORMAT.format(0.00));
            }
        }
        else {
            // No fee is configured, so the fee row is hidden and mConvFee stays 0 in every total.
            mShowConvFee = false;
            ((TableRow) findViewById(R.id.passion_accept_convenience_fee_row)).setVisibility(View.GONE);
        }
        mTipEdit = (EditText) findViewById(R.id.passion_accept_tip_edit);
        
        mTotalView = (TextView) findViewById(R.id.passion_accept_total);
        
        mOtherBtn = (Button) findViewById(R.id.passion_accept_other_btn);
        mOtherBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.startAnimation(AnimationUtils.loadAnimation(PassionAccept.this, R.anim.image_click));
                // The payment method chooser receives all of this screen's extras. Its choice
                // comes back as the PAY extra in onActivityResult.
                Intent intent = new Intent(PassionAccept.this, PassionPaymentMethod.class);
                intent.putExtras(getIntent());
                startActivityForResult(intent, SELECT_PAYMENT_METHOD);
            }
        });

        mNoteEditor = (EditText) findViewById(R.id.passion_note_editor);
        // An Enter key-up in the note closes the soft keyboard and is consumed, so Enter adds no
        // line. All other keys pass through unhandled.
        mNoteEditor.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                // If the event is a key-up event on the "enter" button
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    ret = true;
                    mIm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return ret;
            }
        });
        mNoteEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Note focus hides the keypad and enables only Previous. It also makes the amount,
                // tip and reset controls unclickable and clears their selection, so no field looks
                // like the keypad target. Losing focus restores the keypad and hides the note
                // rows.
                if (hasFocus) {
                    // Hide keypad, show note editor, show previous & Done
                    mNoteVisible = true;
                    mKeypad.setVisibility(View.GONE);
                    mNoteEdit.setVisibility(View.VISIBLE);
                    mNoteLabel.setVisibility(View.VISIBLE);
                    mPrevBtn.setClickable(true);
                    mPrevBtn.setEnabled(true);
                    mNextBtn.setClickable(false);
                    mNextBtn.setEnabled(false);
                    mResetTip.setClickable(false);
                    mResetSum.setClickable(false);
                    mSumEdit.setClickable(false);
                    mTipEdit.setClickable(false);
                    mTipEdit.setSelected(false);
                    mSumEdit.setSelected(false);
                    mIm.showSoftInput(mNoteEditor, InputMethodManager.SHOW_FORCED);
                }
                else {
                    // hide note editor, show keypad again
                    mIm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    mNoteEdit.setVisibility(View.GONE);
                    mNoteEdit.setFocusable(true);
                    mNoteLabel.setVisibility(View.GONE);
                    mKeypad.setVisibility(View.VISIBLE);
                    mNoteVisible = false;
                }
            }
        });
        // Keeps mNote equal to the editor text after every edit, ready to be copied into the
        // customer info.
        mNoteEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                mNote = s.toString();
            }
        });
        
        mResetTip = (Button) findViewById(R.id.passion_accept_tipreset_btn);
        // With tips off, the tip row is hidden and no tip listeners are attached. mSumFocused then
        // never turns false, so mTip stays 0.
        if (!mShowTip) {
            ((TableRow) findViewById(R.id.passion_accept_tip_row)).setVisibility(View.GONE);
        }
        if (mShowTip) {
            mTipEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Tip focus enables both Next and Previous, because the tip sits between the
                    // amount and the note.
                    if (hasFocus) {
                        mSumFocused = false;
                        mResetTip.setClickable(true);
                        mResetSum.setClickable(true);
                        if (!mNavVisible)
                            mNavButtons.setVisibility(View.VISIBLE);
                        mNextBtn.setClickable(true);
                        mNextBtn.setEnabled(true);
                        mPrevBtn.setEnabled(true);
                        mPrevBtn.setClickable(true);
                        mTipEdit.setSelection(mTipEdit.getText().toString().length());
                        mTipEdit.setSelected(true);
                        if (mNoteVisible) {
                            // Hide note editor and show keypad again
                            mNoteVisible = false;
                            mNoteEdit.setVisibility(View.GONE);
                            mNoteLabel.setVisibility(View.GONE);
                            mKeypad.setVisibility(View.VISIBLE);
                        }
                    } else
                        mTipEdit.setSelected(false);
                }
            });

            mResetTip.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("boxing")
                @Override
                public void onClick(View v) {
                    // Does nothing while the tip is already zero. Otherwise the total drops back
                    // to amount plus tax plus fee, and the Other button follows the amount rather
                    // than that total.
                    if (mTip != 0) {
                        v.startAnimation(AnimationUtils.loadAnimation(PassionAccept.this, R.anim.image_click));
                        mTipString = new String("");
                        mTip = 0;
                        mTipEdit.setText(CurrencyConverter.CURRENCY_FORMAT.format(0.00));
                        if (!mSumFocused) {
                            mTipEdit.setSelection(5);
                        }
                        double total = mSum + mTax + mConvFee;
                        mTotalView.setText(CurrencyConverter.CURRENCY_FORMAT
                                .format(total));
                        if (mSum == 0) {
                            mOtherBtn.setClickable(false);
                            mOtherBtn.setEnabled(false);
                        } else {
                            mOtherBtn.setClickable(true);
                            mOtherBtn.setEnabled(true);
                        }
                    }
                }
            });
        }
        
        try {
            // A missing or unparsable TAX_RATE throws and is caught, leaving the rate at 0 so no
            // tax is added. "8.25" becomes 0.0825.
            mTaxRate = Float.valueOf(getIntent().getStringExtra(TAX_RATE));
            if (mTaxRate > 0) mTaxRate /= 100;
        } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
        }
        // Amount, tax and tip start at zero, while the total starts at mConvFee, which is the
        // fixed fee or 0.
        mSumEdit.setText(CurrencyConverter.CURRENCY_FORMAT.format(0.00));
        mSumEdit.setSelection(5);
        mSumEdit.setSelected(true);
        mSum = 0;
        mTaxView.setText(CurrencyConverter.CURRENCY_FORMAT.format(0.00));
        mTax = 0;
        mTipEdit.setText(CurrencyConverter.CURRENCY_FORMAT.format(0.00));
        mTip = 0;
        mTotalView.setText(CurrencyConverter.CURRENCY_FORMAT.format(mConvFee));
        // Other stays disabled until a key or a pre-set amount produces a nonzero total.
        mOtherBtn.setClickable(false);
        mOtherBtn.setEnabled(false);
        mIm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mNavButtons = (ViewGroup)findViewById(R.id.passion_accept_buttonbar);
        mNoteEdit = (TableRow) findViewById(R.id.passion_note_edit);
        mNoteLabel = (TableRow) findViewById(R.id.passion_note_label);
        mKeypad = (TableLayout) findViewById(R.id.numeric_keypad);
        mResetSum = (Button) findViewById(R.id.passion_accept_sumreset_btn); 
        mResetSum.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("boxing")
            @Override
            public void onClick(View v) {
                // Acts only when the amount is nonzero. Tax and a percentage fee reset with it,
                // while a fixed fee is kept, so the total becomes tip plus fixed fee: a 2.00 tip
                // and a 1.50 fixed fee show 3.50. Other is disabled even when that remainder is
                // nonzero.
                if (mSum != 0) {
                    v.startAnimation(AnimationUtils.loadAnimation(PassionAccept.this, R.anim.image_click));
                    mSumString = new String("");
                    mSum = 0;
                    if (mSumFocused) {
                        String s = CurrencyConverter.CURRENCY_FORMAT.format(mSum);
                        mSumEdit.setText(s);
                        mSumEdit.setSelected(true);
                        mSumEdit.setSelection(5);
                    }
                    else {
                        mSumEdit.setText(CurrencyConverter.CURRENCY_FORMAT.format(0.00));
                        mSumEdit.setSelected(false);
                    }
                    mTaxView.setText(CurrencyConverter.CURRENCY_FORMAT.format(0.00));
                    mTax = 0;
                    if (mShowConvFee
                        && !mIsConvFeeFixed) {
                        mConvFeeVal.setText(CurrencyConverter.CURRENCY_FORMAT.format(0.00));
                        mConvFee = 0;
                    }
                    mTotalView.setText(CurrencyConverter.CURRENCY_FORMAT
                            .format(mTip + mConvFee));
                    mOtherBtn.setClickable(false);
                    mOtherBtn.setEnabled(false);
                }
            }
        });
        
        mNextBtn = (Button) findViewById(R.id.passion_accept_Next_btn);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(PassionAccept.this, R.anim.image_click));
                // From the amount, Next moves to the tip when tips are shown. From the tip, or
                // when there are no tips, it moves to the note editor.
                if (mSumFocused && mShowTip)
                    mTipEdit.requestFocus();
                else {
                    // move focus to note box so that after 
                    // the transition it won't be stuck on amount/tip row
                    mNoteEditor.requestFocus();
                }
            }
        });
        
        mPrevBtn = (Button) findViewById(R.id.passion_accept_Previous_btn);
        mPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Behaves three ways. From the note editor, focus moves back after a 400 ms delay.
                // From the tip, it moves to the amount. On the amount field, nothing happens.
                if (mNoteVisible) {
                    // Leave the note editor and move focus back to tip (or sum)
                    v.startAnimation(AnimationUtils.loadAnimation(PassionAccept.this, R.anim.image_click));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Sets the tip state directly rather than relying on the tip focus
                            // listener: Next and the reset buttons are re-enabled and mSumFocused
                            // turns false.
                            if (mShowTip) {
                                mTipEdit.requestFocus();
                                mNextBtn.setClickable(true);
                                mNextBtn.setEnabled(true);
                                mNoteVisible = false;
                                mResetTip.setClickable(true);
                                mResetSum.setClickable(true);
                                mTipEdit.setFocusable(true);
                                mTipEdit.setSelected(true);
                                mSumEdit.setSelected(false);
                                // Rewrites the tip text from mTip with the cursor at its end, so
                                // the field matches the stored tip.
                                String s = CurrencyConverter.CURRENCY_FORMAT.format(mTip);
                                mTipEdit.setText(s);
                                mTipEdit.setSelection(s.length());
                                mSumFocused = false;
                            }
                            else
                                mSumEdit.requestFocus();
                        }
                    }, 400);
                }
                else if (!mSumFocused) {
                    // Move focus from tip back to sum
                    v.startAnimation(AnimationUtils.loadAnimation(PassionAccept.this, R.anim.image_click));
                    mSumEdit.requestFocus();
                    mTipEdit.setSelected(false);
                }
            }
        });

        mDeviceIcon = (ImageView) findViewById(R.id.passion_accept_device_connection_icon);
        mProgressAnim = (ViewGroup) findViewById(R.id.passion_accept_progress_animation);
        mHandler = new Handler();
        
        // hide/show extra (hidden) fields here
        showOrHideIcon(R.id.imageCASH, getIntent().getBooleanExtra(CAN_ACCEPT_CASH, false));        
        showOrHideIcon(R.id.imageCHECK, getIntent().getBooleanExtra(CAN_ACCEPT_CHECK, false));
        
        mAcceptAmex = getIntent().getBooleanExtra(CAN_ACCEPT_AMEX, false);
        showOrHideIcon(R.id.imageAMEX, mAcceptAmex);
        
        mAcceptDiscover = getIntent().getBooleanExtra(CAN_ACCEPT_DISCOVER, false);
        showOrHideIcon(R.id.imageDiscover, mAcceptDiscover);
        
        mAcceptMasterCard = getIntent().getBooleanExtra(CAN_ACCEPT_MASTERCARD, false);
        showOrHideIcon(R.id.imageMasterCard, mAcceptMasterCard);

        mAcceptVisa = getIntent().getBooleanExtra(CAN_ACCEPT_VISA, false);
        showOrHideIcon(R.id.imageVISA, mAcceptVisa);
        
        // A pre-set AMOUNT derives tax, percentage fee, total and the Other state the same way
        // setSumStringValues does. For example, 20.00 at a 0.05 rate gives 1.00 tax and a 21.00
        // total before any fee.
        if (getIntent().hasExtra(AMOUNT)) {
            mSum = getIntent().getDoubleExtra(AMOUNT, 0.00);
            String s = CurrencyConverter.CURRENCY_FORMAT.format(mSum);
            mSumEdit.setText(s);
            mSumEdit.setSelection(s.length());
            mTax = mSum * mTaxRate;
            mTaxView.setText(CurrencyConverter.CURRENCY_FORMAT.format(mTax));
            if (mShowConvFee
                && !mIsConvFeeFixed) {
                mConvFee = mSum * mConvFeeRate;
                mConvFeeVal.setText(CurrencyConverter.CURRENCY_FORMAT.format(mConvFee));
            }
            double total = mSum + mTip + mTax + mConvFee;
            mTotalView.setText(CurrencyConverter.CURRENCY_FORMAT.format(total));
            if (total == 0) {
                mOtherBtn.setClickable(false);
                mOtherBtn.setEnabled(false);
            } else {
                mOtherBtn.setClickable(true);
                mOtherBtn.setEnabled(true);
            }
        
        }
        mSumEditable = getIntent().getBooleanExtra(AMOUNT_EDITABLE, true);
        // A locked amount means a disabled field and a hidden reset button, and newInput also
        // ignores keys while the amount has focus.
        if (!mSumEditable) {
            mSumEdit.setEnabled(false);            
            mResetSum.setVisibility(View.INVISIBLE);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Restarts card reading whenever the screen returns to the foreground with a reader
        // connected. Otherwise it only shows the off icon.
        if (CardSwipe.isConnected()) {
            ZallenixDEBUG.log("----------- SWIPE IS CONNECTED --------------");
            mDeviceIcon.setImageResource(R.drawable.unimag_icon_on);
            CardSwipe.startSwipeCard(this);
        }
        else {
            ZallenixDEBUG.log("----------- SWIPE IS NOT CONNECTED --------------");
            mDeviceIcon.setImageResource(R.drawable.unimag_off);
        }
    }
    
    @Override
    public KeypadListener getListener() {
        return keyListener;
    }

    @Override
    public void newInput(String aKeyString) {
        // Every clause begins with a test of mSumFocused, so the first three apply only to the
        // amount and the last two only to the tip. A leading 0 is dropped while the string is
        // empty. Digits stop once the string holds eight characters, which caps input at
        // 999999.99, but backspace always passes. With "12345678" entered, "9" is dropped and
        // backspace leaves "1234567".
        if ((!mSumFocused || mSumEditable) // if we can edit the sum
            && (!mSumFocused || mSumString.length() > 0 || aKeyString != "0") // if the sum is empty
            && (!mSumFocused || mSumString.length() <= 7 || aKeyString == "BACK_SPACE") // if the sum has 7 digits with the last one being back space
            && (mSumFocused || mTipString.length() > 0 || aKeyString != "0") // if the tip is empty 
            && (mSumFocused || mTipString.length() <= 7 || aKeyString == "BACK_SPACE")  // if the tip has 7 digits with the last one being back space
           ) {
            if (mSumFocused)
                setSumStringValues(aKeyString);
            else
                setTipStringValues(aKeyString);
        }        
    }
    
    @SuppressWarnings("boxing")
    void setSumStringValues(String aInput) {
        int len;
        if (aInput == "BACK_SPACE") {
            len = mSumString.length();
            // Backspace on one digit or on an empty string zeroes the amount, the tax and a
            // percentage fee. The total becomes tip plus fee, and Other is disabled even when that
            // total is nonzero.
            if (len <= 1) {
                // remove last char, set display areas to 0
                mSumString = new String("");
                mSum = 0;
                String s = CurrencyConverter.CURRENCY_FORMAT.format(mSum);
                mSumEdit.setText(s);
                mSumEdit.setSelection(s.length());
                mTaxView.setText(CurrencyConverter.CURRENCY_FORMAT.format(0.00));
                mTax = 0;
                if (mShowConvFee) {
                    if ( ! mIsConvFeeFixed) {
                        mConvFeeVal.setText(CurrencyConverter.CURRENCY_FORMAT.format(0.00));
                        mConvFee = 0;
                    }
                    s = CurrencyConverter.CURRENCY_FORMAT.format(mTip + mConvFee);
                } else {
                    s = CurrencyConverter.CURRENCY_FORMAT.format(mTip);
                }
                mTotalView.setText(s);
                mOtherBtn.setClickable(false);
                mOtherBtn.setEnabled(false);
                return;
            }
            String temp = mSumString.substring(0,len-1);
            mSumString = new String(temp);
        } else
            mSumString = mSumString + aInput;
        // newInput stops the string at eight digits, so it always fits in an int here.
        int i = Integer.parseInt(mSumString);
        mSum = i;
        mSum /= 100;
        String s = CurrencyConverter.CURRENCY_FORMAT.format(mSum);
        mSumEdit.setText(s);
        mSumEdit.setSelection(s.length());
        mTax = mSum * mTaxRate;
        mTaxView.setText(CurrencyConverter.CURRENCY_FORMAT.format(mTax));
        if (mShowConvFee
            && ! mIsConvFeeFixed) {
            mConvFee = mSum * mConvFeeRate;
            mConvFeeVal.setText(CurrencyConverter.CURRENCY_FORMAT.format(mConvFee));
        }
        double total = mSum + mTip + mTax + mConvFee;
        mTotalView.setText(CurrencyConverter.CURRENCY_FORMAT.format(total));
        if (total == 0) {
            mOtherBtn.setClickable(false);
            mOtherBtn.setEnabled(false);
        } else {
            mOtherBtn.setClickable(true);
            mOtherBtn.setEnabled(true);
        }
    }
    
    @SuppressWarnings("boxing")
    void setTipStringValues(String aInput) {
        int len;
        if (aInput == "BACK_SPACE") {
            len = mTipString.length();
            // Clearing the last tip digit leaves the total at amount plus tax plus fee. Other
            // follows that total.
            if (len <= 1) { 
                // set to 0
                mTipString = new String("");
                mTip = 0;
                String s = CurrencyConverter.CURRENCY_FORMAT.format(mTip);
                mTipEdit.setText(s);
                mTipEdit.setSelection(s.length());
                mTipEdit.setSelected(true);
                double total = mSum + mTax + mConvFee;
                mTotalView.setText(CurrencyConverter.CURRENCY_FORMAT.format(total));
                if (total == 0) {
                    mOtherBtn.setClickable(false);
                    mOtherBtn.setEnabled(false);
                } else {
                    mOtherBtn.setClickable(true);
                    mOtherBtn.setEnabled(true);
                }
                return;
            }
            String temp = mTipString.substring(0,len-1);
            mTipString = new String(temp);
        } else
            mTipString = mTipString + aInput;

        int i = Integer.parseInt(mTipString);
        mTip = i;
        mTip /= 100;
        String t = CurrencyConverter.CURRENCY_FORMAT.format(mTip);
        mTipEdit.setText(t);
        mTipEdit.setSelection(t.length());
        mTipEdit.setSelected(true);
        double total = mSum + mTax + mTip + mConvFee;
        mTotalView.setText(CurrencyConverter.CURRENCY_FORMAT.format(total));
        if (total == 0) {
            mOtherBtn.setClickable(false);
            mOtherBtn.setEnabled(false);
        } else {
            mOtherBtn.setClickable(true);
            mOtherBtn.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the shared customer info so a later visit starts fresh, then reports a cancel to
        // the caller.
        mDataCache.customerInfo = null;
        setResult(RESULT_CANCELED);
        finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A timeout from any child clears the customer info and logs out. A cancel returns to
        // amount entry.
        if (resultCode == AppSettings.TIMEOUT) {
            // logout
            mDataCache.customerInfo = null;
            super.onLogout();
        }
        else if (resultCode == RESULT_CANCELED) {
            // Set first so that, when focus reaches the amount field, its listener hides the note
            // rows and shows the keypad.
            mNoteVisible = true;
            mSumEdit.requestFocus();
        }
        else if (resultCode == AppSettings.OK_SUMMARY_NEXT) {
            // signature step finished
            if (mDataCache.customerInfo != null) {
                Bundle newdata = new Bundle();
                newdata.putAll(getIntent().getExtras());
                // The payee is the typed first and last name when a first name exists, otherwise
                // the name read from the card.
                newdata.putString(PAYEE, (mDataCache.customerInfo.firstname != null && mDataCache.customerInfo.firstname.length() > 0)?
                        mDataCache.customerInfo.firstname + " " + mDataCache.customerInfo.lastname : mDataCache.customerInfo.mNameOnCard);
                newdata.putString(AMOUNT, mTotalView.getText().toString());
                getIntent().putExtra("SOCIAL_POST", newdata);
            }
            setResult(AppSettings.OK_SUMMARY_NEXT, getIntent());
            finish();
        }
        else if ((resultCode == RESULT_OK) && (requestCode == SELECT_PAYMENT_METHOD)) {
            // Start the relevant payment activity
            String total = mTotalView.getText().toString();
            mDataCache.customerInfo.mNote = mNote;
            mDataCache.customerInfo.mCategory = mCategory;
            mDataCache.customerInfo.mAmount = total.substring(1);
            mDataCache.customerInfo.mTax = new DecimalFormat("#.##").format(mTax);
            mDataCache.customerInfo.mTip = new DecimalFormat("#.##").format(mTip);
            mDataCache.customerInfo.mConvenienceFee = new DecimalFormat("#.##").format(mConvFee);
            mDataCache.customerInfo.mPassionID = mPassionId;
            mDataCache.customerInfo.zipRequired = getIntent().getBooleanExtra(ZIP_REQ, false);
            mDataCache.customerInfo.cvvRequired = getIntent().getBooleanExtra(CVV_REQ, false);
            if (mCategory.equalsIgnoreCase(PASSIONS)) {
                mDataCache.customerInfo.mPassionName = mDataCache.passionDetails.get(mPassionId).name;            
                mDataCache.customerInfo.mPassionLogoUrl = mDataCache.passionDetails.get(mPassionId).uri;            
            }
            else {
                mDataCache.customerInfo.mPassionName = getIntent().getStringExtra(NAME);
                mDataCache.customerInfo.mPassionLogoUrl = getIntent().getStringExtra(LOGO_URL);
                mDataCache.customerInfo.clientNumber = getIntent().getStringExtra(CLIENT_NUMBER);
                mDataCache.customerInfo.mProcessingAccountNumber = getIntent().getStringExtra(PROCESS_ACC_NUMBER);
                // PROV_ACC_ID is read as an int extra and stored as text, giving "0" when it is
                // missing.
                mDataCache.customerInfo.mProvisionAccountId = String.valueOf(getIntent().getIntExtra("PROV_ACC_ID", 0));
            }
            
            // PAY falls back to 1 (card) when the chooser omits it, and any value other than 1 to
            // 3 starts nothing.
            switch (data.getIntExtra("PAY", 1)) {
                case 1: // card
                    Intent intent = new Intent(PassionAccept.this, PassionPayCard.class);
                    intent.putExtras(getIntent());
                    startActivityForResult(intent, PAY_BY_CARD);
                    break;
                case 2: // check
                    // Check and cash amounts leave out the convenience fee: a total of 10.30 with
                    // a 0.30 fee is stored as "10".
                    mDataCache.customerInfo.mAmount = new DecimalFormat("#.##").format(Float.parseFloat(total.substring(1)) - mConvFee);
                    startActivityForResult(new Intent(PassionAccept.this, PassionPayCheck.class), PAY_BY_CHECK);
                    break;
                case 3: // cash
                    mDataCache.customerInfo.mAmount = new DecimalFormat("#.##").format(Float.parseFloat(total.substring(1)) - mConvFee);
                    startActivityForResult(new Intent(PassionAccept.this, PassionPayCash.class), PAY_BY_CASH);
                    break;
                default:
                    break;
            }
        }
    }
    
    @Override
    public void onCardData(final Boolean aValid, final String aCardNum, final String aCardHolder, final String aExpYear, final String aExpMonth, final String aCardType, final String aRawData) {
        // The checks run inside a runnable posted to mHandler, so views change on the main thread.
        // A swipe with no amount, an unreadable card or an unaccepted brand shows a toast and
        // restarts reading. An accepted card is stored and then confirmed.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Tests the amount alone, so a swipe while only a tip is entered is refused.
                if (mSum > 0) {
                    if ( ! aValid ) {
                        PassionAccept.this.showToast(R.string.Card_Read_Failed_text);
                        CardSwipe.startSwipeCard(PassionAccept.this);
                    } else {
                        String formatedNum = isCardTypeAccepted(aCardType, aCardNum);
                        if (formatedNum != null) {
                            mCardNum = aCardNum;
                            mCardHolder = aCardHolder;
                            mExpYear = aExpYear;
                            mExpMonth = aExpMonth;
                            mRawData = aRawData;
                            showConfirmation(formatedNum);
                        } else {
                            PassionAccept.this.showToast(getString(R.string.Sorry_text) + ", " + getString(R.string.Card_not_accepted_text));
                            CardSwipe.startSwipeCard(PassionAccept.this);
                        }
                    }
                } else {
                    PassionAccept.this.showToast( R.string.Enter_amount_first_text);
                    CardSwipe.startSwipeCard(PassionAccept.this);
                }
            }
        });
    }

    @Override
    public void onDeviceStateChanged(final CardSwipeService.State aNewState) {
        // Also posted to the main thread. CONNECTED shows the on icon and starts reading,
        // DISCONNECTED and NOT_SUPPORTED show the off icon, and POWER_UP swaps the icon for the
        // progress animation. Any other state changes nothing.
        mHandler.post(new Runnable() {
           @Override
           public void run() {
               if (aNewState == CardSwipeService.State.CONNECTED) {
                   mProgressAnim.setVisibility(View.GONE);
                   mDeviceIcon.setVisibility(View.VISIBLE);
                   mDeviceIcon.setImageResource(R.drawable.unimag_icon_on);
                   CardSwipe.startSwipeCard(PassionAccept.this);
               }
               else if (aNewState == CardSwipeService.State.DISCONNECTED
                   || aNewState == CardSwipeService.State.NOT_SUPPORTED) {
                   mProgressAnim.setVisibility(View.GONE);
                   mDeviceIcon.setVisibility(View.VISIBLE);
                   mDeviceIcon.setImageResource(R.drawable.unimag_off);
               }
               else if (aNewState == CardSwipeService.State.POWER_UP) {
                   mDeviceIcon.setVisibility(View.GONE);
                   mProgressAnim.setVisibility(View.VISIBLE);
               }
           }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters the device state listener before the base class tears down.
        CardSwipe.removeDeviceStateListener();
        super.onDestroy();
    }
    
    private void authorize() {
        AppSettings.setUserActivity(true);
        // The URI is the members resource plus member ID, category, ID and "payments?as=json",
        // e.g. ".../7/merchants/42/payments?as=json". If the resource lookup fails, uri stays null
        // and no dialog or request appears.
        String uri = null;
        try {
            uri = RESTkit.resourceFor("members");
        } catch (ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
        } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
        }
        if (uri != null) {
            uri += "/" + Integer.toString(RESTkit.sharedClient().getMemberId()) + "/"
                    + mCategory + "/"
                    + mPassionId + "/payments?as=json";
            // Shown before the request goes out, so onRequestComplete always has it to dismiss.
            mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Authorizing_text), false);
            // The passions category posts the passion model, and every other category posts the
            // merchant model.
            if (mCategory.equalsIgnoreCase(PASSIONS)) {
                mPostPassionReq = new HttpPost<PassionCardAuthModel>(uri, fillPassionOutputData(), PassionCardAuthModel.class, this);
                mWebService.submit(mPostPassionReq);
            }
            else {
                mPostMerchantReq = new HttpPost<MerchantSwipeCardAuthModel>(uri, fillMerchantOutputData(),
                        MerchantSwipeCardAuthModel.class, this);
                mWebService.submit(mPostMerchantReq);
            }
        }
    }
    
    private PassionCardAuthModel fillPassionOutputData() {
        // Encrypts the raw swipe with the session key. Latitude and longitude stay empty when
        // there is no location engine or no fix. The amount is the displayed total minus its first
        // character, and the shared customer info is marked as a credit payment.
        String rawEncrypted = SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(), mRawData);
        String lat = new String("");
        String lon = new String("");
        mLocEngine = LocationEngine.connect(this);
        if (mLocEngine != null) {
            Location loc = mLocEngine.getCurrentLocation();
            if (loc != null) {
                lat = Double.toString(loc.getLatitude());
                lon = Double.toString(loc.getLongitude());
            }
        }
        mDataCache.customerInfo.mPaymentType = "CREDIT";
        return new PassionCardAuthModel(mDataCache.customerInfo.mNote, "", mCardHolder, rawEncrypted,
                mTotalView.getText().toString().substring(1), mExpYear, "", "", "", lon, lat, "CREDIT", "", mExpMonth,
                new DecimalFormat("#.##").format(mTax), new DecimalFormat("#.##").format(mTip),
                new DecimalFormat("#.##").format(mConvFee));
    }

    private MerchantSwipeCardAuthModel fillMerchantOutputData() {
        // Uses the same encryption and location handling as the passion model. It adds the client
        // and processing account numbers that showConfirmation copied into the customer info, plus
        // the PROCESS_ACC_NUMBER extra.
        String rawEncrypted = SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(), mRawData);
        String lat = new String("");
        String lon = new String("");
        mLocEngine = LocationEngine.connect(this);
        if (mLocEngine != null) {
            Location loc = mLocEngine.getCurrentLocation();
            if (loc != null) {
                lat = Double.toString(loc.getLatitude());
                lon = Double.toString(loc.getLongitude());
            }
        }
        mDataCache.customerInfo.mPaymentType = "CREDIT";
        MerchantSwipeCardAuthModel model = new MerchantSwipeCardAuthModel(
                mDataCache.customerInfo.mProcessingAccountNumber, mCardHolder,
                "CREDIT", mExpYear, mTotalView.getText().toString().substring(1), mExpMonth,
                mDataCache.customerInfo.clientNumber, lat, mDataCache.customerInfo.mNote, lon,
                rawEncrypted, getIntent().getStringExtra(PROCESS_ACC_NUMBER), "no",
                new DecimalFormat("#.##").format(mTax), new DecimalFormat("#.##").format(mTip),
                new DecimalFormat("#.##").format(mConvFee));
        // Save the shopping cart.
        String shoppingCartID = new CartUtil(this).getShoppingCartID();
        // The cart ID is attached only when CartUtil returns one.
        if (shoppingCartID != null) {
            model.shoppingcartid = shoppingCartID;
        }
        return model;
    }
    
    /**
     * Response from web service
     */
    @Override
    public void onRequestComplete(final int aStatus, int aReqId) {
        ZallenixDEBUG.log("-------- PassionAccept::onRequestComplete() : status =  " + aStatus + " -----");
        // Dismisses the progress dialog at once, then posts the rest to the main thread.
        mProgressDialog.dismiss();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only status 200 with a response code of "00" is treated as approved. A different
                // code shows the server's message, and a non-200 status shows a network error. In
                // every case reading restarts when a reader is connected.
                if (aStatus == 200) {
                    PassionAuthResponse data; 
                    if (mPostPassionReq != null) {
                        data = mPostPassionReq.getDataAsInstance(PassionAuthResponse.class);
                    }
                    else {
                        data = mPostMerchantReq.getDataAsInstance(PassionAuthResponse.class);
                    }
                    if (data.response.getCode().equalsIgnoreCase("00")) {
                        ZallenixDEBUG.log("--- PAY CARD AUTHENTICATION OK ---");
                        mDataCache.customerInfo.mNameOnCard = mCardHolder;
                        mDataCache.customerInfo.mProcessingMethod = data.processingMethod;
                        int len = mCardNum.length();
                        // Keeps the last four characters of the card number, so "1234567812345678"
                        // gives "5678".
                        mDataCache.customerInfo.mDigits = mCardNum.substring(len-4, len);
                        mDataCache.customerInfo.mCardNum = mCardNum;
                        mDataCache.customerInfo.mApprovalCode = data.approvalCode;
                        mDataCache.customerInfo.mTransactionIdentifier = data.transactionIdentifier;
                        mDataCache.customerInfo.mPaymentMerchantEmail = data.paymentMerchantEmail;
                        // Expiry is stored as month/year. CVV and zip are blanked for this swiped
                        // payment.
                        mDataCache.customerInfo.mCardExpiration = mExpMonth + "/" + mExpYear;
                        mDataCache.customerInfo.mCVV = "";
                        mDataCache.customerInfo.mZip = "";

                        // record post data
                        Bundle newdata = new Bundle();
                        newdata.putAll(getIntent().getExtras());
                        newdata.putString(PassionAccept.PAYEE, mDataCache.customerInfo.mNameOnCard);
                        newdata.putString(PassionAccept.AMOUNT, mTotalView.getText().toString());                        
                        // Payee and displayed total go into a copy of the extras, and postSocial
                        // sends them on its own thread.
                        PassionAccept.postSocial(newdata);

                        // The signature screen reuses ADD_CUSTOMER_INFO, and onActivityResult
                        // routes its result by result code.
                        startActivityForResult(new Intent(PassionAccept.this, Signature.class), ADD_CUSTOMER_INFO);
                    } else {
                        showNoteWithOK(getString(R.string.Error_text), data.response.getMessage());
                    }
                }
                else {
                    showToast(R.string.Network_Error_text);                    
                }
                if (CardSwipe.isConnected()) {
                    mDeviceIcon.setImageResource(R.drawable.unimag_icon_on);
                    CardSwipe.startSwipeCard(PassionAccept.this);
                } else {
                    mDeviceIcon.setImageResource(R.drawable.unimag_off);
                }
            }
        });
    }
    
    protected static void postSocial(final Bundle data) {
        // Runs the posting on a new thread instead of the caller's. Only the merchants category
        // posts anything.
        new Thread(new Runnable() {
            @Override
            public void run() 
            {
                if (MERCHANTS.equals(data.getString(CATEGORY)))
                    postSocialOnMerchant(data);
            }
        }).start();
    }

    // post social info on merchant
    
    private static void postSocialOnMerchant(Bundle data) {
        // Builds one line of text and sends it to Twitter and/or Facebook according to the flags,
        // using tokens from the bundle. With empty action text, NON_PROFIT true, POST_NAME false,
        // NAME "Shop", POST_AMOUNT true and AMOUNT "$5.00", the result is "difference Shop $5.00".
        String payee = data.getString(PAYEE);        
        String postString = data.getString(POST_ACTION_TEXT);
        boolean nonProfit = data.getBoolean(NON_PROFIT, false);
        if (postString == null || postString.length() == 0) {
            if (nonProfit)
                postString = "difference";
            else
                postString = "payment";
        }
        
        String amount = "";
        // With POST_AMOUNT set, the AMOUNT value is appended as given, which is the formatted
        // total text.
        if (data.getBoolean(POST_AMOUNT, false)) {
            amount = data.getString(AMOUNT);
        }
        
        // The payee is prefixed only when POST_NAME is set and the payee is non-empty.
        if (data.getBoolean(POST_NAME, false) && payee != null && payee.length() > 0) {
            postString = payee + " " + postString;
        }
        // e.g. "Jane Doe bought coffee at Corner Coffee House $21.65"
        postString = postString + " " + data.getString(NAME) + (amount.length() > 0 ? " " + amount : "");
        if (data.getBoolean(POST_TWITTER, false)) {
            TwitterApi.tweet(data.getString(TWITTER_ACCESS_CODE), data.getString(TWITTER_ACCESS_SECRET_CODE), postString);
        }
        if (data.getBoolean(POST_FACEBOOK, false)) {
            FacebookGraph.post(data.getString(FACEBOOK_ACCESS_CODE), "me/feed", postString);
        }
    }

    private void showConfirmation(String aFormatNum) {
        // Shows the card holder and the masked number. Process copies the entry into the customer
        // info and calls authorize, and Cancel restarts card reading.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Card_Information_text);
        builder.setMessage(mCardHolder + "\n" + aFormatNum);
        builder.setPositiveButton(getString(R.string.Process_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String total = mTotalView.getText().toString();
                mDataCache.customerInfo.mNote = mNote;
                mDataCache.customerInfo.mCategory = mCategory;
                mDataCache.customerInfo.mAmount = total.substring(1);
                mDataCache.customerInfo.mPassionID = mPassionId;
                mDataCache.customerInfo.zipRequired = getIntent().getBooleanExtra(ZIP_REQ, false);
                mDataCache.customerInfo.cvvRequired = getIntent().getBooleanExtra(CVV_REQ, false);
                // Passions take their name and logo from the cached details. Others take them from
                // extras, along with the client and processing account numbers that
                // fillMerchantOutputData reads.
                if (mCategory.equalsIgnoreCase(PASSIONS)) {
                    mDataCache.customerInfo.mPassionName = mDataCache.passionDetails.get(mPassionId).name;            
                    mDataCache.customerInfo.mPassionLogoUrl = mDataCache.passionDetails.get(mPassionId).uri;            
                }
                else {
                    mDataCache.customerInfo.mPassionName = getIntent().getStringExtra(NAME);
                    mDataCache.customerInfo.mPassionLogoUrl = getIntent().getStringExtra(LOGO_URL);
                    mDataCache.customerInfo.clientNumber = getIntent().getStringExtra(CLIENT_NUMBER);
                    mDataCache.customerInfo.mProcessingAccountNumber = getIntent().getStringExtra(PROCESS_ACC_NUMBER);
                }
                 
                authorize();
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                CardSwipe.startSwipeCard(PassionAccept.this);
            }
        });
        builder.show();

    }
    
    private void showOrHideIcon(int id, boolean show) {
        // Uses GONE rather than INVISIBLE, so hidden icons take no space.
        findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    private String isCardTypeAccepted(String aType, String aCardNum) {
        // Returns a masked number for an accepted brand, or null otherwise. Visa, MasterCard and
        // Discover keep everything from index 12, the last four of 16 digits: "1234567812345678"
        // gives "xxxx xxxx xxxx 5678". Amex keeps from index 11, the last four of 15 digits:
        // "123456789012345" gives "xxxx xxxxxx x2345".
        if (mAcceptVisa 
            && aType == Card.VISA.type) {
            return "xxxx xxxx xxxx " + aCardNum.substring(12);
        }
        else if (mAcceptMasterCard 
            && aType == Card.MASTERCARD.type) {
            return "xxxx xxxx xxxx " + aCardNum.substring(12);
        }
        else if (mAcceptDiscover
            && aType == Card.DISCOVER.type) {
            return "xxxx xxxx xxxx " + aCardNum.substring(12);
        }
        else if (mAcceptAmex
            && aType == Card.AMEX.type) {
            return "xxxx xxxxxx x" + aCardNum.substring(11);
        }
        else
            return null;
    }
}
