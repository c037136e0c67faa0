/*
 * Part of the backend stand-in (see BackendServer): inventory.svc categories, items, menus, shopping carts, and merchant orders.
 */
package backend;

class InventoryRoutes {

	static void register(final BackendServer s) {
	}
}
