package zallenix.android.testing;

import android.location.Location;
import android.location.LocationManager;

import java.lang.reflect.Field;

import backend.BackendServer;
import backend.Request;
import zallenix.android.app.location.LocationEngine;

/**
 * The host's location as the app's LocationEngine meets it. The engine is static: it keeps the
 * LocationManager it first got (from an earlier test's application) and a refused permission,
 * which nothing in the app clears.
 */
public final class HostLocation {

	private HostLocation() {
	}

	/** Forgets a refusal an earlier test left: the permission is granted in this one. */
	public static void allow() {
		try {
			engine("mPermissionDenied").setBoolean(null, false);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** The LocationManager the engine listens to. */
	public static LocationManager manager() {
		try {
			return (LocationManager) engine("mLM").get(null);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** A GPS fix of the place, taken now. */
	public static Location fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/** The target of the last offers request the server got (null when none). */
	public static String lastOffersQuery(BackendServer server) {
		String q = null;
		for (Request r : server.requests()) {
			q = r.target.contains("/offers?") ? r.target : q;
		}
		return q;
	}

	private static Field engine(String name) {
		try {
			Field f = LocationEngine.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}
}
