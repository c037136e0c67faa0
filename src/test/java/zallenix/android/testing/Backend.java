package zallenix.android.testing;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import backend.BackendServer;
import zallenix.android.base.AppSettings;
import zallenix.android.restkit.RESTkit;

/**
 * Starts the backend replacement once per test sandbox, gives each test fresh seeded state, and
 * points the app's zallenix_server setting at it, as the app's own settings would.
 */
public final class Backend {

	private static BackendServer server;

	private Backend() {
	}

	public static BackendServer start() {
		try {
			if (server == null) {
				server = new BackendServer().start();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		server.store.reset();
		server.clearRequests();
		Context ctx = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString("zallenix_server", server.appBaseUrl()).commit();
		AppSettings.initialize(PreferenceManager.getDefaultSharedPreferences(ctx));
		RESTkit.initialize();
		return server;
	}
}
