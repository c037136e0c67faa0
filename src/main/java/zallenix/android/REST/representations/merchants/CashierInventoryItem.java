/*
 * Holds an inventory item with the keys of BaseInventoryItem plus itemid and shoppingcartid,
 * mapped from JSON by Gson. Only noIconFound has an initializer, so strings a response omits stay
 * null.
 */
package zallenix.android.REST.representations.merchants;

import com.google.gson.annotations.SerializedName;

public class CashierInventoryItem
{
	/**
	 * Has no SerializedName, so Gson keys it by the field name itself; starts false.
	 */
	public boolean noIconFound = false;

	@SerializedName("category")
	public String category;

	@SerializedName("description")
	public String description;

	@SerializedName("gl")
	public String gl;

	@SerializedName("image")
	public String image;

	@SerializedName("item")
	public String item;

	@SerializedName("plu")
	public String plu;

	@SerializedName("price")
	public double price;

	@SerializedName("quantity")
	public int quantity;

	@SerializedName("sku")
	public String sku;

	@SerializedName("itemid")
	public int itemid;

	@SerializedName("subcategory")
	public String subcategory;

	/**
	 * A boolean here, so Gson expects a JSON boolean or a string it parses as one, not a number.
	 */
	@SerializedName("taxable")
	public boolean taxable;

	@SerializedName("type")
	public String type;

	@SerializedName("subcategoryid")
	public int subcategoryid;

	@SerializedName("categoryid")
	public int categoryid;

	@SerializedName("shoppingcartid")
	public int shoppingcartid;

	@SerializedName("availabledate")
	public String availabledate;
}
