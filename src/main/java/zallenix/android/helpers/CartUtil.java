/*
 * Keeps a shopping cart whose item list is a static field shared by every instance, while the cart
 * ID is cached per instance and persisted in the default shared preferences. Items go in through
 * addToCart and are priced by getSubTotal. clear drops the stored ID, the cached ID and the list;
 * delete also clears the cart ID held in DataCacheEngine.
 */
package zallenix.android.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import zallenix.android.REST.representations.merchants.CashierInventoryItem;

import java.util.ArrayList;

public class CartUtil {
    private static final String SHOPPING_CART_ID = "shoppingCartID";
    private Context context;
    private String mShoppingCartID;
    DataCacheEngine mDataCache =null;
    
    /**
     * Static, so a cart set or filled through one instance is seen by all others until clear sets
     * it back to null.
     */
    private static ArrayList<CashierInventoryItem> cartItems;
    
    public CartUtil(Context context) {
        this.context = context;
        mDataCache = DataCacheEngine.connect();
    }

    private String getPreference(String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(key, null);
    }

    private void setPreference(String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(key, value).commit();
    }


    public void setCartItems(ArrayList<CashierInventoryItem> cartItems) {
    	CartUtil.cartItems = cartItems;
    }

    public ArrayList<CashierInventoryItem> getCartItems() {
		// Lazily creates an empty list, so callers never get null, even after clear or
		// setCartItems(null).
		if(cartItems == null)
			cartItems= new ArrayList<CashierInventoryItem>();
		return cartItems;
	}
    
    public void saveCart() {
    	// the cart is not persisted
    }

    public void addToCart(CashierInventoryItem merchantItem) {

    	ArrayList<CashierInventoryItem> cartItems = getCartItems();
    	cartItems.add(merchantItem);
    	
        saveCart();
    }

    public String getShoppingCartID() {
    	
    	// Reads preferences only while the cached value is null; if no ID was stored, null is
    	// returned and the lookup repeats on the next call.
    	if(mShoppingCartID == null){
    		mShoppingCartID = getPreference(SHOPPING_CART_ID);
    	}
        
        return mShoppingCartID;
    }

    public void setShoppingCartID(String shoppingCartID) {
    	mShoppingCartID = shoppingCartID;
    	setPreference(SHOPPING_CART_ID, shoppingCartID);
    }

    /**
     * Subtotal is the sum of the prices of all products already in the cart
     * @return the subtotal
     */
    public double getSubTotal() {
        double subTotal = 0;
        
        for(CashierInventoryItem item :  getCartItems()){
        	// Quantity times unit price per line, e.g. quantity 2 at 3.5 adds 7.0; an empty cart
        	// gives 0.
        	subTotal += item.quantity * item.price;
        }
        
        return subTotal;
    }

    public void delete() {
        clear();
        mDataCache.shoppingCartId =null;
    }

    public void clear() {
    	PreferenceManager.getDefaultSharedPreferences(context).edit().remove(SHOPPING_CART_ID).commit();
        mShoppingCartID = null;
        cartItems =null;
    }

}
