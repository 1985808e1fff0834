/*
 * Lists the saved favourite locations together with how often each was used, read from
 * TaxiApplication's store. Tapping a row makes that favourite TaxiApplication.currentLocation,
 * opens TaxiRufenActivity and closes this screen. A long press offers Delete, which removes the
 * entry, saves the app data and rebuilds the list through setupList. setupList ties the adapter to
 * the store's favorits and favcounters lists and shows a notice when there are no favourites.
 */
package com.elledor.tb24.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.elledor.tb24.R;
import com.elledor.tb24.Store;
import com.elledor.tb24.TaxiApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FavoritenActivity extends Activity implements AdapterView.OnItemClickListener {
	public static final String RESULT_LOCATION = "location";
	ListView favoritenLV;
	/**
	 * Favourites from the application; setupList puts an empty list here when the application has
	 * none, so favs is never null after it has run.
	 */
	List<Store.FavouriteLocation> favs;
	private MyListAdapter mListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favoriten);
		setTheme(android.R.style.Theme_Black);

		mListAdapter = new MyListAdapter();
		setupList();
		registerForContextMenu((ListView) this.findViewById(R.id.favoriten_list));
	}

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
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu has only one item, so onContextItemSelected does not check which item was
		// chosen.
		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.Button_Delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// cmi.position is the row that was long-pressed.
		deleteEntry(cmi.position);
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if ((position >= 0) && (favs.size() > 0)) {
			// The list shown is the store's favorits, so the row position is used as an index into
			// favs.
			Store.FavouriteLocation loc = favs.get(position);
			TaxiApplication.currentLocation = loc;
			TaxiApplication.getInstance(this);
			startActivity(new Intent(this, TaxiRufenActivity.class));
			finish();
		}

	}

	private void setupList() {
		favoritenLV = (ListView) findViewById(R.id.favoriten_list);
		favs = ((TaxiApplication) getApplication()).getFavouriteLocations();
		if ((favs == null) || (favs.size() == 0)) {
			favs = new ArrayList<Store.FavouriteLocation>();
		}

		String[] ar = new String[favs.size()];
		int i = 0;
		for (Iterator<Store.FavouriteLocation> iter = favs.iterator(); iter.hasNext();) {
			ar[i] = makeEntry(iter.next());
			i++;
		}

		favoritenLV.setAdapter(mListAdapter);
		// The adapter reads the store's lists directly, not favs. Rows come from favorits and
		// counters from favcounters at the same index.
		mListAdapter.lastResult = TaxiApplication.getInstance(this).getStore().favorits;
		mListAdapter.counterList = TaxiApplication.getInstance(this).getStore().favcounters;
		mListAdapter.notifyDataSetChanged();
		favoritenLV.setOnItemClickListener(this);
		TextView tv = (TextView) this.findViewById(R.id.favoriten_noFavs);
		if (favs.size() == 0) {
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.INVISIBLE);
		}
	}

	private void deleteEntry(int position) {
		// A position past the end is ignored, but the data is still saved and the list rebuilt.
		if (favs.size() > position) {
			favs.remove(position);
		}
		((TaxiApplication) getApplication()).storeAppData();
		setupList();
		favoritenLV.invalidate();
	}

	private String makeEntry(Store.FavouriteLocation fav) {
		String entry = ""; //$NON-NLS-1$

		// Example: name "Home", city "Berlin", street "Hauptstraße", number "12" and a matching
		// counter of 3 give "Home\nBerlin, Hauptstraße 12\n(3mal gerufen)".
		if ((fav.name != null) && (fav.name.length() > 0)) {
			entry = fav.name + "\n"; //$NON-NLS-1$
		}
		if ((fav.city != null) && (fav.city.length() > 0)) {
			entry = entry + fav.city;
		}
		if ((fav.street != null) && (fav.street.length() > 0)) {
			entry = entry + ", " + fav.street; //$NON-NLS-1$
		}
		if ((fav.streetNumber != null) && (fav.streetNumber.length() > 0)) {
			entry = entry + " " + fav.streetNumber; //$NON-NLS-1$
		}

		TaxiApplication app = TaxiApplication.getInstance(this);

		Store myStore = app.getStore();
		if ((myStore.favorits != null) && (myStore.favcounters != null)) {
			// The same key as a Haeufigkeit identifier, for example "Hauptstraße12Berlin"; a null
			// field is written into it as "null".
			String identifier = fav.street + fav.streetNumber + fav.city;
			int i = 0;
			Store.Haeufigkeit fct;
			int anzahlcounter = myStore.favcounters.size();
			List<Store.Haeufigkeit> fcts = myStore.favcounters;

			while (i < anzahlcounter) {
				fct = fcts.get(i);
				// Each counter whose identifier matches adds its own line, so duplicates add one
				// line each.
				if ((fct != null) && (fct.identifier.equals(identifier))) {
					entry = entry + "\n(" + fct.counter + "mal gerufen)";
				}
				i++;
			}
		}
		return entry;
	}

	private class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public List<Store.FavouriteLocation> lastResult;
		public List<Store.Haeufigkeit> counterList;

		/**
		 * Returns the number of favourite locations shown.
		 */
		public int getCount() {
			int erg = 0;

			if (lastResult != null) {
				erg = lastResult.size();
			}
			return erg;
		}

		/**
		 * @param position
		 *            position in the list
		 * @return the position itself
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * @param position
		 *            position in the list
		 * @return the position itself
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Return the View for this entry
		 * 
		 * @param position
		 *            position of the element
		 * @param convertView
		 *            existing view to reuse
		 * @param root
		 *            root View
		 * @return view to be displayed
		 */
		public View getView(int position, View convertView, ViewGroup root) {
			// A layout is inflated only when the list has no recycled row to reuse; the inflater
			// is fetched once and kept.
			if (convertView == null) {
				if (mInflater == null) {
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				TwoLineListItem customView = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, root, false);
				convertView = customView;
			}

			TwoLineListItem view = (TwoLineListItem) convertView;
			TextView line1 = view.getText1();
			TextView line2 = view.getText2();

			Store.FavouriteLocation tour = lastResult.get(position);

			// Fields are joined without null checks, so a missing street shows as "null".
			String text = new String(tour.city + " " + tour.street + " " + tour.streetNumber);
			line1.setText(text);
			line1.setTextSize(16);
			// The counter is taken from the same index as the favourite, so entry i of favcounters
			// is shown under favourite i.
			Store.Haeufigkeit ha = counterList.get(position);
			int counter = ha.counter;

			text = new String("(" + counter + "mal genutzt)");

			line2.setText(text);
			return convertView;
		}
	}

}
