/*
 * Shows the taxi history kept by the application in a list and offers actions for each entry
 * through a context menu. onCreate takes the list from the application and binds it through
 * MyListAdapter, which renders each entry's nickname and last-tour date. A plain tap opens the
 * same context menu as a long press. onCreateContextMenu picks which actions to offer based on how
 * long ago the entry's last tour was. onContextItemSelected then dials the number, stores the
 * entry as a favourite, opens BeschwerenActivity, or deletes the entry. The adapter and both menu
 * handlers index into the same historyTaxiList by list position.
 */
package com.elledor.tb22.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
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

import com.elledor.tb22.R;
import com.elledor.tb22.Store;
import com.elledor.tb22.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Zeigt die History an.
 */
public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
  private static final String TAG = "Taxi";

  /**
   * Filled in onCreate. A list-view position is used directly as an index here, so the adapter
   * rows and the menu handlers must see the same order.
   */
  private List<Store.Taxi> historyTaxiList;


/* (non-Javadoc)
   * @see android.app.Activity#onResume()
   */
  @Override
  public void onResume()
  {
    super.onResume();
    // Tells the application this activity is now on top; onPause makes the matching paused call.
    TaxiApplication.handleTopActivityResumed(this);
  }


/* (non-Javadoc)
   * @see android.app.Activity#onPause()
   */
  @Override
  public void onPause()
  {
    super.onPause();
    TaxiApplication.handleTopActivityPaused(this);
  }


