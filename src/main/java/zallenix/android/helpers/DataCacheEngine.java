package zallenix.android.helpers;

import android.content.Context;
import android.graphics.Bitmap;

import zallenix.android.REST.representations.campaigns.Campaign;
import zallenix.android.REST.representations.campaigns.CampaignDetails;
import zallenix.android.REST.representations.merchants.InventoryCategory;
import zallenix.android.REST.representations.merchants.InventoryItemModel;
import zallenix.android.REST.representations.merchants.MerchantDetailsModel;
import zallenix.android.REST.representations.merchants.MerchantModel;
import zallenix.android.REST.representations.merchants.MerchantUserRoles;
import zallenix.android.REST.representations.merchants.SubCategoryItem;
import zallenix.android.REST.representations.offers.OfferModel;
import zallenix.android.REST.representations.passions.CustomerInfoModel;
import zallenix.android.REST.representations.passions.PassionDetailsModel;
import zallenix.android.REST.representations.passions.PassionModel;
import zallenix.android.REST.representations.passions.PassionSettingsModel;
import zallenix.android.REST.representations.signup.Question;
import zallenix.android.REST.representations.transaction.TransactionItem;
import zallenix.android.REST.representations.wallet.WalletItem;
import zallenix.android.app.webservice.Remove_IBitmapDownloadListener;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.ZallenixDEBUG;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/******************************************************************************************************
 * This engine supports the local data storing to increase the speed of secondary data accessing 
 * and keeps the in-memory data cache of the application.
 */
public class DataCacheEngine 
{
	/**
	 * Single shared instance, created lazily by connect(). clean() sets it back to null only when
	 * it deleted at least one file.
	 */
	static DataCacheEngine mRef = null;
	String mUrl = null;
	
	WebServiceEngine mWebService = null;
	
	/**
	 * Names of files written through this instance. fileExists() and both read methods go only by
	 * this list, so a file left on disk by an earlier process counts as absent until it is saved
	 * again.
	 */
	ArrayList<String> mFileList = new ArrayList<String>();
	
	//------------- Zallenix Data Cache---------------
	
	private ArrayList<Question> mQuestions 					= new ArrayList<Question>();
	
	// Campaign Data
	public ArrayList<Campaign> campaigns 						= new ArrayList<Campaign>();
	public Hashtable<String , CampaignDetails> campaignDetails 	= new Hashtable<String, CampaignDetails>();
	public Hashtable<String , Bitmap> campaignAds 				= new Hashtable<String, Bitmap>();
	
	// Passion Data
	public ArrayList<PassionModel> passions 						= new ArrayList<PassionModel>();
	public ArrayList<PassionModel> favorites						= new ArrayList<PassionModel>();
	public Hashtable<String , PassionDetailsModel> passionDetails 	= new Hashtable<String, PassionDetailsModel>();
	
					// passion Id - passionSettings
	public Hashtable<String ,PassionSettingsModel> passionSettings = new Hashtable<String, PassionSettingsModel>();
	
	//wallet
	public ArrayList<WalletItem> wallet 			= new ArrayList<WalletItem>();
	public Hashtable<String, Bitmap> campaignLogos	= new Hashtable<String, Bitmap>();
	public boolean		mIsWalletRead 			= false;
	
	public CustomerInfoModel customerInfo = null;
	
	public Bitmap checkFront =null;
	public Bitmap checkBack = null;
	
	public boolean mWalletExists = false;
	
	// Merchant
	public MerchantModel 	merchant 					= null;
	public Hashtable<String, MerchantDetailsModel> 	 merchantDetails 		= new Hashtable<String, MerchantDetailsModel>();	
	public MerchantUserRoles merchantUserRoles = null;
	public String shoppingCartId = null;
	
	//my campaign
	public List<InventoryCategory> merchantSubCategories= new ArrayList<InventoryCategory>(); 
	public SubCategoryItem merchantSubCategoryItem = null;
    
	public ArrayList<OfferModel> mNearMeOffers 			= new ArrayList<OfferModel>();
	public ArrayList<OfferModel> mAllOffers 			= new ArrayList<OfferModel>();
	public Hashtable<String, Bitmap>	mOfferBarcodes 	= new Hashtable<String, Bitmap>();
	public ArrayList<OfferModel> mMyPassionsOffers 	= new ArrayList<OfferModel>();
	public Hashtable<String, TransactionItem> mTransactionDetails = new Hashtable<String, TransactionItem>(); 
	
