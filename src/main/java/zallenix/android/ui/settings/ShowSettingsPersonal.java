/*
 * Edits the signed-in user's personal profile. onCreate fills each field from
 * RESTkit.getUserSettings(), the photo row lets the user capture or pick an image, and the save
 * button sends a PUT of an edited clone of those settings. A chosen image travels as a file Uri in
 * mImageCaptureUri. refreshPhoto decodes it down to about 50dp into bitmap, and onSaveClicked
 * encodes that bitmap as Base64. The reply comes back through onRequestComplete, which on status
 * 200 asks the base activity to reload settings. onReloadSettingsCompleted then closes the
 * progress dialog and the screen.
 */
package zallenix.android.ui.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.gson.annotations.SerializedName;

import zallenix.android.R;
import zallenix.android.REST.representations.settings.Settings;
import zallenix.android.app.security.SecurityHelper;
import zallenix.android.app.webservice.HttpPut;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.base.UserSettingsActivity;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.io.File;

/**
 * The fields mWebService, mHandler and mProgressDialog, and the methods showToast, reloadSettings
 * and isGlobalVariableExist, are not declared here; they come from UserSettingsActivity or its
 * ancestors.
 */
public class ShowSettingsPersonal extends UserSettingsActivity {

	Button mSaveBtn = null;
	EditText mFirstNameEdit = null;
	String mFirstName = "";
	
	EditText mLastNameEdit = null;
	String mLastName = "";
	
	private EditText mScreenNameEdit;

	
	EditText mEmailEdit = null;
	/**
	 * Kept in step with the email box by the watcher set in onCreate, while onSaveClicked reads
	 * the box itself rather than this field.
	 */
	String mEmail = "";
	
	EditText mPhoneEdit = null;
	String mPhone = "";

	
	EditText mEmployerEdit = null;
	String mEmployer = "";
	
	EditText mOccupationEdit = null;
	String mOccupation = "";
	
	EditText mTitleEdit = null;
	String mTitle = "";
	
	EditText mEmployeeEdit = null;
	String mEmployee = "";
	

	EditText mDepartmentEdit = null;
	String mDepartment = "";
	
	EditText mFacilityEdit = null;
	String mFacility = "";
	
	/**
	 * Request id handed to HttpPut and matched in onRequestComplete, so that only this request's
	 * success leads to onSaveSettings.
	 */
	private static final int HTTP_REQ_SAVE_SETTINGS		=	1012;
	
    private HttpPut<Settings> mHttpPut;
    private ImageView mPhoto;
    private ProgressBar mPhotoProgress;
    
	private  ImageLoader imageLoader;
	
	
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
    	// Without the base class's global state the method returns before any layout is inflated,
    	// so no views, listeners or image loader exist afterwards.
    	if (!isGlobalVariableExist())
    	{
    		return;
    	}
    	// Android requires window features to be requested before setContentView, so this call
    	// must stay ahead of it.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        imageLoader=new ImageLoader(this); // create image loader
        
        // Connect the webservice
        mWebService = WebServiceEngine.connect();
        
        // Create a new handler
        mHandler = new Handler();

        // Restores the camera output Uri when the activity was recreated while the camera app was
        // in front, so onActivityResult can still find the captured file.
        if (savedInstanceState != null)
            mImageCaptureUri = savedInstanceState.getParcelable(IMAGE_CAPTURE_URI);

		setContentView(R.layout.show_settings_personal);
	
		 mSaveBtn = (Button)findViewById(R.id.personal_sett_save_btn);
		 mSaveBtn.setClickable(true);
		 mSaveBtn.setEnabled(true);
			
	 		mSaveBtn.setOnClickListener(new View.OnClickListener() {
	 			@Override
	 			public void onClick(View arg0) {
	 				onSaveClicked();
	 			}
	 		});

        
        mFirstNameEdit = (EditText)findViewById(R.id.personal_sett_firstname);
        mFirstNameEdit.setText(RESTkit.getUserSettings().firstname);
        mLastNameEdit = (EditText)findViewById(R.id.personal_sett_lastname);
        mLastNameEdit.setText(RESTkit.getUserSettings().lastname);
        
        mScreenNameEdit = (EditText)findViewById(R.id.personal_sett_screenname);
        mScreenNameEdit.setText(RESTkit.getUserSettings().screenname);
       

