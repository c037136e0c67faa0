/*
 * Empty list screen that adds nothing to ListActivity.
 */
package zallenix.android.ui;

import android.app.ListActivity;

public class AddPassion extends ListActivity
{
}
