/*
 * Shows the taxi history held by the application as a two-line list of nickname and last-tour
 * date, with a popup menu for each entry. A short tap and the registered long press both open the
 * same context menu, built for the tapped row. Which items appear depends on how long ago that
 * taxi's last tour was. A chosen item dials the taxi, hands it to the application as a favourite,
 * opens BeschwerenActivity with the taxi serialized as XML, or removes it from the list, saves the
 * app data and redraws the list.
 */
package com.elledor.tb32.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.elledor.tb32.R;
import com.elledor.tb32.Store;
import com.elledor.tb32.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Ist Main View um History anzuzeigen
 */
public class HistoryActivity extends Activity implements OnItemClickListener, OnItemLongClickListener {
	/**
	 * Log tag shared with other parts of the app, so history messages appear under the same
	 * filter.
	 */
	private static final String TAG = "Taxi";

	// Popup Menu Ids
	private static final int CALL_ID = 0;
	/**
	 * Item ids added in onCreateContextMenu and matched again in onContextItemSelected, so each
	 * must stay distinct.
	 */
	private static final int ADD_FAV_ID = 1;
	private static final int BLOCK_ID = 2;
	private static final int DELETE_ID = 3;
	
	// Liste mit Store.Taxi Items
	private List<Store.Taxi> historyTaxiList; 

	@Override
	public void onResume() {
		super.onResume();
		// Tells the application which activity is now on top; onPause reports the matching pause.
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
	
		// The adapter, the menu builder and the delete action all index this one list, so the rows
		// on screen and the positions used in the menus always refer to the same entries.
		historyTaxiList = ((TaxiApplication)getApplication()).getTaxiHistory();
		
		// History liste anzeigen
		ListView lv = (ListView) findViewById(R.id.history_liste);
		lv.setAdapter(new MyListAdapter());	

		// Long presses on the list now open the context menu; the item click listener below makes
		// short taps do the same.
		registerForContextMenu((ListView) findViewById(R.id.history_liste));
		((ListView)findViewById(R.id.history_liste)).setOnItemClickListener(this);
	}
	
	// Popup
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		Log.v(TAG, "onCreateContextMenu v='"+v+"' menuInfo="+menuInfo);
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo cmi = (AdapterContextMenuInfo) menuInfo;
		Log.v(TAG, "cmi.position="+cmi.position);
		// The row position from the menu info indexes the list directly, so it has to stay in step
		// with what the adapter shows.
		Store.Taxi selected = historyTaxiList.get(cmi.position);
		if (selected!=null) {
			Log.v(TAG, "selected.nickName="+selected.nickName);
			// Zum Antworten, wenn angerufen werden darf!
			if  (selected.lastTour != null) {
				
				// 60 * 60 * 1000 = 3,600,000 ms, one hour after the last tour. For a last tour at
				// 10:00, a menu opened at 10:30 offers Call.
				long minTimeMilSec = selected.lastTour.getTime() + 60 * 60 * 1000;
				if  (System.currentTimeMillis() < minTimeMilSec) {
					menu.add(Menu.NONE, CALL_ID, Menu.NONE, R.string.Button_Call);	
				}
			}
			
			menu.add(Menu.NONE, ADD_FAV_ID, Menu.NONE, R.string.Button_StoreAsFavourite);
			
			menu.add(Menu.NONE, BLOCK_ID, Menu.NONE, R.string.Button_Block);
			
			// Falls Einige Zeit vergangen ist, so Loeschen erlauben!
			if  (selected.lastTour != null) {
				// Same one-hour limit, reversed: at 11:30 Delete is offered instead. At exactly
				// 10:00 + 1 h both comparisons are false, so neither item appears. An entry
				// without lastTour gets neither.
				long minTimeMilSec = selected.lastTour.getTime() + 60 * 60 * 1000;
				if  (System.currentTimeMillis() > minTimeMilSec) {
					menu.add(Menu.NONE, DELETE_ID, Menu.NONE, R.string.Button_Delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.v(TAG, "onContextItemSelected="+item);
		// The menu info carries the row position the menu was built for, so the taxi is looked up
		// again here.
		AdapterContextMenuInfo cmi = (AdapterContextMenuInfo) item.getMenuInfo();
		Log.v(TAG, "cmi.position="+cmi.position);
		Store.Taxi selected = historyTaxiList.get(cmi.position);
		Log.v(TAG, "selected.nickName="+selected.nickName);
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		boolean handled = false;
		switch (item.getItemId()) {
		case CALL_ID:
			// ACTION_DIAL opens the dialer with the number filled in; the user still starts the
			// call.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+selected.phone)));
			handled = true;
			break;
		
		case ADD_FAV_ID:
			myApplication.startSetFavorite(selected);
			handled = true;			
			break;
			
		case BLOCK_ID:
			// The taxi travels to the complaint screen as an XML string under the extra "taxi".
			String serializedTaxi = selected.toXML();
			startActivity(new Intent(this, BeschwerenActivity.class)
			.putExtra("taxi", serializedTaxi));

			handled = true;			
			break;
		case DELETE_ID:			
			// Removes the entry by object. The app data is then stored so that the deletion
			// persists.
			historyTaxiList.remove(selected);
			((TaxiApplication)getApplication()).storeAppData();
			
			// neu anzeigen 
			ListView lv = (ListView) findViewById(R.id.history_liste);
			// A fresh adapter makes the list redraw without the removed row.
			lv.setAdapter(new MyListAdapter());
			
			handled = true;			
			break;
			
		default:
			// Ids not added here go to the default handling, which decides the return value.
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;		
	}

    /** An Adapter Mimiced Version */
	private class MyListAdapter extends BaseAdapter {
		
        /**
         * Fetched on the first row that needs inflating and reused afterwards.
         */
        private LayoutInflater mInflater;
        
        /**
         * Built once from a date pattern in the string resources and reused for every row.
         */
        SimpleDateFormat df;

		@Override
		public int getCount() {
			// A null list yields zero rows instead of an exception.
			return historyTaxiList != null ? historyTaxiList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// A position past the end gives null.
			return historyTaxiList.size() > position ? historyTaxiList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem v;
			// A recycled row view is reused. Only when none is given is a new two-line item
			// inflated.
			if (convertView == null) {
				if (mInflater == null) {
					mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				v = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			else {			
				v = (TwoLineListItem) convertView;
			}
			TextView line1 = v.getText1();    
			TextView line2 = v.getText2();    

			Store.Taxi fav = historyTaxiList.get(position);   
			
			// The resource string is a format pattern into which the nickname is substituted.
			String text = getText(R.string.ListItem_History_Line1).toString();
			text = String.format(text, fav.nickName );
			line1.setText(text);
			
			if (df==null) {
				String dateFormat = getText(R.string.ListItem_History_Line2_dateFormat).toString();
				df = new SimpleDateFormat(dateFormat);
			}
			// Entries without a last tour show an empty second line.
			text = fav.lastTour != null ? df.format(fav.lastTour) : "";
			line2.setText(text);	

			return v;
		}
    }
	
    public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
    	Log.v(TAG, "onItemClick  p='"+p+"' v='"+v+"' pos="+pos+"' id="+id);
    	// A short tap opens the same context menu as a long press.
    	openContextMenu(v);
    }

	public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
    	Log.v(TAG, "onItemLongClick  p='"+p+"' v='"+v+"' pos="+pos+"' id="+id);
		return false;
	}

}
