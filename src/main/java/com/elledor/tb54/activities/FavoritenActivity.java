/*
 * Lists the saved favourite pickup locations from TaxiApplication's Store, with how often each was
 * used. Tapping one makes it TaxiApplication.currentLocation and opens TaxiRufenActivity; a long
 * press offers deletion. setupList binds the adapter to the Store's favorits and favcounters
 * lists, which are paired by index. Deleting removes the same index from both, saves through
 * storeAppData and rebuilds the list.
 */
package com.elledor.tb54.activities;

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

import com.elledor.tb54.R;
import com.elledor.tb54.Store;
import com.elledor.tb54.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for choosing a favourite address.
 */
public class FavoritenActivity extends Activity implements AdapterView.OnItemClickListener {

    ListView favoritenLV;
    private MyListAdapter mListAdapter;

    /**
     * The list returned by getFavouriteLocations, or a new empty list when that is null or empty.
     * deleteEntry removes entries from it directly.
     */
    List<Store.FavouriteLocation> favs;
    
    /** result carrying the selected abholort
	 * Card {@link Store.FavouriteLocation#toXML()}
	 */
	public static final String RESULT_LOCATION = "location";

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
        registerForContextMenu((ListView) findViewById(R.id.favoriten_list));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Delete is the only item, so onContextItemSelected does not check which item was chosen.
        menu.add(0, 0, 0, R.string.Button_Delete);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // cmi.position is the row index, which indexes favs and favcounters alike.
        deleteEntry(cmi.position);

        // Returning false lets normal menu processing continue.
        return false;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Auswahl wurde getroffen
        if (position >= 0 && favs.size() > 0) {
            Store.FavouriteLocation loc = favs.get(position);
            // The choice is passed through a static field on TaxiApplication, and
            // TaxiRufenActivity is started with no extras.
            TaxiApplication.currentLocation = loc;
            TaxiApplication.getInstance(this);

            startActivity(new Intent(this, TaxiRufenActivity.class));
            finish();
        }

    }

    private void setupList() {
        favoritenLV = (ListView) findViewById(R.id.favoriten_list);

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
       
        // The adapter reads the Store's own lists, and getView pairs row i with counter i.
        mListAdapter.lastResult = TaxiApplication.getInstance(this).getStore().favorits;
        mListAdapter.counterList = TaxiApplication.getInstance(this).getStore().favcounters;
        mListAdapter.notifyDataSetChanged();
        
        
        favoritenLV.setOnItemClickListener(this);

        TextView tv = (TextView) findViewById(R.id.favoriten_noFavs);
        // The no-favourites notice is shown only when favs is empty.
        if (favs.size() == 0) tv.setVisibility(TextView.VISIBLE);
        else tv.setVisibility(TextView.INVISIBLE);
    }
    /** adapter showing persisted favourites */
    private class MyListAdapter extends BaseAdapter {
    	private LayoutInflater mInflater;

    	public List<Store.FavouriteLocation> lastResult;
    	public List<Store.Haeufigkeit> counterList;

    	/**
    	 * A null list gives zero rows.
    	 */
    	public int getCount() {
    		return lastResult != null? lastResult.size() : 0;
    	}

    	public Object getItem(int position) {
    		// Returns the position itself as the item; rows are read straight from lastResult in
    		// getView.
    		return position;
    	}

    	public long getItemId(int position) {
    		return position;
    	}

    	public View getView(int position, View convertView, ViewGroup parent) {

    		TwoLineListItem view;
    		// Reuses a recycled row when there is one, and fetches the inflater only the first
    		// time.
    		if (convertView == null) {
    			if (mInflater == null) {
    				mInflater = (LayoutInflater)FavoritenActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
    			}
    			view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
    		} else {
    			view = (TwoLineListItem)convertView;
    		}

    	    
    	    TextView line1 = view.getText1();
    	    TextView line2 = view.getText2();
    	    
    	    Store.FavouriteLocation loc = lastResult.get(position);
    	    // Example: city "Town", street "Main St", number "5" gives "Town Main St 5".
    	    String text = new String(loc.city + " " + loc.street + " " + loc.streetNumber);
    	    line1.setText(text);
    	    line1.setTextSize(16);
    	    
    	    // Requires counterList to have an entry at every favourite's index.
    	    Store.Haeufigkeit ha = counterList.get(position);
    	    int counter = ha.counter;
    	    String text2 = new String("("+counter+"mal genutzt)");
    	    line2.setText(text2);
    	    
    	    return view;
    		

    	}
    }

   private void deleteEntry(int position) {

       // Positions past the end are ignored. The counter at the same index is removed too, so the
       // two lists stay aligned.
       if (favs.size() > position) {
           favs.remove(position);
           List<Store.Haeufigkeit> counters = TaxiApplication.getInstance(this).getStore().favcounters;
           if (counters != null && counters.size() > position) {
               counters.remove(position);
           }
       }

       ((TaxiApplication) getApplication()).storeAppData();
       // Rebuilds the adapter data from the Store after saving.
       setupList();
       favoritenLV.invalidate();
   }

    /** convert a location entry into a display card for the list view */
    private String makeEntry(Store.FavouriteLocation fav) {
        String entry = "";
        if (fav.name != null && fav.name.length() > 0) entry = fav.name + "\n";
        if (fav.city != null && fav.city.length() > 0) entry += fav.city;
        if (fav.street != null && fav.street.length() > 0) entry += ", " + fav.street;
        if (fav.streetNumber != null && fav.streetNumber.length() > 0) entry += " " + fav.streetNumber;
        
        Store myStore = TaxiApplication.getInstance(this).getStore();
        if (myStore.favorits != null && myStore.favcounters != null) {
            String identifier = fav.street + fav.streetNumber + fav.city;
            List<Store.Haeufigkeit> fcts = myStore.favcounters;
            int anzahlcounter = fcts.size();
            for (int j=0;j<anzahlcounter;j++) {
            	Store.Haeufigkeit fct = fcts.get(j);
            	if (fct != null && fct.identifier.equals(identifier)) entry += "\n("+fct.counter+"mal gerufen)";
            }
        }
        return entry;
        
    }
}
