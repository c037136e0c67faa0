/*
 * Shows the merchant settings dashboard and wires five rows to open their own settings screens.
 * The layout is inflated and titled first, and then each row gets a click listener that starts a
 * screen for result with its own request code, 1 to 5.
 */
package zallenix.android.ui.merchant.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import zallenix.android.R;
import zallenix.android.ui.IPhoneHeaderActivity;

public class MerchantSettings extends IPhoneHeaderActivity {

	private LinearLayout layoutAccounts;
	private LinearLayout layoutShoppingCart;
	private LinearLayout layoutSocial;
	private LinearLayout layoutSession;
	private LinearLayout layoutPayment;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.merchant_settings_dashboard_layout);
		setTitle(R.string.Settings_text);
		// Must run after setContentView, because findViewById only finds rows once the layout is
		// set; before that the lookups return null and setOnClickListener would throw.
		setUpViews();

	}

	private void setUpViews() {
		layoutAccounts = (LinearLayout) findViewById(R.id.layoutAccounts);
		layoutAccounts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MerchantSettings.this, MerchantSettingsAccounts.class);
				// Each row uses a distinct request code (accounts 1, cart 2, social 3, session 4,
				// payment 5), so a returned result can be told apart by code.
				startActivityForResult(i, 1);
			}
		});
		layoutShoppingCart = (LinearLayout) findViewById(R.id.layoutShoppingCart);
		layoutShoppingCart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MerchantSettings.this, MerchantSettingsShoppingCart.class);
				startActivityForResult(i, 2);
			}
		});
		layoutSocial = (LinearLayout) findViewById(R.id.layoutSocial);
		layoutSocial.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MerchantSettings.this, MerchantSettingsSocial.class);
				startActivityForResult(i, 3);
			}
		});

		layoutSession = (LinearLayout) findViewById(R.id.layoutSession);
		layoutSession.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MerchantSettings.this, MerchantSettingsSession.class);
				startActivityForResult(i, 4);
			}
		});
		
		// The field is bound to the view id layoutPaymentFields, not to an id matching the field's
		// name.
		layoutPayment = (LinearLayout) findViewById(R.id.layoutPaymentFields);
		layoutPayment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MerchantSettings.this, MerchantSettingsPaymentFields.class);
				startActivityForResult(i, 5);
			}
		});
	}

}
