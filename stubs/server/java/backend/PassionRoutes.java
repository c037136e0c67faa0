/*
 * Part of the backend stand-in (see BackendServer): passions and payments (members.svc passions, favorites, join, privacy, payments, receipts; the merchants.svc directory; campaigns.svc volunteer).
 */
package backend;

class PassionRoutes {

	static void register(final BackendServer s) {
	}
}
