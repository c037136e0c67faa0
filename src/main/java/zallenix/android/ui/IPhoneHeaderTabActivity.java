/*
 * Gives a TabActivity the same custom title bar, but with only a title and an action button. The
 * action button is a text Button or, when an icon is set, an ImageButton. The activity first
 * checks that RESTkit still holds a login response. If it does not, in onCreate or in onResume, it
 * logs the user out through onLogout, which sets AppSettings.TIMEOUT and finishes. Header state
 * lives in fields that the setters write and onPostCreate applies once the views are found. A
 * TIMEOUT from a child activity likewise makes this activity finish with TIMEOUT.
 */
package zallenix.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import zallenix.android.R;
import zallenix.android.app.inactivity.HeartBeat;
import zallenix.android.app.inactivity.ILogoutListener;
import zallenix.android.app.webservice.IWebServiceListener;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;

/**
 * Tab activity with a custom header panel holding
 * a title and an action button.
 * 
 *
 */
public class IPhoneHeaderTabActivity extends TabActivity implements IWebServiceListener, ILogoutListener
{	
	protected DataCacheEngine mDataCache = null;
	protected WebServiceEngine mWebService = null;
	protected ProgressDialog mProgressDialog = null;
	protected Handler mHandler = null;
	public static final String ACTION_LOGOUT = "zallenix.android.LOGOUT";
	
	
    /**
     * Dialog ids handled in onCreateDialog. TIMEOUT_MESSAGE is the only one built here.
     */
    protected interface Dialogs {
        	public static final int TIMEOUT_MESSAGE = 0;
    }
    
    /**
     * Posting this to mHandler lets code off the UI thread bring up the timeout dialog on the UI
     * thread.
     */
    protected Runnable showTimeoutAlert = new Runnable() {
		public void run() {
			showDialog(Dialogs.TIMEOUT_MESSAGE);
		}
	};
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
    	// Has to precede setContentView, so it stays right after super.onCreate.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        mWebService = WebServiceEngine.connect();
        mHandler = new Handler();
        
