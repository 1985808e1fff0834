/*
 * Lists the taxi history that TaxiApplication holds and offers actions on each entry through a
 * context menu. onCreate fetches the list once and hands it to MyListAdapter, which shows each
 * taxi's nickname and last tour date. A tap or long press on a row builds a menu whose entries
 * depend on how long ago the last tour was. The chosen entry dials the taxi, starts storing it as
 * a favourite, opens BeschwerenActivity with the taxi as XML, or deletes it, saves the app data
 * and rebuilds the list. The adapter and both menu callbacks read the same historyTaxiList field,
 * indexed by row position.
 */
package com.elledor.tb16.activities;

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

import com.elledor.tb16.R;
import com.elledor.tb16.Store;
import com.elledor.tb16.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static final String TAG = "Taxi";
	
	/**
	 * Menu item ids, added in onCreateContextMenu and matched in onContextItemSelected; they must
	 * stay distinct.
	 */
	private static final int CALL_ID = 0;
	private static final int ADD_FAV_ID = 1;
	private static final int BLOCK_ID = 2;
	private static final int DELETE_ID = 3;
	
	/**
	 * Row positions from the ListView index straight into this list, so its order must match what
	 * the adapter shows.
	 */
	private List<Store.Taxi> historyTaxiList;
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports this activity to TaxiApplication as resumed; onPause reports the matching pause.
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
		
		historyTaxiList = ((TaxiApplication)getApplication()).getTaxiHistory();
		ListView lv = (ListView)findViewById(R.id.history_liste);
		// The adapter reads historyTaxiList, so the list must be assigned above before the adapter
		// is set.
		lv.setAdapter(new MyListAdapter());
		// Registering the list lets a long press, and openContextMenu from onItemClick, bring up
		// the row menu.
		registerForContextMenu((ListView)findViewById(R.id.history_liste));
		((ListView)findViewById(R.id.history_liste)).setOnItemClickListener(this);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Log.v(TAG, "onCreateContextMenu v='" + v + "' menuInfo=" + menuInfo);
		
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
		Log.v(TAG, "cmi.position=" + cmi.position);
		// The menu info's position is the tapped row, which maps one to one onto the list because
		// the adapter uses the position as the item id.
		Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
		if (null != selectedTaxi) {
			Log.v(TAG, "selected.nickName=" + selectedTaxi.nickName);
		} else {
			return;
		}
		
		// Calling is only offered within one hour after the last tour
		if (null != selectedTaxi.lastTour) {			
			// 3600000 ms is one hour, so a tour that ended at time T keeps the call entry
			// available until T + 3600000.
			final long maxTimeToAllowCall = selectedTaxi.lastTour.getTime() + 3600000L;
			if (System.currentTimeMillis() < maxTimeToAllowCall) {
				menu.add(0, CALL_ID, 0, R.string.Button_Call);
			}
		}
		
		menu.add(0, ADD_FAV_ID, 0, R.string.Button_StoreAsFavourite);
		menu.add(0, BLOCK_ID, 0, R.string.Button_Block);
		
		// Only allow deletion if Taxi.lastTour is over one hour in the past
		if (null != selectedTaxi.lastTour) {
			final long deleteTimeReach = selectedTaxi.lastTour.getTime() + 3600000L; 
			// The check is strictly greater, while the call check is strictly less, so at exactly
			// lastTour + 3600000 neither entry is offered.
			if (System.currentTimeMillis() > deleteTimeReach) {
				menu.add(0, DELETE_ID, 0, R.string.Button_Delete);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.v(TAG, "onContextItemSelected=" + item);
		// The menu info gives the position of the row the menu was opened on.
		final AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		Log.v(TAG, "cmi.position=" + cmi.position);
		Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
		Log.v(TAG, "selected.nickName=" + selectedTaxi.nickName);
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		boolean handled;
		switch (item.getItemId()) {
			
		case CALL_ID:
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selectedTaxi.phone)));
			handled = true;
			break;
			
		case ADD_FAV_ID:
			myApplication.startSetFavorite(selectedTaxi);
			handled = true;
			break;
			
		case BLOCK_ID:
			// The taxi goes into the intent as an XML string under the key "taxi".
			final String selectedTaxiXML = selectedTaxi.toXML();
			startActivity(new Intent(this, BeschwerenActivity.class).putExtra("taxi", selectedTaxiXML));
			handled = true;
			break;
					
		case DELETE_ID:
			// The entry is removed from the list, then storeAppData is called to save the app
			// data.
			historyTaxiList.remove(selectedTaxi);
			((TaxiApplication)getApplication()).storeAppData();
			ListView lv = (ListView)findViewById(R.id.history_liste);
			// A fresh adapter makes the ListView rebuild its rows without the deleted entry.
			lv.setAdapter(new MyListAdapter());
			handled = true;
			break;
			
		default:
			// Ids this activity does not define go to the superclass.
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}
	

	@Override
	public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
		 Log.v(TAG, "onItemClick  p='" + p + "' v='" + v + "' pos=" + pos + "' id=" + id);
		 // A plain tap opens the same context menu as a long press.
		 openContextMenu(v);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
		Log.v(TAG, "onItemLongClick  p='" + p + "' v='" + v + "' pos=" + pos + "' id=" + id);
		// Returns false, so the long click is not treated as consumed.
		return false;
	}
	
    /**
     * Adapter over historyTaxiList that uses each row's position as its item id.
     */
    private class MyListAdapter extends BaseAdapter {

    	/**
    	 * The inflater and the date format are created on the first getView call that needs them
    	 * and reused after that.
    	 */
    	private LayoutInflater mInflater;
    	SimpleDateFormat df;
    	
		public MyListAdapter() {
		}
    	
		@Override
		public int getCount() {
			// A null list shows as zero rows.
			return historyTaxiList != null ? historyTaxiList.size() : 0;
		}

		@Override
		public Object getItem(int pos) {
			// A position at or past the end returns null instead of throwing.
			return historyTaxiList.size() > pos ? historyTaxiList.get(pos) : null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View view;

			if (convertView == null) {

				if (mInflater == null) {
					mInflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				}

				// The built-in simple_list_item_2 layout has a TwoLineListItem as its root, which
				// is why the casts work; recycled views come from this same layout.
				view = (TwoLineListItem)mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			} else {
				view = (TwoLineListItem)convertView;
			}

			final TextView line1 = ((TwoLineListItem)view).getText1();
			final TextView line2 = ((TwoLineListItem)view).getText2();

			final Store.Taxi taxi = historyTaxiList.get(position);
			
			String fmt = getText(R.string.ListItem_History_Line1).toString();
			// The first line fills the nickname into a format string taken from resources.
			String text = String.format(fmt, taxi.nickName);
			line1.setText(text);
			
			if (df == null) {
				df = new SimpleDateFormat(getText(R.string.ListItem_History_Line2_dateFormat).toString());
			}
			
			// A taxi with no lastTour shows an empty second line.
			text = taxi.lastTour != null ? df.format(taxi.lastTour) : "";
			line2.setText(text);
			
			return view;
		}
    	
    }
}
