/*
 * Shows the taxi history held by the application as a two-line list and lets the user act on one
 * entry through a context menu. onCreate takes the list from TaxiApplication and hands it to
 * MyListAdapter, which shows each entry's nickname and last-tour date. A tap or a long press opens
 * the context menu. onCreateContextMenu offers calling only within an hour of the last tour and
 * deleting only after that hour. onContextItemSelected looks up the pressed position in the same
 * list to dial, mark as favourite, open BeschwerenActivity or delete, and onResume and onPause
 * report the activity to TaxiApplication.
 */
package com.elledor.tb30.activities;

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

import com.elledor.tb30.R;
import com.elledor.tb30.Store;
import com.elledor.tb30.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryActivity extends Activity
	implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	/**
	 * Item ids of the context menu; onContextItemSelected switches on them, so each must stay
	 * distinct.
	 */
	private static final int CALL_ID = 0;
	private static final int ADD_FAV_ID = 1;
	private static final int BLOCK_ID = 2;
	private static final int DELETE_ID=3;
	private static final String TAG = "Taxi";
	
	/**
	 * The adapter, the context menu and the deletion all index into this list by row position, so
	 * row positions in the view must match positions here.
	 */
	private List<Store.Taxi> historyTaxiList;

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Tells TaxiApplication that this activity is now in front; it is paired with the call in
		// onPause.
		TaxiApplication.handleTopActivityResumed(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		TaxiApplication.handleTopActivityPaused(this);
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
				        
        setContentView(R.layout.history);
        setTheme(android.R.style.Theme_Black);
        
		this.historyTaxiList = ((TaxiApplication)getApplication()).getTaxiHistory();
   
        ListView lv=(ListView) findViewById(R.id.history_liste);
		// The adapter reads historyTaxiList directly, so it must be set after the list has been
		// fetched above.
		lv.setAdapter(new MyListAdapter());

          
		// Registering the list makes a long press open the menu built in onCreateContextMenu; the
		// click listener below makes a plain tap do the same.
		registerForContextMenu((ListView) findViewById(R.id.history_liste));
     
		
        ((ListView) findViewById(R.id.history_liste)).setOnItemClickListener(this);
		      
    }

	/**
	 * This class is responsible to present the list 
	 *
	 */
	 private class MyListAdapter extends BaseAdapter
	    {
	        /**
	         * Created on first use in getView and reused for later rows.
	         */
	        private LayoutInflater mInflater;
	      

	        public int getCount()
	        {
	            // A null history shows as an empty list.
	            return historyTaxiList != null ? historyTaxiList.size() : 0;
	        }


	        public Object getItem(int position)
	        {
	        	return historyTaxiList.size() > position ? historyTaxiList.get(position) : null;
	        }


	        public long getItemId(int position)
	        {
	            // The position doubles as the id, so ids shift when an entry is deleted.
	            return position;
	        }


	        /**
	         * Built from the date-format string resource when the first row is drawn and reused
	         * for every later row.
	         */
	        SimpleDateFormat df;

	        
	        public View getView(int position, View convertView, ViewGroup parent)
	        {
	        	TwoLineListItem view;
	            // Android passes a recycled row when one is available; only without one is a new
	            // simple_list_item_2 row inflated.
	            if (convertView == null) 
	            {
	            	if (mInflater == null)
	            	{
	            		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            	}
	            	
	                view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent,false);

	            } 
	            else 
	            {
	            	view = (TwoLineListItem) convertView;
	            }

	            TextView line1 = view.getText1();
	            TextView line2 = view.getText2();

				Store.Taxi taxi = historyTaxiList.get(position);
				// The resource string is a format pattern that gets the nickname as its argument.
				String fmt = HistoryActivity.this.getText(R.string.ListItem_History_Line1).toString();
				String text = String.format(fmt, taxi.nickName);
                line1.setText(text);



	            if (df  == null)
	            {
	            	df = new SimpleDateFormat(HistoryActivity.this.getText(R.string.ListItem_History_Line2_dateFormat).toString());	
	            }
		    	
		    	// A taxi without a last tour gets an empty second line instead of a date.
		    	text = taxi.lastTour != null ? df.format(taxi.lastTour) : "";
		    	line2.setText(text);
	    	
	            return view;

	        }


	     

	    }
 	 


    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
    	
    	Log.v(TAG, "onCreateContextMenu v='"+v+"' menuInfo="+menuInfo);

        	
		super.onCreateContextMenu(menu, v, menuInfo);
		
		
		// The cast holds because the menu is registered on the ListView, which supplies
		// AdapterContextMenuInfo carrying the row position.
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Log.v(TAG, "cmi.position="+cmi.position);

		final  Store.Taxi selected = this.historyTaxiList.get(cmi.position);
		if (selected != null)
		{
			Log.v(TAG, "selected.nickName="+selected.nickName);
			long canCall = 0;
			long currTime = System.currentTimeMillis();
			if (selected.lastTour != null)
			{
			  // Calling is possible only if the saved taxi was taken within the last hour
			  canCall = selected.lastTour.getTime() + 60 * 60 * 1000L;
			  // Example: a last tour at 10:00 gives a limit of 11:00, so at 10:30 Call is offered
			  // and at 11:30 it is not.
			  if (currTime < canCall)  
			  { 
				 menu.add(0, CALL_ID, 0, R.string.Button_Call);
			  }
			}

			// Favourite and block are offered for every entry, whatever its last tour.
			menu.add(0, ADD_FAV_ID, 0, R.string.Button_StoreAsFavourite);
			menu.add(0, BLOCK_ID, 0, R.string.Button_Block);
			long canDelete = 0;
			if (selected.lastTour != null)
			{
			  canDelete = selected.lastTour.getTime() + 60 * 60 * 1000L;
			  // Because both comparisons are strict, exactly one hour after the tour neither Call
			  // nor Delete appears; with no last tour neither appears at all.
			  if (currTime > canDelete)
			  {
			    menu.add(0, DELETE_ID, 0, R.string.Button_Delete);
			  }
			}
		}
	
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Log.v(TAG, "onContextItemSelected="+item);
		// The position is read again from the item's menu info rather than kept from
		// onCreateContextMenu.
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Log.v(TAG, "cmi.position="+cmi.position);
		Store.Taxi selected = this.historyTaxiList.get(cmi.position);
		
		Log.v(TAG, "selected.nickName="+selected.nickName);
		// Handled items report true; any other id is passed to the superclass.
		boolean back=true;
		final TaxiApplication myApplication = TaxiApplication.getInstance(this);
		switch(item.getItemId())  {
		
	       case CALL_ID:
	        {
	           	// ACTION_DIAL only opens the dialer with the number filled in; the user still
	           	// starts the call.
	           	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selected.phone));
	           	startActivity(intent);
	              break;
	        }
	       case ADD_FAV_ID:
	    	{ 
	    		myApplication.startSetFavorite(selected);
	            break;
	    	}
	        case BLOCK_ID:
	        {
	        	// The taxi is passed as its XML form in the "taxi" extra, which BeschwerenActivity
	        	// has to read back.
	        	String taxiXmlString = selected.toXML();

	        	Intent myIntent = new Intent(this, BeschwerenActivity.class)
				.putExtra("taxi", taxiXmlString);
	        	startActivity(myIntent);
	        	
	            break;
	        }
	        case DELETE_ID:
	       	{
	            // Removes the entry from this list and asks the application to store its data. It
	            // then sets a fresh adapter, so the rows and their positions are rebuilt from the
	            // shorter list.
	            this.historyTaxiList.remove(selected);
	            TaxiApplication app = ((TaxiApplication)getApplication());
	            app.storeAppData();
	            ListView lv=(ListView) findViewById(R.id.history_liste);
	        	lv.setAdapter(new MyListAdapter());
     		        	
	       		break;
	       	}
		default:
			back = super.onContextItemSelected(item);
		
		}
		return back;
	}



	 public void onItemClick (AdapterView<?> p, View v, int pos, long id) 
	  {

	    Log.v(TAG, "onItemClick  p='"+p+"' v='"+v+"' pos="+pos+"' id="+id);
		// A plain tap opens the same context menu as a long press.
		openContextMenu(v);
	  }
	 
	 public boolean onItemLongClick (AdapterView<?> p, View v, int pos, long id) 
	  {

	    Log.v(TAG, "onItemLongClick  p='"+p+"' v='"+v+"' pos="+pos+"' id="+id);
		// Returning false tells the list the long press was not handled here.
		return false;
	  }


}
