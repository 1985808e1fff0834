/*
 * Lists saved favourite locations with how often each was used. A long-press menu deletes one. A
 * tap makes it TaxiApplication.currentLocation and opens TaxiRufenActivity in place of this
 * screen. setupList reads the favourites from TaxiApplication and points the adapter at the
 * store's favorits and favcounters lists. deleteEntry removes by position, saves through
 * storeAppData and rebuilds the list. The adapter pairs each favourite with the counter at the
 * same index, so both lists must stay in step.
 */
package com.elledor.tb15.activities;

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

import com.elledor.tb15.R;
import com.elledor.tb15.Store;
import com.elledor.tb15.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

public class FavoritenActivity extends Activity implements AdapterView.OnItemClickListener{
	
	ListView favoritenLV;
	
	/**
	 * Not null after setupList, because a null or empty result is replaced by a new empty list.
	 */
	List<Store.FavouriteLocation> favs;
	
	public static final String RESULT_LOCATION = "location";
	
	private MyListAdapter mListAdapter;
	
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favoriten);
		setTheme( android.R.style.Theme_Black );
		
		
		mListAdapter = new MyListAdapter();
		
		setupList();
		
		registerForContextMenu(
			(ListView)findViewById(R.id.favoriten_list));
	}
	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	  // One item with id 0; onContextItemSelected does not check the id, so any selection deletes
	  // the entry.
	  menu.add(0, 0, 0, R.string.Button_Delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The position is the long-pressed row, taken from the menu info.
		deleteEntry(cmi.position);
		return false;
	}	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Guards the get below against an empty list.
		if ((position >= 0) && (favs.size()>0))  {
			Store.FavouriteLocation loc = favs.get(position);
			TaxiApplication.currentLocation = loc;
			TaxiApplication.getInstance(this);
			startActivity(new Intent(this, TaxiRufenActivity.class));
			// Finishing removes this screen, so going back from TaxiRufenActivity does not return
			// here.
			finish();
		}
	}


	private void setupList() {
		favoritenLV = (ListView)findViewById(R.id.favoriten_list);
		 favs = ((TaxiApplication)getApplication()).getFavouriteLocations();
		 if ((favs == null) || (favs.size() == 0)) {
			 favs = new ArrayList<Store.FavouriteLocation>();
		 }
		 String[] favArray = new String[favs.size()];
		 int i = 0;
		 for (Store.FavouriteLocation fav : favs)   {
			 favArray[i++] = makeEntry(fav);
		 }
		
		 favoritenLV.setAdapter(mListAdapter);
		 // The adapter reads the store's lists directly rather than favs, so the row count follows
		 // store.favorits.
		 mListAdapter.lastResult=TaxiApplication.getInstance(this).getStore().favorits;
		 mListAdapter.counterList=TaxiApplication.getInstance(this).getStore().favcounters;
		 mListAdapter.notifyDataSetChanged();

		 
		 favoritenLV.setOnItemClickListener(this);
		 TextView tv = (TextView)findViewById(R.id.favoriten_noFavs);
		 // The no-favourites text is visible only when favs is empty.
		 if (favs.size() == 0)
			 tv.setVisibility(View.VISIBLE);
		 else 
			 tv.setVisibility(View.INVISIBLE);
	}
	private void deleteEntry(int position) {
		// An out-of-range position skips the removal but still saves and rebuilds the list.
		if (favs.size() > position)
			favs.remove(position);
		((TaxiApplication) getApplication()).storeAppData();
		setupList();
		favoritenLV.invalidate();
	}
	/**
	 * Builds text such as "Home\nBerlin, Hauptstraße 12", adding each part only when it is
	 * non-empty, plus one counter line for every Haeufigkeit whose identifier equals street +
	 * streetNumber + city.
	 */
	private String makeEntry(Store.FavouriteLocation fav) {
		String entry = "";
		if (fav.name != null && fav.name.length()>0) {
			entry = fav.name+"\n";
		}
		if (fav.city != null && fav.city.length()>0 ) {
			entry += fav.city;
		}
		if (fav.street != null && fav.street.length()>0) {
			entry += ", " + fav.street;
		}
		if (fav.streetNumber != null && fav.streetNumber.length()>0) {
			entry += " " + fav.streetNumber;
		}
		final Store myStore = TaxiApplication.getInstance(this).getStore();
		if (myStore.favorits != null && myStore.favcounters != null)
		{
			// A null field becomes the text "null" in this concatenation, so the identifier must
			// have been built the same way to match.
			String identifier = fav.street+fav.streetNumber+fav.city;
			List<Store.Haeufigkeit> fcts =myStore.favcounters;
			int anzahlcounter = fcts.size();
			for (int j=0;j<anzahlcounter;j++) {
				Store.Haeufigkeit fct = fcts.get(j);
				// fct.identifier must not be null here; duplicate identifiers each add their own
				// counter line.
				if (fct != null && fct.identifier.equals(identifier)) {
					entry += "\n" + "("+fct.counter + "mal gerufen)";
				}
			}
		}
	
		return entry;
	}
	
	private class MyListAdapter  extends BaseAdapter {
		
		public List<Store.FavouriteLocation> lastResult;
		public List<Store.Haeufigkeit> counterList;
		private LayoutInflater mInflater;
		@Override
		public int getCount() {
			if (lastResult != null)
				return lastResult.size();
			else 
				return 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem view;
		       // Reuses a recycled row when one is given; the inflater is fetched once, on first
		       // use.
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
		       	String text = new String(loc.city + " "+loc.street+" "+loc.streetNumber);
		       	line1.setText(text);
		       	line1.setTextSize(16);

			    // Looked up by position, not by identifier as makeEntry does, so counterList needs
			    // an element for every favourite index.
			    Store.Haeufigkeit ha = counterList.get(position);
			    int counter = ha.counter;
			    text = new String("("+counter + "mal genutzt)");
			    line2.setText(text);
	        return view;
	    }
				
    }
}
