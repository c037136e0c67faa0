package zallenix.android.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import zallenix.android.R;
import zallenix.android.app.inactivity.HeartBeat;
import zallenix.android.testing.Wait;
import zallenix.android.ui.EnterPincode;
import zallenix.android.ui.ShowMe;
import zallenix.android.ui.wallet.AddBankAccount;
import zallenix.android.ui.wallet.AddCreditCard;
import zallenix.android.ui.wallet.ShowBankAccount;
import zallenix.android.ui.wallet.ShowCreditCard;
import zallenix.android.ui.wallet.ShowWallet;

/** The wallet opens from the Me screen behind the PIN and lists the member's items. */
@RunWith(RobolectricTestRunner.class)
public class ShowWalletTest {

	@Before
	public void setUp() {
		WalletScreens.loginAs("jane");
	}

	@After
	public void tearDown() {
		HeartBeat.stop();
	}

	@Test
	public void walletOpensBehindThePinListsItemsAndOpensTheirScreens() {
		ShowMe me = WalletScreens.showMe();
		me.findViewById(R.id.me_wallet_btn).performClick();
		Wait.until("the PIN screen", () -> shadowOf(me).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult pin = shadowOf(me).getNextStartedActivityForResult();
		assertEquals(EnterPincode.class.getName(), pin.intent.getComponent().getClassName());
		shadowOf(me).getNextStartedActivity();
		// The PIN is accepted: ShowMe gets RESULT_OK for its request.
		shadowOf(me).receiveResult(pin.intent, Activity.RESULT_OK, null);
		ShowWallet wallet = WalletScreens.next(me, ShowWallet.class);

		ListView list = (ListView) wallet.findViewById(R.id.show_wallet_list);
		Wait.until("the wallet list", () -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("My Visa", list.getAdapter().getItem(0));
		assertEquals("My Checking", list.getAdapter().getItem(1));

		list.performItemClick(null, 1, 1);
		Intent bank = shadowOf(wallet).getNextStartedActivity();
		assertEquals(ShowBankAccount.class.getName(), bank.getComponent().getClassName());
		assertEquals(1, bank.getIntExtra("Index", -1));
		list.performItemClick(null, 0, 0);
		assertEquals(0, WalletScreens.next(wallet, ShowCreditCard.class).getIntent().getIntExtra("Index", -1));
		wallet.findViewById(R.id.show_wallet_add_card_btn).performClick();
		WalletScreens.next(wallet, AddCreditCard.class);
		wallet.findViewById(R.id.show_wallet_add_bank_btn).performClick();
		WalletScreens.next(wallet, AddBankAccount.class);

		// Back never gives RESULT_OK, so ShowMe does not open the wallet again.
		wallet.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(wallet).getResultCode());
		shadowOf(me).receiveResult(new Intent(me, ShowWallet.class), shadowOf(wallet).getResultCode(), null);
		assertNull(shadowOf(me).getNextStartedActivity());
	}
}
