/*
 * Sub-category inventory item that adds a JSON-mapped itemid to BaseInventoryItem, plus two flags
 * marked @ExcludeField that start false.
 */
package zallenix.android.REST.representations.merchants;

import com.google.gson.annotations.SerializedName;

import zallenix.android.helpers.ExcludeField;

public class SubCategoryItem extends BaseInventoryItem{

	public SubCategoryItem() {}
	
	public SubCategoryItem(int aItemid)
	{
		super();
		itemid = aItemid;
	}
	
	@ExcludeField
	public boolean noIconFound = false;
	@ExcludeField
	public boolean showCheck = false;

	@SerializedName("itemid")
	public int itemid;

}
