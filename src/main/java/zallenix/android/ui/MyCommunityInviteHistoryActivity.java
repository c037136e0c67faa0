/*
 * Hosts the invite history as three tabs, pending, accepted and declined, each showing the same
 * list activity told by an Intent extra which status to load. When a list tab finishes with result
 * data set, that data is passed on as this activity's own OK result.
 */
package zallenix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TabHost;

import zallenix.android.R;

public class MyCommunityInviteHistoryActivity extends IPhoneHeaderTabActivity {

	
	protected TabHost tabHost;
     
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(isGlobalVariableExist()){
	        setContentView(R.layout.invite_history_layout);
	             
	     	hideActionButton();
	        setTitle("Invite History");
	        setupFields();
        }

    }
    
    private void setupFields() {
   
    	tabHost = getTabHost();
        
        // Tab for pending invites
        addTab("pending", "Pending", getResources().getDrawable(R.drawable.pending),MyCommunityInviteHistoryListActivity.PENDING);
        
        // Tab for accepted invites
        addTab("accepted", "Accepted", getResources().getDrawable(R.drawable.accepted), MyCommunityInviteHistoryListActivity.ACCEPTED);
        
        // Tab for declined invites
        addTab("decline", "Decline", getResources().getDrawable(R.drawable.declined), MyCommunityInviteHistoryListActivity.DECLINE);
       
     }
    
   
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
    		final Intent data) {
    	
    	super.onActivityResult(requestCode, resultCode, data);
    	
    }

    /**
     * Before a child tab finishes, any result Intent the list child has stored is copied up as
     * RESULT_OK, so whoever started this tab host receives it.
     */
    @Override
    public void finishFromChild(final Activity child) {
    	if(child instanceof MyCommunityInviteHistoryListActivity){
    		MyCommunityInviteHistoryListActivity listChild = (MyCommunityInviteHistoryListActivity)child;
    		
    		if(listChild.mResultData!=null){
    			setResult(RESULT_OK, listChild.mResultData);
    		}
    	}
    	
    	super.finishFromChild(child);
    }
    
    /**
     * Each tab gets a separate list activity instance whose LIST extra holds one of the PENDING,
     * ACCEPTED or DECLINE codes.
     */
    private void addTab(String Tag, String Caption, Drawable Icon, String Type){
    	Intent intent = new Intent(this, MyCommunityInviteHistoryListActivity.class);
    	intent.putExtra(MyCommunityInviteHistoryListActivity.LIST, Type);
    	
        tabHost.addTab(tabHost.newTabSpec(Tag)
                .setIndicator(Caption, Icon)
                .setContent(intent));
         
    }
    
    
}
