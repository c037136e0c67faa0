/*
 * Shows the merchant's cart as rows with plus and minus quantity buttons under a running subtotal,
 * and sends edited rows to the server before it closes or opens checkout. fillData builds one row
 * per cart item, and each row's CalcPrice sets that row's flag in changed when its quantity moves.
 * publishCart sends a PUT for the first flagged row only; when it succeeds, onUpdateCart clears
 * that flag and calls publishCart again, until no flag is left. The back key shows or hides a
 * panel of continue, delete and cancel buttons; a delete that succeeds clears the local cart and
 * closes the screen.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.CashierInventoryItem;
import zallenix.android.app.webservice.HttpPut;
import zallenix.android.app.webservice.ServerResponse;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.CartUtil;
import zallenix.android.helpers.CurrencyConverter;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.helpers.ViewHolderMap;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.util.ArrayList;

public class MerchantCartSummary extends IPhoneHeaderActivity {

	/**
	 * Request ids that onRequestComplete uses to tell which PUT has finished.
	 */
	private static final int HTTP_REQ_UPDATE_CART = 3145;
	private static final int HTTP_REQ_DELETE_CART = 3274;

	/**
	 * Set by saveCart and read only once publishCart finds no flagged row left to send.
	 */
	private boolean closeAfterPublish = false;
	private LinearLayout layoutList;
	private ArrayList<CashierInventoryItem> cartList;
	/**
	 * One flag per entry of cartList, at the same index; true means the quantity was edited and
	 * not yet saved. fillData rebuilds it, with every flag false.
	 */
	private boolean[] changed;
	/**
	 * Index of the row whose PUT is in flight, so onUpdateCart knows which flag to clear.
	 */
	private int updateIndex;
	
	/**
	 * Body of the PUT that saves one cart line; taxable is sent as 1 or 0.
	 */
	public class SaveCartRequest {
		public String description;
		public String item;
		public int itemid;
		public double price;
		public int quantity;
		public int shoppingcartid;
		public int taxable;
	}

	public class SaveCartResponse {

		public ServerResponse Response;

	}

	public class DeleteCartResponse {

		public ServerResponse Response;

	}

	/**
	 * Body of the delete PUT, filled from the cart's first item when there is one.
	 */
	public class DeleteCartRequest {

		public int itemid;
		public double price;
		public int quantity;
	}

	private HttpPut<SaveCartRequest> mHttpSavePut;
	private HttpPut<DeleteCartRequest> mHttpPut;
	private TextView textAmount;
	private ImageLoader imageLoader;
	private Button buttonContinue;
	private View layoutButtons;
	private Button buttonDeleteCart;
	private Button buttonCancel;
	private boolean toShowCheckout = false;
	private static final int CHECKOUT = 3124;
	private static final String CHANGED = "changed";
	/**
	 * One density-independent pixel in screen pixels, used as the separator height.
	 */
	protected int oneDP;
	protected CartUtil cart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isGlobalVariableExist()) {

			setContentView(R.layout.merchant_cart_summary);

			mDataCache = DataCacheEngine.connect();

			// get pixel from dp
			oneDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					1, this.getResources().getDisplayMetrics());

			cart = new CartUtil(this);

			setTitle(R.string.Cart_Summary);
			setActionText(getString(R.string.Check_Out_text));

			showActionButton();
			showBackButton();

			setBackText(getString(R.string.close));

			imageLoader = new ImageLoader(this);

			// setupViews must run before fillData, which uses layoutList and textAmount.
			setupViews();
			fillData();
			// Rows changed but not yet saved stay marked when the screen is recreated.
			boolean[] saved = savedInstanceState == null ? null : savedInstanceState.getBooleanArray(CHANGED);
			// The length check matters because changed is indexed by row: if the cart now has a
			// different number of items, the saved flags would point at the wrong rows, so they
			// are dropped.
			if (saved != null && saved.length == changed.length)
				changed = saved;
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBooleanArray(CHANGED, changed);
	}

	private void fillData() {

		cartList = cart.getCartItems();

		// Old rows are cleared first so that a refill does not add them twice.
		layoutList.removeAllViews();

		boolean isFirst = true;
		changed = new boolean[cartList.size()];
		int i = 0;
		for (CashierInventoryItem item : cartList) {

			if (isFirst) {
				isFirst = false;
			} else {
				// Separators go only between rows, so three items give two separators.
				addSeperator();
			}

			addCartItem(item, i);

			i++;

		}

		calcSubTotal();

	}

	private void addSeperator() {
		View view = new View(this);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, oneDP));
		view.setBackgroundResource(R.drawable.iphone_content_seperator);
		layoutList.addView(view);
	}

	private void addCartItem(final CashierInventoryItem item, int i) {

		changed[i] = false;

		View view = getLayoutInflater().inflate(
				R.layout.merchant_cart_summary_itemt, layoutList, false);
		ViewHolderMap viewHolder = ViewHolderMap.getViewHolder(view);

		viewHolder.getTextView(R.id.textName).setText(item.item);
		viewHolder.getTextView(R.id.textPrice).setText(formatCurrency(item.price));

		final ImageView imagePhoto = viewHolder.getImageView(R.id.imagePhoto);
		imagePhoto.setTag(item.image);

		// Items already known to have no image go straight to the placeholder, with no load
		// attempt.
		if (item.noIconFound || item.image == null || item.image.length() == 0) {
			imagePhoto.setImageResource(R.drawable.inventory_item);
		} else {

			imageLoader.DisplayImage(item.image, imagePhoto, new ImageLoader.OnImageLoadedListener() {
				@Override
				public void onImageLoaded(Bitmap bitmap) {
					if (bitmap == null) {
						// Marks the item so a later rebuild of the list skips the failed load.
						item.noIconFound = true;
						imagePhoto.setImageResource(R.drawable.inventory_item);
					}
				}
			});

			// The placeholder shows while the load is pending; the listener only reacts to a null
			// bitmap.
			imagePhoto.setImageResource(R.drawable.inventory_item);

		}

		// setup count,price ~ quantity
		new CalcPrice(item, viewHolder, i);

		layoutList.addView(view);

	}

	/**
	 * Ties one row's quantity label and plus and minus buttons to its item, and to index i in
	 * changed. The click listeners keep it alive after the constructor returns.
	 */
	private class CalcPrice {

		private CashierInventoryItem item;
		private int i;
		private View minusButton;
		private View plusButton;
		private TextView quantity;

		public CalcPrice(CashierInventoryItem item, ViewHolderMap viewHolder, int i) {

			this.i = i;
			this.item = item;

			quantity = viewHolder.getTextView(R.id.textQuantity);
			// Placeholder text that calcTotal replaces at once with the item's real quantity and
			// total.
			quantity.setText("1x " + formatCurrency(0));
			calcTotal(item);

			plusButton = viewHolder.getView(R.id.buttonPlus);
			minusButton = viewHolder.getView(R.id.buttonMinus);

			plusButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					incrementQuantity();
				}

			});

			minusButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					decrementQuantity();
				}

			});

		}

		protected void decrementQuantity() {
			// Quantity never drops below 1; pressing minus at 1 does nothing and leaves the row
			// unflagged.
			if (item.quantity == 1) {
				return;
			}
			item.quantity--;
			calcTotal(item);
			calcSubTotal();

			changed[i] = true;
		}

		protected void incrementQuantity() {
			item.quantity++;
			calcTotal(item);
			calcSubTotal();
			changed[i] = true;
		}

		private void calcTotal(CashierInventoryItem item) {
			// Shows quantity times unit price, e.g. quantity 3 at 2.5 shows "3x " followed by 7.5
			// formatted as currency.
			quantity
					.setText(item.quantity + "x " + formatCurrency(item.quantity * item.price));
		}

	}

	protected String formatCurrency(double value) {
		return CurrencyConverter.CURRENCY_FORMAT.format(value);
	}

	private void publishCart() {

		// Only the first flagged row is sent, then the method returns, so one save request is in
		// flight at a time. onUpdateCart calls this method again to move on to the next row.
		for (int i = 0; i < changed.length; i++) {
			if (changed[i] == true) {

				updateCart(cartList.get(i));

				updateIndex = i;
				return;
			}
		}

		// Reached only when no row is flagged; this closes the dialog that updateCart opened for
		// this save.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		if (toShowCheckout) {
			Intent intent = new Intent(this, MerchantCartCheckout.class);
			startActivityForResult(intent, CHECKOUT);
		}

		if (closeAfterPublish) {
			this.finish();
		}

	}

	public void saveCart(boolean toFinish, boolean showCheckOut) {

		// Cleared so that the first updateCart of this save opens a new dialog and later rows
		// reuse it.
		mProgressDialog = null;

		closeAfterPublish = toFinish;

		toShowCheckout = showCheckOut;

		publishCart();

	}

	private void updateCart(CashierInventoryItem item) {

		String url = null;
		try {
			url = RESTkit.resourceFor("merchant_shopping_cart");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (url != null) {
			// The URL becomes the resource path, then "/", the cart id and "?as=json".
			url += "/" + cart.getShoppingCartID() + "?as=json";

			SaveCartRequest request = new SaveCartRequest();

			request.description = item.description;
			request.item = item.item;
			request.itemid = item.itemid;
			request.price = item.price;
			// The server keeps one line per item, so rows of the same item go as one quantity.
			request.quantity = 0;
			// For example, two rows with the same itemid and quantities 2 and 3 send quantity 5.
			for (CashierInventoryItem row : cartList)
				if (row.itemid == item.itemid)
					request.quantity += row.quantity;
			request.shoppingcartid = Integer.valueOf(cart.getShoppingCartID());
			request.taxable = item.taxable ? 1 : 0;

			mHttpSavePut = new HttpPut<SaveCartRequest>(url, request, SaveCartRequest.class,
					HTTP_REQ_UPDATE_CART, this);
			mHttpSavePut.setRequiredStatusLine(true);

			mWebService.submit(mHttpSavePut);

			// The dialog is opened once per save chain, not once per row.
			if (mProgressDialog == null) {
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Saving_text),
						false);
			}

		}

	}

	private void setupViews() {

		layoutList = (LinearLayout) findViewById(R.id.layoutList);
		textAmount = (TextView) findViewById(R.id.textAmount);
		layoutButtons = findViewById(R.id.layoutbuttons);

		buttonContinue = (Button) findViewById(R.id.buttonContinue);
		buttonDeleteCart = (Button) findViewById(R.id.buttonDeleteCart);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);

		// The panel stays hidden until the back key shows it.
		layoutButtons.setVisibility(View.GONE);

		buttonContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onContinueClicked();
			}
		});

		buttonDeleteCart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDeleteCartClicked();
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelClicked();
			}
		});

	}

	protected void onCancelClicked() {
		layoutButtons.setVisibility(View.GONE);
	}

	protected void onDeleteCartClicked() {

		String url = null;
		try {
			url = RESTkit.resourceFor("merchant_delete_cart");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (url != null) {
			// The URL becomes the resource path, "/", the cached cart id, then
			// "?as=json&action=DELETE".
			url += "/" + mDataCache.shoppingCartId + "?as=json";

			url += "&action=DELETE";

			DeleteCartRequest request = new DeleteCartRequest();

			// Only the first item, if any, is sent with the delete; the cart id names the cart.
			if (!cart.getCartItems().isEmpty()) {
				CashierInventoryItem item = cart.getCartItems().get(0);

				request.itemid = item.itemid;
				request.price = item.price;
				request.quantity = item.quantity;
			}

			mHttpPut = new HttpPut<DeleteCartRequest>(url, request, DeleteCartRequest.class, HTTP_REQ_DELETE_CART, this);
			mHttpPut.setRequiredStatusLine(true);

			mWebService.submit(mHttpPut);

			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Deleting_text), false);

		}

	}

	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {

		// The response is handled through mHandler, so the dialog and view changes run on that
		// handler's thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {

				if (aStatus == 200) {
					switch (aReqId) {
					case HTTP_REQ_UPDATE_CART:
						onUpdateCart();
						break;
					case HTTP_REQ_DELETE_CART:
						onDeleteCart();
						break;
					}
				} else if (aStatus == 400 || aStatus == 204) {
					switch (aReqId) {
					case HTTP_REQ_DELETE_CART:
						onFailedDeleteCart();
						break;
					case HTTP_REQ_UPDATE_CART:
						mProgressDialog.dismiss();
						showNoteWithOK(getString(R.string.Error_text), mHttpSavePut.getStatusLine());
						break;
					}
				} else {
					// Any other status only closes the dialog and shows a toast.
					mProgressDialog.dismiss();
					showToast(getString(R.string.Error_text));
				}

			}
		});

	}

	protected void onDeleteCart() {
		mProgressDialog.dismiss();
		DeleteCartResponse response = mHttpPut.getDataAsInstance(DeleteCartResponse.class);
		// The code "00" marks success; the local cart is deleted only after the server confirms.
		if (response.Response.getCode().equals("00")) {

			// so cleanup
			cart.delete();

			finish();

		} else {
			showNoteWithOK(getString(R.string.Failure_Reason_text), response.Response.getMessage());
		}

	}

	protected void onUpdateCart() {
		SaveCartResponse response = mHttpSavePut.getDataAsInstance(SaveCartResponse.class);
		if (response.Response.getCode().equals("00")) {
			// The flag must be cleared before publishCart scans again; otherwise the same row
			// would be sent again.
			changed[updateIndex] = false;
			// continue publish more
			publishCart();
		} else {
			// A failed row keeps its flag, so the next save sends it again.
			showNoteWithOK(getString(R.string.Failed_text), response.Response.getMessage());
			mProgressDialog.dismiss();
		}

	}

	protected void onFailedDeleteCart() {
		mProgressDialog.dismiss();
		showNoteWithOK(getString(R.string.Error_text), mHttpPut.getStatusLine());
	}

	protected void onContinueClicked() {
		// Continue saves every flagged row, then closes this screen without opening checkout.
		saveCart(true, false);
	}

	@Override
	public void onBackPressed() {

		// Back never leaves this screen by itself; it only shows or hides the button panel.
		if (layoutButtons.getVisibility() == View.VISIBLE) {
			layoutButtons.setVisibility(View.GONE);
		} else {
			layoutButtons.setVisibility(View.VISIBLE);
		}

	}

	protected void calcSubTotal() {
		textAmount.setText(formatCurrency(cart.getSubTotal()));
	}

	@Override
	protected void onActionClicked() {
		// The header action saves every flagged row, then opens checkout.
		saveCart(false, true);
	}

	/** This is called when the second activity's finished */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		
		if (requestCode == CHECKOUT) {
			
			// Only OK_SUMMARY_NEXT clears the cart and passes that result back to the caller; any
			// other result leaves this screen open with its cart.
			if (resultCode == AppSettings.OK_SUMMARY_NEXT) {				
				// quit
				cart.delete();				
				
				setResult(AppSettings.OK_SUMMARY_NEXT);
				finish();			
			}	
			
		}

		
		super.onActivityResult(requestCode, resultCode, data);
	}

}
