/*
 * Creates a new inventory item or edits an existing one, and saves it to the server. Edit mode is
 * chosen when DataCacheEngine holds merchantSubCategoryItem at creation time; fillData then copies
 * that item into the form, and onDestroy clears it once the screen finishes. A photo is taken from
 * the gallery or the camera, decoded down to thumbnail size into mBitmap, and sent as Base64 on
 * save. save POSTs a BaseInventoryItem for a new item or PUTs a SubCategoryItem carrying the
 * existing itemid. onRequestComplete returns the server's answer to the UI thread, and onSave
 * closes the screen with RESULT_OK.
 */
package zallenix.android.ui.merchant.inventory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.BaseInventoryItem;
import zallenix.android.REST.representations.merchants.InventoryCategory;
import zallenix.android.REST.representations.merchants.SubCategoryItem;
import zallenix.android.app.security.SecurityHelper;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.HttpPut;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.DateTextListener;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.views.AmountEditText;

import java.io.File;
import java.net.HttpURLConnection;

public class AddInventoryItem extends Activity {

	public static final String CATEGORY_ID = "CategoryID";

	/**
	 * File uri of the chosen or captured photo. For the camera it is set before capture and kept
	 * across recreation through onSaveInstanceState.
	 */
	private Uri mImageCaptureUri;

	private static final int PICK_FROM_CAMERA = 1214;

	protected static final int PICK_FROM_FILE = 1215;

	private static final int HTTP_REQ_SAVE = 6324;

	private static final String IMAGE_CAPTURE_URI = "ImageCaptureUri";

	/**
	 * Down-sampled photo that save encodes. It stays null until a photo is chosen, and then no new
	 * image is sent.
	 */
	private Bitmap mBitmap;

	private Button mSaveBtn = null;

	private Spinner mSpinnerCategory, mSpinnerType;

	protected ArrayAdapter<InventoryCategory> mAdapterCategory;

	private EditText mEditName, mEditAvailability, mEditQuantity, mEditSKU,
			mEditPLU, mEditDetails;

	private AmountEditText mEditPrice;

	private ToggleButton mButtonTaxable;

	private View mLayoutImage;

	private ImageView mImagePhoto;
	private ProgressBar mProgressPhoto;

	private ImageLoader mImageLoader;

