/*
 * Shows a read-only summary of the payment held in the data cache's customerInfo, and opens a
 * receipt screen on request. onCreate fills the layout from the cache and from optional intent
 * extras, then hides the card or the check section according to the payment type. The receipt
 * button either opens ShowReceipt at once, when a receipt bitmap is already cached, or downloads
 * it on a worker thread. The worker hands the bitmap back through the shared mReceipt field and a
 * message to mHandler, which runs on the main thread, stores the bitmap in the cache and then
 * opens ShowReceipt. A DONE result is passed back to this screen's caller.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zallenix.android.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.ImageDownloader;

public class ShowSummary extends Activity
{
    /**
     * Intent extra keys read by setTextFromIntent; the caller that starts this screen supplies
     * them, and any key left out shows as an empty label.
     */
    public static final String EXTRA_EVENT = "EVENT";
    public static final String EXTRA_EVENT_AMOUNT = "EVENT_AMOUNT";
    public static final String EXTRA_DEPARTMENT = "DEPARTMENT";
    public static final String EXTRA_TEAM = "TEAM";
    public static final String EXTRA_CAMPAIGN = "CAMPAIGN";
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        
        super.onCreate(savedInstanceState);

        // Every view is set up only inside this check; when it fails, no content view or listeners
        // are set here.
        if (super.isGlobalVariableExist()) {
            setContentView(R.layout.show_summary);
            // customerInfo on this cache is the only source of the payment and customer fields
            // shown below.
            mDataCache = DataCacheEngine.connect();
            Button done = (Button) findViewById(R.id.show_summary_done_btn);
            // Done sends AppSettings.DONE back to the caller, so the screens before this one can
            // close in turn.
            done.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        setResult(AppSettings.DONE);
                        finish();
                    }
                });
    
            Button receipt = (Button) findViewById(R.id.show_summary_receipt_btn);
            receipt.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        processReceipt();
                    }
                });
    
            mIcon = (ImageView) findViewById(R.id.show_summary_icon);
    
            // The last argument, 120L * 1000 = 120000 ms (two minutes), is the cache duration for
            // the downloaded logo; the placeholder drawable shows until it loads.
            UrlImageViewHelper.setUrlDrawable(mIcon, mDataCache.customerInfo.mPassionLogoUrl, R.drawable.placeholder,
                                                120L * 1000);
    
            TextView amount = (TextView) findViewById(R.id.show_summary_amount);
            // Plain string concatenation: a symbol "$" and an amount "25.00" show as "$25.00",
            // with no formatting applied here.
            amount.setText(mDataCache.currSymbol + mDataCache.customerInfo.mAmount);
    
            TextView passion = (TextView) findViewById(R.id.show_summary_passion_name);
            passion.setText(mDataCache.customerInfo.mPassionName);
    
            TextView paytype = (TextView) findViewById(R.id.show_summary_paymenttype);
            paytype.setText(mDataCache.customerInfo.mPaymentType);
    
            TextView appcode = (TextView) findViewById(R.id.show_summary_approvalcode);
            // An empty approval code is shown as "NA" rather than as a blank label.
            if (mDataCache.customerInfo.mApprovalCode.equalsIgnoreCase("")) {
                appcode.setText("NA");
            }
            else {
                appcode.setText(mDataCache.customerInfo.mApprovalCode);
            }
            // Payment types are compared ignoring case. CREDIT hides the check section, CHECK or
            // CASH hides the card section, and any other type leaves both sections visible and
            // unfilled.
            if (mDataCache.customerInfo.mPaymentType.equalsIgnoreCase("CREDIT")) {
    
                TextView label = (TextView) findViewById(R.id.show_summary_checkinformation);
                label.setVisibility(View.GONE);
                LinearLayout fields = (LinearLayout) findViewById(R.id.show_summary_checkinformation_fields);
                fields.setVisibility(View.GONE);
                //
                // Credit card
                //
                TextView cardtype = (TextView) findViewById(R.id.show_summary_cardtype);
                cardtype.setText(mDataCache.customerInfo.mProcessingMethod);
    
                TextView cardholder = (TextView) findViewById(R.id.show_summary_cardholder);
                cardholder.setText(mDataCache.customerInfo.mNameOnCard);
    
                TextView cardnum = (TextView) findViewById(R.id.show_summary_cardnumber);
                // Only mDigits comes from the data, so the label shows a fixed mask followed by
                // those digits.
                cardnum.setText("XXXX-XXXX-XXXX-" + mDataCache.customerInfo.mDigits);
    
                TextView cardexp = (TextView) findViewById(R.id.show_summary_expiration);
                cardexp.setText(mDataCache.customerInfo.mCardExpiration);
    
                TextView zip1 = (TextView) findViewById(R.id.show_summary_zip1);
                // The same mZip value is also written to the address zip2 label further down.
                zip1.setText(mDataCache.customerInfo.mZip);
            }
            else {
                if (mDataCache.customerInfo.mPaymentType.equalsIgnoreCase("CHECK") || 
                        mDataCache.customerInfo.mPaymentType.equalsIgnoreCase("CASH")) {
                    TextView label = (TextView) findViewById(R.id.show_summary_cardinformation);
                    label.setVisibility(View.GONE);
                    LinearLayout fields = (LinearLayout) findViewById(R.id.show_summary_cardinformation_fields);
                    fields.setVisibility(View.GONE);
                    //
                    // Check or Cash
                    //
                    if (mDataCache.customerInfo.mPaymentType.equalsIgnoreCase("CHECK")) {
                        TextView cardtype = (TextView) findViewById(R.id.show_summary_check_account_owner);
                        cardtype.setText(mDataCache.customerInfo.mCheckingAccountOwner);
        
                        TextView cardholder = (TextView) findViewById(R.id.show_summary_check_number);
                        cardholder.setText(mDataCache.customerInfo.mCheckNumber);
        
                        TextView cardnum = (TextView) findViewById(R.id.show_summary_check_routing_number);
                        cardnum.setText(mDataCache.customerInfo.mCheckRoutingNumber);
        
                        TextView cardexp = (TextView) findViewById(R.id.show_summary_check_account_number);
                        cardexp.setText(mDataCache.customerInfo.mCheckAccNumber);
                    }
                }
            } // Payment Type
    
            TextView fname = (TextView) findViewById(R.id.show_summary_firstname);
            fname.setText(mDataCache.customerInfo.firstname);
            TextView lname = (TextView) findViewById(R.id.show_summary_lastname);
            lname.setText(mDataCache.customerInfo.lastname);
            TextView phone = (TextView) findViewById(R.id.show_summary_phonenumber);
            phone.setText(mDataCache.customerInfo.phone);
            TextView email = (TextView) findViewById(R.id.show_summary_email);
            email.setText(mDataCache.customerInfo.email);
            TextView addr1 = (TextView) findViewById(R.id.show_summary_address1);
            addr1.setText(mDataCache.customerInfo.address1);
            TextView addr2 = (TextView) findViewById(R.id.show_summary_address2);
            addr2.setText(mDataCache.customerInfo.address2);
            TextView city = (TextView) findViewById(R.id.show_summary_city);
            city.setText(mDataCache.customerInfo.city);
            TextView state = (TextView) findViewById(R.id.show_summary_state);
            state.setText(mDataCache.customerInfo.state);
            TextView zip2 = (TextView) findViewById(R.id.show_summary_zip2);
            zip2.setText(mDataCache.customerInfo.mZip);
            TextView country = (TextView) findViewById(R.id.show_summary_country);
            country.setText(mDataCache.customerInfo.country);
            TextView purtype = (TextView) findViewById(R.id.show_summary_purchasetype);
            purtype.setText(mDataCache.customerInfo.purchaseType);
            TextView relation = (TextView) findViewById(R.id.show_summary_relationshiptype);
            relation.setText(mDataCache.customerInfo.relationshipType);
            TextView company = (TextView) findViewById(R.id.show_summary_company);
            company.setText(mDataCache.customerInfo.company);
            TextView occup = (TextView) findViewById(R.id.show_summary_occupation);
            occup.setText(mDataCache.customerInfo.occupation);
            TextView bnum = (TextView) findViewById(R.id.show_summary_bundlernumber);
            // The bundler number label is always cleared and never filled from the cache.
            bnum.setText("");
            TextView notes = (TextView) findViewById(R.id.show_summary_notes);
            notes.setText(mDataCache.customerInfo.mNote);
    
            // Event, amount, department, team and campaign come from the starting intent, not from
            // customerInfo.
            setTextFromIntent(R.id.show_summary_event, EXTRA_EVENT);
            setTextFromIntent(R.id.show_summary_event_amount, EXTRA_EVENT_AMOUNT);
            
            setTextFromIntent(R.id.show_summary_department, EXTRA_DEPARTMENT);
            setTextFromIntent(R.id.show_summary_team, EXTRA_TEAM);
            setTextFromIntent(R.id.show_summary_campaign, EXTRA_CAMPAIGN);
            
    
        }
    }

    /**
     * Falls back to an empty string when the intent lacks the extra, so a label never keeps layout
     * text. The view id must name a TextView in show_summary.
     */
    private void setTextFromIntent(int viewId, String extra) {
        TextView event = (TextView) findViewById(viewId);
        event.setText(getIntent().hasExtra(extra) ?
                getIntent().getStringExtra(extra) : "");

    }

    /**
     * Kept as a field after onCreate, but only onCreate reads it.
     */
    private ImageView mIcon = null;

    /**
     * Used only by the worker thread in processReceipt to fetch the receipt bitmap.
     */
    private final ImageDownloader mImageDownloader = ImageDownloader.connect();

    /**
     * Written by the worker thread and read by mHandler on the main thread; it stays null until a
     * download returns a bitmap.
     */
    Bitmap mReceipt = null;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void
    onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // TIMEOUT from a child screen logs out. DONE closes this screen as well, and a cancel or
        // any other code leaves it open.
        if (resultCode == AppSettings.TIMEOUT) {
            super.onLogout();
        }
        else {
            if (resultCode == Activity.RESULT_CANCELED) {
                // Do nothing here
            }
            else if (resultCode == AppSettings.DONE) {
                // Passing DONE on lets every screen in the chain close, one after another.
                setResult(AppSettings.DONE);
                finish();
            }
        }

    }

    /**
     * Request code 1 is used for ShowReceipt whether the bitmap comes from the cache or from a
     * fresh download. Each call that finds no cached receipt starts a new worker thread.
     */
    private void processReceipt()
    {
        if (mDataCache.customerInfo.mReceipt != null) {
            startActivityForResult(new Intent(this, ShowReceipt.class), 1);
        }
        else {

            // The dialog is created once and reused on every later call, including retries from
            // mHandler.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getString(R.string.Processing_receipt_text));
            }

            // This avoids calling show() again when a retry comes in while the dialog is still up.
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }

            // The download runs off the main thread because Android does not allow network access
            // there. The result comes back only through mHandler.
            Thread worker = new Thread()
                {

                    @Override
                    public void
                    run()
                    {

                        // Taken from the shared message pool. obj carries "SUCCESS" or "FAILED" as
                        // a plain string.
                        Message msg = Message.obtain();

                        try {

                            ZallenixDEBUG.log("--- ShowSummary::processReceipt() : receipt URL = "
                                        + mDataCache.customerInfo.mReceiptUrl);

                            // The bitmap is left in the mReceipt field, not in the message. The
                            // handler reads it there.
                            mReceipt = mImageDownloader.downloadBitmap(mDataCache.customerInfo.mReceiptUrl);

                            // "SUCCESS" means only that no exception was thrown; the handler still
                            // checks whether mReceipt is null.
                            msg.obj = "SUCCESS";
                            mHandler.sendMessage(msg);

                        }
                        catch (Exception e) {

                            // On the failure path the dialog is dismissed here, before the message
                            // is sent.
                            mProgressDialog.dismiss();

                            msg.obj = "FAILED";
                            mHandler.sendMessage(msg);

                            e.printStackTrace();
                            ZallenixDEBUG.log(e.toString());
                        }
                    }
                };

            worker.start();
        }
    }

    /**
     * Created without a Looper while the activity is constructed, so it is bound to the main
     * thread and handleMessage can touch views.
     */
    private Handler mHandler = new Handler()
        {
            @Override
            public void
            handleMessage(Message msg)
            {

                // The branch depends first on mReceipt, not on msg.obj. A non-null bitmap always
                // opens the receipt, whatever the message says.
                if (mReceipt != null) {
                    mProgressDialog.dismiss();
                    // Storing the bitmap in the cache makes the next tap on the receipt button
                    // skip the download.
                    mDataCache.customerInfo.mReceipt = mReceipt;
                    startActivityForResult(new Intent(ShowSummary.this, ShowReceipt.class),
                                            1);
                }
                else if (msg.obj.equals("FAILED")) {
                    showToast(R.string.Error_Processing_Receipt_text);
                }
                else {
                    // This case is reached when the download returned null without an exception.
                    // processReceipt starts another download and keeps the dialog showing.
                    processReceipt();
                }

            }
        };

}
