/*
 * Lists the saved favourite locations. Each row shows an address line and a use counter, with the
 * counter taken from favcounters at the same index. Tapping a row puts that location in the static
 * TaxiApplication.currentLocation, starts TaxiRufenActivity and closes this screen. A long press
 * opens a menu whose single item deletes the entry, saves the app data and rebuilds the list
 * through setupList.
 */
package com.elledor.tb30.activities;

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

import com.elledor.tb30.R;
import com.elledor.tb30.Store;
import com.elledor.tb30.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

public class FavoritenActivity extends Activity implements AdapterView.OnItemClickListener{
	/**
	 * Enthält die zurückgemeldete Position als Store.FavouriteLocation XML-String.
	 */
	static public final String RESULT_LOCATION = "location";
	ListView favoritenLV;
	List<Store.FavouriteLocation> favs;
	private MyListAdapter mListAdapter;

	/**
	 * Reads the store's lists directly. counterList.get(position) needs favcounters to be at least
	 * as long as favorits and in the same order.
	 */
	private class MyListAdapter extends BaseAdapter {
		public List<Store.FavouriteLocation> lastResult;
		public List<Store.Haeufigkeit> counterList;
		
		private LayoutInflater mInflater;

		public int getCount() {
			// A null list shows as empty instead of failing.
			return ( lastResult != null ? lastResult.size() : 0);
		}

		public Object getItem( int position ) {
			// getItem returns the position itself, not the location.
			return position;
		}

		public long getItemId( int position ) {
			return position;
		}

		public View getView( int position, View convertView, ViewGroup parent ) {
			TwoLineListItem view;

			if ( convertView == null ) {
				// The inflater is fetched once, lazily; recycled rows skip inflation entirely.
				if ( mInflater == null ) {
					mInflater = (LayoutInflater) FavoritenActivity.this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				}
				view = (TwoLineListItem)mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			else {
				view = (TwoLineListItem) convertView;
			}

			TextView line1 = view.getText1();
			TextView line2 = view.getText2();	
			Store.FavouriteLocation loc = lastResult.get(position);
			
			

			// For example "Berlin Hauptstraße 12"; a null field shows up as "null" in the text.
			String text = new String(loc.city + " " + loc.street + " " + loc.streetNumber);
			line1.setText(text);
			line1.setTextSize(16);

			Store.Haeufigkeit haeufigkeit = counterList.get(position);
			int counter = haeufigkeit.counter;
			text = new String("("+ counter + "mal genutzt)");
			line2.setText(text);

			return view;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed( this );
	}

	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused( this );
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.favoriten );
		setTheme(android.R.style.Theme_Black);
		
		mListAdapter = new MyListAdapter();
		
		setupList();
		registerForContextMenu( (ListView) findViewById( R.id.favoriten_list ) );
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
		super.onCreateContextMenu( menu, v, menuInfo );

		// Only one item, with id 0, is offered; onContextItemSelected does not check the id, so
		// selecting it deletes the entry.
		menu.add( 0, 0, 0, R.string.Button_Delete );

	}

	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// The menu position indexes the adapter, whose rows come from the store's favorits list.
		deleteEntry( cmi.position );
		return false;
	}
	
	/**
	 * Auf Klick in ListItem antworten
	 * @see AdapterView.OnItemClickListener#onItemClick(AdapterView, View, int, long)
	 */
	public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
		// The size check avoids an index lookup on the empty list that setupList puts in place of
		// a missing one.
		if ( position >= 0 && favs.size() > 0 ) {
			Store.FavouriteLocation loc = favs.get( position );

			// The chosen location is passed on through a static field rather than the intent.
			TaxiApplication.currentLocation = loc;
			
			TaxiApplication.getInstance( FavoritenActivity.this );
			Intent intent = new Intent( FavoritenActivity.this , TaxiRufenActivity.class );
			FavoritenActivity.this.startActivity( intent );
			finish();
		}
		
		
	}

	
	private void setupList() {
		favoritenLV = (ListView) findViewById( R.id.favoriten_list );

		// A null or empty result is replaced by a new empty list, so later size() calls in
		// deleteEntry and onItemClick never see null.
		favs = ((TaxiApplication) getApplication()).getFavouriteLocations();

		if ( favs == null || favs.size() == 0 ) {
			favs = new ArrayList<Store.FavouriteLocation>();
		}

		String[] favArray = new String[favs.size()];
		int i = 0;

		for ( Store.FavouriteLocation fav : favs ) {
			favArray[i] = makeEntry( fav );
			i++;
		}

		favoritenLV.setAdapter( mListAdapter );
		// The adapter is pointed at the store's lists, not at favs, and notifyDataSetChanged
		// redraws it.
		mListAdapter.lastResult = TaxiApplication.getInstance( this ).getStore().favorits;
		mListAdapter.counterList = TaxiApplication.getInstance( this ).getStore().favcounters;
		mListAdapter.notifyDataSetChanged();
		
		favoritenLV.setOnItemClickListener( this );
		
		TextView tv = (TextView)findViewById(R.id.favoriten_noFavs);
		
		// The "no favourites" notice is shown only when favs is empty.
		if(favs.size() == 0){
			tv.setVisibility(View.VISIBLE);
		}
		else {tv.setVisibility(View.INVISIBLE);}
	}

	/**
	 * Removes the entry only when the position is in range, saves the app data, then rebuilds the
	 * list. Only favs is changed; favcounters keeps all of its entries.
	 */
	private void deleteEntry( int position ) {
		if ( favs.size() > position )
			favs.remove( position );

		((TaxiApplication) getApplication()).storeAppData();

		setupList();
		favoritenLV.invalidate();
	}



	/**
	 * Builds "name\ncity, street number", leaving out parts that are null or empty. It then
	 * appends a "(Nmal gerufen)" line for each counter whose identifier equals street +
	 * streetNumber + city. For example, street "Hauptstraße", streetNumber "12" and city "Berlin"
	 * match the identifier "Hauptstraße12Berlin".
	 */
	private String makeEntry( Store.FavouriteLocation fav ) {
		String entry = "";

		if ( fav.name != null && fav.name.length() > 0 )
			entry = fav.name + "\n";

		if ( fav.city != null && fav.city.length() > 0 )
			entry += fav.city;

		if ( fav.street != null && fav.street.length() > 0 )
			entry += ", " + fav.street;

		if ( fav.streetNumber != null && fav.streetNumber.length() > 0 )
			entry += " " + fav.streetNumber;

		final TaxiApplication myApplication = TaxiApplication.getInstance( this );
		
		Store myStore = myApplication.getStore();
		Store.Haeufigkeit fct = null;
		
		if(myStore.favorits != null && myStore.favcounters != null){
			
			String identifier = fav.street + fav.streetNumber + fav.city; 
			List<Store.Haeufigkeit> fcts= myStore.favcounters;
			int anzahlcounter = fcts.size();
			
			for(int j = 0; j < anzahlcounter; j++){
				fct = fcts.get(j);
				// The loop does not stop at the first match, so duplicate identifiers add one line
				// each. A counter with a null identifier would throw here.
				if (fct != null && fct.identifier.equals(identifier)){
					entry = entry + "\n(" + fct.counter + "mal gerufen)";	
				}
			}
			
		}
		
		return ( entry );
	}

}