	/**
	 * Item being edited, or null in create mode. setupView and save both branch on it.
	 */
	private SubCategoryItem mItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mImageLoader = new ImageLoader(this);
		mHandler = new Handler();
		setContentView(R.layout.merchant_add_inventory_item_layout);
		mDataCache = DataCacheEngine.connect();
		if (savedInstanceState != null)
			mImageCaptureUri = savedInstanceState.getParcelable(IMAGE_CAPTURE_URI);
		// This must be read before setupView, which clears the top label only when no item is set.
		mItem = mDataCache.merchantSubCategoryItem;
		setupView();
		// Runs after setupView because it needs the category adapter and every view already bound.
		fillData();
	}

	private void fillData() {
		if (mItem != null) {
			for (int i = 0; i < mAdapterCategory.getCount(); i++) {
				// If no category id matches, the spinner keeps its default first entry.
				if (mAdapterCategory.getItem(i).categoryid == mItem.categoryid) {
					mSpinnerCategory.setSelection(i);
					break;
				}
			}

			// The type is matched by its label against the spinner's entries, which the layout
			// sets.
			for (int i = 0; i < mSpinnerType.getAdapter().getCount(); i++) {
				if (mSpinnerType.getAdapter().getItem(i).toString()
						.equals(mItem.type)) {
					mSpinnerType.setSelection(i);
					break;
				}
			}

			mEditName.setText(mItem.item);
			mEditPrice.setAmount(mItem.price);
			// The date filter takes single keystrokes only, so it is lifted while the saved date is set.
			InputFilter[] dateFilters = mEditAvailability.getFilters();
			mEditAvailability.setFilters(new InputFilter[0]);
			mEditAvailability.setText(mItem.availabledate);
			mEditAvailability.setFilters(dateFilters);
			mEditSKU.setText(mItem.sku);
			mEditPLU.setText(mItem.plu);
			// Appending an empty string turns the int quantity into text, so setText takes it as
			// characters rather than as a resource id.
			mEditQuantity.setText(mItem.quantity + "");
			mEditDetails.setText(mItem.description);
			// Taxable is stored as 1 or 0; any value other than 1 leaves the toggle off.
			mButtonTaxable.setChecked(mItem.taxable == 1);

			if (mItem.image != null && mItem.image.length() > 0) {
				// The spinner stays visible until the loader reports the bitmap, and then the
				// photo replaces it.
				mProgressPhoto.setVisibility(View.VISIBLE);
				mImagePhoto.setVisibility(View.GONE);
				mImageLoader.DisplayImage(mItem.image, mImagePhoto,
						new ImageLoader.OnImageLoadedListener() {

							@Override
							public void onImageLoaded(Bitmap aBitmap) {
								mProgressPhoto.setVisibility(View.GONE);
								mImagePhoto.setVisibility(View.VISIBLE);
							}
						});
			}
		}
	}

	private void setupView() {

		// In create mode the top label is blanked.
		if (mItem == null) {
			TextView textTopOptionalLabel = ((TextView) findViewById(R.id.create_inventory_top_label));
			textTopOptionalLabel.setText("");
		}
		mSaveBtn = (Button) findViewById(R.id.create_inventory_save_btn);

		mSaveBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				save();
				
			}
		});

		mSpinnerCategory = (Spinner) findViewById(R.id.spinnerCategory);
		mSpinnerType = (Spinner) findViewById(R.id.spinnerType);

		mEditName = (EditText) findViewById(R.id.editName);
		mEditPrice = (AmountEditText) findViewById(R.id.editPrice);
		mEditAvailability = (EditText) findViewById(R.id.editAvailability);
		mButtonTaxable = (ToggleButton) findViewById(R.id.buttonTaxable);
		mEditQuantity = (EditText) findViewById(R.id.editQuantity);
		mEditSKU = (EditText) findViewById(R.id.editSKU);
		mEditPLU = (EditText) findViewById(R.id.editPLU);
		mEditDetails = (EditText) findViewById(R.id.editDetails);
		mLayoutImage = findViewById(R.id.layoutImage);
		mImagePhoto = (ImageView) findViewById(R.id.imagePhoto);
		mProgressPhoto = (ProgressBar) findViewById(R.id.progressPhoto);

		// The list comes from the shared data cache, and fillData searches this adapter by
		// categoryid.
		mAdapterCategory = new ArrayAdapter<InventoryCategory>(this,
				android.R.layout.simple_spinner_item,
				mDataCache.merchantSubCategories);
		mAdapterCategory
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerCategory.setAdapter(mAdapterCategory);

		// The date field accepts input only through this filter.
		mEditAvailability.setFilters(new InputFilter[] { new DateTextListener() });
		mLayoutImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPhotoMenu();
			}
		});
	}

	protected void showPhotoMenu() {

		final String[] items = new String[] {
				getString(R.string.Pick_from_Gallery_text),
				getString(R.string.Use_Camera_text) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.Select_Image_text);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {

				// Index 1 is the camera and index 0 the gallery, so this check must follow the
				// order of the items array.
				if (item == 1) {
					startCameraActivity();
				} else {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);

					startActivityForResult(Intent.createChooser(intent,
							getString(R.string.Complete_Action_Using_text)),
							PICK_FROM_FILE);
				}

			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void startCameraActivity() {

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// A timestamped file in external storage receives the full-size picture, since
		// EXTRA_OUTPUT tells the camera where to write it.
		mImageCaptureUri = Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), "tmp_avatar_"
				+ String.valueOf(System.currentTimeMillis()) + ".jpg"));

		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

		try {
			intent.putExtra("return-data", true);

			// If no app handles the capture intent, the exception is only logged and no photo is
			// set.
			startActivityForResult(intent, PICK_FROM_CAMERA);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {

			switch (requestCode) {

			case PICK_FROM_FILE:
				// When the media store row is missing, the path is null and the earlier photo
				// stays in place.
				String path = getRealPathFromURI(data.getData());
				if (path == null) {
					super.onActivityResult(requestCode, resultCode, data);
					return;
				}
				mImageCaptureUri = Uri.fromFile(new File(path));
				break;
			default:
				// the camera writes to the uri prepared in startCameraActivity
				break;
			}

			// Reached for both pick paths, and reads mImageCaptureUri as set above or in
			// startCameraActivity.
			refreshPhoto();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Resolves a content uri to a file path through the media store's DATA column. When the query
	 * gives no cursor, the uri's own path is used, which suits a file uri.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		@SuppressWarnings("deprecation")
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			return cursor.moveToFirst() ? cursor.getString(column_index) : null;
		} else
			return contentUri.getPath();
	}

	private void refreshPhoto() {
		int width, height;

		mImagePhoto.setVisibility(View.VISIBLE);
		mProgressPhoto.setVisibility(View.GONE);

		// 50 dp is converted to pixels by the screen density, so at density 2 the target is 100 by
		// 100 pixels.
		width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				50, getResources().getDisplayMetrics());
		height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				50, getResources().getDisplayMetrics());

		// Replaces any earlier photo, and save encodes this bitmap.
		mBitmap = decodeSampledBitmapFromResource(mImageCaptureUri.getPath(),
				width, height);
		mImagePhoto.setImageBitmap(mBitmap);
	}

	/**
	 * The first decode only reads the image bounds into options without allocating pixels. The
	 * second decode loads the pixels at the computed sample size.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String filePath,
			int reqWidth, int reqHeight) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(filePath, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(filePath, options);
	}

	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {

		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// An image that fits inside the target keeps a sample size of 1.
		if (height > reqHeight || width > reqWidth) {

			// The shorter side is divided by its requested size. A 4000 by 3000 image with a 150
			// by 150 target gives round(3000 / 150) = 20.
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}

		}
		return inSampleSize;
	}

	/**
	 * Builds the URL and body from the form and submits a POST in create mode or a PUT in edit
	 * mode. Both use HTTP_REQ_SAVE, so onRequestComplete handles them the same way. If the
	 * resource lookup fails, nothing is sent.
	 */
	private void save() {
		String path = null;

		WebServiceEngine xmlService = WebServiceEngine.connect();

		try {
			path = RESTkit.resourceFor("merchant_inventory_item");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}

		if (path != null) {
			// The query uses the category id from the intent extra (0 when absent), while the body
			// uses the id of the category selected in the spinner.
			int id = getIntent().getIntExtra(CATEGORY_ID, 0);

			path += "?as=json";
			path += "&categoryid=" + id;

			InventoryCategory category = (InventoryCategory) mSpinnerCategory
					.getSelectedItem();

			if (mItem == null) {
				path += "&action=";

				BaseInventoryItem representation = new BaseInventoryItem();

				representation.availabledate = mEditAvailability.getText()
						.toString();

				representation.category = category.category;
				representation.categoryid = category.categoryid;
				representation.description = mEditDetails.getText().toString();
				representation.image = "";
				if (mBitmap != null) {
					representation.image = SecurityHelper
							.imageToBase64(mBitmap);
				}

				representation.item = mEditName.getText().toString();
				representation.plu = mEditPLU.getText().toString();
				// Empty or non-numeric quantity text leaves quantity as the new representation set
				// it.
				try {
					representation.quantity = Integer.valueOf(mEditQuantity
							.getText().toString());
				} catch (Exception e) {

				}
				representation.price = mEditPrice.getAmount();
				representation.sku = mEditSKU.getText().toString();
				representation.taxable = (mButtonTaxable.isChecked()) ? 1 : 0;
				representation.type = mSpinnerType.getSelectedItem().toString();
				HttpPost<BaseInventoryItem> request = new HttpPost<BaseInventoryItem>(path, representation,
						representation.getClass(), HTTP_REQ_SAVE, this);

				mProgressDialog = ProgressDialog.show(AddInventoryItem.this,
						null, getString(R.string.Saving_text), false);

				xmlService.submit(request);
			} else {
				// The existing itemid tells the server which item the PUT updates.
				SubCategoryItem representation = new SubCategoryItem(
						mItem.itemid);

				path += "&action=";

				representation.availabledate = mEditAvailability.getText()
						.toString();

				representation.category = category.category;
				representation.categoryid = category.categoryid;
				representation.description = mEditDetails.getText().toString();
				representation.image = "";
				if (mBitmap != null) {
					representation.image = SecurityHelper
							.imageToBase64(mBitmap);

					// The item's old picture is removed from the image loader.
					if (mItem.image != null && mItem.image.length() > 0) {
						// This happens only when a new photo replaces the old one, so the old
						// image is not served from the loader afterwards.
						mImageLoader.removeImage(mItem.image);
					}
				}

				representation.item = mEditName.getText().toString();
				representation.plu = mEditPLU.getText().toString();
				try {
					representation.quantity = Integer.valueOf(mEditQuantity
							.getText().toString());
				} catch (Exception e) {

				}
				representation.price = mEditPrice.getAmount();
				representation.sku = mEditSKU.getText().toString();
				representation.taxable = (mButtonTaxable.isChecked()) ? 1 : 0;
				representation.type = mSpinnerType.getSelectedItem().toString();
				HttpPut<SubCategoryItem> request = new HttpPut<SubCategoryItem>(path, representation,
						representation.getClass(), HTTP_REQ_SAVE, this);

				mProgressDialog = ProgressDialog.show(AddInventoryItem.this,
						null, getString(R.string.Saving_text), false);

				xmlService.submit(request);
			}
		}

	}

	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {
		// The handler was created in onCreate, so dialog and toast work runs on the UI thread. A
		// non-200 status dismisses the dialog and shows a network error.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (aStatus == HttpURLConnection.HTTP_OK) {
					switch (aReqId) {
					case HTTP_REQ_SAVE:
						onSave();
						break;
					default:
						break;
					}
				} else {
					mProgressDialog.dismiss();
					showToast(R.string.Network_Error_text);
				}
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera writes to this uri, which must outlive the screen being recreated meanwhile.
		outState.putParcelable(IMAGE_CAPTURE_URI, mImageCaptureUri);
	}

	@Override
	protected void onDestroy() {
		// Clearing the shared item makes the next launch open in create mode. A screen recreated
		// on rotation keeps it.
		if (isFinishing())
			this.mDataCache.merchantSubCategoryItem = null;
		super.onDestroy();
	}

	/**
	 * finish triggers onDestroy with isFinishing true, which clears the shared item.
	 */
	protected void onSave() {
		mProgressDialog.dismiss();
		showToast(R.string.Saved_successfully_text);
		setResult(RESULT_OK);
		finish();
	}
}
