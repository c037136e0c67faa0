package zallenix.android.app.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import zallenix.android.REST.representations.inbox.InboxStatus;
import zallenix.android.base.ZallenixDEBUG;

import java.util.HashMap;
import java.util.Map;

/**
 * Unread counts per message type live in default SharedPreferences; reads and writes hold
 * mSyncKey.
 */
public class InboxManager {
	
	public enum MsgType { PAYMENT_REQUEST, INBOX_MSG, INVITATION }
	private static Map<String, IInboxNotificationListener> mObservers = new HashMap<String, IInboxNotificationListener> ();
	private static Object mSyncKey = new Object();
	
	/**
	 * The first observer per name is kept; registering the same name again is ignored, so call
	 * removeObserver() first to replace it.
	 */
	public static void setObserver(String aName, IInboxNotificationListener aObserver) {
		ZallenixDEBUG.log("---- InboxManager::setObserver() : name =" + aName);
		if (mObservers.containsKey(aName)) {
			ZallenixDEBUG.log("---- InboxManager::setObserver() : skip, " + aName + " is already observer");
		} else {
			mObservers.put(aName, aObserver);
		}
	}
	
	public static void removeObserver(String aName) {
		ZallenixDEBUG.log("---- InboxManager::removeObserver() : name= " + aName );
		mObservers.remove(aName);
	}
	
	public static void reset() {
		ZallenixDEBUG.log("---- InboxManager::reset(). -----");	
		mObservers.clear();
	}
	
