/*
 * Asks the user for a start and an end date and returns both to the caller as "MM/dd/yy" strings
 * under START_DATE and END_DATE. setupViews attaches a DateTextListener input filter to each box.
 * onActionClicked runs when Save is pressed: it checks both boxes for text, parses each with
 * DATE_FORMAT, and shows an alert at the first failing step.
 */
package zallenix.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import zallenix.android.R;
import zallenix.android.helpers.DateTextListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateRangeSelectorActivity extends IPhoneHeaderActivity {
	private EditText editStartingDate;
	private EditText editEndDate;
	public static final String START_DATE = "StartDate";
	public static final String END_DATE = "EndDate";
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    if(isGlobalVariableExist())
	    {
	    setContentView(R.layout.merchant_transaction_date_range);
        setTitle("Date Range");
        setActionText("Save");
        showActionButton();
        setupViews();
	    }
	}
	/**
	 * Shared by parsing and formatting, so the returned strings always take this pattern's form.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy");
	
	private void setupViews() {
		editStartingDate = (EditText) this.findViewById(R.id.editStartingDate);
		editEndDate = (EditText) this.findViewById(R.id.editEndDate);
        
		editStartingDate.setFilters(new InputFilter[]{new DateTextListener()});
        editEndDate.setFilters(new InputFilter[]{new DateTextListener()});
	}

	@Override
	protected void onActionClicked() {
		super.onActionClicked();
		Date startingDate = null;
		Date endingDate = null;
		// Checks run in order: start empty, end empty, start unparseable, end unparseable. Only
		// the first failure is shown.
		if(editStartingDate.getText().length() == 0)
		{
			showAlert("Please enter start date");
		}
		else if(editEndDate.getText().length() == 0)						{
			showAlert("Please enter end date");
		}
		else{
			try {
				// A parse failure is caught and leaves the date null, which the null check below
				// reports as an invalid date.
				startingDate = DATE_FORMAT.parse(editStartingDate.getText().toString());
			} catch (Exception ex) {
				// unparseable input leaves the date null
			}
			if(startingDate == null)
				showAlert("Start date is invalid");
			else{
				try {
					endingDate = DATE_FORMAT.parse(editEndDate.getText().toString());
				} catch (Exception ex) {
					// unparseable input leaves the date null
				}
				if(endingDate == null)
					showAlert("End date is invalid");
				else{
					Intent returnIntent = new Intent();
			    	// The parsed date is formatted again rather than returning the raw text, so an
			    	// entry such as "1/5/24" comes back as "01/05/24".
			    	returnIntent.putExtra(START_DATE, DATE_FORMAT.format(startingDate));
			    	returnIntent.putExtra(END_DATE, DATE_FORMAT.format(endingDate));
			    	setResult(RESULT_OK,returnIntent);
			    	finish();
				}
			}
		}
	}
	private void showAlert(String Message)
	{
		// The OK button does nothing itself; the dialog closes and the user stays on the screen to
		// correct the dates.
		new AlertDialog.Builder(this).setTitle("Date Range").setMessage(Message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
			    }
		}).create().show();
	}
}
