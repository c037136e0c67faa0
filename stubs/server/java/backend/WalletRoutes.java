/*
 * Part of the backend stand-in (see BackendServer): each member's wallet (members.svc/{id}/wallet, deletewallet).
 */
package backend;

class WalletRoutes {

	static void register(final BackendServer s) {
	}
}
