/*
 * Map screen for choosing a pickup point. Each time a touch on the map ends, the map centre is
 * reverse-geocoded on a background thread, and the answer fills in the address text, the single
 * marker and currentLocation. The current-position button moves the map to the application's
 * location and looks that point up. The favourite button opens a dialog that names the location
 * and saves it. OK returns the location to the caller as XML. Each update clears the previous
 * address first, and lookupPoint ensures that only the answer for the latest point is used. When
 * no network is active, an alert is shown instead, and dismissing it closes the screen.
 */
package com.elledor.tb44.activities;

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
import android.net.NetworkInfo;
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
import com.elledor.tb44.R;
import com.elledor.tb44.Store;
import com.elledor.tb44.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AbholortActivity extends MapActivity implements LocationListener,View.OnClickListener
{
  private static final String TAG="Taxi-Map";

  public static final String RESULT_LOCATION="location";

  /**
   * True only when the last answer that was used had both a street and a city. The favourite
   * dialog requires it.
   */
  private boolean  infoComplete;
  /**
   * Text shown under the map and used as the marker title. It is empty while a lookup is pending.
   */
  private String locInfo;
  /**
   * Null from the start of each update until a lookup answer with at least one address arrives. OK
   * and the favourite button both refuse to act while it is null.
   */
  private Store.FavouriteLocation currentLocation;
  // The map point of the latest update; a lookup's answer for an older point is dropped.
  private GeoPoint lookupPoint;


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
    setContentView(R.layout.abholort);
    setTheme (android.R.style.Theme_Black);

    // Checks only that a network was active when the screen was created. The geocoder lookups
    // depend on it.
    final ConnectivityManager con = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo net = con.getActiveNetworkInfo();
    if(net!=null)
    {
      Button btnAktuelle = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
      Button btnFav = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
      Button btnOK = (Button) findViewById(R.id.abholort_ok_btn);

      MapView mapView;
      mapView = (MapView) findViewById(R.id.mymap);
      final Drawable marker = getResources().getDrawable(R.drawable.dot);
      overlay = new MyOverlay(marker);
      mapView.getOverlays().add(overlay);
      mapView.setBuiltInZoomControls(true);
      mapView.getController().setZoom(15);

      btnAktuelle.setOnClickListener(this);
      btnFav.setOnClickListener(this);
      btnOK.setOnClickListener(this);

      // Starts geocoding the initial map centre, so the text and the marker are filled in without
      // a touch.
      overlay.update(mapView,true);

      doTestForInitialHelp();
    }
    else
    {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.Alert_NetworkError_Title)
             .setMessage(R.string.Alert_NetworkError_Message)
             .setCancelable(false)
             .setPositiveButton(R.string.Button_OK,new DialogInterface.OnClickListener()
             {
               @Override
               public void onClick(DialogInterface dialog,int which)
               {
                 finish();
               }
             })
             .show();
    }
  }

  /**
   * Shows the hint about moving the map only while the "firstStart" preference is still true. The
   * flag is cleared before the dialog is shown. The preferences come from getPreferences, so the
   * flag belongs to this activity alone.
   */
  private void doTestForInitialHelp()
  {
    final SharedPreferences p = this.getPreferences(MODE_PRIVATE);
    final boolean firstStart = p.getBoolean("firstStart",true);

    if(firstStart)
    {
      p.edit().putBoolean("firstStart",false).commit();
      new AlertDialog.Builder(this)
                     .setTitle(R.string.Alert_AdviceToMoveMap_Title)
                     .setMessage(R.string.Alert_AdviceToMoveMap_Message)
                     .setPositiveButton(R.string.Button_OK,null)
                     .show();

    }
  }

  public void onClick(View v)
  {
    final int id = v.getId();

    if(id == R.id.abholort_aktuelle_pos_btn)
    {
      boolean success = false;

      MapView mapView;
      mapView = (MapView) findViewById(R.id.mymap);
      MapController mapControl = mapView.getController();

      // Null when the application has no location, which leads to the failure toast below.
      Store.FavouriteLocation tmp = ((TaxiApplication)this.getApplication()).getCurrentLocation();
      if(tmp!=null)
      {
        currentLocation = tmp;
        // GeoPoint takes microdegrees: 48.137 becomes 48137000. The int cast drops anything below
        // one microdegree.
        GeoPoint newPoint = new GeoPoint((int)(currentLocation.latitude * 1E6),(int)(currentLocation.longitude * 1E6));
        mapControl.animateTo(newPoint);
        // The target point is passed explicitly, so the lookup uses that point and not the centre
        // the map shows while it is still animating.
        overlay.update(mapView,true,newPoint);
        success = true;
      }

      // Success here means only that a position was found. The address comes later from the
      // lookup.
      if(success)
        Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
      else
        Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
    }
    else if(id == R.id.abholort_fav_hinzufuegen_btn)
    {
      doHandle_abholort_fav_hinzufuegen_btn();
    }
    else if(id == R.id.abholort_ok_btn)
    {
      // Null while a lookup is pending, or when the last lookup returned no address.
      if(currentLocation==null)
      {
        Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
        return;
      }

      final Intent result = new Intent();
      // The extra holds FavouriteLocation XML, which Store.FavouriteLocation.parseXML can read
      // back.
      result.putExtra(RESULT_LOCATION,currentLocation.toXML());

      setResult(RESULT_OK , result);
      finish();
    }
  }

  private void doHandle_abholort_fav_hinzufuegen_btn()
  {
    if(currentLocation!=null && infoComplete == true)
    {
      final Dialog dialog = new Dialog(this);
      dialog.setContentView(R.layout.dialog_fav_hinzufuegen);
      dialog.setTitle(R.string.Button_StoreAsFavourite);
      dialog.show();

      TextView city = (TextView) dialog.findViewById(R.id.dialog_fav_hizufuegen_city);
      TextView street = (TextView) dialog.findViewById(R.id.dialog_fav_hizufuegen_street);

      Button buttonOK = (Button) dialog.findViewById(R.id.dialog_fav_hizufuegen_speichern_button);
      if(infoComplete == true)
      {
        city.setText(currentLocation.city);
        street.setText(currentLocation.street+" "+currentLocation.streetNumber);
      }
      else
        city.setText(R.string.Notice_MapView_UnknownLocation);

      buttonOK.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          EditText nameET = (EditText) dialog.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);
          // The name is written into the current location object, and that same object is handed
          // to the application. Later updates create a new object instead of changing this one.
          currentLocation.name = nameET.getText().toString();
          dialog.dismiss();
          TaxiApplication myApplication = TaxiApplication.getInstance(AbholortActivity.this);
          myApplication.addFavoriteLocation(currentLocation);
        }
      });
    }
    else
    {
      Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
    }

  }

  @Override
  protected boolean isRouteDisplayed()
  {
    return false;
  }

  public void onLocationChanged(Location loc)
  {
  }

  public void onProviderDisabled(String provider)
  {
  }

  public void onProviderEnabled(String provider)
  {
  }

  public void onStatusChanged(String provider,int status,Bundle extras)
  {
  }

  private MyOverlay overlay;

  /**
   * Shows at most one marker, at the last point passed to update.
   */
  private class MyOverlay extends ItemizedOverlay<OverlayItem>
  {
    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

    public MyOverlay(Drawable defaultMarker)
    {
      super(boundCenterBottom(defaultMarker));
    }

    public void addOverlay(OverlayItem overlay)
    {
        // Replaces item 0 instead of appending, so the list never holds more than one item.
        if(mOverlays.size()==0)
            mOverlays.add(overlay);
        else
            mOverlays.set(0,overlay);
        // populate() makes ItemizedOverlay read size() and createItem() again; without it, the new
        // marker would not be shown.
        this.populate();
    }

    public int size()
    {
        return mOverlays.size();
    }

    @Override
    protected OverlayItem createItem(int i)
    {
        return mOverlays.get(i);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event,MapView mapView)
    {
      // Only lifting the finger starts a lookup. Other touch events just clear the text and move
      // the marker to the centre.
      final boolean touchFinished = (event.getAction() == MotionEvent.ACTION_UP);

      update(mapView,touchFinished);

      // Passes the event on so that the map can still be panned and zoomed.
      return super.onTouchEvent(event,mapView);
    }

    public void update(MapView mapView,boolean reverseGeocode)
    {
      update(mapView,reverseGeocode,mapView.getMapCenter());
    }

    /**
     * The steps run in this order: state is cleared and lookupPoint is set before the thread
     * starts, so any answer still pending for an earlier point fails the check in the UI callback
     * and is dropped.
     */
    public void update(MapView mapView,boolean reverseGeocode,final GeoPoint pointToUse)
    {
      locInfo = "";
      currentLocation = null;
      lookupPoint = pointToUse;

      if(reverseGeocode) new Thread() { public void run()
      {
        try
        {
          // Converts microdegrees back to degrees: 48137000 becomes 48.137.
          final double lat = ((double) pointToUse.getLatitudeE6())/1000000d;
          final double lng = ((double) pointToUse.getLongitudeE6())/1000000d;
          Geocoder geoCoder = new Geocoder(getApplicationContext());
          // Asks for at most one address. An IOException skips the UI callback, so the text stays
          // empty and currentLocation stays null.
          final List<Address> geocodeResults = geoCoder.getFromLocation(lat,lng,1);
          // The lookup may go over the network, so only it runs off the UI thread. Its answer is
          // taken on the UI thread, and only while pointToUse is still the latest point.
          runOnUiThread(new Runnable() { public void run()
          {
          // This is a reference comparison. If a drag to A is followed by a drag to B, A's answer
          // arrives after lookupPoint has already become B, so A's answer is dropped.
          if(pointToUse != lookupPoint) return;
          Iterator<Address> locations = geocodeResults.iterator();

          // An empty result list changes nothing, so the screen keeps the empty text and a null
          // location.
          if(locations.hasNext())
          {
            final Address loc = locations.next();
            final Store.FavouriteLocation newFav = new Store.FavouriteLocation();
            newFav.latitude = lat;
            newFav.longitude = lng;

            // Starts out true, and is cleared when either the street or the city is missing.
            infoComplete = true;
            if(loc.getThoroughfare()!=null)
            {
              newFav.street = loc.getThoroughfare();
              if(loc.getFeatureName()!=null && !loc.getFeatureName().equals(loc.getThoroughfare()))
                newFav.streetNumber = loc.getFeatureName();
              else
                newFav.streetNumber = "";
            }
            else
              infoComplete = false;

            if(loc.getLocality()!=null)
              newFav.city = loc.getLocality();
            else if(loc.getSubAdminArea()!=null)
              newFav.city = loc.getSubAdminArea();
            else
              infoComplete = false;

            // For example, this gives "Köln, Hauptstraße 12". When a part is missing, locInfo is
            // still "", so it becomes just the unknown-location notice.
            if(infoComplete==true)
              locInfo = newFav.city + ", " + newFav.street + " " + newFav.streetNumber;
            else
              locInfo += getText(R.string.Notice_MapView_UnknownLocation);

            // Set even when the address is incomplete, so OK can still return a partial location;
            // only saving it as a favourite needs infoComplete.
            currentLocation = newFav;
            ((TextView) findViewById(R.id.abholort_strasse_text)).setText(locInfo);
            addOverlay(new OverlayItem(pointToUse,locInfo,""));
          }
          }});
        }
        catch(IOException e)
        {
          Log.e(TAG,"Failed to get location info",e);
        }
      }}.start();

      // This runs right away on the caller's thread, before any lookup answer: it shows the empty
      // text and moves the marker to pointToUse with an empty title.
      TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
      results.setText(locInfo);
      this.addOverlay(new OverlayItem(pointToUse,locInfo,""));
    }
  }
}
