/*
 * Lists the saved favourite locations together with how often each one was used. Tapping a row
 * puts that location into the static TaxiApplication.currentLocation, then opens TaxiRufenActivity
 * and closes this screen. A long press opens a context menu whose delete entry removes the row,
 * saves the app data and rebuilds the list. The adapter reads the store's favorits and favcounters
 * lists directly and pairs them by position.
 */
package com.elledor.tb45.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.elledor.tb45.R;
import com.elledor.tb45.Store;
import com.elledor.tb45.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

public class FavoritenActivity extends Activity implements AdapterView.OnItemClickListener {

	public static final String RESULT_LOCATION = "location";

	private MyListAdapter mListAdapter;
	/**
	 * Shows row i from lastResult[i] and counterList[i], so both lists must line up by index.
	 */
	private class MyListAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;
		public List<Store.Haeufigkeit> counterList;
		public List<Store.FavouriteLocation> lastResult;
		
		@Override
		public int getCount() 
		{
			// With no list set yet, the list shows no rows.
			return lastResult != null ? lastResult.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position, not the location; callers get the location from favs or
			// lastResult.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when one is passed in, and otherwise inflates the
			// platform's two-line layout, creating the inflater lazily.
			TwoLineListItem view;
			if (convertView == null) 
			{
				if (mInflater == null) 
				{
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				// Clever hack to show two lines for a list item. 
				view = (TwoLineListItem)  mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);				
			} 
			else 
			{
				view = (TwoLineListItem) convertView;
			}
			TextView line1 = view.getText1();
			TextView line2 = view.getText2();

			final Store.FavouriteLocation loc = lastResult.get(position); 
			// For example, "Berlin Hauptstrasse 12"; a null field shows up as "null".
			final String text = new String(loc.city + " " + loc.street + " " + loc.streetNumber);								
			
			line1.setText(text);
			line1.setTextSize(16);
			
			// Requires counterList to have an entry at every position that lastResult has.
			Store.Haeufigkeit ha = counterList.get(position);
			final int counter = ha.counter;			
			final String text2 = new String("("+counter + "mal genutzt)");
			
			line2.setText(text2);
			
			
			return view;
		}
	}
	
	ListView favoritenLV;
	/**
	 * The application's favourites, or a new empty list when it has none.
	 */
	List<Store.FavouriteLocation> favs;
	
	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favoriten);
		setTheme(android.R.style.Theme_Black);
		
		mListAdapter = new MyListAdapter();
		
		setupList();

	    registerForContextMenu((ListView) findViewById(R.id.favoriten_list));		
	}	
		
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	  // Adds one item with id 0. onContextItemSelected does not check the id, so this item always
	  // means delete.
	  menu.add(0, 0, 0, R.string.Button_Delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	  // The position comes from the long-pressed row of the registered list.
	  deleteEntry(cmi.position);
	  return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(position>=0 && favs.size()>0)
		{	
				
			Store.FavouriteLocation loc = favs.get( position );
			// Hands the choice to the next screen through a static field, not through an intent
			// extra.
			TaxiApplication.currentLocation = loc;
			TaxiApplication.getInstance(this);
			
			
			startActivity(new Intent (this, TaxiRufenActivity.class));
			finish();
		}
	}
		
	private void setupList() {
		favoritenLV = (ListView) findViewById(R.id.favoriten_list);
		// When the application returns null or an empty list, a new empty list is used, so no
		// later removal can reach the store through it.
		favs = ((TaxiApplication) getApplication()).getFavouriteLocations();
		if (favs == null || favs.size() == 0) {
			favs = new ArrayList<Store.FavouriteLocation>();
		}

		String[] favArray = new String[favs.size()];
		int index = 0;
		for (Store.FavouriteLocation fav : favs) {
			favArray[index] = makeEntry( fav );
			index++;
		}
				
		favoritenLV.setAdapter(mListAdapter);
		// The adapter is given the store's own lists and not favs, so the rows show what the store
		// holds.
		mListAdapter.lastResult = TaxiApplication.getInstance(this).getStore().favorits;	
		mListAdapter.counterList = TaxiApplication.getInstance(this).getStore().favcounters;
		mListAdapter.notifyDataSetChanged();
		favoritenLV.setOnItemClickListener(this);
		TextView tv = (TextView) findViewById(R.id.favoriten_noFavs);
		// The "no favourites" notice is shown only when favs is empty.
		if( favs.size() == 0 )
			tv.setVisibility(View.VISIBLE);
		else
			tv.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Removes the entry only when the position is within favs, then saves the app data and
	 * rebuilds the list from the application in any case.
	 */
	private void deleteEntry(int position) {
		if( favs.size() > position )
			favs.remove(position);
		((TaxiApplication) getApplication()).storeAppData();
		setupList();

		favoritenLV.invalidate();
	}
	
	/**
	 * Example: name "Home", city "Berlin", street "Hauptstrasse", number "12" gives "Home\nBerlin,
	 * Hauptstrasse 12". A "(n mal gerufen)" line is then added for each counter whose identifier
	 * equals "Hauptstrasse12Berlin".
	 */
	private String makeEntry( Store.FavouriteLocation fav ) {
		String entry = "";
		if ( fav.name != null && fav.name.length() > 0 )
			entry = fav.name + "\n";
		if ( fav.city != null && fav.city.length() > 0 )
			entry += fav.city;
		if ( fav.street != null && fav.street.length() > 0 )
			entry += ", " + fav.street;
		if ( fav.streetNumber != null && fav.streetNumber.length() > 0 )
			entry += " " + fav.streetNumber;
		
		Store myStore = TaxiApplication.getInstance(this).getStore();
		if(myStore.favorits != null && myStore.favcounters != null)
		{	
			// Joins the raw fields with no separator, so a null field becomes "null" inside the
			// identifier.
			final String identifier = fav.street + fav.streetNumber + fav.city;
			final List<Store.Haeufigkeit> fcts = myStore.favcounters;
			for ( int j = 0, anzahlcounter = fcts.size(); j < anzahlcounter; j++ ) 
			{
				final Store.Haeufigkeit fct = fcts.get(j);
				// Each matching counter adds its own line, so duplicate identifiers produce
				// several counter lines.
				if(fct!=null && fct.identifier.equals(identifier))
				{
					final String counterstring = "\n("+ fct.counter + "mal gerufen)";
					entry += counterstring;				
				}		
			}//for
		}
		
		return entry;
	}
}
