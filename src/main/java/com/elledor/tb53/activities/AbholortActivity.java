/*
 * Shows a map for choosing a pickup point: when a network is available, a single-marker overlay
 * sits on the map, and each time a touch on the map ends, the map centre is reverse-geocoded into
 * a street and city shown in a text view. The overlay's update method writes the shared fields
 * currentLocation, locInfo and infoComplete, which the button handler then reads. The position
 * button jumps to the application's stored location, the favourite button opens a naming dialog
 * and hands the location to the application, and OK returns the location as XML and finishes.
 * Without a network only an alert is shown, and it finishes the activity.
 */
package com.elledor.tb53.activities;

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
import com.elledor.tb53.R;
import com.elledor.tb53.Store;
import com.elledor.tb53.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class AbholortActivity extends MapActivity implements LocationListener,
  View.OnClickListener {

  /**
   * Key of the result Intent extra that carries the chosen location as produced by
   * FavouriteLocation.toXML.
   */
  public  static final String RESULT_LOCATION = "location";
  private static final String TAG = "Taxi-Map";

  /**
   * Text shown under the map and used as the marker title; it is reset to empty at the start of
   * every overlay update.
   */
  private String locInfo;
  /**
   * Location last resolved by the overlay or taken from the application; update resets it to null
   * before each lookup, so OK and the favourite button refuse to act until a lookup has produced
   * one.
   */
  private Store.FavouriteLocation currentLocation;
  /**
   * Set by update: true only when the first geocoder result had both a street and a city (locality
   * or sub-admin area).
   */
  private boolean infoComplete;
  private MyOverlay overlay;

  @Override
  public void onResume() {
    super.onResume();
    // Reports every resume of this activity to the application, paired with the pause report
    // below.
    TaxiApplication.handleTopActivityResumed(this);
  }
  
  @Override
  public void onPause() {
    super.onPause();
    TaxiApplication.handleTopActivityPaused(this);
  }
  
  /**
   * Called when the activity is first created. This is where you should do all
   * of your normal static set up: create views, bind data to lists, and so on.
   * This method is passed a Bundle object containing the previous state of the
   * activity, if there was one.
   * 
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState); // Always call up to your parent class'
    // onCreate() method first.

    setContentView(R.layout.abholort); // Load your layout from the layout
    // resource.
    setTheme(android.R.style.Theme_Black);

    // Check network
    ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network info means no connection; the whole map setup is then skipped and the
    // overlay field stays null.
    if (connectivity.getActiveNetworkInfo() != null) {

      Button positionButton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
      Button favSelectButton = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
      Button okButton = (Button) findViewById(R.id.abholort_ok_btn);

      // setup map widget
      MapView map = (MapView) findViewById(R.id.mymap);

      // load drawable for position INFO
      Drawable drawable = this.getResources().getDrawable(R.drawable.dot);
      
      // create a new overlay with 'dot'
      overlay = new MyOverlay(drawable);
      
      // Add static overlay drawable
      map.getOverlays().add(overlay);
      map.setBuiltInZoomControls(true);
      MapController mapControl = map.getController();
      // Zoom level 15 is applied once at setup; the built-in controls let the user change it
      // afterwards.
      mapControl.setZoom(15);

      // setup button listeners
      positionButton.setOnClickListener(this);
      favSelectButton.setOnClickListener(this);
      okButton.setOnClickListener(this);
      
      // Update MyOverlay
      overlay.update(map, true);
      
      // help screen
      doTestForInitialHelp();

    } else {
      // alert "no network found, finish() activity

      new AlertDialog.Builder(this).setTitle(R.string.Alert_NetworkError_Title)
          .setMessage(R.string.Alert_NetworkError_Message).setCancelable(false).setPositiveButton(
              R.string.Button_OK, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                  // Finish calling activity
                  AbholortActivity.this.finish();
                }
              }).show();
    }
  }
  
  private void doTestForInitialHelp() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    // Defaults to true, so the hint appears once. The flag is cleared before the dialog shows, so
    // it never appears again. getPreferences(MODE_PRIVATE) is private to this activity.
    if (prefs.getBoolean("firstStart", true)) {                  
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("firstStart", false);
      editor.commit();
      new AlertDialog.Builder(this).setTitle(R.string.Alert_AdviceToMoveMap_Title)
          .setMessage(R.string.Alert_AdviceToMoveMap_Message).setPositiveButton(R.string.Button_OK,
              null).show();
    }
  }

  /**
   * Interface definition for a callback to be invoked when a view is clicked.
   * 
   */
  public void onClick(View v) {
    int id = v.getId();

    switch (id) {
      case R.id.abholort_aktuelle_pos_btn: {
        
        // Move map to the current location known by the application
        MapView map = (MapView) findViewById(R.id.mymap);
        MapController mapControl = map.getController();
        
        // Get last known location
        TaxiApplication taxiApp = (TaxiApplication)this.getApplication();
        // May be null when the application has no location yet; then only the failure toast
        // appears and currentLocation keeps its previous value.
        Store.FavouriteLocation storedLocation = taxiApp.getCurrentLocation();

        if (storedLocation != null) {
          currentLocation = storedLocation;
          // GeoPoint takes microdegrees, so 52.5 degrees becomes 52500000; the int cast truncates
          // toward zero.
          GeoPoint gp = new GeoPoint((int)(currentLocation.latitude*1E6),(int)(currentLocation.longitude*1E6));
          mapControl.animateTo(gp);
          // update first clears currentLocation and then sets it from the geocoder result for gp,
          // so afterwards it holds the geocoded address rather than storedLocation itself.
          overlay.update(map, true, gp);
          Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
            
        } else {
          Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
        }

        break;
      }
      case R.id.abholort_fav_hinzufuegen_btn: {
        doHandle_abholort_fav_hinzufuegen_btn();
        break;
      }
      case R.id.abholort_ok_btn: {
        // No resolved location yet, so nothing is returned and the activity stays open.
        if (currentLocation == null) {
          Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
          break;
        }
        Intent result = new Intent();
        // The location travels as XML text in a String extra; the receiver can rebuild it with
        // FavouriteLocation.parseXML.
        String xml = currentLocation.toXML();
        
        result.putExtra(RESULT_LOCATION, xml);
        this.setResult(RESULT_OK, result);
        finish();
        break;
      }
      default: {
        // ignore default
      }
    }
  }

  private void doHandle_abholort_fav_hinzufuegen_btn() {
    // The dialog opens only for a resolved location whose street and city were both found;
    // otherwise the failure toast is shown.
    if (currentLocation != null && infoComplete != false) {
      final Dialog dialog = new Dialog(AbholortActivity.this);
      // set the layout
      dialog.setContentView(R.layout.dialog_fav_hinzufuegen);

      // set the title
      dialog.setTitle(R.string.Button_StoreAsFavourite);

      // The content view is set before show, so the lookups below find the dialog's views.
      dialog.show();

      // init objects required display data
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
        
        public void onClick(View v) {
          // user clicked on OK
          EditText nameET = (EditText) dialog.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);
          
          // The name is written into the shared currentLocation object, which is then handed over;
          // a later update replaces the field with a new object rather than changing this one.
          currentLocation.name = nameET.getText().toString();
          
          // remove dialog from screen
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
   * Private class showing a marker at the selected pickup position
   */

  private class MyOverlay extends ItemizedOverlay<OverlayItem> {

    /**
     * Holds at most one item: addOverlay replaces index 0 instead of appending, so the map shows a
     * single marker.
     */
    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

    public MyOverlay(Drawable defaultMarker) {
      // boundCenterBottom anchors the drawable so that its bottom centre sits on the geo point.
      super(boundCenterBottom(defaultMarker));
    }

    public void addOverlay(OverlayItem overlay) {
      if(mOverlays.size() == 0) {
        mOverlays.add(overlay);
      } else {
        mOverlays.set(0, overlay);
      }
    
      // populate makes ItemizedOverlay re-read size() and createItem(); without it the new marker
      // would not be drawn.
      this.populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
      return mOverlays.get(i);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
      // Every touch event moves the marker to the map centre, but geocoding runs only on
      // ACTION_UP, so a drag does no lookups; while dragging, locInfo is empty and currentLocation
      // is null.
      this.update(mapView, (event.getAction() == MotionEvent.ACTION_UP) );
      return super.onTouchEvent(event, mapView);
    }

    public void update(MapView mapView, boolean doLookup) {
      // The map centre is the picked point, so panning the map under the fixed centre chooses the
      // location.
      this.update(mapView, doLookup, mapView.getMapCenter());
    }

    public void update(MapView map, boolean doLookup, GeoPoint gp) {
      // Both shared fields are cleared first, so a skipped or failed lookup leaves no stale
      // location behind.
      locInfo = "";
      currentLocation = null;
      
      if (doLookup) {
        // event indicates we should get new location information
        try {
          // Converts microdegrees back to degrees, for example 52500000 / 1E6 = 52.5.
          double latitude = (double) gp.getLatitudeE6() / 1E6;
          double longitude = (double) gp.getLongitudeE6() / 1E6;
          Geocoder geocoder = new Geocoder(getApplicationContext());
          // At most one result is requested; a null list is treated as empty, which leaves
          // currentLocation null and locInfo empty.
          List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
          if (addresses == null) {
            addresses = new ArrayList<Address>();
          }
  
          for (Address loc : addresses) {
            // initialise store for loc
            Store.FavouriteLocation newLocation = new Store.FavouriteLocation(); 
            
            newLocation.latitude = latitude;
            newLocation.longitude = longitude;
            // Starts true for the entry and is cleared by a missing street or city.
            infoComplete = true;
  
            // we need 'street' and 'city'
            if (loc.getThoroughfare() != null) {
              newLocation.street = loc.getThoroughfare();
              
              // The feature name counts as the house number only when it differs from the
              // thoroughfare; if both are "Hauptstraße", the number becomes "" so the street does
              // not appear twice.
              if (loc.getFeatureName() != null && !loc.getFeatureName().equals(loc.getThoroughfare())) {
                newLocation.streetNumber = loc.getFeatureName();
              } else {
                newLocation.streetNumber = "";
              }
            } else {
              infoComplete = false;
            }
            
            // Locality is preferred and the sub-admin area is the fallback city; with neither, the
            // address is incomplete.
            if (loc.getLocality() != null) {
              newLocation.city = loc.getLocality();
            } else if (loc.getSubAdminArea() != null) {
              newLocation.city = loc.getSubAdminArea();
            } else {
              infoComplete = false;
            }
  
            if (infoComplete) {
              locInfo = newLocation.city + ", " + newLocation.street + " " + newLocation.streetNumber;
            } else {
              // For an incomplete address the text shows the unknown-location notice, but
              // currentLocation is still set below.
              locInfo += getText(R.string.Notice_MapView_UnknownLocation);
            }
            // The loop ends after the first address, so only that one counts.
            currentLocation = newLocation;
            
            // only handle first entry
            break;
          }
        } catch (IOException ex) {
          // On a geocoder IOException the location stays null and the text stays empty, but the
          // marker is still drawn at gp.
          Log.e(TAG, "Failed to get location info", ex);
        }
      }
    
      TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
      results.setText(locInfo);
      
      // Replaces the single marker, using locInfo as its title.
      this.addOverlay(new OverlayItem(gp, locInfo, ""));
    }
    
    @Override
    public int size() {
      return mOverlays.size();
    }
  }

  @Override
  protected boolean isRouteDisplayed() {
    // No route is drawn on this map.
    return false;
  }

  /**
   * The LocationListener callbacks are empty; the current position comes from
   * TaxiApplication.getCurrentLocation instead.
   */
  public void onLocationChanged(Location location) {
  }

  public void onProviderDisabled(String provider) {
  }

  public void onProviderEnabled(String provider) {
  }

  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

}