/* (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.history);
    setTheme(android.R.style.Theme_Black);

    historyTaxiList = ((TaxiApplication)getApplication()).getTaxiHistory();

    ListView lv = (ListView)findViewById(R.id.history_liste);
    lv.setAdapter(new MyListAdapter());

    // Registering enables the long-press context menu. The item click listener set next makes a
    // short tap open the same menu.
    registerForContextMenu((ListView)findViewById(R.id.history_liste));

    ((ListView)findViewById(R.id.history_liste)).setOnItemClickListener(this);
  }


  /* (non-Javadoc)
   * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    Log.v("Taxi", "onCreateContextMenu v='"+v+"' menuInfo="+menuInfo);

    super.onCreateContextMenu(menu, v, menuInfo);

    // The cast holds because the menu is registered only on the list view, whose menu info carries
    // the row position.
    AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo)menuInfo;

    Log.v("Taxi", "cmi.position="+cmi.position);

    Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);

    if(selectedTaxi != null)
    {
      Log.v("Taxi", "selected.nickName="+selectedTaxi.nickName);

      if(selectedTaxi.lastTour != null)
      {
        // Call is offered only within one hour (3,600,000 ms) after the last tour. For a tour at
        // 12:00, Call shows until 13:00 and Delete only after 13:00. At exactly 13:00 neither is
        // shown, and an entry without lastTour gets neither.
        final long canCall = selectedTaxi.lastTour.getTime() + 1000*60*60;
        if(System.currentTimeMillis() < canCall)
        {
          menu.add(0, CALL_ID, 0, R.string.Button_Call);
        }
      }
      // Favourite and block are offered for every non-null entry, whatever its tour time.
      menu.add(0, ADD_FAV_ID  , 0, R.string.Button_StoreAsFavourite);
      menu.add(0, BLOCK_ID    , 0, R.string.Button_Block);

      if(selectedTaxi.lastTour != null)
      {
        final long canDelete = selectedTaxi.lastTour.getTime() + 1000*60*60;
        if(System.currentTimeMillis() > canDelete)
        {
          menu.add(0, DELETE_ID , 0, R.string.Button_Delete);
        }
      }
    }
  }


  /**
   * Menu item IDs; onContextItemSelected switches on these same values.
   */
  private static final int CALL_ID    = 0;
  private static final int ADD_FAV_ID = 1;
  private static final int BLOCK_ID   = 2;
  private static final int DELETE_ID  = 3;

  /* (non-Javadoc)
   * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    Log.v("Taxi", "onContextItemSelected="+item);

    AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

    Log.v("Taxi", "cmi.position="+cmi.position);

    // The entry is looked up again from the position in the menu info, because the menu built in
    // onCreateContextMenu holds no reference to it.
    Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);

    Log.v("Taxi", "selected.nickName="+selectedTaxi.nickName);

    boolean handled = true;

    TaxiApplication myApplication = TaxiApplication.getInstance(this);

    switch(item.getItemId())
    {
      case CALL_ID:
        handled=true;
        // ACTION_DIAL only opens the dialer with the number filled in; the user still starts the
        // call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+selectedTaxi.phone)));
      break;

      case ADD_FAV_ID:
        handled = true;
        myApplication.startSetFavorite(selectedTaxi);
      break;

      case BLOCK_ID:
      {
        handled = true;

        // The entry is passed as its XML string under the extra "taxi", for the receiving activity
        // to rebuild.
        final String param = selectedTaxi.toXML();
        startActivity(new Intent(this, BeschwerenActivity.class).putExtra("taxi", param));
      }
      break;

      case DELETE_ID:
      {
        // Removes by object, then persists the application data so the deletion survives a
        // restart.
        historyTaxiList.remove(selectedTaxi);
        ((TaxiApplication)getApplication()).storeAppData();

        ListView lv = (ListView)findViewById(R.id.history_liste);

        // A fresh adapter makes the list view re-read the count and rows from the shortened list.
        lv.setAdapter(new MyListAdapter());
        handled = true;
      }
      break;

      default:
        // IDs not handled here go to the platform default, whose result is returned.
        handled = super.onContextItemSelected(item);
      break;
    }


    return handled;
  }

  /* (non-Javadoc)
   * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
   */
  public void onItemClick(AdapterView<?> p, View v, int pos, long id)
  {
    Log.v("Taxi", "onItemClick  p='"+p+"' v='"+v+"' pos="+pos+"' id="+id);

    // Makes a short tap behave like a long press by showing the registered context menu for the
    // tapped row.
    this.openContextMenu(v);
  }

  /* (non-Javadoc)
   * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
   */
  public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id)
  { Log.v("Taxi", "onItemLongClick  p='"+p+"' v='"+v+"' pos="+pos+"' id="+id);
    return false;
  }



  /**
   * Renders each history entry as a two-line row: the formatted nickname on top and the last-tour
   * date below.
   */
  private class MyListAdapter extends BaseAdapter
  {
    private LayoutInflater mInflater;

    public MyListAdapter()
  {
      super();
    }


    public int getCount()
    {
      // A null list is shown as an empty list.
      return historyTaxiList != null ? historyTaxiList.size() : 0;
    }

    public Object getItem(int position)
    {
      // Returns null for positions past the end instead of throwing.
      return historyTaxiList.size() > position ? historyTaxiList.get(position) : null;
    }


    public long getItemId(int pos)
    {
      return pos;
    }


    public View getView(int pos, View cnvView, ViewGroup parent)
    {
      TwoLineListItem view;

      // Reuses the recycled row when one is offered and only inflates a new one otherwise.
      if(cnvView == null)
      {
        if(mInflater == null)
        {
          // The inflater is fetched once, on first need, and kept for later rows.
          mInflater = (LayoutInflater)getSystemService(MainActivity.LAYOUT_INFLATER_SERVICE);
        }

        // The platform layout simple_list_item_2 is inflated and cast to TwoLineListItem, whose
        // getText1 and getText2 give the two lines.
        view = (TwoLineListItem)mInflater.inflate( android.R.layout.simple_list_item_2, parent, false);
      }
      else
      {
        view = (TwoLineListItem)cnvView;
      }

      TextView line1 = view.getText1();
      TextView line2 = view.getText2();
      Store.Taxi taxi = historyTaxiList.get(pos);
      // The first line comes from a resource format string, with the nickname filled in by
      // String.format.
      String fmt = HistoryActivity.this.getText(R.string.ListItem_History_Line1).toString();
      String text = String.format(fmt, taxi.nickName);
      line1.setText(text);

      if(df == null)
      {
        // The date pattern comes from resources and is compiled once per adapter; every delete
        // creates a new adapter, so it is built again then.
        df = new SimpleDateFormat(HistoryActivity.this.getText(R.string.ListItem_History_Line2_dateFormat).toString());
      }

      // An entry without a lastTour shows an empty second line, because SimpleDateFormat.format throws on null.
      text = taxi.lastTour != null ? df.format(taxi.lastTour) : "";
      line2.setText(text);

      return view;
    }
    
    /**
     * Lazily created in getView and shared by all rows of this adapter.
     */
    private SimpleDateFormat df;

  }
}
