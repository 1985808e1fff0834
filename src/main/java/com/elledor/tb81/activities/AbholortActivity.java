/*
 * Map screen for choosing a pickup point. When a network is active, a single-marker overlay is
 * added, and the map centre is reverse-geocoded on start and after each touch release; this sets
 * currentLocation, infoComplete and the address label. One button jumps to the application's
 * current position, another saves the geocoded place as a named favourite, and OK returns
 * currentLocation as XML under RESULT_LOCATION and finishes. With no network only an error dialog
 * is shown, and confirming it closes the activity.
 */
package com.elledor.tb81.activities;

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
import com.elledor.tb81.R;
import com.elledor.tb81.Store;
import com.elledor.tb81.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AbholortActivity extends MapActivity implements LocationListener, View.OnClickListener
{
	private static final String TAG = "Taxi-Map";
	public static final String RESULT_LOCATION = "location";
	private MyOverlay overlay;
	/**
	 * Address text shown under the map and used as the marker title; it is reset to "" on every
	 * overlay update.
	 */
	private String locInfo;
	/**
	 * True only when the last geocoded address had both a street and a city; saving a favourite
	 * requires it.
	 */
	private boolean infoComplete;
	/**
	 * Replaced on every overlay update: set to null first, then to a new object only if the
	 * geocoder returned an address.
	 */
	private Store.FavouriteLocation currentLocation;

	@Override
	@SuppressWarnings("deprecation")
	public void onResume()
	{
		super.onResume();
		// Every activity here reports resume and pause to TaxiApplication in this same pair.
		TaxiApplication.handleTopActivityResumed(this);
	}

	@Override
	@SuppressWarnings("deprecation")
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
		setTheme(android.R.style.Theme_Black);

		final ConnectivityManager con = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		// A null active network means no connection; in that case no buttons are wired and overlay
		// stays null.
		if (con.getActiveNetworkInfo() != null)
		{
			final Button posButt = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
			final Button favSelectButt = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
			final Button okButton = (Button) findViewById(R.id.abholort_ok_btn);

			final MapView map = (MapView) findViewById(R.id.mymap);
			final Drawable drawable = this.getResources().getDrawable(R.drawable.dot);
			overlay = new MyOverlay(drawable);
			map.getOverlays().add(overlay);
			map.setBuiltInZoomControls(true);

			final MapController controller = map.getController();
			controller.setZoom(15);

			posButt.setOnClickListener(this);
			favSelectButt.setOnClickListener(this);
			okButton.setOnClickListener(this);

			// Geocodes the initial centre so that the label and currentLocation are filled before
			// the user touches the map.
			overlay.update(map, true);

			doTestForInitialHelp();
		}
		else
		{
			// No network...
			new AlertDialog.Builder(this)
					.setTitle(R.string.Alert_NetworkError_Title)
					.setMessage(R.string.Alert_NetworkError_Message)
					.setCancelable(false)
					.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					}).show();
		}

	}

	/**
	 * The "firstStart" flag lives in this activity's private preferences and is cleared before the
	 * advice dialog is shown, so the dialog appears at most once while that data is kept.
	 */
	private void doTestForInitialHelp()
	{
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		if(p.getBoolean("firstStart", true))
		{
			p.edit().putBoolean("firstStart", false).commit();
			
			new AlertDialog.Builder(this).setTitle(R.string.Alert_AdviceToMoveMap_Title).setMessage(R.string.Alert_AdviceToMoveMap_Message)
					.setPositiveButton(R.string.Button_OK, null).show();
		}
	}

	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	@Override
	public void onClick(View img)
	{
		final int id = img.getId();
		if (id == R.id.abholort_aktuelle_pos_btn)
		{
			final MapView map = (MapView) findViewById(R.id.mymap);
			MapController mapControl = map.getController();

			Store.FavouriteLocation tmp = ((TaxiApplication)getApplication()).getCurrentLocation();
			
			if(tmp != null)
			{
				currentLocation = tmp;
				// Degrees to the microdegree integers GeoPoint expects: 52.520008 becomes
				// 52520008. The cast truncates toward zero.
				GeoPoint newPoint = new GeoPoint((int)(currentLocation.latitude * 1000000),(int)(currentLocation.longitude* 1000000));
				mapControl.animateTo(newPoint);
				// update clears currentLocation and geocodes this point, so the application's
				// location set above is replaced by the geocoded result, or by null when the
				// geocoder returns nothing.
				overlay.update(map, true, newPoint);				
				Toast.makeText(this,R.string.TOAST_LocatingSuccess,Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this,R.string.TOAST_LocatingFails,Toast.LENGTH_SHORT).show();
			}
		}
		else if (id == R.id.abholort_fav_hinzufuegen_btn)
		{
			doHandle_abholort_fav_hinzufuegen_btn();
		}
		else if(id == R.id.abholort_ok_btn)
		{			
			// Only a null location is refused; an incomplete address (infoComplete false) is still
			// returned.
			if(currentLocation == null)
			{
				Toast.makeText(this,R.string.TOAST_LocatingFails,Toast.LENGTH_SHORT).show();
				return;
			}
			final Intent result = new Intent();
			result.putExtra(RESULT_LOCATION,currentLocation.toXML());
			setResult(RESULT_OK, result);
			finish();
			
		}
	}
	
	private void doHandle_abholort_fav_hinzufuegen_btn()
	{
		// The favourite dialog opens only for a complete address; otherwise the same "locating
		// failed" toast is shown as in onClick.
		if(currentLocation != null && infoComplete)
		{
			final Dialog dialog = new Dialog(this);
			
			dialog.setContentView(R.layout.dialog_fav_hinzufuegen);
			dialog.setTitle(R.string.Button_StoreAsFavourite);
			dialog.show();
			
			final TextView city = (TextView) dialog.findViewById(R.id.dialog_fav_hizufuegen_city);
			final TextView street = (TextView) dialog.findViewById(R.id.dialog_fav_hizufuegen_street);
			final Button buttonOK = (Button) dialog.findViewById(R.id.dialog_fav_hizufuegen_speichern_button);
			
			if(infoComplete)
			{
				city.setText(currentLocation.city);
				street.setText(currentLocation.street + " " + currentLocation.streetNumber);
			}
			else
			{
				city.setText(R.string.Notice_MapView_UnknownLocation);
			}
			
			// The name is read when Save is pressed. The current location object, including an
			// empty name, is handed to the application. Later updates assign a new object to
			// currentLocation, so they do not alter the one that was saved.
			buttonOK.setOnClickListener(new View.OnClickListener()
			{				
				@Override
				public void onClick(View v)
				{
					final EditText nameET = (EditText) dialog.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);
					
					currentLocation.name = nameET.getText().toString();
					
					dialog.dismiss();
					
					final TaxiApplication myApplication = TaxiApplication.getInstance(AbholortActivity.this);
					myApplication.addFavoriteLocation(currentLocation);
				}
			});
		}
		else
		{
			Toast.makeText(this,R.string.TOAST_LocatingFails,Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Keeps at most one marker: the point at the map centre, or the point that was jumped to.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem>
	{
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		public MyOverlay(Drawable defaultMarker)
		{
			super(boundCenterBottom(defaultMarker));
		}

		/**
		 * Replaces slot 0 instead of appending. populate() makes ItemizedOverlay read size() and
		 * createItem again after the change.
		 */
		public void addOverlay(OverlayItem overlay)
		{
			if (mOverlays.size() == 0)
				mOverlays.add(overlay);
			else
				mOverlays.set(0, overlay);
			populate();
		}

		@Override
		protected OverlayItem createItem(int i)
		{
			return mOverlays.get(i);
		}

		/**
		 * Action 1 is MotionEvent.ACTION_UP. The marker moves to the centre on every touch event,
		 * but the geocoder runs only when the finger lifts.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView)
		{
			update(mapView, e.getAction() == 1);
			return super.onTouchEvent(e, mapView);
		}

		public void update(MapView mapView, boolean geocode)
		{
			update(mapView, geocode, mapView.getMapCenter());
		}

		/**
		 * With geocode false, the label and marker are cleared to "" and currentLocation stays
		 * null. An IOException from the geocoder leaves the same empty state.
		 */
		public void update(MapView map, boolean geocode, GeoPoint gp)
		{
			locInfo = "";
			currentLocation = null;
			
			if (geocode)
			{
				try
				{
					// Centre of map location
					double latitude = gp.getLatitudeE6() / 1E6;
					double longitude = gp.getLongitudeE6() / 1E6;
					// Reverse Geocoding
					final Geocoder geoCoder = new Geocoder(getApplicationContext());
					// Asks for at most one address.
					final List<Address> geoAddresses = geoCoder.getFromLocation(latitude, longitude, 1);

					// A null result list is treated as an empty one, so no location is set.
					final Iterator<Address> locations = (geoAddresses != null ? geoAddresses : new ArrayList<Address>()).iterator();
										
					
					if(locations.hasNext())
					{
						Address loc = locations.next();
						
						final Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
						newLocation.latitude = latitude;
						newLocation.longitude = longitude;
						
						// Assumed complete, then cleared if street or city is missing. Uses the
						// same rules as Store.makeFavouriteLocation, but keeps the partial object
						// instead of returning null.
						infoComplete = true;
						
						// Pflichtfelder
						if(loc.getThoroughfare() != null)
						{
							newLocation.street = loc.getThoroughfare();
							
							if(loc.getFeatureName() != null && !loc.getFeatureName().equals(loc.getThoroughfare()) )
								newLocation.streetNumber = loc.getFeatureName();
							else
								newLocation.streetNumber = "";
						}
						else
						{
							infoComplete = false;
						}
						
						if(loc.getLocality() != null)
						{
							newLocation.city = loc.getLocality();
						} else
						{
							if(loc.getSubAdminArea() != null)
								newLocation.city = loc.getSubAdminArea();
							else
								infoComplete = false;
						}
						
						// Hole den Ort und die Strasse
						if(infoComplete)
						{
							locInfo = newLocation.city + ", " + newLocation.street + " " + newLocation.streetNumber;
						} else
						{
							// locInfo is "" at this point, so the append just sets the "unknown
							// location" notice.
							locInfo += getText(R.string.Notice_MapView_UnknownLocation);
						}
			
						
						currentLocation = newLocation;
					}
				}
				catch (IOException ex)
				{
					Log.e(TAG, "Failed to get location info", ex);
				}
			}
			
			final TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
			results.setText(locInfo);
			
			addOverlay(new OverlayItem(gp, locInfo, ""));
		}

		/**
		 * ItemizedOverlay calls this, together with createItem, after populate().
		 */
		public int size()
		{
			return mOverlays.size();
		}
	}

	@Override
	public void onLocationChanged(Location location)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
}
