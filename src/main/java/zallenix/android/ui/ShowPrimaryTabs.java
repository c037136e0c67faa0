package zallenix.android.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.inbox.InboxStatus;
import zallenix.android.ZallenixRegistrationIntentService;
import zallenix.android.app.location.LocationEngine;
import zallenix.android.app.pushnotification.InboxManager;
import zallenix.android.base.AppSettings;
import zallenix.android.helpers.DataCacheEngine;

/**
 * The home tab host that Login opens: Passions, Inbox, Campaigns and Me. It marks the app as
 * running, polls the inbox count and shows the unread total on the Inbox tab, registers for push
 * messages and asks once for the location permission (unless the extra location_permission_ask
 * is false). Without a wallet it opens on Me with the tab bar hidden until the
 * AppSettings.SHOW_TABS broadcast.
 */
public class ShowPrimaryTabs extends IPhoneHeaderTabActivity implements InboxStatusTimer.OnStatusChangedListener {

	private static final int REQUEST_LOCATION = 1;
	static final String TAB_ME = "me";

	private InboxStatusTimer mInboxTimer;
	private TextView mInboxBadge;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AppSettings.SHOW_TABS.equals(intent.getAction())) {
				getTabWidget().setVisibility(View.VISIBLE);
			} else {
				updateInboxBadge();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isGlobalVariableExist()) {
			return;
		}
		setContentView(R.layout.show_primary_tabs);
		setTitle(R.string.app_name);
		mDataCache = DataCacheEngine.connect();

		addTab("passions", "Passions", ShowPassions.class);
		mInboxBadge = addTab("inbox", "Inbox", ShowInbox.class);
		addTab("campaigns", "Campaigns", ShowCampaigns.class);
		addTab(TAB_ME, "Me", ShowMe.class);
		if (!mDataCache.mWalletExists) {
			getTabHost().setCurrentTabByTag(TAB_ME);
			getTabWidget().setVisibility(View.GONE);
		}

		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("APP_RUNNING", true).commit();
		IntentFilter filter = new IntentFilter(AppSettings.SHOW_TABS);
		filter.addAction(AppSettings.REFRESH_INBOX_TAB_COUNT);
		registerReceiver(mReceiver, filter);
		InboxManager.syncInboxCount(this, new InboxStatus()); // a session starts from zeros, as the new timer does
		updateInboxBadge();

		mInboxTimer = new InboxStatusTimer();
		InboxStatusTimer.addOnStatusChangedListener(this);
		mInboxTimer.schedule();

		startService(new Intent(this, ZallenixRegistrationIntentService.class));
		askLocationPermission();
	}

	private TextView addTab(String tag, String caption, Class<?> screen) {
		View indicator = LayoutInflater.from(this).inflate(R.layout.primary_tab_indicator, getTabWidget(), false);
		((TextView) indicator.findViewById(R.id.primary_tab_title)).setText(caption);
		TabHost.TabSpec spec = getTabHost().newTabSpec(tag).setIndicator(indicator).setContent(new Intent(this, screen));
		getTabHost().addTab(spec);
		return (TextView) indicator.findViewById(R.id.primary_tab_badge);
	}

	/** The Inbox tab shows the total of unread messages, invitations and payment requests. */
	private void updateInboxBadge() {
		int unread = InboxManager.getUnreadCount(this, InboxManager.MsgType.INBOX_MSG)
				+ InboxManager.getUnreadCount(this, InboxManager.MsgType.INVITATION)
				+ InboxManager.getUnreadCount(this, InboxManager.MsgType.PAYMENT_REQUEST);
		mInboxBadge.setText(String.valueOf(unread));
		mInboxBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onStatusChanged(InboxStatus inboxStatus) {
		InboxManager.syncInboxCount(this, inboxStatus);
		updateInboxBadge();
	}

	private void askLocationPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| !getIntent().getBooleanExtra(AppSettings.LOCATION_PERMISSION_ASK, true)
				|| checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// After the first refusal, ask again only while the platform still lets the app explain.
		if (prefs.getBoolean(AppSettings.LOCATION_PERMISSION_REQUEST_FIRST_TIME, true)
				|| shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
			prefs.edit().putBoolean(AppSettings.LOCATION_PERMISSION_REQUEST_FIRST_TIME, false).commit();
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_LOCATION);
		} else {
			LocationEngine.setPermissionDenied();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_LOCATION
				&& (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			LocationEngine.setPermissionDenied();
		}
	}

	@Override
	protected void onDestroy() {
		if (mInboxTimer != null) {
			InboxStatusTimer.removeOnStatusChangedListener(this);
			mInboxTimer.stop();
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}
}
