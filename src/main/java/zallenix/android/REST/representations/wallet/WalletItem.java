/*
 * Serializable record of one wallet entry: display fields, identifiers, a default flag and billing
 * address strings, plus two text renderings of the non-billing fields.
 */
package zallenix.android.REST.representations.wallet;

import java.io.Serializable;

public class WalletItem implements Serializable
{
  public static final long serialVersionUID = 0L;

  public String name;
  public String description;
  public String URI;
  public String id;
  public String type;
  public boolean defaultwallet;
  public String vaultid;

  public String billingfirstname,
					      			billinglastname,
					      			billingaddress1,
					      			billingaddress2,
					      			billingcity,
					      			billingstate,
					      			billingcountry,
					      			billingpostalcode;

  public String toString() { return toString(false); }

  /**
   * The multi-line form lists name, type, description, URI, id, vault id and the default flag as
   * yes or no; the one-line form quotes only name, type, description and id. Billing fields appear
   * in neither, and null fields print as null.
   */
  public String toString(boolean _with_newlines)
  { String result;
    if( _with_newlines )
    {
      StringBuffer buf = new StringBuffer();
      buf.append( "WalletItem\n" );
    	buf.append( "\t        name: " + name + "\n" );
    	buf.append( "\t        type: " + type + "\n" );
    	buf.append( "\t description: " + description + "\n" );
    	buf.append( "\t         uri: " + URI + "\n" );
    	buf.append( "\t          id: " + id + "\n" );
    	buf.append( "\t   valult-id: " + vaultid + "\n" );
    	buf.append( "\t     default: " + (defaultwallet ? "yes" : "no") + "\n" );
    	result = buf.toString();
    }
    else
      result = new String("WalletItem(\"" + name + "\",\"" + type + "\",\"" + description + "\",\"" + id + "\")");
    return result;
  }

	public void setDefault(boolean aSet) {
		defaultwallet = aSet;
	}
}
