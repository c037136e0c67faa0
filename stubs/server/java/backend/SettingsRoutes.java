/*
 * Part of the backend stand-in (see BackendServer): merchant settings, member profile updates, addresses, countries and states, privacy.
 */
package backend;

class SettingsRoutes {

	static void register(final BackendServer s) {
	}
}
