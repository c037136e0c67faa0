/*
 * Gives each subclass a custom title bar with a title, a back button and an action button. The
 * action button appears either as a text Button or, once an icon is set, as an ImageButton. The
 * header state is kept in fields, so calls made before onPostCreate are remembered and applied
 * once the views are found there. Later calls update the views directly. The activity registers
 * for logout through HeartBeat on each resume and records user activity on every interaction. It
 * finishes with the AppSettings.TIMEOUT result on logout, or when a child activity returns that
 * result, so the TIMEOUT result passes up through a chain of such activities.
 */
package zallenix.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
 * Activity with a custom header panel holding
 * a title, a back button and an action button.
 * 
 *
 */
public class IPhoneHeaderActivity extends Activity implements IWebServiceListener, ILogoutListener
{	
	/**
	 * Not assigned anywhere in this class.
	 */
	protected DataCacheEngine mDataCache = null;
	protected WebServiceEngine mWebService = null;
	protected ProgressDialog mProgressDialog = null;
	protected Handler mHandler = null;
	public static final String ACTION_LOGOUT = "zallenix.android.LOGOUT";
	
    /**
     * Ids for the managed-dialog calls showDialog and onCreateDialog. Only TIMEOUT_MESSAGE is
     * built in onCreateDialog.
     */
    protected interface Dialogs {
        	public static final int TIMEOUT_MESSAGE = 0;
    }
    
