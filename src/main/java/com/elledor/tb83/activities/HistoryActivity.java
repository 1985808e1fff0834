/*
 * Shows the taxi history held by the application as a two-line list, with the nickname on the
 * first line and the last tour date on the second, and offers actions per entry through a context
 * menu. The list reference is fetched once in onCreate and kept in historyTaxiList. The adapter,
 * the menu builder and the selection handler all index that field by the row position. A plain tap
 * opens the same context menu as a long press. Deleting an entry removes it from that list,
 * persists the application data and installs a fresh adapter so the rows redraw. onResume and
 * onPause report the activity to TaxiApplication.
 */
package com.elledor.tb83.activities;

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

import com.elledor.tb83.R;
import com.elledor.tb83.Store;
import com.elledor.tb83.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	// Context Menu IDs
	private static final int CALL_ID = 0;
	private static final int ADD_FAV_ID = 1;
	private static final int BLOCK_ID = 2;
	private static final int DELETE_ID = 3;
	/**
	 * Indexed directly by the adapter position and by AdapterContextMenuInfo.position, so row
	 * order and list order must stay the same.
	 */
	private List<Store.Taxi> historyTaxiList;
	private static final String TAG="Taxi";
	public void onResume(){
        super.onResume();
        // Paired with handleTopActivityPaused in onPause so TaxiApplication is told when this
        // activity is in front.
        TaxiApplication.handleTopActivityResumed(this);
    }
    public void onPause() {
    	super.onPause();
    	TaxiApplication.handleTopActivityPaused(this);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		setTheme(android.R.style.Theme_Black);
		// Any removal later made through this field acts on the list returned here, and
		// storeAppData is then called to persist it.
		historyTaxiList = ((TaxiApplication) getApplication()).getTaxiHistory();
		ListView lv = (ListView) findViewById(R.id.history_liste);
		lv.setAdapter(new MyListAdapter());
		// Registering the list lets each row carry AdapterContextMenuInfo, which openContextMenu
		// in onItemClick relies on as well.
		registerForContextMenu((ListView)findViewById(R.id.history_liste));
		((ListView)findViewById(R.id.history_liste)).setOnItemClickListener(this);
	}

	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Log.v(TAG,"onCreateContextMenu v='"+v+"' menuInfo="+menuInfo);
		super.onCreateContextMenu(menu, v, menuInfo);
        // For a registered ListView the menu info is an AdapterContextMenuInfo whose position is
        // the tapped row.
        AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
        Log.v(TAG,"cmi.position="+cmi.position);
        Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
        if(selectedTaxi!=null) {
        	Log.v(TAG,"selected.nickName="+selectedTaxi.nickName);
        	// calling is offered only within one hour after the last tour, deleting only afterwards
        	if (selectedTaxi.lastTour!=null&&System.currentTimeMillis()<selectedTaxi.lastTour.getTime() + 1000*60*60) {
        		menu.add(Menu.NONE, HistoryActivity.CALL_ID, Menu.NONE, R.string.Button_Call);
        	}
        	// Favourite and block are offered for every non-null entry, whatever its tour time.
        	menu.add(Menu.NONE, HistoryActivity.ADD_FAV_ID, Menu.NONE, R.string.Button_StoreAsFavourite);
        	menu.add(Menu.NONE, HistoryActivity.BLOCK_ID, Menu.NONE, R.string.Button_Block);
        	// 1000*60*60 is 3,600,000 ms. For a tour at 10:00, Call shows until 11:00 and Delete
        	// after it. At exactly 11:00, or with no lastTour, neither item is added.
        	if(selectedTaxi.lastTour!=null&&System.currentTimeMillis()>selectedTaxi.lastTour.getTime()+ 1000*60*60){
        		menu.add(Menu.NONE, HistoryActivity.DELETE_ID, Menu.NONE, R.string.Button_Delete);
        	}
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.v(TAG,"onContextItemSelected="+item);
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        Log.v(TAG,"cmi.position="+cmi.position);
		// Reads the row again from the menu item's info, because the menu was built from a
		// position and not from a taxi object.
		Store.Taxi selectedTaxi=historyTaxiList.get(cmi.position);
		Log.v(TAG,"selected.nickName="+selectedTaxi.nickName);
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		switch (item.getItemId()) {
			case HistoryActivity.CALL_ID:
				// ACTION_DIAL opens the dialer with the number filled in; the user still has to
				// start the call.
				this.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selectedTaxi.phone)));
				return true;
			case HistoryActivity.ADD_FAV_ID:
				myApplication.startSetFavorite(selectedTaxi);
				return true;
			case HistoryActivity.BLOCK_ID:
				// The taxi is handed over as its XML string in the "taxi" extra, so the receiving
				// activity rebuilds it from text.
				String param = selectedTaxi.toXML();
				this.startActivity(new Intent(HistoryActivity.this, BeschwerenActivity.class).putExtra("taxi", param));
				return true;
			case HistoryActivity.DELETE_ID:
				// After removing the entry and saving, a new adapter replaces the old one so that
				// getCount and getView read the shortened list.
				historyTaxiList.remove(selectedTaxi);
				((TaxiApplication)getApplication()).storeAppData();
				ListView lv = (ListView) findViewById(R.id.history_liste);
				lv.setAdapter(new MyListAdapter());
	            return true;
		}

		// Item IDs that match none of the four cases go to the default handling.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
        Log.v(TAG,"onItemClick  p='"+p+"' v='"+ v +"' pos="+pos+"' id="+id);
        // A tap therefore behaves like a long press and shows the same menu for the tapped row.
        openContextMenu(v);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id){
		Log.v(TAG,"onItemLongClick  p='"+p+"' v='"+ v +"' pos="+pos+"' id="+id);
		// Returning false leaves the long press unconsumed.
		return false;
	}



	/**
	 * Reads the enclosing activity's historyTaxiList on every call, so it reflects the list as it
	 * is at that moment.
	 */
	private class MyListAdapter extends BaseAdapter {
		public MyListAdapter() {
		}

		/**
		 * Fetched lazily on the first inflation, then reused for later rows.
		 */
		private LayoutInflater mInflater;

		// inflated the view layout using for the List
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem view;

			// Recycled rows are reused as they are; only rows being created for the first time are
			// inflated.
			if (convertView == null) {
				if (mInflater == null) {
					mInflater = (LayoutInflater) HistoryActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			} else {
				view = (TwoLineListItem) convertView;
			}
			// format line 1
			TextView line1 = view.getText1();
			TextView line2 = view.getText2();
			Store.Taxi taxi = historyTaxiList.get(position);
			String fmt = getText(R.string.ListItem_History_Line1).toString();
			// The resource string is used as a format pattern, with the nickname as its one
			// argument.
			String text = String.format(fmt, new Object[] { taxi.nickName });
			line1.setText(text);
			// Built once per adapter from the localized pattern; because deleting creates a new
			// adapter, that also creates a new formatter.
			if (df == null) {
				df = new SimpleDateFormat(HistoryActivity.this.getText(R.string.ListItem_History_Line2_dateFormat).toString());
			}
			// An entry without a last tour shows an empty second line.
			text = (taxi.lastTour != null) ? df.format(taxi.lastTour) : "";
			line2.setText(text);

			return view;
		}

		SimpleDateFormat df;

		// how many items are in the list.
		@Override
		public int getCount() {
			// A null history gives an empty list rather than an exception.
			return (HistoryActivity.this.historyTaxiList != null) ? HistoryActivity.this.historyTaxiList.size() : 0;
		}

		// returns the taxi at a specified position.
		@Override
		public Object getItem(int index) {
			// An index at or beyond the size returns null instead of throwing.
			return (HistoryActivity.this.historyTaxiList.size() > index) ? HistoryActivity.this.historyTaxiList.get(index) : null;
		}

		// returns the position as the item id.
		@Override
		public long getItemId(int index) {
			// The position doubles as the ID, so IDs shift when an entry is deleted.
			return index;
		}

	}

}
