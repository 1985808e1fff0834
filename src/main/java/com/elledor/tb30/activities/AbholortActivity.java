/*
 * Map screen for choosing a pickup point. When a drag ends, the map centre is reverse-geocoded on
 * a background thread. The answer, taken on the UI thread, fills the address label, the single
 * marker, currentLocation and infoComplete. OK returns currentLocation as XML under
 * RESULT_LOCATION. The position button jumps to the app's current location and geocodes it. The
 * favourite button opens a dialog that names the point and saves it through TaxiApplication. If no
 * network is found at creation, only an error dialog is shown, and it ends the activity.
 */
package com.elledor.tb30.activities;

import android.app.Activity;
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
import com.elledor.tb30.R;
import com.elledor.tb30.Store;
import com.elledor.tb30.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AbholortActivity extends MapActivity implements LocationListener, View.OnClickListener {

	/**
	 * Holds at most one marker: addOverlay fills index 0 and then replaces it each time.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		public MyOverlay( Drawable defaultMarker ) {
			super( boundCenterBottom( defaultMarker ) );

		}

		public void addOverlay( OverlayItem overlay ) {
			if ( mOverlays.size() == 0 ) {
				mOverlays.add( overlay );
			}
			else {
				mOverlays.set( 0, overlay );
			}

			// populate() makes ItemizedOverlay read size() and createItem() again; without it the
			// new marker would not be drawn.
			populate();
		}

		protected OverlayItem createItem( int index ) {
			return mOverlays.get( index );
		}

		@Override
		public boolean onTouchEvent( MotionEvent event, MapView mapView ) {
			// Every touch event moves the marker to the map centre and clears the label, but only
			// ACTION_UP starts a geocoder lookup. Returning super's result keeps the map's own
			// panning working.
			update( mapView, ( event.getAction() == MotionEvent.ACTION_UP ) );
			return super.onTouchEvent( event, mapView );
		}

		public void update( MapView mapView, boolean lookup ) {
			update( mapView, lookup, mapView.getMapCenter() );

		}

		/**
		 * locInfo and currentLocation are cleared first. Without lookup, while it runs (off the UI
		 * thread, as it may go over the network), or when the geocoder throws or finds nothing, the
		 * label stays empty and currentLocation stays null.
		 */
		public void update( MapView map, boolean lookup, final GeoPoint gp ) {
			locInfo = "";
			currentLocation = null;
			lookupPoint = gp;

			if ( lookup ) new Thread() { public void run() {
				try {

					// E6 values are microdegrees; for example 52520000 / 1E6 gives 52.52 degrees.
					final double latitude = gp.getLatitudeE6() / 1E6;
					final double longitude = gp.getLongitudeE6() / 1E6;
					Geocoder geocoder = new Geocoder( getApplicationContext() );
					// At most one result is asked for, and the list may be empty, in which case
					// nothing below changes.
					final List<Address> _details = geocoder.getFromLocation( latitude, longitude, 1 );
					// The answer is taken on the UI thread, and only while gp is still the latest
					// point, so that an older lookup can't overwrite a newer one.
					runOnUiThread(new Runnable() { public void run() {
					// Compares object references, not coordinates, against the point stored by the
					// latest update.
					if ( gp != lookupPoint ) return;
					Iterator<Address> locations =_details.iterator();

					if ( locations.hasNext() ) {
						Address loc = locations.next();

						Store.FavouriteLocation  newLocation = new Store.FavouriteLocation();
						newLocation.latitude = latitude;
						newLocation.longitude = longitude;
						// infoComplete is a shared field; it ends up true only if both a street
						// and a city were found. The favourite button reads it.
						infoComplete = true;

						if ( loc.getThoroughfare() != null ) {
							newLocation.street = loc.getThoroughfare();

							if ( loc.getFeatureName() != null && !(loc.getFeatureName().equals(loc.getThoroughfare()))) {
								newLocation.streetNumber = loc.getFeatureName();
							}
							else {
								newLocation.streetNumber = "";
							}
						}
						else {
							infoComplete = false;
						}

						if ( loc.getLocality() != null ) {
							newLocation.city = loc.getLocality();
						}
						else if ( loc.getSubAdminArea() != null ) {
							newLocation.city = loc.getSubAdminArea();
						}
						else {
							infoComplete = false;
						}

						if ( infoComplete ) {
							// For example, city "Berlin", street "Hauptstraße" and streetNumber ""
							// give "Berlin, Hauptstraße " with a trailing space.
							locInfo = newLocation.city + ", " + newLocation.street + " " + newLocation.streetNumber;
						} else {
							// locInfo was reset to "" by update, so this yields just the
							// unknown-location text.
							locInfo += "" + getText(R.string.Notice_MapView_UnknownLocation);
						}

						// currentLocation is set even when the info is incomplete, so OK can
						// return a location whose street or city is null.
						currentLocation = newLocation;
						((TextView) findViewById( R.id.abholort_strasse_text )).setText( locInfo );
						addOverlay( new OverlayItem( gp, locInfo, "" ) );

					}
					}});
				}catch (IOException ex) {
					Log.e(TAG, "Failed to get location info",ex);
				}
			}}.start();

			// This runs at once on the calling thread, before the lookup answers, so the marker
			// jumps to gp with an empty label.
			TextView res = (TextView) findViewById( R.id.abholort_strasse_text );
			res.setText( locInfo );
			addOverlay( new OverlayItem( gp, locInfo  , "" ) );
		}

		public int size() {
			return mOverlays.size();
		}
	}

	/**
	 * Enthält die zurückgemeldete Position als Store.FavouriteLocation XML-String.
	 */
	static public final String RESULT_LOCATION = "location";
	private static final String TAG = "Taxi-Map";
	/**
	 * Zusammenfassung der Info zur ermittelten Adresse
	 */
	private String locInfo;
	private MyOverlay overlay;

	private Store.FavouriteLocation currentLocation;
	// The map point of the latest update; a lookup's answer for an older point is dropped.
	private GeoPoint lookupPoint;

	/**
	 * Not reset by update; the favourite button also needs currentLocation to be non-null, which
	 * update clears.
	 */
	private boolean infoComplete;

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this; no route is drawn on this map.
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed( this );
	}

	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused( this );
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.abholort );

		setTheme(android.R.style.Theme_Black);
		//Hier wird die Netzwerkverbindung geprüft
		ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only a null NetworkInfo counts as no network here; any non-null info lets the map set
		// itself up.
		NetworkInfo info = con.getActiveNetworkInfo();
		//Hier wird die vorhandene Netzwerkverbindung geprüft
		if(info != null) {
			
		Button positionButton = (Button) findViewById( R.id.abholort_aktuelle_pos_btn );
		Button favSelectButton = (Button) findViewById( R.id.abholort_fav_hinzufuegen_btn );
		Button okButton = (Button) findViewById( R.id.abholort_ok_btn );
		MapView map = (MapView) findViewById( R.id.mymap );

		Drawable drawable = getResources().getDrawable( R.drawable.dot );
		overlay = new MyOverlay( drawable );
		map.getOverlays().add( overlay );
		map.setBuiltInZoomControls( true );
		MapController mapControler = map.getController();
		// Fixed start zoom of 15, set before the first lookup.
		mapControler.setZoom( 15 );

		positionButton.setOnClickListener( this );
		favSelectButton.setOnClickListener( this );
		okButton.setOnClickListener( this );

		// Starts the initial lookup of the map centre, so the label and marker are filled without
		// a drag.
		overlay.update( map, true );
		
		doTestForInitialHelp();
		}else {
			 // Ohne Netzwerkverbindung wird ein Dialog angezeigt, der die Activity beendet.
			 new AlertDialog.Builder( this ).setTitle( R.string.Alert_NetworkError_Title ).setMessage( R.string.Alert_NetworkError_Message ).setCancelable(false).setPositiveButton( R.string.Button_OK, new DialogInterface.OnClickListener() {

					public void onClick( final DialogInterface def, final int btid ) {
						finish();
					}

				} ).show();
			

		}
	
	}

	/**
	 * Shows the hint about moving the map once per install. The flag is written before the dialog
	 * is shown, so leaving the screen at once still counts as seen. getPreferences keeps the flag
	 * private to this activity.
	 */
	private void doTestForInitialHelp() {
		SharedPreferences p = getPreferences( MODE_PRIVATE );

		if ( p.getBoolean( "firstStart", true ) ) {
			p.edit().putBoolean( "firstStart", false ).commit();

			new AlertDialog.Builder( this ).setTitle( R.string.Alert_AdviceToMoveMap_Title ).setMessage( R.string.Alert_AdviceToMoveMap_Message ).setPositiveButton( R.string.Button_OK, null ).show();
		}
	}

	public void onClick( View v ) {
		int id = v.getId();

		if ( id == R.id.abholort_aktuelle_pos_btn ) {
			MapView map = (MapView) findViewById( R.id.mymap );

			MapController mapControl = map.getController();
			TaxiApplication app = (TaxiApplication) getApplication();
			// Null means no position is known, which leads to the failure toast.
			Store.FavouriteLocation tmp = app.getCurrentLocation();
			if ( tmp != null ) {
				currentLocation = tmp;
				// Degrees to microdegrees, truncated; for example 52.5200009 becomes 52520000.
				int latitude = (int)( currentLocation.latitude * 1E6 );
				int longitude = (int)( currentLocation.longitude * 1E6 );
				GeoPoint newPoint = new GeoPoint( latitude, longitude );
				mapControl.animateTo( newPoint );
				// newPoint is passed because animateTo moves the centre gradually, and
				// getMapCenter() would still give the old point. update() then clears
				// currentLocation until the geocoded result comes back, and it stays null if the
				// lookup fails.
				overlay.update( map, true, newPoint );
				Toast toast = Toast.makeText( this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT );
				toast.show();

			}
			else {

				Toast toast = Toast.makeText( this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT );
				toast.show();
			}
		}
		else if ( id == R.id.abholort_fav_hinzufuegen_btn ) {
			doHandle_abholort_fav_hinzufuegen_btn();
		}
		else if ( id == R.id.abholort_ok_btn ) {
			// currentLocation is null while a lookup runs or after one failed, so OK only returns
			// a geocoded point.
			if ( currentLocation == null ) {
				Toast.makeText( this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT ).show();
				return;
			}
			Intent result = new Intent();
			// The caller gets the location as a FavouriteLocation.toXML string and can read it
			// back with FavouriteLocation.parseXML.
			result.putExtra( RESULT_LOCATION, currentLocation.toXML() );
			setResult( Activity.RESULT_OK, result );
			finish();
		}

	}

	/**
	 * Opens the dialog only when the latest lookup found both street and city; otherwise the
	 * failure toast is shown.
	 */
	private void doHandle_abholort_fav_hinzufuegen_btn() {


		if ( currentLocation != null && infoComplete ) {
			final Dialog dialog = new Dialog(this);
			dialog.setContentView( R.layout.dialog_fav_hinzufuegen );
			dialog.setTitle(R.string.Button_StoreAsFavourite);
			dialog.show();
			TextView city = (TextView) dialog.findViewById (R.id.dialog_fav_hizufuegen_city);
			TextView street = (TextView) dialog.findViewById (R.id.dialog_fav_hizufuegen_street);
			Button buttonOK = (Button) dialog.findViewById(R.id.dialog_fav_hizufuegen_speichern_button);

			if ( infoComplete ) {
				city.setText(currentLocation.city);
				street.setText(currentLocation.street + " " + currentLocation.streetNumber);
			} else {
				city.setText(R.string.Notice_MapView_UnknownLocation);
			}

			buttonOK.setOnClickListener(new android.view.View.OnClickListener() {	

				public void onClick(View v) {
					EditText nameET = (EditText) dialog.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);
					// Reads the currentLocation field at the moment of the click and stores the
					// typed name on that object before handing it to addFavoriteLocation.
					currentLocation.name = nameET.getText().toString();
					dialog.dismiss();

					final TaxiApplication myApplication = TaxiApplication.getInstance( AbholortActivity.this );
					myApplication.addFavoriteLocation( currentLocation );

				}
			});


		} else {
			Toast toast = Toast.makeText( this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT );
			toast.show();
		}
	}

	/**
	 * The LocationListener callbacks are empty; the position comes from
	 * TaxiApplication.getCurrentLocation instead.
	 */
	public void onLocationChanged( Location location ) {

	}

	public void onProviderDisabled( String provider ) {

	}

	public void onProviderEnabled( String provider ) {

	}

	public void onStatusChanged( String provider, int status, Bundle extras ) {

	}
}
