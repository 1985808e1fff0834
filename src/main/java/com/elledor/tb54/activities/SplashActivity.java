/*
 * Shows a logo scaled to fit inside percentage margins of the screen; tapping it goes to
 * OverviewActivity when DataManager.token is null, otherwise to the polling screen. On start it
 * registers for GPS updates and asks TaxiApplication for the current location; the first fix asks
 * again and unregisters, and onStop also unregisters. TaxiApplication.splashactive is true only
 * between onResume and onPause, and destroying this screen stops radar info.
 */
package com.elledor.tb54.activities;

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

import com.elledor.tb54.DataManager;
import com.elledor.tb54.R;
import com.elledor.tb54.TaxiApplication;

public class SplashActivity extends Activity implements View.OnClickListener,
		LocationListener {

	private static final String TAG = "Taxi-eng";

	/**
	 * Top and bottom margin as a percentage of screen height.
	 */
	private final int topmarginpercent = 10;
	/**
	 * Left and right margin as a percentage of screen width.
	 */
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

		Display display = getWindowManager().getDefaultDisplay();
		int screenwidth = display.getWidth();
		int screenheight = display.getHeight();

		Log.d(TAG, "DisplayWidth: " + screenwidth);
		Log.d(TAG, "DisplayHeigth: " + screenheight);

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Integer division runs before the multiply, so margins drop to a multiple of the
		// percentage: height 1280 gives 12 * 10 = 120, and 1285 gives 120 as well; width 720 gives
		// 7 * 5 = 35.
		int topmargin = screenheight / 100 * topmarginpercent;
		int bottommargin = topmargin;
		int leftmargin = screenwidth / 100 * leftmarginpercent;
		int rightmargin = leftmargin;
		int adjScreenWidth = screenwidth - leftmargin - rightmargin;
		int adjScreenHeight = screenheight - topmargin - bottommargin;

		Drawable d3 = getResources().getDrawable(R.drawable.logoicon);

		int drawWidth = d3.getMinimumWidth();
		int drawHeight = d3.getMinimumHeight();
		// Width-to-height ratio, used to keep the logo's shape when only one side is fitted.
		double imgRatio = (double) drawWidth / (double) drawHeight;
		boolean adjust = false;
		
		Log.d(TAG, "AdjustedScreenWidth: " + adjScreenWidth);
		Log.d(TAG, "AdjustedScreenHeight: " + adjScreenHeight);
		Log.d(TAG, "AdjustedDrawWidth: " + drawWidth);
		Log.d(TAG, "AdjustedDrawHeight" + drawHeight);
		Log.d(TAG, "Topmargin: " + topmargin);
		Log.d(TAG, "Leftmargin: " + leftmargin);
		Log.d(TAG, "Rightmargin: " + rightmargin);
		double newDrawHeight = 0.0;
		double newDrawWidth = 0.0;


		// A negative delta is how many pixels the logo overshoots the space inside the margins on
		// that axis.
		int deltaX = adjScreenWidth - drawWidth;
		int deltaY = adjScreenHeight - drawHeight;

		adjust = true;
		if (deltaX>=0 && deltaY>=0){ //everything fits
			newDrawWidth = drawWidth;
			newDrawHeight = drawHeight;
			adjust = false;
		}
		else if (deltaX>=0 && deltaY<0){ //fits not in height
			newDrawHeight = drawHeight + deltaY;
			newDrawWidth = newDrawHeight * imgRatio;
		}
		else if (deltaX<0 && deltaY>=0){ // fits not in width
			newDrawWidth = drawWidth + deltaX;
			newDrawHeight = newDrawWidth / imgRatio;
		}
		else if (deltaX<0 && deltaY<0){
			// When both axes overshoot, the axis with the larger pixel overshoot (the more
			// negative delta) is fitted and the other follows from the ratio.
			if (deltaX >= deltaY){ // y dimension worser
				newDrawHeight = drawHeight + deltaY;
				newDrawWidth = newDrawHeight * imgRatio;	
			}
			else{
				newDrawWidth = drawWidth + deltaX;
				newDrawHeight = newDrawWidth / imgRatio;
			}
		}
		
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The same margins as used for the size calculation, so the scaled logo sits centred
		// inside the remaining area.
		p.setMargins(leftmargin, topmargin, rightmargin, bottommargin);

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayout1);


		ImageView b1 = new ImageView(this);
		if (adjust){
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logoicon);
			// The double sizes are truncated to whole pixels; true selects filtered scaling.
			Bitmap resizedbitmap=Bitmap.createScaledBitmap(bmp, (int)newDrawWidth, (int)newDrawHeight, true); 
			b1.setImageBitmap(resizedbitmap);	
		}
		else
			b1.setBackgroundDrawable(d3);
		rl.addView(b1, p);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "In SplashActivity onStart() ");

		RelativeLayout taxibutton = (RelativeLayout) findViewById(R.id.relativeLayout1);
		taxibutton.setOnClickListener(this);

		LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Zero time and distance ask for every fix the GPS provider delivers; onLocationChanged
		// unregisters after the first one.
		lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.getCurrentLocation();

	}

	@Override
	public void onStop() {
		super.onStop();
		LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Unregistering here keeps the listener from outliving the visible screen when no fix
		// arrived; onStart registers again.
		lman.removeUpdates(this);
	}

	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Splash onDestroy");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.stopRadarInfo(); // no radar info, if splash is closed
	}

	public void onClick(View v) {
		if (v.getId() == R.id.relativeLayout1) {
			TaxiApplication myApplication = TaxiApplication.getInstance(this);
			// Without a token the user is sent to OverviewActivity first; otherwise polling starts
			// directly.
			if (DataManager.token == null)
				startActivity(new Intent(this, OverviewActivity.class));
			else
				myApplication.startPollingActivity(this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "onLocationChanged");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.getCurrentLocation();
		LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Updates are one-shot: after the first fix the listener is removed until the next
		// onStart.
		lman.removeUpdates(this);
	}

	/**
	 * The provider callbacks need no handling here and are empty.
	 */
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
