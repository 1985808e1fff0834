/*
 * Lists the saved favourite pickup locations together with how often each was used. Tapping a row
 * hands that favourite to TaxiApplication through its static currentLocation field, opens
 * TaxiRufenActivity and closes this screen. A long press opens a context menu whose single entry
 * deletes the row, saves the application data and rebuilds the list. favs comes from the
 * application's getFavouriteLocations, while the adapter reads the store's favorits and
 * favcounters lists directly and pairs them by position.
 */
package com.elledor.tb16.activities;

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

import com.elledor.tb16.R;
import com.elledor.tb16.Store;
import com.elledor.tb16.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

public class FavoritenActivity extends Activity implements AdapterView.OnItemClickListener {
	public static final String RESULT_LOCATION = "location";
	
	//*********************************************************************************************
	//  Variable Daten (instanzabhаngig)
	//*********************************************************************************************
	ListView favoritenLV;
	/**
	 * The list that clicks and deletions index into; it is replaced by an empty list when the
	 * application has no favourites.
	 */
	List<Store.FavouriteLocation> favs;
    private MyListAdapter mListAdapter;

	
	//*********************************************************************************************
	//  LifeCycle Handling
	//*********************************************************************************************

	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed (this);
	}

	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused (this);
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	// Generic
    	super.onCreate(savedInstanceState);
    	
    	// Layout
        setContentView(R.layout.favoriten);
        setTheme(android.R.style.Theme_Black);
    	
    	// Logic
    	mListAdapter = new MyListAdapter();
    	
    	setupList();
    	// Must follow setupList, which is what assigns favoritenLV.
    	registerForContextMenu(favoritenLV);
    }
    
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
	    // The menu has only one item (id 0), so onContextItemSelected does not check which item
	    // was chosen.
	    menu.add(0, 0, 0, R.string.Button_Delete);
    }
    public boolean onContextItemSelected (MenuItem item)
    {
    	// The menu info gives the position of the long-pressed row, which is also the index into
    	// favs.
    	AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	deleteEntry (cmi.position);

    	return false;
    }
    
    
    //*********************************************************************************************
    //  Interface OnItemClickListener
    //*********************************************************************************************
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	    // The guard skips clicks when there are no favourites; the position comes from the list
	    // and so falls within it.
	    if (pos>=0 && favs.size()>0) {
	    	Store.FavouriteLocation loc = favs.get(pos);
	    	
	    	// The selection is handed over through a static field rather than an Intent extra.
	    	TaxiApplication.currentLocation = loc;
	    	TaxiApplication.getInstance(this);
	    	

	    	
	    	Intent taxirufenActivity = new Intent(this, TaxiRufenActivity.class);
	    	startActivity(taxirufenActivity);
	    	// Finishing means Back from the next screen skips this list.
	    	finish();
    	}
		
	}

    
    private void setupList() {
		favoritenLV = (ListView) findViewById(R.id.favoriten_list);
		
    	favs = ((TaxiApplication) this.getApplication()).getFavouriteLocations();
    	// A null or empty result becomes a new empty list, so the size checks that follow never
    	// see null.
    	if ((favs == null) || (favs.size()==0)) {
    		favs = new ArrayList<Store.FavouriteLocation>();
    	}
    	
    	String array[] = new String[favs.size()];
    	int    pos = 0;
    	
    	for (Store.FavouriteLocation fav : favs) {
    		array[pos++] = makeEntry (fav);
    	}

		favoritenLV.setAdapter(mListAdapter);
		// The adapter shows the store's lists rather than favs; notifyDataSetChanged then redraws
		// the rows from them.
		mListAdapter.lastResult = 
			TaxiApplication.getInstance(this).getStore().favorits;
		
		mListAdapter.counterList = TaxiApplication.getInstance(this).getStore().favcounters;
			
		mListAdapter.notifyDataSetChanged();
		
		favoritenLV.setOnItemClickListener(this);
		
    	TextView tv = (TextView) findViewById(R.id.favoriten_noFavs);
    	// The no-favourites notice is visible exactly when favs is empty.
    	if (favs.size()==0) {
    		tv.setVisibility(View.VISIBLE);
    	} else {
    		tv.setVisibility(View.INVISIBLE);
    	}
    }

    private void deleteEntry (int position)
    {
	    // Positions past the end are ignored, though the data is still saved and the list rebuilt.
	    if (favs.size()>position) {
	    	favs.remove(position);
    	}
	    
		((TaxiApplication) this.getApplication()).storeAppData();
    	
		setupList();
		favoritenLV.invalidate();
    }
    
    /**
     * Builds a display string such as "Home\nBerlin, Hauptstraße 12\n(3mal gerufen)", skipping
     * empty or null parts.
     */
    private String makeEntry (Store.FavouriteLocation fav)
    {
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
    	
    	
    	TaxiApplication myApplication = TaxiApplication.getInstance(this);
    	Store myStore = myApplication.getStore();
    	// Without either store list, the entry has no usage count.
    	if(myStore.favorits==null || myStore.favcounters==null)
    		return entry;
    	
    	// The counter key is street, number and city concatenated without separators, for example
    	// "Hauptstraße12Berlin"; a null part becomes "null" in the key.
    	String identifier = fav.street + fav.streetNumber + fav.city;
    	List<Store.Haeufigkeit> fcts = myStore.favcounters;
    	int anzahlcounter = fcts.size();
    	for (int j=0; j<anzahlcounter; j++) {
			Store.Haeufigkeit fct = fcts.get(j);
	    	// Every counter with a matching identifier adds its own line, so duplicates show
	    	// several counts.
	    	if (fct!=null && fct.identifier.equals(identifier)) {
	    		entry = entry + "\n("+fct.counter+"mal gerufen)";
	    	}
    	}    	
    	
    	return entry;
    }

    
    //*********************************************************************************************
    //  Inner Class: Favoriten-Adapter
    //*********************************************************************************************
	
    private class MyListAdapter extends BaseAdapter {
       	 private LayoutInflater mInflater;
       	 public List<Store.FavouriteLocation> lastResult;
       	 public List<Store.Haeufigkeit>  counterList;
       	  
       	 /**
       	  * With no list assigned the adapter reports zero rows.
       	  */
       	 public int getCount() {
       		if (lastResult != null) {
       			return lastResult.size();
       		} else {
       			return 0;
       		}
       	 }
       	 /**
       	  * Rows are identified only by their index.
       	  */
       	 public Object getItem(int position) { return position; }
       	 public long getItemId(int position) { return position; }
       	 
       	 public View getView(int position, View convertView, ViewGroup parent) {
       		 TwoLineListItem view;
       		 
       		 //  Create view
       		 if (convertView == null) {
       			 // The inflater is fetched once, on the first row that needs a new view; recycled
       			 // views are reused as they are.
       			 if (mInflater == null) {
       				 mInflater = (LayoutInflater) FavoritenActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       			 }
       			 view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
       		 } else {
       			 view = (TwoLineListItem) convertView;
       		 }
       		 
       		 TextView line1 = view.getText1();
       		 TextView line2 = view.getText2();
       		 
    		 Store.FavouriteLocation loc = lastResult.get(position);
    		 
    		 
    		 // Concatenation writes a null field as "null", for example "Berlin Hauptstraße null".
    		 String text = new String(loc.city + " " + loc.street + " " + loc.streetNumber);
    		 
    		 line1.setText(text);
    		 line1.setTextSize(16);
    		 
    		 
    		 // Takes the counter at the same index as the favourite, so counterList must be
    		 // non-null and hold at least getCount() entries, or get throws.
    		 Store.Haeufigkeit haeufigkeit = counterList.get(position);
    		 int counter = haeufigkeit.counter;
    		 
    		 String text2 = new String("("+counter+"mal genutzt)");
    		 line2.setText(text2);
      		 
       		return view;
       	 }
    }
}
