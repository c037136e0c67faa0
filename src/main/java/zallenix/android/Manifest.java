package zallenix.android;

/**
 * For Google Cloud Messenging (gcm).  To receive push notifications.
 */
public final class Manifest
{
	/**
	 * Mirrors the nested shape of a generated manifest class so callers can write
	 * Manifest.permission.C2D_MESSAGE.
	 */
	public static final class permission
	{
		/**
		 * Follows the GCM pattern of app package plus ".permission.C2D_MESSAGE", so it must change
		 * if the package does.
		 */
		public static final java.lang.String C2D_MESSAGE = "zallenix.android.permission.C2D_MESSAGE";
	}
}
