/*
 * Lists saved favourites with their usage counts. The adapter reads the store's favorits and
 * favcounters lists and pairs them by position. Tapping an entry puts it in
 * TaxiApplication.currentLocation and moves on to TaxiRufenActivity. Deleting through the context
 * menu removes the entry and its counter at the same index, saves the application data and
 * rebuilds the list.
 */
package com.elledor.tb81.activities;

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

import com.elledor.tb81.R;
import com.elledor.tb81.Store;
import com.elledor.tb81.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

public class FavoritenActivity extends Activity implements AdapterView.OnItemClickListener
{
	public static final String RESULT_LOCATION = "location";
	ListView favoritenLV;
	List<Store.FavouriteLocation> favs;

	/**
	 * Renders two lines per row: the address, and the counter found at the same index in
	 * counterList.
	 */
	private class MyListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		public List<Store.FavouriteLocation> lastResult;
		public List<Store.Haeufigkeit> counterList;

		@Override
		public int getCount()
		{
			// The row count comes only from lastResult, so counterList needs at least as many
			// entries or getView fails on get(position).
			return lastResult != null ? lastResult.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final TwoLineListItem view;

			// A recycled row is reused as it is; the inflater is fetched once and cached.
			if (convertView == null)
			{
				// Nur ohne wiederverwendbare View wird eine neue erzeugt
				if (mInflater == null)
				{
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}

				view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			else
			{
				view = (TwoLineListItem) convertView;
			}

			final TextView line1 = view.getText1();

			final TextView line2 = view.getText2();

			final Store.FavouriteLocation loc = lastResult.get(position);
			// Example: city "Berlin", street "Hauptstr", number "12" gives "Berlin Hauptstr 12"; a
			// null field prints as "null".
			final String text = new String(loc.city + " " + loc.street + " " + loc.streetNumber);

			line1.setText(text);
			line1.setTextSize(16);

			final Store.Haeufigkeit ha = counterList.get(position);
			final int counter = ha.counter;

			// A counter of 3 gives "(3mal genutzt)".
			final String text2 = new String("(" + counter + "mal genutzt)");
			line2.setText(text2);

			return view;
		}
	}

	private MyListAdapter mListAdapter;

	@Override
	@SuppressWarnings("deprecation")
	public void onResume()
	{
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onPause()
	{
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favoriten);
		setTheme(android.R.style.Theme_Black);

		mListAdapter = new MyListAdapter();

		setupList();

		registerForContextMenu((ListView)findViewById(R.id.favoriten_list));
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.Button_Delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		deleteEntry(cmi.position);
		// Delete is the only menu item, so any selection deletes the entry at the long-pressed
		// position.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (position >= 0 && favs.size() > 0)
		{
			final Store.FavouriteLocation loc = favs.get(position);

			// The location reaches TaxiRufenActivity through this static field, not through an
			// intent extra.
			TaxiApplication.currentLocation = loc;
			
			final TaxiApplication myApplication = TaxiApplication.getInstance(this);
			
			
			Intent intent = new Intent(this, TaxiRufenActivity.class);
			startActivity(intent);
			finish();
		}
	}

	private void setupList()
	{
		favoritenLV = (ListView) findViewById(R.id.favoriten_list);

		// favs comes from getFavouriteLocations and is used for clicks, deletes and the empty
		// notice, while the adapter below reads getStore().favorits.
		favs = ((TaxiApplication) getApplication()).getFavouriteLocations();
		if (favs == null || favs.size() == 0)
			favs = new ArrayList<Store.FavouriteLocation>();

		String[] favArray = new String[favs.size()];
		int i = 0;

		for (Store.FavouriteLocation fav : favs)
		{
			favArray[i] = makeEntry(fav);

			i++;
		}

		favoritenLV.setAdapter(mListAdapter);
		mListAdapter.lastResult = TaxiApplication.getInstance(this).getStore().favorits;
		mListAdapter.counterList = TaxiApplication.getInstance(this).getStore().favcounters;
		mListAdapter.notifyDataSetChanged();

		favoritenLV.setOnItemClickListener(this);

		final TextView tv = (TextView) findViewById(R.id.favoriten_noFavs);

		// The "no favourites" text is shown only when favs is empty.
		if (favs.size() == 0)
			tv.setVisibility(View.VISIBLE);
		else
			tv.setVisibility(View.INVISIBLE);

	}

	private void deleteEntry(int position)
	{
		// Removing the same index from favcounters keeps both lists aligned, so each row still
		// shows its own count.
		if (favs.size() > position)
		{
			favs.remove(position);
			final List<Store.Haeufigkeit> counters = TaxiApplication.getInstance(this).getStore().favcounters;
			if (counters != null && counters.size() > position)
				counters.remove(position);
		}

		((TaxiApplication) getApplication()).storeAppData();

		setupList();
		favoritenLV.invalidate();
	}

	/**
	 * Builds "name\ncity, street number", leaving out null or empty parts. One line is added for
	 * every counter whose identifier matches street + streetNumber + city. Example: "Hauptstr" +
	 * "12" + "Berlin" matches "Hauptstr12Berlin", which adds "(3mal gerufen)".
	 */
	private String makeEntry(Store.FavouriteLocation fav)
	{
		String entry = "";

		if (fav.name != null && fav.name.length() > 0)
			entry = fav.name + "\n";

		if (fav.city != null && fav.city.length() > 0)
			entry += fav.city;

		if (fav.street != null && fav.street.length() > 0)
			entry += ", " + fav.street;

		if (fav.streetNumber != null && fav.streetNumber.length() > 0)
			entry += " " + fav.streetNumber;

		// Zaehler eintragen

		final TaxiApplication myApplication = TaxiApplication.getInstance(this);
		final Store myStore = myApplication.getStore();

		// Without both lists, the entry is returned without counter lines.
		if (myStore.favorits == null || myStore.favcounters == null)
			return entry;

		// Kennung des Favoriten bestimmen
		final String identifier = fav.street + fav.streetNumber + fav.city;

		final List<Store.Haeufigkeit> fcts = myStore.favcounters;

		final int anzahlcounter = fcts.size();

		for (int j = 0; j < anzahlcounter; j++)
		{
			final Store.Haeufigkeit fct = fcts.get(j);

			if (fct != null && fct.identifier.equals(identifier))
				entry += "\n(" + fct.counter + "mal gerufen)";
		}
		
		return entry;
	}
}
