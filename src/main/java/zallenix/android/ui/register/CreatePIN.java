/*
 * Collects a four-digit PIN twice from an on-screen keypad and, when both entries match, stores it
 * in shared preferences and finishes with RESULT_OK. The keypad listener reports each key press or
 * backspace to newInput, which fills mPinString and marks one of four indicator images per digit.
 * After the fourth digit, a delayed runnable either records the entry as the first try or compares
 * it with the first try. It then clears the digits and indicators for the next round. mTries
 * counts rounds, and a mismatch resets it so the user starts again from the first entry.
 */
package zallenix.android.ui.register;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import zallenix.android.R;
import zallenix.android.app.keypad.KeypadBase;
import zallenix.android.app.keypad.KeypadListener;
import zallenix.android.base.ZallenixDEBUG;

public class CreatePIN extends Activity implements KeypadBase {

	/**
	 * setObserver in onCreate points this listener back at the activity, so key presses arrive at
	 * newInput.
	 */
	KeypadListener		mNumPadListener = new KeypadListener();
	TableLayout 		mKeypad = null;
	LinearLayout 		mNumpad = null;
	
	/**
	 * Number of digits entered in the current round, from 0 to 4; reaching 4 triggers the delayed
	 * check.
	 */
	private int 		mIndex = 0;
	private char[] 		mPinString = new char[4];		
	private ImageView   mPIN = null;
	/**
	 * When this is 1, the next complete PIN is the first entry; any higher value makes it the
	 * confirmation entry.
	 */
	private int 		mTries=1;
	Vibrator 			mVib = null;
	String pinTry1=" ", pinTry2=" " ;
	
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	String SHARED_PREFERENCES_FILENAME	= "sharedPrefUserReg";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_pin);
		
		mVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		mKeypad = (TableLayout)findViewById(R.id.numeric_keypad);
		mKeypad.setVisibility(View.VISIBLE);
		
		mNumPadListener.setObserver(this);
		
		mNumpad = (LinearLayout)findViewById(R.id.enter_passcode_numpad);
	}

	@Override
	public KeypadListener getListener() 
	{
		return mNumPadListener;
	}

	@Override
	public void newInput(String aInput) 
	{
		/* Get a new input String on a keypad press OR back key pressed */
		if(mIndex <= 3)
		{
			if(aInput != "BACK_SPACE")
			{
				switch(mIndex)
				{
					case 0 :
							mPIN = (ImageView)findViewById( R.id.enter_passcode_pin0);
							break;
					case 1 :
							mPIN = (ImageView)findViewById( R.id.enter_passcode_pin1);
							break;
					case 2 :
							mPIN = (ImageView)findViewById( R.id.enter_passcode_pin2);
							break;
					case 3 :
							mPIN = (ImageView)findViewById( R.id.enter_passcode_pin3);
							break;
				}

				mPIN.setImageResource(R.drawable.icn_passcode_done);
				
				// Only the first character of the key string is kept.
				mPinString[mIndex] = aInput.charAt(0);
				mIndex++;

				if(mIndex > 3)
				{
					new Handler().postDelayed( new Runnable()
					{
						@Override
						public void run()
						{
							ZallenixDEBUG.log("----- PIN1 ------"+mTries + "  no of tries");
							// Example: a first round of "1234" with mTries 1 goes into pinTry1,
							// and mTries becomes 2. A second "1234" matches and saves. A second
							// "1235" instead sets mTries to 0, which the increment below turns
							// into 1, so the next round counts as a first entry again.
							if ( mTries == 1) {
								pinTry1 = new String(mPinString);
								ZallenixDEBUG.log("TRY1", ""+mTries);
							} else if ( mTries > 1 ) 
							{
								pinTry2 = new String(mPinString);
								ZallenixDEBUG.log("TRY2", ""+mTries);
								if ( pinTry1.equalsIgnoreCase (pinTry2) )
								{
									ZallenixDEBUG.log("equlas", ""+mTries);
									Toast.makeText( CreatePIN.this,"Created", Toast.LENGTH_SHORT ).show();
									
									settings = CreatePIN.this.getSharedPreferences(SHARED_PREFERENCES_FILENAME,MODE_PRIVATE);
									editor = settings.edit();
									editor.putString("PIN", pinTry2);
									editor.commit();
									
									
									setResult(Activity.RESULT_OK);
									finish();
								}
								else 
								{
									ZallenixDEBUG.log("PIN mismatch", ""+mTries);
									Toast.makeText( CreatePIN.this, R.string.Pin_mismatch_text, Toast.LENGTH_SHORT).show();
									mTries = 0;	pinTry1 = " "; pinTry2 = " ";
								}
							}
							
							// This runs after every completed round, including the save path,
							// because finish does not stop the rest of this runnable.
							mTries++;
							
							mVib.vibrate(250);
							
							ZallenixDEBUG.log("----- PIN2 ------"+mTries + "  no of tries");
							
							// Clearing the buffer and all four indicators lets the next round
							// start from the first box.
							mIndex = 0;
							mPinString[0] = '\0';
							mPinString[1] = '\0';
							mPinString[2] = '\0';
							mPinString[3] = '\0';
							
							mPIN = (ImageView)findViewById( R.id.enter_passcode_pin0);
							mPIN.setImageResource(R.drawable.icn_passcode);
							mPIN = (ImageView)findViewById( R.id.enter_passcode_pin1);
							mPIN.setImageResource(R.drawable.icn_passcode);
							mPIN = (ImageView)findViewById( R.id.enter_passcode_pin2);
							mPIN.setImageResource(R.drawable.icn_passcode);
							mPIN = (ImageView)findViewById( R.id.enter_passcode_pin3);
							mPIN.setImageResource(R.drawable.icn_passcode);
							
							ZallenixDEBUG.log("----- PIN3 ------"+mTries + "  no of tries");

						}

					}, 200);	// Show Filled PinBoxes for 200 ms
				}
			}
			else
			{
				// Backspace at index 0 stays at 0 and re-blanks the first box; otherwise it steps
				// back one digit and blanks that box.
				if(mIndex > 0)
					mIndex--; 

				switch(mIndex)
				{
					case 0 :
							mPIN = (ImageView)findViewById( R.id.enter_passcode_pin0);
							break;
					case 1 :
							mPIN = (ImageView)findViewById( R.id.enter_passcode_pin1);
							break;
					case 2 :
							mPIN = (ImageView)findViewById( R.id.enter_passcode_pin2);
							break;
					case 3 :
							mPIN = (ImageView)findViewById( R.id.enter_passcode_pin3);
							break;
				}
				mPIN.setImageResource(R.drawable.icn_passcode);
				
				mPinString[mIndex] = '\0';
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back leaves without saving and reports a cancel to the caller.
		setResult(Activity.RESULT_CANCELED);
		 finish();
	}
}
