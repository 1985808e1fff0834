/*
 * Shows the taxis from the application's ride history in a two-line list and offers actions on
 * each entry through a context menu. onCreate fetches the history list once and hands it to the
 * inner adapter, which shows each taxi's nickname and last ride time. A normal tap opens the same
 * context menu as a long press. onCreateContextMenu picks the actions from the time of the last
 * ride, and onContextItemSelected looks up the taxi again by list position to dial, store as
 * favourite, report or delete it.
 */
package com.elledor.tb25.activities;

import android.app.Activity;
import android.content.Context;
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

import com.elledor.tb25.R;
import com.elledor.tb25.Store;
import com.elledor.tb25.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    private static final String TAG = "Taxi";
    /**
     * Adapter positions and context menu positions index straight into this list, so its order is
     * the display order.
     */
    private List<Store.Taxi> historyTaxiList;
    /**
     * Menu item ids used both when building the context menu and when dispatching the chosen item,
     * so they must stay distinct.
     */
    private static final int CALL_ID=0;
    private static final int ADD_FAV_ID=1;
    private static final int BLOCK_ID=2;
    private static final int DELETE_ID=3;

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
    public void onCreate(Bundle saveInstanceState)
    {
        super.onCreate(saveInstanceState);
        
        setContentView(R.layout.history);
        setTheme(android.R.style.Theme_Black);
        
        // interne List bauen
        historyTaxiList = ((TaxiApplication) getApplication()).getTaxiHistory();
        ListView lv = ((ListView)findViewById(R.id.history_liste));
        lv.setAdapter(new MyListAdapter());
        // Registering the ListView makes a long press on a row open the context menu with the row
        // position in its menu info; the click listener below opens the same menu on a short tap.
        registerForContextMenu((ListView)findViewById(R.id.history_liste));
        ((ListView) findViewById(R.id.history_liste)).setOnItemClickListener(this);
    }
    
    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
        Log.v(TAG, "onCreateContextMenu v='"+v+"' menuInfo="+menuInfo);
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // The cast holds because the menu is registered only for the list view, whose rows supply
        // AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Log.v(TAG, "cmi.position=" + cmi.position);
        Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
        if (selectedTaxi != null)
        {
            Log.v(TAG, "selected.nickName=" + selectedTaxi.nickName);
        
            // Anrufen nur innerhalb von 60min ab letzter Fahrt.
            if (selectedTaxi.lastTour != null)
            {
                // 1000 * 3600 is 3,600,000 ms, one hour: with a last ride at 12:00 the call item
                // shows until 13:00.
                long canCall = selectedTaxi.lastTour.getTime() + 1000 * 3600;
                if (System.currentTimeMillis() < canCall)
                {
                    menu.add(0, CALL_ID, 0, R.string.Button_Call);
                }
            }
            menu.add(0, ADD_FAV_ID, 0, R.string.Button_StoreAsFavourite);
            menu.add(0, BLOCK_ID, 0, R.string.Button_Block);
            
            // Loeschen erst nach 60min ab letzter Fahrt.
            if (selectedTaxi.lastTour != null)
            {
                // Same one-hour mark with the opposite test, so for a ride at 12:00 delete appears
                // only after 13:00; exactly at the mark neither call nor delete shows, and without
                // lastTour neither ever does.
                long canDelete = selectedTaxi.lastTour.getTime() + 1000 * 3600;
                if (System.currentTimeMillis() > canDelete)
                    menu.add(0, DELETE_ID, 0, R.string.Button_Delete);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Log.v(TAG, "onContextItemSelected=" + item);
        AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Log.v(TAG, "cmi.position=" + cmi.position);
        
        // The position is read from the menu info again, so it refers to the row the menu was
        // opened for.
        Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
        Log.v(TAG, "selected.nickName=" + selectedTaxi.nickName);
        
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        
        switch (item.getItemId())
        {
            case CALL_ID:
            {
                // ACTION_DIAL opens the dialer with the number filled in; the user still places
                // the call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selectedTaxi.phone)));
                return true;
            }
            
            case ADD_FAV_ID:
            {
                myApplication.startSetFavorite(selectedTaxi);
                return true;
            }
            
            case BLOCK_ID:
            {
                String param = selectedTaxi.toXML();
                startActivity(new Intent(this, BeschwerenActivity.class).putExtra("taxi", param));
                return true;
            }
            
            case DELETE_ID:
            {
                // Removes the entry, saves application data through storeAppData, then sets a
                // fresh adapter so the list redraws without it.
                historyTaxiList.remove(selectedTaxi);
                // History wieder speichern
                ((TaxiApplication) getApplication()).storeAppData();
                ListView lv = ((ListView)findViewById(R.id.history_liste));
                lv.setAdapter(new MyListAdapter());
               return true;
            }
        }
        
        return super.onContextItemSelected(item);
    }
    
    
    private class MyListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        SimpleDateFormat df;

        @Override
        public int getCount()
        {
            // A null list is shown as an empty list.
            return historyTaxiList != null ? historyTaxiList.size() : 0;
        }
        
        @Override
        public Object getItem(int position)
        {
            // Positions past the end yield null instead of throwing.
            return historyTaxiList.size() > position ? historyTaxiList.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TwoLineListItem view;

            // Recycled rows are reused; only new rows are inflated, with the inflater fetched on
            // first need and kept.
            if (convertView == null)
            {
                if (mInflater == null)
                {
                    mInflater = (LayoutInflater) HistoryActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

                view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            else
            {
                view = (TwoLineListItem) convertView;
            }

            TextView line1 = view.getText1();
            TextView line2 = view.getText2();
            String text;

            Store.Taxi taxi = historyTaxiList.get(position);

            String fmt = HistoryActivity.this.getText(R.string.ListItem_History_Line1).toString();
            text = String.format(fmt, taxi.nickName);
            line1.setText(text);

            // The date pattern comes from a resource and the formatter is built once per adapter;
            // a taxi without lastTour gets an empty second line.
            if (df == null)
                df = new SimpleDateFormat(HistoryActivity.this.getText(R.string.ListItem_History_Line2_dateFormat).toString());
            text = taxi.lastTour != null ? df.format(taxi.lastTour) : "";
            line2.setText(text);

            return view;
        }

    }
    
    @Override
    public void onItemClick(AdapterView<?> p, View v, int pos, long id)
    {
        Log.v(TAG, "onItemClick  p='"+p+"' v='"+v+"' pos="+pos+"' id="+id);
        openContextMenu(v);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> p, View v,int pos, long id)
    {
        Log.v(TAG, "onItemLongClick  p='"+p+"' v='"+v+"' pos="+pos+"' id="+id);
        return false;
    }


}
