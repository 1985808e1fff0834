/*
 * Shows a logo scaled to fit inside the screen minus percentage margins, and makes the whole
 * layout a tap target that either opens the overview screen or, when a token is held, starts
 * polling. While visible it asks for GPS updates and stops them after the first fix, each time
 * asking TaxiApplication for the current location. A static flag in TaxiApplication tells whether
 * this screen is in front. Destroying the screen stops the radar information.
 */
package com.elledor.tb119.activities;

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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elledor.tb119.DataManager;
import com.elledor.tb119.R;
import com.elledor.tb119.TaxiApplication;

public class SplashActivity extends Activity implements View.OnClickListener,
		LocationListener {

	private static final String TAG = "Taxi-eng";

	/**
	 * Margins as percentages of the screen: 10 above and below, 5 left and right.
	 */
	private final int topmarginpercent = 10;
	private final int leftmarginpercent = 5;

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "In SplashActivity onResume() ");
		TaxiApplication.handleTopActivityResumed(this);
		// Set on resume and cleared on pause, so the flag is true only while this screen is in the
		// foreground.
		TaxiApplication.splashactive = true;
		Log.d(TAG, "splashactivity true ");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "In SplashActivity onPause() ");
		TaxiApplication.handleTopActivityPaused(this);
		TaxiApplication.splashactive = false;
		Log.d(TAG, "splashactivity false ");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "In SplashActivity onCreate() ");
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Black);
		setContentView(R.layout.splash);

		Display display = getWindowManager().getDefaultDisplay();
		int screenwidth = display.getWidth();
		int screenheight = display.getHeight();
		Log.d(TAG, "DisplayWidth: " + screenwidth);
		Log.d(TAG, "DisplayHeigth: " + screenheight);

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Dividing before multiplying truncates: an 854 pixel high screen gives 854/100 = 8, times
		// 10 = 80, not 85.
		int topmargin = (screenheight / 100) * topmarginpercent;
		int bottommargin = topmargin;
		int leftmargin = (screenwidth / 100) * leftmarginpercent;
		int rightmargin = leftmargin;
		int adjScreenWidth = screenwidth - leftmargin - rightmargin;
		int adjScreenHeight = screenheight - topmargin - bottommargin;

		Drawable d3 = getResources().getDrawable(R.drawable.logoicon);
		int drawWidth = d3.getMinimumWidth();
		int drawHeight = d3.getMinimumHeight();
		// Width over height of the logo, used to keep its shape when one side is shrunk.
		double imgRatio = (double) drawWidth / drawHeight;

		Log.d(TAG, "AdjustedScreenWidth: " + adjScreenWidth);
		Log.d(TAG, "AdjustedScreenHeight: " + adjScreenHeight);
		Log.d(TAG, "AdjustedDrawWidth: " + drawWidth);
		Log.d(TAG, "AdjustedDrawHeight" + drawHeight);

		Log.d(TAG, "Topmargin: " + topmargin);
		Log.d(TAG, "Leftmargin: " + leftmargin);
		Log.d(TAG, "Rightmargin: " + rightmargin);

		boolean adjust = true;
		double newDrawHeight = 0;
		double newDrawWidth = 0;

		int deltaX = adjScreenWidth - drawWidth; // if smaller 0, than picture
													// to big
		int deltaY = adjScreenHeight - drawHeight;

		// A negative delta means that side overflows the area inside the margins; only when both
		// sides fit is the drawable used unscaled.
		if ((deltaX >= 0) && (deltaY >= 0)) // both okay
		{
			newDrawWidth = drawWidth;
			newDrawHeight = drawHeight;
			adjust = false;
		} else {
			if ((deltaX >= 0) && (deltaY < 0)) // width okay, heigth to big
			{
				newDrawHeight = drawHeight + deltaY;
				newDrawWidth = newDrawHeight * imgRatio;
			} else {
				// Example: area 440x640 and logo 500x400 give deltaX -60 and deltaY 240, so width
				// becomes 440 and height 440 / 1.25 = 352.
				if ((deltaX < 0) && (deltaY >= 0)) // width to big, heigth okay
				{
					newDrawWidth = drawWidth + deltaX;
					newDrawHeight = newDrawWidth / imgRatio;

				} else {
					if ((deltaX < 0) && (deltaY < 0)) // both to big
					{
						// The more negative delta is the larger overflow; deltaX >= deltaY means
						// height overflows at least as much, so height is fitted and width follows
						// from the ratio.
						if (deltaX >= deltaY) // difference is on height, so
												// adjust heigth
						{
							newDrawHeight = drawHeight + deltaY;
							newDrawWidth = newDrawHeight * imgRatio;
						} else // difference is on width, so adjust width
						{
							newDrawWidth = drawWidth + deltaX;
							newDrawHeight = newDrawWidth / imgRatio;
						}

					}
				}
			}

		}
		// Centered horizontally
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		p.setMargins(leftmargin, topmargin, rightmargin, bottommargin);

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayout1);
		ImageView b1 = new ImageView(this);

		if (adjust) {
			// resized image
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.logoicon);
			// Casting truncates the computed sizes to whole pixels; filtering is on for a smoother
			// downscale.
			Bitmap resizedbitmap = Bitmap.createScaledBitmap(bmp,
					(int) newDrawWidth, (int) newDrawHeight, true);
			b1.setImageBitmap(resizedbitmap);
		} else {
			// original sized image
			b1.setBackgroundDrawable(d3);
		}
		rl.addView(b1, p);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		Log.d(TAG, "In SplashActivity onStart() ");
		RelativeLayout taxibutton = (RelativeLayout) findViewById(R.id.relativeLayout1);
		taxibutton.setOnClickListener(this);
		LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Zero time and distance ask for every GPS update; onLocationChanged removes the listener
		// after the first one.
		lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this);
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.getCurrentLocation();
		
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Removes the listener in case no fix arrived while the screen was visible.
		lman.removeUpdates(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Splash onDestroy" );
				
		// stop radar information
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.stopRadarInfo();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.relativeLayout1) {
			TaxiApplication myApplication = TaxiApplication.getInstance(this);			
			// With no token the user goes to the overview screen; with one, polling starts through
			// the application object.
			if (DataManager.token == null) {
				startActivity(new Intent(this, OverviewActivity.class));
			} else {
				myApplication.startPollingActivity(this);
			}
		}
	}

	public void onLocationChanged(Location location) {

		Log.d(TAG, "onLocationChanged");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.getCurrentLocation();
		
		LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Unregistering here turns the request from onStart into a single-fix request per start.
		lman.removeUpdates(this);

	}

	public void onProviderDisabled(String provider) {
		// nothing
	}

	public void onProviderEnabled(String provider) {
		// nothing
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		// nothing
	}

}
