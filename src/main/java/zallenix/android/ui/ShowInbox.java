package zallenix.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.app.pushnotification.IInboxNotificationListener;
import zallenix.android.app.pushnotification.InboxManager;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;

public class ShowInbox extends Activity implements IInboxNotificationListener
{	
//--- private data ----------------------------
	private static final int SHOW_MESSAGES	=	7814;
	private Handler mHandler = null;

	private View layoutInboxAll;
	private View layoutInboxInvites;
	private View layoutInboxMessages;
	private View layoutInboxPaymentReq;
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (isGlobalVariableExist() == false) {
			return;
		}// sanity check
	
		setContentView(R.layout.show_inbox_activity);

		mHandler = new Handler(); // for udpate other thread UI call

		setupView();
	
	}

	private void setupView()
	{
		layoutInboxAll = findViewById(R.id.layoutInboxAll);
		layoutInboxAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMessages("", "All");
			}
		});
		
		layoutInboxInvites = findViewById(R.id.layoutInboxInvites);
		layoutInboxInvites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMessages("INVITE", "Invites");
			}
		});

		layoutInboxMessages = findViewById(R.id.layoutInboxMessages);
		layoutInboxMessages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMessages("MESSAGE", "Messages");
			}
		});
		
		layoutInboxPaymentReq = findViewById(R.id.layoutInboxPaymentReq);
		layoutInboxPaymentReq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMessages("PAYMENT_REQUEST", "Payment Request");
			}
		});

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		InboxManager.setObserver(getLocalClassName(), this);
		refreshStatus();

	}
	
	private void refreshStatus()
	{
		int inv = InboxManager.getUnreadCount(this, InboxManager.MsgType.INVITATION); 
		int inbox = InboxManager.getUnreadCount(this, InboxManager.MsgType.INBOX_MSG); 
		int pay = InboxManager.getUnreadCount(this, InboxManager.MsgType.PAYMENT_REQUEST); 

		setCount(layoutInboxAll, inv + inbox + pay);
		setCount(layoutInboxInvites, inv);
		setCount(layoutInboxMessages, inbox);
		setCount(layoutInboxPaymentReq, pay);
	}
		
	private void setCount(View layout, int count)
	{
			TextView textCount = (TextView) layout.findViewById(R.id.textCount);
			if(count == 0){
				textCount.setVisibility(View.INVISIBLE);
			}
			else{
				textCount.setVisibility(View.VISIBLE);
				textCount.setText(Integer.toString(count));
			}
	}

	protected void showMessages(String list, String title) {
		Intent i = new Intent(this, ShowInboxList.class);
		i.putExtra("List", list);
		i.putExtra("Title", title);
		InboxManager.removeObserver(getLocalClassName());
		startActivityForResult(i, SHOW_MESSAGES);
	}
	
	@Override
	protected void onDestroy() {
		InboxManager.removeObserver(getLocalClassName());
		super.onDestroy();
	}

	@Override
	public void onPushNotification(InboxManager.MsgType aType) {
		mHandler.post(new Runnable() {
            public void run() {
            	refreshStatus();
            }
		});
		
	}

	@Override
	public boolean onKeyDown(int key_code, KeyEvent event) {
		switch (key_code) {
		case KeyEvent.KEYCODE_BACK:
			startActivity(new Intent(this, ShowPrimaryTabs.class).putExtra("location_permission_ask", false));
			finish();
			return true;
		}
		return super.onKeyDown(key_code, event);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == AppSettings.TIMEOUT) {
			Intent i1 = new Intent(this, Login.class);
			i1.putExtra("TIMEOUT", true);
			i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i1);
			finish();
		} else 
        if (resultCode == RESULT_CANCELED) {
        	InboxManager.setObserver(getLocalClassName(), this);
        } else if(resultCode == RESULT_OK ) {
        	// nothing to do
        } else if (resultCode == AppSettings.NO_INVITES ) {
    		InboxManager.setObserver(getLocalClassName(), this);
    		showNoteWithOK("Sorry", "You don't have invitations");
        } else if(resultCode == AppSettings.NO_MESSAGES ) {
    		InboxManager.setObserver(getLocalClassName(), this);
    		showNoteWithOK("Sorry", "You don't have message(s)");
        } else if(resultCode == AppSettings.NO_MESSAGES_AT_ALL ) {
    		InboxManager.setObserver(getLocalClassName(), this);
    		showNoteWithOK("Sorry", "You don't any have message(s)");
        } else if(resultCode == AppSettings.NO_PAYMENT_REQUESTS ) {
    		InboxManager.setObserver(getLocalClassName(), this);
    		showNoteWithOK("Sorry", "You don't have payment request(s)");
        }
	}
	
	@Override
	public void onLogout() {
		Intent i1 = new Intent(this, Login.class);
		i1.putExtra("TIMEOUT", true);
		i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i1);
		finish();
	}

	@Override
	public void onInboxSync() {
		refreshStatus();
	}
}
