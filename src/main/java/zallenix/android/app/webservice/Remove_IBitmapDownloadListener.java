/*
 * Declares one no-argument callback, onBitmapDownloaded, with no result.
 */
package zallenix.android.app.webservice;

public interface Remove_IBitmapDownloadListener {
	
	public void onBitmapDownloaded();
	
}
