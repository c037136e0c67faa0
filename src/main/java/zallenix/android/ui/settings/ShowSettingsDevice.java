/*
 * Tests a card reader by showing the current reader state and the details of each card swiped. The
 * activity registers itself as the reader's device-state listener, then branches on the current
 * state. While powering up it shows a cancelable dialog; if the reader is connected it starts a
 * swipe. Both listener callbacks post their UI work to a Handler. Every card read, good or bad,
 * starts the next swipe, and onDestroy stops swiping and unregisters the listener.
 */
package zallenix.android.ui.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.app.cardswipe.CardSwipe;
import zallenix.android.app.cardswipe.CardSwipeListener;
import zallenix.android.app.cardswipe.CardSwipeService;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;

public class ShowSettingsDevice extends Activity implements CardSwipeListener {

	TextView mInfoText = null;
	Handler mHandler = null;
	/**
	 * Inside the anonymous Runnables `this` means the Runnable, so the activity is kept here to
	 * pass as the swipe listener.
	 */
	CardSwipeListener mListener = this;
	TextView mDeviceType = null;
	ProgressDialog mProgressDialog = null;
	Context mCtx = null;

	/**
	 * Cancelling the power-up dialog leaves the screen with RESULT_CANCELED.
	 */
	DialogInterface.OnCancelListener mCancel = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);

		// When this check fails the views, handler and listener are never set up, and the activity
		// shows no layout.
		if (isGlobalVariableExist()) {
			setContentView(R.layout.show_settings_device);
			mCtx = this;
			mInfoText = (TextView) findViewById(R.id.device_sett_info_text);
			mDeviceType = (TextView) findViewById(R.id.device_sett_devicetype);

			mHandler = new Handler();

			// Registering before reading the state means a change that happens just after the
			// check still reaches onDeviceStateChanged.
			CardSwipe.addDeviceStateListener(this);

			if (CardSwipe.readerState() == CardSwipeService.State.POWER_UP) {
				mInfoText.setText("Power up...");
				mProgressDialog = ProgressDialog.show(mCtx, null, "Power up...", true);
				mProgressDialog.setCancelable(true);
				mProgressDialog.setOnCancelListener(mCancel);
			} else {
				// When the reader is neither powering up nor connected, the info text keeps its
				// layout default until a state callback updates it.
				if (CardSwipe.isConnected()) {
					mInfoText.setText("Please, swipe your card");
					ZallenixDEBUG.log("----------- CARD SWIPE DEVICE IS CONNECTED, START SWIPE : --------------");						
					mDeviceType.setText(CardSwipe.getReaderInfo());
					CardSwipe.startSwipeCard(this);
				}
			}
		}
	}	
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	// Implement CardSwipeListener
	public void onCardData(final Boolean aValidData, final String aCardNum,
			final String aCardHolder, final String aExpYear,
			final String aExpMonth, final String aCardType, final String aRawData) {
		// Posting to mHandler keeps the view updates on the thread that created the activity.
		mHandler.post(new Runnable () {
			public void run () {
				if (aValidData) {
					mInfoText.setText("Please, swipe your card");

					TextView cardHolderText = (TextView) findViewById(R.id.device_sett_cardholder);
					cardHolderText.setText(aCardHolder);
					TextView expiredText = (TextView) findViewById(R.id.device_sett_expired);
					// With month "07" and year "25" this shows "07/25".
					expiredText.setText(aExpMonth + "/"+aExpYear);
					TextView cardNumberText = (TextView) findViewById(R.id.device_sett_cardnumber);
					cardNumberText.setText(aCardNum);
					TextView cardTypeText = (TextView) findViewById(R.id.device_sett_cardtype);
					cardTypeText.setText(aCardType);

					// The next swipe is re-armed after every read, so the screen keeps reading
					// cards until it is left.
					CardSwipe.startSwipeCard(mListener); // Restart the swipe card
				} else {
					mInfoText.setText("Read error, swipe your card again");

					ZallenixDEBUG.log("----------- Read error, swipe your card again --------------");					

					TextView cardHolderText = (TextView) findViewById(R.id.device_sett_cardholder);
					cardHolderText.setText("");
					TextView expiredText = (TextView) findViewById(R.id.device_sett_expired);
					expiredText.setText("");
					TextView cardNumberText = (TextView) findViewById(R.id.device_sett_cardnumber);
					cardNumberText.setText("");
					TextView cardTypeText = (TextView) findViewById(R.id.device_sett_cardtype);
					cardTypeText.setText("");

					CardSwipe.startSwipeCard(mListener); // Restart the swipe card
				}
			}
		});
	}

	//Implement CardSwipeListener
	public void onDeviceStateChanged(final CardSwipeService.State aNewState) {
		// Any state change first closes a pending power-up dialog, so at most one dialog is open
		// at a time.
		mHandler.post(new Runnable () {
			public void run () {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				if (aNewState == CardSwipeService.State.DISCONNECTED) {
					mInfoText.setText(R.string.Insert_card_reader_device_text);
					mDeviceType.setText("");

					TextView cardHolderText = (TextView) findViewById(R.id.device_sett_cardholder);
					cardHolderText.setText("");
					TextView expiredText = (TextView) findViewById(R.id.device_sett_expired);
					expiredText.setText("");
					TextView cardNumberText = (TextView) findViewById(R.id.device_sett_cardnumber);
					cardNumberText.setText("");
					TextView cardTypeText = (TextView) findViewById(R.id.device_sett_cardtype);
					cardTypeText.setText("");
				}
				else if (aNewState == CardSwipeService.State.CONNECTED) {
					mInfoText.setText("Please, swipe your card");
					mDeviceType.setText(CardSwipe.getReaderInfo());
					CardSwipe.startSwipeCard(mListener);
				}
				else if (aNewState == CardSwipeService.State.POWER_UP) {
					mInfoText.setText("Power up...");
					mProgressDialog = ProgressDialog.show(mCtx, null, "Power up...", true);
					mProgressDialog.setCancelable(true);
					mProgressDialog.setOnCancelListener(mCancel);
				}
				else if (aNewState == CardSwipeService.State.NOT_SUPPORTED) {
					mInfoText.setText("Reader doesn't support this phone model");
					showNoteWithOK(R.string.Info_text, R.string.Unimag_not_supported_text);
					// Closes the screen 5000 ms after the not-supported note is shown.
					new Handler().postDelayed(new Runnable() { // After 5 sec close the activity
						public void run() {
							setResult(RESULT_CANCELED);
							finish();
						}
					}, 5000); // Time in milliseconds
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Dismissing here stops the dialog from outliving the activity's window. The swipe and the
		// listener are released before super.onDestroy.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		CardSwipe.stopSwipeCard();
		CardSwipe.removeDeviceStateListener();
		super.onDestroy();
	}

}
