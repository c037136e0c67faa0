/*
 * Resolves a contact URI passed as intent data into its display name and either its phone numbers
 * or its email addresses, chosen by the boolean isEmail extra, and returns the choice in the NAME
 * and SELECTED extras. onCreate calls loadContact first, which fills Name, numbers and emails from
 * the contacts provider. With exactly one entry the result is returned at once, and with none a
 * toast is shown and the activity closes. Otherwise setupFields builds a tappable row per entry,
 * and a click on a row returns that entry.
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

/**
 * Activity displays details of a selected Contact.
 * 
 */
public class PassionPickContactDetailsActivity extends IPhoneHeaderActivity {
    /** Extra name which carries back the real name of the selected Contact */
    public static final String NAME = "Name";
    /**
     * Extra name which carries back the phone number or email of the selected
     * Contact depending on which is being chosen
     */
    public static final String SELECTED = "Selected";
    /** Boolean to tell whether email is being picked or not. */
    private Boolean isEmail = false;

    /**
     * Display name read by loadContact; stays null if the contact URI returns no row, and is then
     * sent back as a null NAME.
     */
    private String Name;
    /**
     * Entries found for the contact; these stay empty when no lookup key is found, which onCreate
     * treats as nothing to pick.
     */
    private ArrayList<String> numbers = new ArrayList<String>();
    private ArrayList<String> emails = new ArrayList<String>();

    /**
     * Section containers for numbers and emails; only the section matching isEmail stays visible.
     */
    private View layoutNumbers;
    private View layoutEmails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isGlobalVariableExist()) {
            // Without a contact URI there is nothing to load, so the caller gets RESULT_CANCELED.
            if (getIntent().getData() == null) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                Bundle extras = getIntent().getExtras();

                if (extras != null) {
                    isEmail = extras.getBoolean("isEmail", false);
                }

                setContentView(R.layout.contact_details_layout);

                setTitle(R.string.Contact_text);

                loadContact(getIntent().getData());

                // Built before the count checks so the single-entry shortcut can return it
                // directly.
                Intent intent = new Intent();

                intent.putExtra(NAME, Name);

                if (isEmail) {
                    // With one email it is returned with no list shown; with two or more, control
                    // falls through to setupFields.
                    if (emails.size() == 1) {
                        intent.putExtra(SELECTED, emails.get(0));

                        setResult(RESULT_OK, intent);

                        finish();

                        return;
                    } else if (emails.size() == 0) {
                        // finish() without setResult leaves the result at the default
                        // RESULT_CANCELED.
                        showToast(getString(R.string.No_email_found_text));

                        finish();

                        return;
                    }
                } else {
                    if (numbers.size() == 1) {
                        intent.putExtra(SELECTED, numbers.get(0));

                        setResult(RESULT_OK, intent);

                        finish();

                        return;
                    } else if (numbers.size() == 0) {
                        showToast(getString(R.string.No_phone_number_found_text));

                        finish();

                        return;
                    }
                }

                setupFields();
            }
        }
    }

    private void setupFields() {
        layoutNumbers = findViewById(R.id.layoutNumbers);
        layoutEmails = findViewById(R.id.layoutEmails);

        // Show either the numbers or the emails, depending on what is picked
        if (!isEmail) {
            setup(layoutNumbers, numbers);

            layoutEmails.setVisibility(View.GONE);
        } else {
            setup(layoutEmails, emails);

            layoutNumbers.setVisibility(View.GONE);
        }
    }

    /**
     * Fills layoutItems1 inside the given section with one inflated row per item, hiding the whole
     * section when the list is empty.
     */
    private void setup(View layout, ArrayList<String> Items) {
        if (Items.size() == 0)
            layout.setVisibility(View.GONE);
        else {
            ViewGroup layoutItems = (ViewGroup) layout
                    .findViewById(R.id.layoutItems1);

            for (int i = 0; i < Items.size(); i++) {
                // Captured as final so each row's click listener returns its own item.
                final String item = Items.get(i);

                // get a new layout to populate
                View view = getLayoutInflater().inflate(
                        R.layout.contact_item_layout, layoutItems, false);
                TextView textContent = (TextView) view
                        .findViewById(R.id.textContent);

                textContent.setText(item);

                if (Items.size() == 0)
                    view.setBackgroundResource(R.drawable.iphone_content_middle);
                else {
                    // Backgrounds follow position so the rows read as one group: for three items,
                    // index 0 gets top, 1 middle and 2 bottom; a single item gets only top.
                    if (i == 0)
                        view.setBackgroundResource(R.drawable.iphone_content_top);
                    else if (i < Items.size() - 1)
                        view.setBackgroundResource(R.drawable.iphone_content_middle);
                    else
                        view.setBackgroundResource(R.drawable.iphone_content_bottom);

                    // A full-width, one-pixel-high separator goes before every row except the
                    // first, so n items get n-1 separators.
                    if (i != 0) {
                        View seperator = new View(this);

                        seperator
                                .setBackgroundResource(R.drawable.iphone_content_seperator);
                        seperator.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 1));

                        layoutItems.addView(seperator);
                    }
                }

                layoutItems.addView(view);

                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent();

                        intent.putExtra(NAME, Name);
                        intent.putExtra(SELECTED, item);

                        setResult(RESULT_OK, intent);

                        finish();
                    }
                });
            }
        }
    }

    /**
     * Reads the lookup key and display name of the given contact, then collects phone and email
     * data rows that share that lookup key.
     */
    private void loadContact(Uri contactData) {
        Log.v("Selected Contact URI", contactData.toString());

        String LookupKey = null;

        Cursor c = getContentResolver()
                .query(contactData, null, null, null, null);

        // Only the first row is read; with no row the lookup key stays null and both data queries
        // are skipped.
        if (c.moveToFirst()) {
            // Read the lookup key and name of the selected contact
            LookupKey = c
                    .getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

            Name = c.getString(c
                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        }

        c.close();

        if (LookupKey != null) {
            // Fresh lists, so entries from an earlier load are not carried over.
            numbers = new ArrayList<String>();
            emails = new ArrayList<String>();

            c = getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ?",
                            new String[] { LookupKey }, null);

            // Each matching phone row adds its NUMBER value; equal numbers on separate rows are
            // kept as separate entries.
            while (c.moveToNext()) {
                numbers.add(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            }

            c.close();

            // - 3 - Query for emails
            Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                    LookupKey);

            // Email rows are matched by the same lookup key, and their DATA column holds the
            // address.
            c = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null, ContactsContract.CommonDataKinds.Email.LOOKUP_KEY + " = ?", new String[] { LookupKey }, null);

            while (c.moveToNext()) {
                emails.add(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
            }

            // Each cursor is closed before the next query reuses the variable.
            c.close();
        }
    }
}