        /**
   	     * RESTKit is destroyed. Log the user out.
       	 */
		if (!isGlobalVariableExist()) {
			// The check comes after mWebService and mHandler are set, so those fields are non-null
			// even when the activity finishes at once.
			ZallenixDEBUG.log("AutoLogout " + getClass().toString());
			onLogout();
			return;
		}
    }
    
    @Override
    protected void onResume() {	
    	// super.onResume is called on both paths because Activity requires it. The logout listener
    	// is registered only while a login response exists.
    	if (!isGlobalVariableExist()) {
			ZallenixDEBUG.log("AutoLogout " + getClass().toString());
			onLogout();
			super.onResume();
		} else {
			/**
	    	 * Register for logout notifications
	    	 */
	    	HeartBeat.setLogoutListener(this);
			super.onResume();
		}	
    }
    
    /**
	 * RESTKit could have been destroyed. In that case silently
	 * logout user.
	 */
	protected final boolean isGlobalVariableExist() {
		return onIsGlobalVariableExist();
	}
	
	/**
	 * Subclasses override this to change what counts as a live session. Both lifecycle checks go
	 * through isGlobalVariableExist.
	 */
	protected boolean onIsGlobalVariableExist() {
		return RESTkit.getLoginResponse()!= null;
	}
	
    /**
     * Written by the setters at any time and replayed in onPostCreate, when the views exist.
     */
    private boolean showAction = false;
    private boolean enableAction = true;
    private String textBack = "Back";
    private String textAction = "Action";
    private Drawable iconAction = null;
    
    /**
     * Null until onPostCreate, so each setter checks for null before touching them.
     */
    private TextView textTitle;
    private Button buttonAction;
    private ImageButton imageButtonAction;
    
    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

    	// Runs after the subclass onCreate has set its content, so the custom title layout is
    	// applied then.
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header_panel);
        textTitle = (TextView) findViewById(R.id.textTitle);
        buttonAction = (Button) findViewById(R.id.buttonAction);
        imageButtonAction = (ImageButton) findViewById(R.id.imageButtonAction);
        
        textTitle.setText(getTitle());
        buttonAction.setText(textAction);

        // A non-null icon shows the ImageButton instead of the text button. The showAction branch
        // below may hide both.
        if (iconAction != null) {
        	buttonAction.setVisibility(View.GONE);
        	imageButtonAction.setVisibility(View.VISIBLE);
        	imageButtonAction.setImageDrawable(iconAction);
        } else {
        	buttonAction.setVisibility(View.VISIBLE);
        	imageButtonAction.setVisibility(View.GONE);        }

        if (showAction) {
            showActionButton();
        } else {
            hideActionButton();
        }
        
        if (enableAction) {
        	enableActionButton();
        } else {
        	disableActionButton();
        }
        
        // Both action views forward to the one overridable onActionClicked.
        buttonAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onActionClicked();
			}
		});
        
        imageButtonAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onActionClicked();
			}
		});
    }
    
    /**
     * Null before onPostCreate.
     */
    public Button getActionButton() {
    	return buttonAction;
    }
    
    public void setActionText(String text) {
    	textAction = text;
    	if (buttonAction != null)
    		buttonAction.setText(text);
    }
    
    @Override
    public void setTitle(CharSequence title) {
    	// When called before onPostCreate, only the Activity title is set. onPostCreate later
    	// copies it into textTitle.
    	super.setTitle(title);
    	if (textTitle != null) {
    	    textTitle.setText(title);
    	}
    }

    /**
     * Make the action button visible.
     */
    public void showActionButton() {
        showAction = true;
        // Without both views only showAction is recorded. onPostCreate calls this again to apply
        // it.
        if (buttonAction != null && imageButtonAction != null) {
	        if (iconAction != null) {
	        	buttonAction.setVisibility(View.GONE);
	        	imageButtonAction.setVisibility(View.VISIBLE);
	        } else {
	        	buttonAction.setVisibility(View.VISIBLE);
	        	imageButtonAction.setVisibility(View.GONE);
	        }
        }
    }

    /**
     * Make the action button invisible.
     */
    public void hideActionButton() {
        // Hides both views, since the icon decides which one was showing.
        showAction = false;
        if (buttonAction != null) {
            buttonAction.setVisibility(View.GONE);
        }    
        if (imageButtonAction != null) {
            imageButtonAction.setVisibility(View.GONE);
        }    
    }
    
    /**
     * Not wired to any view here. By default it does what the system back key does.
     */
    protected void onBackClicked() {
 	   onBackPressed();
    };

    protected void onActionClicked() {}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

        // Activity caches the dialog per id, so OK dismisses it rather than removing it. Other ids
        // return whatever Activity gives, which is null.
        switch(id) {
        case Dialogs.TIMEOUT_MESSAGE:
                dialog = new AlertDialog.Builder(this)
                    .setTitle("Timed out")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            IPhoneHeaderTabActivity.this.dismissDialog(Dialogs.TIMEOUT_MESSAGE);
                        }
                    })
                    .create();
                break;
        default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
	}
      
    @Override
    public void onRequestComplete(int aStatus, int aReqId) {
    	
    }
    
    @Override
    public void onUserInteraction()
    {
        // Records user activity in AppSettings on every interaction before normal handling.
        AppSettings.setUserActivity(true);

        super.onUserInteraction();
    }
    
	@Override
	public void onLogout()
	{
		ZallenixDEBUG.log("---- BaseActivity::onLogout() invoked ----");		
		// TIMEOUT is set before finish so the starting activity sees it in onActivityResult.
		setResult(AppSettings.TIMEOUT);
        finish();
	}
	
	protected void showNoteWithOK(int aTitleId, int aMsgId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(aTitleId));
        builder.setMessage(getString(aMsgId));
        // OK with a null listener only closes the dialog.
        builder.setPositiveButton("OK", null);
        builder.show();
	}

	protected void showNoteWithOK(String aTitleTxt, String aMsgTxt)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(aTitleTxt);
        builder.setMessage(aMsgTxt);
        builder.setPositiveButton("OK", null);
        builder.show();
	}
	
	protected void showToast(String aErrMsg){
		Toast toast = Toast.makeText(this, aErrMsg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// TIMEOUT finishes this activity with the same result and still falls through to super.
		// RESULT_CANCELED and RESULT_OK stop here. Any other code goes only to super.
		if (resultCode == AppSettings.TIMEOUT)
        {
        	setResult(AppSettings.TIMEOUT);
            finish();
        }
        else if (resultCode == RESULT_CANCELED || resultCode == RESULT_OK)
        {
        	return;
        }
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	public Drawable getActionIcon() {
		return iconAction;
	}

	public void setActionIcon(Drawable iconAction) {
		// A null icon restores the text button. A hidden action is hidden again, because one
		// branch always makes a view visible.
		this.iconAction = iconAction;
        if (buttonAction != null) {
        	if (iconAction != null) {
        		buttonAction.setVisibility(View.GONE);
        		imageButtonAction.setVisibility(View.VISIBLE);
        	    imageButtonAction.setImageDrawable(iconAction);
        	} else {
        		buttonAction.setVisibility(View.VISIBLE);
        		imageButtonAction.setVisibility(View.GONE);
        	}
        	if (!showAction) {
        		hideActionButton();
        	}
        }
	}
	
	/**
	 * Enables both views because either may be on screen. The flag lets onPostCreate apply the
	 * same state.
	 */
	public void enableActionButton() {
        enableAction = true;
        if (buttonAction == null || imageButtonAction == null)
			return;
	    buttonAction.setEnabled(true);
	    imageButtonAction.setEnabled(true);
	}

	public void disableActionButton() {
        enableAction = false;
        if (buttonAction == null || imageButtonAction == null)
			return;
	    buttonAction.setEnabled(false);
	    imageButtonAction.setEnabled(false);
	}
}
