/*
 * Support screen that shows the app version and offers a phone call or an email to support. The
 * call path checks for telephony hardware, then on newer devices goes through checkPermission and
 * onRequestPermissionsResult before makeCall. A preference flag records whether the CALL_PHONE
 * permission has been asked for before. Request code 1 marks the first request, whose denial may
 * lead to an explanation dialog. Request code 2 marks the retry from that dialog, whose denial
 * only shows a toast.
 */
package zallenix.android.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;

public class CustomerSupport extends Activity {

	SharedPreferences mSettings;
	private Button support_call_btn;
	/**
	 * Set once in onCreate; it disables the call button and makes onCallUsClick do nothing on
	 * devices without telephony.
	 */
	boolean hasTelephony = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSettings = PreferenceManager.getDefaultSharedPreferences(this);

		if (!AppSettings.isInitialized()) {
			AppSettings.initialize(mSettings);
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.customer_support);

		hasTelephony = getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TELEPHONY);

		TextView version = (TextView) findViewById(R.id.support_app_version);
		// Falls back to "v1.0" when no versionName has been stored in the settings.
		version.setText(AppSettings.settings().getString("versionName", "v1.0"));

		support_call_btn = (Button) findViewById(R.id.support_call_btn);

		if (!hasTelephony)
			support_call_btn.setEnabled(false);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	// ---------------------------------------------------
	// GUI
	// ---------------------------------------------------


	public void onCallUsClick(View view) {
		if (hasTelephony) {
			// Below the runtime-permission level the permission needs no prompt, so the call
			// starts directly.
			if (deviceIsMarshmallowOrHigher()) {
				checkPermission(1);
			} else
				makeCall();
		}
	}
	
	
	public void onEmailUsClick(View view)
	{
		// ACTION_SEND wrapped in a chooser lets the user pick any app that can handle the intent.
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String[] aEmailList = { "support@vendor.example" }; 

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,aEmailList);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"PayMobile Support");
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,"This Android app email");

		startActivity(Intent.createChooser(emailIntent, getString(R.string.Send_your_email_in)));
	}


	@TargetApi(Build.VERSION_CODES.M)
	private void checkPermission(int aRequestCode) {
		if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
			makeCall();
		else {
			mSettings = PreferenceManager.getDefaultSharedPreferences(this);
			// The flag tells a first request apart from a later one, because the rationale check
			// alone cannot.
			boolean hasBefore = mSettings.getBoolean("has_requested_call_phone_permission_before", false);

			// A first request always uses code 1, whatever aRequestCode was passed.
			if (!hasBefore)
				requestPermissions(new String[] { Manifest.permission.CALL_PHONE },
						1);    // open Sys default dialog
			else
			{
				boolean should = shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE);

				// When no rationale is offered after an earlier request, asking again would show
				// no dialog, so a toast explains instead.
				if (should)
					requestPermissions(new String[] { Manifest.permission.CALL_PHONE }, aRequestCode);
				else if (!should)
					showToast(R.string.No_phone_call_permission);
			}
		}
	}


	@Override
	public void onRequestPermissionsResult(int aRequestCode,
										   String[] permissions, int[] grantResults) {
		// an interrupted request delivers no results
		if (grantResults.length == 0)
			return;
		int result = grantResults[0];
		ZallenixDEBUG.log("onRequestPermissionsResult() " + result);

		// Any delivered result marks the permission as asked, so later calls to checkPermission
		// take the rationale branch.
		mSettings.edit().putBoolean("has_requested_call_phone_permission_before", true).apply();

		if (result == PackageManager.PERMISSION_GRANTED)
			makeCall();
		else if (aRequestCode == 1) {
			boolean should = shouldShowRationale(permissions[0]);
			ZallenixDEBUG.log("onRequestPermissionsResult() -> shouldShowRationale() result: " + should);

			if (should) // permission denied, BUT the user has no "Don't ask me again" checked, so let's show info dialog
				showPermissionInfoDialog(getResources().getString(R.string.Info_text),
						getResources().getString(R.string.Need_permission_to_make_call),
						mBackKeyListener);
		}
		else
			showToast(R.string.No_phone_call_permission);
	}


	/**
	 * Shared listener for the info dialog; it retries with code 2 so that a further denial does
	 * not reopen the dialog.
	 */
	DialogInterface.OnClickListener mBackKeyListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			checkPermission(2);
		}
	};


	private void makeCall() {
		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:555-0100"));
		startActivity(callIntent);
	}
}
