/*
 * Lets a merchant switch two shopping-cart flags, consumer view and volunteer accept, in the
 * merchant settings and save them with an HTTP PUT. Settings come from the cached merchant or from
 * a GET, and onRequestComplete routes each reply by request id. setupFields sets each toggle from
 * the settings, and a tap on a row flips its toggle. Save reads both toggles back and puts the
 * object. On success it stores the object on the cached merchant and closes with RESULT_OK.
 */
package zallenix.android.ui.merchant.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.MerchantModel;
import zallenix.android.REST.representations.merchants.MerchantSettingsOption;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.HttpPut;
import zallenix.android.app.webservice.IWebServiceListener;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.IPhoneHeaderActivity;

public class MerchantSettingsShoppingCart extends IPhoneHeaderActivity 
{

  /**
   * Request ids passed to HttpGet and HttpPut; onRequestComplete matches them to tell the load
   * reply from the save reply.
   */
  private static final int HTTP_REQ_MERCHANT_SETTINGS = 1432;
  private static final int HTTP_REQ_SAVE_SETTINGS = 1433;
  
  private MerchantModel mMerchant = null;
  /**
   * Working settings object, attached to the merchant after a load and updated in place by
   * onActionClicked before the save sends it.
   */
  private MerchantSettingsOption mMerchantSettings = null;
  
  private View layoutConsumerView;
  private View layoutVolunteerAccept;
  
