/*
 * Shows the taxi history from TaxiApplication as a two-line list of nickname and last-tour date,
 * with actions for each entry in a context menu. onCreate fetches the list once and gives it to
 * the inner adapter. A tap opens the same context menu as a long press. The menu items offered
 * depend on how long ago the last tour was. onContextItemSelected maps the list position back to
 * the entry, then dials, stores it as a favourite, opens BeschwerenActivity with the taxi as XML,
 * or deletes it.
 */
package com.elledor.tb34.activities;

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

import com.elledor.tb34.R;
import com.elledor.tb34.Store;
import com.elledor.tb34.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryActivity extends Activity 
	implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private static final String TAG = "Taxi";
	
	/**
	 * Both the adapter and the context-menu handlers index this list by list position.
	 */
	private List<Store.Taxi> historyTaxiList;
	@Override
	public void onResume ()
	{
		super.onResume ();
		TaxiApplication.handleTopActivityResumed (this);
	}

	@Override
	public void onPause ()
	{
		super.onPause ();
		TaxiApplication.handleTopActivityPaused (this);
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		setTheme(android.R.style.Theme_Black);
		TaxiApplication myApplication = (TaxiApplication) getApplication ();
		historyTaxiList = myApplication.getTaxiHistory();
		ListView lv = (ListView)findViewById(R.id.history_liste);
		lv.setAdapter(new MyListAdapter());
		// Long press opens the menu through this registration; onItemClick below opens it on a
		// plain tap as well.
		registerForContextMenu ((ListView) findViewById (R.id.history_liste));
		((ListView) findViewById (R.id.history_liste)).setOnItemClickListener (this);
	}
	
	/**
	 * Menu item ids, all in group 0; onContextItemSelected switches on them.
	 */
	private static final int CALL_ID = 0;
	private static final int ADD_FAV_ID = CALL_ID + 1;
	private static final int BLOCK_ID = ADD_FAV_ID + 1;
	private static final int DELETE_ID = BLOCK_ID + 1;
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Log.v (TAG, "onCreateContextMenu v='" + v + "' menuInfo=" + menuInfo);
		super.onCreateContextMenu (menu, v, menuInfo);
	    AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Log.v (TAG, "cmi.position=" + cmi.position);
		// The context-menu position is used directly as the list index, which matches getItemId
		// returning the position.
		Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
		if (null != selectedTaxi) {
			Log.v (TAG, "selected.nickName=" + selectedTaxi.nickName);

			if (null != selectedTaxi.lastTour) {
				// Call is offered only within one hour (3,600,000 ms) after lastTour; for example,
				// a tour at 10:00 allows calling until 11:00.
				long canCall = selectedTaxi.lastTour.getTime() + (1000 * 60 * 60);
				if (System.currentTimeMillis() < canCall) {
					menu.add (0, CALL_ID, 0, R.string.Button_Call);
				}
			}
			
			menu.add (0, ADD_FAV_ID, 0, R.string.Button_StoreAsFavourite);
			menu.add (0, BLOCK_ID, 0, R.string.Button_Block);
			// Delete is the opposite window: with a tour at 10:00 it appears only after 11:00. At
			// exactly 11:00 neither Call nor Delete is shown, and with no lastTour neither ever
			// is.
			if (null != selectedTaxi.lastTour) {
				long canDelete = selectedTaxi.lastTour.getTime() + (1000 * 60 * 60);
				if (System.currentTimeMillis() > canDelete) {
					menu.add (0, DELETE_ID, 0, R.string.Button_Delete);
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		Log.v (TAG, "onContextItemSelected=" + item);
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Log.v (TAG, "cmi.position=" + cmi.position);
		Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
		Log.v (TAG, "selected.nickName=" + selectedTaxi.nickName);
		// The switch returns true for its own ids; unknown ids fall through to the superclass
		// result.
		TaxiApplication myApplication = TaxiApplication.getInstance (this);
		boolean consumed = true;
		switch (item.getItemId()) {
		case CALL_ID:
			// Opens the dialer with the number filled in instead of calling directly.
			startActivity (new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selectedTaxi.phone)));
			break;
		case ADD_FAV_ID:
			myApplication.startSetFavorite (selectedTaxi);
			break;
		case BLOCK_ID:
			String param = selectedTaxi.toXML ();
			// The taxi travels to the next screen as its XML string under the extra "taxi".
			startActivity (new Intent (HistoryActivity.this, BeschwerenActivity.class).putExtra ("taxi", param));
			break;
		case DELETE_ID:
			// Removes the entry from the list this activity holds, then calls storeAppData.
			historyTaxiList.remove(selectedTaxi);
			((TaxiApplication)getApplication()).storeAppData();
			// update the history list display
			ListView lv = (ListView)findViewById(R.id.history_liste);
			// A new adapter is set so the ListView reads the shortened list again.
			lv.setAdapter(new MyListAdapter());
			break;
		default:
			consumed = super.onContextItemSelected(item);
			break;
		}
		return consumed;
	}
	
	@Override
	public void onItemClick (AdapterView<?> p, View v, int pos, long id) {
		Log.v (TAG, "onItemClick  p='" + p + "' v='" + v + "' pos=" + pos + "' id=" + id);
		// Turns a short tap into the context menu for that row.
		openContextMenu (v);
	}
	
	@Override
	public boolean onItemLongClick (AdapterView<?> p, View v, int pos, long id) {
		Log.v (TAG, "onItemLongClick  p='" + p + "' v='" + v + "' pos=" + pos + "' id=" + id);
		// Returning false leaves the long press unconsumed.
		return false;
	}
	
	/**
	 * Adapter over historyTaxiList; a null list counts as zero rows.
	 */
	private class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		SimpleDateFormat df;
    	public int getCount() {
    		return historyTaxiList != null ? historyTaxiList.size() : 0;
    	}

    	@Override
    	public Object getItem(int position) {
    		// Returns null for a position at or past the end instead of throwing.
    		return historyTaxiList.size() > position ? historyTaxiList.get(position) : null;
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		TwoLineListItem view;
    		// Only inflates a new row when there is no recycled view; the inflater is fetched
    		// once, on first need.
    		if (convertView == null) {
    			if (mInflater == null) {
    				mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			}
    			view = (TwoLineListItem)mInflater.inflate (android.R.layout.simple_list_item_2, parent, false);
    		} else {
    			view = (TwoLineListItem)convertView;
    		}
    		TextView line1 = view.getText1 ();
    		TextView line2 = view.getText2 ();
    		Store.Taxi taxi = historyTaxiList.get(position);
    		String fmt = getText (R.string.ListItem_History_Line1).toString ();
    		// The nickname is inserted into a format string from resources.
    		String text = String.format (fmt, taxi.nickName);
    		line1.setText (text);
    		// The date format is built once from a resource pattern and reused for every row.
    		if (null == df) {
    			df = new SimpleDateFormat (HistoryActivity.this.getText (R.string.ListItem_History_Line2_dateFormat).toString ());
    		}
    		// An entry without lastTour shows an empty second line.
    		text = null != taxi.lastTour ? df.format (taxi.lastTour) : "";
    		line2.setText (text);
    		return view;
    	}
	}
}
