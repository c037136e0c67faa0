/*
 * Holds a menu category record read from JSON by Gson; isSubCategory decides from the subcategory
 * text whether it is a subcategory, and toString returns the category name.
 */
package zallenix.android.REST.representations.merchants;

import com.google.gson.annotations.SerializedName;

public class InventoryCategory
{
	public InventoryCategory()
	{
		showDelete = false;
	}

	@SerializedName("category")
	public String category;

	@SerializedName("categoryid")
	public int categoryid;

	@SerializedName("count")
	public String count;

	@SerializedName("description")
	public String description;

	@SerializedName("subcategory")
	public String subcategory;

	public Boolean showDelete = false;
	/**
	 * @return {@code true} if this instance is a SubCategory
	 */
	public boolean isSubCategory()
	{
		// Matches the text "true" in any case, so "TRUE" gives true, while null, "1" or "yes" give
		// false.
		return Boolean.TRUE.toString().equalsIgnoreCase(this.subcategory);
	}

	@Override
	public String toString()
	{
		return category;
	}
}
