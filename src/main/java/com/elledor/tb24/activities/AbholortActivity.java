/*
 * Map screen for choosing a pickup point. The overlay's update clears the current selection, puts
 * the marker at a point and, when asked, reverse-geocodes that point on a background thread. The
 * answer is handed back to the UI thread, which builds a FavouriteLocation, fills the address line
 * and relabels the marker. Map touches call update on every event but start a lookup only when the
 * finger lifts. The three buttons jump to the app's current location, save the selection as a
 * favourite, or return it as XML to the caller. With no active network only an alert is shown, and
 * its OK button finishes the activity.
 */
package com.elledor.tb24.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.elledor.tb24.R;
import com.elledor.tb24.Store;
import com.elledor.tb24.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The LocationListener callbacks are empty; the own position comes from
 * TaxiApplication.getCurrentLocation instead.
 */
public final class AbholortActivity extends MapActivity implements LocationListener, View.OnClickListener {

    private static final String TAG = "Taxi-Map"; //$NON-NLS-1$

    /**
     * Intent extra key under which the OK button returns the chosen location as FavouriteLocation
     * XML.
     */
    public static final String RESULT_LOCATION = "location"; //$NON-NLS-1$

    /**
     * True when the latest accepted lookup found both a street and a city; it is set only in the
     * lookup answer on the UI thread.
     */
    private boolean infoComplete;

    /**
     * The selected pickup point; it is null while a lookup is pending, when the lookup found
     * nothing, or when the lookup failed.
     */
    private Store.FavouriteLocation currentLocation;

    // The map point of the latest update; a lookup's answer for an older point is dropped.
    private GeoPoint lookupPoint;

    private MyOverlay overlay;

    /**
     * Text shown both in the address line and as the marker title; it is empty until a lookup
     * answer arrives.
     */
    private String locInfo;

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

        setContentView(R.layout.abholort);
        setTheme(android.R.style.Theme_Black);

