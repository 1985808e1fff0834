/*
 * Shows the application's taxi history as a two-line list, with the nickname on top and the last
 * tour date below, and offers per-row actions through a context menu. onCreate takes the history
 * list from TaxiApplication once, and the inner adapter reads that field on every draw. The menu
 * built for a row depends on how long ago its last tour was. The chosen item is resolved back to
 * the same list position to dial, store as favourite, start BeschwerenActivity or delete.
 */
package com.elledor.tb15.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.elledor.tb15.R;
import com.elledor.tb15.Store.Taxi;
import com.elledor.tb15.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryActivity extends Activity implements OnItemClickListener, OnItemLongClickListener {
	private static final String TAG = "Taxi";
	/**
	 * Menu item ids that onContextItemSelected switches on, so each must stay distinct; DELETE_ID
	 * works out to 3.
	 */
	private static final int CALL_ID = 0;
	private static final int ADD_FAV_ID = 1;
	private static final int BLOCK_ID = 2;
	private static final int DELETE_ID = BLOCK_ID + 1;

	/**
	 * Filled once in onCreate; both menu callbacks and the adapter index into it by row position,
	 * so removing an entry shifts every later position down by one.
	 */
	private List<Taxi> historyTaxiList;

	@Override
	public void onResume() {
		super.onResume();
		// Lets the application track which activity is in front; paired with the call in onPause.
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

		// Must be assigned before the adapter is set, because getCount and getView read this
		// field.
		historyTaxiList = ((TaxiApplication) getApplication())
				.getTaxiHistory();
		ListView lv = (ListView) findViewById(R.id.history_liste);
		lv.setAdapter(new MyListAdapter());

		// Registering the list makes a long-press open onCreateContextMenu; the click listener
		// below sends a plain tap to the same menu.
		registerForContextMenu((ListView) findViewById(R.id.history_liste));
		((ListView) findViewById(R.id.history_liste))
				.setOnItemClickListener(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		Log.v(TAG, "onCreateContextMenu v='" + v + "' menuInfo=" + menuInfo);
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Log.v(TAG, "cmi.position=" + cmi.position);
		// cmi.position is the row index, and it matches the list index because the adapter maps
		// rows straight onto the list.
		Taxi selectedTaxi = historyTaxiList.get(cmi.position);
		if (selectedTaxi != null) {
			Log.v(TAG, "selected.nickName=" + selectedTaxi.nickName);
			if(selectedTaxi.lastTour != null){
				// Call is offered only within one hour after the last tour: a lastTour of 10:00
				// gives canCall 11:00, so the item appears at 10:30 and not at 11:05. With no
				// lastTour the item is never added.
				long canCall = selectedTaxi.lastTour.getTime();
				canCall += (60 * 60 * 1000);
				if (System.currentTimeMillis() < canCall) {
					menu
							.add(ContextMenu.NONE, CALL_ID, ContextMenu.NONE, R.string.Button_Call);
				}
			}
			menu.add(ContextMenu.NONE, ADD_FAV_ID, ContextMenu.NONE,
					R.string.Button_StoreAsFavourite);
			menu
					.add(ContextMenu.NONE, BLOCK_ID, ContextMenu.NONE,
							R.string.Button_Block);
			// Delete is the mirror case, shown only once more than an hour has passed; at exactly
			// lastTour plus one hour neither call nor delete is offered.
			if(selectedTaxi.lastTour != null){
				long canDelete = selectedTaxi.lastTour.getTime();
				canDelete += (60 * 60 * 1000);
				if (System.currentTimeMillis() > canDelete) {
					menu
							.add(ContextMenu.NONE, DELETE_ID, ContextMenu.NONE,
									R.string.Button_Delete);
				}
			}
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		Log.v(TAG, "onContextItemSelected=" + item);

		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		Log.v(TAG, "cmi.position=" + cmi.position);
		// Resolves the row again from the menu info, so the menu and this handler must see the
		// same list order.
		Taxi selectedTaxi = historyTaxiList.get(cmi.position);
		Log.v(TAG, "selected.nickName=" + selectedTaxi.nickName);
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		switch (item.getItemId()) {
		case CALL_ID: {
			// Opens the dialer with the number filled in rather than placing the call.
			startActivity(new Intent(
					"android.intent.action.DIAL", Uri.parse("tel:"
							+ selectedTaxi.phone)));
			return true;
		}
		case ADD_FAV_ID: {
			myApplication.startSetFavorite(selectedTaxi);
			return true;

		}
		case BLOCK_ID: {
			// The taxi travels to the next screen as its XML form in the "taxi" extra.
			String param = selectedTaxi.toXML();
			startActivity(new Intent(this, BeschwerenActivity.class)
					.putExtra("taxi", param));
			return true;
		}
		case DELETE_ID: {
			// After removal, a fresh adapter is set so the list redraws without the deleted row;
			// this also rebuilds the cached inflater and date format.
			historyTaxiList.remove(selectedTaxi);
			((TaxiApplication) getApplication()).storeAppData();

			ListView lv = (ListView) findViewById(R.id.history_liste);
			lv.setAdapter(new MyListAdapter());
			return true;
		}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
		Log.v(TAG, "onItemClick  p='" + p + "' v='" + v + "' pos=" + pos
				+ "' id=" + id);
		// A tap opens the same context menu as a long-press for the tapped row.
		openContextMenu(v);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
		Log.v(TAG, "onItemLongClick  p='" + p + "' v='" + v + "' pos=" + pos
				+ "' id=" + id);
		return false;
	}

	private class MyListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		SimpleDateFormat df;

		@Override
		public int getCount() {
			// A null list is shown as empty rather than failing.
			return (HistoryActivity.this.historyTaxiList != null) ? HistoryActivity.this.historyTaxiList
					.size()
					: 0;
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end yield null instead of throwing.
			return HistoryActivity.this.historyTaxiList.size() > position ? HistoryActivity.this.historyTaxiList
					.get(position)
					: null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem view;
			// convertView is a recycled row offered by the ListView; a new row is inflated only
			// when none is offered, and the inflater is fetched on first need.
			if (convertView == null) {
				if (mInflater == null) {
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				view = (TwoLineListItem) mInflater.inflate(
						android.R.layout.simple_list_item_2, parent, false);
			} else {
				view = (TwoLineListItem) convertView;
			}
			TextView line1 = view.getText1();
			TextView line2 = view.getText2();
			Taxi taxi = HistoryActivity.this.historyTaxiList.get(position);

			String fmt = getText(R.string.ListItem_History_Line1).toString();
			String text = String.format(fmt, taxi.nickName);
			line1.setText(text);

			// Built once per adapter from a localized pattern resource and reused for every row.
			if (df == null) {
				df = new SimpleDateFormat(getText(
						R.string.ListItem_History_Line2_dateFormat).toString());
			}
			// A taxi without a last tour gets an empty second line.
			text = (taxi.lastTour != null) ? df.format(taxi.lastTour) : "";
			line2.setText(text);
			return view;
		}

	}

}
