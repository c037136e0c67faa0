/*
 * Static front end over one bound CardSwipeService, shared by the whole process. init binds with
 * BIND_AUTO_CREATE, and the connection callback stores the service once it is ready; until then
 * the wrappers do nothing or return false or an empty string. stop cleans the service and unbinds
 * through the context saved by init, so init must run first.
 */
package zallenix.android.app.cardswipe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import zallenix.android.base.ZallenixDEBUG;

public class CardSwipe
{
  /**
   * Kept from init because stop must unbind through the same context.
   */
  static Context mCtx = null;
  private static CardSwipeService mService = null;
  
  // Set once bindService succeeds, so that stop() unbinds even before the connection
  // callback has arrived.
  private static boolean mRemoteServiceBound = false;
  
  private static ServiceConnection mConnection = new ServiceConnection() 
  {
      public void onServiceConnected(ComponentName className, IBinder service) 
      {
    	  ZallenixDEBUG.log("---------- onServiceConnected() ----- ");
          // Requires the service to return its own CardSwipeServiceBinder, which only works for a
          // service in this process.
          mService = ((CardSwipeService.CardSwipeServiceBinder)service).getService();
          if( mService != null )
          {
        	  ZallenixDEBUG.log("----- OK ----- ");
              mRemoteServiceBound = true;
          }
          else
          {
        	  ZallenixDEBUG.log("---- FAILED ----- ");
        	  mRemoteServiceBound = false;
          }
      }
      public void onServiceDisconnected(ComponentName className)
      {
    	  ZallenixDEBUG.log("---------- onServiceDisconnected() ----- ");
          // The bound flag is left set, so stop still unbinds after a disconnect.
          mService = null;
      }
  };  
  
  
  public static void init(Context aCtx)
  { 
	  ZallenixDEBUG.log("----- SwipeCard::init() IN : ---------");
	  // The bound flag is set from bindService here, and updated in onServiceConnected.
	  if( !mRemoteServiceBound ) 
	  { mCtx=aCtx;
		  ZallenixDEBUG.log("----- Next binding to service : ---------");
		  mRemoteServiceBound = mCtx.bindService(new Intent(mCtx, CardSwipeService.class), mConnection, Context.BIND_AUTO_CREATE);
		  
		  
		  ZallenixDEBUG.log("----- SwipeCard::init() OUT. ---------");
	  }
  }
  
  public static void stop()
  {
    ZallenixDEBUG.log("----- SwipeCard::stop() IN : ---------");
	  if( mRemoteServiceBound ) 
	  {
		if( mService != null ) { mService.clean();
		}

		ZallenixDEBUG.log("----- Next unbinding to service: ---------");
	    // Cleared before unbinding so a repeated stop returns at once and a later init binds
	    // afresh.
	    mRemoteServiceBound = false;
	    mCtx.unbindService(mConnection);
	  }
  }
  
  public static boolean isConnected()
  {
    return mService != null ? mService.isConnected() : false;
  }
  
  /**
   * Needs a connected service; there is no fallback value here.
   */
  public static CardSwipeService.State readerState()
  {
    return mService.readerState();
  }
  
  public static void addDeviceStateListener( CardSwipeListener aListener )
  {
    if( mService != null )
      mService.setListener(aListener);
  }
  
  public static void removeDeviceStateListener()
  {
    if( mService != null )
      mService.removeListener();
  }
  
  public static void startSwipeCard( CardSwipeListener aListener )
  {
    if( mService != null )
      mService.startSwipe( aListener );
  }
  
  public static void stopSwipeCard()
  {
    if( mService != null )
      mService.stopSwipe();
  }
  
  public static String getReaderInfo()
  {
    return mService != null ? mService.getReaderInfo() : "";
  }
}