	/**
	 * A null type matches no branch and returns 0.
	 */
	public static int getUnreadCount(Context aCtx, MsgType aType) {
		int ret = 0;
		
		synchronized (mSyncKey) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aCtx);
			if (aType == MsgType.PAYMENT_REQUEST) {
				ret = prefs.getInt("NUMOF_UNREAD_PAY_REQUESTS", 0);
			} else if (aType == MsgType.INBOX_MSG) {
				ret = prefs.getInt("NUMOF_UNREAD_INBOX_MSGS", 0);
			} else if (aType == MsgType.INVITATION) {
				ret = prefs.getInt("NUMOF_UNREAD_INVITATIONS", 0);
			}
			return ret;
		}
	}
	
	public static void resetUnreadCount(Context aCtx, MsgType aType) {
		synchronized (mSyncKey) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aCtx);
			if (aType == MsgType.PAYMENT_REQUEST) {
				prefs.edit().putInt("NUMOF_UNREAD_PAY_REQUESTS", 0).commit();
			} else if (aType == MsgType.INBOX_MSG) {
				prefs.edit().putInt("NUMOF_UNREAD_INBOX_MSGS", 0).commit();
			} else if (aType == MsgType.INVITATION) {
				prefs.edit().putInt("NUMOF_UNREAD_INVITATIONS", 0).commit();
			}
		}
	}
	
	/**
	 * Adds or subtracts one, clamped at 0: a stored 0 decreased gives -1, which is saved as 0.
	 */
	public static void updateMessageCount(Context aCtx, MsgType aType, boolean aIncrease) {
	
		synchronized (mSyncKey) {
			
			int cur;
			int count = (aIncrease ? 1 : -1);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aCtx);
			
			if (aType == MsgType.PAYMENT_REQUEST) {
				cur = prefs.getInt("NUMOF_UNREAD_PAY_REQUESTS", 0) + count;
				if (cur < 0) {
					cur = 0;
				}
				prefs.edit().putInt("NUMOF_UNREAD_PAY_REQUESTS", cur).commit();
				ZallenixDEBUG.log("---- InboxManager::updateCount() : new num of unread pay reqs =  " + cur);
			} else if (aType == MsgType.INBOX_MSG) {
				cur = prefs.getInt("NUMOF_UNREAD_INBOX_MSGS", 0) + count;
				if (cur < 0) {
					cur = 0;
				}
				prefs.edit().putInt("NUMOF_UNREAD_INBOX_MSGS", cur).commit();
				ZallenixDEBUG.log("---- InboxManager::updateCount() : new num of unread Inbox msgs =  " + cur);
			}  else if (aType == MsgType.INVITATION) {
				cur = prefs.getInt("NUMOF_UNREAD_INVITATIONS", 0) + count;
				if (cur < 0) {
					cur = 0;
				}
				prefs.edit().putInt("NUMOF_UNREAD_INVITATIONS", cur).commit();
				ZallenixDEBUG.log("---- InboxManager::updateCount() : new num of unread Invitations =  " + cur);
			} 
		}
		
		// Observers run after the commit and outside the lock, so a callback reading
		// getUnreadCount() sees the new value.
		if (!mObservers.isEmpty()) {
			ZallenixDEBUG.log("---- InboxManager::updateCount() : " + mObservers.size() + " NUM OF OBSERVER(S) FOR A CALLBACK !!! ----");
			// Callbacks must not add or remove observers while this HashMap is being iterated.
			for (String i : mObservers.keySet()) {
				ZallenixDEBUG.log("---- Observer name: " + i);
				mObservers.get(i).onPushNotification(aType);
			}
		} else {
			ZallenixDEBUG.log("---- InboxManager::updateCount() : NO OBSERVER FOR A CALLBACK !!! ----");

			// without observers, notify the running app by broadcast
			if (PreferenceManager.getDefaultSharedPreferences(aCtx).getBoolean("APP_RUNNING", false)) {
				ZallenixDEBUG.log("---- InboxManager::updateCount() : app is running -> send broadcast next ----");
				// The action string must match the receiver's filter; syncInboxCount() sends the
				// same one.
				Intent broadcast = new Intent("zallenix.android.ui.update.tab.bitmap");
				aCtx.sendBroadcast(broadcast);
			}	
		}
	}
	
	/**
	 * A null status changes nothing and notifies no one; otherwise server values replace all three
	 * counts without clamping.
	 */
	public static void syncInboxCount(Context aCtx, InboxStatus aInboxCount) {
		synchronized (mSyncKey) {
			
			if (aInboxCount != null) {
				ZallenixDEBUG.log("---- InboxManager::syncInboxCount() set new values: invites=" + aInboxCount.invites + " , payRequests=" + aInboxCount.paymentRequests + " ,messages=" + aInboxCount.messages);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aCtx);
				// One edit commits all three counts together.
				prefs.edit()
					.putInt("NUMOF_UNREAD_INVITATIONS", aInboxCount.invites)
					.putInt("NUMOF_UNREAD_PAY_REQUESTS", aInboxCount.paymentRequests)
					.putInt("NUMOF_UNREAD_INBOX_MSGS", aInboxCount.messages).commit();
				
				
				ZallenixDEBUG.log("---- InboxManager::syncInboxCount() : " + mObservers.size() + " NUM OF OBSERVER(S) FOR A CALLBACK !!! ----");
				// Unlike updateMessageCount(), observers here are called while mSyncKey is held.
				if (!mObservers.isEmpty()) {
					for (String i: mObservers.keySet()) {
						ZallenixDEBUG.log("---- Observer name: " + i);
						mObservers.get(i).onInboxSync();
					}
				} else {
					ZallenixDEBUG.log("---- InboxManager::syncInboxCount() : NO OBSERVER FOR A CALLBACK !!! ----");
					if (PreferenceManager.getDefaultSharedPreferences(aCtx).getBoolean("APP_RUNNING", false)) {
						ZallenixDEBUG.log("---- InboxManager::syncInboxCount() : app is running -> send broadcast next ----");
						Intent broadcast = new Intent();
						broadcast.setAction("zallenix.android.ui.update.tab.bitmap");
						aCtx.sendBroadcast(broadcast);
					}	
				}
			}

		}
	}

}
