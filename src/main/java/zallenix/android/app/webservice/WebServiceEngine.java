package zallenix.android.app.webservice;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import zallenix.android.base.ZallenixDEBUG;

/**
 * Process-wide engine that runs each submitted request task off the UI thread. Tasks report
 * through their IWebServiceListener on a worker thread; screens post UI work through their own
 * Handler. A few workers run side by side, so one hung request does not hold up the others.
 * requestStop() ends the engine; the next connect() starts a new one.
 */
public class WebServiceEngine {

	private static final int WORKERS = 4;
	private static WebServiceEngine mRef = null;

	private final ExecutorService mWorkers = Executors.newFixedThreadPool(WORKERS, new ThreadFactory() {
		private int mCount = 0;

		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "WebServiceEngine-" + (++mCount));
			t.setDaemon(true);
			return t;
		}
	});

	private WebServiceEngine() {
	}

	public static synchronized WebServiceEngine connect() {
		if (mRef == null) {
			mRef = new WebServiceEngine();
		}
		return mRef;
	}

	/**
	 * Returns at once; the task runs on a worker. A task handed to an engine that was stopped
	 * meanwhile goes to the current one.
	 */
	public void submit(ZallenixRestTask task) {
		if (mWorkers.isShutdown()) {
			connect().submit(task);
			return;
		}
		task.mState = ZallenixRestTask.PENDING;
		try {
			mWorkers.execute(task);
		} catch (RejectedExecutionException e) {
			connect().submit(task);
		}
	}

	/**
	 * Lets running tasks finish and accepts no more; clears the singleton so connect() starts
	 * again.
	 */
	public static synchronized void requestStop() {
		if (mRef != null) {
			ZallenixDEBUG.log("-------- WebServiceEngine stopping by request -------");
			mRef.mWorkers.shutdown();
			mRef = null;
		}
	}
}
