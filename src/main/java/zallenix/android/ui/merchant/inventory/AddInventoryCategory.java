/*
 * Collects a category name and description and sends them to the server as a JSON POST. When the
 * server answers HTTP 200, the screen closes with RESULT_OK. onSaveClicked validates the name,
 * builds the URL and body, shows a blocking progress dialog and submits the request.
 * onRequestComplete moves back onto the UI thread through mHandler, and onSave then dismisses the
 * dialog and finishes.
 */
package zallenix.android.ui.merchant.inventory;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.google.gson.annotations.SerializedName;

import zallenix.android.R;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.net.HttpURLConnection;

public class AddInventoryCategory extends Activity {

	/**
	 * Intent extra key for the category id. When the extra is absent the id is 0, and that 0 goes
	 * into both the query string and the body.
	 */
	public static final String CATEGORY_ID = "CategoryID";

	private EditText mEditName, mEditDescription;
	
	/**
	 * Request id that onRequestComplete matches to recognise this save.
	 */
	private static final int HTTP_REQ_SAVE = 532;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.merchant_add_inventory_category_layout);

		setupViews();
	}

	private void setupViews() {
		mEditName = (EditText) findViewById(R.id.editName);
		mEditDescription = (EditText) findViewById(R.id.editDescription);
	}

	public void onSaveClicked(View view) {

		// Only an empty name or a name of exactly one space is rejected. Any other text, two
		// spaces included, is sent.
		if (mEditName.getText().toString().length() > 0
				&& !mEditName.getText().toString().equalsIgnoreCase(" ")) {

			String path = null;

			WebServiceEngine xmlService = WebServiceEngine.connect();

			// Created here on the UI thread before submitting, so the completion callback has a
			// handler to post back to.
			mHandler = new Handler();

			try {
				path = RESTkit.resourceFor("merchant_inventory_category");
			} catch (ResourceNotFoundException e) {
				ZallenixDEBUG.log(e.toString());
			} catch (Exception e) {
				ZallenixDEBUG.log(e.toString());
			}

			if (path != null) {
				
				int id = getIntent().getIntExtra(CATEGORY_ID, 0);

				// For resource path P and id 7 this gives P?as=json&categoryid=7.
				path += "?as=json";
				path += "&categoryid=" + id;

				Category category = new Category();
				category.category = mEditName.getText().toString();
				category.description = mEditDescription.getText().toString();
				
				category.categoryid = id;

				HttpPost<Category> request = new HttpPost<Category>(path,
						category, Category.class, HTTP_REQ_SAVE, this);

				mProgressDialog = ProgressDialog.show(AddInventoryCategory.this,
						null, getString(R.string.Saving_text), false);

				xmlService.submit(request);
			}

		} else {

			showToast(R.string.Please_Enter_Valid_Name_text);
		}
	}

	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {

		// Dialog and toast work is posted so it runs on the thread that created mHandler.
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

	protected void onSave() {
		mProgressDialog.dismiss();
		showToast(R.string.Saved_successfully_text);
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Request body. The SerializedName keys equal the field names, so Gson writes description,
	 * category and categoryid.
	 */
	public class Category {
		@SerializedName("description")
		public String description;

		@SerializedName("category")
		public String category;

		@SerializedName("categoryid")
		public int categoryid;
		
		public Category() {
		}

		public Category(String category, String description, int id) {
			this.description = description;
			this.category = category;
			this.categoryid = id;
		}
	}
}
