package zallenix.android.testing;

import android.app.Activity;

import zallenix.android.R;

/** Types digits on the app's numeric keypad (the PIN screens), one key press each. */
public final class Keypad {

	private static final int[] KEYS = { R.id.n0, R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.n5, R.id.n6, R.id.n7,
			R.id.n8, R.id.n9 };

	private Keypad() {
	}

	public static void type(Activity screen, String digits) {
		for (char c : digits.toCharArray()) {
			screen.findViewById(KEYS[c - '0']).performClick();
		}
	}
}
