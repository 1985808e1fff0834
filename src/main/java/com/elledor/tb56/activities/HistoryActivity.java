/*
 * Shows the stored taxi history as a two-line list and offers per-entry actions through a context
 * menu that opens on a normal tap. onCreate takes the history list from the application object and
 * binds an adapter that reads that list directly for every row. Tapping a row calls
 * openContextMenu, which builds the menu from the tapped entry and the time of its last tour.
 * onContextItemSelected then dials the number, stores the taxi as favourite, opens the complaint
 * screen with the taxi as XML, or deletes the entry, saves the app data and rebinds a fresh
 * adapter.
 */
package com.elledor.tb56.activities;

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

import com.elledor.tb56.R;
import com.elledor.tb56.Store.Taxi;
import com.elledor.tb56.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Both listener interfaces are implemented, but onCreate registers only the item-click listener.
 */
public class HistoryActivity extends Activity implements OnItemClickListener, OnItemLongClickListener {
	
	private static final String TAG = "Taxi";
	
	/**
	 * Item ids given to menu.add and matched again in the switch of onContextItemSelected, so each
	 * value must stay distinct.
	 */
	private static final int CALL_ID = 0;
	private static final int ADD_FAV_ID = 1;
	private static final int BLOCK_ID = 2;
	private static final int DELETE_ID = 3;
	
	/**
	 * Indexed by list position in both menu callbacks and in the adapter, so rows and entries must
	 * stay aligned; the delete action changes this list and then rebinds the adapter.
	 */
	private List<Taxi> historyTaxiList;
	
