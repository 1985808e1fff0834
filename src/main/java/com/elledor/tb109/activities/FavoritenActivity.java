/*
 * Lists saved favourite places. setupList takes favs from the application and feeds the adapter
 * the store's favorits and favcounters; each row shows the address and a use count, matched by a
 * street-number-city identifier. Tapping a row hands that place to TaxiRufenActivity through
 * TaxiApplication.currentLocation. The context menu's delete removes the entry from favs by
 * position, calls storeAppData and rebuilds the list.
 */
package com.elledor.tb109.activities;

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

import com.elledor.tb109.R;
import com.elledor.tb109.Store;
import com.elledor.tb109.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

public class FavoritenActivity extends Activity implements
		AdapterView.OnItemClickListener {

	ListView favoritenLV;
	/**
	 * Holds the favourites from the application, or a new empty list when there are none. Clicks
	 * and deletes index into it.
	 */
	List<Store.FavouriteLocation> favs;
	private MyListAdapter mListAdapter;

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
		registerForContextMenu((ListView) findViewById(R.id.favoriten_list));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Adds a single entry, so onContextItemSelected deletes without checking which item was
		// chosen.
		menu.add(0, 0, 0, R.string.Button_Delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		deleteEntry(cmi.position);
		// Returning false lets normal menu processing continue.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		// Taps on an empty list are ignored.
		if (position >= 0 && favs.size() > 0) {
			Store.FavouriteLocation loc = favs.get(position);
			// The chosen place is passed through the static TaxiApplication.currentLocation, not
			// through the intent. Finishing means Back from the call screen skips this list.
			TaxiApplication.currentLocation = loc;
			TaxiApplication.getInstance(this);
			Intent taxiRufen = new Intent(this, TaxiRufenActivity.class);
			startActivity(taxiRufen);
			finish();
		}
	}

	private void setupList() {
		favoritenLV = (ListView) findViewById(R.id.favoriten_list);

		favs = ((TaxiApplication) getApplication()).getFavouriteLocations();
		// A null or empty result becomes a fresh list, which is not the application's list.
		if (favs == null || favs.size() == 0) {
			favs = new ArrayList<Store.FavouriteLocation>();
		}
		String[] favArray = new String[favs.size()];
		int i = 0;
		for (Store.FavouriteLocation fav : favs) {
			favArray[i] = makeEntry(fav);
			i++;
		}

		favoritenLV.setAdapter(mListAdapter);
		// Rows and count come from the store's favorits and counters, read again on each setup,
		// rather than from favs.
		mListAdapter.lastResult = TaxiApplication.getInstance(this).getStore().favorits;
		mListAdapter.counterList = TaxiApplication.getInstance(this).getStore().favcounters;
		mListAdapter.notifyDataSetChanged();
		favoritenLV.setOnItemClickListener(this);

		TextView tv = (TextView) findViewById(R.id.favoriten_noFavs);
		// INVISIBLE hides the hint but keeps its layout space.
		if (favs.size() == 0) {
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.INVISIBLE);
		}
	}

	private void deleteEntry(int position) {
		// An out-of-range position removes nothing, but the data is still stored and the list
		// rebuilt.
		if (favs.size() > position) {
			favs.remove(position);
		}
		((TaxiApplication) getApplication()).storeAppData();
		setupList();
		favoritenLV.invalidate();
	}

	/**
	 * Example: name Home, city Berlin, street Ring, number 5 and a counter of 3 give
	 * "Home\nBerlin, Ring 5\n(3mal gerufen)". Each matching counter adds its own line.
	 */
	private String makeEntry(Store.FavouriteLocation fav) {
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
		Store myStore = TaxiApplication.getInstance(this).getStore();
		if (myStore.favorits != null && myStore.favcounters != null) {
			
			// The identifier joins street, number and city without separators, for example
			// Ring5Berlin; getView matches counters the same way.
			String identifier = fav.street + fav.streetNumber + fav.city;
			List<Store.Haeufigkeit> fcts = myStore.favcounters;
			int anzahlcounter = fcts.size();

			for (int j = 0; j != anzahlcounter; j++) {

				Store.Haeufigkeit fct = fcts.get(j);
				if(fct == null) {
					continue;
				}
				if (fct.identifier.equals(identifier)) {

					entry += "\n(" + fct.counter + "mal gerufen)";
					
				}
			}
		}
		
		return entry;

	}

	private class MyListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * Set by setupList; getCount treats null as an empty list.
		 */
		public List<Store.FavouriteLocation> lastResult;
		public List<Store.Haeufigkeit> counterList;

		public MyListAdapter() {
		}

		/**
		 * The number of items in the list is determined by the number of
		 * favourite locations.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return (lastResult != null) ? lastResult.size() : 0;
		}

		/**
		 * Since the data comes from a list, just returning the index is sufficent
		 * to get at the data. If we were using a more complex data structure, we
		 * would return whatever object represents one row in the list.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Use the list index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when one is given; the inflater is fetched on first use.
			TwoLineListItem view;
			if (convertView == null) {
				if (mInflater == null) {
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				view = (TwoLineListItem) mInflater.inflate(
						android.R.layout.simple_list_item_2, parent, false);
			} else {
				view = (TwoLineListItem) convertView;
			}

			TextView line1 = view.getText1();
			TextView line2 = view.getText2();
			Store.FavouriteLocation loc = lastResult.get(position);
			// The first line shows city, street and number separated by spaces.
			String text = new String(loc.city + " " + loc.street + " "
					+ loc.streetNumber);
			line1.setText(text);
			line1.setTextSize(16);
			
			// Counters are matched by the same identifier as in makeEntry, not by row index.
			// A favourite without a counter shows 0.
			String identifier = loc.street + loc.streetNumber + loc.city;
			int counter = 0;
			if (counterList != null) {
				for (Store.Haeufigkeit ha : counterList) {
					if (ha != null && identifier.equals(ha.identifier)) {
						counter = ha.counter;
						break;
					}
				}
			}

			text = new String("(" + counter + "mal genutzt)");
			line2.setText(text);

			return view;
		}
	}

};
