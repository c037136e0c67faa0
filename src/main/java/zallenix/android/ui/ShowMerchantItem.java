/*
 * Shows one merchant's card settings and lets the user edit and save them. onCreate takes the
 * merchant's uri, id, name and slogan from the intent extras, builds the settings resource from
 * the uri, loads it with a GET and fills the views through set. Saving runs get to copy the
 * widgets back into the same Merchant object, then PUTs its settings to the same URI. Yes/no flags
 * travel as the strings "yes" and "no".
 */
package zallenix.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;

import zallenix.android.R;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;

public class ShowMerchantItem extends Activity {

	/**
	 * Built in onCreate from the merchant uri and reused by onSaveSettings, so loading and saving
	 * use one resource.
	 */
	private String settings_uri;
	private Merchant merchant = new Merchant();
	private TextView name, slogan;
	private EditText tax_rate;
	private CheckBox require_tax, require_cvv, require_zip, allow_tip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchant_item);
		mapView();
		merchant.uri = getIntent().getExtras().getString("uri");
		merchant.id = getIntent().getExtras().getString("id");
		merchant.name = getIntent().getExtras().getString("name");
		merchant.slogan = getIntent().getExtras().getString("slogan");
		ZallenixDEBUG.log(merchant.toString());
		// A failed GET is only logged: the views stay empty and merchant.settings stays null.
		try {
			settings_uri = RESTkit.resourceFor(merchant.uri, "settings/card?as=json");
			merchant.settings = (Merchant.Settings) RESTkit.sharedClient().get(settings_uri, Merchant.Settings.class);
			set(merchant);
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.merchant_item_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.save_settings)
		{
			// The screen closes only after the PUT has succeeded.
			onSaveSettings();
		}
		else if (item.getItemId() == R.id.take_payment)
		{
			onTakePayment();
		}
		else if (item.getItemId() == R.id.delete)
		{
			// Yes closes this screen; No just dismisses the dialog.
			new AlertDialog.Builder(this).
				setIcon(R.drawable.trash).
			    setTitle("Delete").
			    setMessage("Are you sure you want to delete this?")
			    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			            finish();
			        }
			    })
			    .setNegativeButton("No", null)
			    .show();
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
		// Every handled item reports true; unknown items go to the superclass.
		return true;
	}
	
	private void onSaveSettings() {
		// Any exception lands in the dialog below, including a NullPointerException from get()
		// when the initial load left settings null.
		try {
			// put() returns a negative status when the save failed.
			if (RESTkit.sharedClient().put(settings_uri, get().settings, Merchant.Settings.class) >= 0) {
				this.finish();
				return;
			}
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		new AlertDialog.Builder(this).
		    setTitle("Save").
		    setMessage("The settings could not be saved.").
		    setPositiveButton("OK", null).
		    show();
	}
	
	private void onTakePayment() {
		
	}
	
	private void mapView() {
		name = (TextView) findViewById(R.id.name);
		slogan = (TextView) findViewById(R.id.slogan);
		tax_rate = (EditText) findViewById(R.id.tax_rate);
		require_tax = (CheckBox) findViewById(R.id.required_tax);
		require_cvv = (CheckBox) findViewById(R.id.require_cvv);
		require_zip = (CheckBox) findViewById(R.id.require_zip);
		allow_tip = (CheckBox) findViewById(R.id.allow_tip);
	}
	
	/**
	 * Writes the current widget state into merchant.settings and returns that same object: a
	 * checked box becomes "yes", an unchecked one "no", and the tax rate is taken as raw text.
	 */
	private Merchant get() {
		merchant.settings.tax_rate = tax_rate.getText().toString();
		merchant.settings.require_tax = require_tax.isChecked() ? "yes" : "no";
		merchant.settings.require_cvv = require_cvv.isChecked() ? "yes" : "no";
		merchant.settings.require_zip = require_zip.isChecked() ? "yes" : "no";
		merchant.settings.allow_tip = allow_tip.isChecked() ? "yes" : "no";
		return merchant;
	}
	
	/**
	 * A box is checked only when its field equals "yes"; null or any other value, such as "Yes",
	 * leaves it unchecked.
	 */
	private void set(Merchant _merchant) {
		merchant = _merchant;
		name.setText(_merchant.name);
		slogan.setText(_merchant.slogan);
		tax_rate.setText(_merchant.settings.tax_rate);
		require_tax.setChecked("yes".equals(_merchant.settings.require_tax));
		require_cvv.setChecked("yes".equals(_merchant.settings.require_cvv));
		require_zip.setChecked("yes".equals(_merchant.settings.require_zip));
		allow_tip.setChecked("yes".equals(_merchant.settings.allow_tip));
	}

	class Merchant {
		
		public String uri;
		public String id;
		public String name;
		public String slogan;
		public String icon;
		public Settings settings;
		
		// Card settings as returned by "settings/card?as=json"
		public class Settings {
			/**
			 * Gson maps the short JSON keys cvv, zip, tax, tip and rate onto these fields, and all
			 * of them stay strings.
			 */
			@SerializedName("cvv") String require_cvv;
			@SerializedName("zip") String require_zip;
			@SerializedName("tax") String require_tax;
			@SerializedName("tip") String allow_tip;
			@SerializedName("rate") String tax_rate;
		}

	}
}
