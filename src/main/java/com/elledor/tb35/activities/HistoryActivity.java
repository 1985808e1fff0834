/*
 * Shows the taxi history held by TaxiApplication in a ListView and lets the user act on an entry
 * through a context menu. onCreate fetches the list once into historyTaxiList. Both the adapter
 * and the menu handlers index that list by row position, so a row's position names the same
 * Store.Taxi as long as the list is unchanged. A tap or a long press opens the menu, and
 * onCreateContextMenu picks its items from the entry's lastTour time. onContextItemSelected then
 * dispatches on the item id to dial, add a favourite, open BeschwerenActivity, or delete the entry
 * and rebuild the adapter.
 */
package com.elledor.tb35.activities;

import android.app.Activity;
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

import com.elledor.tb35.R;
import com.elledor.tb35.Store;
import com.elledor.tb35.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryActivity extends Activity implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    private final static String TAG = "Taxi";
    /**
     * Menu item ids run from 0 to 3. They are only compared in the switch of
     * onContextItemSelected, so each one must stay distinct.
     */
    private static final int CALL_ID = 0;
    private static final int ADD_FAV_ID = CALL_ID + 1;
    private static final int BLOCK_ID = CALL_ID + 2;
    private static final int DELETE_ID = CALL_ID + 3;

    /**
     * Set in onCreate and never reassigned; deleting an entry removes it from this list in place
     * rather than replacing the list.
     */
    private List<Store.Taxi> historyTaxiList;

    /**
     * Paired with onPause to report this activity's visibility to TaxiApplication, as MainActivity
     * and ManuelleOrteingabeActivity also do.
     */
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
        setContentView(R.layout.history);
        setTheme(android.R.style.Theme_Black);
        historyTaxiList = ((TaxiApplication) getApplication()).getTaxiHistory();
        ListView lv = (ListView) findViewById(R.id.history_liste);
        lv.setAdapter(new MyListAdapter());
        // Registering the ListView makes a long press build the menu through onCreateContextMenu.
        // The item-click listener set next routes a plain tap to the same menu via
        // openContextMenu.
        registerForContextMenu((ListView) this.findViewById(R.id.history_liste));
        ((ListView) this.findViewById(R.id.history_liste)).setOnItemClickListener(this);

    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Log.v(TAG, "onCreateContextMenu v='" + v + "' menuInfo=" + menuInfo);


        super.onCreateContextMenu(menu, v, menuInfo);
        // A ListView supplies AdapterContextMenuInfo, and its position is used directly as the
        // index into historyTaxiList.
        AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Log.v(TAG, "cmi.position=" + cmi.position);
        Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
        if ((selectedTaxi != null)) {
            Log.v(TAG, "selected.nickName=" + selectedTaxi.nickName);

            // calling is only offered within one hour after the last tour
            if (selectedTaxi.lastTour != null) {
                // The window is 3600 * 1000 = 3,600,000 ms, so for a lastTour at time T the call
                // item is added only while now < T + 3,600,000.
                long canCall = selectedTaxi.lastTour.getTime() + 3600 * 1L * 1000L;
                if (System.currentTimeMillis() < canCall) {
                    menu.add(0, CALL_ID, 0, R.string.Button_Call);
                }
            }
            menu.add(0, ADD_FAV_ID, 0, R.string.Button_StoreAsFavourite);
            menu.add(0, BLOCK_ID, 0, R.string.Button_Block);
            // deleting is only offered once that hour is over
            if (selectedTaxi.lastTour != null) {
                // Same bound as canCall but compared with >, so delete appears only after the call
                // window has closed. At exactly T + 3,600,000 neither item is added, and with a
                // null lastTour only favourite and block are offered.
                long canDelete = selectedTaxi.lastTour.getTime() + 3600 * 1L * 1000L;
                if (System.currentTimeMillis() > canDelete) {
                    menu.add(0, DELETE_ID, 0, R.string.Button_Delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.v(TAG, "onContextItemSelected=" + item);
        boolean handled = false;

        // The item's menu info carries the same row position as at menu creation, so this lookup
        // again indexes historyTaxiList.
        AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Log.v(TAG, "cmi.position=" + cmi.position);
        Store.Taxi selectedTaxi = historyTaxiList.get(cmi.position);
        Log.v(TAG, "selected.nickName=" + selectedTaxi.nickName);

        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        switch (item.getItemId()) {
            case CALL_ID:
                // ACTION_DIAL opens the dialer prefilled with the number; the user still has to
                // confirm the call.
                startActivity(new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + selectedTaxi.phone)));
                handled = true;
                break;

            case ADD_FAV_ID:
                myApplication.startSetFavorite(selectedTaxi);
                handled = true;
                break;

            case BLOCK_ID:
                // The taxi is passed to BeschwerenActivity as its XML string under the extra key
                // "taxi".
                String param = selectedTaxi.toXML();
                startActivity(new Intent(this, BeschwerenActivity.class)
                        .putExtra("taxi", param));
                handled = true;
                break;

            case DELETE_ID:
                // storeAppData is called only after the removal. A fresh adapter is then set so
                // the ListView redraws without the removed row and the positions match the
                // shortened list.
                historyTaxiList.remove(selectedTaxi);
                ((TaxiApplication) getApplication()).storeAppData();
                ListView lv = (ListView) findViewById(R.id.history_liste);
                lv.setAdapter(new MyListAdapter());
                handled = true;
                break;
            default:
                // Unknown ids fall through to the framework's default handling.
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
        Log.v(TAG, "onItemClick  p='" + p + "' v='" + v + "' pos=" + pos + "' id=" + id);
        // A plain tap opens the same context menu as a long press, so every action is reachable
        // with a single touch.
        this.openContextMenu(v);
    }

    public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
        Log.v(TAG, "onItemLongClick  p='" + p + "' v='" + v + "' pos=" + pos + "' id=" + id);
        boolean handled = false;
        return handled;
    }

    /**
     * Adapts historyTaxiList to one two-line row per taxi, with the nickname on top and the last
     * tour date below. The inflater and the date format are created lazily on first use and kept
     * for this adapter's lifetime, so the new adapter set after a delete starts fresh.
     */
    private class MyListAdapter extends BaseAdapter {
        // Use a LayoutInflater to convert between XML Resources and Views
        private LayoutInflater mInflater;

        SimpleDateFormat df;

        public int getCount() {
            // A null list yields an empty ListView instead of an exception.
            return historyTaxiList != null ? historyTaxiList.size() : 0;
        }

        public Object getItem(int position) {
            // Positions past the end return null rather than throwing.
            return historyTaxiList.size() > position ? historyTaxiList.get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TwoLineListItem view;
            // A recycled row is reused as it is. Only a new row is inflated, from the platform's
            // two-line layout, which is why the cast to TwoLineListItem holds.
            if (convertView == null) {
                if (mInflater == null) {
                    mInflater = (LayoutInflater) HistoryActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                }
                view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            } else {
                view = (TwoLineListItem) convertView;
            }

            TextView line1 = view.getText1();
            TextView line2 = view.getText2();
            String text;
            Store.Taxi taxi = historyTaxiList.get(position);
            // The first line comes from a format resource that takes the nickname as its only
            // argument; for example, a format "Taxi %s" and the nickname "K12" give "Taxi K12".
            String fmt = HistoryActivity.this.getText(R.string.ListItem_History_Line1).toString();
            text = String.format(fmt, taxi.nickName);
            line1.setText(text);

            if (df == null) {
                // The date pattern comes from a string resource and is parsed once per adapter
                // rather than once per row.
                df = new SimpleDateFormat(HistoryActivity.this.getText(R.string.ListItem_History_Line2_dateFormat).toString());
            }
            text = df.format(taxi.lastTour);
            line2.setText(text);
            return view;
        }

    }


}