  private HttpGet mHttpGet;
  private HttpPut<MerchantSettingsOption> mHttpPut;

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    
    // When isGlobalVariableExist() returns false, no layout is set and no fetch starts.
    if (isGlobalVariableExist())
    {
      setContentView(R.layout.merchant_settings_shopping_cart);
          
      mDataCache = DataCacheEngine.connect();
      
      mMerchant = mDataCache.merchant;
      
      setTitle(R.string.Shopping_Cart);
      setActionText(getString(R.string.Save_text));
      showActionButton();
      
      fillMerchantsSettings();
    }  
  }
  
  private void fillMerchantsSettings()
  {
    if (mMerchant != null)
    {
      // Settings already attached to the merchant let the screen skip the network fetch.
      mMerchantSettings = mMerchant.getSettings();
    }

    if (mMerchantSettings == null)
    {
      // The toggles stay hidden until a load or the defaults fill them. If the URI cannot be
      // resolved, no request or progress dialog starts.
      findViewById(R.id.layoutSettings).setVisibility(View.GONE);
      
      String uri = null;
      try 
      {
        uri = RESTkit.resourceFor("merchant_settings");
      } 
      catch (ResourceNotFoundException e) 
      {
        ZallenixDEBUG.log(e.toString());
      }
      catch (Exception e) 
      {
        ZallenixDEBUG.log(e.toString());
      }
      
      if(uri != null) 
      {
        uri += "?as=json";
        mHttpGet = new HttpGet(uri, HTTP_REQ_MERCHANT_SETTINGS, this);
        mHttpGet.setRequiredStatusLine(true);
        
        mWebService.submit(mHttpGet);
        
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
      }
    }
    else
    {
      setupFields();
    }
  }

  @Override
  public void onRequestComplete(final int aStatus, final int aReqId) 
  {
    // Handling is posted to mHandler rather than run on the caller's thread, because every branch
    // touches dialogs, toasts or views.
    mHandler.post(new Runnable() 
    {
      public void run() 
      {
        if (aStatus == 200) 
        {
          switch (aReqId) 
          {
            case HTTP_REQ_MERCHANT_SETTINGS:
              MerchantSettingsShoppingCart.this.onLoadMerchantSettings();
              break;
              
            case HTTP_REQ_SAVE_SETTINGS:
              MerchantSettingsShoppingCart.this.onSaveMerchantSettings();
              break;
              
            default:
              break;
          }
        }
        else if(aStatus == 400)
        {
          // A 400 status, for either request id, falls back to MerchantSettingsOption defaults
          // instead of showing an error.
          MerchantSettingsShoppingCart.this.onLoadDefaultSettings();
        } 
        else 
        {
          // Any other non-200 status keeps the current screen and only reports a network error.
          MerchantSettingsShoppingCart.this.mProgressDialog.dismiss();
          MerchantSettingsShoppingCart.this.showToast(MerchantSettingsShoppingCart.this.getString(R.string.Network_Error_text));
        }
      }
    });
  }

  protected void onLoadDefaultSettings()
  {
    // Defaults are attached to the merchant just like loaded settings, so a later visit reuses
    // them without a fetch.
    mMerchantSettings = MerchantSettingsOption.getDefaultSettings();
    
    if (mMerchant != null)
    {
      mMerchant.setSettings(mMerchantSettings);
    }

    mProgressDialog.dismiss();
    
    setupFields();
  }

  protected void onSaveMerchantSettings()
  {
    this.mProgressDialog.dismiss();
    
    // Storing the saved object on the cached merchant lets a later settings screen find it without
    // refetching.
    if (mDataCache.merchant != null)
    {
      mDataCache.merchant.setSettings(mMerchantSettings);
    }
    
    showToast(getString(R.string.Saved_successfully_text));
    
    setResult(RESULT_OK);
    
    finish();
  }

  protected void onLoadMerchantSettings()
  {
    // The GET body is parsed into a MerchantSettingsOption and attached to the merchant, so later
    // visits find it.
    mMerchantSettings = mHttpGet.getDataAsInstance(MerchantSettingsOption.class);
    
    if (mMerchant != null)
    {
      mMerchant.setSettings(mMerchantSettings);
    }
    
    mProgressDialog.dismiss();
    
    setupFields();
  }
  
  /**
   * Must run only after mMerchantSettings is set; each toggle starts from its matching flag.
   */
  private void setupFields()
  {
    findViewById(R.id.layoutSettings).setVisibility(View.VISIBLE);
    
    layoutConsumerView = findViewById(R.id.layoutConsumerView);
    layoutVolunteerAccept = findViewById(R.id.layoutVolunteerAccept);
    
    setupOnOff(layoutConsumerView, mMerchantSettings.isConsumerView());
    setupOnOff(layoutVolunteerAccept, mMerchantSettings.isVolunteerAccept());
  }
  
  /**
   * A tap anywhere on the row flips the toggle, from on to off or back. The settings change only
   * when Save reads the toggle.
   */
  public void setupOnOff(View view, boolean value)
  {
    final ToggleButton button = (ToggleButton) view.findViewById(R.id.toggleButton);
    button.setChecked(value);
    
    view.setOnClickListener(new View.OnClickListener() 
    {
      @Override
      public void onClick(View v) 
      {
        if (button.isChecked())
        {
          button.setChecked(false);
        }
        else
        {
          button.setChecked(true);
        }
      }
    });
  }

  public void setOnOff(View view, boolean isOn)
  {
    ToggleButton button = (ToggleButton) view.findViewById(R.id.toggleButton);
    button.setChecked(isOn);
  }
  
  /**
   * Gives onActionClicked the current toggle state.
   */
  public boolean getOnOff(View view)
  {
    ToggleButton button = (ToggleButton) view.findViewById(R.id.toggleButton);
    return button.isChecked();
  }  
  
  @Override
  protected void onActionClicked() 
  {
    // Both flags are read when Save is tapped. If the settings are null, the exception is
    // swallowed and nothing is saved.
    try
    {
      mMerchantSettings.setConsumerView(getOnOff(layoutConsumerView));
      mMerchantSettings.setVolunteerAccept(getOnOff(layoutVolunteerAccept));
    }
    catch (Exception e)
    { return; }

    saveMerchantSettings();
  }  
  
  private void saveMerchantSettings()
  {
    mHttpPut = saveMerchantSettings(mMerchantSettings, this);
    
    // A null request means no URI resolved and nothing was sent, so no progress dialog is shown
    // and the screen stays open.
    if (mHttpPut != null)
    {
      mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Saving_text), false);
    }
  }
  
  /**
   * Shared save helper. It resolves the settings resource, appends the query and submits a PUT
   * whose reply goes to listener with request id HTTP_REQ_SAVE_SETTINGS. It returns the submitted
   * request, or null when the resource cannot be resolved.
   */
  public static HttpPut<MerchantSettingsOption> saveMerchantSettings(MerchantSettingsOption merchantSettings, IWebServiceListener listener)
  {
    HttpPut<MerchantSettingsOption> mHttpPut;
    String uri = null;
    WebServiceEngine mWebService = WebServiceEngine.connect();
    
    try 
    {
      uri = RESTkit.resourceFor("merchant_settings");
    } 
    catch (ResourceNotFoundException e) 
    {
      ZallenixDEBUG.log(e.toString());
    }
    catch (Exception e) 
    {
      ZallenixDEBUG.log(e.toString());
    }

    if(uri == null) 
    {
      mHttpPut = null;
    } 
    else 
    {
      uri += "?as=json";
      // For a resolved base B and member id 7, the final URI is B?as=json&memberid=7.
      uri += "&memberid=" + RESTkit.getMemberId();
   
      mHttpPut = new HttpPut<MerchantSettingsOption>(uri, merchantSettings, MerchantSettingsOption.class, HTTP_REQ_SAVE_SETTINGS, listener);
  
      mWebService.submit(mHttpPut);
    }
    
    return mHttpPut;
  }  
}
