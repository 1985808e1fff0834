/*
 * Shows the taxis from the application's history in a list and offers per-entry actions through a
 * context menu: call, store as favourite, block, or delete. The list is fetched once in onCreate
 * and shared by the inner adapter and the menu handlers, which all index it by list position. A
 * single tap opens the same context menu as a long press, so every action goes through
 * onCreateContextMenu and then onContextItemSelected.
 */
package com.elledor.tb24.activities;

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

import com.elledor.tb24.R;
import com.elledor.tb24.Store;
import com.elledor.tb24.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * HistoryActivity displays the historic taxies
 */
public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Backs both the adapter and the context menu, so a list position always maps straight to one
	 * entry here.
	 */
	private List<Store.Taxi> historyTaxiList;
	private static final String TAG = "Taxi";
	/**
	 * Menu.FIRST is 1, so the four item IDs are 0 to 3 and stay distinct for the switch in
	 * onContextItemSelected.
	 */
	private static final int CALL_ID = 0;
	private static final int ADD_FAV_ID = Menu.FIRST;
	private static final int BLOCK_ID = Menu.FIRST + 1;
	private static final int DELETE_ID = Menu.FIRST + 2;

	@Override
	public void onResume() {
		super.onResume();
		// Resume and pause are reported in pairs so the application can track which activity is in
		// front.
		TaxiApplication.handleTopActivityResumed(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		setTheme(android.R.style.Theme_Black);

		this.historyTaxiList = ((TaxiApplication) getApplication())
				.getTaxiHistory();

		ListView lv = (ListView) findViewById(R.id.history_liste);
		MyListAdapter cla = new MyListAdapter();
		lv.setAdapter(cla);

		// Registering the list for a context menu makes a long press open it, and the click
		// listener below opens it on a plain tap too.
		registerForContextMenu((ListView) findViewById(R.id.history_liste));
		((ListView) findViewById(R.id.history_liste))
				.setOnItemClickListener(this);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		Log.v(TAG, "onCreateContextMenu v='" + v + "' menuInfo=" + menuInfo);

		super.onCreateContextMenu(menu, v, menuInfo);
		// get view
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Log.v(TAG, "cmi.position=" + cmi.position);

		// The menu position is used directly as a list index, which holds because getItemId
		// returns the position itself.
		Store.Taxi selected = this.historyTaxiList.get(cmi.position);
		if (selected != null) {
			Log.v(TAG, "selected.nickName=" + selected.nickName);
			// calling is offered only within one hour after the last tour
			if (selected.lastTour != null) {
				// One hour in milliseconds is 3,600,000, so for a tour at 10:00 calling is offered
				// until 11:00, e.g. at 10:30 but not at 11:30.
				long enableTime = selected.lastTour.getTime()
						+ (60 * 60 * 1000);
				if (System.currentTimeMillis() < enableTime) {
					menu.add(0, CALL_ID, 0, R.string.Button_Call);
				}
			}
			menu.add(0, ADD_FAV_ID, 0, R.string.Button_StoreAsFavourite);
			menu.add(0, BLOCK_ID, 0, R.string.Button_Block);

			// Deleting is offered only once that hour has passed, so call and delete never both
			// appear; an entry with no last tour gets neither.
			if (selected.lastTour != null) {
				long myTime = selected.lastTour.getTime() + (60 * 60 * 1000);
				if (System.currentTimeMillis() > myTime) {
					menu.add(0, DELETE_ID, 0, R.string.Button_Delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		Log.v(TAG, "onContextItemSelected=" + item);
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		Log.v(TAG, "cmi.position=" + cmi.position);

		// The position is read again from the menu info because the selected entry is not kept
		// between building the menu and handling the choice.
		Store.Taxi selected = this.historyTaxiList.get(cmi.position);
		Log.v(TAG, "selected.nickName=" + selected.nickName);
		boolean rv = false;
		TaxiApplication myApplication = TaxiApplication
				.getInstance(HistoryActivity.this);
		switch (item.getItemId()) {
		case CALL_ID:
			// call the phone number of the current taxi
			Intent aIntent = new Intent(Intent.ACTION_DIAL, Uri
					.parse("tel:" + selected.phone));
			startActivity(aIntent);
			rv = true;
			break;
		case ADD_FAV_ID:
			// add this taxi to the list of favorites
			myApplication.startSetFavorite(selected);

			rv = true;
			break;
		case BLOCK_ID:
			// Block this taxi in the future
			String pickedTaxi = selected.toXML();
			startActivity(new Intent(HistoryActivity.this,
					BeschwerenActivity.class).putExtra("taxi", pickedTaxi));
			rv = true;
			break;
		case DELETE_ID:
			// The entry is removed from the list first, and the application then stores its data
			// so the deletion lasts.
			this.historyTaxiList.remove(selected);

			((TaxiApplication) getApplication()).storeAppData();

			ListView lv = (ListView) findViewById(R.id.history_liste);
			// A new adapter is set so the list redraws without the removed row, and positions
			// again match the shortened list.
			lv.setAdapter(new MyListAdapter());
			rv = true;
			break;
		default:
			rv = super.onContextItemSelected(item);
			break;
		}
		return rv;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		Log.v(TAG, "onItemClick  p='" + parent + "' v='" + view + "' pos="
				+ position + "' id=" + id);
		// Opening the context menu here gives a plain tap the same actions as a long press.
		openContextMenu(view);
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent,
			final View view, final int position, final long id) {
		Log.v(TAG, "onItemLongClick  p='" + parent + "' v='" + view + "' pos="
				+ position + "' id=" + id);
		return false;
	}

	/**
	 * Shows each entry with the built-in two-line row: the nickname on top and the last tour date
	 * below.
	 */
	private class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		@Override
		public int getCount() {
			// A missing list is shown as empty instead of failing.
			return (HistoryActivity.this.historyTaxiList != null) ? HistoryActivity.this.historyTaxiList.size()
					: 0;
		}

		@Override
		public Object getItem(final int position) {
			// Positions past the end give null instead of an index error.
			return (HistoryActivity.this.historyTaxiList.size() > position) ? HistoryActivity.this.historyTaxiList.get(position)
					: null;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		/**
		 * Created on the first row and reused for all later rows, since its pattern comes from a
		 * string resource that does not change.
		 */
		SimpleDateFormat df;

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			TwoLineListItem twoLineView;
			// Only a new row is inflated; a recycled row is reused as is and only its texts are
			// replaced.
			if (convertView == null) {
				if (this.mInflater == null) {
					this.mInflater = (LayoutInflater) HistoryActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				// Using android built in layout
				twoLineView = (TwoLineListItem) this.mInflater.inflate(
						android.R.layout.simple_list_item_2, parent, false);
			} else {
				twoLineView = (TwoLineListItem) convertView;
			}

			TextView text1 = twoLineView.getText1();
			TextView text2 = twoLineView.getText2();

			// Setup data object to pull from
			Store.Taxi taxi = HistoryActivity.this.historyTaxiList.get(position);

			// Format first line
			String fmtLine1 = HistoryActivity.this.getText(
					R.string.ListItem_History_Line1).toString();
			// The resource string is a format pattern whose placeholder receives the nickname.
			String textLine1 = String.format(fmtLine1, taxi.nickName);

			// Set line 1
			text1.setText(textLine1);

			// Format second line

			if (this.df == null) {
				this.df = new SimpleDateFormat(
						HistoryActivity.this
								.getText(R.string.ListItem_History_Line2_dateFormat).toString());
			}
			String textLine2 = this.df.format(taxi.lastTour);

			// Set line 2
			text2.setText(textLine2);

			return twoLineView;
		}
	}
}
