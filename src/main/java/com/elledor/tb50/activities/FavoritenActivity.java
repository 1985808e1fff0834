/*
 * Lists the saved favourite locations with how often each was used. Tapping one stores it as
 * TaxiApplication.currentLocation and opens TaxiRufenActivity in place of this screen. A long
 * press opens a delete menu, which removes the entry, saves the app data and rebuilds the list.
 * The adapter shows the store's favorits and favcounters, matched by index.
 */
package com.elledor.tb50.activities;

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

import com.elledor.tb50.R;
import com.elledor.tb50.Store;
import com.elledor.tb50.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

public class FavoritenActivity extends Activity implements AdapterView.OnItemClickListener
{
	private MyListAdapter mListAdapter;
	/**
	 * List from TaxiApplication, used for taps, deletes and the "no favourites" notice; it is
	 * replaced by an empty list when missing.
	 */
	List<Store.FavouriteLocation> favs;
	ListView favoritenLV;
	public final static String RESULT_LOCATION = "location";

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
	public void onCreate(Bundle savedInstanceState)
	{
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
		// The menu has a single item, so onContextItemSelected deletes without checking which item
		// was chosen.
		menu.add(0, 0, 0, R.string.Button_Delete);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		deleteEntry(cmi.position);
		return false;
	}

	/*
	 * Makes the selected favourite the current location and continues with the taxi call screen
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Guards against negative positions and an empty list.
		if ( position >= 0 && favs.size() > 0)
		{
			Store.FavouriteLocation loc = favs.get(position);
			TaxiApplication.currentLocation = loc;
			TaxiApplication.getInstance(this);
			Intent intent = new Intent(FavoritenActivity.this, TaxiRufenActivity.class);

			startActivity(intent);
			// Finishing here means Back from the call screen does not return to this list.
			finish();			
		}

	}

	/**
	 * Row i is drawn from lastResult[i] and counterList[i], so counterList needs at least as many
	 * entries as lastResult, or getView throws.
	 */
	private class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public List<Store.Haeufigkeit> counterList;
		public List<Store.FavouriteLocation> lastResult;
		public int getCount() {
			// The row count comes from lastResult alone; null gives no rows.
			return lastResult != null ? lastResult.size() : 0;
		}

		public Object getItem(int position) {
			// Gives the position rather than the location.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem item;

			// Reuses the recycled row when one is passed in; otherwise the inflater is fetched
			// once and a two-line row is inflated.
			if (convertView == null) {
				if (mInflater == null) {
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				item = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			} else {
				item = (TwoLineListItem) convertView;
			}

			TextView txt1 = item.getText1();
			TextView txt2 = item.getText2();
			Store.FavouriteLocation loc = lastResult.get(position);
						
			// A null field is printed as "null" by the string concatenation.
			String text = new String(loc.city + " " + loc.street + " " + loc.streetNumber);
			txt1.setText(text);
			txt1.setTextSize(16);
			Store.Haeufigkeit ha = counterList.get(position);
			
			int counter = ha.counter;
			

			
			// For a counter of 3 this shows "(3mal genutzt)".
			String calls = new String("("+ Integer.toString(counter) + "mal genutzt)");
			txt2.setText(calls);

			return item;
		}
	}

	/**
	 * Also called after each delete to rebuild. The notice view is shown only when favs is empty,
	 * while the adapter is bound straight to the store's lists.
	 */
	private void setupList() {
		favoritenLV = (ListView) findViewById(R.id.favoriten_list);
		favs = ((TaxiApplication)getApplication()).getFavouriteLocations();
		if ( favs == null || favs.size() == 0)
			favs = new ArrayList<Store.FavouriteLocation>();
		String []favArray = new String[favs.size()];
		int i = 0;
		for ( Store.FavouriteLocation fav : favs)
			favArray[i++] = makeEntry(fav);
		favoritenLV.setAdapter(mListAdapter);

		mListAdapter.lastResult = TaxiApplication.getInstance(this).getStore().favorits;
		mListAdapter.counterList = TaxiApplication.getInstance(this).getStore().favcounters;
		mListAdapter.notifyDataSetChanged();

		favoritenLV.setOnItemClickListener(this);
		TextView tv = (TextView)findViewById(R.id.favoriten_noFavs);
		if ( favs.size() == 0) {
			tv.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE hides the notice but keeps its space in the layout.
			tv.setVisibility(View.INVISIBLE);
		}
	}

	private void deleteEntry(int position) {
		// Removes only when the position is in range; the data is saved and the list rebuilt
		// either way.
		if ( favs.size() > position) {
			favs.remove(position);
		}
		((TaxiApplication)getApplication()).storeAppData();
		setupList();
		favoritenLV.invalidate();
	}

	/**
	 * Builds "name\ncity, street number", leaving out null or empty parts. It then adds a "(Nmal
	 * gerufen)" line for every counter whose identifier matches the location.
	 */
	private String makeEntry(Store.FavouriteLocation fav) {
		String entry = "";
		if ( fav.name != null && fav.name.length() > 0)
			entry = fav.name + "\n";
		if ( fav.city != null && fav.city.length() > 0)
			entry += fav.city;
		if ( fav.street != null && fav.street.length() > 0)
			entry += ", " + fav.street;
		if ( fav.streetNumber != null && fav.streetNumber.length() > 0)
			entry += " " + fav.streetNumber;
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		Store myStore = myApplication.getStore();
		// Anzahl Calls
		if(myStore.favorits != null && myStore.favcounters != null)
		{
			// Joined without separators: "Hauptstraße", "12" and "Berlin" give
			// "Hauptstraße12Berlin". A null part is joined as "null".
			String identifier = fav.street + fav.streetNumber + fav.city;

			List<Store.Haeufigkeit> fcts = myStore.favcounters;
			int anzahlcounter = fcts.size();
			for(int j=0; j<anzahlcounter; j++) {
				Store.Haeufigkeit fct = fcts.get(j);
				// Null counter entries are skipped. Every match adds a line, so a duplicated
				// identifier shows more than one count.
				if(fct != null) {
					if(fct.identifier.equals(identifier)) {
						entry += "\n(" + fct.counter + "mal gerufen)";
					}
				}
			}

		}

		return entry;
	}

}
