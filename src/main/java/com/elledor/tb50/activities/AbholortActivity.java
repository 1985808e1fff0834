/*
 * Map screen for choosing a pickup point. Its single-marker overlay reverse-geocodes the map
 * centre (or the device position) into currentLocation and locInfo, shows the address text and
 * moves the marker. OK returns currentLocation to the caller as XML under RESULT_LOCATION. The
 * favourite button names it and saves it through TaxiApplication. With no active network only an
 * error dialog is shown, and confirming it closes the screen.
 */
package com.elledor.tb50.activities;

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
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.elledor.tb50.R;
import com.elledor.tb50.Store;
import com.elledor.tb50.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AbholortActivity extends MapActivity implements LocationListener, View.OnClickListener
{
	/**
	 * Key of the result extra; its value is FavouriteLocation.toXML and can be read back with
	 * FavouriteLocation.parseXML.
	 */
	public final static String RESULT_LOCATION = "location";
	private MyOverlay overlay;
	private static final String TAG = "Taxi-Map";
	/**
	 * Address text from the last update; it is cleared on every update and shown both in the text
	 * view and as the marker title.
	 */
	private String locInfo;
	/**
	 * Reset to null by each overlay update and set only when the geocoder returned an address. The
	 * OK and favourite buttons refuse to act while it is null.
	 */
	private Store.FavouriteLocation currentLocation;
	/**
	 * Set inside the geocoding loop: true only when the last address had both a street and a city.
	 * When no address comes back it keeps its earlier value.
	 */
	private boolean infoComplete;
	@Override
	public void onResume()
	{
		super.onResume();
		// Lets TaxiApplication track which activity is in front.
		TaxiApplication.handleTopActivityResumed(this);
	}
	@Override
	public void onPause()
	{
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abholort);
		setTheme(android.R.style.Theme_Black);
		ConnectivityManager con = (ConnectivityManager)getSystemService( CONNECTIVITY_SERVICE);
		NetworkInfo inf = con.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network. In that case the map, the buttons
		// and the overlay are never set up.
		if ( inf != null)
		{
			Button positionButton = (Button)findViewById( R.id.abholort_aktuelle_pos_btn);
			Button favSelectButton = (Button)findViewById( R.id.abholort_fav_hinzufuegen_btn);
			Button okButton = (Button)findViewById( R.id.abholort_ok_btn);
			MapView mv = (MapView)findViewById(R.id.mymap);
			Drawable dot = getResources().getDrawable(R.drawable.dot);
			overlay = new MyOverlay( dot);
			mv.getOverlays().add(overlay);
				// Activate zoom controls
			mv.setBuiltInZoomControls(true);
			mv.getController().setZoom(15);
			positionButton.setOnClickListener(this);
			favSelectButton.setOnClickListener(this);
			okButton.setOnClickListener(this);
			// Geocodes the starting map centre, so a location may be ready before the user touches
			// the map.
			overlay.update( mv, true);
			doTestForInitialHelp();
		} else {
			// Not cancelable, so the only way out is OK, which finishes the activity.
			new AlertDialog.Builder(this)
				.setTitle(R.string.Alert_NetworkError_Title)
				.setMessage(R.string.Alert_NetworkError_Message)
				.setCancelable(false)
				.setPositiveButton(R.string.Button_OK,
						new DialogInterface.OnClickListener()
				        {
				           public void onClick(DialogInterface dialog, int id)
				           {
				        	   AbholortActivity.this.finish();
				           }
				        })
				.show();
		}
	}
	/**
	 * Shows the map hint only on the first start. The flag lives in this activity's private
	 * preferences and is committed before the dialog appears, so the hint does not come back even
	 * if the dialog is never confirmed.
	 */
	private void doTestForInitialHelp()
	{
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		boolean firstStart = pref.getBoolean("firstStart", true);
		if ( firstStart)
		{
			pref.edit().putBoolean("firstStart", false).commit();
			new AlertDialog.Builder(this)
			.setTitle(R.string.Alert_AdviceToMoveMap_Title)
			.setMessage(R.string.Alert_AdviceToMoveMap_Message)
			.setPositiveButton(R.string.Button_OK, null)
			.show();
			
		}
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if ( id == R.id.abholort_aktuelle_pos_btn)
		{
			MapView mv = (MapView)findViewById(R.id.mymap);
			MapController mapControl = mv.getController();
			// Null from the application means no position fix is known yet.
			Store.FavouriteLocation tmp = ((TaxiApplication)AbholortActivity.this.getApplication()).getCurrentLocation();
			if ( tmp != null)
			{
				currentLocation = tmp;
				GeoPoint point;
				// GeoPoint takes microdegrees, e.g. 52.520008 * 1E6 = 52520008; the int cast drops
				// any further fraction.
				point = new GeoPoint( (int)(currentLocation.latitude * 1E6), (int)(currentLocation.longitude * 1E6));
				mapControl.animateTo(point);
				// update resets currentLocation and fills it with the geocoded result for this
				// point, so afterwards it no longer holds tmp. The success toast is shown whatever
				// the geocoder returned.
				overlay.update(mv, true, point);
				Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
			}
			else
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
		} else if ( id == R.id.abholort_fav_hinzufuegen_btn) {
			doHandle_abholort_fav_hinzufuegen_btn();
		} else if ( id == R.id.abholort_ok_btn) {
			// With no chosen location the screen stays open and only shows a toast.
			if ( currentLocation == null) {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
				return;
			}
			// Return location to calling context
			Intent res = new Intent();
			res.putExtra( RESULT_LOCATION, currentLocation.toXML());
			setResult( RESULT_OK, res);
			finish();
		}
	}
	
	/*
	 * 	Handles adding new location to favourites
	 */
	private void doHandle_abholort_fav_hinzufuegen_btn()
	{
		// Saving needs a location with both street and city.
		if ( currentLocation != null && infoComplete)
		{
			// The views are looked up after setContentView, so findViewById on the dialog finds
			// them.
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_fav_hinzufuegen);
			dialog.setTitle(R.string.Button_StoreAsFavourite);
			dialog.show();
			
			TextView city = (TextView)dialog.findViewById(R.id.dialog_fav_hizufuegen_city);
			TextView street = (TextView)dialog.findViewById(R.id.dialog_fav_hizufuegen_street);
			Button buttonOK = (Button)dialog.findViewById(R.id.dialog_fav_hizufuegen_speichern_button);
			
			if ( infoComplete)
			{
				city.setText(currentLocation.city);
				street.setText(currentLocation.street + " " + currentLocation.streetNumber);
			}
			else
				city.setText(R.string.Notice_MapView_UnknownLocation);
			
			buttonOK.setOnClickListener(
					new View.OnClickListener()
					{
						public void onClick( View v)
						{
							// The name and currentLocation are read when save is pressed, not when
							// the dialog opened.
							TextView tvName = (TextView)dialog.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);
							currentLocation.name = tvName.getText().toString();
							dialog.dismiss();
							
							TaxiApplication myApplication = TaxiApplication.getInstance(AbholortActivity.this);
							myApplication.addFavoriteLocation(currentLocation);
						}
					});
		} else {
			Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	/**
	 * Item source for the map holding at most one marker, the chosen point.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem>
	{
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		public MyOverlay(Drawable defaultMarker) {
			super(boundCenterBottom(defaultMarker));
		}
		public void addOverlay(OverlayItem overlay) {
			// Keeps the list at one entry by adding the first item and replacing index 0
			// afterwards. populate() must follow every change so the overlay reloads its items
			// through size and createItem.
			if ( mOverlays.size() == 0)
				mOverlays.add(overlay);
			else
				mOverlays.set(0, overlay);
			populate();
		}
		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}
		@Override
		public int size() {
			return mOverlays.size();
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			update( mapView, e.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(e, mapView);
		}
		/**
		 * Same as below, using the current map centre as the point.
		 */
		public void update(MapView mapView, boolean b) {
			update( mapView, b, mapView.getMapCenter());
		}
		/**
		 * Always clears the address and location first, geocodes only when b is true, and then
		 * shows the text and moves the marker to point. On an IOException the text stays empty and
		 * currentLocation stays null.
		 */
		public void update( MapView mapView, boolean b, GeoPoint point)
		{
			locInfo = "";
			currentLocation = null;
			if ( b) {
				try {
					// Back from microdegrees to degrees: 52520008 / 1E6 = 52.520008.
					double lat = point.getLatitudeE6() / 1E6;
					double lon = point.getLongitudeE6() / 1E6;
					Geocoder gc = new Geocoder(AbholortActivity.this.getApplicationContext());
					List<Address> res = gc.getFromLocation(lat, lon, 1);
					// A null result is treated as an empty list, which leaves currentLocation
					// null.
					Iterator<Address> it = (res != null ? res : new ArrayList<Address>()).iterator();
					while ( it.hasNext())
					{
						Address loc = it.next(); 
						Store.FavouriteLocation newLoc = new Store.FavouriteLocation();
						newLoc.latitude = lat;
						newLoc.longitude = lon;
						// Starts as complete for this address; a missing street or city clears it
						// below.
						AbholortActivity.this.infoComplete = true;
						if ( loc.getThoroughfare() != null) {
							newLoc.street = loc.getThoroughfare();
							if ( loc.getFeatureName() != null && !loc.getFeatureName().equals(loc.getThoroughfare()))
								newLoc.streetNumber = loc.getFeatureName();
							else
								newLoc.streetNumber = "";
						} else {
							AbholortActivity.this.infoComplete = false;
						}
						// Uses the same city order as Store.makeFavouriteLocation. Here, though,
						// an incomplete address still becomes currentLocation, with those fields
						// unset.
						if ( loc.getLocality() != null)
							newLoc.city = loc.getLocality();
						else if ( loc.getSubAdminArea() != null)
							newLoc.city = loc.getSubAdminArea();
						else
							AbholortActivity.this.infoComplete = false;
						if ( AbholortActivity.this.infoComplete)
							AbholortActivity.this.locInfo = newLoc.city + ", " + newLoc.street + " " + newLoc.streetNumber;
						else
							AbholortActivity.this.locInfo += AbholortActivity.this.getText(R.string.Notice_MapView_UnknownLocation);
						AbholortActivity.this.currentLocation = newLoc;
						// Only the first address is used; the geocoder was asked for at most one
						// anyway.
						break;
					}
				} catch (IOException e) {
					Log.e( TAG, "Failed to get location info", e);
				}
			}
			TextView tv = (TextView)findViewById(R.id.abholort_strasse_text);
			tv.setText(AbholortActivity.this.locInfo);
			OverlayItem overlay = new OverlayItem(point, AbholortActivity.this.locInfo, "");
			addOverlay(overlay);
		}
		
	}
	
	/**
	 * These listener callbacks do nothing; the position comes from
	 * TaxiApplication.getCurrentLocation instead.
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
