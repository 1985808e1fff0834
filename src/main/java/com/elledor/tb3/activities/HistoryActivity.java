/*
 * Shows the taxis returned by the application's getTaxiHistory as a two-line list and offers
 * actions for each entry through a context menu. onCreate fetches the list once into
 * historyTaxiList, and the inner adapter, the menu builder and the action handler all index it by
 * the same row position. A short tap opens the same context menu as a long press, and
 * onCreateContextMenu picks the actions from the time of the taxi's lastTour. An action either
 * opens the dialer, hands the taxi to the application as a favourite, opens BeschwerenActivity
 * with the taxi as XML, or deletes the entry, calls storeAppData and rebuilds the adapter.
 */
package com.elledor.tb3.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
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

import com.elledor.tb3.R;
import com.elledor.tb3.Store;
import com.elledor.tb3.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private static final String TAG = "Taxi";
    /**
     * Item ids for the context menu; onContextItemSelected switches on them to choose the action.
     */
    private static final int CALL_ID = 0;
    private static final int ADD_FAV_ID = 1;
    private static final int BLOCK_ID = 2;
    private static final int DELETE_ID = 3;
    
    /**
     * Taken from the application in onCreate; adapter positions are indexes into this list, so the
     * menu handlers use cmi.position directly.
     */
    private List<Store.Taxi> historyTaxiList;
    

    @Override
    public void onResume() {
        super.onResume();
        // Paired with handleTopActivityPaused in onPause, the same pattern the other screens here
        // use.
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
        setContentView(R.layout.history);
        setTheme(android.R.style.Theme_Black);
        TaxiApplication myApplication = (TaxiApplication) getApplication();
        historyTaxiList = myApplication.getTaxiHistory();
        ListView lv = (ListView)findViewById(R.id.history_liste);
        lv.setAdapter(new MyListAdapter());

        // Registering the list lets a long press open the context menu; the item-click listener
        // set next makes a short tap open it too, through onItemClick.
        registerForContextMenu((ListView)findViewById(R.id.history_liste));
        ((ListView)findViewById(R.id.history_liste)).setOnItemClickListener(this);

    }


    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        Log.v(TAG, "onCreateContextMenu v='" + v + "' menuInfo=" + menuInfo);
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;                       
        Log.v(TAG, "cmi.position=" + cmi.position);

         // The menu belongs to the ListView, so menuInfo is an AdapterContextMenuInfo whose
         // position is the row index in historyTaxiList.
         Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
        if (selectedTaxi != null) {
            Log.v(TAG, "selected.nickName=" + selectedTaxi.nickName);

            if (selectedTaxi.lastTour != null) {
                // Call is offered only within one hour after lastTour: with lastTour at 10:00,
                // canCall is 11:00 and the item shows until then.
                long canCall = selectedTaxi.lastTour.getTime() + 60 * 60 * 1000 ;
                if (System.currentTimeMillis() < canCall) {
                    menu.add(Menu.NONE, CALL_ID, Menu.NONE, R.string.Button_Call);
                }
            }
            menu.add(Menu.NONE, ADD_FAV_ID, Menu.NONE,
                    R.string.Button_StoreAsFavourite);
            menu.add(Menu.NONE, BLOCK_ID, Menu.NONE, R.string.Button_Block);
            // Delete uses the same one-hour mark the other way round, so an entry is callable or
            // deletable but not both; at exactly the mark neither appears, and a taxi without
            // lastTour gets neither.
            if (selectedTaxi.lastTour != null) {
                long canDelete = selectedTaxi.lastTour.getTime() + 60 * 60 * 1000 ;
                if (System.currentTimeMillis() > canDelete) {
                    menu.add(Menu.NONE, DELETE_ID, Menu.NONE, R.string.Button_Delete);
                }
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.v(TAG, "onContextItemSelected=" + item);
        // The row position that built the menu comes back through the item's menu info.
        AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();                       
        Log.v(TAG, "cmi.position=" + cmi.position);
        Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
        Log.v(TAG, "selected.nickName=" + selectedTaxi.nickName);

        TaxiApplication myApplication = TaxiApplication
                .getInstance(HistoryActivity.this);

        boolean ret;

        switch (item.getItemId()) {
            case CALL_ID:
                {
                    // Open the dialer with the taxi's phone number
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selectedTaxi.phone ));
                    startActivity(intent);
                    ret = true;
                }
                break;
            case ADD_FAV_ID:
                myApplication.startSetFavorite( selectedTaxi );
                ret = true;
                break;
            case BLOCK_ID:
                // The taxi is passed to BeschwerenActivity as an XML string extra under the key
                // "taxi".
                String param = selectedTaxi.toXML();
                startActivity(new Intent(HistoryActivity.this,
                        BeschwerenActivity.class).putExtra("taxi", param ));
                ret = true;
                break;

            case DELETE_ID:
                // Removes the object from the list this activity holds and then calls
                // storeAppData; a fresh adapter is set so the ListView redraws without the row,
                // and it also creates a new date formatter.
                historyTaxiList.remove(selectedTaxi);
                ((TaxiApplication) getApplication()).storeAppData();
                ListView lv = (ListView) findViewById(R.id.history_liste);
                lv.setAdapter(new MyListAdapter());
                ret = true;
                break; 

            default:
                // Ids not handled above go to the framework's handling.
                ret = super.onContextItemSelected(item);
                break;

        }
        return ret;
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
        Log.v(TAG, "onItemClick  p='" + p + "' v='" + v + "' pos=" + pos + "' id=" + id);
        // Opening the context menu for the tapped row view gives a short tap the same actions as a
        // long press.
        openContextMenu(v); 
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
     */
    public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
        Log.v(TAG, "onItemLongClick  p='" + p + "' v='" + v + "' pos=" + pos + "' id=" + id);
        // Returning false leaves the long press unconsumed.
        return false;
    }

    /**
     * Reads historyTaxiList directly, so it always reflects the current list contents, and each
     * position doubles as the item id.
     */
    private class MyListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        SimpleDateFormat df;
        
        @Override
        public int getCount() {
            // A null list yields an empty list view rather than an exception.
            return (historyTaxiList != null) ? historyTaxiList.size() : 0;
             }
       
        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null instead of throwing.
            return (historyTaxiList.size() > position ) ? historyTaxiList.get(position) : null;
             }
       
        @Override
        public long getItemId(int position) {
            return position;
             }
       
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
             TwoLineListItem view;
             // Rows are recycled: a platform two-line row is inflated only when no view is offered
             // for reuse, and the inflater is looked up once, on first need.
             if (convertView == null) {
               if (mInflater == null) {
                  mInflater = (LayoutInflater) HistoryActivity.this.getSystemService(
                          Context.LAYOUT_INFLATER_SERVICE);
                }
               view = (TwoLineListItem)mInflater.inflate(android.R.layout.simple_list_item_2,
                    parent, false);
             } else {
               view = (TwoLineListItem) convertView;
             }
             TextView line1 = view.getText1();
             TextView line2 = view.getText2();

             Store.Taxi taxi = historyTaxiList.get(position);
             // Line one is the nickName formatted into a pattern from string resources; line two
             // is the lastTour date in a pattern also taken from resources.
             String fmt = HistoryActivity.this.getText(R.string.ListItem_History_Line1).toString();
             String text = String.format(fmt, taxi.nickName);
             
             line1.setText(text);
             // The formatter is created on the first row and reused for every later row of this
             // adapter.
             if (df == null) {    
                 df = new SimpleDateFormat(HistoryActivity.this.getText(R.string.ListItem_History_Line2_dateFormat).toString());
             }
             // A taxi without a lastTour shows an empty second line, because formatting a null date throws.
             text = (taxi.lastTour != null) ? df.format(taxi.lastTour) : "";
             line2.setText( text );
             return view;
        }
      }
    

}
