/*
 * Lists the saved favourite pickup locations with usage counts taken from the application's Store.
 * setupList loads the favourites and points the adapter at the store's favorits and favcounters
 * lists. Tapping an entry stores it as TaxiApplication.currentLocation and opens
 * TaxiRufenActivity. The context menu's single delete item removes the entry, saves the
 * application data and rebuilds the list. The adapter pairs each favourite with the counter at the
 * same index.
 */
package com.elledor.tb53.activities;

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

import com.elledor.tb53.R;
import com.elledor.tb53.Store;
import com.elledor.tb53.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

public class FavoritenActivity extends Activity implements AdapterView.OnItemClickListener {
  public static final String RESULT_LOCATION = "location";

  // storage for favourite locations
  List<Store.FavouriteLocation> favs;
  ListView                     favoritenLV;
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
   * Called when the activity is first created. This is where you should do all
   * of your normal static set up: create views, bind data to lists, and so on.
   * This method is passed a Bundle object containing the previous state of the
   * activity, if there was one.
   * 
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState); // Always call up to your parent class'
    // onCreate() method first.
    setContentView(R.layout.favoriten); // Load your layout from the layout
    // resource.
    setTheme(android.R.style.Theme_Black);
    // The adapter must exist before setupList, which attaches it to the list view and fills it.
    mListAdapter = new MyListAdapter();
    setupList();
    // Long-pressing a row opens the context menu built below.
    registerForContextMenu((ListView) findViewById(R.id.favoriten_list));
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    // Only one item exists (id 0), so onContextItemSelected does not check which item was chosen.
    menu.add(0, 0, 0, R.string.Button_Delete);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    
    // cmi.position is the index of the long-pressed row, which deleteEntry uses as the index into
    // favs.
    deleteEntry(cmi.position);

    return false;
  };

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Ignores clicks when there is no favourite to pick.
    if (position >= 0 && favs.size() > 0) {
      Store.FavouriteLocation loc = favs.get(position);
      // The choice reaches TaxiRufenActivity through a static field rather than an Intent extra;
      // finish then takes this list off the back stack.
      TaxiApplication.currentLocation = loc;

      TaxiApplication.getInstance(this);
      startActivity(new Intent(this, TaxiRufenActivity.class));

      finish();
    }
  };

  private void setupList() {
    favoritenLV = (ListView) findViewById(R.id.favoriten_list);
    
    // A null or empty result is replaced by a new empty list, so the size checks below always work
    // on a non-null list.
    favs = ((TaxiApplication)getApplication()).getFavouriteLocations();
    if (favs == null || favs.size() == 0) {
      favs = new ArrayList<Store.FavouriteLocation>();
    }
  
    String [] favArray = new String[favs.size()];
    int i = 0;
    for (Store.FavouriteLocation fav : favs) {
      // dump fav
      String entry = makeEntry(fav);
      favArray[i++] = entry;
    }

    /** The adapter that holds our item list data */
    favoritenLV.setAdapter(mListAdapter);
    // The rows come from the store's favorits and favcounters lists, not from favs.
    mListAdapter.lastResult = TaxiApplication.getInstance(this).getStore().favorits;
    mListAdapter.counterList = TaxiApplication.getInstance(this).getStore().favcounters;
    mListAdapter.notifyDataSetChanged();
    
    
    
    favoritenLV.setOnItemClickListener(this);

    // configure visibility
    TextView tv = (TextView)findViewById(R.id.favoriten_noFavs);
    // The "no favourites" label is shown only when the list is empty.
    if (favs.size() == 0) {
      tv.setVisibility(View.VISIBLE);
    } else {
      tv.setVisibility(View.INVISIBLE);
    }
  } 
  
  private void deleteEntry(int position) {
    // An out-of-range position removes nothing, but the data is still saved and the list rebuilt.
    if (favs.size() > position) {
      favs.remove(position);
    }
    
    ((TaxiApplication)getApplication()).storeAppData();
    setupList();
    favoritenLV.invalidate();
  }
  
  /**
   * Builds "name\ncity, street number" and skips empty parts; name "Home", city "Berlin", street
   * "Main", number "5" gives "Home\nBerlin, Main 5".
   */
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
    
    Store myStore = TaxiApplication.getInstance(this).getStore();
    if(myStore.favorits != null && myStore.favcounters != null) {
      // The counter key is street, number and city joined without separators, e.g. "Main5Berlin";
      // a null part becomes "null". Each counter that matches appends its own line.
      String identifier = fav.street
                          + fav.streetNumber
                          + fav.city;
      List<Store.Haeufigkeit> fcts = myStore.favcounters;
      int anzahlcounter = fcts.size();
            
      for(int j=0;j<anzahlcounter;j++) {
         Store.Haeufigkeit fct = fcts.get(j);
         if(fct != null && fct.identifier.equals(identifier))   
         entry += "\n" + "(" + fct.counter+ "mal gerufen)";
      }
    }      
    return entry;
  }
  
  /**
   * Adapter Class to display favourite locations with their usage counters
   * 
   * 
   */
  private class MyListAdapter extends BaseAdapter {
    public List<Store.FavouriteLocation> lastResult;
    public List<Store.Haeufigkeit> counterList;
    private LayoutInflater mInflater;

    public int getCount() {
      // A null list gives zero rows.
      return lastResult != null ? lastResult.size() : 0;
    }

    public Object getItem(int position) {
      // Returns the position, not the location object.
      return position;
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      TwoLineListItem view;
      TextView line1;
      TextView line2;

      // Reuses a recycled row when one is given and inflates a two-line item only otherwise.
      if (convertView == null) {
        if (mInflater == null) {
          mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent,
            false);
      } else {
        view = (TwoLineListItem) convertView;
      }

      line1 = view.getText1();
      line2 = view.getText2();


      Store.FavouriteLocation loc = lastResult.get(position);
      // A null field is printed as "null" by string concatenation.
      String text = new String(loc.city + " " + loc.street + " " + loc.streetNumber);      
      
      line1.setText(text);
      line1.setTextSize(16);
      // This needs favcounters to have an entry at every favourite index; the counter at the same
      // position supplies the second line.
      Store.Haeufigkeit ha = counterList.get(position);
      int counter = ha.counter;
      String text2 = new String("(" + counter + "mal genutzt)");
      line2.setText(text2);
      return view;
    }
  }
}
