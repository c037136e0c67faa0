/*
 * Shows one merchant's details screen and builds its action menu from the user's roles on that
 * merchant. onCreate fills the screen from the merchant held in the shared data cache, then
 * requests the merchant's details and settings, then the user's roles; only after the roles arrive
 * does createMenu build the buttons. Every response comes back through onRequestComplete, which
 * hands it to the UI thread and picks the next step by request id. A single mHttpGet field holds
 * whichever request ran last, so each load handler must read its data before the next request
 * replaces it. Menu buttons open other activities, and onActivityResult moves a finished payment
 * on to a summary screen and optional social posts.
 */
package zallenix.android.ui.merchant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.InventoryItemModel;
import zallenix.android.REST.representations.merchants.MerchantDetailsModel;
import zallenix.android.REST.representations.merchants.MerchantModel;
import zallenix.android.REST.representations.merchants.MerchantSettingsOption;
import zallenix.android.REST.representations.merchants.MerchantUserRoles;
import zallenix.android.REST.representations.passions.PassionDetailsModel;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.FacebookGraph;
import zallenix.android.restkit.Client;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.MerchantCashierInventoryActivity;
import zallenix.android.ui.MerchantNetworkActivity;
import zallenix.android.ui.MerchantOrdersActivity;
import zallenix.android.ui.MerchantRequestPaymentActivity;
import zallenix.android.ui.PassionAccept;
import zallenix.android.ui.ShowSummary;
import zallenix.android.ui.SocialPostActivity;
import zallenix.android.ui.merchant.inventory.ShowMainCategory;
import zallenix.android.ui.merchant.manage.ShowInventoryItemsList;
import zallenix.android.ui.merchant.manage.ShowMerchantMenuItems;
import zallenix.android.ui.merchant.settings.MerchantSettings;
import zallenix.twitter.TwitterApi;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The activity expects DataCacheEngine's merchant to be set before it starts, because onCreate
 * reads its IDs at once.
 */
public class ShowMerchantDetails extends Activity {

	/**
	 * These request ids tag each HttpGet, so onRequestComplete can tell which response arrived.
	 */
	private static final int HTTP_REQ_MERCHANT_DETAILS = 2437;
	private static final int HTTP_REQ_MERCHANT_USER_ROLES = 2416;
	private static final int HTTP_REQ_MANAGE_ITEMS = 2417;

	/**
	 * Holds only the request in flight; loadMerchantDetailsWithSettings, loadUserRoles and
	 * loadInventoryItems each replace it.
	 */
	private HttpGet mHttpGet;

	private MerchantModel mMerchant = null;
	private MerchantUserRoles mMerchantUserRoles = null;
	private MerchantDetailsModel mMerchantDetails;
	LinearLayout mMenu = null;
	ViewGroup mBottomBar = null;
	OnClickListener mAcceptListener = null;
	OnClickListener mSettingsListener = null;
	OnClickListener mHistoryListener = null;
	OnClickListener mNetworkListener = null;
	OnClickListener mSocialListener = null;
	/**
	 * Reset by setUserRole; when false, createMenu draws the social button greyed out and without
	 * a listener.
	 */
	boolean mSocialEnabled = true;
	OnClickListener mPaymentListener = null;
	OnClickListener mManageListener = null;
	OnClickListener mOrdersListener = null;
	OnClickListener mShoppingListener = null;
	ImageButton mMapBtn;
	private Dialog mDialog = null;

