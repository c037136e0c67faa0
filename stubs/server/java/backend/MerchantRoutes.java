/*
 * Part of the backend stand-in (see BackendServer): merchant accounts, roles, network, invites, payment requests, merchant transaction history.
 */
package backend;

class MerchantRoutes {

	static void register(final BackendServer s) {
	}
}
