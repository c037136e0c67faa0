package zallenix.android.passions;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.testing.Wait;
import zallenix.android.ui.ShowPassionItem;
import zallenix.android.ui.ShowPassions;
import zallenix.android.testing.Backend;
import zallenix.android.testing.LoginScreenState;
import zallenix.android.testing.Session;

/** Jane behind the login on a freshly seeded backend, and looks at what the backend holds. */
final class Fixture {

	private Fixture() {
	}

	static BackendServer janeLoggedIn() {
		BackendServer server = Backend.start();
		LoginScreenState.set();
		Session.login("jane", "jane-secret");
		return server;
	}

	/** The member's relation row to the organization, or null. */
	static JsonObject relation(BackendServer server, String member, String org) {
		for (JsonObject row : server.store.where("relations", "memberid", member)) {
			if (org.equals(row.get("orgid").getAsString())) {
				return row;
			}
		}
		return null;
	}

	static void relate(BackendServer server, String member, String org, String flag) {
		JsonObject rel = new JsonObject();
		rel.addProperty("memberid", member);
		rel.addProperty("orgid", org);
		for (String f : new String[] { "favorite", "member", "ambassador" }) {
			rel.addProperty(f, f.equals(flag) ? "yes" : "no");
		}
		server.store.insert("relations", rel);
	}

	/** Taps the icon of the menu tile (an icon above a label) with the given label. */
	static void tapTile(ViewGroup menu, String label) {
		for (int i = 0; i < menu.getChildCount(); i++) {
			ViewGroup tile = (ViewGroup) menu.getChildAt(i);
			if (label.contentEquals(((TextView) tile.getChildAt(1)).getText())) {
				tile.getChildAt(0).performClick();
				return;
			}
		}
		throw new AssertionError("no tile " + label);
	}

	/** Opens the passion at the list position from the Passions tab, as a tap on its row does. */
	static ShowPassionItem openPassion(int position) {
		ShowPassions passions = Robolectric.buildActivity(ShowPassions.class).setup().get();
		Wait.until("passions", () -> passions.getListAdapter() != null);
		ListView list = passions.findViewById(android.R.id.list);
		Gestures.tap(list, position);
		Intent intent = shadowOf(passions).getNextStartedActivityForResult().intent;
		ShowPassionItem item = Robolectric.buildActivity(ShowPassionItem.class, intent).setup().get();
		ViewGroup menu = item.findViewById(R.id.passion_menu_actions);
		Wait.until("passion menu", () -> menu.getChildCount() > 0);
		return item;
	}

	/** Taps a tile of the passion's menu and returns the screen it opens, once it has. */
	static Intent openFromMenu(ShowPassionItem item, int label) {
		tapTile(item.findViewById(R.id.passion_menu_actions), item.getString(label));
		Wait.until("next screen", () -> shadowOf(item).peekNextStartedActivityForResult() != null);
		return shadowOf(item).getNextStartedActivityForResult().intent;
	}

	/** Presses the on-screen keypad: digits, and '<' for the back key. */
	static void keys(android.app.Activity screen, String keys) {
		int[] digits = { R.id.n0, R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.n5, R.id.n6, R.id.n7, R.id.n8, R.id.n9 };
		for (char c : keys.toCharArray()) {
			screen.findViewById(c == '<' ? R.id.num_back : digits[c - '0']).performClick();
		}
	}

	/** The JSON body of the last request to a path ending so, or null. */
	static JsonObject lastBody(BackendServer server, String method, String pathEnd) {
		JsonObject body = null;
		for (backend.Request r : server.requests()) {
			if (r.method.equals(method) && r.path().endsWith(pathEnd)) {
				body = r.obj();
			}
		}
		return body;
	}

	/**
	 * Spinners that report a selection after layout, as on a device, rather than at once inside
	 * setSelection as Robolectric's legacy spinner does.
	 */
	static org.junit.rules.TestRule realSpinners() {
		return new org.junit.rules.ExternalResource() {
			@Override
			protected void before() {
				System.setProperty("robolectric.useRealSpinnerSelection", "true");
			}

			@Override
			protected void after() {
				System.clearProperty("robolectric.useRealSpinnerSelection");
			}
		};
	}
}