        findViewById(R.id.layoutPhoto).setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPhotoMenu();						
					}
				}
        );
        
        mPhoto = (ImageView)findViewById(R.id.personal_sett_photo);
        mPhotoProgress = (ProgressBar)findViewById(R.id.progress);
        // With a non-empty picture URL the image is hidden and the spinner shown until the loader
        // calls back; a null bitmap in the callback means the load failed, and a toast is shown
        // while the empty image is made visible.
        if (RESTkit.getUserSettings().picture != null && RESTkit.getUserSettings().picture.length() > 0) {
        	mPhoto.setVisibility(View.GONE);
        	mPhotoProgress.setVisibility(View.VISIBLE);
			imageLoader.DisplayImage(RESTkit.getUserSettings().picture, mPhoto, new ImageLoader.OnImageLoadedListener() {
				
				@Override
				public void onImageLoaded(Bitmap b) {
					
					mPhoto.setVisibility(View.VISIBLE);
					mPhotoProgress.setVisibility(View.GONE);
					if (b == null) {
						showToast(R.string.Cant_Load_Profile_Photo_text);
					}
				}
			});  
		    
        } else {
        	// With no stored picture, both the image and the spinner stay hidden until the user
        	// picks a photo and refreshPhoto shows it.
        	mPhoto.setVisibility(View.GONE);
        	mPhotoProgress.setVisibility(View.GONE);
        }

        
        mEmailEdit = (EditText)findViewById(R.id.personal_sett_email);
        mEmailEdit.setText(RESTkit.getUserSettings().email);
        mEmailEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
								
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				mEmail = s.toString();
				
			}
		});
        
        mPhoneEdit = (EditText)findViewById(R.id.personal_sett_mobilephone);
        mPhoneEdit.setText(RESTkit.getUserSettings().phone);
        // Reformats the number as the user types, following the phone format of the device's
        // current locale.
        mPhoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        
        mEmployerEdit = (EditText)findViewById(R.id.personal_sett_employer);
        mEmployerEdit.setText(RESTkit.getUserSettings().employer);
        
        mOccupationEdit = (EditText)findViewById(R.id.personal_sett_occupation);
        mOccupationEdit.setText(RESTkit.getUserSettings().occupation);
        
        mTitleEdit = (EditText)findViewById(R.id.personal_sett_title);
        mTitleEdit.setText(RESTkit.getUserSettings().title);
        
        mEmployeeEdit = (EditText)findViewById(R.id.personal_sett_employeeid);
        mEmployeeEdit.setText(RESTkit.getUserSettings().employeeid);
        
        mDepartmentEdit = (EditText)findViewById(R.id.personal_sett_department);
        mDepartmentEdit.setText(RESTkit.getUserSettings().department);
        
        mFacilityEdit = (EditText)findViewById(R.id.personal_sett_facility);
        mFacilityEdit.setText(RESTkit.getUserSettings().facility);
       
        
	}
    
    
    /**
     * Request codes for startActivityForResult. onActivityResult treats only PICK_FROM_FILE
     * specially, so any other OK result, such as the camera's, reuses the Uri stored before the
     * launch.
     */
    private static final int PICK_FROM_CAMERA = 1214;
    protected static final int PICK_FROM_FILE = 1215;
    /**
     * Bundle key shared by onSaveInstanceState and onCreate for the capture Uri.
     */
    private static final String IMAGE_CAPTURE_URI = "ImageCaptureUri";
    
    protected void showPhotoMenu() {
    	
        final String [] items			= new String [] {getString(R.string.Use_Camera_text), getString(R.string.Pick_from_Gallery_text)}; 				
        ArrayAdapter<String> adapter	= new ArrayAdapter<String> (this, android.R.layout.select_dialog_item,items); 
        AlertDialog.Builder builder		= new AlertDialog.Builder(this); 

        builder.setTitle(R.string.Select_Image_text); 
        
        builder.setAdapter( adapter, new DialogInterface.OnClickListener() { 
            @Override
            public void onClick( DialogInterface dialog, int item ) { 
                //pick from camera
                if (item == 0) {  
                	startCameraActivity();
                    
                    
                } else { //pick from file 
                    Intent intent = new Intent(); 
                            
                    intent.setType("image/*"); 
                    intent.setAction(Intent.ACTION_GET_CONTENT); 
                            
                    startActivityForResult( Intent.createChooser( intent, getString(R.string.Complete_Action_Using_text)), PICK_FROM_FILE); 
                }
            } 
        } );
        
        AlertDialog dialog = builder.create(); 
          dialog.show();
    	
    }
    
    
    /**
     * File Uri of the image to preview and upload. It is set before the camera starts, or after a
     * gallery pick has been resolved to a file path.
     */
    private Uri		mImageCaptureUri;
    /**
     * Downsampled preview set by refreshPhoto; while it is null, onSaveClicked sends no picture.
     */
    private Bitmap	bitmap;
    
    /**
     * The output file sits on external storage and is named with the current millisecond time, so
     * each capture gets a new file. Its Uri is stored before launching so onActivityResult can
     * decode from it. If no app handles the capture intent, the exception is only printed and the
     * user sees nothing.
     */
    public void startCameraActivity()
    {
		Intent intent 			= new Intent ("android.media.action.IMAGE_CAPTURE");
		File file 				= new File(Environment.getExternalStorageDirectory(), "tmp_avatar_"+String.valueOf(System.currentTimeMillis())+".jpg");
		mImageCaptureUri		= Uri.fromFile(file);
		intent.putExtra (MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		
		try {
			intent.putExtra("return-data", true);
			startActivityForResult (intent, PICK_FROM_CAMERA);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera writes to this Uri, which must outlive the screen being recreated meanwhile.
        outState.putParcelable(IMAGE_CAPTURE_URI, mImageCaptureUri);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        
        // Cancelled or failed results go straight to the base class and leave the preview
        // unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case PICK_FROM_FILE:
                // A gallery content Uri is turned into a file path; if none is found, the base
                // class is still called and the method returns without touching the preview.
                String path = getRealPathFromURI(data.getData());
                if (path == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                mImageCaptureUri = Uri.fromFile(new File(path));
                break;
            default:
                break;
            }
            // Reached for both camera and gallery results, so mImageCaptureUri must already point
            // at the image file.
            refreshPhoto();
        }
        super.onActivityResult(requestCode, resultCode, data);  
        
    }
    
    /**
     * Queries the media store for the DATA column. A null cursor means the Uri could not be
     * queried, so its own path is used; a cursor with no rows gives null.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        String res;
        if (cursor != null) {
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        res = cursor.moveToFirst() ? cursor.getString(column_index) : null;
        } else {
        	res = contentUri.getPath();
        }
        return res;
    }
    
    private void refreshPhoto() {
    	mPhoto.setVisibility(View.VISIBLE);
    	mPhotoProgress.setVisibility(View.GONE);
    	
    	// Converts 50dp to pixels, e.g. 150 on a screen with density 3; the int cast drops any
    	// fraction.
    	int reqWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
    	int reqHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        // decodeFile gives null when the file cannot be decoded, in which case the ImageView is
        // cleared and no picture is sent on save.
        bitmap = decodeSampledBitmapFromResource(mImageCaptureUri.getPath(), reqWidth, reqHeight);
        mPhoto.setImageBitmap(bitmap);
    }
    
    /**
     * The request is built on a clone, so the settings RESTkit holds stay unchanged until the
     * server accepts them and they are reloaded.
     */
    protected void onSaveClicked() {
    	
        
        // Construct the URL
        String url = null;
        try {
			url = RESTkit.resourceFor("user_settings");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}   
        // If the resource cannot be resolved, the save is dropped with only a debug log and no
        // dialog or toast.
        if (url==null) return;
        url = url + "?as=json";

        Settings req = RESTkit.getUserSettings().Clone();
        
        req.firstname = mFirstNameEdit.getText().toString();
        req.lastname = mLastNameEdit.getText().toString();
        req.screenname = mScreenNameEdit.getText().toString();
        // picture and signature are cleared so the PUT carries a picture only when a new one was
        // chosen in this session.
        req.picture = null;
        req.signature = null;
        
        if (bitmap != null) { 
	        req.picture = SecurityHelper.imageToBase64(bitmap);
	        // Only when a new photo is being sent is the previous picture URL passed to the image
	        // loader's removeImage.
	        if (RESTkit.getUserSettings().picture != null && RESTkit.getUserSettings().picture.length() > 0) {
	        	imageLoader.removeImage(RESTkit.getUserSettings().picture);
	        }
        }

        req.email = mEmailEdit.getText().toString();
        req.phone = mPhoneEdit.getText().toString();
        req.employer = mEmployerEdit.getText().toString();
        req.occupation = mOccupationEdit.getText().toString();
        req.title = mTitleEdit.getText().toString();
        req.employeeid = mEmployeeEdit.getText().toString();
        req.department = mDepartmentEdit.getText().toString();
        req.facility = mFacilityEdit.getText().toString();

        
        // pin, password and security_response come from the stored settings through the clone and
        // are encrypted with the current session key in the request only.
        req.pin = SecurityHelper.encryptData( RESTkit.sharedClient().getSessionKey(), req.pin);
		req.password = SecurityHelper.encryptData( RESTkit.sharedClient().getSessionKey(), req.password);
		req.security_response = SecurityHelper.encryptData( RESTkit.sharedClient().getSessionKey(), req.security_response);
            
		// The activity itself is the completion callback, and the request id lets
		// onRequestComplete tell this PUT apart.
		mHttpPut = new HttpPut<Settings>( url, req,  Settings.class, HTTP_REQ_SAVE_SETTINGS, this);
			 
        // Start the request
        mWebService.submit( mHttpPut );
 
        // The dialog stays up until a non-200 reply or onReloadSettingsCompleted dismisses it; a
        // 200 reply carrying any other id leaves it open.
        mProgressDialog = ProgressDialog.show (this, null, getString(R.string.Saving_text), false);
		
	}
    

    @Override
	public void onBackPressed() {
		// Reports cancellation to the caller and closes the screen, discarding any unsaved edits.
		setResult(RESULT_CANCELED);
		finish();
	}
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    @Override
    public void onRequestComplete(final int status, final int requestId) {
    	// Process the response in the UI thread.
		 mHandler.post(new Runnable() {
            @Override
            public void run() {
            	
            	// Any non-200 status, for whatever request, closes the dialog and shows a network
            	// error, leaving the screen open so the user can save again.
            	if (status == 200) 
            	{
            		switch (requestId) {
		            	case HTTP_REQ_SAVE_SETTINGS:
		            		
		            		onSaveSettings();
		            		break;

	            		default: 
            				break;
	                }
            	}
            	else
            	{
            		mProgressDialog.dismiss();
            		showToast(R.string.Network_Error_text);
            	}
           }
		 });
		 // The base handler is called right after queuing, without waiting for the posted runnable
		 // to run.
		 super.onRequestComplete(status, requestId);
     }
    
    /**
     * Success does not close the screen here: reloadSettings fetches fresh settings, and the
     * screen closes only in onReloadSettingsCompleted.
     */
    protected void onSaveSettings() {
			
		reloadSettings();    	
    }
    
    @Override
    protected void onReloadSettingsCompleted() {
    	// Final step of a successful save: it closes the dialog opened in onSaveClicked, confirms,
    	// then finishes.
    	mProgressDialog.dismiss();
		showToast (R.string.Saved_successfully_text);
		finish();
    }
    
    // Image Processing functions
    public static Bitmap decodeSampledBitmapFromResource (String Path,  
            int reqWidth, int reqHeight) { 
  
        // First decode with inJustDecodeBounds=true to check dimensions 
        final BitmapFactory.Options options = new BitmapFactory.Options(); 
        // The first pass fills only options.outWidth and outHeight without allocating pixels, so
        // calculateInSampleSize must run after it.
        options.inJustDecodeBounds = true; 
        BitmapFactory.decodeFile(Path, options); 
      
        // Calculate inSampleSize 
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight); 
      
        // Decode bitmap with inSampleSize set 
        options.inJustDecodeBounds = false; 
        // The second pass decodes pixels at the chosen sampling factor and returns null if the
        // file cannot be decoded.
        return BitmapFactory.decodeFile(Path, options); 
    } 
    
    /**
     * Divides the shorter side by its requested size and rounds. For example, a 4000x3000 photo
     * with a 150x150 target is wider than tall, so it gets round(3000/150) = 20 and decodes at
     * 200x150. An image within the target keeps 1. A thin one such as 300x50 rounds to 0, which
     * BitmapFactory treats as 1.
     */
    public static int calculateInSampleSize (BitmapFactory.Options options, int reqWidth, int reqHeight) { 
        // Raw height and width of image 
        final int height = options.outHeight; 
        final int width = options.outWidth; 
        int inSampleSize = 1; 
      
        if (height > reqHeight || width > reqWidth) { 
            if (width > height) { 
                inSampleSize = Math.round((float)height / (float)reqHeight); 
            } else { 
                inSampleSize = Math.round((float)width / (float)reqWidth); 
            } 
        } 
        return inSampleSize; 
    }
	/**
	 * Gson shape for a personal-settings payload, where each field's JSON key matches its Java
	 * name.
	 */
	public class PersonalSettings {
		@SerializedName("firstname")
		public String	firstname;
		
		@SerializedName("lastname")
		public String	lastname;
		
		@SerializedName("screenname")
		public String	screenname;
		
		@SerializedName("picture")
		public String	picture;
		
		@SerializedName("email")
		public String	email;
		
		@SerializedName("phone")
		public String	phone;
		
		@SerializedName("employer")
		public String	employer;
		
		@SerializedName("occupation")
		public String	occupation;
		
		@SerializedName("title")
		public String	title;
		
		@SerializedName("employeeid")
		public String	employeeid;
		
		@SerializedName("department")
		public String	department;
		
		@SerializedName("facility")
		public String	facility;
	}
    
}
