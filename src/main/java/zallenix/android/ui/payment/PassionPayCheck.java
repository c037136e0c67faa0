/*
 * Collects check payment details (check number, routing number, account number and account owner)
 * and optional photos of the check's front and back, then posts a check authorization to the
 * members REST resource. Text watchers copy each number into a string field and enable the
 * authorize button only when all three are filled. authorize() builds either a merchant or a
 * standard request model and submits it, and onRequestComplete() stores the approval data in the
 * shared data cache before opening the signature screen. Photos come from the system camera after
 * a storage-permission flow driven by mRequestCode. A gallery copy left by the camera is found by
 * comparing media IDs taken before and after the shot, then deleted.
 */
package zallenix.android.ui.payment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.MerchantCheckAuthenticationModel;
import zallenix.android.REST.representations.passions.CheckAuthenticationModel;
import zallenix.android.REST.representations.passions.PassionAuthResponse;
import zallenix.android.app.location.LocationEngine;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.CartUtil;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.Utility;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.Signature;

import java.util.List;

public class PassionPayCheck extends Activity
{
  /**
   * Request codes for the camera activity, so onActivityResult can tell whether the returned
   * picture belongs to the back or the front of the check.
   */
  private static final int CAMERA_PIC_BACK_REQUEST = 1336;
  private static final int CAMERA_PIC_FRONT_REQUEST = 1337;
  /**
   * Static reference set in onCreate and read by cameraAppAvailable() to reach the package
   * manager.
   */
  static Context mCtx = null;
  SharedPreferences mSettings;

  Button mBtn = null;

  EditText mAccOwnerEdit = null;

  EditText mCheckNumEdit = null;

  /**
   * Mirrors of the three edit fields, kept current by their text watchers so setButtonState() and
   * the request builders can read them without going back to the views.
   */
  String mCheckNum = "";

  EditText mRoutingEdit = null;

  String mRouting = "";

  EditText mAccEdit = null;

  String mAcc = "";

  HttpPost<CheckAuthenticationModel> mPostReq = null;

  HttpPost<MerchantCheckAuthenticationModel> mMerchantPostReq = null;

  ImageView mShootFrontIcon = null;

  ImageView mShootBackIcon = null;

  ImageView mCheckBackView = null;

  /**
   * Black-and-white version of the back photo, restored from the data cache in onCreate after a
   * configuration change.
   */
  Bitmap mBack = null;

  TextView mBackPicLabel = null;

  ImageView mCheckFrontView = null;

  Bitmap mFront = null;

  TextView mFrontPicLabel = null;

  /**
   * Highest gallery media ID recorded just before the camera is launched; a larger ID after the
   * shot means the camera app stored a copy in the gallery. Also saved in onSaveInstanceState and
   * restored in onCreate.
   */
  int mImageId = 0;

  LocationEngine mLocEngine = null;

  //The request code passed to checkPermission() and requestPermissions(). Values smaller than 3
  //lead to shootBack(), the others to shootFront(). 1 and 3 mark the first request, 2 and 4 the
  //repeated one after the info dialog. shootFront() and shootBack() reset it to 0.
  int mRequestCode = 0;

