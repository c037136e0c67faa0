/*
 * Lets the user choose and confirm a new password, then posts it to the server and closes with
 * RESULT_OK once the server accepts it. Each edit box's text watcher copies its text into mNewPwd
 * or mVerifyPwd, shows or hides that box's clear icon, and enables submit only when both strings
 * are non-empty. On click, the submit handler checks the length and that the two entries match,
 * then calls submitNewPwd. That method starts the HTTP POST with a progress dialog, and
 * onRequestComplete reads the server's reply on mHandler.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import zallenix.android.R;
import zallenix.android.REST.representations.login.LoginData;
import zallenix.android.REST.representations.login.LoginResponse;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

public class ChangePassword extends Activity
{
    /**
     * Minimum length checked when the user taps submit: a 7-character entry is rejected and both
     * boxes are wiped, while an 8-character one goes on to the match check.
     */
    static final int    MIN_LEN     = 8;
    EditText            mNewEdit    = null;
    /**
     * Mirrors the new-password box; only the text watcher and the clear handlers write it, so the
     * submit check never reads the widget itself.
     */
    String              mNewPwd     = "";
    ImageView           mNewClearBtn = null;
    
    EditText            mVerifyEdit = null;
    String              mVerifyPwd  = "";
    ImageView           mVerifyClearBtn = null;
    
    Button              mSubmitBtn  = null;
    /**
     * Kept as a field so onRequestComplete can read the response body from the same request
     * object.
     */
    HttpPost<LoginData> mPostReq    = null;
    InputMethodManager  mIm         = null;
    
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.change_password );
        
        mIm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
        
        
        mSubmitBtn = (Button)findViewById( R.id.change_pwd_submit_btn );
        // Starts disabled because both password strings start empty; setSubmitBtnState re-enables
        // it later.
        mSubmitBtn.setEnabled( false );
        mSubmitBtn.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                if( mNewPwd.length() < MIN_LEN )
                {
                    // Clear both new and verify edit box
                    mNewPwd = "";
                    // Setting empty text fires both text watchers, which hide the clear icons and
                    // disable submit again.
                    mNewEdit.setText( mNewPwd );
                    mVerifyPwd = "";
                    mVerifyEdit.setText( mVerifyPwd );
                    
                    showNoteWithOK( R.string.Error_text, R.string.Password_short_text );
                }
                else if( mNewPwd.equals( mVerifyPwd ) )
                {
                    // Hides the keyboard first so the progress dialog and any later note are not
                    // covered.
                    mIm.hideSoftInputFromWindow( v.getWindowToken(), 0 );
                    submitNewPwd();
                }
                else
                    showNoteWithOK( R.string.Password_Dont_Match_text, R.string.Please_ensure_text );
            }
        });
        
        
        mNewEdit = (EditText)findViewById( R.id.change_pwd_new );
        // This watcher refers to mNewClearBtn, which is only assigned further down; that works
        // because the callback runs on a later edit, after onCreate has finished.
        mNewEdit.addTextChangedListener( new TextWatcher()
        {
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            { }
            public void onTextChanged( CharSequence s, int start, int before, int count )
            { }
            public void afterTextChanged( Editable s )
            {
                mNewPwd = s.toString();
                if( mNewPwd.length() > 0 )
                    mNewClearBtn.setVisibility( View.VISIBLE );
                else
                    mNewClearBtn.setVisibility( View.GONE );
                setSubmitBtnState();
            }
        });
        
        mNewClearBtn = (ImageView)findViewById( R.id.change_pwd_new_clear_btn );
        mNewClearBtn.setVisibility( View.GONE );
        mNewClearBtn.setOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mNewPwd = "";
                // setText also fires the watcher, which hides this icon and recomputes the submit
                // state.
                mNewEdit.setText( mNewPwd );
                mSubmitBtn.setEnabled( false );
            }
        });
        
        
        mVerifyEdit = (EditText)findViewById( R.id.change_pwd_verify );
        mVerifyEdit.addTextChangedListener( new TextWatcher()
        {
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            { }
            public void onTextChanged( CharSequence s, int start, int before, int count )
            { }
            public void afterTextChanged( Editable s )
            {
                mVerifyPwd = s.toString();
                if( mVerifyPwd.length() > 0 )
                    mVerifyClearBtn.setVisibility( View.VISIBLE );
                else
                    mVerifyClearBtn.setVisibility( View.GONE );
                setSubmitBtnState();
            }
        });
        
        mVerifyClearBtn = (ImageView)findViewById( R.id.change_pwd_verify_clear_btn );
        mVerifyClearBtn.setVisibility( View.GONE );
        mVerifyClearBtn.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                mVerifyPwd = "";
                mVerifyEdit.setText( mVerifyPwd );
                mSubmitBtn.setEnabled( false );
            }
        });
        
    }


    @Override
    protected boolean onIsGlobalVariableExist()
    { return true; }


    private void setSubmitBtnState()
    {
        // Only checks that both boxes are non-empty; the length and match rules are applied in the
        // submit click handler.
        if( (mNewPwd.length() > 0) && (mVerifyPwd.length() > 0) )
            mSubmitBtn.setEnabled( true );
        else
            mSubmitBtn.setEnabled( false );
    }



    @Override
    public void onBackPressed()
    {
        // Leaving with back tells the caller that no change was made.
        setResult( RESULT_CANCELED );
        finish();
    }


    
    private void submitNewPwd()
    {
        // A failed resource lookup is only logged and leaves uri null, so tapping submit then does
        // nothing visible.
        String uri = null;
        try
        { uri = RESTkit.resourceFor( "general" ); }
        catch( ResourceNotFoundException e )
        { ZallenixDEBUG.log( e.toString() ); }
        catch( Exception e )
        { ZallenixDEBUG.log( e.toString() ); }
        
        
        if( uri != null )
        {
            // The user id comes from the launching intent and defaults to 1 if absent; for user 42
            // the path becomes "<general>/42/password?as=json".
            uri += "/" + Integer.toString( getIntent().getIntExtra( "USERID", 1 ) ) + "/password?as=json";
            // The request body carries the new password, plus the USERNAME and USERID extras from
            // the launching intent.
            LoginData out = new LoginData( 0, mNewPwd, getIntent().getStringExtra( "USERNAME" ), getIntent().getIntExtra( "USERID", 1 ) );
            
            mWebService = WebServiceEngine.connect();
            // A Handler made here is bound to the thread that called submitNewPwd, so the runnable
            // posted from onRequestComplete runs on that thread.
            mHandler = new Handler();
            // 123 is the request id handed back as aReqId; this method does not check it.
            mPostReq = new HttpPost<LoginData>( uri, out, LoginData.class, 123, this );
            mProgressDialog = ProgressDialog.show( this, null, getString( R.string.Changing_password_text ), false );
            mWebService.submit( mPostReq );
        }
    }
    
    
    
    //------------------------------------------------------------------------
    //        WEB SERVICE
    //------------------------------------------------------------------------
    
    @Override
    public void onRequestComplete( final int aStatus, int aReqId )
    {
        ZallenixDEBUG.log( "-------- ChangePassword::onRequestComplete() status =  " + aStatus + " -----" );
        
        mProgressDialog.dismiss();
        // The UI work is posted to mHandler rather than run inline in the callback.
        mHandler.post( new Runnable()
        {
            public void run()
            {
                // Any status other than 200 counts as a network error, and the body is then not
                // read.
                if( aStatus != 200 )
                    showToast( R.string.Network_Error_text );
                else
                {
                    LoginResponse in = mPostReq.getDataAsInstance( LoginResponse.class );
                    if( in == null )
                        showToast( R.string.Internal_Server_error_text );
                    else if( in.mSrvResponse.getCode().equals( "00" ) )
                    {
                        setResult( RESULT_OK );
                        finish();
                    }
                    else
                        showNoteWithOK( getString( R.string.Error_text), in.mSrvResponse.getMessage() );
                }
            }
        });
    }


}
