/*
 * Lists the taxis from the application's history, one row per taxi, with its nick name on the
 * first line and the date of its last tour on the second, and offers actions for each row through
 * a context menu. onCreate fetches the history list once from TaxiApplication and hands it to the
 * inner adapter. A plain tap opens the same context menu as a long press. Which actions appear
 * depends on how long ago the last tour was, and onContextItemSelected dispatches the chosen one
 * by item id. Resume and pause are reported to TaxiApplication.
 */
package com.elledor.tb109.activities;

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

import com.elledor.tb109.R;
import com.elledor.tb109.Store;
import com.elledor.tb109.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG="Taxi";
    /**
     * Shared by the adapter and both menu callbacks; list indexes equal row positions, so the menu
     * code looks up the taxi directly with the context-menu position.
     */
    private List<Store.Taxi> historyTaxiList;

    /**
     * Menu item ids set in onCreateContextMenu and matched in onContextItemSelected; they must
     * stay distinct.
     */
    private static final int CALL_ID = 0;
    private static final int ADD_FAV_ID = 1;
    private static final int BLOCK_ID = 2;
    private static final int DELETE_ID = 3;
    
    @Override
	public void onResume(){	
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}

	
    @Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}


	public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.history);
		setTheme(android.R.style.Theme_Black);
		
		final TaxiApplication theApp = (TaxiApplication)getApplication(); 
		historyTaxiList = theApp.getTaxiHistory();
		
		ListView lv=(ListView) findViewById(R.id.history_liste);
	    lv.setAdapter(new MyListAdapter());
		// Registering the ListView makes long presses and openContextMenu produce an
		// AdapterContextMenuInfo that carries the row position.
		registerForContextMenu((ListView) findViewById(R.id.history_liste));
		
	    ((ListView) findViewById(R.id.history_liste)).setOnItemClickListener(this);
    }
	
	
	private class MyListAdapter extends BaseAdapter
	{
		
		private LayoutInflater mInflater;
		SimpleDateFormat df;

        public int getCount() {
            // A null history yields an empty list rather than a crash.
            return historyTaxiList != null ? historyTaxiList.size() : 0;
        }

        public Object getItem(int position) {
            // Positions past the end return null instead of throwing.
            return (historyTaxiList.size() > position) ? historyTaxiList.get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            TwoLineListItem view;

            // Rows are recycled: a null convertView means a fresh simple_list_item_2 row is
            // inflated, otherwise the old row is reused and only its texts change.
            if (convertView == null) {
                // Inflate a view template
                if (mInflater == null) {
                    mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            } else {
                view = (TwoLineListItem) convertView;
            }

            TextView line1 = view.getText1();
            TextView line2 = view.getText2();
            Store.Taxi taxi = historyTaxiList.get(position);

            // The line-1 resource is a format string that takes the nick name as its single
            // argument.
            String fmt = getText(R.string.ListItem_History_Line1).toString();
            String text = String.format(fmt, taxi.nickName);
            line1.setText(text);

            // The date format is built once per adapter from a resource pattern; deleting a row
            // installs a new adapter, so it is rebuilt then.
            if( df == null ) {
            	df = new SimpleDateFormat( getText(R.string.ListItem_History_Line2_dateFormat).toString() );
            }
			text = df.format(taxi.lastTour);
			line2.setText( text );
            
            return view;
        }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		Log.v(TAG, "onCreateContextMenu v='" + v + "' menuInfo=" + menuInfo );
		
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because the menu was registered on the ListView.
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Log.v( TAG, "cmi.position=" + cmi.position );
		
		Store.Taxi selected = historyTaxiList.get(cmi.position);
		if (selected != null) {
			Log.v( TAG, "selected.nickName=" + selected.nickName );
			// calling is only offered within one hour after the last tour
			if( selected.lastTour != null ) {
				// One hour is 60 * 60 * 1000 = 3,600,000 ms; for a tour at 10:00, calling is
				// offered until just before 11:00.
				long t = selected.lastTour.getTime() + ( 60 * 60 * 1000 );
				if( System.currentTimeMillis() < t ) {
					menu.add(0, CALL_ID, 0, R.string.Button_Call);
				}
			}
			menu.add(0, ADD_FAV_ID, 0, R.string.Button_StoreAsFavourite);
			menu.add(0, BLOCK_ID, 0, R.string.Button_Block);

			// deleting is only offered once that hour has passed
			if( selected.lastTour != null ) {
				long t = selected.lastTour.getTime() + ( 60 * 60 * 1000 );
				// The comparisons are strict, so at exactly one hour neither call nor delete
				// appears; with no lastTour only favourite and block are offered.
				if( System.currentTimeMillis() > t ) {
				   	menu.add(0, DELETE_ID, 0, R.string.Button_Delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		Log.v( TAG, "onContextItemSelected=" + item );
		
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Log.v( TAG, "cmi.position=" + cmi.position );

		final Store.Taxi selected = historyTaxiList.get(cmi.position);
		Log.v( TAG, "selected.nickName=" + selected.nickName );

        final TaxiApplication app = TaxiApplication.getInstance(this);
		
		// Ids not handled here fall through to the superclass.
		switch (item.getItemId()) {
		
			case CALL_ID: {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				startActivity( new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selected.phone)) );
				return true;
			}
			
			case DELETE_ID: {
                // The taxi is removed from the shared list, storeAppData then persists the change,
                // and a new adapter redraws the rows.
                historyTaxiList.remove(selected);
                ((TaxiApplication)getApplication()).storeAppData();
                ListView lv=(ListView) findViewById(R.id.history_liste);
                lv.setAdapter(new MyListAdapter());
                return true;
			}

			case BLOCK_ID: {
                // The taxi reaches BeschwerenActivity as XML in the "taxi" extra.
                final String xml = selected.toXML();
            	startActivity( new Intent(this, BeschwerenActivity.class).putExtra("taxi", xml) );
                return true;
			}
			
			case ADD_FAV_ID: {
                app.startSetFavorite(selected);
				return true;
			}
		}		

		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Log.v( TAG, "onItemClick  p='" + parent + "' v='" + view + "' pos=" + pos +"' id=" + id );
		// A short tap shows the same context menu as a long press.
		openContextMenu(view);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		Log.v( TAG, "onItemLongClick  p='" + parent + "' v='" + view + "' pos=" + pos +"' id=" + id );
		
		return false;
	}	
}
