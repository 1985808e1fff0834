/*
 * Shows the app logo centred inside a margin frame and serves as the entry screen. Tapping the
 * logo area sends users without a DataManager token to OverviewActivity and sends everyone else
 * into polling through TaxiApplication. While the screen is started it asks GPS for location
 * updates; the first fix makes TaxiApplication refresh its location and then unregisters, and
 * onStop removes the listener in any case. TaxiApplication.splashactive tracks whether this screen
 * is resumed, and destroying the screen stops radar info.
 */
package com.elledor.tb24.activities;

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

import com.elledor.tb24.DataManager;
import com.elledor.tb24.R;
import com.elledor.tb24.TaxiApplication;

public class SplashActivity extends Activity implements View.OnClickListener,LocationListener{
	
	private static final String TAG = "Taxi-eng";
	/**
	 * These margins are percentages of the screen size, and each one is applied to both opposite
	 * sides.
	 */
	private final int topmarginpercent = 10;
	private final int leftmarginpercent = 5;	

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
	
	@Override
	/**
	 * Activity is created when app is launched
	 */
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "In SplashActivity onCreate() ");
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Black);
		setContentView(R.layout.splash);
		
		Display display = getWindowManager().getDefaultDisplay();
		int screenwidth = display.getWidth();
		int screenheight = display.getHeight();
		Log.d(TAG, "DisplayWidth: " +screenwidth);
		Log.d(TAG, "DisplayHeigth: "+screenheight);
		
		 RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				 	RelativeLayout.LayoutParams.WRAP_CONTENT,
				 	RelativeLayout.LayoutParams.WRAP_CONTENT
				 	);
		 
		 // The integer division runs first, so the hundreds are truncated before the percentage is
		 // applied: a height of 854 gives 854/100 = 8, times 10 = 80 rather than 85.
		 int topmargin = screenheight/100*topmarginpercent;
		 int bottommargin = topmargin;
		 int leftmargin = screenwidth/100*leftmarginpercent;
		 int rightmargin = leftmargin;
		 
		 int adjScreenWidth = screenwidth - leftmargin - rightmargin;
		 int adjScreenHeight = screenheight - topmargin - bottommargin;
		
		 // The drawable's minimum size serves as its natural size, and imgRatio keeps the aspect
		 // when one side is derived from the other.
		 Drawable d3 = getResources().getDrawable(R.drawable.logoicon);
		 int drawWidth = d3.getMinimumWidth();
		 int drawHeight = d3.getMinimumHeight();
		 double imgRatio = (double)drawWidth/(double)drawHeight;
				 
		Log.d(TAG, "AdjustedScreenWidth: " + adjScreenWidth);
		Log.d(TAG, "AdjustedScreenHeight: " + adjScreenHeight);
		Log.d(TAG, "AdjustedDrawWidth: " + drawWidth);
		Log.d(TAG, "AdjustedDrawHeight" + drawHeight);
			
		Log.d(TAG, "Topmargin: " + topmargin);
		Log.d(TAG, "Leftmargin: " + leftmargin);
		Log.d(TAG, "Rightmargin: " + rightmargin);
		
		
		double newDrawHeight=0.0;
		double newDrawWidth=0.0;
		int deltaX;
		int deltaY;
		boolean adjust = true;
		
		// A negative delta means the logo overflows the area inside the margins on that axis.
		deltaX = adjScreenWidth -  drawWidth; 
		deltaY = adjScreenHeight -  drawHeight;
		
		if(deltaX >= 0 &&  deltaY >= 0){
			//width and height are o.k -> no scaling is needed
			newDrawWidth = drawWidth;
			newDrawHeight = drawHeight;
			adjust = false;
			
		} else if(deltaX >= 0 && deltaY <0){
			//Only deltaY is negative. So scale 100% in respect to deltaY (height) 
			newDrawHeight = drawHeight + deltaY;
			newDrawWidth = newDrawHeight * imgRatio;
		} else if(deltaX < 0 && deltaY>=0) {
			//Only deltaX is negative. So scale 100% in respect to deltaX (width) 
			newDrawWidth = drawWidth + deltaX;
			newDrawHeight = newDrawWidth / imgRatio;
		} else if(deltaX<0 && deltaY<0){
			//Take into account the smaller (negative) value and scale 100%
			if(deltaX >= deltaY){
				newDrawHeight = drawHeight + deltaY;
				newDrawWidth = newDrawHeight * imgRatio;				
			} else {
				newDrawWidth = drawWidth + deltaX;
				newDrawHeight = newDrawWidth / imgRatio;
			}
		}
			
		 p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		 // CENTER_HORIZONTAL centres the logo, and the margins keep it away from the screen edges.
		 p.setMargins(leftmargin, topmargin, rightmargin, bottommargin);
		 RelativeLayout rl = (RelativeLayout)findViewById(R.id.relativeLayout1);
		 ImageView b1 = new ImageView(this);
		 
		 // Only a logo that must shrink is redrawn into a new filtered bitmap, and the casts
		 // truncate the computed size. A logo that fits is set as the view background and sized by
		 // WRAP_CONTENT.
		 if(adjust){
			 Bitmap bmp = BitmapFactory.decodeResource( getResources(),R.drawable.logoicon);
			 Bitmap resizedbitmap = Bitmap.createScaledBitmap(bmp,(int)newDrawWidth, (int)newDrawHeight, true);
			 b1.setImageBitmap(resizedbitmap);				 				
		 } else {
			 b1.setBackgroundDrawable(d3); 
		 }
		 
		 rl.addView(b1, p);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "In SplashActivity onStart() ");
		// The whole relativeLayout1 acts as the taxi button, and onClick tests for its id.
		RelativeLayout taxibutton = (RelativeLayout) findViewById(R.id.relativeLayout1);
		taxibutton.setOnClickListener(this);
		
		//Retrieve current GPS location 
		LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Zero minimum time and zero distance ask for every fix. onLocationChanged drops the
		// registration after the first fix, and onStart registers again on every start.
		lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.getCurrentLocation();
		
	}
	@Override
	public void onStop() {
		super.onStop();
		LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		lman.removeUpdates(this);
	}

	/**
	 * If activity is destroyed, radar updates are stopped
	 * Calls stopRadarInfo() in TaxiApplication
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "Splash onDestroy");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.stopRadarInfo();
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		int id = v.getId();
		
		// Taxibutton pressed
		if(id == R.id.relativeLayout1) {

			TaxiApplication myApplication = TaxiApplication.getInstance(this);
			
			// A null token sends the user to OverviewActivity; with a token, TaxiApplication
			// starts polling from this activity.
			if(DataManager.token == null)
			{
				Intent regIntent = new Intent(this, OverviewActivity.class);
				startActivity(regIntent);
			}
			else
			{
				myApplication.startPollingActivity(this);
			}


		}
	}
	/**
	 * Called by LocationManager
	 */
	public void onLocationChanged(Location location) {
		Log.d(TAG, "onLocationChanged");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		// One fix is enough: TaxiApplication refreshes its location, and then this listener is
		// removed until the next onStart.
		myApplication.getCurrentLocation();
		LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		lman.removeUpdates(this);
	}
	


	public void onProviderDisabled(String provider) {
		
	}

	public void onProviderEnabled(String provider) {
		
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	
}
