package zallenix.android.app.inactivity;

import zallenix.android.base.ZallenixDEBUG;

import java.util.Timer;

public class HeartBeat {
	
    static Timer mTimer = null;
    static final long DELAY_IN_SEC = 15L;
    static final int ACTIVITY_TIMEOUT_TRESHOLD_IN_SEC = 15;
    
    private static ILogoutListener mListener = null;
    private static boolean mRunning = false;
    
    static ActivityTimerTask mTask = null;
    
    /**
     * Only takes effect while running, so call start() first.
     */
    public static void setLogoutListener(ILogoutListener aListener) {
	if (mRunning) {
	    mListener = aListener;
	}
    }
    
    public static void start() {
	if (!mRunning) {
	    mRunning = true;
	    
	    if (mTimer == null) { 
		mTimer = new Timer(); 
	    }
	    
	    mTask = new ActivityTimerTask();
	    
	ZallenixDEBUG.log("      HeartBeat STARTED ---->");
	    // First tick after 15 s, then every 15 s (15 × 1000 ms).
	    mTimer.scheduleAtFixedRate(mTask, DELAY_IN_SEC*1000, DELAY_IN_SEC*1000);
	}
    }
    
    public static void stop() {
	ZallenixDEBUG.log("      <--- HeartBeat STOPPED ");
	
	if (mTimer != null) {
	    // A cancelled Timer cannot schedule again, so it is dropped and start() creates a new one.
	    mTimer.cancel();
	}
	mRunning = false;
	mTask = null;
	mTimer = null;
    }
    

    /**
     * The listener runs first, then stop(); the listener itself is not cleared.
     */
    public static void invokeLogout() {
	if (mListener!= null) {
	    mListener.onLogout();
	}
	stop();
    }
    

    public static boolean isRunning() {
	return mRunning;
    }
}