  /**
   * Click handler for the permission info dialog: it moves the request code from 1 to 2 or from 3
   * to 4, so the retried request counts as the repeated one and a second denial ends in a toast
   * instead of another dialog.
   */
  DialogInterface.OnClickListener mBackKeyListener = new DialogInterface.OnClickListener()
  {

    @Override
    public void onClick(DialogInterface dialog, int which)
    { 
      mRequestCode++;
      checkPermission(mRequestCode);
    }
  };


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null)
    {
      // Restores the media ID baseline so a camera result arriving after the activity was
      // recreated is still compared against the pre-shot ID.
      mImageId = savedInstanceState.getInt("last_gallery_image_id", 0);
    }
    setContentView(R.layout.passion_pay_check);
    mDataCache = DataCacheEngine.connect();
    mLocEngine = LocationEngine.connect(this);
    mBtn = (Button) findViewById(R.id.passion_paycheck_authorize_btn);
    // Starts disabled because all three number fields are empty at creation; the watchers below
    // enable it.
    mBtn.setEnabled(false);
    mBtn.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        authorize();
      }
    });
    
    // The owner string starts empty, so the owner field is left as the layout defines it; the
    // owner is not needed to enable the button.
    String owner = "";
    mAccOwnerEdit = (EditText) findViewById(R.id.passion_paycheck_acc_owner_edit);
    if (owner.length() > 0)
    {
      mAccOwnerEdit.setText(owner);
    }
    mCheckNumEdit = (EditText) findViewById(R.id.passion_paycheck_num_edit);
    mCheckNumEdit.addTextChangedListener(new TextWatcher()
    {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void afterTextChanged(Editable s)
      {
        mCheckNum = s.toString();
        setButtonState();
      }
    });
    mRoutingEdit = (EditText) findViewById(R.id.passion_paycheck_routing_edit);
    mRoutingEdit.addTextChangedListener(new TextWatcher()
    {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void afterTextChanged(Editable s)
      {
        mRouting = s.toString();
        setButtonState();
      }
    });
    mAccEdit = (EditText) findViewById(R.id.passion_paycheck_account_edit);
    mAccEdit.addTextChangedListener(new TextWatcher()
    {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void afterTextChanged(Editable s)
      {
        mAcc = s.toString();
        setButtonState();
      }
    });
    mShootFrontIcon = (ImageView) findViewById(R.id.passion_paycheck_checkimage_camerafront);
    mFrontPicLabel = (TextView) findViewById(R.id.passion_paycheck_checkimage_frontpic_label);
    mCheckFrontView = (ImageView) findViewById(R.id.passion_paycheck_checkimage_front);


    mShootBackIcon = (ImageView) findViewById(R.id.passion_paycheck_checkimage_cameraback);
    mBackPicLabel = (TextView) findViewById(R.id.passion_paycheck_checkimage_backpic_label);
    mCheckBackView = (ImageView) findViewById(R.id.passion_paycheck_checkimage_back);
    // Assigned before any click handler can run, because cameraAppAvailable() uses it.
    mCtx = this;
    // Bitmaps parked in the data cache by onRetainNonConfigurationInstance() are shown again here,
    // with the camera icon and label hidden as if the photo had just been taken.
    if (mDataCache.checkFront != null)
    {
      mFront = mDataCache.checkFront;
      mShootFrontIcon.setVisibility(View.GONE);
      mFrontPicLabel.setVisibility(View.GONE);
      mCheckFrontView.setImageBitmap(mFront);

    }
    if (mDataCache.checkBack != null)
    {
      mBack = mDataCache.checkBack;
      mShootBackIcon.setVisibility(View.GONE);
      mBackPicLabel.setVisibility(View.GONE);
      mCheckBackView.setImageBitmap(mBack);
    }

  }


  private void authorize()
  {
    String uri = null;
    try
    {
      // If the resource lookup throws, uri stays null and the method does nothing: no dialog, no
      // request.
      uri = RESTkit.resourceFor("members");
    }
    catch (ResourceNotFoundException e)
    {
    }
    catch (Exception e)
    {
    }
    if (uri != null)
    {
      // The web service and handler are created here, before submission, because
      // onRequestComplete() posts its work to this handler.
      mWebService = WebServiceEngine.connect();
      mHandler = new Handler();

      mDataCache.customerInfo.mPaymentType = "CHECK";
      mDataCache.customerInfo.mCheckingAccountOwner = mAccOwnerEdit.getText().toString();
      mDataCache.customerInfo.mCheckNumber = mCheckNum;
      mDataCache.customerInfo.mCheckRoutingNumber = mRouting;
      // Only the last four digits are kept in the cache, while the request models below get the
      // full mAcc. For example "123456789" becomes "XXXXX6789", and a short "123" becomes
      // "XXXXX123".
      if (mAcc.length() > 4)
      {
        mDataCache.customerInfo.mCheckAccNumber = "XXXXX" + mAcc.substring(mAcc.length() - 4);
      }
      else
      {
        mDataCache.customerInfo.mCheckAccNumber = "XXXXX" + mAcc;
      }

      mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Authorizing_text), false);
      // The category, compared ignoring case, picks the endpoint and model. Merchant requests use
      // clientNumber as the last path segment, others use mPassionID. With member ID 42, category
      // merchants and client 7 the URI ends ".../42/merchants/7/payments?as=json".
      if (mDataCache.customerInfo.mCategory.equalsIgnoreCase("merchants"))
      {
        uri = uri + "/" + Integer.toString(RESTkit.sharedClient().getMemberId()) + "/" + mDataCache.customerInfo.mCategory + "/" + mDataCache.customerInfo.clientNumber
            + "/payments?as=json";

        mMerchantPostReq = new HttpPost<MerchantCheckAuthenticationModel>(uri, fillMerchantOutputData(), MerchantCheckAuthenticationModel.class,
            this);
        mWebService.submit(mMerchantPostReq);

      }
      else
      {
        uri = uri + "/" + Integer.toString(RESTkit.sharedClient().getMemberId()) + "/" + mDataCache.customerInfo.mCategory + "/" + mDataCache.customerInfo.mPassionID
            + "/payments?as=json";

        mPostReq = new HttpPost<CheckAuthenticationModel>(uri, fillOutputData(), CheckAuthenticationModel.class,
            this);
        mWebService.submit(mPostReq);
      }
    }
  }


  private CheckAuthenticationModel fillOutputData()
  {
    String longitude = "";
    String latitude = "";

    // Coordinates are sent as empty strings when no location engine or no current fix is
    // available.
    Location location = mLocEngine != null ? mLocEngine.getCurrentLocation() : null;
    if (location != null)
    {
      double lo = location.getLongitude();
      double la = location.getLatitude();
      longitude = Double.toString(lo);
      latitude = Double.toString(la);

    }

    String front64 = "";
    String back64 = "";

    String id = mDataCache.customerInfo.mPassionID;

    // The ambassador comes from the passion details entry keyed by the current passion ID, so that
    // entry must be in the cache before authorizing.
    CheckAuthenticationModel authModel = new CheckAuthenticationModel("", "CHECK", mDataCache.passionDetails.get(id).ambassador,
        mDataCache.customerInfo.mAmount, mDataCache.customerInfo.mPassionID, mAcc, mDataCache.customerInfo.mCheckingAccountOwner, mDataCache.customerInfo.mNote, longitude,
        latitude, mRouting, mCheckNum, front64, back64, mDataCache.customerInfo.mTax, mDataCache.customerInfo.mTip, mDataCache.customerInfo.mConvenienceFee);

    return authModel;

  }


  private MerchantCheckAuthenticationModel fillMerchantOutputData()
  {
    // Unlike the standard model, the merchant model gets a single space for each coordinate when
    // there is no location.
    String longitude = " ";
    String latitude = " ";

    Location location = mLocEngine != null ? mLocEngine.getCurrentLocation() : null;
    if (location != null)
    {
      double lo = location.getLongitude();
      double la = location.getLatitude();
      longitude = Double.toString(lo);
      latitude = Double.toString(la);

    }
    String id = mDataCache.customerInfo.mPassionID;
    MerchantCheckAuthenticationModel authModel = new MerchantCheckAuthenticationModel(mDataCache.customerInfo.mNote, "",
        mDataCache.customerInfo.mAmount, mAcc,
        mDataCache.customerInfo.mProcessingAccountNumber, longitude, mDataCache.customerInfo.clientNumber, latitude, "CHECK", id,
        mDataCache.passionDetails.get(id).ambassador, mRouting, mCheckNum, mDataCache.customerInfo.mCheckingAccountOwner,
        mDataCache.customerInfo.mProvisionAccountId, mDataCache.customerInfo.mTax, mDataCache.customerInfo.mTip,
        mDataCache.customerInfo.mConvenienceFee);


    // model and authModel are the same object, so setting the cart ID through model changes the
    // returned instance.
    MerchantCheckAuthenticationModel model = authModel;

    String shoppingCartID = new CartUtil(this).getShoppingCartID();
    // The shopping cart ID is attached only when CartUtil returns one; otherwise the field keeps
    // whatever the constructor set.
    if (shoppingCartID != null)
    {
      model.shoppingcartid = shoppingCartID;
    }

    return authModel;
  }


  @Override
  public void onBackPressed()
  {
    // Clears the cached photos so the next visit to this screen starts without them, then reports
    // cancellation to the caller.
    mDataCache.checkBack = null;
    mDataCache.checkFront = null;

    setResult(RESULT_CANCELED);
    finish();
  }


  @Override
  public void onRequestComplete(final int aStatus, final int aReqId)
  {
    // The dialog is dismissed on the calling thread, while the response is handled on the handler
    // created in authorize().
    mProgressDialog.dismiss();

    mHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        if (aStatus == 200)
        {
          PassionAuthResponse data;
          // Only one of the two requests is created per authorization, so a non-null mPostReq
          // means the standard path was used, and otherwise the merchant request holds the
          // response.
          if (mPostReq != null)
          {
            data = mPostReq.getDataAsInstance(PassionAuthResponse.class);
          }
          else
          {
            data = mMerchantPostReq.getDataAsInstance(PassionAuthResponse.class);
          }
          // Response code "00" is treated as approval; any other code shows the server message,
          // and a non-200 HTTP status shows a network error toast.
          if (data.response.getCode().equalsIgnoreCase("00"))
          {
            mDataCache.customerInfo.mProcessingMethod = data.processingMethod;
            mDataCache.customerInfo.mDigits = mCheckNum;
            mDataCache.customerInfo.mApprovalCode = data.approvalCode;
            mDataCache.customerInfo.mTransactionIdentifier = data.transactionIdentifier;
            mDataCache.customerInfo.mPaymentMerchantEmail = data.paymentMerchantEmail;
            mDataCache.checkBack = null;
            mDataCache.checkFront = null;
            // Photos are cleared once approved, and the signature screen's result comes back to
            // onActivityResult with request code 1.
            startActivityForResult(new Intent(PassionPayCheck.this, Signature.class), 1);
          }
          else
          {
            showNoteWithOK(getString(R.string.Error_text), data.response.getMessage());
          }
        }
        else
        {
          showToast(R.string.Network_Error_text);
        }
      }
    });
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {

    // The result code is checked before the request code, so a timeout or summary result from any
    // child screen is handled first. A timeout clears the photos and logs out, and a cancel does
    // nothing.
    if (resultCode == AppSettings.TIMEOUT)
    {
      mDataCache.checkBack = null;
      mDataCache.checkFront = null;
      super.onLogout();
    }
    else if (resultCode == RESULT_CANCELED)
    {
      ;
    }
    else if (resultCode == AppSettings.OK_SUMMARY_NEXT)
    {
      // Passes the summary result up to this screen's caller and closes it, so the flow returns
      // past the check form.
      setResult(AppSettings.OK_SUMMARY_NEXT);
      finish();
    }
    else if (resultCode == RESULT_OK && requestCode == CAMERA_PIC_FRONT_REQUEST)
    {
      if (data != null)
      {
        // get bitmap from intent
        Bitmap image = (Bitmap) data.getExtras().get("data");

        // The camera returns its image in the "data" extra, which is converted to black and white
        // before display.
        mFront = Utility.convertToBlackAndWhite(image);
        mShootFrontIcon.setVisibility(View.GONE);
        mFrontPicLabel.setVisibility(View.GONE);
        mCheckFrontView.setImageBitmap(mFront);
        
        // find the latest image in the gallery
        int lastId = getLastImageId();
        // if the camera added a new image, remove it
        if (lastId > mImageId)
        {
          // mImageId is updated before removeImage() because that method deletes the gallery row
          // with this ID.
          mImageId = lastId;
          removeImage();
        }
      }
    }
    else if (resultCode == RESULT_OK && requestCode == CAMERA_PIC_BACK_REQUEST)
    {
      if (data != null)
      {
        // get bitmap from intent
        Bitmap image = (Bitmap) data.getExtras().get("data");
        mBack = Utility.convertToBlackAndWhite(image);
        mShootBackIcon.setVisibility(View.GONE);
        mBackPicLabel.setVisibility(View.GONE);
        mCheckBackView.setImageBitmap(mBack);
        
        // find the latest image in the gallery
        int lastId = getLastImageId();
        // if the camera added a new image, remove it
        if (lastId > mImageId)
        {
          mImageId = lastId;
          removeImage();
        }
      }
    }
  }


  public void onBackPhotoClick(View view)
  {   
    // A camera activity must exist before any permission work. On Marshmallow and higher, request
    // code 1 marks the first request for the back photo.
    if (cameraAppAvailable())
    {   
      if (deviceIsMarshmallowOrHigher())
      {
        // permission check is required only on Marshmallow and higher OS versions
        mRequestCode = 1;
        checkPermission(mRequestCode); 
      }
      else
      { 
        shootBack(); // no runtime permission check below Marshmallow
      }
    }
    // show install_camera_app message if there is no Camera app installed on the device and the user clicks
    // the photo image or the label.
    else
    { 
      showToast(R.string.Install_Camera_text);
    }
  }

  private void shootBack()
  {  
    // Resetting to 0 stops a later dialog click from being taken as a repeated permission request.
    mRequestCode = 0; // set the mRequestCode to 0 so that shootBack() is executed once   
    // Records the newest gallery ID before shooting, as the baseline onActivityResult compares
    // against.
    mImageId = getLastImageId();
    mShootBackIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));
    // The 300 ms delay lets the click animation play before the camera activity covers the screen.
    new Handler().postDelayed(new Runnable()
    {
      @Override 
      public void run()
      {
        startActivityForResult(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_PIC_BACK_REQUEST);
      }
    }, 300);
  }

  public void onFrontPhotoClick(View view)
  {
    if (cameraAppAvailable())
    {

      if (deviceIsMarshmallowOrHigher())
      {  
        // Code 3 marks the first permission request for the front photo; codes 3 and above lead to
        // shootFront().
        mRequestCode = 3;
        checkPermission(mRequestCode);  
      }
      else
      {         
        shootFront();
      }
    }
    else
    {
      // show install_camera_app message if there is no camera app installed and user clicks
      // the photo image or the label.
      showToast(R.string.Install_Camera_text);
    }
  }


  private void shootFront()
  {    
    mRequestCode = 0;     
    mImageId = getLastImageId();
    mShootFrontIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));
    new Handler().postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        startActivityForResult(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_PIC_FRONT_REQUEST);
      }
    }, 300);
  }

  public boolean cameraAppAvailable()
  {
    final PackageManager packageManager = mCtx.getPackageManager();
    final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    final List<ResolveInfo> list =
        packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    // True when at least one activity can handle the image capture intent with the default
    // category.
    return list.size() > 0;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putInt("last_gallery_image_id", mImageId);
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    // Parks the current bitmaps in the data cache so the recreated activity picks them up in
    // onCreate. The returned value itself is not used here.
    mDataCache.checkFront = mFront;
    mDataCache.checkBack = mBack;
    return true;
  }


  private int getLastImageId()
  {
    final String[] imageColumns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
    // Sorting by ID descending puts the newest image first, so only the first row is read. An
    // empty result gives 0, so any later image counts as new.
    final String imageOrderBy = MediaStore.Images.Media._ID + " DESC";
    final Cursor imageCursor =
        getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null,
            imageOrderBy);
    if (imageCursor.moveToFirst())
    {
      int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
      imageCursor.close();
      return id;
    }
    else
    {
      imageCursor.close();
      return 0;
    }
  }


  private void removeImage()
  {
    ContentResolver cr = getContentResolver();
    // Deletes the single external image whose ID matches mImageId.
    cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Images.Media._ID + "=?",
        new String[] { Long.toString(mImageId) });
  }


  private void setButtonState()
  {
    // All three numbers must be non-empty for authorization; the owner field is not checked.
    if (mCheckNum.length() > 0 && mRouting.length() > 0 && mAcc.length() > 0)
    {
      mBtn.setEnabled(true);
    }
    else
    {
      mBtn.setEnabled(false);
    }
  }
  
  //Permission checks are available on Marshmallow and higher OS versions
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermission(int aRequestCode) 
    {
      if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
          == PackageManager.PERMISSION_GRANTED) 
      { 
        // The request code decides which photo to take once permission is held: below 3 means
        // back, 3 or above means front.
        if (aRequestCode < 3)
        {
          shootBack();
        }
        else
        {
          shootFront();          
        }        
      } 
      else
      { 
        // check if permission has been requested before, saved in shared preferences
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        // Whether the permission was ever requested is stored in default shared preferences. It is
        // written in onRequestPermissionsResult, so the rationale check below is only used after a
        // first answer.
        boolean hasBefore = mSettings.getBoolean("has_requested_read_external_storage_permission_before", false);

        // first request: ask the user for permission
        if (!hasBefore)
        {     
          String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};      
          requestPermissions(permissions, aRequestCode); 
        }
        else 
        {
          // After an earlier denial, the system rationale flag decides: true means the dialog may
          // be shown again, false means the user blocked further prompts, so only a toast appears.
          boolean should = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);       
          // user denied before but did not select "never ask again"
          if (should)
          {
            // try again to get permission
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            requestPermissions(permissions, aRequestCode);
          }     
          // user selected "never ask again" before (system dialog doesn't show up again)
          else if (!should)
          {
            // Show a toast that the feature will not work because the permission has not been granted.
            showToast(R.string.No_photo_save_permission);
          } 
        }
      }
    }
    
    //Permission callback method, available on Marshmallow and higher OS versions
    @Override
    public void onRequestPermissionsResult(int aRequestCode,String[] permissions, int[] grantResults) 
    {  
      // the request was interrupted, no result available
      if (grantResults.length == 0)
      {
        // An empty result array means the dialog was interrupted; the flag is not saved and
        // nothing happens.
        return;
      }
      // Result from the user's response to the permission, after clicking the permission dialog 
      int result = grantResults[0]; 
      ZallenixDEBUG.log("onRequestPermissionsResult() " + result);       
      
      // save to shared preferences that the permission has been requested
      mSettings.edit().putBoolean("has_requested_read_external_storage_permission_before", true).apply();    
      
      // if permission granted then try again to shoot front or back photo, depending on the aRequestCode
      if (result == PackageManager.PERMISSION_GRANTED)
      {
        // The same code split as in checkPermission() sends a granted result on to the back or
        // front camera.
        if (aRequestCode < 3)
        {
          shootBack();
        }
        else
        {
          shootFront();
        }     
      }
      
      // since permission not granted show info dialog
      else if (aRequestCode == 1 || aRequestCode == 3)
      {   
        // A first denial (code 1 or 3) shows the info dialog only while the system still allows
        // asking. Its OK button triggers mBackKeyListener, which retries with code 2 or 4.
        boolean should = shouldShowRationale(permissions[0]);
        ZallenixDEBUG.log("onRequestPermissionsResult() -> shouldShowRationale() result: " + should);
        if (should)
        {               
          // show info dialog that the storage permission is needed to continue
          showPermissionInfoDialog(getResources().getString(R.string.Info_text), 
              getResources().getString(R.string.Needs_permission_for_check), mBackKeyListener);
        }  
      }
      
      else
      {
        // repeated request (request code 2 or 4) was denied as well
        // Show a toast that the feature will not work because the permission has not been granted        
        showToast(R.string.No_photo_save_permission);
      }
    }

}