	public ArrayList<InventoryItemModel> merchantInventoryItems 			= new ArrayList<InventoryItemModel>();
	public ArrayList<InventoryItemModel> merchantInventorymSearchItems 			= new ArrayList<InventoryItemModel>();
	
	public int 		deviceScreenWidth 		= 0;
	public int 		deviceScreenHeight 		= 0;
	public String 	currSymbol 				= new String();
	
	//-----------------------------------------------	

	public void setBitmapDownloadListener(Remove_IBitmapDownloadListener aListener)
	{
		
	}
	
	//-----------------------------------------------
	private DataCacheEngine()
	{
		
	}
	
//-------------------------- Singleton -----------------------------------
	public static DataCacheEngine connect()
	{
		if(mRef == null)
		{
			// Later calls return this same object until clean() resets the reference.
			mRef = new DataCacheEngine();
		}
	
		return mRef;
	} 
//-------------------------------------------------------------------------------------	
	/**
	 * Saving a local data to avoid reloading it next time. 
	 *  
	 * @param aContext is of the caller application.  
	 * @param aData is a Serializable object.
	 * @param aFileName universal caller defined file identification.
	 */
	public synchronized void saveLocalData(Context aContext, Serializable aData,  String aFileName)
	{
		// Saving the current  object to the local storage for further use :
		FileOutputStream fos = null;
		ObjectOutputStream os = null;
		
		try
		{							
			// MODE_PRIVATE replaces any existing file with the same name.
			fos = aContext.openFileOutput(aFileName, Context.MODE_PRIVATE);			
			os = new  ObjectOutputStream(fos);
			os.writeObject(aData);
			
			//-- add file name --
			if(!mFileList.contains(aFileName))
			{
				// The name is recorded only after writeObject returned, so a failed write leaves
				// it out of the list. Names already listed are skipped, so each name appears once.
				mFileList.add(aFileName);
			}
		}
		catch (Exception e)
		{
			// Failures are only logged; the caller gets no signal that nothing was saved.
			ZallenixDEBUG.log(e.toString());
		}
		finally
		{
			try
			{
				if(fos != null)
					fos.close();
				
				if(os != null)
					os.close();
			}
			catch(Exception e)
			{	
			}
		}
	
	}
//-------------------------------------------------------------------------------------	
	/**
	 * Same as saveLocalData but for the array of the Serializable objects.
	 *   
	 * @param aContext is of the caller application.  
	 * @param aArray is a list of Serializable objects.
	 * @param aFileName universal caller defined file identification.
	 */
	public synchronized void saveLocalDataArray(Context aContext, ArrayList<Serializable> aArray,  String aFileName)
	{
		// Saving the current  object to the local storage for further use :
		FileOutputStream fos = null;
		ObjectOutputStream os = null;
		
		try
		{							
			fos = aContext.openFileOutput(aFileName, Context.MODE_PRIVATE);			
			os = new  ObjectOutputStream(fos);
			
			// Saving the array size to allow the safe reading:
			os.writeInt(aArray.size());
			
			// The count written just before is what readLocalDataArray reads back to know how many
			// objects follow. Both methods must keep this layout: an int, then that many objects.
			for(Serializable d : aArray)
			{
				os.writeObject(d);
			}
			
			//-- add file name --
			if(!mFileList.contains(aFileName))
			{
				mFileList.add(aFileName);
			}
		}
		catch (Exception e)
		{
			ZallenixDEBUG.log(e.toString());
		}
		finally
		{
			try
			{
				// The object stream is closed first so its buffered data is flushed to the file.
				if(os != null)				
					os.close();
				
				if(fos != null)				
					fos.close();
			}
			catch(Exception e)
			{
				ZallenixDEBUG.log(e.toString());
			}
		}
	
	}
//-------------------------------------------------------------------------------------		
	/**
	 * This methods restoring the local data from an internal device memory. 
	 * The caller application should know the real type of the object.   
	 * 
	 * @param aContext is of the caller application. 
	 * @param aFileName is a file identificatioin.
	 * @param aDelete deletes the file after reading when true.
	 * @return the same object as it was saved, or null if it couldn't be read.   
	 */
	public synchronized Serializable readLocalData(Context aContext, String aFileName, Boolean aDelete)
	{
		// Reading and Restoring all source data from the local storage : 
		FileInputStream fis = null;
		ObjectInputStream is =null;
		Serializable data = null;
		
		// if file exists
		if(!fileExists(aFileName))
		{
			// Returns null without touching the disk when the name is not in mFileList.
			return data;	
		}
		
		try
		{
			fis = aContext.openFileInput(aFileName);
			is = new ObjectInputStream(fis);
			// The caller casts to the real type, and the stored class must still deserialize.
			data = (Serializable) is.readObject();
		}
		catch(Exception e)
		{
			ZallenixDEBUG.log(e.toString());
		}
		finally
		{
			// With aDelete the file is removed even when the read failed. Its name is dropped from
			// mFileList only if the deletion succeeded.
			if(aDelete)
			{
				if(!aContext.deleteFile(aFileName))
				{
					ZallenixDEBUG.log("---- DataCacheEngine::delete() - Couldn't delete the file: " + aFileName + " ----------");
				}
				else
				{
					ZallenixDEBUG.log("---- DataCacheEngine::delete() - file : " + aFileName + " deleted. ----------");
					mFileList.remove(aFileName);
					mFileList.trimToSize();
				}	
			}
			
			try 
			{
				if (fis != null)
				{
					fis.close();
				}
				if(is != null)
				{
					is.close();
				}
			} 
			catch (Exception e)
			{
			}
		}
		
		return data;
	}
//-------------------------------------------------------------------------------------	
	/**
	 * Same as readLocalData but for the array of the Serializable objects.
	 *   
	 * @param aContext is of the caller application.  
	 * @param aFileName universal caller defined file identification.
	 * @param aDelete deletes the file after reading when true.
	 * @return the saved objects, or null if they couldn't be read.
	 */
	public synchronized  ArrayList<Serializable> readLocalDataArray(Context aContext, String aFileName, Boolean aDelete)
	{
		ArrayList<Serializable> data = new ArrayList<Serializable>();
		
		FileInputStream fis = null;
		ObjectInputStream is =null;
		
		//if file exists
		if(!fileExists(aFileName))
		{
			// A missing name gives null. An empty list means a file that was saved with zero
			// items.
			return null;	
		}
		
		try
		{
			fis = aContext.openFileInput(aFileName);		
			is = new ObjectInputStream(fis);
			
			// Reading the array size to allow the safe reading:
			int size = is.readInt();	
			
			ZallenixDEBUG.log("--------- readLocalDataArray() size = " + size + " -------------");
			
			for(int c=0; c< size; c++)
			{
				data.add((Serializable) is.readObject());
			}		
		}
		catch(Exception e)
		{
			ZallenixDEBUG.log(e.toString());
			// A partial read is discarded, so callers get either the whole list or null.
			data = null;
		}
		
		finally
		{
			if(aDelete)
			{
				if(!aContext.deleteFile(aFileName))
				{
					ZallenixDEBUG.log("---- DataCacheEngine::delete() - Couldn't delete the file: " + aFileName + " ----------");
				}
				else
				{
					ZallenixDEBUG.log("---- DataCacheEngine::delete() - file : " + aFileName + " deleted. ----------");
					mFileList.remove(aFileName);
					mFileList.trimToSize();
				}
			}
			
			try 
			{
				if (fis != null)
				{
					fis.close();
				}
				if(is != null)
				{
					is.close();
				}
			} 
			catch (Exception e) 
			{
				ZallenixDEBUG.log(e.toString());
			}
		}
		return data;
	}			
//---------------------------- Method cleans the all local storage files -----------------------------------------
	public void clean(Context aContext)
	{
		String data = null;
		// The count is taken before any file is deleted and drives the loop below.
		int size = mFileList.size();	
		
		//-- Clearing all Arraylist's --
				
		mQuestions.clear();
				
		// Collections are emptied in place, so references handed out earlier see the cleared
		// content.
		campaigns.clear();
		campaignDetails.clear();
		campaignAds.clear();
		
		passions.clear();
		passionDetails.clear();
		
		
		merchantDetails.clear();
		passionSettings.clear();
		favorites.clear();
		
		wallet.clear();
		mIsWalletRead = false;
		campaignLogos.clear();
		merchantSubCategories.clear();
		
		mNearMeOffers.clear();
		mMyPassionsOffers.clear();
		mAllOffers.clear();
		mOfferBarcodes.clear();
		
		merchantInventoryItems.clear();
		
		// Single-object fields such as customerInfo, merchant, checkFront and checkBack, and
		// merchantInventorymSearchItems, are not reset here.
		mTransactionDetails.clear();
		
		if(size ==0)
		{			
			ZallenixDEBUG.log("---- DataCacheEngine::clean() - No files to delete --------");
		}
		else
		{
			ZallenixDEBUG.log("---- DataCacheEngine::clean() - Delete " + size + " files : -----------");
			for(int c=0; c < size; c++)
			{
				data = mFileList.get(c);
				// A failed deletion is only logged; the loop goes on with the remaining names.
				if(!aContext.deleteFile(data))
				{
					ZallenixDEBUG.log("---- DataCacheEngine::clean() - Couldn't delete the file: " + data + " ----------");
				}
				else
				{
					ZallenixDEBUG.log("---- DataCacheEngine::clean(): " + c + ".file : " + data + " deleted. ----------");
				}	
			}		
						
			mRef = null;
			mFileList.clear();
		}
	}// clean()	
//---------------------------- Method checks if file already exists -----------------------------------------
	public Boolean fileExists(String aFileName)
	{
		Boolean res = false;
		// Checks only the in-memory list of names written through this instance, not the disk.
		if(mFileList.contains(aFileName))
		{
			ZallenixDEBUG.log("-------- DataCacheEngine::fileExists() - Contains a file: " + aFileName + " -------");
			res = true;
		}
		else
		{
			ZallenixDEBUG.log("--------DataCacheEngine::fileExists() - Doesn't contain a file: " + aFileName + " -------");
		}	
		
		return res;
	}// fileExists()
//---------------------------- Method delete a file -----------------------------------------
	public void delete(Context aContext, String aFileName)
	{
		// if file doesn't exist
		if(!fileExists(aFileName))
		{
			return;
		}
		else
		{
			if(!aContext.deleteFile(aFileName))
			{
				ZallenixDEBUG.log("---- DataCacheEngine::delete() - Couldn't delete the file: " + aFileName + " ----------");
			}
			else
			{
				ZallenixDEBUG.log("---- DataCacheEngine::delete() - file : " + aFileName + " deleted. ----------");
			}	
			
			// The name is dropped from the list even if the file could not be deleted.
			mFileList.remove(aFileName);
			mFileList.trimToSize();
		}	
	}//delete
//-----------------------------------------------------------------------------------
	
