/*
 * Keeps a process-wide table of REST endpoint URIs keyed by short names, and holds the member id,
 * merchant id, client number, name, settings and login response in static fields. The private
 * initialize fills the base service entries from one base URI and then calls setCurrentMember.
 * setCurrentMember, setMerchantID and setClientNumber each derive more entries by reading earlier
 * ones back from the same map. So initialize has to run first and the member id has to be set
 * before the merchant or client number, because an entry read before it is put is concatenated as
 * the text "null".
 */
package zallenix.android.restkit;

import zallenix.android.REST.representations.login.LoginResponse;
import zallenix.android.REST.representations.settings.Settings;
import zallenix.android.app.webservice.IWebServiceListener;
import zallenix.android.base.AppSettings;

import java.util.HashMap;

public class RESTkit {
	/**
	 * The class-qualified name lets this forward reference to the later constant compile;
	 * initialize takes its base URI from app settings, not from this constant.
	 */
	public static final String BASE_URL = RESTkit.BASE_PRODUCTION_URL;

	public enum Encoding {
		XML,
		JSON
	};

	private static final String BASE_PRODUCTION_URL = "https://mobileservices.vendor.example/Vendor.REST.Services.Android";
	private static final String BASE_TEST_URL = "https://testpayments.vendor.example/Vendor.REST.Services.Test";

	/**
	 * sharedClient() returns this instance as-is, so setDefaultEncoding changes the encoding seen
	 * by every caller holding it.
	 */
	private static Client mDefaultClient = new Client();
	/**
	 * Maps names such as "members" or "current.member" to full URIs; the setters overwrite keys in
	 * place, so a URI read earlier keeps the value it had then.
	 */
	public static HashMap<String, String> resources = new HashMap();
	/**
	 * Starts at 0 and becomes 1 in initialize; setMerchantID and setClientNumber read it when
	 * building member-specific paths.
	 */
	private static int mMemberId = 0;
	private static int mMerchantId = 0;
	private static String mClientNumber = "";
	private static Settings UserSettings;
	private static String Name;
	private static LoginResponse loginResponse;

	public static Client sharedClient() {
		return mDefaultClient;
	}

	/**
	 * Sets the encoding on the Client returned by Client.from for this call, instead of changing
	 * the default as setDefaultEncoding does.
	 */
	public static Client sharedClient(Encoding aEncoding) {
		Client client = Client.from(sharedClient());
		client.setEncoding(aEncoding);
		return client;
	}

	public static void setDefaultEncoding(Encoding aEncoding) {
		sharedClient().setEncoding(aEncoding);
	}

	/**
	 * Throws both when the key was never put and when it maps to null, so a successful call never
	 * returns null.
	 */
	public static String resourceFor(String aResource) throws ResourceNotFoundException {
		String uri = resources.get(aResource);
		if (uri == null)
			throw new ResourceNotFoundException("could not locate resource URI for \n" + aResource);
		return uri;

	}

	/**
	 * Adds exactly one slash, so ("x/members.svc", "42") gives "x/members.svc/42", while a _uri
	 * already ending in "/" gives a double slash.
	 */
	public static String resourceFor(final String _uri, final String _resource) {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(_uri);
		buffer.append('/');
		buffer.append(_resource);
		return buffer.toString();
	}

