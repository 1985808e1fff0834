/*
 * Lists the saved favourite locations with how often each has been used. Tapping an entry hands it
 * to TaxiApplication.currentLocation and opens TaxiRufenActivity, and a long press offers Delete,
 * which removes the entry, saves the app data and rebuilds the list. The adapter reads the store's
 * favorits and favcounters lists directly and pairs them through a street + number + city key.
 */
package com.elledor.tb32.activities;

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

import com.elledor.tb32.R;
import com.elledor.tb32.Store;
import com.elledor.tb32.TaxiApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FavoritenActivity extends Activity implements AdapterView.OnItemClickListener  {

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

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favoriten);
        setTheme(android.R.style.Theme_Black);
        
        mListAdapter = new MyListAdapter();
    	
    	setupList();
    	
    	// Long-pressing a row opens the context menu built in onCreateContextMenu.
    	registerForContextMenu((ListView) findViewById(R.id.favoriten_list));

    }
    
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The only menu item, so onContextItemSelected doesn't check which item was chosen.
        menu.add(0, 0, 0, R.string.Button_Delete);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	deleteEntry(cmi.position);
        return false;
    }


	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes favs, while the rows come from the store's favorits list, so both
		// lists must be in the same order.
		if (position >= 0 && favs.size() > 0) {
			Store.FavouriteLocation loc = favs.get(position); 
			// The chosen favourite is passed through the static TaxiApplication.currentLocation
			// field, not through an Intent extra.
			TaxiApplication.currentLocation = loc;
			TaxiApplication.getInstance(this);
			Intent result = new Intent(this, TaxiRufenActivity.class);
			startActivity(result);
			// Finishing means Back from the next screen doesn't return to this list.
			finish();
		}
	}

    private void setupList() {
		favoritenLV = (ListView) findViewById(R.id.favoriten_list);
		favs = ((TaxiApplication) getApplication()).getFavouriteLocations();
		// A null or empty result is replaced by a new empty list, so the size checks below work.
		if (favs == null || favs.size() == 0) {
			favs = new ArrayList<Store.FavouriteLocation>();
		}
		String[] favArray = new String[favs.size()];
		Iterator<Store.FavouriteLocation> iterator = favs.iterator();
		int i = 0;
		while(iterator.hasNext()) {
			Store.FavouriteLocation next = iterator.next();
			favArray[i] = makeEntry(next);
			i++;
		}
		favoritenLV.setAdapter(mListAdapter);
		// The adapter reads the store's own lists, not favs, so it shows whatever the store
		// currently holds.
		mListAdapter.lastResult = TaxiApplication.getInstance(FavoritenActivity.this).getStore().favorits;
		mListAdapter.counterList = TaxiApplication.getInstance(this).getStore().favcounters;
		// Tells the list that the data changed, so the rows are drawn again from the new lists.
		mListAdapter.notifyDataSetChanged();
		favoritenLV.setOnItemClickListener(this);
		// no favorites teaser 
		TextView tv = (TextView) findViewById(R.id.favoriten_noFavs);
		if(favs.size() == 0) {
			tv.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE hides the notice but keeps its space in the layout.
			tv.setVisibility(View.INVISIBLE);
		}
	}
    
	private void deleteEntry(int position) {
		// Out-of-range positions remove nothing, but the data is still saved and the list rebuilt.
		if (favs.size() > position) {
			favs.remove(position);
		}
		((TaxiApplication) getApplication()).storeAppData();
		setupList();
		((ListView) findViewById(R.id.favoriten_list)).invalidate();
	}

	/**
	 * For example, name "Home", city "Springfield", street "Elm Street", number "12" and a counter
	 * of 3 give "Home\nSpringfield, Elm Street 12\n(3mal gerufen)".
	 */
	private String makeEntry(Store.FavouriteLocation fav) {
		String entry = "";
		if (fav.name != null && fav.name.length() > 0) {
			entry = fav.name+"\n";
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
			// The key has no separators, and null parts become "null": "Elm Street" + "12" +
			// "Springfield" gives "Elm Street12Springfield".
			String identifier = fav.street+fav.streetNumber+fav.city;
			List<Store.Haeufigkeit> fcts = myStore.favcounters;
			int anzahlcounter = fcts.size();
			for(int j = 0 ; j <anzahlcounter ; j++){
				Store.Haeufigkeit fct = fcts.get(j);
				if(fct != null){
					if(fct.identifier.equals(identifier)){
						// Every counter with this key adds its own line, so duplicate counters add
						// several lines.
						entry += "\n("+fct.counter+"mal gerufen)";
					}
				}
			
			}
		}
		
		return entry;
	}
	
	private class MyListAdapter extends BaseAdapter {
		public List<Store.FavouriteLocation> lastResult;
		public List<Store.Haeufigkeit> counterList;

		private LayoutInflater mInflater;


		public int getCount() {
			// With no favourites list, the adapter shows no rows.
			return lastResult != null ? lastResult.size() : 0;
		}

		public Object getItem(int position) {
			// Returns the position, not the location; getView reads the location from lastResult
			// itself.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}


		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem view;

			// A recycled row is reused as is; a new two-line row is inflated only when there is
			// none to reuse.
			if (convertView == null) {
				if(mInflater == null) {
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				// inflate a two-line list item
				view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent,false);
			} else {
				view = (TwoLineListItem) convertView;
			}
			TextView line1 = view.getText1();
			TextView line2 = view.getText2();
			Store.FavouriteLocation loc = lastResult.get(position);
			// Null fields print as "null", for example "Springfield Elm Street null" when
			// streetNumber is missing.
			String text = new String(loc.city+" "+loc.street+" "+loc.streetNumber);
			line1.setText(text);
			line1.setTextSize(16);
			// The counter is looked up by the same street, number and city key that makeEntry uses.
			// Without a matching counter, 0 is shown.
			int counter = 0;
			if (counterList != null) {
				String identifier = loc.street+loc.streetNumber+loc.city;
				for (Store.Haeufigkeit ha : counterList) {
					if (ha != null && identifier.equals(ha.identifier)) {
						// If several counters share the key, the last one in the list wins.
						counter = ha.counter;
					}
				}
			}
			String text2 = new String("("+counter+"mal genutzt)");
			line2.setText(text2);
			
			return view;
		}

	}
}
