/*
 * Lists the stored favourite pickup locations with how often each was used. Tapping an entry puts
 * it in the static TaxiApplication.currentLocation, opens TaxiRufenActivity and closes this
 * screen; a long press offers delete, which removes the entry, saves the app data with
 * storeAppData and rebuilds the list. setupList is where the adapter gets reloaded from the
 * Store's favorits and favcounters and where the empty-list notice is shown or hidden.
 */
package com.elledor.tb119.activities;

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

import com.elledor.tb119.R;
import com.elledor.tb119.Store;
import com.elledor.tb119.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

public class FavoritenActivity extends Activity implements AdapterView.OnItemClickListener {

	public static final String RESULT_LOCATION = "location";
	
	ListView favoritenLV;
	List<Store.FavouriteLocation> favs;
	private MyListAdapter mListAdapter;
	
	@Override
	public void onResume()	{
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}
	@Override
	public void onPause()	{
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favoriten);
		setTheme(android.R.style.Theme_Black);
		this.mListAdapter = new MyListAdapter();
		setupList();
		registerForContextMenu((ListView) findViewById(R.id.favoriten_list));
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, 0, 0, R.string.Button_Delete);
	}
	
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		// The menu has one item, so any selection deletes the row at the long-pressed position.
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		deleteEntry(cmi.position);
		return false;
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		// Ignores taps with a negative position or when there are no favourites.
		if (position < 0 || favs.size() <= 0)
			return;
		Store.FavouriteLocation loc = favs.get(position);
		TaxiApplication.currentLocation = loc;
		TaxiApplication.getInstance(this);
		Intent intent = new Intent(this, TaxiRufenActivity.class);
		this.startActivity(intent);
		finish();
	}
	
	private void setupList() {

		favoritenLV = (ListView) findViewById(R.id.favoriten_list);
		
		// A null or empty result is replaced by a new empty list, so the size checks below and in
		// the handlers can run.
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
		favoritenLV.setAdapter(mListAdapter);
		// The adapter reads the Store's lists directly rather than favs; its rows pair favourite i
		// with counter i by position.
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
	
	private void deleteEntry(int position) {
		// A position past the end skips the removal, but the data is still saved and the list
		// still rebuilt.
		if (favs.size() > position) {
			favs.remove(position);
		}
		((TaxiApplication) getApplication()).storeAppData();
		setupList();
		favoritenLV.invalidate();
	}
	
	private String makeEntry (Store.FavouriteLocation fav) {
		String entry = "";
		if (fav.name != null && fav.name.length() > 0)
			entry = fav.name + "\n";
		if (fav.city != null && fav.city.length() > 0)
			entry += fav.city;
		if (fav.street != null && fav.street.length() > 0)
			entry += ", " + fav.street;
		if (fav.streetNumber != null && fav.streetNumber.length() > 0)
			entry += " " + fav.streetNumber;
		Store myStore = TaxiApplication.getInstance(this).getStore();
		if (myStore.favorits != null && myStore.favcounters != null) {
			// Counters are matched by street, number and city joined without separators, e.g.
			// street Main St, number 5, city Springfield gives Main St5Springfield; a null field
			// joins as the text null.
			String identifier = fav.street + fav.streetNumber + fav.city;
			List<Store.Haeufigkeit> fcts =  myStore.favcounters;
			int anzahlcounter = fcts.size();
			for (int j=0; j < anzahlcounter; j++) {
				Store.Haeufigkeit fct = fcts.get(j);
				// Each matching counter adds its own line, so duplicate identifiers show more than
				// one count.
				if (fct != null && fct.identifier.equals(identifier))
					entry += "\n(" + fct.counter + "mal gerufen)";
			}
		}
		return entry;
	}
	
	
	private class MyListAdapter extends BaseAdapter
	{
		public List<Store.FavouriteLocation> lastResult;
		public List<Store.Haeufigkeit> counterList;
		
		private LayoutInflater mInflater;

		public int getCount()
		{
			// Shows no rows until setupList assigns lastResult.
			return lastResult!=null ? lastResult.size() : 0;
		}

		public Object getItem(int position)
		{
			// Returns the position, not the favourite; getView reads lastResult itself.
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			TwoLineListItem view;
			// Reuses a recycled row when the list passes one; the inflater is fetched only once,
			// for the first new row.
			if (convertView == null)
			{
				if (mInflater == null)
				{
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			else
			{
				view = (TwoLineListItem) convertView;
			}

			TextView result = view.getText1();
			TextView addressText = view.getText2();

			Store.FavouriteLocation loc = lastResult.get(position);
			String text = new String(loc.city +" " + loc.street + " " + loc.streetNumber);
			result.setText(text);
			result.setTextSize(16);
			// Requires counterList to hold an entry at every favourite's position, since the count
			// is taken by index here, not by identifier as in makeEntry.
			Store.Haeufigkeit ha = counterList.get(position);
			int counter = ha.counter;
			text = new String("(" + counter + "mal genutzt)");
			addressText.setText(text);

			return view;
		}
	}
}
