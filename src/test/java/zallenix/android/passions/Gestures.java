package zallenix.android.passions;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/** Finger gestures on list rows, as the touch screen delivers them. */
final class Gestures {

	private Gestures() {
	}

	/** A quick horizontal swipe across the visible row at the list position. */
	static void swipe(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		float from = list.getWidth() * 0.9f;
		float to = list.getWidth() * 0.05f;
		drag(list, from, y, to, y, 5);
	}

	/** A tap on the visible row at the list position. */
	static void tap(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		drag(list, list.getWidth() / 2f, y, list.getWidth() / 2f, y, 0);
	}

	/** Down, moves and up from one point to another, 10 ms apart. */
	static void drag(View v, float x0, float y0, float x1, float y1, int moves) {
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= moves; i++) {
			float f = i / (float) moves;
			v.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * moves + 10, MotionEvent.ACTION_UP, x1, y1, 0));
	}
}