	/**
	 * Assumes initialize has put "members", "merchants" and "general"; the id is stored first
	 * because the delete_merchant entry reads mMemberId rather than id.
	 */
	public static void setCurrentMember(int aId) {
		mMemberId = aId;
		String id = String.valueOf(aId);
		// Put before the four entries below that extend it: for members "B/members.svc" and id 42
		// it gives "B/members.svc/42", and passions becomes "B/members.svc/42/passions".
		resources.put("current.member", resources.get("members") + "/" + id);
		resources.put("passions", resources.get("current.member") + "/passions");
		resources.put("wallet", resources.get("current.member") + "/wallet");
		resources.put("walletpayment", resources.get("current.member") + "/walletpayment");
		resources.put("campaign", resources.get("current.member") + "/campaign");
		resources.put("sec_questions", resources.get("members") + "/" + id + "/security/questions");
		resources.put("payment_req_accept_reject", resources.get("members") + "/" + id + "/makepaymentrequest/");
		resources.put("invite_req_accept_reject", resources.get("members") + "/" + id + "/inviteresponse/");
		resources.put("user_inbox_count", resources.get("members") + "/" + id + "/inboxcount");
		resources.put("user_inbox_message_read", resources.get("members") + "/" + id + "/inbox");
		resources.put("user_settings", resources.get("members") + "/" + id + "/profile");
		resources.put("privacy_settings", resources.get("members") + "/" + id + "/merchants/0/privacy");
		resources.put("merchant_list", resources.get("members") + "/" + id + "/merchants");
		resources.put("user_twitter_settings", resources.get("members") + "/" + id + "/twitter");
		resources.put("user_facebook_settings", resources.get("members") + "/" + id + "/facebook");
		resources.put("add_merchant", resources.get("members") + "/" + id + "/merchants");
		resources.put("delete_merchant", resources.get("merchants") + "/member/" + mMemberId + "/merchant/");

		// These carry their parameters in the query string, with excludeuserid set to the member
		// id.
		resources.put("passion_non_profit_list", resources.get("merchants") + "?as=json&category=non-profit&excludeuserid=" + id);
		resources.put("passion_for_profit_list", resources.get("merchants") + "?as=json&category=for-profit&excludeuserid=" + id);
		resources.put("passion_all_list", resources.get("merchants") + "?as=json&category=all&excludeuserid=" + id);
		resources.put("passion_merchant_details", resources.get("merchants"));

		// My Community

		resources.put("community_network_count", resources.get("members") + "/" + id + "/network");
		resources.put("my_community_member", resources.get("members") + "/" + id);
		resources.put("my_community_member_message", resources.get("members"));
		resources.put("community_member_send", resources.get("members") + "/" + id + "/message");
		resources.put("my_community_member_invite_history", resources.get("members") + "/" + id + "/");
		// The add-member screen invites to the member's own community until a merchant's or
		// passion's client number replaces this entry.
		resources.put("merchant_add_member", resources.get("members") + "/" + id + "/invite");

		// Address

		resources.put("user_address_settings", resources.get("members") + "/" + id + "/addresscount");
		resources.put("user_address_settings_list", resources.get("members") + "/" + id + "/address/");
		resources.put("user_address_settings_save", resources.get("members") + "/" + id + "/address");

		// Location

		resources.put("user_location", resources.get("members") + "/" + id + "/location");

		resources.put("reset_pin_as", resources.get("general") + "/" + id + "/resetpin/");
		resources.put("validate_secret_code", resources.get("general") + "/" + id + "/pincode/");
		resources.put("pin_reset", resources.get("members") + "/" + id + "/pinreset");

		// Ends in "&" so the caller can append further query parameters.
		resources.put("offers", resources.get("members") + "/" + id + "/offers?as=json&");
	}

	/**
	 * Reads mMemberId for the transaction-history and cart entries, so the member id must be set
	 * first; with member 42 and merchant 7, merchant_add_cart becomes
	 * "<inventory>/7/shoppingcart/42".
	 */
	public static void setMerchantID(int aid) {
		mMerchantId = aid;
		String id = String.valueOf(aid);

		// Put first because the settings, invite-list and order entries below are built on it.
		resources.put("current.merchant", resources.get("merchants") + "/" + id);
		resources.put("merchant_settings", resources.get("current.merchant") + "/settings/card");
		resources.put("pending_member_list", resources.get("current.merchant") + "/invites/Pending");
		resources.put("accepted_member_list", resources.get("current.merchant") + "/invites/Accepted");
		resources.put("decline_member_list", resources.get("current.merchant") + "/invites/Rejected");
		resources.put("merchant_transaction_history", resources.get("members") + "/" + mMemberId + "/merchants/" + aid);
		resources.put("merchant_inventory_category", resources.get("inventory") + "/" + aid + "/category");
		resources.put("merchant_inventory_menus", resources.get("inventory") + "/" + aid + "/menus");
		resources.put("merchant_inventory_menu_add", resources.get("inventory") + "/" + aid + "/menu");
		resources.put("merchant_inventory_menu_list", resources.get("inventory") + "/" + aid + "/menuitems");
		resources.put("merchant_order", resources.get("current.merchant") + "/orders");
		resources.put("merchant_add_cart", resources.get("inventory") + "/" + aid + "/shoppingcart/" + mMemberId);
		resources.put("merchant_shopping_cart", resources.get("inventory") + "/" + aid + "/shoppingcart");
		resources.put("merchant_delete_cart", resources.get("inventory") + "/" + aid + "/deletecart");
		resources.put("merchant_inventory", resources.get("inventory") + "/" + aid + "/inventory");
		resources.put("merchant_inventory_item", resources.get("inventory") + "/" + aid + "/item");
	}

