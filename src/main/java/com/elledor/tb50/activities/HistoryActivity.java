/*
 * Shows the taxi history list kept by the application and lets a tap on any row open a context
 * menu for that entry. The same `historyTaxiList` backs both the adapter and the menu handlers,
 * which look entries up by row position. So the list must not change between building the menu and
 * handling the choice. The menu offers dialling only within one hour of the last tour and deleting
 * only after that hour. Saving as favourite and blocking are offered for every non-null entry.
 * Deleting removes the entry, persists through `storeAppData` and installs a fresh adapter so the
 * list redraws.
 */
package com.elledor.tb50.activities;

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

import com.elledor.tb50.R;
import com.elledor.tb50.Store;
import com.elledor.tb50.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	
	private final static String TAG = "Taxi";
		
	/**
	 * Menu item ids; `onContextItemSelected` switches on these to tell the four choices apart.
	 */
	private static final int CALL_ID = 0;
	private static final int ADD_FAV_ID = 1;
	private static final int BLOCK_ID = 2;
	private static final int DELETE_ID = 3;
	
	/**
	 * List returned by `getTaxiHistory`; row positions in the ListView index straight into it.
	 */
	private List<Store.Taxi> historyTaxiList;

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
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        setTheme(android.R.style.Theme_Black);
        historyTaxiList = ((TaxiApplication) getApplication()).getTaxiHistory();

        ListView lv = (ListView)findViewById(R.id.history_liste);
        lv.setAdapter(new MyListAdapter());
        // Registering the ListView lets `openContextMenu` and long presses build the menu through
        // `onCreateContextMenu`.
        registerForContextMenu((ListView)findViewById(R.id.history_liste));
        ((ListView)findViewById(R.id.history_liste)).setOnItemClickListener(this);
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Log.v(TAG,"onCreateContextMenu v='"+v+"' menuInfo="+menuInfo);
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The cast holds because only the ListView is registered, and it supplies
		// `AdapterContextMenuInfo` with the row position.
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
		Log.v(TAG,"cmi.position="+cmi.position);
		
		Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
		if(selectedTaxi!=null){
			Log.v(TAG,"selected.nickName="+selectedTaxi.nickName);
			
			if(selectedTaxi.lastTour!=null){
				// 60*60*1000 = 3,600,000 ms, one hour; with a last tour at 10:00 the call entry
				// appears only before 11:00.
				long canCall = selectedTaxi.lastTour.getTime()+(60L*60L*1000L);
				if(System.currentTimeMillis()<canCall)
					menu.add(0, CALL_ID, 0, R.string.Button_Call);
			}
			
			menu.add(0, ADD_FAV_ID, 0, R.string.Button_StoreAsFavourite);
			menu.add(0, BLOCK_ID, 0, R.string.Button_Block);
			
			// An entry without `lastTour` gets neither call nor delete. At exactly one hour past
			// the tour, neither entry appears, because both tests are strict.
			if(selectedTaxi.lastTour!=null){
				long canDelete = selectedTaxi.lastTour.getTime()+(60L*60L*1000L);
				// Mirror of the call test: with a tour at 10:00, delete appears only after 11:00.
				if(System.currentTimeMillis()>canDelete)
					menu.add(0, DELETE_ID, 0, R.string.Button_Delete);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		
		Log.v(TAG,"onContextItemSelected="+item);
		
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		Log.v(TAG,"cmi.position="+cmi.position);
		
		// Position comes from the menu info; it matches the adapter order because `getItemId` is
		// the position itself.
		Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
		Log.v(TAG,"selected.nickName="+selectedTaxi.nickName);

		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		switch (item.getItemId()) {
		case CALL_ID:{
			// `ACTION_DIAL` opens the dialler with the number filled in rather than placing the
			// call.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selectedTaxi.phone)));
			handled = true;
			break;
		}
		case ADD_FAV_ID:{
			myApplication.startSetFavorite(selectedTaxi);
			handled = true;
			break;
		}
		case BLOCK_ID:{
			// The taxi is passed to `BeschwerenActivity` as XML under the extra key "taxi".
			String param = selectedTaxi.toXML();
			startActivity(new Intent(this, BeschwerenActivity.class).putExtra("taxi", param));
			handled = true;
			break;
		}
		case DELETE_ID:{
			// Removes by object, then persists, then sets a new adapter so the ListView picks up
			// the reduced count.
			historyTaxiList.remove(selectedTaxi);
			((TaxiApplication) getApplication()).storeAppData();
			ListView lv = (ListView)findViewById(R.id.history_liste);
			lv.setAdapter(new MyListAdapter());
			handled = true;
			break;
		}
		default:
			// Ids not created here fall through to the framework's handling.
			handled =super.onContextItemSelected(item);
			break;
		}
		return handled;
	}
	
	private class MyListAdapter extends BaseAdapter{
    	private LayoutInflater mInflater;
    	SimpleDateFormat df;
    	
    	@Override
		public int getCount() {
			// A null list shows zero rows instead of failing.
			return historyTaxiList!=null?historyTaxiList.size():0;
		}

		@Override
		public Object getItem(int position) {
	        // Positions at or past the end give null rather than an exception.
	        return historyTaxiList.size()>position?historyTaxiList.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// Get a View that displays the data at the specified position
        // in the data set. You can either create a View manually or inflate it
        // from an XML layout file. When the View is inflated, the framework will
        // connect any views that have IDs to the appropriate properties.
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
    		TwoLineListItem view;
    		// Inflate a new view if necessary.
    		if (convertView == null) {
    			
    			// The inflater is fetched once on the first new row and reused for later ones.
    			if(mInflater==null)
    				mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			// The built-in two-line layout inflates to a `TwoLineListItem`, whose
    			// `getText1`/`getText2` give the two lines.
    			view = (TwoLineListItem)mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
    		} else {
    			// Re-use existing view.
                view = (TwoLineListItem)convertView;
    		}
            TextView line1 = view.getText1();
            TextView line2 = view.getText2();
            Store.Taxi taxi = historyTaxiList.get(position);
            
            // Line one is the resource format string filled with the taxi's nickname.
            String fmt = getText(R.string.ListItem_History_Line1).toString();
            
            String text = String.format(fmt, taxi.nickName);
            line1.setText(text);

            // The date formatter is built once, lazily, from the pattern stored in resources.
            if(df==null)
            	df = new SimpleDateFormat(getText(R.string.ListItem_History_Line2_dateFormat).toString());
            
            // Entries without a last tour show an empty second line.
            text = taxi.lastTour!=null?df.format(taxi.lastTour):"";
            line2.setText(text);
            
            return view;
        }
	}

	@Override
	public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
		Log.v(TAG,"onItemClick  p='"+p+"' v='"+v+"' pos="+pos+"' id="+id);
		// A short tap opens the same context menu as a long press.
		openContextMenu(v);
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
		Log.v(TAG,"onItemLongClick  p='"+p+"' v='"+v+"' pos="+pos+"' id="+id);
		return false;
	}
}