        ConnectivityManager con = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A null active network means no connection; the map, overlay and buttons are then never
        // set up.
        if (con.getActiveNetworkInfo() != null) {
            Button positionButton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
            Button favSelectButton = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
            Button okButton = (Button) findViewById(R.id.abholort_ok_btn);

            MapView map = (MapView) findViewById(R.id.mymap);
            Drawable drawable = getResources().getDrawable(R.drawable.dot);
            overlay = new MyOverlay(drawable);
            map.getOverlays().add(overlay);
            map.setBuiltInZoomControls(true);
            // Zoom level 15 is the fixed starting zoom; the built-in controls let the user change
            // it.
            map.getController().setZoom(15);

            positionButton.setOnClickListener(this);
            favSelectButton.setOnClickListener(this);
            okButton.setOnClickListener(this);

            // Reverse-geocodes the initial map center in the background, so the address line is
            // filled without a touch.
            overlay.update(map, true);

            doTestForInitialHelp();
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.Alert_NetworkError_Title).setMessage(R.string.Alert_NetworkError_Message)
                    .setCancelable(false).setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    }).show();
        }
    }

    private void doTestForInitialHelp() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The flag lives in this activity's private preferences and is cleared before the dialog
        // is shown, so the advice appears only on the first start.
        if (prefs.getBoolean("firstStart", true)) { //$NON-NLS-1$
            prefs.edit().putBoolean("firstStart", false).commit(); //$NON-NLS-1$
            new AlertDialog.Builder(this).setTitle(R.string.Alert_AdviceToMoveMap_Title).setMessage(R.string.Alert_AdviceToMoveMap_Message)
                    .setPositiveButton(R.string.Button_OK, null).show();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.abholort_aktuelle_pos_btn) {
            MapView map = (MapView) findViewById(R.id.mymap);
            MapController mapControl = map.getController();
            Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();
            if (tmp != null) {
                currentLocation = tmp;
                // GeoPoint takes microdegrees: latitude 52.52 becomes 52520000, and the int cast
                // cuts off any finer fraction.
                GeoPoint newPoint = new GeoPoint((int) (currentLocation.latitude * 1E6), (int) (currentLocation.longitude * 1E6));
                mapControl.animateTo(newPoint);
                // newPoint is passed directly because the map center reaches it only after
                // animateTo has finished. update also clears currentLocation again, so the
                // selection becomes the geocoded answer for newPoint once it arrives.
                overlay.update(map, true, newPoint);
                Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.abholort_fav_hinzufuegen_btn) {
            doHandle_abholort_fav_hinzufuegen_btn();
        } else if (id == R.id.abholort_ok_btn) {
            // Still null while the lookup is running or after it found no address.
            if (currentLocation == null) {
                Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent result = new Intent();
            result.putExtra(RESULT_LOCATION, currentLocation.toXML());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    private void doHandle_abholort_fav_hinzufuegen_btn() {
        // Saving a favourite needs a selection whose lookup found both a street and a city.
        if ((currentLocation == null) || (!infoComplete)) {
            Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
        } else {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_fav_hinzufuegen);
            dialog.setTitle(R.string.Button_StoreAsFavourite);
            dialog.show();
            TextView city = (TextView) dialog.findViewById(R.id.dialog_fav_hizufuegen_city);
            TextView street = (TextView) dialog.findViewById(R.id.dialog_fav_hizufuegen_street);
            Button buttonOK = (Button) dialog.findViewById(R.id.dialog_fav_hizufuegen_speichern_button);
            if (infoComplete) {
                city.setText(currentLocation.city);
                street.setText(currentLocation.street + " " + currentLocation.streetNumber); //$NON-NLS-1$
            } else {
                city.setText(R.string.Notice_MapView_UnknownLocation);
            }
            buttonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText nameET = (EditText) dialog.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);
                    // The name is set on the current selection object itself, and that same object
                    // is handed to the application.
                    AbholortActivity.this.currentLocation.name = nameET.getText().toString();
                    dialog.dismiss();
                    TaxiApplication myApplication = TaxiApplication.getInstance(AbholortActivity.this);
                    myApplication.addFavoriteLocation(AbholortActivity.this.currentLocation);
                }
            });
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Map overlay that holds at most one marker, the selected point, and drives lookups from map
     * touches.
     */
    private class MyOverlay extends ItemizedOverlay<OverlayItem> {
        private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

        public MyOverlay(Drawable defaultMarker) {
            super(ItemizedOverlay.boundCenterBottom(defaultMarker));
        }

        /**
         * Replaces the single item instead of adding more. populate must follow every change so
         * that ItemizedOverlay reads size and createItem again.
         */
        public void addOverlay(OverlayItem overlay) {
            if (mOverlays.size() == 0) {
                mOverlays.add(overlay);
            } else {
                mOverlays.set(0, overlay);
            }
            populate();
        }

        @Override
        protected OverlayItem createItem(int index) {
            return mOverlays.get(index);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event, MapView mapView) {
            final int action = event.getAction();
            // Every touch event resets the selection and moves the marker to the map center, but
            // only ACTION_UP starts a geocoder lookup, so dragging does not send one request per
            // move. Passing the event on to super keeps the map's own touch handling.
            update(mapView, (action == MotionEvent.ACTION_UP));
            return super.onTouchEvent(event, mapView);
        }

        public void update(MapView mapView, boolean refreshInfo) {
            update(mapView, refreshInfo, mapView.getMapCenter());
        }

        /**
         * The order matters: the text and selection are cleared and lookupPoint is recorded before
         * the thread starts, so the answer can check whether it still belongs to the latest
         * update.
         */
        public void update(MapView map, boolean refreshInfo, final GeoPoint geoPoint) {
            locInfo = ""; //$NON-NLS-1$
            currentLocation = null;
            lookupPoint = geoPoint;
            if (refreshInfo) new Thread() { public void run() {
                try {
                    // The microdegrees are turned back into degrees: 52520000 / 1E6 = 52.52.
                    final double latitude = geoPoint.getLatitudeE6() / 1E6;
                    final double longitude = geoPoint.getLongitudeE6() / 1E6;
                    Geocoder gc = new Geocoder(AbholortActivity.this.getApplicationContext());
                    // At most one address is asked for; the first one is used.
                    final List<Address> results = gc.getFromLocation(latitude, longitude, 1);

                    // The lookup may go over the network, so only it runs off the UI thread. Its
                    // answer is taken on the UI thread, and only while geoPoint is still the latest.
                    runOnUiThread(new Runnable() { public void run() {
                    // The check compares references: once a later update has stored a different
                    // GeoPoint object, this answer is dropped and shows nothing.
                    if (geoPoint != lookupPoint) return;
                    Iterator<Address> iterator = results.iterator();
                    // With an empty result list nothing changes: the selection stays null and the
                    // address line stays empty.
                    if (iterator.hasNext()) {
                        Address address = iterator.next();
                        Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
                        newLocation.latitude = latitude;
                        newLocation.longitude = longitude;
                        infoComplete = true;
                        if (address.getThoroughfare() != null) {
                            newLocation.street = address.getThoroughfare();
                            if ((address.getFeatureName() != null) && (!address.getFeatureName().equals(address.getThoroughfare()))) {
                                newLocation.streetNumber = address.getFeatureName();
                            } else {
                                newLocation.streetNumber = ""; //$NON-NLS-1$
                            }
                        } else {
                            infoComplete = false;
                        }
                        if (address.getLocality() != null) {
                            newLocation.city = address.getLocality();
                        } else if (address.getSubAdminArea() != null) {
                            newLocation.city = address.getSubAdminArea();
                        } else {
                            infoComplete = false;
                        }
                        if (infoComplete) {
                            // Example: city "Berlin", street "Hauptstraße", number "12" gives
                            // "Berlin, Hauptstraße 12".
                            locInfo = newLocation.city + ", " + newLocation.street + " " + newLocation.streetNumber; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        } else {
                            locInfo = "" + getText(R.string.Notice_MapView_UnknownLocation); //$NON-NLS-1$
                        }
                        // A partial address is still selected, so OK can return it, but
                        // infoComplete being false blocks saving it as a favourite.
                        currentLocation = newLocation;
                        ((TextView) findViewById(R.id.abholort_strasse_text)).setText(locInfo);
                        addOverlay(new OverlayItem(geoPoint, locInfo, "")); //$NON-NLS-1$
                    }
                    }});
                } catch (IOException ex) {
                    // A failed lookup is only logged; the selection stays null and the text stays
                    // empty.
                    Log.e(TAG, "Failed to get location info", ex); //$NON-NLS-1$
                }
            }}.start();
            // These lines run on the UI thread before any answer posted with runOnUiThread can
            // run. Every update therefore first shows an empty address line and an untitled marker
            // at geoPoint.
            TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
            results.setText(locInfo);
            addOverlay(new OverlayItem(geoPoint, locInfo, "")); //$NON-NLS-1$
        }

        /**
         * ItemizedOverlay calls size together with createItem to read the items after populate.
         */
        public int size() {
            return mOverlays.size();
        }
    }

}
