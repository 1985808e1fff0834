/*
 * Shows the taxi history held by TaxiApplication as a two-line list, with the nickname on the
 * first line and the formatted time of the last tour on the second. A short tap or a long press on
 * a row opens the same context menu. Its entries depend on how long ago the last tour was: dialing
 * is offered within one hour of it, and deleting only after that hour. The inner adapter and the
 * menu handlers both index the same list field by row position, so list order and row order must
 * stay in step. After a delete, storeAppData is called and a new adapter is set.
 */
package com.elledor.tb28.activities;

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

import com.elledor.tb28.R;
import com.elledor.tb28.Store;
import com.elledor.tb28.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Activity zum Darstellen der Liste der neusten Taxis.
 * 
 */
public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private static final String TAG = "Taxi";

	/**
	 * Menu item IDs are added in onCreateContextMenu and matched again in onContextItemSelected,
	 * so each one must be distinct.
	 */
	private static final int CALL_ID = 0;

	private static final int ADD_FAV_ID = 1;

	private static final int BLOCK_ID = 2;

	private static final int DELETE_ID = 3;

	/**
	 * Fetched once in onCreate; row positions coming from the ListView are used directly as
	 * indexes into it.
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.history);
		this.setTheme(android.R.style.Theme_Black);

		// Liste der Taxis aus der Anwendung holen
		historyTaxiList = ((TaxiApplication) getApplication()).getTaxiHistory();

		ListView lv = (ListView) findViewById(R.id.history_liste);
		lv.setAdapter(new MyListAdapter());

		// Registration makes a long press open the context menu; the item-click listener below
		// makes a short tap open the same menu.
		registerForContextMenu((ListView) findViewById(R.id.history_liste));
		// OnItemClickListener
		((ListView) findViewById(R.id.history_liste)).setOnItemClickListener(this);
	}

	@Override
	public void
			onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Log.v(TAG, "onCreateContextMenu v='" + v + "' menuInfo=" + menuInfo);
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Log.v(TAG, "cmi.position=" + cmi.position);
		// The position from the adapter context info indexes the list directly, which holds
		// because getItemId returns the position itself.
		Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);

		if (null != selectedTaxi) {
			Log.v(TAG, "selected.nickName=" + selectedTaxi.nickName);

			if (null != selectedTaxi.lastTour) {
				// Anruf darf nur in der folgenden Stunde nach Fahrt
				// aufgebaut werden
				long canCall = selectedTaxi.lastTour.getTime() + 3600000L;
				if (System.currentTimeMillis() < canCall) {
					menu.add(0, CALL_ID, 0, R.string.Button_Call);
				}
			}
			menu.add(0, ADD_FAV_ID, 0, R.string.Button_StoreAsFavourite);
			menu.add(0, BLOCK_ID, 0, R.string.Button_Block);
			if (null != selectedTaxi.lastTour) {
				long canDelete = selectedTaxi.lastTour.getTime() + 3600000L;
				if (System.currentTimeMillis() > canDelete) {
					menu.add(0, DELETE_ID, 0, R.string.Button_Delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.v(TAG, "onContextItemSelected=" + item);
		boolean b;
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Log.v(TAG, "cmi.position=" + cmi.position);

		// The menu info carries the same row the menu was opened for, so this picks the taxi whose
		// menu was shown.
		Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
		Log.v(TAG, "selected.nickName=" + selectedTaxi.nickName);
		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		switch (item.getItemId()) {

			case CALL_ID:
				// ACTION_DIAL opens the dialer with the number filled in; the user still places
				// the call.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selectedTaxi.phone)));
				b = true;
				break;

			case ADD_FAV_ID:
				myApplication.startSetFavorite(selectedTaxi);
				b = true;
				break;

			case BLOCK_ID:
				// The taxi is passed to BeschwerenActivity as its XML text under the key taxi.
				String param = selectedTaxi.toXML();
				startActivity(new Intent(this, BeschwerenActivity.class).putExtra("taxi", param));
				b = true;
				break;

			case DELETE_ID:
				// Removes the entry from the held list, then calls storeAppData, then sets a fresh
				// adapter so the ListView rereads the shorter list and its positions match the
				// list again.
				historyTaxiList.remove(selectedTaxi);

				((TaxiApplication) HistoryActivity.this.getApplication()).storeAppData();

				// Adapter für die Liste neu setzen
				ListView lv = (ListView) findViewById(R.id.history_liste);
				lv.setAdapter(new MyListAdapter());
				b = true;
				break;

			default:
				// Item IDs not handled here go to the Activity default, whose result is returned.
				b = super.onContextItemSelected(item);
		}

		return b;
	}

	@Override
	public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
		Log.v(TAG, "onItemClick  p='" + p + "' v='" + v + "' pos=" + pos + "' id=" + id);
		// Turns a short tap into the same context menu that a long press opens.
		openContextMenu(v);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Log.v(TAG, "onItemLongClick  p='" + parent + "' v='" + view + "' pos=" + position + "' id=" + id);
		// Returning false leaves the long press unconsumed.
		return false;
	}

	private class MyListAdapter extends BaseAdapter {
		/**
		 * Created lazily in getView the first time a row has to be inflated.
		 */
		private LayoutInflater mInflater;

		/**
		 * Built from a date-pattern string resource on first use; each new adapter builds its own.
		 */
		SimpleDateFormat df;

		@Override
		public int getCount() {
			// A missing list shows as zero rows.
			return (null != historyTaxiList) ? historyTaxiList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Positions at or past the end give null instead of throwing.
			return (historyTaxiList.size() > position) ? historyTaxiList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem view;

			// Recycled rows are reused as they are; only a missing row is inflated from the
			// platform two-line layout.
			if (convertView == null) {
				if (null == mInflater) {
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}

				view =
						(TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2,
								parent, false);
			} else {
				view = (TwoLineListItem) convertView;
			}

			TextView line1 = view.getText1();
			TextView line2 = view.getText2();

			Store.Taxi taxi = historyTaxiList.get(position);

			String fmt = HistoryActivity.this.getText(R.string.ListItem_History_Line1).toString();
			// The line-1 resource is a format string that receives the nickname.
			String text = String.format(fmt, taxi.nickName);
			line1.setText(text);

			if (null == df) {
				df =
						new SimpleDateFormat(HistoryActivity.this.getText(
								R.string.ListItem_History_Line2_dateFormat).toString());
			}
			// Taxis without a last tour get an empty second line.
			text = (null != taxi.lastTour) ? df.format(taxi.lastTour) : "";

			line2.setText(text);
			return view;
		}
	}
}
