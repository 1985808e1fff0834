/*
 * Shows the taxi history held by TaxiApplication as a two-line list and offers actions on each
 * entry through a context menu. onCreate fetches the history list once and binds an inner adapter
 * that reads that list directly. A plain tap on a row opens the same context menu as a long press.
 * The menu is built from the row position and the entry's lastTour time, and onContextItemSelected
 * looks the entry up again by position to dial it, mark it as favourite, start BeschwerenActivity
 * with it, or delete it.
 */
package com.elledor.tb45.activities;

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
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.elledor.tb45.R;
import com.elledor.tb45.Store;
import com.elledor.tb45.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryActivity extends Activity  implements OnItemClickListener, OnItemLongClickListener
{

    /**
     * Set in onCreate; the adapter and both menu callbacks index into it by row position, so its
     * order must match the rows shown.
     */
    private List<Store.Taxi> historyTaxiList;
    /**
     * Menu item ids; onContextItemSelected switches on them, so each must stay distinct.
     */
    private static final int CALL_ID = 0;
    private static final int ADD_FAV_ID = 1;
    private static final int BLOCK_ID = 2;
    private static final int DELETE_ID = 3;
    private static final String TAG = "Taxi";

    @Override
    public void onResume()
    {
        super.onResume();
        // Tells TaxiApplication this activity is now in front; onPause reports the matching pause.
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
        // Must be set before the adapter is bound, because getCount and getView read this field.
        historyTaxiList = ((TaxiApplication)getApplication()).getTaxiHistory();

        ListView lv = (ListView)findViewById(R.id.history_liste);
        lv.setAdapter(new MyListAdapter());
        // Registering the list lets long presses, and the openContextMenu call in onItemClick,
        // reach onCreateContextMenu with an AdapterContextMenuInfo that carries the row position.
        registerForContextMenu(  (ListView)findViewById(R.id.history_liste) );
        ((ListView)findViewById(R.id.history_liste)).setOnItemClickListener(this);
    }




    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
    {
        Log.v(TAG,"onCreateContextMenu v='" + v + "' menuInfo=" + menuInfo);
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterContextMenuInfo cmi = (AdapterContextMenuInfo)menuInfo;
        Log.v(TAG,"cmi.position=" + cmi.position);
        Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
        if(selectedTaxi != null)
        {
            Log.v(TAG,"selected.nickName=" + selectedTaxi.nickName);

            if(selectedTaxi.lastTour != null)
            {
                // Call is offered only while less than an hour (3600000 ms) has passed since
                // lastTour. For example, a tour 30 minutes ago shows Call and one 90 minutes ago
                // does not.
                long canCall = selectedTaxi.lastTour.getTime() + 3600000l;
                if(System.currentTimeMillis() < canCall)
                {
                    menu.add(0,CALL_ID,0,R.string.Button_Call);
                }
            }
            // Favourite and block are added for every non-null entry, whatever its time.
            menu.add(0,ADD_FAV_ID,0,R.string.Button_StoreAsFavourite);
            menu.add(0,BLOCK_ID,0,R.string.Button_Block);
            if(selectedTaxi.lastTour != null)
            {
                // Delete appears only after that same hour has passed, so Call and Delete never
                // show together. At exactly one hour neither appears, and with no lastTour neither
                // appears.
                long canDelete = selectedTaxi.lastTour.getTime() + 3600000l;
                if(System.currentTimeMillis() > canDelete)
                {
                    menu.add(0,DELETE_ID,0,R.string.Button_Delete);
                }
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean retValue;
        Log.v(TAG,"onContextItemSelected=" + item);
        AdapterContextMenuInfo cmi = (AdapterContextMenuInfo)item.getMenuInfo();
        Log.v(TAG,"cmi.position=" + cmi.position);
        // The entry is looked up again from the position rather than kept from
        // onCreateContextMenu.
        Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
        Log.v(TAG,"selected.nickName=" + selectedTaxi.nickName);

        final TaxiApplication myApplication = TaxiApplication.getInstance(this);

        switch (item.getItemId())
        {
            case CALL_ID:
            {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + selectedTaxi.phone));
                startActivity( intent );
                retValue = true;
                break;
            }
            case ADD_FAV_ID:
            {
                myApplication.startSetFavorite(selectedTaxi);
                retValue = true;
                break;
            }
            case BLOCK_ID:
            {
                // The entry is passed to BeschwerenActivity as its XML string under the extra
                // "taxi".
                String param = selectedTaxi.toXML();
                startActivity( new Intent(this,BeschwerenActivity.class).putExtra("taxi",param));
                retValue = true;
                break;
            }
            case DELETE_ID:
            {
                // Removes by object, then stores application data and binds a fresh adapter so the
                // list redraws without the entry.
                historyTaxiList.remove(selectedTaxi);
                ((TaxiApplication)getApplication()).storeAppData();
                ListView lv = (ListView)findViewById(R.id.history_liste);
                lv.setAdapter(new MyListAdapter());
                retValue = true;
                break;
            }
            default:
            {
                retValue = super.onContextItemSelected(item);
            }
        }
        return retValue;
    }


    public void onItemClick(AdapterView<?> p, View v, int pos, long id)
    {
        Log.v(TAG,"onItemClick  p='" + p + "' v='" + v + "' pos=" + pos + "' id=" + id);
        // Turns a plain tap into the context menu, so a tap and a long press offer the same
        // actions.
        openContextMenu(v);
    }



    public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id)
    {
        Log.v(TAG,"onItemLongClick  p='" + p + "' v='" + v + "' pos=" + pos + "' id=" + id);
        return false;
    }

    private class MyListAdapter extends BaseAdapter
    {
        private LayoutInflater  mInflater;
        SimpleDateFormat df;

        @Override
        public int getCount()
        {
            // Gives zero rows when the list is null, so a missing history shows an empty list.
            return (historyTaxiList != null)?historyTaxiList.size() : 0;
        }


        @Override
        public Object getItem(int position)
        {
            // Returns null for a position past the end instead of throwing.
            return (historyTaxiList.size() > position)?  historyTaxiList.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            // The row position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            TwoLineListItem view;
            // Rows are inflated once and then reused through convertView. The inflater and the
            // date format are created on first use and kept for the adapter's lifetime.
            if(convertView == null)
            {
                if(mInflater == null)
                {
                    /*
                     * Wir haben keinen Inflater. Wir müssen den erst mal besorgen.
                     */
                    mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

                /*
                 * Es gibt noch keine View für diese Position. Wir erzeugen erst mal eine View aus dem XML.
                 */
                view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2,parent, false);


            }
            else
            {
                view = (TwoLineListItem)convertView;
            }


            TextView line1 = view.getText1();
            TextView line2 = view.getText2();

            Store.Taxi taxi = historyTaxiList.get(position);


            // The resource string is a format pattern that is filled with nickName.
            String fmt = getText(R.string.ListItem_History_Line1).toString();
            String text = String.format(fmt, taxi.nickName);
            line1.setText(text);

            if(df == null)
            {
                // The date pattern comes from a string resource, so it can differ by language.
                df = new SimpleDateFormat(getText(R.string.ListItem_History_Line2_dateFormat).toString());
            }

            text = df.format(taxi.lastTour);

            line2.setText(text);

            return view;
        }

    }
}
