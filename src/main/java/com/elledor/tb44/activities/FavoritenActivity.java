/*
 * Lists the saved favourite locations, each with the number of times it has been used. Rows come
 * from the store's favorits list through MyListAdapter, and each row's count is looked up in
 * favcounters by street + number + city. Tapping a row sets TaxiApplication.currentLocation, opens
 * TaxiRufenActivity and closes this screen. A long press offers Delete, which removes the entry,
 * saves the app data and builds the list again.
 */
package com.elledor.tb44.activities;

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

import com.elledor.tb44.R;
import com.elledor.tb44.Store;
import com.elledor.tb44.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

public class FavoritenActivity extends Activity implements AdapterView.OnItemClickListener
{
  public final static String RESULT_LOCATION="location";

  ListView favoritenLV;
  /**
   * The application's favourite list, or a new empty list when that list is null or empty.
   * Deletions and the no-favourites notice both go through it.
   */
  List<Store.FavouriteLocation> favs;
  private MyListAdapter mListAdapter;

  @Override
  public void onResume()
  {
    super.onResume();

    TaxiApplication.handleTopActivityResumed(this);
  }

  @Override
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
    setTheme (android.R.style.Theme_Black);

    mListAdapter=new MyListAdapter();

    setupList();

    final ListView lv = (ListView) this.findViewById(R.id.favoriten_list);
    this.registerForContextMenu(lv);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu,v,menuInfo);
    // The menu has a single item, so onContextItemSelected treats any selection as Delete.
    menu.add(0,0,0,R.string.Button_Delete);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    final AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    deleteEntry(cmi.position);
    return false;
  }

  public void onItemClick(AdapterView<?> parent,View view,int position,long id)
  {
    // The size check keeps a click from reading an empty list.
    if(position>=0 && favs.size()>0)
    {
      final Store.FavouriteLocation loc = favs.get(position);

      TaxiApplication.currentLocation = loc;
      TaxiApplication.getInstance(this);

      startActivity(new Intent(this,TaxiRufenActivity.class));
      finish();
    }
  }

  /**
   * Called from onCreate and after every deletion to fetch the lists again and refresh the rows.
   */
  private void setupList()
  {
    favoritenLV = (ListView) findViewById(R.id.favoriten_list);

    favs = ((TaxiApplication)this.getApplication()).getFavouriteLocations();
    if(favs==null || favs.size()==0)
      favs = new ArrayList<Store.FavouriteLocation>();

    final String[] favArray = new String[favs.size()];
    int i=0;
    for(final Store.FavouriteLocation fav : favs)
      favArray[i++] = makeEntry(fav);
    favoritenLV.setAdapter(mListAdapter);

    // The adapter reads the store lists directly, not favs. getView looks up the counter in
    // favcounters by the location's identifier.
    mListAdapter.lastResult = TaxiApplication.getInstance(this).getStore().favorits;
    mListAdapter.counterList=TaxiApplication.getInstance(this).getStore().favcounters;
    mListAdapter.notifyDataSetChanged();
    favoritenLV.setOnItemClickListener(this);

    final TextView tv=(TextView)findViewById(R.id.favoriten_noFavs);
    // INVISIBLE keeps the notice's space in the layout while it is hidden.
    if(favs.size()==0)
      tv.setVisibility(View.VISIBLE);
    else
      tv.setVisibility(View.INVISIBLE);
  }

  private void deleteEntry(final int position)
  {
    // A position outside the list is ignored, but the app data is saved and the list rebuilt all
    // the same.
    if(favs.size()>position)
      favs.remove(position);
    ((TaxiApplication)this.getApplication()).storeAppData();
    setupList();
    favoritenLV.invalidate();
  }

  /**
   * Builds a text such as "Home\nKöln, Hauptstraße 12\n(3mal gerufen)" and leaves out any part
   * that is null or empty. The count is appended once for each counter whose identifier matches,
   * for example "Hauptstraße12Köln".
   */
  private String makeEntry(final Store.FavouriteLocation fav)
  {
    String entry = "";
    if(fav.name!=null && fav.name.length()>0)
      entry=fav.name+"\n";
    if(fav.city!=null && fav.city.length()>0)
      entry+=fav.city;
    if(fav.street!=null && fav.street.length()>0)
      entry+=", "+fav.street;
    if(fav.streetNumber!=null && fav.streetNumber.length()>0)
      entry+=" "+fav.streetNumber;
    final Store myStore=TaxiApplication.getInstance(this).getStore();
    if(myStore.favorits!=null && myStore.favcounters!=null)
    {
      final String identifier=fav.street+fav.streetNumber+fav.city;
      final List<Store.Haeufigkeit> fcts=myStore.favcounters;
      final int anzahlcounter=fcts.size();
      for(int j=0; j<anzahlcounter; j++)
      {
        final Store.Haeufigkeit fct=fcts.get(j);
        if(fct!=null && fct.identifier.equals(identifier))
          entry=entry+"\n("+fct.counter+"mal gerufen)";
      }
    }
    return entry;
  }

  /**
   * Each row's first line is "city street number". The second line is the count from the first
   * matching counter, or 0 when none matches; a null part shows as "null".
   */
  private class MyListAdapter extends BaseAdapter
  {
    private LayoutInflater mInflater; 
  
      public  List<Store.FavouriteLocation> lastResult;
    public  List<Store.Haeufigkeit> counterList;
    
  
    @Override
    public int getCount()
    {
      return lastResult != null ? lastResult.size() : 0;
    }
  
    @Override
    public Object getItem(int position)
    {
      // Returns the row index, not the location.
      return position;
    }
  
    @Override
    public long getItemId(int position)
    {
      return position;
    }
  
    @Override
        public View getView(int position,View convertView,ViewGroup parent)
    {
      TwoLineListItem view;
      // A recycled row is reused; a new row is inflated from the two-line list layout only when
      // none is given.
      if(convertView==null)
      {
        if(mInflater==null)
          mInflater= (LayoutInflater) FavoritenActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view= (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2,parent,false);
      }
      else
        view= (TwoLineListItem) convertView;
      TextView line1 = view.getText1();
      TextView line2 = view.getText2();

      final Store.FavouriteLocation loc= lastResult.get(position);
      String text=new String(loc.city+" "+loc.street+" "+loc.streetNumber);
      line1.setText(text);
      line1.setTextSize(16);
      int counter=0;
      if(counterList!=null)
      {
        // Built in the same way as in makeEntry, so both find the same counter.
        final String identifier=loc.street+loc.streetNumber+loc.city;
        for(final Store.Haeufigkeit ha : counterList)
        {
          if(ha!=null && ha.identifier.equals(identifier))
          {
            counter=ha.counter;
            break;
          }
        }
      }
      text = new String("("+counter+"mal genutzt)");
      line2.setText(text);
      return view;
    }
  
  }
}