	@Override
	public Object clone() throws CloneNotSupportedException
    {
    	// Refused so that no second copy of the shared instance can exist.
    	throw new CloneNotSupportedException(); 
    }	
	
	//-----------------------------------------------------------------------------------
	public void setSecretQuestions(ArrayList<Question> aQuestions)
	{
		// Stored by reference, not copied, so resetSecretQuestions() clears the caller's own list.
		// A null argument makes hasSecretQuestions() throw.
		mQuestions = aQuestions;
	}
	
	public ArrayList<Question> getSecretQuestions()
	{
		return mQuestions;
	}
	
	public void resetSecretQuestions()
	{
		mQuestions.clear();
	}
	
	public boolean hasSecretQuestions()
	{	
		return mQuestions.size() > 0;
	}
	
	//-----------------------------------------------------------------------------------
	public void setCampaigns(ArrayList<Campaign> data)
	{
		// Setting campaigns also obtains the web service engine instance.
		mWebService = WebServiceEngine.connect();
		// Stored by reference; later changes to the caller's list show through.
		campaigns = data;		
	}
	
	public ArrayList<Campaign> getCampaigns()
	{
		return campaigns;
	}
	
	public void resetCampaigns()
	{
		campaigns.clear();
	}
	
	public boolean hasCampaigns()
	{	
		return campaigns.size() > 0;
	}

	public boolean hasPassions()
	{	
		return passions.size() > 0;
	}
	
	public int getWalletDefaultIndex()
	{
		// Returns the index of the first item flagged as default. Returns 0 when none is flagged
		// and also when the wallet is empty, so callers must check the size before using it.
		int len = wallet.size();
		for(int i = 0;i<len ;i++)
		{
			if(wallet.get(i).defaultwallet)
			{
				return i;
			}
		}
		return 0;
	}
}// DataCacheEngine
