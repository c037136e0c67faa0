/*
 * Shows one merchant's details and offers three actions for it (favourite, join and volunteer) as
 * image buttons in a menu. The merchant ID comes from the launching intent. onCreate starts the
 * details GET and builds the menu. Each button posts its action for that merchant and the current
 * member. Both kinds of request report back through onRequestComplete, which routes by request ID
 * to onLoadPassionMerchantDetails or onSubmitSuccess. The progress dialog marks a request in
 * flight: submit refuses to start while it is showing, and each handled reply dismisses it. A
 * successful action ends the screen with RESULT_OK and the request ID under REQUEST.
 */
package zallenix.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;

import zallenix.android.R;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.net.HttpURLConnection;

public class PassionAddMerchantDetails extends IPhoneHeaderActivity {

    private ImageLoader mImageLoader;
    private ImageView mMerchantLogo;
    /**
     * Parsed details from the last successful GET; null before that and whenever parsing gives
     * null.
     */
    PassionMerchantDetails mDetails;
    public static final String MERCHANT_ID = "MerchantID";
    public static final String REQUEST = "Request";
    /**
     * Request IDs passed to HttpPost and matched in onRequestComplete; the matching one is also
     * handed back to the caller under REQUEST when an action succeeds.
     */
    public static final int HTTP_REQ_FAVOURITE = 856;
    public static final int HTTP_REQ_JOIN = 964;
    public static final int HTTP_REQ_VOLUNTEER = 969;
    /**
     * Kept apart from the three action IDs so onRequestComplete can tell a details reply from an
     * action reply.
     */
    private static final int HTTP_REQ_PASSION_MERCHANT_DETAILS = 22312;
    private HttpGet mHttpGet;
    /**
     * Last action post; onSubmitSuccess reads its reply, so only one action may be in flight,
     * which submit enforces through the progress dialog.
     */
    private HttpPost<ActionRequest> mHttpPost;

