/*
 * Shows the taxi history as a two-line list, with each row holding a nickname line and the
 * formatted date of the last tour. Tapping a row opens a context menu with the actions Call, Store
 * as favourite, Block and Delete, depending on the row. Call is offered only within one hour after
 * the last tour, and Delete only after that hour. The list comes from TaxiApplication in onCreate,
 * and the adapter and both menu callbacks index it by row position. Resume and pause are reported
 * to TaxiApplication.
 */
package com.elledor.tb118.activities;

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

import com.elledor.tb118.R;
import com.elledor.tb118.Store;
import com.elledor.tb118.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Context-menu item ids, each one more than the last, so the four values 0 to 3 stay distinct
	 * for the switch in onContextItemSelected.
	 */
	private static final int CALL_ID = 0;
	private static final int ADD_FAV_ID = CALL_ID + 1;
	private static final int BLOCK_ID = ADD_FAV_ID + 1;
	private static final int DELETE_ID = BLOCK_ID + 1;
	private static final String TAG = "Taxi" ;

	/**
	 * Filled once in onCreate; row positions in the list view are used directly as indexes here,
	 * so the two must stay aligned.
	 */
	private List<Store.Taxi> historyTaxiList;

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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		setTheme(android.R.style.Theme_Black);

		
		// The adapter reads this field each time it draws, so changes made to this list show after
		// the adapter is rebuilt.
		this.historyTaxiList = ((TaxiApplication)getApplication()).getTaxiHistory();

		// The same list view gets the adapter, context-menu registration and the item-click
		// listener, so a short tap and a long press lead to the same menu.
		ListView lv = (ListView)findViewById(R.id.history_liste);
		lv.setAdapter(new MyListAdapter());
		

		// register for context menu
		registerForContextMenu((ListView)findViewById(R.id.history_liste));
		((ListView)findViewById(R.id.history_liste)).setOnItemClickListener(this);
	}
	
	
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		Log.v(TAG, "onCreateContextMenu v='"+v+"' menuInfo="+menuInfo);
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The menu is registered only on the list view, whose menu info is an
		// AdapterContextMenuInfo carrying the pressed row's position.
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Log.v(TAG, "cmi.position="+cmi.position);

		
		Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
		if (selectedTaxi != null){
			Log.v(TAG, "selected.nickName="+selectedTaxi.nickName);
	
			if (selectedTaxi.lastTour != null ) {
				// The window is one hour in milliseconds (3600 * 1000L; the L keeps the product a
				// long). Example: last tour at 10:00 means Call is listed until 11:00.
				long canCall = selectedTaxi.lastTour.getTime() + 3600 * 1000L;
				if (System.currentTimeMillis() < canCall) 
					menu.add(0, CALL_ID, 0, R.string.Button_Call);
			}		
			// Favourite and Block are listed for every non-null entry, even without a last tour.
			menu.add(0, ADD_FAV_ID, 0, R.string.Button_StoreAsFavourite);
			menu.add(0, BLOCK_ID, 0, R.string.Button_Block);
			if (selectedTaxi.lastTour != null ) {
				// Delete needs the time to be strictly past the hour, so at the exact boundary
				// millisecond neither Call nor Delete is listed; with no last tour, neither is
				// listed.
				long canDelete = selectedTaxi.lastTour.getTime() + 3600 * 1000L;
				if (System.currentTimeMillis() > canDelete) 
					menu.add(0, DELETE_ID, 0, R.string.Button_Delete);
			}
		}
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		Log.v(TAG, "onContextItemSelected="+item);
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Log.v(TAG, "cmi.position="+cmi.position);
		// The position comes from the menu info of the item that was picked, matching the row the
		// menu was built for.
		Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
		Log.v(TAG, "selected.nickName="+selectedTaxi.nickName);

		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		switch (item.getItemId()) {
		case DELETE_ID:
			// The entry is removed, the application data is saved, and then a new adapter is set
			// so the list view re-reads the shorter list.
			historyTaxiList.remove(selectedTaxi);
			((TaxiApplication)getApplication()).storeAppData();
			ListView lv = (ListView)findViewById(R.id.history_liste);
			lv.setAdapter(new MyListAdapter());
			return true;
		case CALL_ID:
			// ACTION_DIAL opens the dialer with the number filled in; the user still has to place
			// the call.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+selectedTaxi.phone)));
			return true;
		case ADD_FAV_ID:
			myApplication.startSetFavorite(selectedTaxi);
			return true;
		case BLOCK_ID:
		{
			// The taxi is passed to BeschwerenActivity as an XML string under the "taxi" extra.
			String param = selectedTaxi.toXML();
			startActivity(new Intent(this, BeschwerenActivity.class).putExtra("taxi", param));
			return true;
		}
		default:
			// Ids not listed here go to the default handling.
			return super.onContextItemSelected(item);
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
    	Log.v(TAG, "onItemClick" + "  p='"+p+ "' v='"+v+"' pos=" + pos+ "' id=" +id );
		
		// A short tap opens the same context menu as a long press on that row.
		openContextMenu(v);
	}



	@Override
	public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
    	Log.v(TAG, "onItemLongClick" + "  p='"+p+ "' v='"+v+"' pos=" + pos+ "' id=" +id );
		// Returning false leaves the long press unconsumed, so the default long-press handling
		// still runs.
		return false;
	}








	private class MyListAdapter extends BaseAdapter { 
        // class for adapting the list of last taxis for display in listview


		/* -----------------------------------------------------------------
		 * private fields
		 * -----------------------------------------------------------------
		 */
		private LayoutInflater mInflater;
		/**
		 * Created on the first getView call from the localized pattern resource, then reused for
		 * every row.
		 */
		SimpleDateFormat df;



		/* -----------------------------------------------------------------
		 * methods
		 * -----------------------------------------------------------------
		 */
		// returns the number of items in the list
		public int getCount() { 
			// A null list shows as an empty list.
			return (historyTaxiList != null) ? historyTaxiList.size() : 0 ; 
		} 

		// returns a specific item from the list
		public Object getItem(int position) { 
			// Positions past the end give null instead of throwing.
			return (historyTaxiList.size() > position) ? historyTaxiList.get(position) : null; 
		} 

		// returns the id of an item
		public long getItemId(int position) { 
			// The row position doubles as the id.
			return position; 
		} 

		// returns the representation of an item as a view to display in list
		public View getView(int position, View convertView, ViewGroup parent) { 
			TwoLineListItem view;
			// Recycled rows are reused; a new one is inflated only when none is given.
			if (convertView == null) { 
				// The inflater is looked up once and kept for later rows.
				if(mInflater == null){
					mInflater = (LayoutInflater) HistoryActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				} 
				// The platform's simple_list_item_2 layout is a TwoLineListItem, which is why the
				// cast and getText1/getText2 work.
				view = (TwoLineListItem) mInflater.inflate(
						android.R.layout.simple_list_item_2, 
						parent, false); 
			} else { 
				view = (TwoLineListItem) convertView; 
			} 
			/*
			 * setup layout 
			 */
			TextView line1 = view.getText1();
			TextView line2 = view.getText2();

			Store.Taxi taxi = historyTaxiList.get(position);

			// The first line fills the localized format string with the taxi's nickname.
			String fmt = HistoryActivity.this.getText(R.string.ListItem_History_Line1).toString();
			String text = String.format(fmt, taxi.nickName);
			line1.setText(text);

			if (df == null)
				df = new SimpleDateFormat(HistoryActivity.this.getText(R.string.ListItem_History_Line2_dateFormat).toString());
			// Entries without a last tour get an empty second line.
			text = (taxi.lastTour != null) ? df.format(taxi.lastTour) : "";
			line2.setText(text);

			return view; 
		} 
	} 



}
