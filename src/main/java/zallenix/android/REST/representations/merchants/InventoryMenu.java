/*
 * Holds a menu record mapped from JSON by Gson; it also implements Serializable, so the whole
 * object can go through Java serialization.
 */
package zallenix.android.REST.representations.merchants;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InventoryMenu implements Serializable
{
	public InventoryMenu()
	{
		showDelete = false;
	}

	/**
	 * Fixed at 102; changing it makes bytes written under the old value fail to load.
	 */
	private static final long serialVersionUID = 102L;
	
	@SerializedName("count")
	public String count;

	@SerializedName("description")
	public String description;

	@SerializedName("enabled")
	public int enabled;

	@SerializedName("menuid")
	public int menuid;

	@SerializedName("name")
	public String name;

	@SerializedName("startdate")
	public String startdate;

	@SerializedName("visible")
	public int visible;
	
	/**
	 * No SerializedName, so Gson keys it by the field name.
	 */
	public Boolean showDelete = false;

}
