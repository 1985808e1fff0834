/*
 * Lists the saved favourite locations with how often each was used. A long press deletes one; a
 * tap makes the chosen favourite TaxiApplication's current location and opens TaxiRufenActivity.
 * Favourites come from the application, and counters come from the store's favcounters, matched to
 * a favourite by the string street + streetNumber + city. After a deletion the data is saved
 * through storeAppData and the whole list is rebuilt.
 */
package com.elledor.tb93.activities;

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

import com.elledor.tb93.R;
import com.elledor.tb93.Store;
import com.elledor.tb93.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

public class FavoritenActivity extends Activity  implements AdapterView.OnItemClickListener {
	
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
	
	ListView favoritenLV;

	List<Store.FavouriteLocation> favs;

	public static final String RESULT_LOCATION = "location";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.favoriten);

		setTheme(android.R.style.Theme_Black);
		
		mListAdapter = new MyListAdapter();
		
		setupList();

		registerForContextMenu((ListView)findViewById(R.id.favoriten_list));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,	ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add(0, 0, 0, R.string.Button_Delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only one context item exists, with id 0, so the handler deletes without checking which
		// item was chosen.
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		deleteEntry(cmi.position);

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Guards against a tap on an empty list; position indexes favs, the list loaded in
		// setupList.
		if (position < 0 || favs.size() <= 0)
			return;

		Store.FavouriteLocation loc = favs.get(position);

		// The choice is passed through a static field of TaxiApplication; the Intent itself
		// carries no extras.
		TaxiApplication.currentLocation = loc;
		
		TaxiApplication.getInstance(this);
		Intent intent = new Intent(this, TaxiRufenActivity.class);
		startActivity(intent);
		
		finish();
	}

	private void setupList() {
		
		favoritenLV = (ListView) findViewById(R.id.favoriten_list);

		favs = ((TaxiApplication) getApplication()).getFavouriteLocations();
		// A null or empty list is replaced by a fresh empty list, so the size checks below need no
		// null test.
		if (favs == null || favs.size() == 0)
			favs = new ArrayList<Store.FavouriteLocation>();

		String[] favArray = new String[favs.size()];
		int i = 0;
		for (Store.FavouriteLocation fav : favs) {
			favArray[i] = makeEntry(fav);
			++i;
		}
		
		favoritenLV.setAdapter(mListAdapter);
		// The adapter reads favorits and favcounters straight from the store. getView matches
		// each favourite to its counter by street, number and city.
		mListAdapter.lastResult = TaxiApplication.getInstance(this).getStore().favorits;
		mListAdapter.counterList = TaxiApplication.getInstance(this).getStore().favcounters;
		mListAdapter.notifyDataSetChanged();
		
		favoritenLV.setOnItemClickListener(this);

		TextView tv = (TextView) findViewById(R.id.favoriten_noFavs);
		// INVISIBLE rather than GONE keeps the notice's space in the layout when favourites exist.
		if (favs.size() == 0) {
			tv.setVisibility(View.VISIBLE);

		} else {
			tv.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The size check skips a stale position, but the store is saved and the list reloaded even
	 * when nothing was removed.
	 */
	private void deleteEntry(int position) {
		if (favs.size() > position) {
			favs.remove(position);
		}
		((TaxiApplication) getApplication()).storeAppData();
		setupList();
		favoritenLV.invalidate();
	}

	/**
	 * Builds an optional name on its own line, then "city, street number", skipping empty parts:
	 * name "Home", city "Bonn", street "Hauptstrasse", number "12" gives "Home\nBonn, Hauptstrasse
	 * 12". Every counter with a matching identifier adds another line.
	 */
	private String makeEntry(Store.FavouriteLocation fav) {

		String ret = "";
		
		if (fav.name != null && fav.name.length() > 0)
			ret = fav.name + "\n";

		if (fav.city != null && fav.city.length() > 0)
			ret += fav.city;

		if (fav.street != null && fav.street.length() > 0)
			ret += ", " + fav.street;

		if (fav.streetNumber != null && fav.streetNumber.length() > 0)
			ret += " " + fav.streetNumber;
		
		Store myStore = TaxiApplication.getInstance(this).getStore();
		
		if((myStore.favorits != null) && (myStore.favcounters != null)){
			// Null fields turn into the text "null" inside the key; street "Hauptstrasse", number
			// "" and city "Bonn" give "HauptstrasseBonn".
			String identifier = fav.street+fav.streetNumber+fav.city;
			List<com.elledor.tb93.Store.Haeufigkeit> fcts = myStore.favcounters;
			int anzahlcounter = fcts.size();
			int j = 0;
			for(j=0;j<anzahlcounter;j++){
				com.elledor.tb93.Store.Haeufigkeit fct = fcts.get(j);
				if(fct!=null)
					if(fct.identifier.equals(identifier))
						ret += "\n("+fct.counter+"mal gerufen)";
			}			
		}
		

		return ret;
	}

	private MyListAdapter mListAdapter;
	
	private class MyListAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;

		public List<Store.FavouriteLocation> lastResult;
		public List<com.elledor.tb93.Store.Haeufigkeit> counterList;

		@Override
		public int getCount() {
			// The row count follows the store's favorits list set in setupList, not favs.
			return (lastResult != null) ? lastResult.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the favourite.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem view = null;
			// Reuses convertView when the list supplies one; the inflater is created the first
			// time it is needed.
			if (convertView == null) {
				if (mInflater == null)
					mInflater = (LayoutInflater) FavoritenActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				view = (TwoLineListItem) mInflater.inflate(
						android.R.layout.simple_list_item_2, parent, false);
			} else {
				view = (TwoLineListItem) convertView;
			}

			TextView line1 = view.getText1();
			TextView line2 = view.getText2();

			final Store.FavouriteLocation loc = lastResult.get(position);

			String text;
			text = new String(loc.city+" "+loc.street+" "+loc.streetNumber);
			line1.setText(text);
			line1.setTextSize(16);
			
			// The counter is found by the same identifier that makeEntry uses.
			final String identifier = loc.street+loc.streetNumber+loc.city;
			com.elledor.tb93.Store.Haeufigkeit ha = null;
			if (counterList != null) {
				for (com.elledor.tb93.Store.Haeufigkeit fct : counterList) {
					// Stops at the first matching counter, whereas makeEntry appends every match.
					if (fct != null && identifier.equals(fct.identifier)) {
						ha = fct;
						break;
					}
				}
			}
			
			if (ha != null) {
				int counter = ha.counter;
				text = new String("("+counter+"mal genutzt)");
				line2.setText(text);
			} else {
				// Clearing the second line matters because a recycled row may still show a
				// previous favourite's count.
				line2.setText("");
			}

			return view;
		}

	}

}
