/*
 * Holds one inventory item as a flat record that Gson reads from and writes to JSON, each field
 * tied to its key by SerializedName. Because a no-argument constructor exists, Gson runs it and
 * the field initializers, so strings a response leaves out stay empty rather than null and numbers
 * stay zero.
 */
package zallenix.android.REST.representations.merchants;

import com.google.gson.annotations.SerializedName;

import zallenix.android.helpers.ExcludeField;

public class BaseInventoryItem {

	public BaseInventoryItem()
	{
		showDelete = false;
	}

	@SerializedName("category")
	public String category = "";

	@SerializedName("description")
	public String description = "";

	@SerializedName("gl")
	public String gl = "";

	@SerializedName("image")
	public String image = "";

	@SerializedName("item")
	public String item = "";

	@SerializedName("plu")
	public String plu = "";

	@SerializedName("price")
	public double price = 0;

	@SerializedName("quantity")
	public int quantity = 0;

	@SerializedName("sku")
	public String sku = "";

	@SerializedName("subcategory")
	@ExcludeField
	public String subcategory = "";

	/**
	 * An int here, while CashierInventoryItem reads the same key as a boolean.
	 */
	@SerializedName("taxable")
	public int taxable = 0;

	@SerializedName("type")
	public String type = "";

	@SerializedName("categoryid")
	public int categoryid;

	@SerializedName("subcategoryid")
	@ExcludeField
	public int subcategoryid;
	
	@SerializedName("availabledate")
	public String availabledate = "";
	
	/**
	 * Has no SerializedName, so Gson keys it by the field name; like subcategory and subcategoryid
	 * it carries ExcludeField.
	 */
	@ExcludeField
	public Boolean showDelete = false;
	
}
