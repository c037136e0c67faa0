/*
 * Lets a merchant view and edit five payment fields of the merchant settings and save them with an
 * HTTP PUT. onCreate takes the merchant from DataCacheEngine. fillMerchantsSettings either reuses
 * settings already attached to that merchant or fetches them with a GET, and onRequestComplete
 * routes each reply by request id to the load or save handler. The loaded, reused or default
 * settings all end in setupFields, which fills the rows and wires their edit dialogs. Save reads
 * the rows back into the same settings object and sends it. On success it stores the object on the
 * cached merchant and closes with RESULT_OK.
 */
package zallenix.android.ui.merchant.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

public class MerchantSettingsPaymentFields extends IPhoneHeaderActivity 
{

  /**
   * Request ids passed to HttpGet and HttpPut; onRequestComplete matches them to tell the load
   * reply from the save reply.
   */
  private static final int HTTP_REQ_MERCHANT_SETTINGS = 1432;
  private static final int HTTP_REQ_SAVE_SETTINGS = 1433;
  
  private MerchantModel mMerchant = null;
  /**
   * Working settings object. It is attached to the merchant after a load, and onActionClicked
   * writes the edited values into it in place before the save sends it.
   */
  private MerchantSettingsOption merchantSettings = null;
  
  /**
   * Row views found in setupFields; they stay null until settings have been loaded or defaulted.
   */
  private View layoutEvent;
  private View layoutEventValue;
  private View layoutDepartment;
  private View layoutTeam;
  private View layoutCampaign;
  