    /**
     * Wraps showDialog in a Runnable so it can be posted to mHandler, which onCreate creates on
     * the UI thread, where dialogs must be shown.
     */
    protected Runnable showTimeoutAlert = new Runnable() {
		public void run() {
			showDialog(Dialogs.TIMEOUT_MESSAGE);
		}
	};
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
    	// Must come before any setContentView call. Doing it right after super.onCreate keeps that
    	// order for subclasses that set their content after calling super.onCreate.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        mWebService = WebServiceEngine.connect();
        mHandler = new Handler();
    }
    
    @Override
    protected void onResume() {	
    	/**
    	 * Register for logout notifications
    	 */
    	HeartBeat.setLogoutListener(this);
    	super.onResume();
    }
    
    /**
     * Desired header state. Setters write here even when the views are still null, and
     * onPostCreate replays it. For example, showBackButton() called in a subclass onCreate only
     * sets showBack = true, and the later onPostCreate calls showBackButton() again to make the
     * button visible.
     */
    private boolean showBack = false;
    private boolean showAction = false;
    private boolean enableAction = true;
    private String textBack = "Back";
    private String textAction = "Action";
    private Drawable iconAction = null;
    
    /**
     * Found in onPostCreate and null before it, which is why every setter checks them for null.
     */
    private TextView textTitle;
    private Button buttonBack;
    private Button buttonAction;
    private ImageButton imageButtonAction;
    
    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    	// Installed in onPostCreate, which runs after the subclass onCreate has set its content.
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header_panel);
        textTitle = (TextView) findViewById(R.id.textTitle);
    	buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonAction = (Button) findViewById(R.id.buttonAction);
        imageButtonAction = (ImageButton) findViewById(R.id.imageButtonAction);
        
        // getTitle gives the manifest label or the title from any earlier setTitle call.
        textTitle.setText(getTitle());
        buttonBack.setText(textBack);
        buttonAction.setText(textAction);

        // The icon decides which of the two action views is used. The showAction check below may
        // still hide both.
        if (iconAction != null) {
        	buttonAction.setVisibility(View.GONE);
        	imageButtonAction.setVisibility(View.VISIBLE);
        	imageButtonAction.setImageDrawable(iconAction);
        } else {
        	buttonAction.setVisibility(View.VISIBLE);
        	imageButtonAction.setVisibility(View.GONE);        }
        
        // The public methods are reused so the view changes and the stored flags stay in step.
        if (showBack) {
            showBackButton();
        } else {
            hideBackButton();
        }
        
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
        
        buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackClicked();
			}
        });
        
        // Both action views call onActionClicked, so a subclass overrides one method whichever
        // view is showing.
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
     * Returns null until onPostCreate has run.
     */
    public Button getBackButton() {
    	return buttonBack;
    }
    
    public Button getActionButton() {
    	return buttonAction;
    }
    
    /**
     * The text is stored as well, so a call made before onPostCreate is still applied there.
     */
    public void setActionText(String text) {
    	textAction = text;
    	if (buttonAction != null)
    		buttonAction.setText(text);
    }
    
    public void setBackText(String text) {
    	textBack = text;
    	if (buttonBack != null)
    		buttonBack.setText(text);
    }
    
    @Override
    public void setTitle(CharSequence title) {
    	super.setTitle(title);
    	if (textTitle != null) {
    	    textTitle.setText(title);
    	}
    }

    /**
     * Make the back button visible.
     */
    public void showBackButton() {
        showBack = true;
        if (buttonBack != null) {
            buttonBack.setVisibility(View.VISIBLE);
        }        
    }
    
    /**
     * Make the action button visible.
     */
    public void showActionButton() {
        // Views change only once both have been found. Until then only the flag is recorded.
        showAction = true;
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
     * Make the back button invisible.
     */
    public void hideBackButton() {
        showBack = false;
        if (buttonBack != null) {
            buttonBack.setVisibility(View.GONE);
        }     
    }
    
    /**
     * Make the action button invisible.
     */
    public void hideActionButton() {
        // Both views are hidden whichever one the icon selects, and each is checked for null on
        // its own.
        showAction = false;
        if (buttonAction != null) {
            buttonAction.setVisibility(View.GONE);
        }    
        if (imageButtonAction != null) {
            imageButtonAction.setVisibility(View.GONE);
        }    
    }
    
    /**
     * By default the back button acts like the system back key. Subclasses may override this.
     */
    protected void onBackClicked() {
 	   onBackPressed();
    };

    /**
     * Does nothing here. Subclasses override it to react to either action view.
     */
    protected void onActionClicked() {}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

        // Activity keeps the dialog it creates for each id, so OK dismisses it rather than
        // removing it and the same instance is shown again next time. Unknown ids go to Activity,
        // which returns null.
        switch(id) {
        case Dialogs.TIMEOUT_MESSAGE:
                dialog = new AlertDialog.Builder(this)
                    .setTitle("Timed out")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            IPhoneHeaderActivity.this.dismissDialog(Dialogs.TIMEOUT_MESSAGE);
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
      
    /**
     * Empty here, so web-service completions do nothing unless a subclass overrides this.
     */
    @Override
    public void onRequestComplete(int aStatus, int aReqId) {
    	
    }
    
    @Override
    public void onUserInteraction()
    {
        // Flags user activity in AppSettings for every touch, key or trackball event before normal
        // handling.
        AppSettings.setUserActivity(true);

        super.onUserInteraction();
    }
    
	@Override
	public void onLogout()
	{
		ZallenixDEBUG.log("---- BaseActivity::onLogout() invoked ----");		
		// The result is set before finish so the caller receives TIMEOUT in its onActivityResult.
		setResult(AppSettings.TIMEOUT);
        finish();
	}
	
	protected void showNoteWithOK(int aTitleId, int aMsgId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(aTitleId));
        builder.setMessage(getString(aMsgId));
        // A null listener means OK only closes the dialog.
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
	
	/**
	 * Final, so subclasses change the check by overriding onIsGlobalVariableExist instead.
	 */
	protected final boolean isGlobalVariableExist() {
		return onIsGlobalVariableExist();
	}
	
	/**
	 * RESTKit could have been destroyed, in which case there is no login response.
	 */
	protected boolean onIsGlobalVariableExist() {
		return RESTkit.getLoginResponse()!= null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// TIMEOUT repeats the child's result and finishes, then still reaches super because there
		// is no return. RESULT_CANCELED and RESULT_OK return early without calling super. Any
		// other code, such as RESULT_FIRST_USER, goes only to super.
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
		// With a null icon the text button comes back. Because either branch makes a view visible,
		// a hidden action is hidden again. Before onPostCreate the icon is only stored.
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
	 * Both views are enabled, since either may be the one on screen. The flag is kept for
	 * onPostCreate.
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
