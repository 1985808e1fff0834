/*
 * Shows the taxi history kept by the application as a list and lets the user act on one entry
 * through a context menu. Each row shows two lines: the nickname, formatted with a string
 * resource, and the date of the last tour. A tap or a long press opens the same context menu.
 * onCreateContextMenu picks which actions to offer from how long ago the last tour was, and
 * onContextItemSelected carries them out. historyTaxiList is fetched once in onCreate and shared
 * by the adapter and both menu callbacks, which index it by list position, so rows and list
 * indices must stay one to one.
 */
package com.elledor.tb119.activities;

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

import com.elledor.tb119.R;
import com.elledor.tb119.Store;
import com.elledor.tb119.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	/**
	 * Item ids added in onCreateContextMenu and matched in the switch of onContextItemSelected, so
	 * each must be distinct.
	 */
	private static final int CALL_ID = 0;
	private static final int ADD_FAV_ID = 1;
	private static final int BLOCK_ID = 2;
	private static final int DELETE_ID = 3;
	
	private static final String TAG = "Taxi";
			
	/**
	 * Read by position from the adapter and from both menu callbacks; the Delete action removes
	 * from it directly and then rebuilds the adapter.
	 */
	private List<Store.Taxi> historyTaxiList;
	
	//------------------------------------------------
    @Override
    public void onResume()
    {
    	super.onResume();

    	// we're now in the foreground 
    	TaxiApplication.handleTopActivityResumed(this);
    }

    //------------------------------------------------
	@Override
	public void onPause() {
	    super.onPause();
	    // we're not any longer in the foreground 
	    TaxiApplication.handleTopActivityPaused(this);
	}
	
	//------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        setTheme(android.R.style.Theme_Black);
         
        // Load the taxi history
        historyTaxiList = ((TaxiApplication) getApplication()).getTaxiHistory();
        ListView lv = (ListView) findViewById( R.id.history_liste );
        // The adapter reads historyTaxiList lazily, so the field must be set before any row is
        // drawn.
        lv.setAdapter( new MyListAdapter() );
        
        // for the context-menu
        registerForContextMenu((ListView) findViewById(R.id.history_liste));


        ((ListView) findViewById(R.id.history_liste)).setOnItemClickListener( this );
        
        
    }

    //---------------------------------------------------------------
    /*
     * Builds the context menu for the selected history entry
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
      	Log.v(TAG , "onCreateContextMenu v='" + v + "' menuInfo=" + menuInfo);

    	super.onCreateContextMenu(menu, v, menuInfo);
          
        // For a ListView registered with registerForContextMenu the menu info is
        // AdapterContextMenuInfo, and its position is the row index used in historyTaxiList.
        AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	Log.v(TAG , "cmi.position=" + cmi.position );

    	Store.Taxi selected = historyTaxiList.get(cmi.position);

    	if ( selected != null )
    	{
        	Log.v(TAG , "selected.nickName=" + selected.nickName );

        	if ( selected.lastTour != null )
        	{
        		// 3600000 ms is one hour. With a last tour at 10:00 and the time now 10:30, the
        		// limit is 11:00, which is later than now, so Call is offered.
        		if ( System.currentTimeMillis() < selected.lastTour.getTime() + 3600000L )
        		{
        			// only for active cars
        			menu.add(0, CALL_ID , 0, R.string.Button_Call );
        		}
        	}
        	
        	// Favourite and Block are offered for every non-null entry, whether or not it has a
        	// last tour.
        	menu.add(0, ADD_FAV_ID , 0, R.string.Button_StoreAsFavourite );
        	menu.add(0, BLOCK_ID , 0, R.string.Button_Block );
        	if ( selected.lastTour != null )
        	{

        		// Only once more than an hour has passed since the last tour, for example at 11:15
        		// for a 10:00 tour, does Delete appear and Call not. Entries without a last tour
        		// get neither.
        		if ( System.currentTimeMillis() > selected.lastTour.getTime() + 3600000L )
        		{
        			// only for non-active cars
        			menu.add(0, DELETE_ID , 0, R.string.Button_Delete );
        		}
        	}
    	}
    }
    
    //---------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
     	Log.v(TAG , "onContextItemSelected=" + item );

        // The chosen item carries the same AdapterContextMenuInfo that was built for the menu, so
        // the position again indexes historyTaxiList.
        AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	Log.v(TAG , "cmi.position=" + cmi.position );
    	
    	Store.Taxi selected = historyTaxiList.get(cmi.position);
    	
    	Log.v(TAG , "selected.nickName=" + selected.nickName );

    	TaxiApplication myApplication = TaxiApplication.getInstance( this );
    	
    	switch (item.getItemId()) 
    	{
		case CALL_ID:
			// ACTION_DIAL opens the dialer with the number filled in; the user still places the
			// call.
			Intent myCallIntent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:" + selected.phone ) );
			startActivity(myCallIntent);
			return true;

		case ADD_FAV_ID:
			myApplication.startSetFavorite( selected );
			return true;
		
		case BLOCK_ID:
			// The taxi is passed to BeschwerenActivity as an XML string under the extra "taxi".
			String xmltaxi = selected.toXML();
		   	startActivity( new Intent( this , BeschwerenActivity.class ).putExtra( "taxi", xmltaxi ) );
			return true;

		case DELETE_ID:
			// Removal is by object, and storeAppData is called right after so the deletion is
			// persisted.
			historyTaxiList.remove( selected );
		    ((TaxiApplication) getApplication()).storeAppData();
		    
		    ListView lv = (ListView) findViewById( R.id.history_liste );
		    // A new adapter makes the ListView redraw from the shortened list.
		    lv.setAdapter( new MyListAdapter() );
			return true;
			
    	 default:
    	        return super.onContextItemSelected(item);
    	}
    }
    
    //---------------------------------------------------------------
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) 
	{
    	Log.v(TAG , "onItemClick  p='" + parent + "' v='" + v + "' pos=" + pos + "' id=" + id );
    	// A tap opens the context menu anchored to the tapped row view, so the menu info holds
    	// that row's position.
    	openContextMenu( v );
	}

	//---------------------------------------------------------------
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) 
	{
    	Log.v(TAG , "onItemLongClick  p='" + parent + "' v='" + v + "' pos=" + pos + "' id=" + id );
    	return false;
	}

	//---------------------------------------------------------------
    /*
     * This is called for each line to be displayed
     */
    private class MyListAdapter extends BaseAdapter
    {
    	/**
    	 * The inflater and the date format are both created on first use in getView and then
    	 * reused for every later row.
    	 */
    	private LayoutInflater mInflater;
    	SimpleDateFormat df;
    	
        //------------------------------------------------
		@Override
		public int getCount() 
		{
			// A null list shows as an empty ListView rather than throwing.
			return historyTaxiList != null ? historyTaxiList.size() : 0;
		}

        //------------------------------------------------
		@Override
		public Object getItem(int position) 
		{
			// A position past the end returns null instead of throwing.
			return historyTaxiList.size() > position ? historyTaxiList.get(position) : null;
		}

        //------------------------------------------------
		@Override
		public long getItemId(int position) 
		{
			// The row position doubles as the item id.
			return position;
		}

		//------------------------------------------------
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
            TwoLineListItem view;

            // When convertView is not null, we can reuse it directly, there is no need
            // to reinflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) 
            {
            	// inflate it
            	if ( mInflater == null )
            	{
            		// get a layout inflater
                    mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	}
            	
            	// Uses the platform's two-line list item; passing false for attach leaves adding
            	// the row to the ListView.
            	view = (TwoLineListItem) mInflater.inflate( android.R.layout.simple_list_item_2 , parent , false );

            } 
            else 
            {
                    // reuse the recycled row
                    view = (TwoLineListItem) convertView;
            }

            TextView line1 = view.getText1();
            TextView line2 = view.getText2();

            Store.Taxi taxi = historyTaxiList.get( position );
            
            // 1. line
            String fmt = getText(R.string.ListItem_History_Line1).toString();
            // The line-1 resource is a format string that takes the nickname as its only argument.
            String text = String.format( fmt, taxi.nickName );
            line1.setText( text );

            // 2. line
            if ( df == null )
            {
                String dateFormat = getText(R.string.ListItem_History_Line2_dateFormat).toString();
            	// The date pattern comes from a string resource and is parsed only once per
            	// adapter.
            	df = new SimpleDateFormat( dateFormat );
           }

            text = df.format( taxi.lastTour );
            line2.setText( text );

            return view;
            
		}

       
    }


}