  private HttpGet mHttpGet;
  private HttpPut<MerchantSettingsOption> mHttpPut;
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.merchant_settings_payment_fields);
        
    mDataCache = DataCacheEngine.connect();
    
    mMerchant = mDataCache.merchant;
    
    setTitle(R.string.Payment_Fields);
    setActionText(getString(R.string.Save_text));
    showActionButton();
    
    fillMerchantsSettings();
  }
  
  private void fillMerchantsSettings()
  {
    // Settings already attached to the merchant, for example from an earlier visit, let the screen
    // skip the network fetch.
    if (mMerchant != null)
    {
      merchantSettings = mMerchant.getSettings();
    }

    if (merchantSettings == null)
    {
      // The rows stay hidden until a load or the defaults fill them. If the URI cannot be
      // resolved, no request or progress dialog starts and the rows remain hidden.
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
        // The GET asks only for JSON; unlike the save, it adds no memberid.
        uri += "?as=json";
        mHttpGet = new HttpGet(uri, HTTP_REQ_MERCHANT_SETTINGS, this);
        mHttpGet.setRequiredStatusLine(true);
        
        mWebService.submit(mHttpGet);
        
        // The dialog is not cancelable; it is dismissed by whichever reply handler runs.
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
              MerchantSettingsPaymentFields.this.onLoadMerchantSettings();
              break;
              
            case HTTP_REQ_SAVE_SETTINGS:
              MerchantSettingsPaymentFields.this.onSaveMerchantSettings();
              break;
              
            default:
              break;
          }
        }
        else if(aStatus == 400)
        {
          // A 400 status, for either request id, falls back to MerchantSettingsOption defaults and
          // shows the rows instead of an error.
          MerchantSettingsPaymentFields.this.onLoadDefaultSettings();
        } 
        else 
        {
          // Any other non-200 status keeps the current screen and only reports a network error.
          MerchantSettingsPaymentFields.this.mProgressDialog.dismiss();
          MerchantSettingsPaymentFields.this.showToast(MerchantSettingsPaymentFields.this.getString(R.string.Network_Error_text));
        }
      }
    });
  }

  protected void onLoadDefaultSettings()
  {
    // Defaults are attached to the merchant just like loaded settings, so a later visit reuses
    // them without a fetch.
    merchantSettings = MerchantSettingsOption.getDefaultSettings();
    
    if (mMerchant != null)
    {
      mMerchant.setSettings(merchantSettings);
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
      mDataCache.merchant.setSettings(merchantSettings);
    }
    
    showToast(getString(R.string.Saved_successfully_text));
    
    // RESULT_OK tells the calling screen the save succeeded before this one closes.
    setResult(RESULT_OK);
    
    finish();
  }

  protected void onLoadMerchantSettings()
  {
    // The GET body is parsed into a MerchantSettingsOption and attached to the merchant, so later
    // visits find it.
    merchantSettings = mHttpGet.getDataAsInstance(MerchantSettingsOption.class);
    
    if (mMerchant != null)
    {
      mMerchant.setSettings(merchantSettings);
    }
    
    mProgressDialog.dismiss();
    
    setupFields();
  }
  
  /**
   * Must run only after merchantSettings is set. The event value is a double, so it is shown as
   * text, such as 12.5 becoming "12.5", and its label gets the cached currency symbol appended in
   * brackets.
   */
  private void setupFields()
  {
    findViewById(R.id.layoutSettings).setVisibility(View.VISIBLE);
    
    layoutEvent = findViewById(R.id.layoutEvent);
    setupInputDouble(layoutEvent, getString(R.string.Payment_Event), merchantSettings.getPaymentEvent(), false);
    
    layoutEventValue = findViewById(R.id.layoutEventValue);
    setupInputDouble(layoutEventValue, getString(R.string.Payment_Event_Value) + " (" + mDataCache.currSymbol + ")", Double.toString(merchantSettings.getPaymentEventValue()), true);
    
    layoutDepartment = findViewById(R.id.layoutDepartment);
    setupInputDouble(layoutDepartment, getString(R.string.Payment_Department), merchantSettings.getPaymentDepartment(), false);
    
    layoutTeam = findViewById(R.id.layoutTeam);
    setupInputDouble(layoutTeam, getString(R.string.Payment_Team), merchantSettings.getPaymentTeam(), false);
    
    layoutCampaign = findViewById(R.id.layoutCampaign);
    setupInputDouble(layoutCampaign, getString(R.string.Payment_Campaign), merchantSettings.getPaymentCampaign(), false);
  }
  
  /**
   * Shows the value in the row's textValue and makes a tap on the row open an edit dialog for it.
   * A true isInt picks a decimal number keyboard; otherwise a text keyboard without suggestions is
   * used.
   */
  public void setupInputDouble(View view, final String Title, String value, final Boolean isInt)
  {
    final TextView textValue = (TextView) view.findViewById(R.id.textValue);
    textValue.setText(value);
    
    view.setOnClickListener(new View.OnClickListener() 
    {
      @Override
      public void onClick(View v) 
      {
        if (isInt)
        {
          showDialog(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, textValue, Title);
        }
        else
        {
          showDialog(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, textValue, Title);
        }
      }
    });    
  }
  
  /**
   * Opens a dialog seeded with the row's current text. OK copies the entered text back only when
   * it is non-empty, so clearing the field and confirming keeps the old value. Cancel changes
   * nothing, and the settings object itself is not touched until Save.
   */
  public void showDialog(int inputType, final TextView textValue, String Title)
  {
    View view = getLayoutInflater().inflate(R.layout.settings_text_dialog_layout, null, false);
    
    final EditText editValue = (EditText) view.findViewById(R.id.editValue);
    editValue.setInputType(inputType);
    editValue.setText(textValue.getText());    
    
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    
    builder.setTitle(Title)
           .setView(view)
           .setPositiveButton("OK", 
                new DialogInterface.OnClickListener() 
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which) 
                  {
                    if (editValue.getText().length() != 0)
                    {
                      textValue.setText(editValue.getText());
                    }
                  }
                })
            .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
            {
              @Override
              public void onClick(DialogInterface dialog, int which) { }
            });
    
    AlertDialog dialog = builder.create();
    
    dialog.show();
  }  
  
  /**
   * Returns the row's displayed text as it is; the "0" fallback is used only when reading the text
   * throws.
   */
  public String getInputDouble(View view)
  {
    TextView textValue = (TextView) view.findViewById(R.id.textValue);
    String s = "0";

    try
    {
      s = textValue.getText().toString();
    }
    catch (Exception e)
    { }
    
    return s;
  }  
  @Override
  protected void onActionClicked() 
  {
    // The setters run in order inside one try, the event value last. If it does not parse as a
    // double, it keeps its old value and the save below still runs.
    try
    {
      merchantSettings.setPaymentEvent(getInputDouble(layoutEvent));
      merchantSettings.setPaymentDepartment(getInputDouble(layoutDepartment));
      merchantSettings.setPaymentTeam(getInputDouble(layoutTeam));
      merchantSettings.setPaymentCampaign(getInputDouble(layoutCampaign));
      merchantSettings.setPaymentEventValue(Double.parseDouble(getInputDouble(layoutEventValue)));
    }
    catch (Exception e)
    { }

    saveMerchantSettings();
  }  
  
  private void saveMerchantSettings()
  {
    mHttpPut = saveMerchantSettings(merchantSettings, this);
    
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
   * request, or null when the resource cannot be resolved, in which case nothing is sent.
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
