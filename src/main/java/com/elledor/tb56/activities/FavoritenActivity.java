/*
 * Lists the saved favourite locations and lets the user pick one to call a taxi to, or delete one.
 * setupList reads the favourites from the application and binds an adapter that takes its rows and
 * usage counters directly from the store's favorits and favcounters lists; a notice is shown when
 * there are no favourites. Tapping a row puts that location into TaxiApplication.currentLocation,
 * starts TaxiRufenActivity and closes this screen. A long press opens a one-item context menu
 * whose Delete removes the entry, saves the app data and rebuilds the list.
 */
package com.elledor.tb56.activities;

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

import com.elledor.tb56.R;
import com.elledor.tb56.Store;
import com.elledor.tb56.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Activity FavoritenActivity
 * 
 */
public class FavoritenActivity extends Activity implements AdapterView.OnItemClickListener {
	public static final String RESULT_LOCATION = "location";
	/**
	 * Taken from the application, or a new empty list when there is none; deleteEntry removes rows
	 * from it and onItemClick indexes into it.
	 */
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
	    
		// build the listview including all its strings
		this.setupList();
	    
		registerForContextMenu((ListView) this.findViewById(R.id.favoriten_list));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,	ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu has one item with id 0, so onContextItemSelected treats any selection as
		// Delete.
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.Button_Delete);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position of the long-pressed row is the index passed to deleteEntry.
		AdapterView.AdapterContextMenuInfo cmi=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		deleteEntry(cmi.position);
		return false;
	}
	

	@Override
	public void onItemClick(AdapterView<?> av, View v, int i, long id) {
		if (i < 0)
			return;

		// The row index i is used directly as an index into favs.
		if (favs.size() > 0) {
			Store.FavouriteLocation loc = favs.get(i);

			// The chosen favourite is handed over through this static field rather than through
			// the intent.
			TaxiApplication.currentLocation=loc;
			TaxiApplication.getInstance(this);
			
			// Close current Activity
			this.startActivity(new Intent(this,TaxiRufenActivity.class));
			finish();
		}
	}
	
	private void setupList() {
		favoritenLV = (ListView) findViewById(R.id.favoriten_list);
		
		// Set a new List
		favs = ((TaxiApplication) getApplication()).getFavouriteLocations();
		// From here on favs is never null, so the size checks below are always valid.
		if (favs==null || favs.size()==0) {
			// Use an empty list if there are no favourites
			favs=new ArrayList<Store.FavouriteLocation>();
		}
		
		String[] favArray=new String[favs.size()];
		int i=0;
		for (Store.FavouriteLocation fav:favs) {
			favArray[i++]=makeEntry(fav);
		}
		
		favoritenLV.setAdapter(mListAdapter);
		// The adapter reads the store's lists directly rather than favs; notifyDataSetChanged
		// makes the ListView ask for count and rows again.
		mListAdapter.lastResult =
				TaxiApplication.getInstance(this).getStore().favorits;		
		mListAdapter.counterList =
				TaxiApplication.getInstance(this).getStore().favcounters;
		mListAdapter.notifyDataSetChanged();
		 
		favoritenLV.setOnItemClickListener(this);
		
		// Show a message if the favourites list is empty
		TextView tv=(TextView)findViewById(R.id.favoriten_noFavs);
		// INVISIBLE hides the notice but keeps its space in the layout.
		if (favs.size()==0) {
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * An index past the end removes nothing, but the data is still saved and the list rebuilt.
	 */
	private void deleteEntry(int index) {
		if (favs.size() > index)
			favs.remove(index);
		TaxiApplication myApplication = (TaxiApplication) getApplication();
		myApplication.storeAppData();
		
		this.setupList();
		this.favoritenLV.invalidate();
	}
	
	/**
	 * Example: name "Home", city "Berlin", street "Hauptstraße", number "12" gives "Home\nBerlin,
	 * Hauptstraße 12". A counter whose identifier equals "Hauptstraße12Berlin" (street + number +
	 * city, where a null field adds "null") appends a line such as "(3mal gerufen)", once for each
	 * matching counter.
	 */
	private String makeEntry(Store.FavouriteLocation fav) {
		String entry="";
		if (fav.name!=null && fav.name.length()>0)
			entry=fav.name+"\n";
		
		if (fav.city!=null && fav.city.length()>0) 
			entry+=fav.city;		
		
		if (fav.street!=null && fav.street.length()>0)
			entry+=", "+fav.street;
		
		if (fav.streetNumber != null && fav.streetNumber.length() > 0)
			entry+= " "+fav.streetNumber;
		//count:
		Store myStore = TaxiApplication.getInstance(this).getStore();
	    if(myStore.favorits != null && myStore.favcounters != null) {
	    	String identifier = fav.street + fav.streetNumber + fav.city;
	    	List<Store.Haeufigkeit> fcts =myStore.favcounters;
		    
		     int anzahlcounter = fcts.size();
		     for (int j = 0; j < anzahlcounter; j++) {
		    	 Store.Haeufigkeit fct = fcts.get(j);
		    	 if(fct != null) {
		    		 if (fct.identifier.equals(identifier)) 
		    			 entry+= "\n("+fct.counter+"mal gerufen)"; 
		    	 }
		     }
	    }
		return entry;
	}
	
	//Klasse für eigenen Adapter, um auch nähere Infos (zweite Zeile) anzuzeigen 
	private class MyListAdapter extends BaseAdapter {

	    /**
	     * Created on the first getView that has no view to reuse.
	     */
	    private LayoutInflater mInflater;
	 
	    public List<Store.FavouriteLocation> lastResult;
	    public List<Store.Haeufigkeit> counterList;
	    

	    /**
	     * With no favourites list in the store the list shows zero rows.
	     */
	    public int getCount() {
	    	if(lastResult != null) {
	    		return lastResult.size();
	    	} else 
	    		return 0; 
	    }
	 
	    /**
	     * Returns the position itself, not the favourite; click handling uses the index alone.
	     */
	    public Object getItem(int position) {
	        return position;
	    }
	 
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    /**
	     * Reuses convertView when Android supplies one; simple_list_item_2 inflates to a
	     * TwoLineListItem with two text lines.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	TwoLineListItem view;
	    	if (convertView == null) {
		    	if (mInflater == null)
		    		mInflater = (LayoutInflater) FavoritenActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	view = (TwoLineListItem)mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		    } else {
		    	view = (TwoLineListItem)convertView;
		    }
	 
	    	TextView line1 = view.getText1();
	    	TextView line2 = view.getText2();
	    	
	    	Store.FavouriteLocation loc= lastResult.get(position);
	    	// Example: "Berlin Hauptstraße 12"; a null field prints as "null".
	    	String text = new String(loc.city + " " + loc.street + " " + loc.streetNumber);
	    	line1.setText(text);
	    	line1.setTextSize(16);
	    	
	    	// The counter is taken from the same position in counterList, so counters pair with
	    	// favourites by index here, not by identifier as in makeEntry.
	    	Store.Haeufigkeit ha = counterList.get(position);
	    	int counter = ha.counter;
	    	String text2 = new String("("+counter + "mal genutzt)");
	    	line2.setText(text2);

	    	return view;
	    }
	}
}
