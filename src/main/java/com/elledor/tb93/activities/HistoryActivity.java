/*
 * Shows the taxi history held by the application as a two-line list, with the nickname on the
 * first line and the last tour date on the second. Each row offers actions through a context menu.
 * The adapter, the menu builder and the menu handler all read the same historyTaxiList by
 * position, so a row position is always an index into that list. A plain tap opens the same menu
 * as a long press. Dialing is offered only within one hour after the last tour, and deleting only
 * after that hour. A delete removes the entry, persists the application data and attaches a fresh
 * adapter.
 */
package com.elledor.tb93.activities;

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

import com.elledor.tb93.R;
import com.elledor.tb93.Store;
import com.elledor.tb93.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Reference obtained from the application in onCreate; removals in onContextItemSelected act
	 * on this same list object.
	 */
	private List<Store.Taxi> historyTaxiList;
	// Name des Log-Tags
	private static final String TAG = "Taxi";

	@Override
	public void onResume() {
		super.onResume();
		// Reports this activity as the one in the foreground; paired with the pause call in
		// onPause.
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

		// Must be assigned before the adapter is attached, because getCount and getView read it.
		historyTaxiList = ((TaxiApplication) getApplication()).getTaxiHistory();

		ListView lv = (ListView) findViewById(R.id.history_liste);

		lv.setAdapter(new MyListAdapter());
		// Registering the list routes long presses, and openContextMenu from onItemClick, to
		// onCreateContextMenu with an AdapterContextMenuInfo carrying the row position.
		registerForContextMenu(((ListView) findViewById(R.id.history_liste)));

		((ListView) findViewById(R.id.history_liste)).setOnItemClickListener(this);

	}

	/**
	 * Adapter over historyTaxiList; positions double as item ids, and the inflater and date format
	 * are created lazily and reused.
	 */
	private class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		SimpleDateFormat df;

		/**
		 * Die Anzahl der Elemente zurückliefern.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */

		public int getCount() {
			// A null list is shown as an empty list instead of failing.
			return ((historyTaxiList != null) ? historyTaxiList.size() : 0);
		}

		/**
		 * Item an einer bestimmten Position liefern.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */

		public Object getItem(int position) {
			// A position past the end yields null rather than an exception.
			return (historyTaxiList.size() > position) ? historyTaxiList.get(position) : null;
		}

		/**
		 * ID an einer bestimmten Position liefern.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Sicht an einer bestimmten Position liefern.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */

		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem view;
			// Recycled rows are reused as they are; a new row is inflated only when none is
			// offered.
			if (convertView == null) {
				if (mInflater == null) {
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				// The root of simple_list_item_2 is a TwoLineListItem, which is what makes the
				// cast and getText1/getText2 work.
				view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2,
						parent, false);
			} else {
				view = (TwoLineListItem) convertView;
			}
			TextView line1 = view.getText1();
			TextView line2 = view.getText2();
			Store.Taxi taxi = historyTaxiList.get(position);

			// The first line is a resource format string with the nickname substituted by
			// String.format.
			String fmt = HistoryActivity.this.getText(R.string.ListItem_History_Line1).toString();
			String text = String.format(fmt, taxi.nickName);
			line1.setText(text);

			// The date pattern comes from a string resource and is parsed once per adapter, then
			// reused for every row.
			if (df == null) {
				df = new SimpleDateFormat(HistoryActivity.this.getText(
						R.string.ListItem_History_Line2_dateFormat).toString());
			}
			text = df.format(taxi.lastTour);

			line2.setText(text);
			return view;
		}
	}

	/**
	 * Consecutive menu ids 0 to 3, used both when adding items and in the selection switch.
	 */
	private static final int CALL_ID = 0;
	private static final int ADD_FAV_ID = CALL_ID + 1;
	private static final int BLOCK_ID = ADD_FAV_ID + 1;
	private static final int DELETE_ID = BLOCK_ID + 1;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Log.v(TAG, "onCreateContextMenu v='" + v + "' menuInfo=" + menuInfo);
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Log.v(TAG, "cmi.position=" + cmi.position);
		// The menu position is used directly as an index into the history list.
		Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
		if (selectedTaxi == null)
			return;
		Log.v(TAG, "selected.nickName=" + selectedTaxi.nickName);
		if (selectedTaxi.lastTour != null) {
			// Dial is offered only while the current time is before lastTour plus 3,600,000 ms.
			// Example: lastTour 12:00, at 12:30 Call appears and Delete does not, at 13:30 the
			// reverse.
			long canCall = selectedTaxi.lastTour.getTime() + (3600 * 1000); // 1.
																			// Stunde
			if (System.currentTimeMillis() < canCall) {
				menu.add(0, CALL_ID, 0, R.string.Button_Call);
			}
		}
		// Favourite and block are offered for every entry, whatever its last tour time.
		menu.add(0, ADD_FAV_ID, 0, R.string.Button_StoreAsFavourite);
		menu.add(0, BLOCK_ID, 0, R.string.Button_Block);

		if (selectedTaxi.lastTour != null) {
			long canDelete = selectedTaxi.lastTour.getTime() + (3600 * 1000); // 1.
																				// Stunde
			if (System.currentTimeMillis() > canDelete) {
				menu.add(0, DELETE_ID, 0, R.string.Button_Delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.v(TAG, "onContextItemSelected=" + item);
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Log.v(TAG, "cmi.position=" + cmi.position);
		Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
		Log.v(TAG, "selected.nickName=" + selectedTaxi.nickName);

		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		switch (item.getItemId()) {
		case CALL_ID:
			// ACTION_DIAL opens the dialer with the number filled in; the call is not placed
			// without the user.
			Intent anrufen = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selectedTaxi.phone));
			startActivity(anrufen);
			return true;
		case ADD_FAV_ID:
			myApplication.startSetFavorite(selectedTaxi);
			return true;
		case BLOCK_ID:
			String taxiXML = selectedTaxi.toXML();
			// The complaint screen receives the taxi serialized as XML under the extra key "taxi".
			startActivity(new Intent(this, BeschwerenActivity.class).putExtra("taxi", taxiXML));
			return true;
		case DELETE_ID:
			// After the removal the data is saved and a new adapter is set, so the list redraws
			// without the entry.
			historyTaxiList.remove(selectedTaxi);
			((TaxiApplication) this.getApplication()).storeAppData();
			ListView lv = (ListView) findViewById(R.id.history_liste);
			lv.setAdapter(new MyListAdapter());
			return true;

		default:
			return super.onContextItemSelected(item);
		}

	}

	public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
		Log.v(TAG, "onItemClick  p='" + p + "' v='" + v + "' pos=" + pos + "' id=" + id);
		// A short tap opens the context menu for the tapped row, using the registration made in
		// onCreate.
		openContextMenu(v);
	}

	public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
		Log.v(TAG, "onItemLongClick  p='" + p + "' v='" + v + "' pos=" + pos + "' id=" + id);
		return false;
	}
}
