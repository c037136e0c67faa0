package zallenix.android.app.imagedownload;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface UrlImageViewCallback {

    /**
     * Hands over the drawable loaded for url; loadedFromCache marks a cache hit.
     */
    void onLoaded(ImageView imageView, Drawable loadedDrawable, String url, boolean loadedFromCache);
}
