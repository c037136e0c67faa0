/*
 * Polls the inbox-count resource as JSON on a timer thread: the first run is immediate and later
 * runs follow every REFRESH_IN milliseconds. When the decoded InboxStatus differs from the stored
 * one, the listeners are notified on the main thread. The status, listeners and UI handler are
 * static and shared, the constructor resets them, and stop cancels the timer and nulls them.
 * Callers construct the timer, add listeners, then call schedule and finally stop. setStatus lets
 * other code push a status through the same notification path.
 */
package zallenix.android.ui;

import android.os.Handler;
import android.os.Looper;

import zallenix.android.REST.representations.inbox.InboxStatus;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.IWebServiceListener;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class InboxStatusTimer extends TimerTask implements IWebServiceListener {

	public interface OnStatusChangedListener {
		void onStatusChanged(InboxStatus inboxStatus);
	}
	
	/**
	 * 30000 ms means one poll every 30 seconds.
	 */
	private static final int REFRESH_IN = 30000;
	private static final int HTTP_REQ_MESSAGE_LIST = 4751;
	private static final int HTTP_REQ_INBOX_COUNT = 8371;
	
	/**
	 * run executes on this timer's own thread, not the UI thread.
	 */
	private Timer timer = new Timer("Inbox Status Thread");
	private HttpGet mHttpGet;
	/**
	 * volatile because the status is written from the request callback and read on the main
	 * thread.
	 */
	private static volatile InboxStatus status;
	private static ArrayList<OnStatusChangedListener> onStatusChangedListeners;
	private static Handler UIHandler;
	private WebServiceEngine mWebService;
	
	public InboxStatusTimer() {
		status = new InboxStatus();
		UIHandler = new Handler(Looper.getMainLooper());
		mWebService = WebServiceEngine.connect();
		onStatusChangedListeners = new ArrayList<OnStatusChangedListener>();
	}
	
	public void schedule() {
		// A Timer accepts a TimerTask only once, and a cancelled Timer throws
		// IllegalStateException on a further schedule call, so schedule is called once per
		// instance.
		timer.schedule(this, 0, REFRESH_IN);
	}

	public void stop() {
		timer.cancel();
		onStatusChangedListeners = null;
		UIHandler = null;
		status = null;
	}

	/**
	 * Executed periodically by the timer.
	 */
	@Override
	public void run() {
		// A non-null mHttpGet means a request is still pending, so this tick sends nothing. For
		// example, a reply taking 45 s makes the 30 s tick skip.
		if (mHttpGet == null) {
			String uri = null;
			/** Try to resolve the different resources */
			try {
				uri = RESTkit.resourceFor("user_inbox_count");
			} catch (ResourceNotFoundException e) {
				ZallenixDEBUG.log(e.toString());
			} catch (Exception e) {
				ZallenixDEBUG.log(e.toString());
			}

			if (uri != null) {
				uri += "?as=json";
				mHttpGet = new HttpGet(uri, HTTP_REQ_INBOX_COUNT, this);
				mHttpGet.setRequiredStatusLine(true);
				mWebService.submit(mHttpGet);
			}
		}
	}
	
	public static InboxStatus getStatus() {
		// Returns a copy so callers cannot change the shared status.
		return status.Clone();
	}
	
	public static void addOnStatusChangedListener(OnStatusChangedListener listener) {
		if (onStatusChangedListeners != null) {
			onStatusChangedListeners.add(listener);
		}
	}
	
	public static void removeOnStatusChangedListener(OnStatusChangedListener listener) {
		if (onStatusChangedListeners != null) {
			onStatusChangedListeners.remove(listener);
		}
	}

	/**
	 * Sets a new inbox status and notifies the listeners.
	 */
	public static void setStatus(final InboxStatus status) {
		if (status == null)
			throw new IllegalArgumentException("Status cannot be null");
		// Stores a copy, and each listener gets its own copy.
		InboxStatusTimer.status = status.Clone();
		UIHandler.post(new Runnable() {
			@Override
			public void run() {
				if (InboxStatusTimer.onStatusChangedListeners != null) {
					for (OnStatusChangedListener listener : InboxStatusTimer.onStatusChangedListeners) {
						listener.onStatusChanged(InboxStatusTimer.status.Clone());
					}
				}
			}
		});
	}
	
	@Override
	public void onRequestComplete(int aStatus, int aReqId) {
		// Once stop has nulled status, replies are ignored.
		if (mHttpGet != null && status != null) {
			// A non-200 reply leaves the status as it was, but mHttpGet is still cleared, so the
			// next tick retries.
			if (aStatus == 200) {
				final InboxStatus newStatus = mHttpGet.getDataAsInstance(InboxStatus.class);
				if (!status.equals(newStatus)) { 
					/**
					 * The new status differs from the previous status, so notify
					 * the OnStatusChangedListeners.
					 */
					status = newStatus;
					// Listeners run on the main looper, so they may touch views.
					UIHandler.post(new Runnable() {
						@Override
						public void run() {
							if (onStatusChangedListeners != null) {
								for (OnStatusChangedListener listener : onStatusChangedListeners) {
									listener.onStatusChanged(status.Clone());
								}
							}
						}
					});
				}
			} 
			/** HttpGet has been used. We need to create a new object. */
			mHttpGet = null;
		}
	}
}
