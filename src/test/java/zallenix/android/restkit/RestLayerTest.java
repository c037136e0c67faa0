package zallenix.android.restkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;
import zallenix.android.REST.representations.login.LoginResponse;
import zallenix.android.REST.representations.login.SessionKeyResponse;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.IWebServiceListener;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.testing.Backend;
import zallenix.android.testing.Session;
import zallenix.android.testing.Wait;

/** The app's REST layer against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class RestLayerTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = Backend.start();
	}

	@Test
	public void sessionKeyRequestComesBackParsed() throws Exception {
		final AtomicInteger status = new AtomicInteger();
		HttpGet get = new HttpGet(RESTkit.resourceFor("sessionkey") + "/CorMobile/1.0/1?as=json", 7, new IWebServiceListener() {
			public void onRequestComplete(int aStatus, int aReqId) {
				status.set(aStatus * 1000 + aReqId);
			}
		});
		WebServiceEngine.connect().submit(get);
		Wait.until("handshake", () -> status.get() != 0);

		assertEquals(200 * 1000 + 7, status.get());
		SessionKeyResponse rsp = get.getDataAsInstance(SessionKeyResponse.class);
		assertEquals("00", rsp.Response.getCode());
		assertNotNull(rsp.SessionKey);
		assertTrue(rsp.SessionId > 0);
	}

	@Test
	public void loginAdoptsMemberAndRebuildsMemberUris() throws Exception {
		LoginResponse rsp = Session.login("jane", "jane-secret");

		assertEquals("00", rsp.mSrvResponse.getCode());
		assertEquals(1, RESTkit.sharedClient().getMemberId());
		assertEquals(server.appBaseUrl() + "/members.svc/1/passions", RESTkit.resourceFor("passions"));
		assertEquals("Jane", RESTkit.getUserSettings().firstname);
		assertEquals(rsp.mSessionKey, server.requests().get(1).sessionKey());
	}

	@Test
	public void wrongPasswordGetsTheServersErrorCode() {
		LoginResponse rsp = Session.login("john", "not-his-password");

		assertEquals("01", rsp.mSrvResponse.getCode());
		assertEquals(0, rsp.mUserId);
	}
}
