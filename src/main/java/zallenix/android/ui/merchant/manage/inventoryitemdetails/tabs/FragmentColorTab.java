/*
 * Lists the item colours from the InventoryItemColor string array in a ListFragment and attaches a
 * click listener to the list. Its touch handler passes true to AppSettings.setUserActivity without
 * consuming the event.
 */
package zallenix.android.ui.merchant.manage.inventoryitemdetails.tabs;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import zallenix.android.R;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;

public class FragmentColorTab extends ListFragment implements View.OnTouchListener, AdapterView.OnItemClickListener
{
	ListView mLv; 
	
	//
	// Methods
	//	
	public View onCreateView(final LayoutInflater aInflater, final ViewGroup aContainer, Bundle savedInstanceState) 
	{
		ZallenixDEBUG.log("FragmentColorTab::onCreateView()");
		// A custom ListFragment layout must contain a ListView with the id android.R.id.list for
		// setListAdapter and getListView to work.
		return aInflater.inflate(R.layout.fragment_inventory_item_color_tab, aContainer, false);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        ZallenixDEBUG.log("FragmentColorTab::onActivityCreated()");

        // This is done here rather than in onCreateView because getListView needs the fragment's
        // view already created. Each array entry becomes one simple_list_item_1 row.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.InventoryItemColor, 
        		android.R.layout.simple_list_item_1);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
    }
	
	//
	// Implementation of ListView.OnItemClickListener
	//
	@Override
	public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) 
	{
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) 
	{
		AppSettings.setUserActivity(true);
		return false;
	}

}
