package zallenix.android.social;

import android.widget.ToggleButton;

import com.google.gson.JsonObject;

import backend.BackendServer;
import backend.Store;
import zallenix.android.R;

/** Jane's dashboard of Corner Coffee House (merchant 20), and what Facebook and Twitter hold. */
final class Dashboard {

	private Dashboard() {
	}

	/** The merchant's settings as a save of its social settings leaves them: its page and its account linked. */
	static void link(BackendServer server) {
		JsonObject settings = server.store.find("orgs", "id", "20").getAsJsonObject("merchantsettings");
		settings.addProperty("facebookAccessCode", "EAA-corner-coffee-page-token");
		settings.addProperty("facebookId", "200001");
		settings.addProperty("twitterAccessCode", "9002-cornercoffee-access");
		settings.addProperty("twitterAccessSecretCode", "cornercoffee-token-secret");
	}

	static boolean on(android.app.Activity a, int row) {
		return ((ToggleButton) a.findViewById(row).findViewById(R.id.toggleButton)).isChecked();
	}

	/** The texts of the tweets (by screen name) or Facebook posts (by profile id) kept so far, joined with "|". */
	static String posted(BackendServer server, String table, String by) {
		StringBuilder sb = new StringBuilder();
		for (JsonObject row : server.store.table(table)) {
			if (by.equals(Store.text(row, table.equals("tweets") ? "screen_name" : "profileid"))) {
				sb.append(sb.length() > 0 ? "|" : "").append(Store.text(row, table.equals("tweets") ? "text" : "message"));
			}
		}
		return sb.toString();
	}
}