	/**
	 * The number is also put under "client_number" and read back by each entry below, combined
	 * with mMemberId from an earlier member call.
	 */
	public static void setClientNumber(String client_number) {
		mClientNumber = client_number;
		resources.put("client_number", client_number);
		resources.put("merchant_member_send", resources.get("merchants") + "/" + resources.get("client_number") + "/message/" + mMemberId);

		// A later setCurrentMember call puts the member's own invite URI back into this key.
		resources.put("merchant_add_member", resources.get("merchants") + "/" + resources.get("client_number") + "/invite/" + mMemberId);
		resources.put("merchant_network", resources.get("merchants") + "/" + resources.get("client_number") + "/network");
		resources.put("my_member_list", resources.get("merchants") + "/" + resources.get("client_number"));
		resources.put("my_member_message_list", resources.get("merchants") + "/" + resources.get("client_number"));
		resources.put("merchant_invite_history", resources.get("merchants") + "/" + resources.get("client_number") + "/");
		resources.put("payment_request", resources.get("merchants") + "/" + resources.get("client_number") + "/paymentrequest/" + mMemberId);
		resources.put("member_payment_request", resources.get("merchants") + "/" + resources.get("client_number") + "/message/" + mMemberId);
		resources.put("merchant_payment_req_history", resources.get("merchants") + "/" + resources.get("client_number"));
	}

    public static String getClientNumber() {
        return mClientNumber;
    }

	/**
	 * Takes the server from the "zallenix_server" setting and falls back to the literal when it is
	 * absent.
	 */
	public static void initialize() {
		initialize(AppSettings.settings().getString("zallenix_server", "https://mobileservices.vendor.example/Vendor.REST.Services"));
	}

    /**
     * True once the map holds any entry, including one put directly by outside code, not only
     * after initialize.
     */
    public static boolean isInitialized() {
        return resources != null && resources.size() > 0;
    }
	/**
	 * Base service entries go in first, since signup_complete and the secret-question, country and
	 * state entries read "members" and "general" back from the map.
	 */
	private static void initialize(String baseURI) {
		resources.put("baseURI", baseURI);
		resources.put("merchants", baseURI + "/merchants.svc");
		resources.put("general", baseURI + "/General.svc");
		resources.put("campaigns", baseURI + "/campaigns.svc");
		resources.put("members", baseURI + "/members.svc");
		resources.put("inventory", baseURI + "/inventory.svc");
		resources.put("login", baseURI + "/members.svc/login");
		resources.put("signup", baseURI + "/Session.svc/");
		resources.put("signup_complete", resources.get("members") + "/complete");
		resources.put("validate", baseURI + "/Session.svc/validate");
		resources.put("complete_registration", baseURI + "/members.svc/complete");
		resources.put("sessionkey", baseURI + "/Session.svc");
		resources.put("secret_question_user", resources.get("general") + "/secretquestion/");
		resources.put("secret_question", resources.get("general") + "/secretquestion");
		resources.put("countries", resources.get("general") + "/countrycodes");
		resources.put("state", resources.get("general") + "/stateprovince");
		// Resets the member id to 1 and rebuilds the member entries with it, so a real member id
		// has to be set after each initialize.
		setCurrentMember(1);
	}

	public static int getMemberId() {
		return mMemberId;
	}

	/**
	 * Changes only the stored id; entries built by setCurrentMember keep the old id, while later
	 * setMerchantID and setClientNumber calls use the new one.
	 */
	public static void setMemberId(int aId) {
		mMemberId = aId;
	}

	public static void setName(String name) {
		Name = name;
	}

	public static String getName() {
		return Name;
	}

	public static Settings getUserSettings() {
		return UserSettings;
	}

	public static void setUserSettings(Settings userSettings) {
		UserSettings = userSettings;
	}

	public static void reloadSettings(final IWebServiceListener listener, int RequestID) {
	}

	public static LoginResponse getLoginResponse() {
		return loginResponse;
	}

	public static void setLoginResponse(LoginResponse loginResponse) {
		RESTkit.loginResponse = loginResponse;
	}

}
