/*
 * Shows a dialog built from a config's style, layout and cancel flag and, when the config asks for
 * it, closes it again after the time limit using a Timer. The static open helpers wrap the given
 * values in a SplashConfig, build an instance and open it at once, while none() gives an instance
 * whose open does nothing. open and close share the dialog and timer fields. The timer task calls
 * close from the Timer's own thread, so the timer hand-off and close use the instance lock.
 */
package zallenix.android.helpers;

import android.app.Dialog;
import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen implements ISplashScreen {
    
    private Dialog mySplashDialog = null; // Splash dialog instance
    private Context myContext = null; // Context var
    private ISplashConfig myConfig = null;
    private Timer mySplashTimer = null; // Timer of the current time-limited splash

    public SplashScreen() {}
    
    public SplashScreen(Context _context, ISplashConfig _config) {
        this.myContext = _context;
        this.myConfig = _config;
    }
    
    /**
     * Reports the field, not the window: true from a successful open until close clears it, even
     * if the user cancelled the dialog in the meantime.
     */
    public boolean isShowing() { return mySplashDialog != null; }
    
    private boolean isReady() {
        return this.myContext != null && this.myConfig != null;
    }

    private ISplashConfig getConfig() {
        return this.myConfig;
    }
    
    private Context getContext() {
        return this.myContext;
    }
    
    public void open() { // Show Splash screen
        // Open only when both context and config are set and the config is complete
        if(isReady() && getConfig().isConfigured()) {
            mySplashDialog = new Dialog(getContext(), getConfig().getStyle());
            mySplashDialog.setContentView(getConfig().getLayout());
            mySplashDialog.setCancelable(getConfig().isCancellable());
            mySplashDialog.show();
            if(getConfig().isTimeLimited()) {
                final Timer timer = new Timer();
                // Stored under the lock so the task below compares against the same field that
                // close clears.
                synchronized (this) { mySplashTimer = timer; }
                // Fires once after getTimeLimit() milliseconds, the delay unit of Timer.schedule;
                // cancelling the timer inside the task ends its background thread.
                timer.schedule(new TimerTask() {
                    public void run() {
                        timer.cancel();
                        synchronized (SplashScreen.this) {
                            // Closes only if this timer is still the current one, so a stale task
                            // left from a manual close, or from an earlier open whose field was
                            // replaced by a second open, leaves the newer dialog alone.
                            if (mySplashTimer == timer) close();
                        }
                    }
                }, this.getConfig().getTimeLimit());
            }
        }
    }

    /**
     * Calling it with nothing open does nothing; cancelling the timer first keeps a pending task
     * from firing later.
     */
    public void close() { // Hide Splash screen
        synchronized (this) {
            if (mySplashTimer != null) {
                mySplashTimer.cancel();
                mySplashTimer = null;
            }
            if (mySplashDialog != null) {
                mySplashDialog.dismiss();
                mySplashDialog = null;
            }
        }
    }
    
    public static SplashScreen open(Context _context, int _iStyle, int _iLayout) {
        return open(_context, new SplashConfig(_iStyle, _iLayout));
    }
    
    public static SplashScreen open(Context _context,
            int _iStyle, int _iLayout, boolean _timer, long _timelimit, boolean _cancel ) {
        return open(_context, new SplashConfig( _iStyle, _iLayout, _timer, _timelimit, _cancel ));
    }
    
    public static SplashScreen open(Context _context, ISplashConfig _config) {
        SplashScreen splash = new SplashScreen(_context, _config);
        splash.open();
        return splash;
    }
    
    /**
     * Has no context or config, so isReady() fails, open() shows nothing and isShowing() stays
     * false.
     */
    public static SplashScreen none() { return new SplashScreen(); }
}
