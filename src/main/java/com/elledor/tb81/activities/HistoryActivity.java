/*
 * Shows the taxi history held by the application object, one two-line row per taxi with its
 * nickname and last tour time, and acts on rows through a context menu. A tap on a row opens the
 * same context menu as a long press. The menu offers calling only within an hour after the last
 * tour and deleting only after that hour. The list field is read once in onCreate and shared by
 * the menu handlers and the inner adapter, which index it by row position.
 */
package com.elledor.tb81.activities;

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

import com.elledor.tb81.R;
import com.elledor.tb81.Store;
import com.elledor.tb81.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener
{
    private static final String TAG = "Taxi";

    /**
     * Filled in onCreate from the application's taxi history. Row positions from the list view
     * index into it directly, so after a change the adapter is set again, as the delete case does.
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

        TaxiApplication taxiApp = ((TaxiApplication) getApplication());
        historyTaxiList = taxiApp.getTaxiHistory();
        ListView lv = (ListView) findViewById(R.id.history_liste);
        lv.setAdapter(new MyListAdapter());
        // Registering lets a long press open the menu, and lets onItemClick call openContextMenu
        // on a row view.
        registerForContextMenu((ListView) findViewById(R.id.history_liste));

        ListView v = (ListView) findViewById(R.id.history_liste);
        v.setOnItemClickListener(this);
    }

    /**
     * Menu item ids; onContextItemSelected switches on them, so they must stay distinct.
     */
    private final static int CALL_ID = 0;

    private final static int ADD_FAV_ID = 1;

    private final static int BLOCK_ID = 2;

    private final static int DELETE_ID = 3;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        Log.v(TAG, "onCreateContextMenu v='" + v + "' menuInfo=" + menuInfo);
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo cmi;
        cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Log.v(TAG, "cmi.position=" + cmi.position);
        // The position from the menu info is the adapter position, which is also the index into
        // historyTaxiList.
        Store.Taxi selected = historyTaxiList.get(cmi.position);
        if (selected != null)
        {
            Log.v(TAG, "selected.nickName=" + selected.nickName);
            if (selected.lastTour != null)
            {
                // The call entry shows only while less than an hour (3600000 ms) has passed since
                // the last tour: a tour at 10:00 gives a limit of 11:00, so at 10:30 Call appears
                // and Delete does not.
                long callTime = selected.lastTour.getTime() + 3600000;

                if (System.currentTimeMillis() < callTime) menu.add(0, CALL_ID, 0, R.string.Button_Call);
            }
            menu.add(0, ADD_FAV_ID, 0, R.string.Button_StoreAsFavourite);
            menu.add(0, BLOCK_ID, 0, R.string.Button_Block);
            if (selected.lastTour != null)
            {
                long deleteTime = selected.lastTour.getTime() + 3600000;

                // Delete appears only once more than an hour has passed: for that tour, at 11:30
                // Delete shows and Call no longer does. A taxi without a last tour gets neither.
                if (System.currentTimeMillis() > deleteTime) menu.add(0, DELETE_ID, 0, R.string.Button_Delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Log.v(TAG, "onContextItemSelected=" + item);
        TaxiApplication myApplication;
        boolean back = false;
        AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Log.v(TAG, "cmi.position=" + cmi.position);
        Store.Taxi selected = historyTaxiList.get(cmi.position);
        Log.v(TAG, "selected.nickName=" + selected.nickName);
        myApplication = TaxiApplication.getInstance(HistoryActivity.this);

        // Every handled id returns true; only unknown ids fall to the default and take the
        // superclass result.
        back = true;
        switch (item.getItemId())
        {
            case CALL_ID:

                // ACTION_DIAL opens the dialer with the number filled in and leaves placing the
                // call to the user.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selected.phone));
                startActivity(callIntent);
                break;

            case ADD_FAV_ID:
                myApplication.startSetFavorite(selected);
                break;

            case BLOCK_ID:
                // The taxi is handed over in its XML form, in the extra named taxi.
                String taxiXml = selected.toXML();
                Intent intent = new Intent(this, BeschwerenActivity.class).putExtra("taxi", taxiXml);
                startActivity(intent);
                break;

            case DELETE_ID:
                historyTaxiList.remove(selected);
                TaxiApplication taxiApp = ((TaxiApplication) getApplication());
                // The app data is saved after the removal, then a fresh adapter is set so the list
                // view drops the row and positions match the list again.
                taxiApp.storeAppData();

                ListView lv = (ListView) findViewById(R.id.history_liste);
                lv.setAdapter(new MyListAdapter());
                break;

            default:
                back = super.onContextItemSelected(item);
        }
        return back;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Log.v(TAG, "onItemClick  p='" + parent + "' v='" + view + "' pos=" + position + "' id=" + id);
        openContextMenu(view);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        Log.v(TAG, "onItemLongClick  p='" + parent + "' v='" + view + "' pos=" + position + "' id=" + id);
        return false;
    }

    /**
     * Adapter over historyTaxiList that uses the row position as item id; it reads the list on
     * each call, so it reflects its current contents.
     */
    private class MyListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        SimpleDateFormat df;

        @Override
        public int getCount()
        {
            // A null list shows as an empty list.
            return historyTaxiList != null ? historyTaxiList.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            // Positions past the end give null instead of an exception.
            return historyTaxiList.size() > position ? historyTaxiList.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TwoLineListItem view;

            if (convertView == null)
            {
                if (mInflater == null)
                {
                    mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                // The inflater is fetched on first need and kept for later rows. The cast relies
                // on simple_list_item_2 being a TwoLineListItem.
                view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            } else
            {
                // Reuse the recycled view.
                view = (TwoLineListItem) convertView;
            }

            TextView line1 = view.getText1();
            TextView line2 = view.getText2();
            Store.Taxi taxi = historyTaxiList.get(position);

            String txt = getText(R.string.ListItem_History_Line1).toString();
            // The Line1 resource is a format string filled with the nickname.
            String s = String.format(txt, taxi.nickName);
            line1.setText(s);

            // The date format is built from a resource on first use and cached for all later rows
            // of this adapter.
            if (df == null)
                df = new SimpleDateFormat(getText(R.string.ListItem_History_Line2_dateFormat).toString());
            s = df.format(taxi.lastTour);
            line2.setText(s);

            return view;
        }

    }

}
