/*
 * Swaps an action bar tab's fragment into a container when the tab is selected and removes it when
 * the tab is unselected, recording each selection or reselection as user activity.
 */
package zallenix.android.ui.offers;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import zallenix.android.R;
import zallenix.android.base.AppSettings;

public class MyTabsListener implements ActionBar.TabListener
{
    Fragment    mFragment;
    Context     mContext;
    private final int mContainerId;
    
    public MyTabsListener(Fragment fragment, Context ctx)
    {
        // By default fragments go into R.id.show_offers_fragment_container.
        this(fragment, ctx, R.id.show_offers_fragment_container);
    }
    
    /**
     * For a screen whose fragments go into another container.
     */
    protected MyTabsListener(Fragment fragment, Context ctx, int containerId)
    {
        mFragment = fragment;
        mContext = ctx;
        mContainerId = containerId;
    }
    
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        // Replace drops whatever fragment the container held, so only the selected tab's fragment
        // stays.
        ft.replace(mContainerId, mFragment);
        AppSettings.setUserActivity(true);
    }
    
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        AppSettings.setUserActivity(true);
    }
    
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        // Removal is the only thing done here; unselecting does not count as user activity.
        ft.remove(mFragment);
    }
}