	/**
	 * Request codes for startActivityForResult; onActivityResult checks only MERCHANT_ACCEPT and
	 * MERCHANT_SHOPPING.
	 */
	private static final int MERCHANT_ACCEPT = 5555;
	private static final int MERCHANT_HISTORY = 4154;
	private static final int MERCHANT_NETWORK = 4153;
	private static final int MERCHANT_SOCIAL_POST = 4152;
	private static final int MERCHANT_REQ_PAYMENT = 9878;
	private static final int MERCHANT_SETTINGS = 8547;
	private static final int MERCHANT_ORDER = 7551;
	private static final int MERCHANT_MENU = 7551;
	private static final int MERCHANT_SHOPPING = 7550;
	private static final int MERCHANT_INVENTORY = 7549;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_merchant_detail);

		// mMerchant points at the same object as the cache's merchant, so later setSettings calls
		// on either are seen through both.
		mDataCache = DataCacheEngine.connect();
		mMerchant = mDataCache.merchant;
		mWebService = WebServiceEngine.connect();
		mHandler = new Handler();
		// RESTkit gets the merchant and client IDs before any request is built.
		RESTkit.setMerchantID(mMerchant.getMerchantID());
		RESTkit.setClientNumber(mMerchant.ClientNumber);

		mMenu = (LinearLayout) findViewById(R.id.merchant_menu_actions);
		mBottomBar = (ViewGroup) findViewById(R.id.merchant_item_bottom_bar);

		// The cached fields show at once; the network load then adds details and, after the roles
		// arrive, the menu.
		fillMerchantData();
		loadMerchantDetailsWithSettings();
	}

	/**
	 * Built only when the user has inventory management, and kept in mDialog so each button's
	 * listener can dismiss it. The items button also starts the inventory load; the category, menu
	 * and take-inventory buttons only close the dialog.
	 */
	private void createManageDialog() {

		mDialog = new Dialog(this);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.merchant_details_manage_btn);
		mDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation_vertical;

		TextView dialogCancelButton = (TextView) mDialog.findViewById(R.id.merchant_details_manage_cancel);
		dialogCancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		TextView dialogItemsButton = (TextView) mDialog.findViewById(R.id.merchant_details_manage_items);
		dialogItemsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				loadInventoryItems();
			}
		});

		TextView dialogCategoryButton = (TextView) mDialog.findViewById(R.id.merchant_details_manage_category);
		dialogCategoryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		TextView dialogMenuButton = (TextView) mDialog.findViewById(R.id.merchant_details_manage_menu);
		dialogMenuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		TextView dialogTakeInventoryButton = (TextView) mDialog.findViewById(R.id.merchant_details_manage_take_inventory);
		dialogTakeInventoryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

	}

	/**
	 * First step of the load chain, for the member's passion entry for this merchant. If the
	 * resource lookup throws, the error is logged, url stays null, and nothing is requested.
	 */
	private void loadMerchantDetailsWithSettings() {

		String url = null;
		try {
			url = RESTkit.resourceFor("members");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}

		if (url != null) {
			Client sharedClient = RESTkit.sharedClient();
			// For example, member 12 and account 34 give ".../12/passions/34?as=json" after the
			// members base URL.
			url = url + "/" + sharedClient.getMemberId() + "/passions/" + mMerchant.ProvisionAccountID + "?as=json";
			mHttpGet = new HttpGet(url, HTTP_REQ_MERCHANT_DETAILS, this);
			mHttpGet.setRequiredStatusLine(true);
			// This dialog stays open through the roles request and is dismissed in
			// onLoadUserRoles.
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
			mWebService.submit(mHttpGet);
		}
	}

	@Override
	public void onRequestComplete(int aStatus, int aReqId) {
		// Posting to mHandler, created on the UI thread in onCreate, lets the handlers below touch
		// views and dialogs.
		mHandler.post(new Runnable() {
			public void run() {
				if (aStatus == 200) {
					switch (aReqId) {
						case HTTP_REQ_MERCHANT_DETAILS:
							onLoadMerchantDetailsWithSettings();
							break;
						case HTTP_REQ_MERCHANT_USER_ROLES:
							onLoadUserRoles();
							break;
						case HTTP_REQ_MANAGE_ITEMS:
							// The inventory request opens its own progress dialog, so it is
							// dismissed here before the list screen starts.
							mProgressDialog.dismiss();
							onLoadInventoryItems();
							break;
					}
				} else if (aStatus == 400 && aReqId == HTTP_REQ_MERCHANT_DETAILS) {
					// no stored settings for this merchant: fall back to defaults
					onLoadDefaultSettings();
				} else {
					// Any other failure, including a failed roles or inventory request, ends with
					// the dialog dismissed and a network toast.
					mProgressDialog.dismiss();
					showToast(R.string.Network_Error_text);
				}
			}
		});
	}

	/**
	 * Shows a non-cancelable alert whose OK button finishes the activity; touching outside does
	 * not close it.
	 */
	protected void showFailedPopupAndClose() {

		new AlertDialog.Builder(this).setTitle("Merchant").setMessage("Unable to load Merchant Settings due to network error. Please try again later.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).show().setCanceledOnTouchOutside(false);
	}

	/**
	 * Installs default settings and still loads the roles, so the menu is built even when no
	 * settings are stored.
	 */
	protected void onLoadDefaultSettings() {

		mMerchant.setSettings(MerchantSettingsOption.getDefaultSettings());
		loadUserRoles();
	}

	private void onLoadMerchantDetailsWithSettings() {

		// The details are parsed before loadUserRoles runs, because that call replaces mHttpGet.
		mMerchantDetails = mHttpGet.getDataAsInstance(MerchantDetailsModel.class);
		mMerchant.setSettings(mMerchantDetails.merchantsettings);
		mDataCache.merchant.setSettings(mMerchantDetails.merchantsettings);
		// Details are cached under the merchant ID as a decimal string, such as "34".
		mDataCache.merchantDetails.put(Integer.toString(mMerchant.MerchantID), mMerchantDetails);
		checkForFacebook();
		loadUserRoles();
		// The map button appears only when both coordinates are non-empty strings.
		if (mMerchantDetails.latitude != null && mMerchantDetails.latitude.length() > 0 && mMerchantDetails.longitude != null && mMerchantDetails.longitude.length() > 0) {
			mMapBtn = (ImageButton) findViewById(R.id.merchant_details_map_btn);
			mMapBtn.setVisibility(View.VISIBLE);
			mMapBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The FOR_MAP array is ordered longitude, latitude, merchant name.
					startActivity(new Intent(ShowMerchantDetails.this, MerchantOnMapActivity.class).putExtra("FOR_MAP", new String[] { mMerchantDetails.longitude, mMerchantDetails.latitude, mMerchant.getName() }));
				}
			});
		}
		// A server description replaces the cached one and makes the view visible, which
		// fillMerchantData may have hidden.
		if (mMerchantDetails.description.length() > 0) {
			TextView textDescription = (TextView) findViewById(R.id.merchant_details_description);
			textDescription.setText(mMerchantDetails.description);
			textDescription.setVisibility(View.VISIBLE);
		}
	}

	protected void checkForFacebook() {
		// A Facebook link the merchant's token no longer opens is left out of this visit's posts.
		final MerchantSettingsOption settings = mMerchant.getSettings();
		if (settings != null && settings.isFacebook()) {
			// The Graph check is a network call, so it runs on its own thread; a null reply turns
			// the flag off through mHandler on the UI thread.
			new Thread(new Runnable() {
				public void run() {
					if (FacebookGraph.get("me", settings.facebookAccessCode) == null) {
						mHandler.post(new Runnable() {
							public void run() {
								settings.setFacebook(false);
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * Second step of the chain, for the user's roles on this merchant's provisioning account.
	 */
	void loadUserRoles() {

		String url = null;
		try {
			url = RESTkit.resourceFor("merchants");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}

		if (url != null) {
			url = url + "/" + mMerchant.ProvisionAccountID + "/roles";
			url = url + "?as=json";
			mHttpGet = new HttpGet(url, HTTP_REQ_MERCHANT_USER_ROLES, this);
			mHttpGet.setRequiredStatusLine(true);
			mWebService.submit(mHttpGet);
		}
	}

	/**
	 * The roles response ends the load chain: the progress dialog closes and the menu is built.
	 */
	protected void onLoadUserRoles() {

		mMerchantUserRoles = mHttpGet.getDataAsInstance(MerchantUserRoles.class);
		mProgressDialog.dismiss();
		setUserRole();
	}

	/**
	 * Social stays enabled if the user has any one of the admin, social admin or social message
	 * roles, and is disabled only when all three are missing.
	 */
	protected void setUserRole() {

		mSocialEnabled = true;

		if (!mMerchantUserRoles.isAdmin() && !mMerchantUserRoles.isSocialAdmin() && !mMerchantUserRoles.isSocialMsg())
			mSocialEnabled = false;

		// The roles are cached so other screens can read them.
		mDataCache.merchantUserRoles = mMerchantUserRoles;
		createMenu();
	}

	private void fillMerchantData() {

		TextView name = (TextView) findViewById(R.id.merchant_details_business_name);
		name.setText(mMerchant.getName());

		TextView weblink = (TextView) findViewById(R.id.merchant_details_business_weblink);
		weblink.setText(mMerchant.site);
		// Linkify.ALL turns the web address and the phone number into tappable links.
		Linkify.addLinks(weblink, Linkify.ALL);

		TextView phone = (TextView) findViewById(R.id.merchant_details_business_phonenumber);
		phone.setText(mMerchant.phone);
		Linkify.addLinks(phone, Linkify.ALL);

		ImageView imageLogo = (ImageView) findViewById(R.id.merchant_details_business_logo);
		// UrlImageViewHelper shows the placeholder until the logo loads, with a cache duration of
		// 120000 ms.
		UrlImageViewHelper.setUrlDrawable(imageLogo, mMerchant.LogoURI, R.drawable.placeholder, 120000L);

		TextView address = (TextView) findViewById(R.id.merchant_details_business_address);
		address.setText(mMerchant.address);

		TextView textDescription = (TextView) findViewById(R.id.merchant_details_description);
		// An empty cached description hides the view until the server details may supply one.
		if (mMerchant.getDescription().length() == 0) {
			textDescription.setVisibility(View.GONE);
		} else {
			textDescription.setText(mMerchant.getDescription());
			textDescription.setVisibility(View.VISIBLE);
		}
	}

	protected void onShoppingClicked() {
		// mMerchantDetails is null until the first request succeeds, as when the default-settings
		// path ran.
		if (mMerchantDetails == null) {
			showToast(R.string.Internal_Server_error_text);
			return;
		}
		// The cashier screen reads the cart ID from the cache, so it is stored before the launch.
		mDataCache.shoppingCartId = mMerchantDetails.shoppingcartid;
		Intent intent = new Intent(this, MerchantCashierInventoryActivity.class);
		startActivityForResult(intent, MERCHANT_SHOPPING);
	}

	protected void onOrderClicked() {
		Intent intent = new Intent(this, MerchantOrdersActivity.class);
		startActivityForResult(intent, MERCHANT_ORDER);
	}

	protected void onManageClicked() {
		showToast("Sorry, this feature is not available yet.");
	}

	/**
	 * The merchant is passed through a static field on the target activity, not through intent
	 * extras.
	 */
	protected void onSocialClicked() {
		Intent intent = new Intent(this, SocialPostActivity.class);
		SocialPostActivity.merchant = mMerchant;
		startActivityForResult(intent, MERCHANT_SOCIAL_POST);
	}

	protected void onReqPaymentClicked() {

		Intent intent = new Intent(this, MerchantRequestPaymentActivity.class);
		MerchantRequestPaymentActivity.merchant = mMerchant;
		startActivityForResult(intent, MERCHANT_REQ_PAYMENT);
	}

	/**
	 * The network and history screens get both the merchant and the user's roles through their
	 * static fields.
	 */
	protected void onNetworkClicked() {

		Intent intent = new Intent(this, MerchantNetworkActivity.class);
		MerchantNetworkActivity.merchant = mMerchant;
		MerchantNetworkActivity.merchantUserRoles = mMerchantUserRoles;
		startActivityForResult(intent, MERCHANT_NETWORK);
	}

	protected void onHistoryClicked() {

		Intent intent = new Intent(this, MerchantHistoryActivity.class);
		MerchantHistoryActivity.merchant = mMerchant;
		MerchantHistoryActivity.merchantUserRoles = mMerchantUserRoles;
		startActivityForResult(intent, MERCHANT_HISTORY);
	}

	protected void onSettingsClicked() {

		Intent intent = new Intent(this, MerchantSettings.class);
		startActivityForResult(intent, MERCHANT_SETTINGS);

	}

	protected void onAcceptClicked() {

		if (mMerchantDetails == null) {
			showToast(R.string.Internal_Server_error_text);
		} else {
			Intent intent = getAcceptIntent(this);
			if (intent != null)
				startActivityForResult(intent, MERCHANT_ACCEPT);
		}
	}

	/**
	 * Builds the PassionAccept intent from the merchant, its settings and the accepted payment
	 * types in the details.
	 */
	private Intent getAcceptIntent(Context context) {

		// These defaults are read before null settings are replaced, so a merchant without
		// settings sends no tip, tax "0.0" and no CVV or ZIP check.
		Boolean show = false;
		String tax = "0.0";
		Boolean cvv = false;
		Boolean zip = false;

		if (mMerchant.getSettings() != null) {
			show = mMerchant.getSettings().isAllowTip();
			tax = mMerchant.getSettings().taxRate;
			cvv = mMerchant.getSettings().isRequiredCCV();
			zip = mMerchant.getSettings().isRequiredZip();
		}
		// Defaults are installed here so the getSettings() calls in the extras below cannot return
		// null.
		if (mMerchant.getSettings() == null)
			mMerchant.setSettings(MerchantSettingsOption.getDefaultSettings());
		String id = Integer.toString(mMerchant.MerchantID);
		Intent intent = null;

		// An entry already cached for this ID is kept; a new one carries only the current
		// settings.
		if (!mDataCache.passionDetails.containsKey(id)) {
			PassionDetailsModel data = new PassionDetailsModel();
			data.merchantsettings = mMerchant.getSettings();
			mDataCache.passionDetails.put(id, data);
		}

		intent = new Intent(context, PassionAccept.class).putExtra("ID", id).putExtra("NAME", mMerchant.Name).putExtra("CLIENT_NUMBER", mMerchant.ClientNumber).putExtra("PROCESS_ACC_NUMBER", mMerchant.ProcessingAccountNumber).putExtra("CATEGORY", "merchants").putExtra("SHOW_TIP", show)
				.putExtra("TAX_RATE", tax)
				.putExtra("CVV_REQ", cvv).putExtra("ZIP_REQ", zip).putExtra("NON_PROFIT", mMerchant.isNonProfit()).putExtra("POST_FACEBOOK", mMerchant.getSettings().isFacebook())
				.putExtra("POST_TWITTER", mMerchant.getSettings().isTwitter()).putExtra("TWITTER_ACCESS_CODE", mMerchant.getSettings().twitterAccessCode).putExtra("TWITTER_ACCESS_SECRET_CODE", mMerchant.getSettings().twitterAccessSecretCode).putExtra("FACEBOOK_ACCESS_CODE", mMerchant.getSettings().facebookAccessCode).putExtra("POST_ACTION_TEXT", mMerchant.getSettings().postActionText)
				.putExtra("POST_AMOUNT", mMerchant.getSettings().isPostAmount()).putExtra("POST_NAME", mMerchant.getSettings().isPostName()).putExtra("WWW", "")

				.putExtra("PROV_ACC_ID", mMerchant.ProvisionAccountID).putExtra("CAN_ACCEPT_AMEX", mMerchantDetails.CanAcceptAMEX()).putExtra("CAN_ACCEPT_CASH", mMerchantDetails.CanAcceptCash()).putExtra("CAN_ACCEPT_CHECK", mMerchantDetails.CanAcceptCheck()).putExtra("CAN_ACCEPT_DISCOVER", mMerchantDetails.CanAcceptDiscover()).putExtra("CAN_ACCEPT_MASTERCARD", mMerchantDetails.CanAcceptMasterCard()).putExtra("CAN_ACCEPT_VISA", mMerchantDetails.CanAcceptVISA())
				.putExtra("LOGO_URL", mMerchant.LogoURI);

		return intent;
	}

	@Override
	protected void onDestroy() {
		// Clearing the cached merchant ends this screen's hold on it.
		mDataCache.merchant = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent) {

		// -999: logout requested, -995: payment done with social post data, -998: payment accepted
		if (aResultCode == AppSettings.TIMEOUT) {
			super.onLogout();
		} else if (aResultCode != Activity.RESULT_CANCELED) {

			// After an accept or cashier flow, social data sent back is posted first; then the
			// summary opens under MERCHANT_ACCEPT, so its own result returns here as an accept
			// result.
			if ((aRequestCode == MERCHANT_ACCEPT || aRequestCode == MERCHANT_SHOPPING) && aResultCode == AppSettings.OK_SUMMARY_NEXT) {
				if (aIntent != null) {
					Bundle data = aIntent.getBundleExtra("SOCIAL_POST");
					if (data != null)
						postSocial(data);
				}
				Intent intent = new Intent(this, ShowSummary.class);
				MerchantSettingsOption options = mMerchant.getSettings();
				intent.putExtra("EVENT", options.paymentEvent);
				// Prefixing "" turns the event value into a String extra.
				intent.putExtra("EVENT_AMOUNT", "" + options.paymentEventValue);
				intent.putExtra("DEPARTMENT", options.paymentDepartment);
				intent.putExtra("TEAM", options.paymentTeam);
				intent.putExtra("CAMPAIGN", options.paymentCampaign);
				startActivityForResult(intent, MERCHANT_ACCEPT);
			} else if (aRequestCode == MERCHANT_ACCEPT && aResultCode == AppSettings.DONE) {
				showNoteWithOK(R.string.Payment_Accepted_text, R.string.Your_payment_accepted_text);
			}

		}
	}

	/**
	 * Returns one vertical tile with the icon above the label. Only the image gets the click
	 * listener, not the tile or its text.
	 */
	private View addMenuItem(Bitmap aBm, int aLayoutId, int aTxtId, OnClickListener aOnClickListener, int aLeftMargin, int aRightMargin) {

		LinearLayout ll = new LinearLayout(getApplicationContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Margins are in pixels: the right margin always gets 5 more, so the last tile's 5 becomes
		// 10, and the bottom is 10.
		lp.setMargins(aLeftMargin, 5, aRightMargin + 5, 10);
		ll.setLayoutParams(lp);
		ll.setBackgroundResource(aLayoutId);
		ll.setGravity(Gravity.CENTER);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(7, 7, 7, 7);

		ImageView iv = new ImageView(getApplicationContext());
		LinearLayout.LayoutParams ivSpecs = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
		iv.setLayoutParams(ivSpecs);
		iv.setImageBitmap(aBm);
		if (aOnClickListener != null)
			iv.setOnClickListener(aOnClickListener);
		ll.addView(iv);

		TextView tv = new TextView(getApplicationContext());
		LinearLayout.LayoutParams tvSpecs = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		tv.setLayoutParams(tvSpecs);
		tv.setGravity(Gravity.CENTER);
		tv.setText(aTxtId);
		// A null listener marks a disabled button, and its label turns grey instead of white.
		if (aOnClickListener != null)
			tv.setTextColor(getResources().getColor(R.color.white));
		else
			tv.setTextColor(getResources().getColor(R.color.grey_disabled));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		ll.addView(tv);
		return ll;
	}

	private void createMenu() {

		// Integer division scales icons to the screen; an 800×480 screen gives 800/12+15 = 81 high
		// and 480/7+15 = 83 wide.
		int btnHeight = mDataCache.deviceScreenHeight / 12 + 15;
		int btnWidth = mDataCache.deviceScreenWidth / 7 + 15;

		// Each icon is decoded, scaled to the button size, and its raw decode recycled; only the
		// scaled bitmap reaches addMenuItem.
		Bitmap raw = BitmapFactory.decodeResource(getResources(), R.drawable.menu_accept);
		Bitmap bitmap = Bitmap.createScaledBitmap(raw, btnWidth, btnHeight, true);
		raw.recycle();
		// Each listener plays the image_click animation on the tapped view and runs the action 400
		// ms later, so the animation shows first.
		mAcceptListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation myFadeInAnimation = AnimationUtils.loadAnimation(ShowMerchantDetails.this, R.anim.image_click);
				v.startAnimation(myFadeInAnimation);
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						onAcceptClicked();
					}
				}, 400);
			}

		};
		// Only the first tile gets a left margin of 5, keeping it off the edge of the row.
		mMenu.addView(addMenuItem(bitmap, R.drawable.btn_keyboard_key_trans_normal, R.string.accept, mAcceptListener, 5, 0));

		raw = BitmapFactory.decodeResource(getResources(), R.drawable.menu_settings);
		bitmap = Bitmap.createScaledBitmap(raw, btnWidth, btnHeight, true);
		raw.recycle();
		mSettingsListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation myFadeInAnimation = AnimationUtils.loadAnimation(ShowMerchantDetails.this, R.anim.image_click);
				v.startAnimation(myFadeInAnimation);
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						onSettingsClicked();
					}
				}, 400);
			}

		};
		mMenu.addView(addMenuItem(bitmap, R.drawable.btn_keyboard_key_trans_normal, R.string.Settings_text, mSettingsListener, 0, 0));

		raw = BitmapFactory.decodeResource(getResources(), R.drawable.menu_history);
		bitmap = Bitmap.createScaledBitmap(raw, btnWidth, btnHeight, true);
		raw.recycle();
		mHistoryListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation myFadeInAnimation = AnimationUtils.loadAnimation(ShowMerchantDetails.this, R.anim.image_click);
				v.startAnimation(myFadeInAnimation);
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						onHistoryClicked();
					}
				}, 400);
			}

		};
		mMenu.addView(addMenuItem(bitmap, R.drawable.btn_keyboard_key_trans_normal, R.string.history, mHistoryListener, 0, 0));

		raw = BitmapFactory.decodeResource(getResources(), R.drawable.menu_network);
		bitmap = Bitmap.createScaledBitmap(raw, btnWidth, btnHeight, true);
		raw.recycle();
		mNetworkListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation myFadeInAnimation = AnimationUtils.loadAnimation(ShowMerchantDetails.this, R.anim.image_click);
				v.startAnimation(myFadeInAnimation);
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						onNetworkClicked();
					}
				}, 400);
			}

		};
		mMenu.addView(addMenuItem(bitmap, R.drawable.btn_keyboard_key_trans_normal, R.string.network, mNetworkListener, 0, 0));

		raw = BitmapFactory.decodeResource(getResources(), R.drawable.menu_facebook);
		bitmap = Bitmap.createScaledBitmap(raw, btnWidth, btnHeight, true);
		raw.recycle();
		if (mSocialEnabled == false) {
			// shown greyed out without a listener
			mMenu.addView(addMenuItem(bitmap, R.drawable.btn_keyboard_key_trans_normal, R.string.social, null, 0, 0));
		} else {
			mSocialListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					Animation myFadeInAnimation = AnimationUtils.loadAnimation(ShowMerchantDetails.this, R.anim.image_click);
					v.startAnimation(myFadeInAnimation);
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							onSocialClicked();
						}
					}, 400);
				}

			};
			mMenu.addView(addMenuItem(bitmap, R.drawable.btn_keyboard_key_trans_normal, R.string.social, mSocialListener, 0, 0));
		}

		raw = BitmapFactory.decodeResource(getResources(), R.drawable.menu_money);
		bitmap = Bitmap.createScaledBitmap(raw, btnWidth, btnHeight, true);
		raw.recycle();
		mPaymentListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation myFadeInAnimation = AnimationUtils.loadAnimation(ShowMerchantDetails.this, R.anim.image_click);
				v.startAnimation(myFadeInAnimation);
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						onReqPaymentClicked();
					}
				}, 400);
			}

		};
		mMenu.addView(addMenuItem(bitmap, R.drawable.btn_keyboard_key_trans_normal, R.string.Pay_Req_text, mPaymentListener, 0, 0));

		raw = BitmapFactory.decodeResource(getResources(), R.drawable.menu_shopping);
		bitmap = Bitmap.createScaledBitmap(raw, btnWidth, btnHeight, true);
		raw.recycle();
		mShoppingListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation myFadeInAnimation = AnimationUtils.loadAnimation(ShowMerchantDetails.this, R.anim.image_click);
				v.startAnimation(myFadeInAnimation);
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						onShoppingClicked();
					}
				}, 400);
			}

		};
		mMenu.addView(addMenuItem(bitmap, R.drawable.btn_keyboard_key_trans_normal, R.string.cashier, mShoppingListener, 0, 0));

		raw = BitmapFactory.decodeResource(getResources(), R.drawable.menu_orders);
		bitmap = Bitmap.createScaledBitmap(raw, btnWidth, btnHeight, true);
		raw.recycle();
		mOrdersListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation myFadeInAnimation = AnimationUtils.loadAnimation(ShowMerchantDetails.this, R.anim.image_click);
				v.startAnimation(myFadeInAnimation);
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						onOrderClicked();
					}
				}, 400);
			}

		};
		mMenu.addView(addMenuItem(bitmap, R.drawable.btn_keyboard_key_trans_normal, R.string.orders, mOrdersListener, 0, 0));

		// The manage tile and its dialog exist only when inventoryManagement is exactly "1"; null
		// or any other value leaves them out.
		if (mMerchantUserRoles.inventoryManagement != null && mMerchantUserRoles.inventoryManagement.equals("1")) {
			raw = BitmapFactory.decodeResource(getResources(), R.drawable.menu_cart);
			bitmap = Bitmap.createScaledBitmap(raw, btnWidth, btnHeight, true);
			raw.recycle();
			mManageListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					Animation myFadeInAnimation = AnimationUtils.loadAnimation(ShowMerchantDetails.this, R.anim.image_click);
					v.startAnimation(myFadeInAnimation);
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							onManageClicked();
						}
					}, 400);
				}

			};
			// As the last tile, this one gets a right margin of 5, which addMenuItem raises to 10.
			mMenu.addView(addMenuItem(bitmap, R.drawable.btn_keyboard_key_trans_normal, R.string.Manage_text, mManageListener, 0, 5));

			createManageDialog();
		}
	}

	/**
	 * These public View-argument handlers have the signature android:onClick expects from a
	 * layout.
	 */
	public void onMenuClicked(View view) {
		Intent intent = new Intent(this, ShowMerchantMenuItems.class);
		startActivityForResult(intent, MERCHANT_MENU);
	}

	public void onInventoryClicked(View view) {
		Intent intent = new Intent(this, ShowMainCategory.class);
		startActivityForResult(intent, MERCHANT_INVENTORY);
	}

	@Override
	public void onBackPressed() {
		// Back always reports RESULT_CANCELED to the caller before finishing.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Static and run on a new thread, since the Twitter and Facebook calls go over the network;
	 * only bundles whose CATEGORY is "merchants" are posted.
	 */
	protected static void postSocial(Bundle aData) {

		new Thread(new Runnable() {
			public void run() {

				if (aData.getString("CATEGORY").equals("merchants"))
					postSocialOnMerchant(aData);
			}
		}).start();
	}

	/**
	 * Builds the post text from the bundle and sends it to Twitter, Facebook, or both, as their
	 * flags say.
	 */
	private static void postSocialOnMerchant(Bundle data) {

		String payeeText = data.getString("PAYEE");
		String actionText = data.getString("POST_ACTION_TEXT");
		// A blank action text becomes "payment", or "difference" when NON_PROFIT is true.
		if (actionText == null || actionText.length() == 0)
			if (data.getBoolean("NON_PROFIT", false) == false)
				actionText = "payment";
			else
				actionText = "difference";

		// e.g. "Jane Doe bought coffee at Corner Coffee House $21.65"
		actionText += " " + data.getString("NAME");
		// For example, blank action text, NAME "Shop", POST_AMOUNT true and AMOUNT "5.00" give
		// "payment Shop 5.00".
		if (data.getBoolean("POST_AMOUNT", false))
			actionText += " " + data.getString("AMOUNT");
		// The payee name is added in front only when POST_NAME is set and the payee text is
		// non-empty.
		if (data.getBoolean("POST_NAME", false) && payeeText != null && payeeText.length() > 0) {
			actionText = payeeText + " " + actionText;
		}

		if (data.getBoolean("POST_TWITTER", false)) {
			TwitterApi.tweet(data.getString("TWITTER_ACCESS_CODE"), data.getString("TWITTER_ACCESS_SECRET_CODE"), actionText);
		}
		if (data.getBoolean("POST_FACEBOOK", false)) {
			FacebookGraph.post(data.getString("FACEBOOK_ACCESS_CODE"), "me/feed", actionText);
		}

	}

	/**
	 * Asks for the merchant's first ten inventory items (begin=1, end=10), keyed by MerchantID
	 * rather than the provisioning account ID.
	 */
	private void loadInventoryItems() {

		String url = null;
		try {
			url = RESTkit.resourceFor("inventory");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}

		if (url != null) {
			url = url + "/" + Integer.toString(mMerchant.MerchantID) + "/inventory?as=json&begin=1&end=10&search=&categoryid=0&excludemenuid=0&shoppingcartid=0";
			mHttpGet = new HttpGet(url, HTTP_REQ_MANAGE_ITEMS, this);
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
			mWebService.submit(mHttpGet);
		}
	}

	/**
	 * The TypeToken keeps the ArrayList<InventoryItemModel> element type, which would otherwise be
	 * lost, for parsing the JSON array.
	 */
	private void onLoadInventoryItems() {

		Type listType = new TypeToken<ArrayList<InventoryItemModel>>() {
		}.getType();
		// The list screen reads the items from the cache, so they are stored before it starts.
		mDataCache.merchantInventoryItems = mHttpGet.getDataAsArrayList(listType);
		Intent intent = new Intent(this, ShowInventoryItemsList.class);
		startActivityForResult(intent, 1);
	}

}
