/*
 * Lists the saved favourite locations with how often each was used. Tapping one makes it
 * TaxiApplication's current location and opens TaxiRufenActivity; the long-press context menu
 * deletes it. The list adapter reads the store's favorits and favcounters directly and matches
 * each favourite to its Haeufigkeit by street, number and city joined together. After a deletion
 * the data is saved with storeAppData and setupList rebuilds the list.
 */
package com.elledor.tb116.activities;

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

import com.elledor.tb116.R;
import com.elledor.tb116.Store;
import com.elledor.tb116.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * FavoritenActivity. Zeigt die gespeicherten Favoriten an.
 */
public class FavoritenActivity extends Activity implements AdapterView.OnItemClickListener {

	private MyListAdapter mListAdapter;

	ListView favoritenLV;

	/**
	 * Loaded from the application in setupList and replaced by a new empty list when there are
	 * none, so it is not null after onCreate.
	 */
	List<Store.FavouriteLocation> favs;

	public static final String RESULT_LOCATION = "location";
	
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
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favoriten);
		setTheme(android.R.style.Theme_Black);

		mListAdapter = new MyListAdapter();
		setupList();
		// The context menu has one entry, Delete, and onContextItemSelected deletes on any item
		// chosen.
		registerForContextMenu(findViewById(R.id.favoriten_list));
	}

	/* Method to set up favourite menu. */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Hier wird das Contextmenu vorbereitet
		menu.add(0, 0, 0, R.string.Button_Delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// cmi.position is the row that was long-pressed.
		final AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		deleteEntry(cmi.position);
		return false;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores taps when favs is empty; position comes from the adapter, which shows the
		// store's favorits, and is used to index favs.
		if (position >= 0 && favs.size() > 0) {
			Store.FavouriteLocation loc = favs.get(position);
			// The chosen favourite goes to the next screen through a static field on
			// TaxiApplication, not an intent extra, and this screen then finishes.
			TaxiApplication.currentLocation=loc;
			
			TaxiApplication.getInstance(this);
			startActivity(new Intent(this, TaxiRufenActivity.class));
			finish();
		}
	}

	/* Init the list itself. */
	private void setupList() {
		favoritenLV = (ListView) findViewById(R.id.favoriten_list);
		favs = ((TaxiApplication)getApplication()).getFavouriteLocations();
		if (favs == null || favs.size() == 0) {
			favs = new ArrayList<Store.FavouriteLocation>();
		}
		final String[] favArray = new String[favs.size()];
		int i = 0;
		for (Store.FavouriteLocation fav : favs) {
			favArray[i] = makeEntry(fav);
			i++;
		}
		favoritenLV.setAdapter(mListAdapter);
		// The adapter shows the store's lists directly. getView finds the counter of each
		// favourite by its identifier, so the order of counterList does not matter.
		mListAdapter.lastResult=TaxiApplication.getInstance(this).getStore().favorits;
		mListAdapter.counterList=TaxiApplication.getInstance(this).getStore().favcounters;
		mListAdapter.notifyDataSetChanged();	
		favoritenLV.setOnItemClickListener(this);


		final TextView tv = (TextView) findViewById(R.id.favoriten_noFavs);
		// The "no favourites" text is visible only when favs is empty.
		if (favs.size() == 0) {
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.INVISIBLE);
		}
	}

	/* Delete an entry. */
	private void deleteEntry(int position) {
		// Positions past the end are ignored, but the data is still saved and the list rebuilt.
		if (favs.size() > position) {
			favs.remove(position);
		}
		((TaxiApplication)getApplication()).storeAppData();
		setupList();
		favoritenLV.invalidate();
	}

	/* Create human-readable information from the given favourite. */
	private String makeEntry(Store.FavouriteLocation fav) {
		// Example: name Home, city Berlin, street Main and number 5 give "Home\nBerlin, Main 5";
		// null or empty parts are skipped.
		String entry = "";
		if (fav.name != null && fav.name.length() > 0) {
			entry = fav.name + "\n";
		}
		if (fav.city != null && fav.city.length() > 0) {
			entry += fav.city;
		}
		if (fav.street != null && fav.street.length() > 0) {
			entry += ", " + fav.street;
		}
		if (fav.streetNumber != null && fav.streetNumber.length() > 0) {
			entry += " " + fav.streetNumber;
		}
		final Store myStore = TaxiApplication.getInstance(this).getStore();
		if ((myStore.favorits != null) && (myStore.favcounters != null)) {
			// Same key as in getView: street, number and city concatenated, such as "Main5Berlin".
			// A null part becomes the text null. Unlike getView, this appends every matching
			// counter.
			final String identifier = fav.street + fav.streetNumber + fav.city;
			List<Store.Haeufigkeit> fcts = myStore.favcounters;
			final int anzahlcounter = fcts.size();
			for (int j = 0; j < anzahlcounter; j++) {
				Store.Haeufigkeit fct = fcts.get(j);
				if (fct != null) {
					if (fct.identifier.equals(identifier)) {
						entry = entry + "\n(" + fct.counter + "mal gerufen)";
					}
				}
			}
		}
		return entry;
	}
	
	/** ListAdapters to display the search results in a list. */
	private class MyListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		public List<Store.FavouriteLocation> lastResult;
		public List<Store.Haeufigkeit> counterList;

		public int getCount() {
			// Counts the store's favorits, not favs.
			return lastResult != null ? lastResult.size() : 0;
		}

		public Object getItem(int position) {
			// Returns the position itself rather than the favourite.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem view;
			// Reuses a recycled row when one is given; the inflater is fetched once and kept.
			if (convertView == null) {
				if (mInflater == null) {
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);				
			} else {
				
				view = (TwoLineListItem) convertView;
			}
			final TextView line1 = view.getText1();
			final TextView line2 = view.getText2();
			
			final Store.FavouriteLocation loc=lastResult.get(position);
			// Null fields appear as the text null here, because Java string concatenation renders
			// null that way.
			String text = new String(loc.city + " " + loc.street + " " + loc.streetNumber);
			line1.setText(text);
			line1.setTextSize(16);
			
			int counter = 0;
			if (counterList != null) {
				// The first Haeufigkeit with a matching identifier wins; with no match or no
				// counter list, the row shows 0.
				final String identifier = loc.street + loc.streetNumber + loc.city;
				for (Store.Haeufigkeit ha : counterList) {
					if (ha != null && identifier.equals(ha.identifier)) {
						counter = ha.counter;
						break;
					}
				}
			}
			text= new String("("+counter+"mal genutzt)");
			line2.setText(text);			
						
			return view;
		}
	}
}
