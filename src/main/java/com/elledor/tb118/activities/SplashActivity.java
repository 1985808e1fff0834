/*
 * Shows the logo centred inside a margin box, scaled down when it does not fit, and while visible
 * asks for GPS updates and for TaxiApplication's current location. Resume and pause report to
 * TaxiApplication and toggle the static splashactive flag. A tap on the layout opens
 * OverviewActivity when DataManager.token is null, otherwise TaxiApplication's polling activity.
 * The first GPS fix triggers another getCurrentLocation call and cancels updates, and onStop
 * cancels them too. onDestroy stops the radar info.
 */
package com.elledor.tb118.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elledor.tb118.DataManager;
import com.elledor.tb118.R;
import com.elledor.tb118.TaxiApplication;

public class SplashActivity extends Activity implements View.OnClickListener, LocationListener
{
	private static final String TAG = "Taxi-eng";
	/**
	 * Each margin is applied on both opposite sides, so 10 percent top also means 10 percent
	 * bottom, 20 percent of the height in total.
	 */
	private final int topmarginpercent = 10; // Freiraum in Prozent von oben
	private final int leftmarginpercent = 5; // Freiraum in Prozent von links
	
	public void onResume() {
		super.onResume();
		Log.d(TAG, "In SplashActivity onResume() ");
		TaxiApplication.handleTopActivityResumed(this);
		TaxiApplication.splashactive = true;
		Log.d(TAG, "splashactivity true ");
	}

	public void onPause() {
		super.onPause();
		Log.d(TAG, "In SplashActivity onPause() ");
		TaxiApplication.handleTopActivityPaused(this);
		TaxiApplication.splashactive = false;
		Log.d(TAG, "splashactivity false ");
	}

	public void onCreate(final Bundle savedInstanceState)
	{
		Log.d(TAG, "In SplashActivity onCreate() ");

		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Black);
		setContentView(R.layout.splash);
		
		// Bildschirmgröße des Displays auslesen
		Display display = getWindowManager().getDefaultDisplay(); 
		int screenwidth = display.getWidth();
		int screenheight = display.getHeight();
		Log.d(TAG, "DisplayWidth: " + screenwidth);
		Log.d(TAG, "DisplayHeigth: " + screenheight);
		
		// Icon initialisieren und einfügen
		ImageView b1 = null;
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		int topmargin = 0;
		int bottommargin = 0;
		int leftmargin = 0;
		int rightmargin = 0;
		int adjScreenWidth = 0;
		int adjScreenHeight = 0;
		
		// Integer division runs before the multiply, so any remainder below 100 px is dropped. For
		// example, a height of 855 gives 855/100 = 8, then 8*10 = 80.
		topmargin = screenheight / 100 * topmarginpercent;
		bottommargin = topmargin;
		leftmargin = screenwidth / 100 * leftmarginpercent;
		rightmargin = leftmargin;
		adjScreenWidth = screenwidth - leftmargin - rightmargin;
		adjScreenHeight = screenheight - topmargin - bottommargin;
		
		Drawable d3 = this.getResources().getDrawable(R.drawable.logoicon);

		// Originalabmessungen des Logos auslesen
		int drawWidth = d3.getMinimumWidth();
		int drawHeight = d3.getMinimumHeight();
		
		// Verhaeltnis Width zu Height um beim Skalieren das Seitenverhaeltnis 
		// beizuhalten
		double imgRatio = (double) drawWidth / drawHeight;
		
		Log.d(TAG, "AdjustedScreenWidth: " +  adjScreenWidth);
		Log.d(TAG, "AdjustedScreenHeight: " +  adjScreenHeight);

		Log.d(TAG, "AdjustedDrawWidth: " + drawWidth);
		Log.d(TAG, "AdjustedDrawHeight" + drawHeight);

		Log.d(TAG, "Topmargin: " + topmargin);
		Log.d(TAG, "Leftmargin: " + leftmargin);
		Log.d(TAG, "Rightmargin: " + rightmargin);
		
		boolean adjust;
		double newDrawHeight = 0.0, newDrawWidth = 0.0;
		
		// Deltas zur Screengroesse ermitteln. Wenn die Deltas negativ sind
		// muss die Grafik verkleinert werden
		int deltaX = adjScreenWidth - drawWidth;
		int deltaY = adjScreenHeight - drawHeight;
		
