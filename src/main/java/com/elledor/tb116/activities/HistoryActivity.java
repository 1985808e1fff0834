/*
 * Shows the taxi rides kept by the application as a two-line list of nickname and ride time, and
 * offers per-ride actions through a context menu. onCreate fetches the list from the application
 * once and binds it to the inner adapter. A short tap opens the same context menu as a long press.
 * Call and Delete are offered depending on how long ago the ride was. Deleting removes the entry,
 * asks the application to store its data, and rebuilds the adapter so the list redraws.
 */
package com.elledor.tb116.activities;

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

import com.elledor.tb116.R;
import com.elledor.tb116.Store;
import com.elledor.tb116.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Zeigt dem User eine Liste von Fahrten
 */
public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{

	private static final String TAG = "Taxi";
	/**
	 * Filled once in onCreate; both the adapter and the context-menu handlers index into it by
	 * list position.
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
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		setTheme(android.R.style.Theme_Black);
		
	
		// The list is read here, before the adapter is created, because the adapter's count and
		// rows come straight from this field.
		this.historyTaxiList = ((TaxiApplication) getApplication()).getTaxiHistory();
		
		ListView lv = (ListView) findViewById(R.id.history_liste);
		lv.setAdapter(new MyListAdapter());
		
		// Registering for a context menu makes a long press open the menu; the item click listener
		// below makes a short tap do the same.
		registerForContextMenu((ListView) findViewById(R.id.history_liste));
		((ListView) findViewById(R.id.history_liste)).setOnItemClickListener(this);
	}

	
	
	
	/**
	 * Item ids for the context menu; onContextItemSelected switches on these same values.
	 */
	private static final int CALL_ID = 0;
	private static final int ADD_FAV_ID = 1;
	private static final int BLOCK_ID = 2;
	private static final int DELETE_ID = 3;
	

	@Override
	public void onCreateContextMenu(	ContextMenu menu, 
			View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		Log.v(TAG, "onCreateContextMenu v='" + v + "' menuInfo=" + menuInfo);
		super.onCreateContextMenu(menu, v, menuInfo);
		
		final AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Log.v(TAG, "cmi.position=" + cmi.position);
		
		// The menu position is used directly as an index into the history list, so list order and
		// adapter order must stay the same.
		Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
		if( selectedTaxi!=null )
		{
			Log.v(TAG, "selected.nickName=" + selectedTaxi.nickName);
			
			// Anrufen nur innerhalb einer Stunde nach der Fahrt
			if( selectedTaxi.lastTour!=null)
			{
				// 60*60*1000 is one hour in milliseconds. A ride that ended 30 minutes ago gets
				// Call; one that ended two hours ago does not.
				long canCall = selectedTaxi.lastTour.getTime() + 60*60*1000;
				if (System.currentTimeMillis() < canCall) {
					menu.add(0, CALL_ID, 0, R.string.Button_Call);
				}
			}
			
			menu.add(0, ADD_FAV_ID, 0, R.string.Button_StoreAsFavourite);
			menu.add(0, BLOCK_ID, 0, R.string.Button_Block);
			
			// Loeschen erst nach Ablauf einer Stunde nach der Fahrt
			if( selectedTaxi.lastTour!=null)
			{
				// Uses the same one-hour limit as Call, but inverted. A ride from 30 minutes ago
				// offers Call but not Delete, and one from two hours ago offers Delete but not
				// Call. At exactly one hour neither is offered, because both comparisons are
				// strict. A ride with no lastTour offers neither.
				long canDelete = selectedTaxi.lastTour.getTime() + 60*60*1000;
				if (System.currentTimeMillis() > canDelete) {
					menu.add(0, DELETE_ID, 0, R.string.Button_Delete);
				}
				
			}
			
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Log.v(TAG, "onContextItemSelected=" + item);
		final AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Log.v(TAG, "cmi.position=" + cmi.position);
		// Looks the ride up again by menu position, because the menu item carries only the
		// position and not the ride.
		Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
		Log.v(TAG, "selected.nickName=" + selectedTaxi.nickName);
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		switch (item.getItemId()) {
		
		case CALL_ID:
		{	
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse ("tel:" + selectedTaxi.phone)));
			return true;
		}
		case ADD_FAV_ID:
		{
			myApplication.startSetFavorite(selectedTaxi);
			
			return true;
		}
		case DELETE_ID:
		{
			// Removal goes through the list object fetched in onCreate, and then the application
			// is asked to persist its data.
			historyTaxiList.remove(selectedTaxi);
			((TaxiApplication)getApplication()).storeAppData();
			ListView lv = (ListView) findViewById(R.id.history_liste);
			// A fresh adapter is set so the list view reloads its count and rows after the
			// removal.
			lv.setAdapter(new MyListAdapter());
			return true;
		}
		case BLOCK_ID:
		{
			// The selected ride is handed to BeschwerenActivity as an XML string in the "taxi"
			// extra.
			String taxyXML =selectedTaxi.toXML();
			startActivity (new Intent (HistoryActivity.this,BeschwerenActivity.class).putExtra("taxi", taxyXML));
			return true;
		}
		}
		// Ids not handled above fall through to the default handling.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> p, View v, int pos, long id)
	{
		Log.v(TAG, "onItemClick  p='" + p + "' v='" + v + "' pos=" + pos + "' id=" + id);
		// Opens the context menu registered in onCreate for the tapped row.
		this.openContextMenu(v);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id)
	{
		Log.v(TAG, "onItemLongClick  p='" + p + "' v='" + v + "' pos=" + pos + "' id=" + id);
		return false;
	}

	private class MyListAdapter extends BaseAdapter
	{
		/**
		 * Date formatter, created lazily on first use from a pattern string resource and then
		 * reused for every row.
		 */
		SimpleDateFormat df;
		
		private LayoutInflater mInflater;

		public int getCount()
		{
			// Reports zero rows when no history list was obtained.
			return HistoryActivity.this.historyTaxiList != null ? HistoryActivity.this.historyTaxiList.size() : 0;
		}

		public Object getItem(int position)
		{
			// Returns null for a position past the end instead of indexing out of range.
			return (HistoryActivity.this.historyTaxiList.size() > position) ? HistoryActivity.this.historyTaxiList.get(position) : null;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			TwoLineListItem view;
			// Reuses a recycled row view when one is given; otherwise it inflates the platform
			// two-line item layout, fetching the inflater only once.
			if (convertView == null)
			{
				if (mInflater == null)
				{
					mInflater = (LayoutInflater) HistoryActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			else
			{
				view = (TwoLineListItem) convertView;
			}
			
			TextView line1 = view.getText1();
			TextView line2 = view.getText2();
			
			Store.Taxi taxi = HistoryActivity.this.historyTaxiList.get(position);
			
			String fmt = HistoryActivity.this.getText(R.string.ListItem_History_Line1).toString();
			// The first line is the ride's nickName inserted into a format string resource.
			String text = String.format(fmt, taxi.nickName);
			line1.setText(text);
			
			if( this.df==null )
			{
				this.df = new SimpleDateFormat(HistoryActivity.this.getText(R.string.ListItem_History_Line2_dateFormat).toString());
			}
			text = this.df.format(taxi.lastTour);
			line2.setText(text);

			return view;
		}
	}

	
	
}
