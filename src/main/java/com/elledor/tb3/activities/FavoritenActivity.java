/*
 * Lists the saved favourite locations together with how often each was used. The adapter reads the
 * store's favorits and favcounters lists directly and pairs them by position. Tapping an entry
 * makes it the application's current location, opens TaxiRufenActivity and finishes this screen. A
 * long press offers a delete item that removes the entry, saves the application data and rebuilds
 * the list.
 */
package com.elledor.tb3.activities;

import android.app.Activity;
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

import com.elledor.tb3.R;
import com.elledor.tb3.Store;
import com.elledor.tb3.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

public class FavoritenActivity extends Activity implements AdapterView.OnItemClickListener {

	public static final String RESULT_LOCATION = "location";
	
	/**
	 * Favourites from the application, replaced by an empty list when absent; clicks and deletes
	 * index into this list.
	 */
	List<Store.FavouriteLocation> favs;
	ListView favoritenLV; 
	private MyListAdapter mListAdapter;

	
	@Override
	public void onResume(){
	  super.onResume();
	  TaxiApplication.handleTopActivityResumed(this);
	}
	
	@Override
	public void onPause(){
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
		
		// A long press on a list row opens the context menu built in onCreateContextMenu.
		registerForContextMenu(findViewById(R.id.favoriten_list)); 
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Delete is the only item, so any selection is handled as a delete.
		menu.add(0, 0, 0, R.string.Button_Delete);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// The position comes from the adapter's context info, that is, from the long-pressed row.
		deleteEntry(cmi.position);
		
		return false;
	}


	private void setupList() {
		favoritenLV = (ListView) findViewById(R.id.favoriten_list);
		
		favs = ((TaxiApplication) getApplication()).getFavouriteLocations();
		if ((favs == null) || (favs.size()==0)) {
			favs =new ArrayList<Store.FavouriteLocation>();
		}

		String[] favArray = new String[favs.size()];

		int i = 0;
		for (Store.FavouriteLocation fav :favs) {
			favArray[i] = makeEntry(fav);
			i++;
		}
		
		favoritenLV.setAdapter(mListAdapter);
		
	    // The adapter reads the store's own lists: getCount follows favorits, and getView takes
	    // each counter from favcounters at the same index.
	    mListAdapter.lastResult = TaxiApplication.getInstance(this).getStore().favorits ;
	    mListAdapter.counterList = TaxiApplication.getInstance(this).getStore().favcounters;
	    mListAdapter.notifyDataSetChanged();
			
		favoritenLV.setOnItemClickListener(this);
		
		
		//show noFavsText if no fav exists:
			TextView tv = (TextView) findViewById(R.id.favoriten_noFavs);
			
		    // The empty-list hint follows favs, which is never null at this point because of the
		    // replacement above.
		    if(favs.size() == 0) {
				tv.setVisibility(View.VISIBLE);
		    } else {
				tv.setVisibility(View.INVISIBLE);
		    }
		
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
		if (position >= 0) {
			if (favs.size() > 0) {
				Store.FavouriteLocation loc = favs.get(position);
			    
				// Hands the choice over through a static field on the application rather than
				// through an intent extra.
				TaxiApplication.currentLocation = loc;
 			    
	    		TaxiApplication.getInstance(this);
	    		startActivity( new Intent (this, TaxiRufenActivity.class));
	    		
	    		finish();
			}

		}

	}
	  	
	
	private void deleteEntry(int position) {
				
		// Out-of-range positions are ignored, but the data is still saved and the list rebuilt.
		if (favs.size() > position) {
			favs.remove(position);
		}
		
		((TaxiApplication) getApplication()).storeAppData();
		// Rebuilding reloads favs and resets the adapter, so the removed row disappears.
		setupList();
		favoritenLV.invalidate();
	}
	
	private String makeEntry(Store.FavouriteLocation fav) {
		
		String entry = "";
		 
		if (fav.name != null && fav.name.length() >0) {
			entry += fav.name + "\n";
		} 
		
		if (fav.city != null && fav.city.length() >0) {
			entry += fav.city;
		}
		
		if (fav.street != null && fav.street.length() >0) {
			entry += ", "+fav.street;
		}
		
		if (fav.streetNumber != null && fav.streetNumber.length() >0) {
			entry += " "+fav.streetNumber;
		} 
				
		Store myStore = TaxiApplication.getInstance(this).getStore();
		  
		//Counter:
		if (myStore.favorits != null && myStore.favcounters != null) {
			// Counters are matched by street, number and city joined without separators, e.g.
			// Hauptstraße + 12 + Berlin gives Hauptstraße12Berlin; every matching counter appends
			// a line.
			String identifier = fav.street + fav.streetNumber + fav.city;
			List<Store.Haeufigkeit> fcts = myStore.favcounters;
			int anzahlcounter = fcts.size();
			int j;
			for (j=0;j<anzahlcounter;j++) {
				Store.Haeufigkeit fct = fcts.get(j);
				if((fct != null) && (fct.identifier.equals(identifier))) {
					entry += "\n(" + fct.counter + "mal gerufen)";
				}
			}
		}
		return entry;

	  }
	
		
	private class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public List<Store.FavouriteLocation> lastResult;
		public List<Store.Haeufigkeit> counterList;
		
		public int getCount() {
			// A null favorits list shows as an empty list.
			return lastResult != null ? lastResult.size() : 0;
		}

		public Object getItem(int position) {
			// Returns the position, not the location; clicks look up the entry through favs
			// instead.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem view;

			// Reuses recycled rows when given one; the inflater is fetched only on first need.
			if (convertView == null) {
				if (mInflater == null) {
					mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				}
				view = (TwoLineListItem) mInflater.inflate(
						android.R.layout.simple_list_item_2, parent, false);

			} else {
				view = (TwoLineListItem) convertView;
			}

			TextView line1 = view.getText1();
			TextView line2 = view.getText2();
			
			
			
			Store.FavouriteLocation loc = lastResult.get(position);
			
			String text = new String(loc.city + " " + loc.street + " " + loc.streetNumber);
			line1.setText(text);
			line1.setTextSize(16);
			
			// Requires favcounters to hold an entry at each favourite's index, because the counter
			// and the favourite are paired by position only.
			Store.Haeufigkeit ha = counterList.get(position);
			
			int counter = ha.counter;
			String text2 = new String("(" + counter + "mal genutzt)");
			line2.setText(text2);

			return view;

		}
	}
	
}
