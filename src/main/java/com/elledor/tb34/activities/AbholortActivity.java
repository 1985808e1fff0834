/*
 * Lets the user pick a pickup location by moving a map. When a network is active, onCreate adds a
 * single-marker overlay at zoom 15 and reverse-geocodes the map centre at once; without a network
 * it only shows a dialog that closes the activity. Each lookup rebuilds the shared fields
 * currentLocation, locInfo and infoComplete, and the three buttons read them. The position button
 * moves the map to the application's current location. The favourite button saves the location
 * under a name through the application, and OK returns it as XML under RESULT_LOCATION.
 */
package com.elledor.tb34.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import com.elledor.tb34.R;
import com.elledor.tb34.Store;
import com.elledor.tb34.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wähle den Abholort auf der Karte
 */
public final class AbholortActivity extends MapActivity implements   //
    LocationListener
  , View.OnClickListener  //
{
  
  private static final String TAG = "Taxi-Map";
  /**
   * Markierung des gewählten Ortes auf der Karte.
   */
  private MyOverlay overlay;
  /**
   * Der aktuell gewählte Ort.
   */
  private Store.FavouriteLocation currentLocation;
  /**
   * Adresstext des gewählten Ortes.
   */
  private String locInfo;
  /**
   * Straße und Stadt des Ortes sind bekannt?
   */
  private boolean infoComplete;
  
  /**
   * Schlüssel des gewählten Ortes im Ergebnis-Intent
   */
  public static final String RESULT_LOCATION = "location";
  
  /**
   * Overlay mit der Markierung; ermittelt beim Loslassen der Karte die Adresse der Kartenmitte.
   */
  private class MyOverlay extends ItemizedOverlay<OverlayItem> {
    
    /**
     * Holds at most one item, because addOverlay replaces index 0 instead of appending, so the map
     * shows a single marker.
     */
    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    
    /**
     * Every touch moves the marker to the map centre, but only ACTION_UP runs the geocoder lookup.
     * While dragging, the address text is empty and currentLocation is null until the finger is
     * lifted.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
      boolean end = e.getAction() == MotionEvent.ACTION_UP;
      update(mapView, end);
      return super.onTouchEvent(e, mapView);
    }
    
    public void update(MapView mapView, boolean end) {
      update(mapView, end, mapView.getMapCenter());
    }
    
    /**
     * Clears locInfo and currentLocation first. If the lookup returns no address or throws, the OK
     * button therefore sees null and refuses.
     */
    public void update(MapView mapView, boolean end, GeoPoint locationGeoPoint) {
      locInfo = "";
      currentLocation = null;
      if (end) {
        try {
          // GeoPoint stores microdegrees, so 52520000 / 1E6 gives 52.52 degrees.
          double latitude = locationGeoPoint.getLatitudeE6() / 1E6;
          double longitude = locationGeoPoint.getLongitudeE6() / 1E6;
          Geocoder gc = new Geocoder(getApplicationContext());
          // Asks for at most one address. A null result is swapped for an empty list, so the loop
          // simply does not run.
          List<Address> locations = gc.getFromLocation(latitude, longitude, 1);
          if (locations == null) locations = new ArrayList<Address>();
          // only the first result is used
          for (Address address : locations) {
            Store.FavouriteLocation fl = new Store.FavouriteLocation();
            fl.latitude = latitude;
            fl.longitude = longitude;
            // Starts true for the address and is cleared when the street or the city is missing.
            // The value from the last lookup decides whether the favourite button works.
            infoComplete = true;
            if (address.getThoroughfare() != null) {
              fl.street = address.getThoroughfare();
              // A feature name equal to the street means there is no separate number. For example,
              // feature "12" with street "Hauptstraße" gives streetNumber "12", while feature
              // "Hauptstraße" gives "".
              if (address.getFeatureName() != null && !address.getFeatureName().equals(address.getThoroughfare())) {
                fl.streetNumber = address.getFeatureName();
              } else {
                fl.streetNumber = "";
              }
            } else {
              infoComplete = false;
            }
            // The city falls back from the locality to the sub-admin area. If both are missing,
            // the address counts as incomplete.
            if (address.getLocality() != null) {
              fl.city = address.getLocality();
            } else if (address.getSubAdminArea() != null) {
              fl.city = address.getSubAdminArea();
            } else {
              infoComplete = false;
            }
            // A complete address shows, for example, "Berlin, Hauptstraße 12". An incomplete one
            // shows the unknown-location text, but currentLocation is still set with the
            // coordinates, so OK accepts it while the favourite button does not.
            if (infoComplete) {
              locInfo = fl.city + ", " + fl.street + " " + fl.streetNumber;
            } else {
              locInfo = "" + getText(R.string.Notice_MapView_UnknownLocation);
            }
            currentLocation = fl;
            // Keeps only the first address and leaves the loop.
            break;
          }
        } catch (IOException e) {
          // The error is only logged, so locInfo stays "" and currentLocation stays null.
          Log.e(TAG, "Failed to get location info", e);
        }
      }
      // Runs in every case, including end == false, so the label and marker always match the
      // latest call.
      TextView strasseText = (TextView) findViewById(R.id.abholort_strasse_text);
      strasseText.setText(locInfo);
      OverlayItem overlayitem = new OverlayItem(locationGeoPoint, locInfo, "");
      addOverlay(overlayitem);
    }
    
    public MyOverlay(Drawable defaultMarker) {
      // boundCenterBottom sets the drawable's bounds so that its bottom centre sits on the geo
      // point.
      super(ItemizedOverlay.boundCenterBottom(defaultMarker));
    }
    
    /**
     * populate must follow every change so that ItemizedOverlay re-reads size() and createItem().
     */
    public void addOverlay(OverlayItem overlay) {
      if (mOverlays.size() == 0) {
        mOverlays.add(overlay);
      } else {
        mOverlays.set(0, overlay);
      }
      this.populate();
    }
    
    @Override
    protected OverlayItem createItem(int i) {
      return mOverlays.get(i);
    }
    
    @Override
    public int size() {
      return mOverlays.size();
    }
    
  }
  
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
    // test network
    ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network means no connection. Then no overlay or listeners are set up, and the
    // dialog's OK button finishes the activity.
    if (con.getActiveNetworkInfo() != null) {
      Button akt_btn = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
      Button fav_btn = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
      Button ok_btn = (Button) findViewById(R.id.abholort_ok_btn);
      MapView mapView = (MapView) findViewById(R.id.mymap);
      Drawable marker = getResources().getDrawable(R.drawable.dot);
      overlay = new MyOverlay(marker);
      mapView.getOverlays().add(overlay);
      mapView.setBuiltInZoomControls(true);
      MapController mc = mapView.getController();
      mc.setZoom(15);
      akt_btn.setOnClickListener(this);
      fav_btn.setOnClickListener(this);
      ok_btn.setOnClickListener(this);
      // Geocodes the initial map centre straight away, so the address text is filled before the
      // first touch.
      overlay.update(mapView, true);
      doTestForInitialHelp();
    } else {
      new AlertDialog.Builder(this) //
          .setTitle(R.string.Alert_NetworkError_Title) //
          .setMessage(R.string.Alert_NetworkError_Message) //
          .setCancelable(false) //
          .setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              AbholortActivity.this.finish();
            }
          }) //
          .show();
    }
  }
  
  /**
   * The flag lives in this activity's private preferences and is written false before the hint is
   * shown, so later starts skip the dialog.
   */
  private void doTestForInitialHelp() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    boolean firstStart = prefs.getBoolean("firstStart", true);
    if (firstStart) {
      SharedPreferences.Editor edit = prefs.edit();
      edit.putBoolean("firstStart", false).commit();
      new AlertDialog.Builder(this) //
          .setTitle(R.string.Alert_AdviceToMoveMap_Title) //
          .setMessage(R.string.Alert_AdviceToMoveMap_Message) //
          .setPositiveButton(R.string.Button_OK, null) //
          .show();
    }
  }
  
  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.abholort_aktuelle_pos_btn) {
      MapView mapView = (MapView) findViewById(R.id.mymap);
      MapController mc = mapView.getController();
      // Null means the application has no position. A toast reports the failure and the map is
      // left unchanged.
      Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();
      if (tmp != null) {
        currentLocation = tmp;
        // Converts degrees to microdegrees, so 52.52 * 1000000 gives 52520000; the int cast drops
        // any fraction.
        GeoPoint to = new GeoPoint((int) (currentLocation.latitude * 1000000), (int) (currentLocation.longitude * 1000000));
        mc.animateTo(to);
        // Passes the target explicitly because the map centre may still be mid-animation. This
        // call then replaces currentLocation with the geocoded result, or null if the lookup
        // fails.
        overlay.update(mapView, true, to);
        Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
      }
    } else if (id == R.id.abholort_fav_hinzufuegen_btn) {
      doHandle_abholort_fav_hinzufuegen_btn();
    } else if (id == R.id.abholort_ok_btn) {
      // Needs a location from the last lookup. One with an incomplete address is still accepted.
      if (currentLocation == null) {
        Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
        return;
      }
      Intent result = new Intent();
      // The location travels as an XStream XML string, which Store.FavouriteLocation.parseXML can
      // read back.
      result.putExtra(RESULT_LOCATION, currentLocation.toXML());
      setResult(RESULT_OK, result);
      finish();
    }
  }
  
  /**
   * Saving a favourite needs a location whose last lookup found both street and city.
   */
  private void doHandle_abholort_fav_hinzufuegen_btn() {
    if (currentLocation != null && infoComplete) {
      final Dialog dialog = new Dialog(this);
      dialog.setContentView(R.layout.dialog_fav_hinzufuegen);
      dialog.setTitle(R.string.Button_StoreAsFavourite);
      dialog.show();
      TextView city = (TextView) dialog.findViewById(R.id.dialog_fav_hizufuegen_city);
      TextView street = (TextView) dialog.findViewById(R.id.dialog_fav_hizufuegen_street);
      Button buttonOK = (Button) dialog.findViewById(R.id.dialog_fav_hizufuegen_speichern_button);
      if (infoComplete) {
        city.setText(currentLocation.city);
        street.setText(currentLocation.street + " " + currentLocation.streetNumber);
      } else {
        city.setText(R.string.Notice_MapView_UnknownLocation);
      }
      buttonOK.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          EditText favName = (EditText) dialog.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);
          // The name is read from the edit field when the button is pressed; an empty name is also
          // stored.
          currentLocation.name = favName.getText().toString();
          dialog.dismiss();
          TaxiApplication myApplication = TaxiApplication.getInstance(AbholortActivity.this);
          myApplication.addFavoriteLocation(currentLocation);
        }
      });
    } else {
      Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
    }
  }
  
  /**
   * MapActivity requires this; it returns false because no route is drawn.
   */
  @Override
  protected boolean isRouteDisplayed() {
    return false;
  }
  
  /**
   * The LocationListener callbacks do nothing, because the position button gets its location from
   * the application instead.
   */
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
}
