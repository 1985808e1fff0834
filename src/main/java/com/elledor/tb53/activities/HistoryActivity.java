/*
 * Shows the taxi history kept by the application as a two-line list and offers actions for each
 * entry through a context menu. onCreate fetches the list from TaxiApplication, binds
 * MyListAdapter, and makes a plain tap open the same context menu a long press would. The menu is
 * built from the entry's last tour time. The chosen item's position indexes back into the same
 * list for dialing, saving as favourite, blocking or deleting. Resume and pause are reported to
 * TaxiApplication.
 */
package com.elledor.tb53.activities;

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

import com.elledor.tb53.R;
import com.elledor.tb53.Store;
import com.elledor.tb53.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	static final private String  TAG="Taxi";
	
	/**
	 * Entries shown by the adapter; list positions from the ListView and its context menu index
	 * directly into this list.
	 */
	private List<Store.Taxi>history_taxi_liste;
	
	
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

	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		setTheme(android.R.style.Theme_Black);
		history_taxi_liste=((TaxiApplication)getApplication()).getTaxiHistory();
		ListView lv = (ListView)findViewById(R.id.history_liste);
		lv.setAdapter(new MyListAdapter());
		// Registering the ListView makes a long press build the menu in onCreateContextMenu, and
		// the click listener below opens that same menu on a short tap.
		this.registerForContextMenu( (ListView)findViewById( R.id.history_liste ) );
		((ListView)findViewById(R.id.history_liste)).setOnItemClickListener(this);
		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Log.v(TAG, "onCreateContextMenu v='"+v+"' menuInfo="+menuInfo);
		super.onCreateContextMenu(menu, v, menuInfo);
		// For a ListView the menu info is an AdapterContextMenuInfo, whose position selects the
		// pressed entry.
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
		Log.v(TAG, "cmi.position="+cmi.position);
		Store.Taxi selected = history_taxi_liste.get(cmi.position);
		if (selected!=null) {
			Log.v(TAG, "selected.nickName="+selected.nickName);
			// calling is only offered within an hour after the last tour
			if(selected.lastTour!=null&&System.currentTimeMillis()<selected.lastTour.getTime()+1000*60*60) {
				menu.add(0,CALL_ID, 0,R.string.Button_Call);
				
			}
			menu.add( 0, ADD_FAV_ID, 0, R.string.Button_StoreAsFavourite );
			menu.add(0,BLOCK_ID,0,R.string.Button_Block);
			// deleting is only offered once that hour has passed
			if(selected.lastTour!=null&&System.currentTimeMillis()>selected.lastTour.getTime()+1000*60*60) {
				menu.add(0,DELETE_ID,0,R.string.Button_Delete);
			}
		}
	}

	/**
	 * Menu item ids added in onCreateContextMenu and matched in onContextItemSelected; they only
	 * need to differ from each other within this menu.
	 */
	private static final int CALL_ID=0;
	private static final int ADD_FAV_ID=1;
	private static final int BLOCK_ID=2;
	private static final int DELETE_ID=3;
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.v(TAG, "onContextItemSelected="+item);
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		Log.v(TAG, "cmi.position="+cmi.position);
		// The menu info travels with the item, so the position is the one the menu was built for.
		Store.Taxi selected = history_taxi_liste.get(cmi.position);
		Log.v(TAG, "selected.nickName="+selected.nickName);
		
		TaxiApplication myApplication=TaxiApplication.getInstance(this);
		switch (item.getItemId()) {
			case CALL_ID: {
				// Opens the dialer with the number filled in; ACTION_DIAL leaves placing the call
				// to the user.
				final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selected.phone));
				startActivity(intent);
				return true;
			}
			case ADD_FAV_ID: {
				myApplication.startSetFavorite(selected); 
				return true;
			}
			case BLOCK_ID: {
				// The complaint screen receives the entry serialized as XML in the extra named
				// taxi.
				String param=selected.toXML();
				startActivity(new Intent(this, BeschwerenActivity.class).putExtra("taxi", param));
				return true;
			}
			case DELETE_ID: {
				// After removal the store is written out and a fresh adapter is set, so the list
				// redraws without the entry and with a new date formatter.
				history_taxi_liste.remove(selected);
				((TaxiApplication)getApplication()).storeAppData();
				ListView lv = (ListView)findViewById(R.id.history_liste);
				lv.setAdapter(new MyListAdapter());
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}

	}

	/**
	 * A short tap opens the same context menu as a long press, so the actions are reachable both
	 * ways.
	 */
	public void onItemClick(AdapterView<?> p, View v,int pos,long id) {
		Log.v(TAG,"onItemClick  p='"+p+"' v='"+v+"' pos="+pos+"' id="+id);
		openContextMenu(v);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> p, View v,int pos,long id) {
		Log.v(TAG,"onItemLongClick  p='"+p+"' v='"+v+"' pos="+pos+"' id="+id);
		
		// Returning false leaves the long press unconsumed.
		return false;
	}
	

	/**
	 * Adapts history_taxi_liste to simple_list_item_2 rows: the nickname goes on the first line
	 * and the last tour date on the second.
	 */
	private class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		SimpleDateFormat df;
		

		@Override
		public int getCount() {
			// A null list shows as empty rather than failing.
			return history_taxi_liste!=null?history_taxi_liste.size():0;
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end yield null instead of an IndexOutOfBoundsException.
			return history_taxi_liste.size()>position?history_taxi_liste.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem view;
			// Recycled rows are reused as they are; the inflater is fetched only when the first
			// new row is needed.
			if (convertView == null) {
				if (mInflater==null) {
					mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				view = (TwoLineListItem)mInflater.inflate(android.R.layout.simple_list_item_2,parent, false);

			} else {
				view = (TwoLineListItem)convertView;
			}
			TextView text1=view.getText1();
			TextView text2=view.getText2();

			
			Store.Taxi taxi=history_taxi_liste.get(position);
			// The nickname is inserted into a format pattern taken from resources, so the wording
			// can be localized.
			String fmt=HistoryActivity.this.getText(R.string.ListItem_History_Line1).toString();
			String s=String.format(fmt, taxi.nickName);
			text1.setText(s);
			
			// The date pattern also comes from resources, and the formatter is built once per
			// adapter instance.
			if (df==null) {
				df=new SimpleDateFormat(HistoryActivity.this.getText(R.string.ListItem_History_Line2_dateFormat).toString());
			}
			s=df.format(taxi.lastTour);
			text2.setText(s);

			return view;
		}


	}
}
