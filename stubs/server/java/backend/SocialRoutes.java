/*
 * Part of the backend stand-in (see BackendServer): plain sign-in and posting stand-ins for Facebook and Twitter.
 */
package backend;

class SocialRoutes {

	static void register(final BackendServer s) {
	}
}
