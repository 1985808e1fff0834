/*
 * Lists the saved favourites with how often each was used. A tap picks one and a long press
 * deletes it. The adapter reads the store's favorits and favcounters lists directly and pairs them
 * by index, so entry i of each list belongs together. Deleting removes the same position from both
 * lists, saves the application data and rebuilds the list. Picking sets
 * TaxiApplication.currentLocation, starts TaxiRufenActivity and closes this screen.
 */
package com.elledor.tb34.activities;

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

import com.elledor.tb34.R;
import com.elledor.tb34.Store;
import com.elledor.tb34.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

public class FavoritenActivity extends Activity implements  //
    AdapterView.OnItemClickListener //
{
  
  /**
   * Schlüssel des gewählten Favoriten im Ergebnis
   */
  public static final String RESULT_LOCATION = "location";
  
  private MyListAdapter mListAdapter;

  List<Store.FavouriteLocation> favs;

  ListView favoritenLV;
  
  /**
   * Draws each favourite as two lines: the address, and the use count from the counter at the same
   * index.
   */
  private class MyListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    public List<Store.FavouriteLocation> lastResult;
    public List<Store.Haeufigkeit> counterList;

    @Override
    public int getCount() {
      // A null list shows as an empty list instead of failing.
      return lastResult != null ? lastResult.size() : 0;
    }
    
    @Override
    public Object getItem(int position) {
      // Returns the position itself, not the favourite.
      return position;
    }
    
    @Override
    public long getItemId(int position) {
      return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final TwoLineListItem view;
      // Reuses a recycled row when there is one; otherwise it inflates the platform's two-line
      // item. The inflater is fetched once, lazily.
      if (convertView == null) {
        if (mInflater == null) {
          mInflater = (LayoutInflater) FavoritenActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
      } else {
        view = (TwoLineListItem) convertView;
      }
      final TextView line1 = view.getText1();
      final TextView line2 = view.getText2();
      Store.FavouriteLocation loc = lastResult.get(position);
      // The first line reads, for example, "Berlin Hauptstraße 12".
      String text = new String(loc.city + " " + loc.street + " " + loc.streetNumber);
      line1.setText(text);
      line1.setTextSize(16.0f);
      // Indexed by the same position as the favourite, so counter i must belong to favourite i.
      Store.Haeufigkeit ha = counterList.get(position);
      int counter = ha.counter;
      String text2 = new String("(" + counter + "mal genutzt)");
      line2.setText(text2);
      return view;
    }
    
  }
  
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
    // Offers a single item with id 0, so onContextItemSelected treats any selection as delete.
    menu.add(0, 0, 0, R.string.Button_Delete);
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    deleteEntry(cmi.position);
    return false;
  }
  
  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    // Ignores taps when there are no favourites.
    if (position >= 0 && favs.size() > 0) {
      Store.FavouriteLocation loc = favs.get(position);
      TaxiApplication.currentLocation = loc;
      TaxiApplication.getInstance(this);
      Intent intent = new Intent(FavoritenActivity.this, TaxiRufenActivity.class);
      startActivity(intent);
      finish();
    }
  }
  
  private void setupList() {
    favoritenLV = (ListView) findViewById(R.id.favoriten_list);
    // A null or empty result is replaced by a new empty list, so the size checks below never see
    // null.
    favs = ((TaxiApplication) getApplication()).getFavouriteLocations();
    if (favs == null || favs.size() == 0) {
      favs = new ArrayList<Store.FavouriteLocation>();
    }
    String[] favArray = new String[favs.size()];
    int i = 0;
    for (Store.FavouriteLocation fav : favs) {
      favArray[i] = makeEntry(fav);
      ++i;
    }
    favoritenLV.setAdapter(mListAdapter);
    // The adapter is bound to the store's own lists rather than to favs.
    mListAdapter.lastResult = TaxiApplication.getInstance(this).getStore().favorits;
    mListAdapter.counterList = TaxiApplication.getInstance(this).getStore().favcounters;
    mListAdapter.notifyDataSetChanged();
    favoritenLV.setOnItemClickListener(this);
    TextView tv = (TextView) findViewById(R.id.favoriten_noFavs);
    // The no-favourites text shows only when the list is empty. INVISIBLE keeps its space in the
    // layout.
    if (favs.size() == 0) {
      tv.setVisibility(TextView.VISIBLE);
    } else {
      tv.setVisibility(TextView.INVISIBLE);
    }
  }
  
  private void deleteEntry(int position) {
    // Positions beyond the list are ignored. The counter is removed only if one exists at that
    // index. The data is saved and the list rebuilt in every case.
    if (favs.size() > position) {
      favs.remove(position);
      List<Store.Haeufigkeit> counters = TaxiApplication.getInstance(this).getStore().favcounters;
      if (counters != null && counters.size() > position) {
        counters.remove(position);
      }
    }
    ((TaxiApplication) getApplication()).storeAppData();
    setupList();
    favoritenLV.invalidate();
  }
  
  /**
   * Builds "name", a newline, then "city, street number", skipping empty parts.
   */
  private String makeEntry(Store.FavouriteLocation fav) {
    String entry = "";
    if (fav.name != null && fav.name.length() > 0) entry = fav.name + "\n";
    if (fav.city != null && fav.city.length() > 0) entry += fav.city;
    if (fav.street != null && fav.street.length() > 0) entry += ", " + fav.street;
    if (fav.streetNumber != null && fav.streetNumber.length() > 0) entry += " " + fav.streetNumber;
    Store myStore = TaxiApplication.getInstance(this).getStore();
    if (myStore.favorits != null && myStore.favcounters != null) {
      // Counters are matched by street, number and city joined with no separator, for example
      // "Hauptstraße12Berlin".
      String identifier = fav.street + fav.streetNumber + fav.city;
      List<Store.Haeufigkeit> fcts = myStore.favcounters;
      final int anzahlcounter = fcts.size();
      for (int j = 0; j < anzahlcounter; j++) {
        Store.Haeufigkeit fct = fcts.get(j);
        // Every matching counter adds its own line, so duplicate identifiers produce several count
        // lines.
        if (fct != null && fct.identifier.equals(identifier)) {
          entry = entry + "\n(" + fct.counter + "mal gerufen)";
        }
      }
    }
    return entry;
  }
  
}
