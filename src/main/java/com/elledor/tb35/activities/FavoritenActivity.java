package com.elledor.tb35.activities;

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

import com.elledor.tb35.R;
import com.elledor.tb35.Store;
import com.elledor.tb35.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists saved favourites with their call counts. Tapping one makes it the current location and
 * opens TaxiRufenActivity; a long press offers delete.
 */
public class FavoritenActivity extends Activity implements AdapterView.OnItemClickListener {

	public static final String RESULT_LOCATION = "location";

	List<Store.FavouriteLocation> favs;
	ListView favoritenLV;
	private MyListAdapter mListAdapter;

	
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
		
		// Hochladen der Liste:
		setupList();

		// Context-Menu-Setting:
		ListView listView = (ListView) findViewById(R.id.favoriten_list);
		registerForContextMenu(listView);
	}

	
	/**
	 * Invoked when the context menu for this window is requested. Subclasses
	 * should always call through to the superclass implementation. 
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, 0, 0, R.string.Button_Delete);
	}

	
	/**
	 * This hook is called whenever an item in a context menu is selected. 
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Aktion:
		deleteEntry(info.position);
		return false;
	}

	
	/**
	 * Nach der Auswahl eines Favoriten wird dieser als aktueller Ort gesetzt
	 * und der Taxi-Rufen-Screen gestartet.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Ignores taps while the list is empty.
		if (position >= 0 && favs.size() > 0) {
			Store.FavouriteLocation loc = favs.get(position);

			// Set before TaxiRufenActivity is started and this screen finishes.
			TaxiApplication.currentLocation = loc;
			TaxiApplication.getInstance(this);
			startActivity(new Intent(this, TaxiRufenActivity.class));
			finish();
		}
	}

	//
	// Favoriten in Liste anzeigen:
	//
	private void setupList() {

		favoritenLV = (ListView) findViewById(R.id.favoriten_list);

		favs = ((TaxiApplication) this.getApplication()).getFavouriteLocations();

		// Replaces null with an empty list, so the size checks below and in onItemClick and
		// deleteEntry never meet null.
		if (favs == null || favs.size() == 0) {
			favs = new ArrayList<Store.FavouriteLocation>();
		}

		// Create the array of Items
		String[] favArray = new String[favs.size()];
		int i = 0;
		for (Store.FavouriteLocation fav : favs) {
			favArray[i] = makeEntry(fav);
			i++;
		}

		// Liste wird zusammen mit der Haeufigkeit dargestellt
		favoritenLV.setAdapter(mListAdapter);
		// The adapter shows the store's lists directly, not favArray.
		mListAdapter.lastResult = TaxiApplication.getInstance(this).getStore().favorits;
		mListAdapter.counterList = TaxiApplication.getInstance(this).getStore().favcounters;
		mListAdapter.notifyDataSetChanged();

		// Inform the ListView which listener to call when an item in
		// the ListView has been selected.
		favoritenLV.setOnItemClickListener(this);

		// Wenn keine Favoriten vorhanden sind, wird der Nutzer darauf
		// hingewiesen:
		TextView tv = (TextView) findViewById(R.id.favoriten_noFavs);
		if (favs.size() == 0) {
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.INVISIBLE);
		}
	}

	private void deleteEntry(int position) {
		// Out-of-range positions are ignored, but the store is still saved and the list rebuilt.
		if (favs.size() > position) {
			favs.remove(position);
		}
		((TaxiApplication) this.getApplication()).storeAppData();

		setupList();
		favoritenLV.invalidate();
	}

	/**
	 * Erzeugt aus einer Location einen Eintrag fuer die ListView.
	 * 
	 * @param fav
	 *            Favorit, der in ListView aufgenommen werden soll
	 * @return Eintrag als String
	 */
	private String makeEntry(Store.FavouriteLocation fav) {

		String entry = "";

		// E.g. name "Zu Hause", city "Ulm", street "Hauptstr", number "12" gives "Zu Hause\nUlm,
		// Hauptstr 12". Null or empty parts are left out.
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
			int j = 0;
			// Counters are matched by street, number and city joined without separators, e.g.
			// "Hauptstr12Ulm"; a null part is joined as "null".
			String identifier = fav.street + fav.streetNumber + fav.city;

			List<Store.Haeufigkeit> fcts = myStore.favcounters;

			int anzahlcounter = fcts.size();
			Store.Haeufigkeit fct;
			for (j = 0; j < anzahlcounter; j++) {
				fct = fcts.get(j);
				// Null entries are skipped, and every matching counter appends its own line.
				if (fct != null) {
					if (fct.identifier.equals(identifier)) {
						entry += "\n(" + fct.counter + "mal gerufen)";
					}
				}
			}
		}
		return entry;
	}

	// BaseAdapter -Implementierung
	private class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public int getCount() {
			// The row count follows lastResult only.
			return (lastResult != null) ? lastResult.size() : 0;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			TwoLineListItem view;

			// Create the one and only inflater
			if (convertView == null) {
				if (mInflater == null) {
					mInflater = (LayoutInflater) FavoritenActivity.this
							.getSystemService(
									LAYOUT_INFLATER_SERVICE);
				}
				// Create a convertView
				view = (TwoLineListItem) mInflater
						.inflate(
								android.R.layout.simple_list_item_2, parent,
								false);
			} else {
				// Use the old one
				view = (TwoLineListItem) convertView;
			}

			// Get access to the two TextViews
			TextView line1 = view.getText1();
			TextView line2 = view.getText2();
			
			Store.FavouriteLocation loc = lastResult
					.get(position);
			String text = new String(loc.city + " " + loc.street + " "
					+ loc.streetNumber);
			line1.setText(text);
			line1.setTextSize(16);
			// The counter is matched by identifier, as in makeEntry; none found shows 0.
			String identifier = loc.street + loc.streetNumber + loc.city;
			int counter = 0;
			for (Store.Haeufigkeit ha : counterList) {
				if (ha != null && identifier.equals(ha.identifier)) {
					counter = ha.counter;
					break;
				}
			}
			text = new String("(" + counter + "mal genutzt)");
			line2.setText(text);
			return view;
		}

		public List<Store.FavouriteLocation> lastResult;
		public List<Store.Haeufigkeit> counterList;

	}
}
