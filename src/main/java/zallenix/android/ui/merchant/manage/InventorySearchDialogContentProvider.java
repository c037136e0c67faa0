/*
 * Serves search-suggestion rows for the merchant inventory search dialog from the in-memory data
 * cache. Callers first call update() with a selection string, which connects the cache and picks
 * either the search-item list or the full inventory list. A later suggestion query then
 * substring-matches the typed text against the chosen list and returns the hits as a MatrixCursor.
 * Item and single-id URIs are recognised by the matcher, but query() builds no cursor for them and
 * returns null.
 */
package zallenix.android.ui.merchant.manage;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;

public class InventorySearchDialogContentProvider extends ContentProvider {

	/**
	 * Set lazily by update(); it stays null until then, so a suggestion query that runs before any
	 * update() call has no cache to read.
	 */
	DataCacheEngine mDataCache = null;
	
	// CONSTANTS
	private final static int SUGGESTIONS_ITEM = 1;
	private final static int SEARCH_ITEM = 2;
	private final static int GET_ITEM = 3;
	public final static String AUTHORITY = "zallenix.android.ui.merchant.manage.InventorySearchDialogContentProvider";
	public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
	UriMatcher mUriMatcher = buildUriMatcher();
	/**
	 * Chooses which cache list getSuggestions scans; update() resets it on every call.
	 */
	boolean mUseSearchItems = false;
	
	
	// Build the UriMatcher to direct incoming URI to the correct method
	private UriMatcher buildUriMatcher() 
	{
		UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
		
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SUGGESTIONS_ITEM);
		matcher.addURI(AUTHORITY, "items", SEARCH_ITEM);
		matcher.addURI(AUTHORITY, "items/#", GET_ITEM);
		
		return matcher;
	}

	
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		ZallenixDEBUG.log("---- InventorySearchDialogContentProvider::query():");
		
		Cursor aCursor = null;
		
		String aSelectionArgs = "default";
		
		int l ;
		switch (mUriMatcher.match(uri)) {
		
		case SUGGESTIONS_ITEM:
			ZallenixDEBUG.log("---> SUGGESTIONS FOR:");
			// The typed text arrives as the first selection argument, so this branch needs
			// selectionArgs with at least one element.
			l = selectionArgs.length;
			ZallenixDEBUG.log("-- size= " + Integer.toString(l) + " ,selectionArgs[0]= " + selectionArgs[0]);
			// case of SUGGESTIONS_ITEM - "search_suggest_query"
			aSelectionArgs = selectionArgs[0];
			aCursor = getSuggestions(aSelectionArgs);
			break;
		case SEARCH_ITEM:
			ZallenixDEBUG.log("---> DONE BTN--> SEARCH_ITEM = WHOLE WORD");
			l = selectionArgs.length;
			ZallenixDEBUG.log("-- size= " + Integer.toString(l) + " ,selectionArgs[0]= " + selectionArgs[0]);
			break;
		case GET_ITEM:
			ZallenixDEBUG.log("---> GET_ITEM");
			String id = uri.getLastPathSegment();
			ZallenixDEBUG.log("-- id: " + id);
			break;
		
		};
		
		return aCursor;
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}


	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException();
	}


	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}


	@Override
	public int update(Uri uri, ContentValues values, String aSelection, String[] selectionArgs) {
		// Connect to our dataCache instance
		if (mDataCache == null)
			{mDataCache = DataCacheEngine.connect();}
		
		mUseSearchItems = false;
		// Only "search", in any letter case, sets the flag; any other value leaves it false. A
		// null selection would throw here. The return value is 10 whatever the input.
		if (aSelection.equalsIgnoreCase("search"))
		{
			// Inventory search scenario
			
			// Set this flag True, when we want to show only inventory items
			// (not all, cart, favorites, history)
			mUseSearchItems = true;
		}
		
		return 10;
	}


	// Custom access methods
	private Cursor getSuggestions(String aSelectionArgs) {
	
		// Columns of the suggestion cursor
		MatrixCursor cursor = new MatrixCursor(new String[] {
				"_id",
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
		});
		
		if (mUseSearchItems)
		{
			// Inventory search items
			for ( int i=0; i < mDataCache.merchantInventorymSearchItems.size(); i++ ) 
			{
				// String.contains is a case-sensitive substring test. For the text "app" and the
				// items "Apple" and "Grapple", only "Grapple" at index 1 gives a row.
				if ( mDataCache.merchantInventorymSearchItems.get(i).item.contains(aSelectionArgs) )
				{
					// Both the row _id and the intent data id are the item's index in the list.
					// The id is only valid while that list keeps its order.
					cursor.addRow( new String[] {
							Integer.toString(i), 
							mDataCache.merchantInventorymSearchItems.get(i).item,
							Integer.toString(i)
					});
				}
			}
		}
		else
		{
			// All inventory items
			for ( int i=0; i < mDataCache.merchantInventoryItems.size(); i++ ) 
			{
				if ( mDataCache.merchantInventoryItems.get(i).item.contains(aSelectionArgs) )
				{
					cursor.addRow( new String[] {
							Integer.toString(i), 
							mDataCache.merchantInventoryItems.get(i).item,
							Integer.toString(i)
					});
				}
			}
			
		}
		
		
	    return cursor;
	}
	
	
}
