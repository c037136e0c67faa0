/*
 * Lets the caller choose a payment method. Card, check and cash buttons are shown or hidden from
 * boolean extras of the launching intent. A tap returns RESULT_OK with an integer PAY extra of 1,
 * 2 or 3 respectively, while back returns RESULT_CANCELED with no data.
 */
package zallenix.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import zallenix.android.R;
import zallenix.android.base.Activity;

public class PassionPaymentMethod extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout and buttons are set up only when isGlobalVariableExist() is true; otherwise
		// no content view is set here.
		if (isGlobalVariableExist()) {
			setContentView(R.layout.passion_payment_method);

			Button card = (Button) findViewById(R.id.passion_method_card_btn);
			// The card button appears if any of the four card-brand extras is true; a missing
			// extra counts as false, so with no extras at all every button is hidden.
			boolean canShowCard = (getIntent().getBooleanExtra("CAN_ACCEPT_AMEX",
					false)
					|| getIntent().getBooleanExtra("CAN_ACCEPT_DISCOVER",
							false)
					|| getIntent().getBooleanExtra(
							"CAN_ACCEPT_MASTERCARD", false) || getIntent()
							.getBooleanExtra(
									"CAN_ACCEPT_VISA",
									false));
			card.setVisibility(canShowCard ? View.VISIBLE : View.GONE);

			card.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent();
					i.putExtra("PAY", 1);
					setResult(RESULT_OK, i);
					finish();
				}
			});

			Button check = (Button) findViewById(R.id.passion_method_check_btn);
			check
					.setVisibility(getIntent().getBooleanExtra(
							"CAN_ACCEPT_CHECK", false) ? View.VISIBLE
							: View.GONE);

			check.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent();
					i.putExtra("PAY", 2);
					setResult(RESULT_OK, i);
					finish();
				}
			});

			Button cash = (Button) findViewById(R.id.passion_method_cash_btn);
			cash.setVisibility(getIntent().getBooleanExtra("CAN_ACCEPT_CASH",
					false) ? View.VISIBLE : View.GONE);

			cash.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent();
					i.putExtra("PAY", 3);
					setResult(RESULT_OK, i);
					finish();
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// Any exit other than a button tap reports cancellation, so the caller can tell "no
		// choice" from PAY 1, 2 or 3.
		setResult(RESULT_CANCELED);
		finish();
	}
}
