/*
 * Part of the backend stand-in (see BackendServer): the inbox, campaigns, offers and the member's transaction history.
 */
package backend;

class InboxRoutes {

	static void register(final BackendServer s) {
	}
}
