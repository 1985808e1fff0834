/*
 * Lists the stored favourite locations with how often each was used; a tap picks one as the pickup
 * and a long press deletes one. The adapter reads favorits and favcounters directly from the
 * application's Store, while taps and deletions index the favs list obtained from
 * getFavouriteLocations. setupList rebuilds both after every deletion. Choosing an entry sets
 * TaxiApplication.currentLocation and opens TaxiRufenActivity in place of this screen.
 */
package com.elledor.tb121.activities;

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

import com.elledor.tb121.R;
import com.elledor.tb121.Store;
import com.elledor.tb121.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

public class FavoritenActivity extends Activity implements AdapterView.OnItemClickListener {

	public static final String RESULT_LOCATION = "location";
	
    public void onResume() {
    	super.onResume();
    	TaxiApplication.handleTopActivityResumed(this);
    }

    public void onPause() {
    	super.onPause();
    	TaxiApplication.handleTopActivityPaused(this);
    }

	
    ListView favoritenLV;
    List<Store.FavouriteLocation> favs;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favoriten);
		setTheme(android.R.style.Theme_Black);

		// The adapter must exist before setupList runs, because setupList attaches it and fills
		// its lists.
		mListAdapter = new MyListAdapter();
		setupList();
        registerForContextMenu((ListView) findViewById(R.id.favoriten_list));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// This menu has only one item, so any selection in onContextItemSelected deletes the row
		// that was long-pressed.
		menu.add(0,0,0, R.string.Button_Delete);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	    
	    deleteEntry(cmi.position);
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// An empty list offers nothing to click. The chosen location is handed over through the
		// static field, not through the intent.
		if ((position >= 0) && (favs.size() > 0)) {
			Store.FavouriteLocation loc = favs.get(position);
			TaxiApplication.currentLocation = loc;
			TaxiApplication.getInstance(this);
			
			Intent i = new Intent(this, TaxiRufenActivity.class);
			startActivity(i);
			
			finish();
		}
	}

	private void setupList() {
		favoritenLV = (ListView)findViewById(R.id.favoriten_list);
		
		favs = ((TaxiApplication)getApplication()).getFavouriteLocations();
		
		// A missing or empty list is replaced by a new empty one, so the size checks below and in
		// the click and delete handlers never meet null.
		if ((favs == null) || (favs.size() == 0)) {
			favs = new ArrayList<Store.FavouriteLocation>();
		}
		int i=0;
		String[] favArray = new String[favs.size()];
		for (Store.FavouriteLocation fav : favs) {
			favArray[i] = makeEntry(fav);
			i++;
		}

		favoritenLV.setAdapter(mListAdapter);
		// Rows come from the Store's own lists rather than from favs, so the display always shows
		// the Store's current contents.
		mListAdapter.lastResult = TaxiApplication.getInstance(this).getStore().favorits;
		mListAdapter.counterList = TaxiApplication.getInstance(this).getStore().favcounters;
		mListAdapter.notifyDataSetChanged();
		favoritenLV.setOnItemClickListener(this);
		
		TextView tv = (TextView)findViewById(R.id.favoriten_noFavs);
		if (favs.size() == 0) {
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.INVISIBLE);
		}
	}

	private void deleteEntry(int position) {
		// An out-of-range position is ignored, but the data is still stored and the list is still
		// rebuilt.
		if (favs.size() > position){
			favs.remove(position);
		}
		
        ((TaxiApplication)getApplication()).storeAppData();

		setupList();
		// updates UI
		favoritenLV.invalidate();
	}

	private String makeEntry(Store.FavouriteLocation fav) {
		String entry = "";
		if (fav.name != null && fav.name.length() > 0) {
			entry = fav.name + "\n";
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

		// append how often this location has been called, taken from the stored counters
        Store myStore = TaxiApplication.getInstance(this).getStore();
        if ((myStore.favorits != null) && (myStore.favcounters != null)) {
			int anzahlcounter = 0;
        	// Counters are matched by street, number and city joined without separators: Main St,
        	// 5 and Springfield give Main St5Springfield. A null field adds the text null.
        	String identifier =  fav.street + fav.streetNumber + fav.city;
			Store.Haeufigkeit fct = null;
			List<Store.Haeufigkeit> fcts = myStore.favcounters;
			anzahlcounter = fcts.size();
			// There is no break here, so every counter with a matching identifier adds its own
			// line.
			for (int j=0; j < anzahlcounter; j++) {
				fct = fcts.get(j);
				if (fct != null && fct.identifier.equals(identifier)) {
					entry += "\n(" + fct.counter + "mal gerufen)";
				}
			}	
        }
		
		return entry;
	}
	
	private class MyListAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		public List<Store.FavouriteLocation> lastResult;
		public List<Store.Haeufigkeit> counterList;
		
		public int getCount() {
			if (this.lastResult != null)
				return lastResult.size();
			return 0;
		}

		public Object getItem(int position) {
			// Returns the position itself, not the location, so a location has to be looked up by
			// its position.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem view;
			// Rows are recycled: a new simple_list_item_2 is inflated only when no old view is
			// offered, and the inflater is fetched once, the first time it is needed.
			if (convertView == null) {
				if (mInflater == null) {
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				view = (TwoLineListItem)mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			} else {
				view = (TwoLineListItem)convertView;
			}

			TextView line1 = view.getText1();
			TextView line2 = view.getText2();

			Store.FavouriteLocation loc = lastResult.get(position);
			String text1 = new String (loc.city + " " + loc.street + " " + loc.streetNumber);
			
			line1.setText(text1);
			line1.setTextSize(16);

			
			int counter = 0;
			// Unlike makeEntry, the first matching counter wins here, and a location with no
			// counter shows 0.
			if (counterList != null) {
				String identifier = loc.street + loc.streetNumber + loc.city;
				for (Store.Haeufigkeit ha : counterList) {
					if (ha != null && identifier.equals(ha.identifier)) {
						counter = ha.counter;
						break;
					}
				}
			}
			String text2 = new String("("+counter+"mal genutzt)");
			line2.setText(text2);
		
			return view;
		}
	}
	private MyListAdapter mListAdapter;
}
