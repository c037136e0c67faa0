package zallenix.android.helpers;

import android.os.Handler;

/**
 * A blocking call made on a thread of its own, whose answer is handed back through a screen's
 * handler (on the UI thread). The Facebook and Twitter calls answer null when they failed.
 */
public class Background {

	public interface Call<T> {
		T call();
	}

	public interface Reply<T> {
		void onReply(T answer);
	}

	public static <T> void run(final Handler handler, final Call<T> call, final Reply<T> reply) {
		new Thread(new Runnable() {
			public void run() {
				final T answer = call.call();
				handler.post(new Runnable() {
					public void run() {
						reply.onReply(answer);
					}
				});
			}
		}).start();
	}
}
