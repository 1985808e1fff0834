/*
 * Lists the saved favourite locations and lets the user pick one as the pickup point or delete one
 * through a context menu. Rows come from MyListAdapter, which reads the store's favorits and
 * favcounters lists directly. Picking a row puts the location in TaxiApplication.currentLocation,
 * opens TaxiRufenActivity and closes this screen. Deleting removes the entry from the list
 * getFavouriteLocations returned, saves the app data and rebuilds the list.
 */
package com.elledor.tb83.activities;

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

import com.elledor.tb83.R;
import com.elledor.tb83.Store;
import com.elledor.tb83.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Take a favorite as location to be picked up by a taxi.
 *
 */
public class FavoritenActivity extends Activity implements AdapterView.OnItemClickListener {

	public static final String RESULT_LOCATION = "location";

	List<Store.FavouriteLocation> favs;
	ListView favoritenLV;

	@Override
	public void onResume()
	{
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}

	@Override
	public void onPause()
	{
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
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(findViewById(R.id.favoriten_list));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu has a single Delete item, and onContextItemSelected treats any selection as a
		// delete.
		menu.add(0, 0, 0, R.string.Button_Delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Getting adapterContextMenuInfo
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// cmi.position is the row index, used directly as the index into favs.
		deleteEntry(cmi.position);
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes favs; clicks are ignored while favs is empty.
		if ((pos >= 0) && (favs.size() > 0)) {
			Store.FavouriteLocation loc = favs.get(pos);
			TaxiApplication.currentLocation = loc;
			TaxiApplication.getInstance(this);
			startActivity(new Intent(this, TaxiRufenActivity.class));
			finish();
		}
	}

	private void setupList() {
		favoritenLV = (ListView) findViewById(R.id.favoriten_list);

		// A null or empty list is replaced by a new empty list so the count and the no-favourites
		// label still work; that new list is not tied to the store.
		favs = ((TaxiApplication) getApplication()).getFavouriteLocations();
		if (favs == null || favs.size() == 0) {
			favs = new ArrayList<Store.FavouriteLocation>();
		}
		String[] favArray = new String[favs.size()];
		int i = 0;
		for (Store.FavouriteLocation fav : favs) {
			favArray[i] = makeEntry(fav);
			i++;
		}

		// set adapter
		favoritenLV.setAdapter(mListAdapter);
		// The adapter shows the store's own lists rather than favs; notifyDataSetChanged makes the
		// ListView redraw with them.
		mListAdapter.lastResult = TaxiApplication.getInstance(this).getStore().favorits;
		mListAdapter.counterList = TaxiApplication.getInstance(this).getStore().favcounters;
		mListAdapter.notifyDataSetChanged();

		favoritenLV.setOnItemClickListener(this);
		TextView tv = (TextView) findViewById(R.id.favoriten_noFavs);
		if (favs.size() == 0) {
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * A position past the end is ignored, but the data is saved and the list rebuilt either way.
	 */
	private void deleteEntry(int pos) {
		if (favs.size() > pos) {
			favs.remove(pos);
		}

		((TaxiApplication) this.getApplication()).storeAppData();
		setupList();
		favoritenLV.invalidate();
	}

	/**
	 * Builds a label from the name, city, street and number, adding each part only when it is
	 * non-empty, plus a count line for each counter with a matching identifier. Example: name
	 * "Home", city "Springfield", street "Elm Road", number "5", counter 3 gives
	 * "Home\nSpringfield, Elm Road 5\n(3mal gerufen)".
	 */
	private String makeEntry(Store.FavouriteLocation fav) {
		String entry = "";
		if (fav.name != null && fav.name.length() > 0) {
			entry = fav.name + "\n";
		}
		if (fav.city != null && fav.city.length() > 0) {
			entry = entry + fav.city;
		}
		if (fav.street != null && fav.street.length() > 0) {
			entry = entry + ", " + fav.street;
		}
		if (fav.streetNumber != null && fav.streetNumber.length() > 0) {
			entry = entry + " " + fav.streetNumber;
		}

		/* append the number of usages
		 * found in store.favcounters by identifier
		 * */
		Store myStore = TaxiApplication.getInstance(this).getStore();
		if (myStore.favorits != null && myStore.favcounters != null){
			// The parts are joined with no separator, and a null field becomes the text "null"; a
			// counter matches only if its identifier is built the same way.
			String identifier = fav.street + fav.streetNumber + fav.city;
			List<Store.Haeufigkeit> fcts = myStore.favcounters;
			int anzahlcounter = fcts.size();
			for (int j = 0; j < anzahlcounter; j++) {
				Store.Haeufigkeit fct = fcts.get(j);
				if ((fct != null) && (fct.identifier.equals(identifier))) {
					entry = entry + "\n(" + fct.counter + "mal gerufen)";
				}
			}
		}

		return entry;
	}

	private class MyListAdapter extends BaseAdapter {
		public List<Store.FavouriteLocation> lastResult;
		public List<Store.Haeufigkeit> counterList;
		private LayoutInflater mInflater;

		@Override
		public int getCount() {
			// With no list assigned yet, the ListView sees zero rows.
			return lastResult != null ? lastResult.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem view;
			// Reuses convertView when the ListView passes one; otherwise inflates the platform's
			// two-line item layout, creating the inflater on first use.
			if (convertView == null) {
				if (mInflater == null) {
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			} else {
				view = (TwoLineListItem) convertView;
			}

			// linie1
			TextView line1 = view.getText1();
			TextView line2 = view.getText2();
			// set text of list number 1
			Store.FavouriteLocation loc;
			loc = lastResult.get(position);
			String text = new String(loc.city + " "
					+ loc.street + " "
					+ loc.streetNumber);

			line1.setText(text);
			line1.setTextSize(16);

			// Counters are taken by row position, so row n shows the count stored at index n of
			// favcounters.
			Store.Haeufigkeit ha = counterList.get(position);
			int counter = ha.counter;
			// set text of list number 2
			String text2 = new String("(" + counter
					+ "mal genutzt)");
			line2.setText(text2);

			return view;
		}
	}

	private MyListAdapter mListAdapter;

}
