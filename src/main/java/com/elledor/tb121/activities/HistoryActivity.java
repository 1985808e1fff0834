/*
 * Shows the taxi history held by TaxiApplication as a list and offers actions on each entry
 * through a context menu. onCreate takes the list from the application, binds MyListAdapter to it,
 * which draws each entry as a nickname line and a formatted last-tour date line, and registers the
 * list for the context menu; a plain tap opens the same menu through onItemClick.
 * onCreateContextMenu picks the items by the age of the entry's last tour. onContextItemSelected
 * finds the entry by the same position, then dials, sets a favourite, starts BeschwerenActivity,
 * or deletes, stores and rebinds the list. onResume and onPause report this activity to
 * TaxiApplication.
 */
package com.elledor.tb121.activities;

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

import com.elledor.tb121.R;
import com.elledor.tb121.Store;
import com.elledor.tb121.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * History Activity
 */

public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	// Debugging
	 private static final String TAG = "Taxi";

	// Context Menu Item IDs
	 private static final int CALL_ID = 0;
	 /**
	  * Item IDs set in onCreateContextMenu and matched in the switch of onContextItemSelected, so
	  * each must stay distinct.
	  */
	 private static final int ADD_FAV_ID = 1;
	 private static final int BLOCK_ID = 2;
	 private static final int DELETE_ID = 3;
	
    /**
     * Shared by the adapter and both menu handlers; a list position is used directly as an index
     * into this list, so it must hold the same entries in the same order as the adapter shows.
     */
    private List<Store.Taxi> historyTaxiList;
    
 // Activity lifecycle  
    @Override  
    public void onResume() {  
            super.onResume();  
            // Tells the application that this activity is now in front; onPause sends the matching
            // paused call.
            TaxiApplication.handleTopActivityResumed(this); 
    } 
    
    // Activity lifecycle  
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
        
        // Deleting later removes the entry from this same list reference before storeAppData is
        // called.
        historyTaxiList = ((TaxiApplication)getApplication()).getTaxiHistory();
        
        ListView alv = (ListView) findViewById(R.id.history_liste); 
        alv.setAdapter( new MyListAdapter()); 

    	// Long-press menus work through this registration; onItemClick opens the same menu on a
    	// plain tap.
    	registerForContextMenu((ListView) findViewById(R.id.history_liste));

    	((ListView) findViewById(R.id.history_liste)).setOnItemClickListener(this);

    }
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
      Log.v(TAG, "onCreateContextMenu v='" + v + "' menuInfo=" + menuInfo);
      super.onCreateContextMenu(menu, v, menuInfo);
      // The cast holds because the menu is registered on a ListView, which supplies
      // AdapterContextMenuInfo with the row position.
      AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
  	  Log.v(TAG, "cmi.position=" + cmi.position);

  	  // The row position indexes the history list directly, matching getItemId, which returns the
  	  // position.
  	  Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
      if (selectedTaxi != null)
      {
  	    Log.v(TAG, "selected.nickName=" + selectedTaxi.nickName);

  	    // Menu "Call" nur anzeigen, wenn Tour noch nicht länger als eine Stunde her ist
	    if (selectedTaxi.lastTour != null)
	    {
		    // 1000 * 60 * 60 is 3,600,000 ms; a tour at 10:00 offers Call only while the time is
		    // before 11:00.
		    long canCall = selectedTaxi.lastTour.getTime() + (1000 * (60 * 60)); // verbietet call wenn tour älter als 1h
		    if (System.currentTimeMillis() < canCall)
		    {
		    	menu.add(0, CALL_ID, 0, R.string.Button_Call);
		    }
	    }
	    
	    // Menu "Favorite" immer anzeigen
	    menu.add(0, ADD_FAV_ID, 0, R.string.Button_StoreAsFavourite);
	    // Menu "Unzufrieden" immer anzeigen
	    menu.add(0, BLOCK_ID, 0, R.string.Button_Block);
	    // Menu History Item  "Delete" nur anzeigen, wenn Tour schon länger als eine Stunde her ist

	    if (selectedTaxi.lastTour != null)
	    {
		    long canDelete = selectedTaxi.lastTour.getTime() + (1000 * (60 * 60)); // verbietet delete innerhalb 1h nach tour
		    // Delete appears only strictly after the hour has passed; at exactly the one-hour mark
		    // neither Call nor Delete is added, and an entry with no lastTour gets neither.
		    if (System.currentTimeMillis() > canDelete)
		    {
		    	menu.add(0, DELETE_ID, 0, R.string.Button_Delete);
		    }
	    }
      }
    }
    
    
    
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
          Log.v(TAG, "onContextItemSelected=" + item);
    	  // The menu info carries the position of the row that opened this menu.
    	  AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      	  Log.v(TAG, "cmi.position=" + cmi.position);

    	  Store.Taxi selected = historyTaxiList.get(cmi.position);
    	  Log.v(TAG, "selected.nickName=" + selected.nickName);
  
    	  TaxiApplication myApplication = TaxiApplication.getInstance(this);
    	  
    	  switch (item.getItemId()) 
    	  {
	        case CALL_ID:
		        // ACTION_DIAL opens the dialer with the number filled in; the user still has to
		        // place the call.
		        startActivity(new Intent(Intent.ACTION_DIAL, (Uri.parse("tel:" + selected.phone))));
	        	return true;
	    	case ADD_FAV_ID:
	        	
	        	myApplication.startSetFavorite(selected);
	            	
	        	return true;
	    	case BLOCK_ID:
	    		// The entry is serialised to XML so it can travel as a String extra under the key
	    		// "taxi".
	    		String data = selected.toXML();
	    		
	       		startActivity(new Intent(this, BeschwerenActivity.class).putExtra("taxi", data));
	      	  
	    		return true;

	    	case DELETE_ID:
	        	
	    		// The entry is removed and the data stored before the list is rebuilt, so the
	    		// screen matches what was saved.
	    		historyTaxiList.remove(selected);
	    		((TaxiApplication)getApplication()).storeAppData();
			    ListView alv = (ListView) findViewById(R.id.history_liste); 
			    // A fresh adapter makes the ListView query getCount again and redraw every row
			    // without the deleted entry.
			    alv.setAdapter( new MyListAdapter()); 
	            	
	    		return true;

	      default:
	          return super.onContextItemSelected(item);
	      }
    }
    
    
    // ListView Click Listener
	@Override
	public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
        Log.v(TAG, "onItemClick  p='" + p + "' v='" + v + "' pos=" + pos + "' id=" + id);
        // Opens the context menu on the tapped row, so tap and long-press lead to the same
        // choices.
        openContextMenu(v);
	}

    // ListView Click Listener
	@Override
	public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
        Log.v(TAG, "onItemLongClick  p='" + p + "' v='" + v + "' pos=" + pos + "' id=" + id);
		return false;
	}
    
    /**
     * Reads historyTaxiList from the activity on every call, so rows reflect the list's current
     * contents.
     */
    private class MyListAdapter extends BaseAdapter {

        private LayoutInflater mInflater; 
        SimpleDateFormat df;

        public int getCount() {
            // A null list gives zero rows instead of an exception.
            return (historyTaxiList != null) ? historyTaxiList.size() : 0;
        }

        public Object getItem(int position) {
            // A position past the end yields null instead of throwing.
            return (historyTaxiList.size() > position) ? historyTaxiList.get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }

		@Override 
        public View getView(int position, View convertView, ViewGroup parent) { 
                TwoLineListItem view;
                // A recycled row is reused when the ListView offers one; a new one is inflated
                // only when none is given.
                if (convertView == null) { 

                	// The inflater is fetched once per adapter and kept for later rows.
                	if (mInflater == null)
                	{
                        // make the inflater
                	    mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                	}
                
                    // The platform layout simple_list_item_2 has a TwoLineListItem root, which the
                    // cast depends on.
                    view = (TwoLineListItem) mInflater.inflate(
                            android.R.layout.simple_list_item_2, parent, false);
                }
                else
                {
                	view = (TwoLineListItem) convertView;
                }
                
                // Now we can fill the layout with the right values 
                TextView line1 = view.getText1();
                TextView line2 = view.getText2();

                Store.Taxi taxi = historyTaxiList.get(position); 

        		// The nickname is substituted into the line-one format string from the resources.
        		String format = HistoryActivity.this.getText(R.string.ListItem_History_Line1).toString();
        		String text = String.format(format, taxi.nickName);
        		line1.setText(text);
 
                if (df == null) {
                	// The date pattern comes from the resources and the formatter is built once
                	// per adapter, then reused for every row.
                	df = new SimpleDateFormat(HistoryActivity.this.getText(R.string.ListItem_History_Line2_dateFormat).toString());
                }
                
                // An entry without a last tour shows an empty second line.
                text = (taxi.lastTour != null) ? df.format(taxi.lastTour) : "";
                line2.setText(text);

                return view; 
        } 
} 
    
}
