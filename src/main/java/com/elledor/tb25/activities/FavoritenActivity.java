/*
 * Lists saved favourite locations together with how often each was used. Tapping one puts it in
 * TaxiApplication.currentLocation and opens TaxiRufenActivity; the context menu deletes one.
 * setupList fills favs from getFavouriteLocations, while the adapter reads the store's favorits
 * and favcounters lists directly. deleteEntry removes from favs, saves the app data and calls
 * setupList again to rebuild the view.
 */
package com.elledor.tb25.activities;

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

import com.elledor.tb25.R;
import com.elledor.tb25.Store;
import com.elledor.tb25.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

public class FavoritenActivity extends Activity implements AdapterView.OnItemClickListener {
	
	public static final String RESULT_LOCATION = "location";

	ListView favoritenLV; 
	/**
	 * Never null after setupList, which replaces a null or empty result with a new empty list.
	 */
	List<Store.FavouriteLocation> favs;
	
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

		setupList();
		registerForContextMenu((ListView)findViewById(R.id.favoriten_list));
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, 0, 0, R.string.Button_Delete);
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Only one menu item exists, so any selection deletes the row the menu was opened on.
    	// Returning false lets normal menu processing continue.
    	AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	deleteEntry(cmi.position);
        return false;
    }

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position >= 0 && favs.size() > 0) {
			Store.FavouriteLocation loc = favs.get(position);
			// Sets the static field before starting TaxiRufenActivity. finish() keeps this screen
			// out of the back stack.
			TaxiApplication.currentLocation = loc;
			TaxiApplication.getInstance(FavoritenActivity.this);
			Intent in = new Intent(this, TaxiRufenActivity.class);
			startActivity(in);
			finish();
		}
	}
	
	private void setupList() {
		favoritenLV = ((ListView)findViewById(R.id.favoriten_list));
		favs = ((TaxiApplication)getApplication()).getFavouriteLocations();
		if ((favs == null) || (favs.size() == 0)) {
			favs = new ArrayList<Store.FavouriteLocation>();
		}
		String[] favArray = new String[favs.size()];
		int i = 0;
		for (Store.FavouriteLocation fav : favs) {
			favArray[i++] = makeEntry(fav);
		}
	
		favoritenLV.setAdapter(mListAdapter);		
		
		TaxiApplication myApplication = TaxiApplication
		.getInstance(FavoritenActivity.this);
		// The adapter is given the store's own lists, and notifyDataSetChanged makes the ListView
		// ask for rows again.
		mListAdapter.lastResult = myApplication.getStore().favorits;
		mListAdapter.counterList = myApplication.getStore().favcounters;
		mListAdapter.notifyDataSetChanged();
		favoritenLV.setOnItemClickListener(this);
		
		TextView tv = (TextView)findViewById(R.id.favoriten_noFavs);
		// INVISIBLE hides the notice but keeps its layout space.
		if (favs.size() == 0) 
			tv.setVisibility(View.VISIBLE);
		else
			tv.setVisibility(View.INVISIBLE);
	}

	private void deleteEntry(int position) {
		// A position outside favs removes nothing, but the data is still saved and the list
		// rebuilt.
		if (favs.size() > position)
			favs.remove(position);
		((TaxiApplication)this.getApplication()).storeAppData();

		setupList();
		favoritenLV.invalidate();
	}
	
	/**
	 * Example: name "Home", city "Berlin", street "Hauptstraße", number "12" and a matching
	 * counter of 3 give "Home\nBerlin, Hauptstraße 12\n(3mal gerufen)".
	 */
	private String makeEntry(Store.FavouriteLocation fav) {
		String entry = "";

		if (fav.name != null && fav.name.length() > 0)
			entry += fav.name + "\n";
		if (fav.city != null && fav.city.length() > 0)
			entry += fav.city;
		if (fav.street != null && fav.street.length() > 0)
			entry += ", " + fav.street;
		if (fav.streetNumber != null && fav.streetNumber.length() > 0)
			entry += " " + fav.streetNumber;

		Store myStore = TaxiApplication
		.getInstance(FavoritenActivity.this)
		.getStore();
	
		if (myStore.favorits != null && myStore.favcounters != null) {
			// Built the same way as Haeufigkeit.identifier. A null field adds the text "null", as
			// Java string concatenation does.
			String identifier = fav.street + fav.streetNumber + fav.city;
	
			List<Store.Haeufigkeit> fcts =  myStore.favcounters;
						
			int anzahlcounter = fcts.size();
			// Every counter whose identifier matches adds its own line, so duplicate counters give
			// several lines.
			for (int j=0; j<anzahlcounter; j++) {
				Store.Haeufigkeit fct = fcts.get(j);
				if (fct != null && fct.identifier.equals(identifier))
					entry += "\n(" + fct.counter	 +  "mal gerufen)";
			}
		}
	
		return entry;
	}
		
	private class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public List<Store.FavouriteLocation> lastResult; 
		public List<Store.Haeufigkeit> counterList;	
	
		@Override
		public int getCount() {
			// A null list shows no rows.
			return (lastResult != null) ? lastResult.size() : 0;
		}
		
		@Override
		public Object getItem(int position) {
			// Returns the position itself, boxed as an Integer, not the favourite.
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem view;
			// Reuses a recycled row when one is given. The inflater is looked up once, on the
			// first row that has to be inflated.
			if (convertView == null) {
				if (mInflater == null)
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			} else {
				view = (TwoLineListItem) convertView;
			}
			
			TextView line1 = view.getText1();
			TextView line2 = view.getText2();
			Store.FavouriteLocation loc = lastResult.get(position);
			// Null fields appear as "null" in the row text.
			String text = new String(loc.city + " " + loc.street + " " + loc.streetNumber);
			line1.setText(text);
			line1.setTextSize(16);
			// The counter is taken by the same index as the favourite, so row i shows
			// counterList's i-th entry.
			Store.Haeufigkeit ha = counterList.get(position);
			int counter = ha.counter;
			String text2 = new String("(" +  counter + "mal genutzt)");
			line2.setText(text2);
			
			return view;
				
		}
		
	}
	
}
