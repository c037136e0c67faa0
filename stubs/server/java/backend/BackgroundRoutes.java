/*
 * Part of the backend stand-in (see BackendServer): location reports.
 */
package backend;

class BackgroundRoutes {

	static void register(final BackendServer s) {
	}
}
