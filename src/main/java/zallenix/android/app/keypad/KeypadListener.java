package zallenix.android.app.keypad;

import android.view.View;

import zallenix.android.R;

/**
 * Listener and Observer for touch events. 
 * Use with {@link KeypadBase} and {@link KeypadButton}.
 */
public class KeypadListener implements View.OnClickListener {
	/**
	 * Must be set before the first click; onClick calls it without a null check.
	 */
	KeypadBase mObserver = null;

	public void setObserver(KeypadBase aListener) {
		this.mObserver = aListener;
	}

	@Override
	public void onClick(View v) {
		// Clicks on any other view id are ignored.
		int id = v.getId();

		if (id == R.id.num_back) {
			// The back key sends the token "BACK_SPACE", not a character.
			mObserver.newInput("BACK_SPACE");
		}
		else if (id == R.id.n0) {
			mObserver.newInput("0");
		}
		else if (id == R.id.n1) {
			mObserver.newInput("1");
		}
		else if (id == R.id.n2) {
			mObserver.newInput("2");
		}
		else if (id == R.id.n3) {
			mObserver.newInput("3");
		}
		else if (id == R.id.n4) {
			mObserver.newInput("4");
		}
		else if (id == R.id.n5) {
			mObserver.newInput("5");
		}
		else if (id == R.id.n6) {
			mObserver.newInput("6");
		}
		else if (id == R.id.n7) {
			mObserver.newInput("7");
		}
		else if (id == R.id.n8) {
			mObserver.newInput("8");
		}
		else if (id == R.id.n9) {
			mObserver.newInput("9");
		}
	}

}
