package com.elledor.tb54.activities;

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

import com.elledor.tb54.R;
import com.elledor.tb54.Store;
import com.elledor.tb54.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Lists the taxi history held by the application. A plain tap and a long press both open the same
 * context menu for the row.
 */
public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private List<Store.Taxi> historyTaxiList;

	private final static int CALL_ID = 0;
	private final static int ADD_FAV_ID = 1;
	private final static int BLOCK_ID = 2;
	private final static int DELETE_ID = 3;

	private static final String TAG = "Taxi";

	public void onResume() {
		super.onResume();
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
		// This must be assigned before the adapter is attached, because getCount and getView read
		// it.
		historyTaxiList = ((TaxiApplication) getApplication()).getTaxiHistory();
		/**
		 * Create a new MyListAdapter and set it to be the adapter
		 * sources for this activity's ListView
		 */
		ListView lv = (ListView) findViewById(R.id.history_liste);
		lv.setAdapter(new MyListAdapter());
		// Registering the list makes a long press open onCreateContextMenu. onItemClick opens the
		// same menu for a plain tap.
		registerForContextMenu((ListView) findViewById(R.id.history_liste));
		((ListView) findViewById(R.id.history_liste)).setOnItemClickListener(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		Log.v(TAG, "onCreateContextMenu v='" + v + "' menuInfo=" + menuInfo);
		super.onCreateContextMenu(menu, v, menuInfo);

		// The cast holds because only the ListView is registered, and it supplies
		// AdapterContextMenuInfo.
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Log.v(TAG, "cmi.position=" + cmi.position);
		Store.Taxi selected = historyTaxiList.get(cmi.position);
		if (selected != null) {
			Log.v(TAG, "selected.nickName=" + selected.nickName);
			// Calling is only offered within one hour after the last tour
			if (selected.lastTour != null) {
				// 3600000 ms is 60 × 60 × 1000, one hour. For a last tour at 12:00, Call is
				// offered until 13:00 and Delete only after it. At exactly that millisecond
				// neither is offered. Without a lastTour, both are left out.
				long tmp = selected.lastTour.getTime() + 3600000L;
				if (System.currentTimeMillis() < tmp)
					menu.add(Menu.NONE, CALL_ID, Menu.NONE, R.string.Button_Call);
			}
			menu.add(Menu.NONE, ADD_FAV_ID, Menu.NONE, R.string.Button_StoreAsFavourite);
			menu.add(Menu.NONE, BLOCK_ID, Menu.NONE, R.string.Button_Block);
			// Deleting is only offered once that hour has passed
			if (selected.lastTour != null) {
				long tmp2 = selected.lastTour.getTime() + 3600000L;
				if (System.currentTimeMillis() > tmp2)
					menu.add(Menu.NONE, DELETE_ID, Menu.NONE, R.string.Button_Delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.v(TAG, "onContextItemSelected=" + item);
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Log.v(TAG, "cmi.position=" + cmi.position);
		// The row is looked up again from the menu's position rather than kept from menu creation.
		Store.Taxi selected = historyTaxiList.get(cmi.position);
		Log.v(TAG, "selected.nickName=" + selected.nickName);
		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		switch (item.getItemId()) {
		case (CALL_ID): {
			// ACTION_DIAL only opens the dialer with the number filled in. It places no call
			// itself.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selected.phone));
			startActivity(intent);
			return true;
		}

		case (ADD_FAV_ID): {
			myApplication.startSetFavorite(selected);
			return true;
		}

		case (BLOCK_ID): {
			// The taxi travels as an XML string under the extra key "taxi", since the Intent
			// carries no Store.Taxi object here.
			String xml = selected.toXML();
			Intent bi = new Intent(this, BeschwerenActivity.class);
			bi.putExtra("taxi", xml);
			startActivity(bi);
			return true;
		}

		case (DELETE_ID): {
			// Removes the selected object from the list. The change is then stored, and a fresh
			// adapter redraws the shorter list.
			historyTaxiList.remove(selected);
			((TaxiApplication) getApplication()).storeAppData();
			((ListView) findViewById(R.id.history_liste)).setAdapter(new MyListAdapter());
			return true;
		}
		}
		// Ids not handled above go to the default handling.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
		Log.v(TAG, "onItemClick  p='" + p + "' v='" + v + "' pos=" + pos + "' id=" + id);
		openContextMenu(v);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
		Log.v(TAG, "onItemLongClick  p='" + p + "' v='" + v + "' pos=" + pos + "' id=" + id);
		return false;
	}

	/**
	 * ADAPTER FOR DISPLAYING EACH ITEM IN THE HISTORY LIST
	 *
	 * This adapter uses TwoLineListItem views, a standard Android layout for list items.
	 * This means that it only needs to assign values to the two text fields of each
	 * item and the rest of the formatting (font size, line height, etc), is handled
	 * by Android forus.
	 */
	private class MyListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		@Override
		public int getCount() {
			// Perform a safety check if historyTaxiList has not been initialized
			return historyTaxiList != null ? historyTaxiList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Perform a bounds check on the position
			return historyTaxiList.size() > position ? historyTaxiList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The id is the row position, so ids shift after a row is deleted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem view;

			//If there is a convertView get it instead of creating a new one!
			if (convertView == null) {
				// Lazy initialization of a layout inflater
				if (mInflater == null) {
					//Get the layout inflater from our parent object
					//Which is HistoryActivity
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				//Create a new view object to be used as an item
				view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			else {
				//If the convertView isn't null reuse it
				//as we don't actually need to recreate the view object
				view = (TwoLineListItem) convertView;
			}

			//Get references to the two text boxes of TwoLineListItem
			//so we can give them some text to display
			//(these are part of the provided android layour XML)
			TextView line1 = view.getText1();
			TextView line2 = view.getText2();

			//Now we must get the appropriate "taxi information
			//by fetching the item from the taxiList
			Store.Taxi taxi = historyTaxiList.get(position);
			// The Line1 resource is a format string taking one argument, the nickname.
			String fmt = getText(R.string.ListItem_History_Line1).toString();
			String text = String.format(fmt, taxi.nickName);
			line1.setText(text);

			// The formatter is built once per adapter, on the first getView. A delete creates a
			// new adapter, so it is rebuilt then.
			if (df == null)
				df = new SimpleDateFormat(getText(R.string.ListItem_History_Line2_dateFormat).toString());
			text = taxi.lastTour != null ? df.format(taxi.lastTour) : "";
			line2.setText(text);

			return view;
		}

		/**
		 * Stays null until getView first needs it.
		 */
		SimpleDateFormat df;

	}
}