    /**
     * Click handlers of the three menu buttons, assigned in createMenu.
     */
    View.OnClickListener mFavoriteListener = null;
    View.OnClickListener mJoinListener = null;
    View.OnClickListener mVolunteerListener = null;
    LinearLayout mMenu = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById. createMenu runs after the GET is
        // submitted and fills mMenu, which is looked up first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passion_add_merchant_detail_layout);
        mMenu = (LinearLayout) findViewById(R.id.add_merchant_menu_items);
        setTitle("Merchant");
        mImageLoader = new ImageLoader(this);
        mMerchantLogo = (ImageView) findViewById(R.id.passion_merchant_logo);
        // Starts the asynchronous load; the views are filled only when
        // onLoadPassionMerchantDetails runs.
        getMerchantDetails(getIntent().getStringExtra(MERCHANT_ID));
        createMenu();
    }

    /**
     * Each of these three pairs a menu button with its action path segment and request ID. They
     * run 400 ms after a click, from the handlers built in createMenu.
     */
    protected void favoriteClicked() {
        submit("favorite", HTTP_REQ_FAVOURITE);
    }

    protected void joinClicked() {
        submit("join", HTTP_REQ_JOIN);
    }

    protected void volunteerClicked() {
        submit("volunteer", HTTP_REQ_VOLUNTEER);
    }

    /**
     * Posts one action for the current merchant and member. An open progress dialog blocks a new
     * post, whether it belongs to the details load or an earlier action, so repeated taps during a
     * request do nothing. If the merchants resource cannot be resolved, the failure is only logged
     * and nothing is sent.
     */
    private void submit(String action, int Request) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        }
        String url = null;
        try {
            url = RESTkit.resourceFor("merchants");

        } catch (ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
        } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
        }
        if (url != null) {
            // Appends merchant, action and member to the resolved base. For example, merchant 42,
            // action join and member 7 give base/42/join/7?as=json.
            url += "/" + getIntent().getStringExtra(MERCHANT_ID) + "/" + action + "/" + RESTkit.getMemberId() + "?as=json";

            ActionRequest actionRequest = new ActionRequest();
            // The member ID goes both into the path and into the request body object.
            actionRequest.memberID = RESTkit.getMemberId();

            mHttpPost = new HttpPost<PassionAddMerchantDetails.ActionRequest>(url, actionRequest,
                    ActionRequest.class, Request, this);
            mHttpPost.setRequiredStatusLine(true);
            mWebService.submit(mHttpPost);
            // Opened after submitting and kept until onRequestComplete handles the reply; it is
            // also what the guard at the top of submit checks.
            mProgressDialog = ProgressDialog.show(this, null, "Submitting...", false);
        }

    }

    /**
     * Requests the details JSON for the given merchant. As in submit, a missing resource is only
     * logged, and in that case no request is sent and no dialog opens.
     */
    public void getMerchantDetails(String aMerchantID) {
        String url = null;
        try {
            url = RESTkit.resourceFor("passion_merchant_details");

        } catch (ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
        } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
        }
        if (url != null) {
            url += "/" + aMerchantID;
            url += "?as=json";
            mHttpGet = new HttpGet(url, HTTP_REQ_PASSION_MERCHANT_DETAILS, this);
            mWebService.submit(mHttpGet);

            mProgressDialog = ProgressDialog.show(this, null, "Loading Details...", false);
        }
    }

    /**
     * Request body for an action, with the memberID key set by the Gson annotation.
     */
    public class ActionRequest {
        @SerializedName("memberID")
        public int memberID;

    }

    /**
     * Reply to an action post. Only a ResponseMessage equal to SUCCESS counts as success, whatever
     * ResponseCode holds.
     */
    public class SubmitResponse {
        public static final String SUCCESS = "Success";
        @SerializedName("id")
        public String id;
        @SerializedName("ResponseMessage")
        public String ResponseMessage;
        @SerializedName("ResponseCode")
        public String ResponseCode;

    }

    @Override
    public void onRequestComplete(final int aStatus, final int aReqId) {
        super.onRequestComplete(aStatus, aReqId);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (aStatus) {
                case HttpURLConnection.HTTP_OK:
                    switch (aReqId) {
                    case HTTP_REQ_PASSION_MERCHANT_DETAILS:
                        onLoadPassionMerchantDetails();
                        break;
                    case HTTP_REQ_FAVOURITE:
                    case HTTP_REQ_JOIN:
                    case HTTP_REQ_VOLUNTEER:
                        onSubmitSuccess(aReqId);
                        break;
                    }
                    break;
                default:
                    mProgressDialog.dismiss();
                    showToast("--- Networking error ----");
                }
            }
        });
    }

    /**
     * Dismisses the dialog, then reads the post's reply. On success the request ID is returned so
     * the caller knows which action went through, and the screen closes. Any other message is
     * shown in a dialog titled by the action, and the screen stays open. A reply that parses to
     * null leads to nothing further.
     */
    protected void onSubmitSuccess(int aReqId) {
        mProgressDialog.dismiss();
        SubmitResponse response = mHttpPost.getDataAsInstance(SubmitResponse.class);
        if (response != null) {
            if (response.ResponseMessage.equals(SubmitResponse.SUCCESS)) {
                Intent data = new Intent();
                data.putExtra(REQUEST, aReqId);
                setResult(RESULT_OK, data);
                finish();
            } else {
                String Title;
                if (aReqId == HTTP_REQ_FAVOURITE) {
                    Title = "Favourite";
                } else if (aReqId == HTTP_REQ_JOIN) {
                    Title = "Join";
                } else {
                    Title = "Volunteer";
                }
                new AlertDialog.Builder(this).setTitle(Title).setMessage(response.ResponseMessage).create().show();
            }
        }
    }

    /**
     * Details keyed by the JSON names in the annotations; this screen displays name, site, slogan,
     * description and the logo found at uri.
     */
    public class PassionMerchantDetails {
        @SerializedName("id")
        public String id;
        @SerializedName("name")
        public String name;
        @SerializedName("nonprofitindicator")
        public String nonprofitindicator;
        @SerializedName("slogan")
        public String slogan;
        @SerializedName("uri")
        public String uri;
        @SerializedName("active")
        public String active;
        @SerializedName("description")
        public String description;
        @SerializedName("site")
        public String site;

        public PassionMerchantDetails(String id, String name, String nonprofitindicator, String slogan, String uri,
                String active, String description, String site) {
            this.id = id;
            this.name = name;
            this.nonprofitindicator = nonprofitindicator;
            this.slogan = slogan;
            this.uri = uri;
            this.active = active;
            this.description = description;
            this.site = site;
        }

    }

    @SuppressLint("ParserError")
    public void onLoadPassionMerchantDetails() {
        mDetails = mHttpGet.getDataAsInstance(PassionMerchantDetails.class);
        if (mDetails == null) {
            mProgressDialog.dismiss();
            return;
        }

        TextView merchantName = (TextView) findViewById(R.id.passion_merchant_name);
        merchantName.setText(mDetails.name);
        TextView merchantURL = (TextView) findViewById(R.id.passion_merchant_www);
        merchantURL.setText(mDetails.site);
        TextView merchantSlogan = (TextView) findViewById(R.id.passion_merchant_slogan);
        merchantSlogan.setText(mDetails.slogan);
        TextView merchantDescription = (TextView) findViewById(R.id.passion_merchant_description);
        merchantDescription.setText(mDetails.description);

        // Loads the logo from uri into the header image, with no completion listener.
        mImageLoader.DisplayImage(mDetails.uri, mMerchantLogo, null);

        mProgressDialog.dismiss();

    }

    /**
     * Builds the three action buttons. Each icon is decoded and scaled to one size derived from
     * the screen. It is paired with a listener that plays the click animation and calls the action
     * 400 ms later, so the animation is seen before the request starts.
     */
    private void createMenu() {
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int factor = 15;
        // The size grows with the screen plus a fixed 15 px. On a 1080 x 1920 display, h = 1920/12
        // + 15 = 175 and w = 1080/7 + 15 = 154 + 15 = 169, using integer division.
        int h = dm.heightPixels / 12 + factor;
        int w = dm.widthPixels / 7 + factor;
        Bitmap bmSmall = BitmapFactory.decodeResource(getResources(), R.drawable.menu_star);
        Bitmap scaledBm = Bitmap.createScaledBitmap(bmSmall, w, h, true);
        // Only the scaled copy is kept, so each decoded source that is not the scaled copy itself
        // is recycled right after scaling.
        if (scaledBm != bmSmall) {
            bmSmall.recycle();
        }
        mFavoriteListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(PassionAddMerchantDetails.this, R.anim.image_click));
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        favoriteClicked();
                    }
                }, 400);

            }
        };
        // Only the first cell gets a 5 px left margin; the next two use 0.
        mMenu.addView(addMenuItem(scaledBm, R.drawable.btn_keyboard_key_trans_normal, R.string.favorite,
                mFavoriteListener, 5));
        // The bitmap variables are reused for each icon; the previous scaled bitmap now belongs to
        // its ImageView and is not recycled.
        bmSmall = BitmapFactory.decodeResource(getResources(), R.drawable.menu_people);

        mJoinListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(PassionAddMerchantDetails.this, R.anim.image_click));
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        joinClicked();
                    }
                }, 400);

            }
        };

        // Same scale-then-recycle step as for the star icon.
        scaledBm = Bitmap.createScaledBitmap(bmSmall, w, h, true);
        if (scaledBm != bmSmall) {
            bmSmall.recycle();
        }
        mMenu.addView(addMenuItem(scaledBm, R.drawable.btn_keyboard_key_trans_normal, R.string.Join_text, mJoinListener, 0));
        bmSmall = BitmapFactory.decodeResource(getResources(), R.drawable.menu_handshake);

        mVolunteerListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                v.startAnimation(AnimationUtils.loadAnimation(PassionAddMerchantDetails.this, R.anim.image_click));
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        volunteerClicked();
                    }
                }, 400);

            }
        };

        scaledBm = Bitmap.createScaledBitmap(bmSmall, w, h, true);
        if (scaledBm != bmSmall) {
            bmSmall.recycle();
        }
        mMenu.addView(addMenuItem(scaledBm, R.drawable.btn_keyboard_key_trans_normal, R.string.volunteer, mVolunteerListener, 0));
    }

    /**
     * Makes one menu cell: a vertical layout with the given background, holding the icon above the
     * label, both weighted 1.0. The listener goes on the image only, so tapping the label does
     * nothing. With a null listener the icon gets no click handler and the label is drawn in the
     * disabled grey.
     */
    private View addMenuItem(Bitmap aBm, int aLayoutId, int aTxtId, View.OnClickListener aOnClickListener, int aLeftMargin) {
        LinearLayout layout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins and padding are raw pixel values, unlike the label text size, which is in dip.
        layoutParams.setMargins(aLeftMargin, 5, 5, 10);
        layout.setLayoutParams(layoutParams);
        layout.setBackgroundResource(aLayoutId);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(7, 7, 7, 7);
        ImageView imageView = new ImageView(getApplicationContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        imageView.setLayoutParams(lp);
        imageView.setImageBitmap(aBm);
        if (aOnClickListener != null) {
            imageView.setOnClickListener(aOnClickListener);
        }
        layout.addView(imageView);

        TextView textView = new TextView(getApplicationContext());
        android.view.ViewGroup.LayoutParams textLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        textView.setLayoutParams(textLp);
        textView.setGravity(Gravity.CENTER);
        textView.setText(aTxtId);
        if (aOnClickListener != null) {
            textView.setTextColor(getResources().getColor(R.color.white));
        } else {
            textView.setTextColor(getResources().getColor(R.color.grey_disabled));
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        layout.addView(textView);
        return layout;
    }

}
