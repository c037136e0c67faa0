package zallenix.android.passions;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

/** Finger gestures on list rows, as the touch screen delivers them. */
public final class Gestures {

	private Gestures() {
	}

	/** A quick horizontal swipe across the visible row at the list position. */
	public static void swipe(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		float from = list.getWidth() * 0.9f;
		float to = list.getWidth() * 0.05f;
		drag(list, from, y, to, y, 5);
	}

	/** A tap on the visible row at the list position. */
	public static void tap(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		drag(list, list.getWidth() / 2f, y, list.getWidth() / 2f, y, 0);
	}

	/** Down, moves and up from one point to another, 10 ms apart as the clock runs. */
	public static void drag(View v, float x0, float y0, float x1, float y1, int moves) {
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= moves + 1; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			float f = Math.min(1f, i / (float) Math.max(moves, 1));
			int action = i > moves ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
					x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
	}
}
