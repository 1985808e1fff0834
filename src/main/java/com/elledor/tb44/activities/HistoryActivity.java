/*
 * Shows the taxi history as a two-line list (nickname, last-tour date) and offers per-row actions
 * through a context menu that opens on a plain tap as well as on long-press. onCreate takes the
 * list from getTaxiHistory before attaching the adapter, because the adapter reads that field for
 * every row. The menu offers Call only within one hour of the last tour and Delete only after that
 * hour; Favourite and Block are always offered. Menu ids 0–3 created in onCreateContextMenu must
 * match the case labels in onContextItemSelected, and a delete saves the data and then sets a
 * fresh adapter.
 */
package com.elledor.tb44.activities;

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

import com.elledor.tb44.R;
import com.elledor.tb44.Store;
import com.elledor.tb44.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the call in onPause, so the application is told each time this screen comes
		// to the front or leaves it.
		TaxiApplication.handleTopActivityResumed(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}
	
	private static final String TAG = "Taxi";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.history);
	    
	    this.setTheme(android.R.style.Theme_Black);
	    
	    // Must run before setAdapter, since getCount and getView read historyTaxiList.
	    historyTaxiList = ((TaxiApplication)getApplication()).getTaxiHistory();
	    
	    ListView lv = (ListView)findViewById(R.id.history_liste);
	    lv.setAdapter(new MyListAdapter());
	   
	    // Registering the ListView makes the framework pass an AdapterContextMenuInfo whose
	    // position indexes historyTaxiList.
	    registerForContextMenu((ListView)findViewById(R.id.history_liste)); 	
	    ((ListView)findViewById(R.id.history_liste)).setOnItemClickListener(this);
	}

	  @Override
	  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// These ids are matched by the literal case labels 0 to 3 in onContextItemSelected, so
		// both places must change together.
		final int CALL_ID=0;
		final int ADD_FAV_ID=1;
		final int BLOCK_ID=2;
		final int DELETE_ID=3;  
		  
	    Log.v(TAG,"onCreateContextMenu v='"+v+"' menuInfo="+menuInfo);
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    Log.v(TAG,"cmi.position="+cmi.position);
	    Store.Taxi selected = historyTaxiList.get(cmi.position);
	    if(selected!=null) {
	    	Log.v(TAG,"selected.nickName="+selected.nickName);
	    	
	    	// Call (for one hour after the last tour)
	    	if(selected.lastTour!=null) {
	    		// 60*60*1000 is 3,600,000 ms, so a tour ending at 12:00 makes Call available until
	    		// 13:00.
	    		long limit = selected.lastTour.getTime()+(60*60*1000);
	    		if(System.currentTimeMillis()<limit)
	    			menu.add(Menu.NONE, CALL_ID, 0, R.string.Button_Call);
	    	}
	    	
	    	// Store as Favourite 
	    	menu.add(Menu.NONE, ADD_FAV_ID, 0, R.string.Button_StoreAsFavourite);
	    	
	    	// Block 
	    	menu.add(Menu.NONE, BLOCK_ID, 0, R.string.Button_Block);
	    	
	    	// Delete (only after the call hour is over)
	    	if(selected.lastTour!=null) {
	    		long limit = selected.lastTour.getTime()+(60*60*1000);
	    		// The comparison is strict, so at exactly the limit neither Call nor Delete
	    		// appears, and with a null lastTour neither appears at all.
	    		if(System.currentTimeMillis()>limit)
	    			menu.add(Menu.NONE, DELETE_ID, 0, R.string.Button_Delete);
	    	}
	    }
	  }
	  
	  @Override
      public boolean onContextItemSelected(MenuItem item) {
	    Log.v(TAG,"onContextItemSelected="+item);
    	AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    Log.v(TAG,"cmi.position="+cmi.position);
	    // The row is looked up again by position because only the menu info, not the taxi, travels
	    // with the selected item.
	    Store.Taxi selected = historyTaxiList.get(cmi.position);
    	Log.v(TAG,"selected.nickName="+selected.nickName);
    	TaxiApplication myApplication = TaxiApplication.getInstance( this );
	    
	    boolean ok = false;
	    
	    switch (item.getItemId()) {
	      case 0: { // Call 
	        // ACTION_DIAL opens the dialer with the number filled in; the user still has to place
	        // the call.
	        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+selected.phone)));
	        ok = true;
	        break;
	      }
	      case 1: { // Add to Favorites  
	    	  myApplication.startSetFavorite( selected );
	        ok = true;
	        break;
	      }
	      case 2: { // Block
	        // The taxi travels to BeschwerenActivity as an XML string under the extra key "taxi".
	        String xml = selected.toXML();
	        startActivity(new Intent(this, BeschwerenActivity.class).putExtra("taxi", xml));
	        
	        ok = true;
	        break;
	      }	    	  
	      case 3: { // Delete
	    	    
	        // Removal goes through the list's equals on the taxi object; the change is then saved,
	        // and a new adapter is set so the ListView redraws without the row.
	        historyTaxiList.remove(selected); 
	        ((TaxiApplication)getApplication()).storeAppData();
		    ListView lv = (ListView)findViewById(R.id.history_liste);
		    lv.setAdapter(new MyListAdapter());
	        ok = true;
	        break;
	      }	    	  
	    
	      default: ok = super.onContextItemSelected(item);
	    };
	    
	    return(ok);
	  }
  
	/**
	 * A plain tap opens the same context menu as a long-press on the tapped row.
	 */
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		Log.v( TAG, "onItemClick  p='" + parent + "' v='" + view + "' pos=" + position + "' id=" + id );
	    openContextMenu( view );
	}

	public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id )
	{
		Log.v( TAG, "onItemLongClick  p='" + parent + "' v='" + view + "' pos=" + position + "' id=" + id );
		return false;
	}  
  
	
	
	private List<Store.Taxi> historyTaxiList;

	
	private class MyListAdapter extends BaseAdapter {

		public int getCount() {
			// Yields an empty list while historyTaxiList is null.
			return historyTaxiList!=null ? historyTaxiList.size() : 0;
		}

		public Object getItem(int position) {
			// Positions at or beyond the list size give null instead of throwing.
			return historyTaxiList.size()>position ? historyTaxiList.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		private LayoutInflater mInflater;

		/**
		 * Reuses convertView when the list recycles a row; otherwise it inflates the platform
		 * two-line layout, fetching the inflater once per adapter.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem view;
			if (convertView == null) {
				if(mInflater==null)
					mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				view = (TwoLineListItem)mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
				}
			else view = (TwoLineListItem)convertView;

			TextView line1 = view.getText1();
			TextView line2 = view.getText2();
			
			Store.Taxi taxi = historyTaxiList.get(position);
		    // Create one Taxi item
			String line1Text = getText(R.string.ListItem_History_Line1).toString();
		    // The resource text is a format pattern; its placeholder receives the nickname.
		    line1Text = String.format(line1Text, taxi.nickName);
		    line1.setText(line1Text);
		    
		    // The formatter is built once per adapter from the resource pattern, so each new
		    // adapter (after a delete, for example) rebuilds it.
		    if(df==null) {
		    	String dateFormat = getText(R.string.ListItem_History_Line2_dateFormat).toString();
		    	df = new SimpleDateFormat(dateFormat);
		    }
		    String line2Text = df.format(taxi.lastTour);
			
			line2.setText(line2Text);
			
			return view;
		}
		 
		SimpleDateFormat df;
		
	}

}
