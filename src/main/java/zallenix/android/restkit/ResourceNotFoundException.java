/*
 * Checked exception raised by RESTkit.resourceFor when a name has no URI; each constructor passes
 * its message and cause to Exception.
 */
package zallenix.android.restkit;

@SuppressWarnings("serial")
public class ResourceNotFoundException extends Exception {

	static final long serialVersionUID = (long) -1;

	public ResourceNotFoundException() {
	}

	public ResourceNotFoundException(String aMessage) {
		super(aMessage);
	}

	public ResourceNotFoundException(String aMessage, Throwable aThrow) {
		super(aMessage, aThrow);
	}

	public ResourceNotFoundException(Throwable aThrow) {
		super(aThrow);
	}

}
