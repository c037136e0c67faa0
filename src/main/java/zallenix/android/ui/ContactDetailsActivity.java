/*
 * Resolves a picked contact to a single phone number or email address and returns it, together
 * with the contact's display name, through the NAME and SELECTED extras. onCreate first calls
 * loadContact, which fills the display name and the numbers and emails lists from the contacts
 * provider. If the contact has exactly one value, counting numbers and emails together, onCreate
 * returns it at once. Otherwise setupFields and setup build a tappable row for each value, and a
 * tap returns that value.
 */
package zallenix.android.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import zallenix.android.R;

import java.util.ArrayList;

public class ContactDetailsActivity extends IPhoneHeaderActivity {
	private View layoutNumbers;
	private View layoutEmails;
	private String Name;
	private ArrayList<String> numbers = new ArrayList<String>();
	/**
	 * loadContact replaces both lists once it has found a lookup key; otherwise they stay empty.
	 */
	private ArrayList<String> emails = new ArrayList<String>();
	public static final String NAME = "Name";
	public static final String SELECTED = "Selected";
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    if(isGlobalVariableExist()){
	    // With no contact URI in the launching intent, nothing can be looked up, so the caller
	    // gets RESULT_CANCELED.
	    if(getIntent().getData() == null){
	    	setResult(RESULT_CANCELED);
	    	finish();
	    }
	    else{
	    	setContentView(R.layout.contact_details_layout);
	    	setTitle(getString(R.string.Contact_text));
	    	loadContact(getIntent().getData());
	    	Intent returnIntent = new Intent();
	    	returnIntent.putExtra(NAME, Name);
	    	// Auto-selection needs exactly one value in total: 1 number and 0 emails returns at
	    	// once, while 1 number and 1 email, or 2 numbers, shows the list.
	    	if(numbers.size() == 1 && emails.size() == 0)
	    	{
	    		returnIntent.putExtra(SELECTED, numbers.get(0));
	    		setResult(RESULT_OK, returnIntent);
		    	finish();
	    	}
	    	else if(emails.size() == 1 && numbers.size() == 0)
	    	{
	    		returnIntent.putExtra(SELECTED, emails.get(0));
	    		setResult(RESULT_OK, returnIntent);
		    	finish();
	    	} else{
	    		// This branch also covers a contact with no values, in which case setup hides both
	    		// sections and the screen stays open.
	    		setupFields();
	    	}
	    }
	    }
	}
	private void setupFields(){

		layoutNumbers = findViewById(R.id.layoutNumbers);
		layoutEmails = findViewById(R.id.layoutEmails);
		
		setup(layoutNumbers,numbers);
		setup(layoutEmails,emails);
	}
	private void setup(View layout, ArrayList<String> Items){
		// An empty list hides its whole section, heading included, rather than showing an empty
		// box.
		if(Items.size() == 0)
   		 layout.setVisibility(View.GONE);
   	 else
   	 {
   	 final ViewGroup layoutItems = (ViewGroup)layout.findViewById(R.id.layoutItems1);
   	 		for(int i = 0; i < Items.size(); i++) {
		    	
		    	final String item = Items.get(i);
	            
		    	final View view = getLayoutInflater().inflate(R.layout.contact_item_layout, layoutItems, false);
		    	((TextView)view.findViewById(R.id.textContent)).setText(item);
		    	// Rounded backgrounds: for three items the rows get top, middle and bottom. A
		    	// single item takes the i == 0 branch and gets only the top background.
		    	if(i == 0){
		    		view.setBackgroundResource(R.drawable.iphone_content_top);
		    	}
		    	else if(i < (Items.size() - 1))
		    	{
		    		view.setBackgroundResource(R.drawable.iphone_content_middle);
		    	}
		    	else{
		    		view.setBackgroundResource(R.drawable.iphone_content_bottom);
		    	}

		    	// A 1-pixel separator view goes before every row except the first, so n rows get
		    	// n-1 separators.
		    	if(i != 0)
		    	{
		    		View seperator = new View(this);
		    		seperator.setBackgroundResource(R.drawable.iphone_content_seperator);
		    		seperator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1));
		    		layoutItems.addView(seperator);
		    	}
		    	layoutItems.addView(view);
	        	view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent returnIntent = new Intent();
				    	// Each row's listener holds its own final item, so a tap returns the value
				    	// shown on that row.
				    	returnIntent.putExtra(NAME, Name);
				    	returnIntent.putExtra(SELECTED, item);
				    	setResult(RESULT_OK,returnIntent);
				    	finish();
					}
				});
			}
   	 }
	}
	private void loadContact(Uri contactData)
	{
		Log.v("Selected Contact URI", contactData.toString());
		Cursor c =  getContentResolver().query(contactData, null, null, null, null);
		String LookupKey = null;
		// Only the first row of the picked contact is read. If there is none, LookupKey stays
		// null, no detail queries run, and Name remains null.
		if (c.moveToFirst()) {
			
			LookupKey = c.getString(c.getColumnIndex(android.provider.ContactsContract.Contacts.LOOKUP_KEY));
			Name = c.getString(c.getColumnIndex(android.provider.ContactsContract.Contacts.DISPLAY_NAME));
		}
		c.close();
		if(LookupKey != null){
			numbers = new ArrayList<String>();
	    	emails = new ArrayList<String>();
	    	
	    	// Phone rows are matched by the contact's lookup key rather than its row id, and their
	    	// numbers are added in cursor order.
	    	c = getContentResolver().query(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, android.provider.ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY +" = ?", new String[]{LookupKey}, null);
	    	while(c.moveToNext())
	    	{
	    		numbers.add(c.getString(c.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER)));
	    	}
	    	c.close();
	    	contactData = android.net.Uri.withAppendedPath(android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
	    			LookupKey);
	    	// Email rows are matched by the same lookup key, and the address is read from the DATA
	    	// column.
	    	c = getContentResolver().query(android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, android.provider.ContactsContract.CommonDataKinds.Email.LOOKUP_KEY +" = ?", new String[]{LookupKey}, null);
	    	while(c.moveToNext())
	    	{
	    		emails.add(c.getString(c.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Email.DATA)));
	    	}
	    	c.close();
		}
	}
}
