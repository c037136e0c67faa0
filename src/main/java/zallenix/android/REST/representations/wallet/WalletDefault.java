/*
 * Serializable holder for a single id string, set by its constructor.
 */
package zallenix.android.REST.representations.wallet;

import java.io.Serializable;

public class WalletDefault implements Serializable {
	public static final long serialVersionUID = 0L;

	public String id;

	public WalletDefault( String aId ) {
		id = aId;
	}

}
