package zallenix.android.REST.representations.campaigns;

import java.io.Serializable;

/**
 * A simple reference for something we get from the server.
 */
public class Reference implements Serializable
{
	public static final long serialVersionUID = 0L;

	/**
	 * These can be null values.
	 */
	public String uri;
	public String id;
	public String name;
	public String slogan;
	public String icon;

	public Reference()
	{
	}
	
	/**
	 * Throws NullPointerException if _other is null.
	 */
	public Reference(Reference _other)
	{
		uri = _other.uri;
		id = _other.id;
		name = _other.name;
		slogan = _other.slogan;
		icon = _other.icon;
	}
	
	/**
	 * Argument order matches the field order: uri, id, name, slogan, icon.
	 */
	public Reference(String _uri, String _id, String _name, String _slogan, String _icon)
	{
		uri = _uri;
		id = _id;
		name = _name;
		slogan = _slogan;
		icon = _icon;	
	}
}
