/*
 * Lists the stored favourite locations with how often each was used, lets the user pick one as the
 * pickup point, and deletes entries from a long-press context menu. The adapter shows
 * Store.favorits and Store.favcounters directly and pairs them by index. For that reason
 * deleteEntry removes the same position from both lists, then saves through TaxiApplication and
 * rebuilds the list. Picking an entry puts it in TaxiApplication.currentLocation and opens
 * TaxiRufenActivity in place of this screen.
 */
package com.elledor.tb28.activities;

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

import com.elledor.tb28.R;
import com.elledor.tb28.Store;
import com.elledor.tb28.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

public class FavoritenActivity extends Activity 
	implements AdapterView.OnItemClickListener{
	
	public static final String RESULT_LOCATION = "location";
	ListView favoritenLV;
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
        // This is the only menu item, so onContextItemSelected deletes without checking which item
        // was chosen.
        menu.add(0, 0, 0, R.string.Button_Delete);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    	    
	    // The adapter position indexes favs and favcounters in the same way as the list rows.
	    deleteEntry(cmi.position);
	    
		return false;
	}
	
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Ignores clicks while the list is empty.
		if (position >= 0 && favs.size() > 0) {
			Store.FavouriteLocation loc = favs.get(position);
			// The chosen location is passed through the static field instead of an Intent extra.
			TaxiApplication.currentLocation = loc;
			TaxiApplication.getInstance(this);
			startActivity(new Intent(this, TaxiRufenActivity.class));			
			finish();
		}
	}
	
	private void setupList() {
		favoritenLV = (ListView)findViewById(R.id.favoriten_list);
		// A null or empty result is replaced by a new empty list, so favs is not null after this
		// point.
		favs = ((TaxiApplication)getApplication()).getFavouriteLocations();
		if (favs == null || favs.size() == 0) 
			favs = new ArrayList<Store.FavouriteLocation>();
		
		String[] favArray = new String[favs.size()];
		
		int i = 0;
		for (Store.FavouriteLocation fav : favs) {
			favArray[i] = makeEntry(fav);
			i++;
		}
		favoritenLV.setAdapter(mListAdapter);
		// Clicks and deletions index favs, while the adapter shows favorits and favcounters at the
		// same positions.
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
	       // An out-of-range position changes nothing, but the store is still saved and the list
	       // rebuilt. A counter is removed only when favcounters is long enough.
	       if (favs.size() > position) {
	            favs.remove(position);
	            List<Store.Haeufigkeit> fcts = TaxiApplication.getInstance(this).getStore().favcounters;
	            if (fcts != null && fcts.size() > position) fcts.remove(position);
	            
	           }
	      TaxiApplication myApplication = (TaxiApplication) this.getApplication();					
		  // Persists the change before the list is rebuilt from the stored data.
		  myApplication.storeAppData();
		  setupList();
		  favoritenLV.invalidate();
	}
	
	/**
	 * Builds text such as "Home\nBerlin, Hauptstrasse 5" and then appends the count of any
	 * Haeufigkeit whose identifier equals street + streetNumber + city, for example
	 * "Hauptstrasse5Berlin". A null part becomes the text null inside that key.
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
		
		Store myStore = TaxiApplication.getInstance(FavoritenActivity.this).getStore();


		if (myStore.favorits!=null && myStore.favcounters!=null) {
			String identifier = fav.street + fav.streetNumber + fav.city;
			List<Store.Haeufigkeit> fcts =
				myStore.favcounters;
			int anzahlcounter = fcts.size();
			for (int j=0; j<anzahlcounter; j++) {
				Store.Haeufigkeit fct = fcts.get(j);


					// Every matching counter appends its own line, so duplicate identifiers show
					// more than once.
					if (fct!=null && fct.identifier.equals(identifier)) {
					entry += "\n("+fct.counter+"mal gerufen)";
					}
				}
			
		}
		
		return entry;
	}
	
	private class MyListAdapter extends BaseAdapter {
		public List<Store.Haeufigkeit> counterList;
		private LayoutInflater mInflater;
		public  List<Store.FavouriteLocation> lastResult;
		
		public MyListAdapter() {
			super();
			
		}		
		
		public int getCount() {
			// The row count comes from favorits alone.
			return lastResult != null ? lastResult.size() : 0;
		}
	
		public Object getItem(int position) {
			return position;
		}
	
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem view;
			// Reuses the recycled row when the list passes one in; otherwise it inflates the
			// platform's two-line item.
			if (convertView == null) {
				if (mInflater == null) 
					mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
				// Creates a new view if necessary.
				view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);				
			} else {
				
				view = (TwoLineListItem) convertView;				
			}
			
					 
			TextView line1 = view.getText1();
			TextView line2 = view.getText2();
			
			Store.FavouriteLocation loc= lastResult.get(position);
			// String concatenation turns a null field into the text null.
			String text = new String(loc.city + " " + loc.street + " " + loc.streetNumber );
			line1.setText(text);
			line1.setTextSize(16);
			
			// Reads favcounters at the same index as favorits, so both lists must stay the same
			// length and order.
			Store.Haeufigkeit ha = counterList.get(position);
			int counter = ha.counter;
			String text2 = new String("("+counter+"mal genutzt)");
			line2.setText(text2);
			
			return view;
		}

	}		
}
