/*
 * Lists saved favourite locations with their call counts. Tapping one sets
 * TaxiApplication.currentLocation and opens TaxiRufenActivity, and a long press offers deletion.
 * setupList fetches favs from the application and binds the adapter to the store's favorits and
 * favcounters. deleteEntry removes a position from favs, asks the application to save, and
 * rebuilds the list. Counts are matched by the identifier street + streetNumber + city.
 */
package com.elledor.tb118.activities;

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

import com.elledor.tb118.R;
import com.elledor.tb118.Store;
import com.elledor.tb118.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

public class FavoritenActivity extends Activity implements AdapterView.OnItemClickListener {
	
	public static final String RESULT_LOCATION = "location";
	private MyListAdapter mListAdapter;
	
	/** The list of favourite locations */
	List<Store.FavouriteLocation> favs;
	/** The list view that shows all favourite locations as a list */
	ListView favoritenLV;

	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}
	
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
        
        registerForContextMenu((ListView)findViewById(R.id.favoriten_list));
    }
    
    /**
     * react on long click for favourite entry to delete it
     * 
     * @param menu
     * @param v
     * @param menuInfo
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Adds a single delete item, so onContextItemSelected does not check which item was
        // chosen.
        menu.add(0, 0, 0, R.string.Button_Delete);
    }
    
    public boolean onContextItemSelected(MenuItem item) {
         // position is the index of the long-pressed row.
         AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
         deleteEntry(cmi.position);
         // Returning false lets Android continue its normal menu processing.
         return false;
    }

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Guards against an empty list. The row index is applied to favs, while the rows
		// themselves are drawn from the store's favorits.
		if (position >= 0 && favs.size() > 0) {
			Store.FavouriteLocation loc = favs.get(position);
			// The chosen location goes into a static field that TaxiRufenActivity can read. This
			// activity then finishes so back does not return here.
			TaxiApplication.currentLocation = loc;
			TaxiApplication.getInstance(this);
			startActivity(new Intent(this, TaxiRufenActivity.class));
			finish();
		}
	}
    
    /************************************
     *  private methods
     ************************************/
    
    private void setupList() {
		favoritenLV = (ListView) findViewById(R.id.favoriten_list);
		
		// ask application for most recent favourite lists
		favs = ((TaxiApplication) getApplication()).getFavouriteLocations();
		// A null or empty result is replaced by a new empty list, so the size checks below and in
		// the click handler do not fail.
		if (favs == null || favs.size() == 0) {
			favs = new ArrayList<Store.FavouriteLocation>();
		}

		String[] favArray = new String[favs.size()];
		int i=0;
		for (Store.FavouriteLocation fav : favs) {
			favArray[i] = makeEntry(fav);
			i++;
		}
		favoritenLV.setAdapter(mListAdapter);
		// The adapter shows the store's favorits and favcounters lists, not favs.
		mListAdapter.lastResult = TaxiApplication.getInstance(this).getStore().favorits;
		mListAdapter.counterList = TaxiApplication.getInstance(this).getStore().favcounters;
		mListAdapter.notifyDataSetChanged();
		favoritenLV.setOnItemClickListener(this);
		
		// adapt to empty
		TextView tv = (TextView) findViewById(R.id.favoriten_noFavs);
		// The empty notice depends on favs. INVISIBLE hides it but keeps its layout space.
		if (favs.size() == 0) {
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.INVISIBLE);
		}		
	}

	/*
	 * delete a FavouriteLocation
	 */
    private void deleteEntry(int position) {
	    // An out-of-range position skips the removal, but the data is still saved and the list
	    // rebuilt.
	    if (favs.size() > position) {
	    	favs.remove(position);
	    }
	    ((TaxiApplication) getApplication()).storeAppData();
	    setupList();
	    favoritenLV.invalidate();		
	}
    
    /**
     * Example: name "Home", city "Berlin", street "Main St", number "12", counter 3 gives
     * "Home\nBerlin, Main St 12\n(3mal gerufen)". Empty or null parts are skipped in the text.
     */
    private String makeEntry(Store.FavouriteLocation fav) {
		String entry = "";
		if (fav.name!=null && fav.name.length()>0) {
			entry = fav.name + "\n";
		}
		if (fav.city!=null && fav.city.length()>0) {
			 entry += fav.city;
		}
		if (fav.street!=null && fav.street.length()>0) {
			 entry += ", " + fav.street;
		}
		if (fav.streetNumber!=null && fav.streetNumber.length()>0) {
			 entry += " " + fav.streetNumber;
		}
		// get counter
		Store myStore = TaxiApplication.getInstance(this).getStore();
		if(myStore.favorits!=null && myStore.favcounters!=null) {
			// Built by string concatenation, so a null part appears as "null", just as it does
			// when the adapter builds the same key.
			String identifier = fav.street+fav.streetNumber+fav.city;
			List<Store.Haeufigkeit> fcts = myStore.favcounters;
			for(int j=0, anzahlcounter = fcts.size();j<anzahlcounter;j++) {
				Store.Haeufigkeit fct = fcts.get(j);
				if(fct!=null) {
					// Each matching counter appends its own line, so duplicate identifiers add
					// several lines.
					if(fct.identifier.equals(identifier)) {
						entry += "\n(" + fct.counter + "mal gerufen)";
					}
				}
			}
		}
		
		return entry;
	}
    
    private class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        
        // The data sources:
        public List<Store.FavouriteLocation> lastResult;
        public List<Store.Haeufigkeit> counterList;
        
        @Override
        public int getCount() {
	        // A null source shows an empty list.
	        return lastResult != null ? lastResult.size() : 0;
	    }
	    
	    @Override
		public Object getItem(int position) {
			// Returns the position itself rather than the location.
			return position;
		}
	    
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	TwoLineListItem view; 
	        // Reuses a recycled row when Android offers one. Otherwise it inflates the two-line
	        // layout, creating the inflater once on first use.
	        if (convertView == null) {
                if (mInflater == null) {
        	       mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                }
               view  = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
	        } else {
	            view  = (TwoLineListItem) convertView;
	        }
	        
	        TextView line1 = view.getText1();
	        TextView line2 = view.getText2();
	        Store.FavouriteLocation loc = lastResult.get(position);
	        // Null parts print as "null", e.g. "Berlin Main St null".
	        String text = new String(loc.city + " " + loc.street + ' ' + loc.streetNumber);
	        line1.setText(text);
	        line1.setTextSize(16);
	        	  
	        // counterList is not aligned with lastResult, so the counter is looked up by its
	        // identifier (street + streetNumber + city), as in makeEntry.
	        String identifier = loc.street + loc.streetNumber + loc.city;
	        int counter = 0;
	        if (counterList != null) {
	        	// The last matching counter wins. With no match, or no list, 0 is shown.
	        	for (Store.Haeufigkeit ha : counterList) {
	        		if (ha != null && identifier.equals(ha.identifier)) {
	        			counter = ha.counter;
	        		}
	        	}
	        }
	        text = new String("(" + counter + "mal genutzt)");
	        line2.setText(text);
	      
	        return view;
	    }
    }    	
}
