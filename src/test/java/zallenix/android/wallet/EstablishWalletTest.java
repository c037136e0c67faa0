package zallenix.android.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.app.inactivity.HeartBeat;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.testing.Session;
import zallenix.android.testing.Wait;
import zallenix.android.ui.ShowMe;
import zallenix.android.ui.ShowPrimaryTabs;
import zallenix.android.ui.wallet.AddCard;

/** A member without a wallet sets it up from the Me screen's overlay. */
@RunWith(RobolectricTestRunner.class)
public class EstablishWalletTest {

	private BackendServer server;
	private ShowPrimaryTabs tabs;
	private ShowMe me;

	@Before
	public void setUp() {
		server = WalletScreens.loginAs("john");
		tabs = Robolectric.buildActivity(ShowPrimaryTabs.class).setup().get();
		me = WalletScreens.showMe();
	}

	@After
	public void tearDown() {
		HeartBeat.stop();
	}

	@Test
	public void firstCardEstablishesTheWallet() {
		assertEquals(View.GONE, tabs.getTabWidget().getVisibility());
		assertEquals(View.VISIBLE, me.findViewById(R.id.show_me_create_wallet_layout).getVisibility());
		assertFalse(me.findViewById(R.id.me_wallet_btn).isEnabled());

		me.findViewById(R.id.show_me_wallet_card_btn).performClick();
		AddCard card = WalletScreens.next(me, AddCard.class);
		WalletScreens.type((EditText) card.findViewById(R.id.add_card_cardholder_edit), "John Smith");
		WalletScreens.type((EditText) card.findViewById(R.id.add_card_num_edit), "4111111111111111");
		assertEquals("1111", ((EditText) card.findViewById(R.id.add_card_num_edit)).getText().toString());
		String exp = WalletScreens.inTwoYears();
		WalletScreens.type((EditText) card.findViewById(R.id.add_card_exp_edit), exp.replace("/", ""));
		WalletScreens.type((EditText) card.findViewById(R.id.add_card_cvc_edit), "123");
		WalletScreens.type((EditText) card.findViewById(R.id.add_card_zip_edit), "60601");
		assertTrue(card.findViewById(R.id.add_card_save_btn).isEnabled());
		card.findViewById(R.id.add_card_save_btn).performClick();
		WalletScreens.waitFinished(card);
		assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
		// AddCard's show.tabs broadcast brings back the home tabs.
		Wait.until("the tabs", () -> tabs.getTabWidget().getVisibility() == View.VISIBLE);

		shadowOf(me).receiveResult(card.getIntent(), Activity.RESULT_OK, null);
		assertEquals(View.GONE, me.findViewById(R.id.show_me_create_wallet_layout).getVisibility());
		assertTrue(me.findViewById(R.id.me_wallet_btn).isEnabled());
		assertEquals(me.getString(R.string.Your_wallet_is_established),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		List<JsonObject> wallet = server.store.where("wallet", "memberid", 2);
		assertEquals(1, wallet.size());
		assertEquals("Credit Card", wallet.get(0).get("name").getAsString());
		assertTrue(wallet.get(0).get("defaultwallet").getAsBoolean());
		assertEquals("Name on Card: John Smith Credit Card:  Expired Date: " + exp.substring(0, 3) + "01/20" + exp.substring(3),
				wallet.get(0).get("description").getAsString());
		assertEquals(1, Session.login("john", "john-secret").mWalletExists);
	}

	@Test
	public void cancelShowsTheTabsWithoutAWallet() {
		me.findViewById(R.id.show_me_wallet_cancel_btn).performClick();
		Wait.until("the tabs", () -> tabs.getTabWidget().getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, me.findViewById(R.id.show_me_create_wallet_layout).getVisibility());
		assertTrue(me.findViewById(R.id.me_wallet_btn).isEnabled());
		assertFalse(DataCacheEngine.connect().mWalletExists);
		assertTrue(server.store.where("wallet", "memberid", 2).isEmpty());
	}
}
