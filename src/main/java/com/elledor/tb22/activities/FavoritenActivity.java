/*
 * Lists the saved favourite locations and their usage counts. Tapping an entry makes it the
 * application's current location, opens the taxi-call screen and closes this one. A long press
 * offers a delete item that removes the entry, persists the app data and rebuilds the list. The
 * adapter draws its rows from the store's favourite and counter lists; the empty-list notice is
 * driven by favs from the application.
 */
package com.elledor.tb22.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.elledor.tb22.R;
import com.elledor.tb22.Store;
import com.elledor.tb22.Store.FavouriteLocation;
import com.elledor.tb22.Store.Haeufigkeit;
import com.elledor.tb22.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

public class FavoritenActivity extends Activity
	implements OnItemClickListener{

	public static final String RESULT_LOCATION = "location";
	ListView favoritenLV;
	List<FavouriteLocation> favs;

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
	    // Must exist before setupList, which attaches it to the list view.
	    mListAdapter = new MyListAdapter();

		setupList();
		
		registerForContextMenu ((ListView)(findViewById(R.id.favoriten_list)));
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The only menu item, so every selection in onContextItemSelected means delete.
		menu.add(0, 0, 0, R.string.Button_Delete);
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		AdapterContextMenuInfo cmi = (AdapterContextMenuInfo) item.getMenuInfo();

		// The context menu info gives the long-pressed row's position, which deleteEntry checks
		// against favs.
		deleteEntry(cmi.position);

		return false;
		
	}
	
	/**
	 * Handles clicks in items of this Activity's list
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Get model object of clicked item
		if (position >= 0 && favs.size() > 0) {
			
			FavouriteLocation loc = favs.get(position);
			
			// set "aktueller Standort"
			TaxiApplication.currentLocation = loc;
			
		    // Get a handle onto the Application instance.
		    TaxiApplication.getInstance(this);
		    
		    // establish Activity to go next
		    Intent intent = null;
		    intent = new Intent(this, TaxiRufenActivity.class);
			
		    // finally, launch the Activity ...
			startActivity(intent);
			
			// finish this
			finish();
		
		}
	}

	
	/**
	 * Rebuilds the list view state; deleteEntry calls it again after each removal.
	 */
	private void setupList() {
		
	    favoritenLV = (ListView) findViewById(R.id.favoriten_list);
	    
	    favs = ((TaxiApplication)getApplication()).getFavouriteLocations();
	    
	    // ensure a non null value
	    if (favs == null || favs.size() == 0) {
	    	
	    	favs = new ArrayList<FavouriteLocation>();
	    	
	    }
	    
	    // init list
	    String[] favArray = new String[favs.size()];
	    {
	    	int i = 0;
	    	for (FavouriteLocation fav : favs) {
	    		favArray[i] = makeEntry(fav);
	    		i++;
	    	}
	    }
	    
	    favoritenLV.setAdapter(mListAdapter);
	    // The rows come from the store's lists, not from favs; notifyDataSetChanged redraws them.
	    mListAdapter.lastResult = TaxiApplication.getInstance(this).getStore().favorits;
	    mListAdapter.counterList = TaxiApplication.getInstance(this).getStore().favcounters;
	    mListAdapter.notifyDataSetChanged();

	    favoritenLV.setOnItemClickListener(this);

	    TextView tv = (TextView) findViewById(R.id.favoriten_noFavs);
	    // The notice is visible only when there are no favourites.
	    if (favs.size() == 0)
	    	tv.setVisibility(TextView.VISIBLE);
	    else tv.setVisibility(TextView.INVISIBLE);
	    
	}

	/**
	 * Out-of-range positions remove nothing, but the data is still stored and the list rebuilt.
	 */
	private void deleteEntry (int pos) {
		
		if (favs.size() > pos)
			favs.remove(pos);
		((TaxiApplication)getApplication()).storeAppData();
		setupList();
		favoritenLV.invalidate();
		
	}
	
	private String makeEntry (FavouriteLocation fav) {
		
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
			String identifier = fav.street + fav.streetNumber + fav.city;
        	List<Haeufigkeit> fcts = myStore.favcounters;
        	int anzahlcounter = fcts.size();
        	for (int j=0; j< anzahlcounter; j++) {
        		Haeufigkeit fct = fcts.get(j);
        		if (fct != null && fct.identifier.equals(identifier))
        			entry = entry + "\n(" + fct.counter + "mal gerufen)"; 
        	}
		}
		
		return entry;
}

    
	private class MyListAdapter extends BaseAdapter {

		public List<Haeufigkeit> counterList;
        public List<FavouriteLocation> lastResult;
		private LayoutInflater mInflater;
        

		public int getCount() {
			// Reports zero rows until lastResult is set, so the list can be attached before its
			// data arrives.
			return lastResult != null ? lastResult.size() : 0;
		}
        public Object getItem(int position) {
            return position;
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	TwoLineListItem view;
            // Reuses a recycled row when available; the inflater is fetched only once, on first
            // need.
            if (convertView == null) {
                if (mInflater == null) {
                    mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                view = (TwoLineListItem) mInflater.inflate(
                	android.R.layout.simple_list_item_2, parent, false);
            } else
                view = (TwoLineListItem) convertView;
            
            TextView line1 = view.getText1();
            TextView line2 = view.getText2();

            FavouriteLocation loc = lastResult.get(position);
            String text = new String(loc.city + " " + loc.street + " " + loc.streetNumber);
            line1.setText(text);
            line1.setTextSize(16);
            
            int counter = 0;
            // Rows match counters by street, number and city joined without separators: street
            // "Ring", number "5", city "X" give "Ring5X". A null part joins as the text "null". If
            // several counters match, the last one wins; with none the count is 0.
            String identifier = loc.street + loc.streetNumber + loc.city;
            if (counterList != null)
                for (Haeufigkeit ha : counterList)
                    if (ha != null && identifier.equals(ha.identifier))
                        counter = ha.counter;
            text = new String("(" + counter + "mal genutzt)");
            line2.setText(text);
            
            return view;
        	
        }
        
	}
	
	private MyListAdapter mListAdapter;
	
}
