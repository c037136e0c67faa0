package zallenix.android.app.keypad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import zallenix.android.R;

/**
 * Custom  button with DEFAULT LISTENER assigned .
 * To be used with {@link KeypadListener} and {@link KeypadBase}
 */
class KeypadButton extends Button implements View.OnClickListener {
	Context mContext = null;
	View.OnClickListener listener;

	public KeypadButton(Context aContext, AttributeSet attrs) {
		super(aContext, attrs);
		mContext = aContext;
		// Clicks are handled only when the hosting Context is a KeypadBase with a non-null
		// listener.
		if ( aContext instanceof KeypadBase) {
			listener = ((KeypadBase)aContext).getListener();
			if (listener != null) 
				setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		v.startAnimation( AnimationUtils.loadAnimation(mContext, R.anim.image_click));
		// Passes this button so the listener can switch on its id.
		listener.onClick(this);
	}
}
