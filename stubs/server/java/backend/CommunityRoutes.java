/*
 * Part of the backend stand-in (see BackendServer): the member's community: network, members, messages, invites.
 */
package backend;

class CommunityRoutes {

	static void register(final BackendServer s) {
	}
}
