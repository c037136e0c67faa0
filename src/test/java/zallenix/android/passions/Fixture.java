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
}
