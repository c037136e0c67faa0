package zallenix.android.helpers;

/**
 * Splash settings. Without a timer the splash stays until closed by code; it is configured once
 * both a style and a layout are given.
 */
public class SplashConfig implements ISplashConfig {

	private final int mStyle;
	private final int mLayout;
	private final boolean mTimer;
	private final long mTimeLimit;
	private final boolean mCancellable;

	public SplashConfig(int style, int layout) {
		this(style, layout, false, 0, false);
	}

	public SplashConfig(int style, int layout, boolean timer, long timeLimitMs, boolean cancellable) {
		mStyle = style;
		mLayout = layout;
		mTimer = timer;
		mTimeLimit = timeLimitMs;
		mCancellable = cancellable;
	}

	public boolean isConfigured() {
		return mStyle != 0 && mLayout != 0;
	}

	public int getStyle() {
		return mStyle;
	}

	public int getLayout() {
		return mLayout;
	}

	public boolean isCancellable() {
		return mCancellable;
	}

	public boolean isTimeLimited() {
		return mTimer && mTimeLimit > 0;
	}

	public long getTimeLimit() {
		return mTimeLimit;
	}
}
