/*
 * Shows one merchant order's customer details and the items in it, and lets the merchant mark the
 * order cancelled or completed. The order arrives through the static orderPending field, which
 * MerchantOrdersListActivity sets before starting this screen and onDestroy clears once the screen
 * finishes. onCreate builds the views and starts a GET for the order's items. The header action
 * button reveals a button bar whose choices send a PUT with the new status. Both requests answer
 * through onRequestComplete, which uses the request id to route to onLoadList or onSave; a
 * successful save returns RESULT_OK and closes the screen.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.MerchantOrder;
import zallenix.android.REST.representations.merchants.MerchantPendingOrder;
import zallenix.android.REST.representations.merchants.SubCategoryItem;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.HttpPut;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.helpers.ViewHolderMap;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MerchantOrdersDetails extends IPhoneHeaderActivity{
	
	// ----------------------------------------------------------------- RESOURCE VARIABLES ----------------- //
	private static final int HTTP_REQ_CANCEL_ORDER = 6324;
	/**
	 * Each request kind has its own id, which is sent with the web call and handed back to
	 * onRequestComplete to pick the handler.
	 */
	private static final int HTTP_REQ_COMPLETE_ORDER = 6325;
	private static final int HTTP_GET_ITEMS_ORDERED = 6345;

	// ----------------------------------------------------------------- GUI VARIABLES ----------------- //
	public static MerchantOrder orderPending ;
	private ItemOrderedAdapter adapter;
	private ListView list;
	private ImageLoader imageLoader ;
	
	private TextView textOrderID;
	private TextView textOrderCustomer;
	private TextView textOrderEmail;
	private TextView textOrderPhone;
	private TextView textOrderPaid;

	private	Button buttonCancel;	
	private	Button buttonOrderComplete;	
	private	Button buttonOrderCancel;	
	private LinearLayout layoutButtons;
	
	// ----------------------------------------------------------------- DATA VARIABLES ----------------- //
	private HttpGet mHttpGet;
	/**
	 * Ordered items read by the adapter; onLoadList appends each fetched batch, so the list stays
	 * empty until the GET succeeds.
	 */
	private List<SubCategoryItem> Items = new ArrayList<SubCategoryItem>();

	// ----------------------------------------------------------------- ACTIVITY FUNCTIONS ----------------- //
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When isGlobalVariableExist returns false, all setup is skipped and no layout is set.
		if(isGlobalVariableExist()){
			imageLoader =  new ImageLoader(this);
			setContentView(R.layout.merchant_orders_details_layout);
			setTitle("Order Detail");
			setActionIcon(getResources().getDrawable( R.drawable.send_action_button));
			showActionButton();
			setupViews();
			// Without an order there is nothing to fetch, and setupViews skips its work in the
			// same case.
			if(orderPending != null)
				filllist();
		}
	}
	
	// ----------------------------------------------------------------- GUI FUNCTION ----------------- //
	protected void setupViews() {
		// Every view lookup and listener depends on orderPending being set; when it is null, these
		// fields stay null.
		if(orderPending != null){
			list = (ListView) findViewById(R.id.list);
			adapter = new ItemOrderedAdapter();
			list.setAdapter(adapter);
	
			textOrderID = (TextView) findViewById(R.id.textOrderID);
			textOrderID.setText(orderPending.OrderID);
	
			textOrderCustomer = (TextView) findViewById(R.id.textOrderCustomer);
			textOrderCustomer.setText(orderPending.Customer);
	
			textOrderPhone = (TextView) findViewById(R.id.textOrderPhone);
			textOrderPhone.setText(orderPending.CustomerPhone);
	
			textOrderEmail = (TextView) findViewById(R.id.textOrderEmail);
			textOrderEmail.setText(orderPending.CustomerEmail);
	
			textOrderPaid = (TextView) findViewById(R.id.textOrderPaid);
			textOrderPaid.setText(orderPending.DatePaid);
	
			layoutButtons = (LinearLayout)findViewById(R.id.layoutButtons);
			// The button bar starts hidden; onActionClicked shows it and buttonCancel hides it
			// again without sending anything.
			layoutButtons.setVisibility(View.GONE);
	
			buttonOrderCancel = (Button) findViewById(R.id.buttonOrderCancel);
			buttonOrderCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passing true sends status CANCEL; the complete button passes false, which
					// sends COMPLETE.
					OrderAction(true);
				}
			});
	
			buttonOrderComplete = (Button) findViewById(R.id.buttonOrderComplete);
			buttonOrderComplete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OrderAction(false);
				}
			});
	
			buttonCancel = (Button) findViewById(R.id.buttonCancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					layoutButtons.setVisibility(View.GONE);
				}
			});
		}
	}

 
	@Override
	protected void onActionClicked() {
		super.onActionClicked();
		// The guard matters because layoutButtons is only looked up when an order was present at
		// setup.
		if(orderPending != null)
			layoutButtons.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		// Only a real finish clears the shared order. A destroy for recreation, such as a
		// rotation, keeps it so the new instance can rebuild from it.
		if(isFinishing())orderPending = null;
		super.onDestroy();
	}

	// ----------------------------------------------------------------- DATA OPERATIONS ----------------- //
	protected void OrderAction(Boolean isCancel) {
		WebServiceEngine mWebService = WebServiceEngine.connect();

		String uri = null;
		// If the resource lookup throws, uri stays null and the check below sends no request.
		try {
			uri = RESTkit.resourceFor("merchant_order");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}

		if (uri != null) {
			// With resource base B and order id 42, the cancel path builds
			// B/42?as=json&status=CANCEL; the complete path ends in status=COMPLETE instead.
			uri = uri + "/" + orderPending.OrderID;
			uri = uri + "?as=json";
			
			// status and reqId start at the cancel values and are switched together. This keeps
			// the query status, the body status and the response routing in agreement.
			String status = "CANCEL";
			int reqId = HTTP_REQ_CANCEL_ORDER;
			if(isCancel){
				uri = uri + "&status=CANCEL";
			}else{
				uri = uri + "&status=COMPLETE";
				status = "COMPLETE";
				reqId = HTTP_REQ_COMPLETE_ORDER;
			}
			// The PUT body copies the pending order's fields and carries the chosen status.
			MerchantPendingOrder order = new MerchantPendingOrder(orderPending.CustomerPhone, orderPending.OrderID, status, orderPending.DatePaid, orderPending.CustomerEmail, orderPending.ReceiptURL, orderPending.Customer , orderPending.TotalAmount);
	
			HttpPut<MerchantPendingOrder> mHttpPut = new HttpPut<MerchantPendingOrder>(uri, order, order.getClass(), reqId, this);
	
			// The dialog stays up until onRequestComplete dismisses it, either in onSave or on a
			// non-200 reply.
			mProgressDialog = ProgressDialog.show(this, null, "Saving...", false);
			mWebService.submit(mHttpPut);
		}
	}

	@Override
	public void onRequestComplete(final int statusCode , final int reqId) {
		// handle the response on the UI thread
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Only 200 counts as success. Any other code closes the dialog and shows the
				// generic network toast, whatever the request was.
				if (statusCode == 200) {
					switch (reqId) {
					case HTTP_REQ_CANCEL_ORDER:
						onSave(true);
						break;
					case HTTP_REQ_COMPLETE_ORDER:
						onSave(false);
						break;
					case HTTP_GET_ITEMS_ORDERED:
						onLoadList();
						break;
					default:
						break;
					}
				} else {
					mProgressDialog.dismiss();
					showToast("--- Networking error ----");
				}
			}
		});
	}

	protected void onSave(Boolean isCancel) {
		mProgressDialog.dismiss();
		
		if (isCancel)
			Toast.makeText(this, "Order Cancelled", Toast.LENGTH_LONG).show();
		else
			Toast.makeText(this, "Order Completed", Toast.LENGTH_LONG).show();
		
		// RESULT_OK makes the opening list reload its orders from the first page.
		setResult(RESULT_OK);
		finish();
	}
	
	/******************************************FILL LIST******************************************************/
	protected void filllist() {
		
		String uri = null;
		try {
			uri = RESTkit.resourceFor("merchant_order");

		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());

		}

		// Fetches the same order resource as the PUT, B/<OrderID>?as=json, but with no status
		// parameter.
		uri = uri + "/" + orderPending.OrderID;
		uri = uri + "?as=json";

		mHttpGet = new HttpGet(uri, HTTP_GET_ITEMS_ORDERED, this);
		mHttpGet.setRequiredStatusLine(true);
		mWebService.submit(mHttpGet);
		// This dialog is dismissed in onLoadList, or on a non-200 reply.
		mProgressDialog = ProgressDialog.show(this, null, "Loading...", false);
	}
	
	protected void onLoadList() {
		// Gson needs an anonymous TypeToken subclass to keep the generic element type, so the JSON
		// array is read as SubCategoryItem objects.
		Type list = new TypeToken<ArrayList<SubCategoryItem>>() {
		}.getType();

		ArrayList<SubCategoryItem> Categories = (ArrayList<SubCategoryItem>)mHttpGet.getDataAsArrayList(list);
		// The batch is appended rather than replacing the list; filllist runs once per onCreate,
		// so each new screen starts from an empty list.
		Items.addAll(Categories);


		mProgressDialog.dismiss();
		// Invalidating forces the ListView to requery getCount and redraw every row with the new
		// items.
		adapter.notifyDataSetInvalidated();

	}

	/***************************************Item adaptor**************************************************/
	public class ItemOrderedAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return Items.size();
		}

		@Override
		public SubCategoryItem getItem(int position) {
			return Items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids; rows have no stable id of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// A recycled row is reused as is, so every field below must be set again to avoid
			// showing the previous item's values.
			if (convertView == null) {
				view = getLayoutInflater().inflate(
						R.layout.merchant_ordered_item, parent, false);
			} else {
				view = convertView;
			}
			
			ViewHolderMap viewHolder = ViewHolderMap.getViewHolder(view);
			final SubCategoryItem item = getItem(position);
			viewHolder.getTextView(R.id.textName).setText(item.item);
			viewHolder.getTextView(R.id.textDescription).setText(item.description);
			// The quantity is turned into text by string concatenation; an int passed straight to
			// setText would be looked up as a string resource id.
			viewHolder.getTextView(R.id.textAmount).setText(""+item.quantity);
			
			// A null or empty description leaves the field blank.
			if(item.description == null || item.description.length() == 0){
				viewHolder.getTextView(R.id.textDescription).setText("");				
			}
			
			/******************************************image loader******************************************************/
			final View progress =  viewHolder.getView(R.id.progress);
			final ImageView logo = viewHolder.getImageView(R.id.imageLogo);
			logo.setTag(item.image);
			
			// Rows with no image URL, or whose download already failed once, show the placeholder
			// at once with no spinner.
			if(item.noIconFound || (item.image == null) || (item.image.length() == 0))
			{
				logo.setImageResource(R.drawable.inventory_item);
				progress.setVisibility(View.GONE);
				logo.setVisibility(View.VISIBLE);
			}
			else{
				// The spinner shows and the logo stays hidden until the loader calls back.
				progress.setVisibility(View.VISIBLE);
				logo.setVisibility(View.GONE);
				imageLoader.DisplayImage(item.image, logo,new ImageLoader.OnImageLoadedListener(){
					@Override
					public void onImageLoaded(Bitmap bitmap) {
						progress.setVisibility(View.GONE);
						logo.setVisibility(View.VISIBLE);
						// A null bitmap marks the item, so later redraws of this row skip the
						// download and go straight to the placeholder.
						if(bitmap == null){
							item.noIconFound = true;
							logo.setImageResource(R.drawable.inventory_item);
						}
						}
				});				
			}

			return view;
		}

	}

	
}