		// Example: a 480x800 screen gives margins 20 and 80 and an area of 440x640. A 600x300 logo
		// gives deltaX -160 and deltaY 340, so the width branch sets the width to 440 and the
		// height to 440/2.0 = 220.
		if ((deltaX < 0) || deltaY < 0)
		{
			// Grafik ist groesser als die Zeichenflaeche
			adjust = true;

			
			if (deltaX >= 0 && deltaY < 0)
			{
				newDrawHeight = drawHeight + deltaY;
				newDrawWidth = newDrawHeight * imgRatio;
			}
			else if (deltaX < 0 && deltaY >= 0)
			{
				newDrawWidth = drawWidth + deltaX;
				newDrawHeight = newDrawWidth / imgRatio;
			}
			else if (deltaX < 0 && deltaY < 0)
			{
				// When both sides overflow, the more negative delta decides. If deltaY is the
				// smaller value, the height is cut to fit and the width follows from the ratio;
				// otherwise the width is cut.
				if (deltaX >= deltaY)
				{
					newDrawHeight = drawHeight + deltaY;
					newDrawWidth = newDrawHeight * imgRatio;
				}
				else
				{
					newDrawWidth = drawWidth + deltaX;
					newDrawHeight = newDrawWidth / imgRatio;
				}
			}
		}
		else
		{
			// Grafik passt in die Zeichenflaeche
			adjust = false;
			newDrawWidth = drawWidth;
			newDrawHeight = drawHeight;
		}

		// The rule centres the logo horizontally, and the margins give it its distance from the
		// top.
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		p.setMargins(leftmargin, topmargin, rightmargin, bottommargin);

		RelativeLayout rl = (RelativeLayout)findViewById(R.id.relativeLayout1);

		b1 = new ImageView(this);

		// Only the scaled path decodes the resource into a Bitmap and sets it as the image. The
		// unscaled path uses the Drawable as the view background.
		if (adjust == true)
		{
			// Bitmap in der Groesse ändern
			Bitmap bmp=BitmapFactory.decodeResource(getResources(),R.drawable.logoicon);
			// The casts truncate, so 220.7 becomes 220 pixels.
			Bitmap resizedbitmap=Bitmap.createScaledBitmap(bmp, (int)newDrawWidth, (int)newDrawHeight, true); 
			b1.setImageBitmap(resizedbitmap);
		}
		else
		{
			// Original Bitmap verwenden
			b1.setBackgroundDrawable(d3);
		}			

		rl.addView(b1, p);

	}
	
	public void onStart()
	{
		super.onStart();
		
		Log.d(TAG, "In SplashActivity onStart() ");

		// register click listener
		final RelativeLayout taxibutton = (RelativeLayout)findViewById(R.id.relativeLayout1);
		taxibutton.setOnClickListener(this);

		LocationManager lman;
		lman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// With a minimum time of 0 and a distance of 0, the first available fix reaches
		// onLocationChanged.
		lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		
		final TaxiApplication myApplication = TaxiApplication.getInstance(this);
		// This also asks TaxiApplication for a location right away, without waiting for the GPS
		// callback.
		myApplication.getCurrentLocation();
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocationManager lman;
		lman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// This pairs with the request in onStart, so no updates are delivered while the activity
		// is stopped.
		lman.removeUpdates(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Splash onDestroy");
		// Radar-Info stoppen
		final TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.stopRadarInfo();
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.relativeLayout1)
		{
			final TaxiApplication myApplication = TaxiApplication.getInstance(this);
			
			// A null token sends the user to OverviewActivity. Any token hands control to
			// TaxiApplication's polling activity.
			if (DataManager.token == null)
			{
				startActivity(new Intent(this, OverviewActivity.class));
			}
			else
			{
				myApplication.startPollingActivity(this);		
			}
			
		}
	}
	
	/**
	 * The delivered Location is not read. It only triggers TaxiApplication.getCurrentLocation, and
	 * updates are then removed, so later fixes arrive only after the next onStart.
	 */
	public void onLocationChanged(Location location)
	{
	  // Called when a new location is found by the GPS provider.
		Log.d(TAG, "onLocationChanged");
		
		final TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.getCurrentLocation();
		
		LocationManager lman;
		lman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		lman.removeUpdates(this);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {}

	public void onProviderEnabled(String provider) {}

	public void onProviderDisabled(String provider) {}


}
