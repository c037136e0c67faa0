package zallenix.android.helpers;

/**
 * What a splash dialog shows (style and layout resource) and how it closes.
 */
public interface ISplashConfig {
	boolean isConfigured();

	int getStyle();

	int getLayout();

	boolean isCancellable();

	boolean isTimeLimited();

	long getTimeLimit();
}