	@Override
	public void onResume() {
		super.onResume();
		// Each lifecycle change is reported to the application, paired with the pause call below.
		TaxiApplication.handleTopActivityResumed(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		setTheme(android.R.style.Theme_Black);
		
		// Assigned before the adapter is bound, so that getCount sees the list on the first
		// layout.
		historyTaxiList = ((TaxiApplication)getApplication()).getTaxiHistory();
		
		ListView lv = (ListView) findViewById(R.id.history_liste);
		lv.setAdapter(new MyListAdapter());
		//Registrierung des ContextMenus
		registerForContextMenu((ListView)findViewById(R.id.history_liste));
		//Event, bei dem das ContextMenu wieder geöffnet wird
		((ListView)findViewById(R.id.history_liste)).setOnItemClickListener(this);
	}
	
	/**
	 * ContextMenu
	 */
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		Log.v(TAG, "onCreateContextMenu"+" v='"+v+"' menuInfo="+menuInfo);
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		//ContextMenuInfo, da hier die Positionierung sichtbar wird
		AdapterView.AdapterContextMenuInfo cmi = (AdapterContextMenuInfo) menuInfo;
		// The position is the row index and is used directly as an index into historyTaxiList.
		Log.v(TAG, "cmi.position="+cmi.position);
		
		//Ausgewähltes Objekt aus der Liste holen
		Taxi selected = historyTaxiList.get(cmi.position);
		
		//Wenn nicht null
		if (selected!=null) {
			
			Log.v(TAG, "selected.nickName="+selected.nickName);
			
			if (selected.lastTour != null) {
				// For a last tour at 10:00, canCall is 11:00 and Call is offered only before then;
				// Delete below is offered only after it. Both checks are strict, so at exactly
				// 11:00 neither appears, and with no lastTour neither is ever added.
				long canCall = selected.lastTour.getTime() + 60*60*1000;
				if (System.currentTimeMillis() < canCall) {			
					menu.add(Menu.NONE, CALL_ID, Menu.NONE, R.string.Button_Call);
				}
			}
			
			menu.add(Menu.NONE, ADD_FAV_ID, Menu.NONE, R.string.Button_StoreAsFavourite);
			menu.add(Menu.NONE, BLOCK_ID, Menu.NONE, R.string.Button_Block);
			
			if (selected.lastTour != null) {
				long canDelete = selected.lastTour.getTime() + 60*60*1000;
				if (System.currentTimeMillis() > canDelete) {			
					menu.add(Menu.NONE, DELETE_ID, Menu.NONE, R.string.Button_Delete);
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		Log.v(TAG, "onContextItemSelected="+item);
		
		// The menu info belongs to the row the menu was built for, so the position matches the
		// entry checked in onCreateContextMenu.
		AdapterView.AdapterContextMenuInfo cmi = (AdapterContextMenuInfo) item.getMenuInfo();
		Log.v(TAG, "cmi.position="+cmi.position);
		Taxi selected = historyTaxiList.get(cmi.position);
		Log.v(TAG, "selected.nickName="+selected.nickName);
		
		//Instanz(Taxi Application)zurückgeben
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		switch(item.getItemId()) {
		
			//Taxi anrufen
			case CALL_ID: {
				
				// ACTION_DIAL opens the dialer with the number filled in and does not place the
				// call itself.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selected.phone)));
				return true;
					
			}
			
			//Taxi als Favoriten speichern
			case ADD_FAV_ID: {
				
				myApplication.startSetFavorite(selected);
				return true;
				
			}
			
			//Taxifahrer sperren
			case BLOCK_ID: {
				
				//Speichere ausgewähltes Taxi als String in param Variable
				String param = selected.toXML();
				//Öffne BeschwerdeActivity mit Bundle param
				startActivity(new Intent(HistoryActivity.this, BeschwerenActivity.class).putExtra("taxi", param));
				return true;
				
			}
			
			//Taxi Elemente entfernen
			case DELETE_ID: {
				// List.remove(Object) drops the first element equal to selected, then the change
				// is saved so that it outlasts the session.
				historyTaxiList.remove(selected);
				((TaxiApplication)getApplication()).storeAppData();
				//Aktualisisere die Liste
				ListView lv = (ListView) findViewById(R.id.history_liste);
				// A new adapter makes the ListView read the shorter count again, so rows no longer
				// point past the end of the list.
				lv.setAdapter(new MyListAdapter());
				return true;
				
			}
		}
			
		// Ids not handled above go to the default handling.
		return super.onContextItemSelected(item);
	}
	
	//Beim Klick auf einen Eintrag öffnet sich das ContextMenu
	@Override
	public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
		Log.v(TAG, "onItemClick"+" p='"+p+"' v='"+v+"' pos="+pos+"' id="+id);
		
		// Opening the menu on the tapped row view runs onCreateContextMenu with that row's
		// position, so a tap and a long press give the same menu.
		openContextMenu(v);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
		Log.v(TAG, "onItemLongClick"+" p='"+p+"' v='"+v+"' pos="+pos+"' id="+id);
		
		
		// Returning false leaves the long press unconsumed.
		return false;
	}
	
	/**
	 * Adapter that renders each history entry as a nickname line and a date line, creating its
	 * inflater and date format lazily on first use.
	 */
	private class MyListAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		
		SimpleDateFormat df;

		public int getCount() {
			
			// A null list shows as an empty list and not as an error.
			return (HistoryActivity.this.historyTaxiList!=null) ? HistoryActivity.this.historyTaxiList.size() : 0;
			
		}

		public Object getItem(int position) {
			
			// Positions at or past the end give null instead of throwing.
			return (HistoryActivity.this.historyTaxiList.size() > position) ? HistoryActivity.this.historyTaxiList.get(position) : null;
			
		}

		public long getItemId(int position) {
			
			// The row position doubles as the id, since entries carry no id of their own.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			TwoLineListItem view;

	        // A recycled row is reused as is; a new one is inflated only when none is offered.
	        if (convertView == null) {
	            if (mInflater == null) {
	            	mInflater = (LayoutInflater)HistoryActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            }
	            // The cast holds only if the root of the platform's two-line layout is a
	            // TwoLineListItem.
	            view = (TwoLineListItem)mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
	        } else {
	            view = (TwoLineListItem)convertView;
	        }
	        
	        TextView 	  line1 	= view.getText1(),
	        			  line2 	= view.getText2();

	        	        
	        Taxi t = HistoryActivity.this.historyTaxiList.get(position);
	        	      		
	        String format = HistoryActivity.this.getText(R.string.ListItem_History_Line1).toString();
	        // The resource string is a format pattern whose first placeholder receives the
	        // nickname.
	        String text = String.format(format, t.nickName);
	        
	        line1.setText(text);
	        
	        if (df == null) {
	        	// The date pattern comes from a string resource and is built once, then reused for
	        	// every row.
	        	df = new SimpleDateFormat( HistoryActivity.this.getText(R.string.ListItem_History_Line2_dateFormat).toString() );
	        }
	        
	        // An entry without lastTour shows an empty second line.
	        text = (t.lastTour != null) ? df.format( t.lastTour ) : "";
	        
	        line2.setText(text);
	        
	        return view;

		}



	}
}
