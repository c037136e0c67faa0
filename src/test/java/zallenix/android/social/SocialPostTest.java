package zallenix.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.testing.Backend;
import zallenix.android.testing.LoginScreenState;
import zallenix.android.testing.MerchantDesk;
import zallenix.android.testing.Opened;
import zallenix.android.testing.Screens;
import zallenix.android.testing.SocialStandIns;
import zallenix.android.testing.Wait;
import zallenix.android.ui.AddCustomerInfo;
import zallenix.android.ui.PassionAccept;
import zallenix.android.ui.PassionPaymentMethod;
import zallenix.android.ui.Signature;
import zallenix.android.ui.SocialPostActivity;
import zallenix.android.ui.merchant.ShowMerchantDetails;
import zallenix.android.ui.payment.PassionPayCash;

/** A merchant's social post and the payment's social post: the merchant's Facebook page and Twitter account get its posts. */
@RunWith(RobolectricTestRunner.class)
public class SocialPostTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = Backend.start();
		LoginScreenState.set();
		SocialStandIns.configure(server);
		Dashboard.link(server);
	}

	@After
	public void tearDown() {
		Screens.closeAll();
	}

	@Test
	public void merchantPostsAMessageToItsPageAndAccount() {
		ShowMerchantDetails details = MerchantDesk.dashboard();
		SocialPostActivity post = Screens.start(SocialPostActivity.class, MerchantDesk.tap(details, "Social", SocialPostActivity.class));
		assertTrue(Dashboard.on(post, R.id.layoutFacebook) && Dashboard.on(post, R.id.layoutTwitter));
		((EditText) post.findViewById(R.id.editMessage)).setText("Pumpkin lattes are back!");
		post.getActionButton().performClick();
		Wait.until("posted", post::isFinishing);

		assertEquals("Pumpkin lattes are back!", Dashboard.posted(server, "tweets", "cornercoffee"));
		assertEquals("Pumpkin lattes are back!", Dashboard.posted(server, "facebook_posts", "200001"));
	}

	@Test
	public void aFacebookLinkThatNoLongerWorksIsLeftOut() {
		server.store.remove("facebook_tokens", server.store.find("facebook_tokens", "id", "EAA-corner-coffee-page-token"));
		ShowMerchantDetails details = MerchantDesk.dashboard();
		Wait.until("the link checked", () -> !DataCacheEngine.connect().merchant.getSettings().isFacebook());
		SocialPostActivity post = Screens.start(SocialPostActivity.class, MerchantDesk.tap(details, "Social", SocialPostActivity.class));
		assertFalse(post.findViewById(R.id.layoutFacebook).findViewById(R.id.toggleButton).isEnabled());
		((EditText) post.findViewById(R.id.editMessage)).setText("Open late tonight");
		post.getActionButton().performClick();
		Wait.until("posted", post::isFinishing);

		assertEquals("Open late tonight", Dashboard.posted(server, "tweets", "cornercoffee"));
		assertEquals(0, server.store.table("facebook_posts").size());
	}

	@Test
	public void aPaymentIsPostedWithTheCustomersName() {
		ShowMerchantDetails details = MerchantDesk.dashboard();
		Intent acceptIntent = MerchantDesk.tap(details, "Accept", PassionAccept.class);
		PassionAccept accept = Screens.start(PassionAccept.class, acceptIntent);
		for (int key : new int[] { R.id.n2, R.id.n0, R.id.n0, R.id.n0 }) {
			accept.findViewById(key).performClick();
		}
		accept.findViewById(R.id.passion_accept_customerinfo_btn).performClick();
		AddCustomerInfo customer = Screens.start(AddCustomerInfo.class, Opened.screen(accept, AddCustomerInfo.class));
		((EditText) customer.findViewById(R.id.add_customerinfo_firstname_edit)).setText("Maria");
		((EditText) customer.findViewById(R.id.add_customerinfo_lastname_edit)).setText("Lopez");
		customer.findViewById(R.id.add_customer_info_save_btn).performClick();
		accept.findViewById(R.id.passion_accept_other_btn).performClick();
		Intent choose = Opened.screen(accept, PassionPaymentMethod.class);
		PassionPaymentMethod methods = Screens.start(PassionPaymentMethod.class, choose);
		methods.findViewById(R.id.passion_method_cash_btn).performClick();
		shadowOf(accept).receiveResult(choose, shadowOf(methods).getResultCode(), shadowOf(methods).getResultIntent());
		Intent cashIntent = Opened.screen(accept, PassionPayCash.class);
		PassionPayCash cash = Screens.start(PassionPayCash.class, cashIntent);
		cash.findViewById(R.id.passion_paycash_auth_btn).performClick();
		Wait.until("signature screen", () -> shadowOf(cash).peekNextStartedActivityForResult() != null);
		Intent signIntent = shadowOf(cash).getNextStartedActivityForResult().intent;
		Signature signature = Screens.start(Signature.class, signIntent);
		signature.findViewById(R.id.passion_signature_continue_btn).performClick();
		Wait.until("signed", signature::isFinishing);
		shadowOf(cash).receiveResult(signIntent, shadowOf(signature).getResultCode(), null);
		shadowOf(accept).receiveResult(cashIntent, shadowOf(cash).getResultCode(), null);
		shadowOf(details).receiveResult(acceptIntent, shadowOf(accept).getResultCode(), shadowOf(accept).getResultIntent());
		Wait.until("posted", () -> server.store.table("facebook_posts").size() > 0 && server.store.table("tweets").size() > 0);
		assertEquals("Maria Lopez bought coffee at Corner Coffee House", Dashboard.posted(server, "tweets", "cornercoffee"));
		assertEquals("Maria Lopez bought coffee at Corner Coffee House", Dashboard.posted(server, "facebook_posts", "200001"));
	}

}
