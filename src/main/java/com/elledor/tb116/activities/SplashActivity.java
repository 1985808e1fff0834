/*
 * Shows the logo centred inside percentage margins, scaling it down only when it overflows the
 * remaining area. Tapping the layout goes to OverviewActivity when DataManager.token is null,
 * otherwise to TaxiApplication's polling activity. GPS updates are requested in onStart and
 * removed after the first fix or in onStop, and each start or fix asks TaxiApplication for the
 * current location. TaxiApplication.splashactive is true only while this activity is resumed, and
 * onDestroy stops the radar info.
 */
package com.elledor.tb116.activities;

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

import com.elledor.tb116.DataManager;
import com.elledor.tb116.R;
import com.elledor.tb116.TaxiApplication;

public class SplashActivity extends Activity implements View.OnClickListener, LocationListener {
	
	private static final String TAG = "Taxi-eng";

	/**
	 * Margins as percentages of the screen: 10% top and bottom, 5% left and right.
	 */
	private final int topmarginpercent = 10;
	private final int leftmarginpercent = 5;

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "In SplashActivity onResume() ");
		TaxiApplication.handleTopActivityResumed(this);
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


		// Get Size of Display
		Display display = getWindowManager().getDefaultDisplay();
		int screenwidth = display.getWidth();
		int screenheight = display.getHeight();
		
		Log.d(TAG, "DisplayWidth: " + screenwidth);
		Log.d(TAG, "DisplayHeigth: " + screenheight);

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		/* Calculate TopMargin/BottomMargin/LeftMargin/RightMargin */
		int topmargin = (screenheight /100 * topmarginpercent);
		int bottommargin = topmargin;
		int leftmargin = (screenwidth /100 * leftmarginpercent);
		int rightmargin = leftmargin;
		
		int adjScreenWidth = screenwidth - leftmargin - rightmargin;
		int adjScreenHeight = screenheight - topmargin - bottommargin;

		Drawable d3 = getResources().getDrawable(R.drawable.logoicon);
		int drawWidth = d3.getMinimumWidth();
		int drawHeight = d3.getMinimumHeight();
		// Width-to-height ratio, used to keep proportions when one side is forced to fit; a
		// 400x800 logo gives 0.5.
		double imgRatio = ((double) drawWidth / drawHeight);
		
		Log.d(TAG, "AdjustedScreenWidth: " + adjScreenWidth);
		Log.d(TAG, "AdjustedScreenHeight: " + adjScreenHeight);
		Log.d(TAG, "AdjustedDrawWidth: " + drawWidth);
		Log.d(TAG, "AdjustedDrawHeight" + drawHeight);
		Log.d(TAG, "Topmargin: " + topmargin);
		Log.d(TAG, "Leftmargin: " + leftmargin);
		Log.d(TAG, "Rightmargin: " + rightmargin);
		
		double newDrawHeight = 0, newDrawWidth = 0;
		
		/* resizeBitmap
		 * Here one have to distinguish three borderline cases:
		 * (1) both width and height are equal or smaller than the screen width and height
		 * 		-> there is nothing to do, set the standard icon
		 * (2) one of the width or height is greater than the screen width and height
		 * 		-> find the larger Scale-Factor (size/equal ScreenSizeComputedIconSize) and apply
		 * (3) both icon width and height are greater than the screen width and height
		 *		-> find the larger computed Scale-Factor (size/equal ScreenSizeComputedIconSize) and apply   **/
		int deltaX = adjScreenWidth - drawWidth;
		int deltaY = adjScreenHeight - drawHeight;
		boolean adjust = true;
		
		// Case 1
		if ( deltaX >= 0 && deltaY >= 0){
			newDrawWidth = drawWidth;
			newDrawHeight = drawHeight;
			adjust = false;
		}

		// Case 2
		else if (deltaX >= 0 && deltaY < 0){
			// adjust new drawHeight from difference
			newDrawHeight = drawHeight + deltaY;
			// With the 440x640 area, a 400x800 logo gives deltaY = -160, so height becomes 640 and
			// width 640 * 0.5 = 320.
			newDrawWidth = newDrawHeight * imgRatio;
		}
		else if (deltaX < 0 && deltaY >= 0){
			// adjust new drawWidth from difference
			newDrawWidth = drawWidth + deltaX;
			newDrawHeight = newDrawWidth / imgRatio;
		}
		
		//Case 3
		else if(deltaX < 0 && deltaY < 0){
			// two cases of new drawHeight / drawWidth
			if (deltaX >= deltaY){
				// deltaX >= deltaY means the height overflows more, so height is pinned to the
				// area and width follows: 600x1000 gives deltas -160 and -360, height 640, width
				// 384, which also fits the 440 width.
				newDrawHeight = drawHeight + deltaY;
				newDrawWidth = newDrawHeight * imgRatio;
			}
			else {
				newDrawWidth = drawWidth + deltaX;
				newDrawHeight = newDrawWidth / imgRatio;
			}

		}

		/* Set Margins */
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		p.setMargins(leftmargin, topmargin, rightmargin, bottommargin);

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayout1);
		ImageView b1 = new ImageView(this);

		// Only the scaled case decodes a new bitmap, with the double sizes truncated to whole
		// pixels; otherwise the drawable is set unchanged as the background.
		if (adjust){
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logoicon);
			Bitmap resizedbitmap = Bitmap.createScaledBitmap(bmp, (int) newDrawWidth, (int) newDrawHeight, true);
			b1.setImageBitmap(resizedbitmap);
		}
		else {
			b1.setBackgroundDrawable(d3);
		}
		rl.addView(b1, p);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "In SplashActivity onStart() ");

		// The whole layout is the tap target that leaves the splash.
		RelativeLayout taxibutton = (RelativeLayout)findViewById(R.id.relativeLayout1);
		taxibutton.setOnClickListener(this);

		// Acquire a reference to the system Location Manager
		LocationManager lman = (LocationManager)
		getSystemService(Context.LOCATION_SERVICE);
		// Zero interval and distance ask for every GPS fix; onLocationChanged unregisters after
		// the first one, and onStop removes the listener if no fix arrived.
		lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, this);

		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		// Asks the application for a location right away instead of waiting for the GPS callback.
		myApplication.getCurrentLocation();
	}

	@Override
	public void onStop() {
		super.onStop();
		LocationManager lman = (LocationManager)
				getSystemService(Context.LOCATION_SERVICE);
		lman.removeUpdates(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Splash onDestroy");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.stopRadarInfo();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.relativeLayout1) {
			TaxiApplication myApplication = TaxiApplication.getInstance(this);
			// A null token sends the user to OverviewActivity; with a token, TaxiApplication
			// starts polling.
			if (DataManager.token == null) {
				startActivity(new Intent(this, OverviewActivity.class));
			} else {
				myApplication.startPollingActivity(this);
			}
		}
	}

	/**
	 * One-shot: refreshes the application's location, then removes this listener so only the first
	 * GPS fix triggers a refresh.
	 */
	public void onLocationChanged(Location location) {
		Log.d(TAG, "onLocationChanged");
		// Called when a new location is found by the GPS provider.
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.getCurrentLocation();
		// unregister
		LocationManager lman = (LocationManager)
				getSystemService(Context.LOCATION_SERVICE);
		lman.removeUpdates(this);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {}

	public void onProviderEnabled(String provider) {}

	public void onProviderDisabled(String provider) {}
}
