package com.elledor.tb15.activities;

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

import com.elledor.tb15.DataManager;
import com.elledor.tb15.R;
import com.elledor.tb15.TaxiApplication;

/**
 * Splashscreen Activity. Displays the Splashscreen for the application an waits for the
 * user to click on it.
 * Activity is left by starting either OverviewActivity or the PollingActivity.
 */
public class SplashActivity extends Activity implements View.OnClickListener,
LocationListener {

	private final static String TAG = "Taxi-eng";

	@Override
	public void onResume() {
		super.onResume();
		Log.d (TAG, "In SplashActivity onResume() ");
		TaxiApplication.handleTopActivityResumed(this);
		TaxiApplication.splashactive=true;
		Log.d(TAG,"splashactivity true ");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d (TAG, "In SplashActivity onPause() ");
		TaxiApplication.handleTopActivityPaused(this);
		TaxiApplication.splashactive=false;
		Log.d(TAG,"splashactivity false ");
	}

	/**
	 * Overridden method for Activity creation
	 */
	@Override
	public void onCreate (final Bundle savedInstanceState) {

		Log.d (TAG, "In SplashActivity onCreate() ");

		super.onCreate (savedInstanceState);
		setTheme(android.R.style.Theme_Black);
		
		setContentView (R.layout.splash);
		
		/*
		 * Retrieve the size of the display and draw adjusted 
		 * Splash screen icon
		 */
		Display display = this.getWindowManager().getDefaultDisplay(); 
		int screenwidth = display.getWidth(); 
		int screenheight = display.getHeight();
		Log.d(TAG,"DisplayWidth: "+screenwidth);
		Log.d(TAG,"DisplayHeigth: "+screenheight);

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams( 
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// calculate outside borders
		int topmargin = (screenheight/100)*topmarginpercent;
		// Division happens before the percent multiply, so margins move in whole hundredths of the
		// screen. A height of 854 gives 8*10 = 80, not 85. The bottom and right margins equal the
		// top and left ones.
		int bottommargin = topmargin;
		int leftmargin = (screenwidth/100)*leftmarginpercent;
		int rightmargin = leftmargin;

		// calculate adjusted screen size ( drawing area)
		int adjScreenWidth = screenwidth - leftmargin - rightmargin; 
		int adjScreenHeight = screenheight - topmargin - bottommargin;

		// calculate size difference to Icon and determine if adjustments are needed
		Drawable d3 = this.getResources().getDrawable(R.drawable.logoicon); 
		int drawWidth = d3.getMinimumWidth();  
		int drawHeight = d3.getMinimumHeight();		// compute scale factors
		// The cast applies to drawWidth before dividing, so the ratio keeps its fraction; a
		// 300x200 icon gives 1.5.
		double imgRatio = (double) drawWidth/drawHeight;
		Log.d(TAG,"AdjustedScreenWidth: "+adjScreenWidth);
		Log.d(TAG,"AdjustedScreenHeight: "+adjScreenHeight);
		Log.d(TAG,"AdjustedDrawWidth: "+drawWidth);
		Log.d(TAG,"AdjustedDrawHeight"+drawHeight);
		Log.d(TAG,"Topmargin: "+topmargin);	
		Log.d(TAG,"Leftmargin: "+leftmargin);	
		Log.d(TAG,"Rightmargin: "+rightmargin);
		double newDrawHeight= 0.0d;
		double newDrawWidth = 0.0d;
		// scale if screen minus margin does not fit the image anymore!!

		boolean adjust= true;	// true if scaling has to be done
		// A negative delta is the number of pixels by which the icon overflows the drawing area in
		// that dimension.
		int deltaX = adjScreenWidth - drawWidth;
		int deltaY = adjScreenHeight - drawHeight;
		
		if ((deltaX >=0) && (deltaY >=0)) {  // draw area bigger in both dimensions 
			newDrawWidth = drawWidth;
			newDrawHeight = drawHeight;
			adjust= false;
		}
		else if ((deltaX >=0) && (deltaY <0)) {  // width is ok, but height not..
			// drawHeight + deltaY equals adjScreenHeight, and the width follows the ratio to keep
			// proportions. A 300x200 icon in a 400x150 area becomes 225x150.
			newDrawHeight = drawHeight + deltaY;
			newDrawWidth = newDrawHeight * imgRatio;
		}
		else if ((deltaX <0) && (deltaY >=0)) {  // height is ok, but width not..
			newDrawWidth = drawWidth + deltaX;
			newDrawHeight = newDrawWidth / imgRatio ;
		}
		else if ((deltaX <0) && (deltaY <0)) {  // no dimension is ok..
			// This compares overflow in pixels, not as a ratio. With deltaX -10 and deltaY -50,
			// the icon is fitted to the height.
			if (deltaX >= deltaY) {// height overflows more
				newDrawHeight = drawHeight + deltaY;
				newDrawWidth = newDrawHeight * imgRatio;
			}
			else {	// width overflows more
				newDrawWidth = drawWidth + deltaX;
				newDrawHeight = newDrawWidth / imgRatio;
			}
		}

		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		p.setMargins(leftmargin, topmargin, rightmargin, bottommargin);

		RelativeLayout rl = (RelativeLayout)findViewById(R.id.relativeLayout1); 

		ImageView b1 = new ImageView(this); 
		if (adjust==true) { 
			// scale to fit with margins
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logoicon); 
			// The casts truncate, so 224.9 becomes 224. createScaledBitmap rejects a width or
			// height of 0 or less.
			Bitmap resizedbitmap = Bitmap.createScaledBitmap(bmp,(int)newDrawWidth,(int) newDrawHeight, true); 
			b1.setImageBitmap(resizedbitmap); 
		}
		else {  // no need to scale
			b1.setBackgroundDrawable(d3); 
		}
		rl.addView(b1, p); 
	}

	/**
	 * Overridden method for Activity INIT
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.d (TAG, "In SplashActivity onStart() ");

		// a click anywhere on the splash screen leaves it
		RelativeLayout taxibutton = (RelativeLayout) this.findViewById (R.id.relativeLayout1);
		taxibutton.setOnClickListener(this);

		//initialize GPS listener and request last seen position
		LocationManager lman = (LocationManager)this.getSystemService (Context.LOCATION_SERVICE);
		// A minTime and minDistance of 0 ask for every fix. onLocationChanged removes the listener
		// after the first one. onStart runs again whenever the activity comes back into view, so
		// each visit asks for one new fix.
		lman.requestLocationUpdates (LocationManager.GPS_PROVIDER, 0, 0, this);

		TaxiApplication myApplication;
		myApplication = TaxiApplication.getInstance(this);
		myApplication.getCurrentLocation();	
	}
	

	@Override
	public void onStop() {
		super.onStop();
		LocationManager lman = (LocationManager)this.getSystemService (Context.LOCATION_SERVICE);
		lman.removeUpdates (this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d (TAG, "Splash onDestroy");
		TaxiApplication myApplication;
		myApplication = TaxiApplication.getInstance(this);
		myApplication.stopRadarInfo();
	}

	/**
	 * Event Handler that starts by default an OverviewActivity or Polling Activity upon 
	 * SplashActivity termination
	 * 
	 * @param v Current view
	 */
	public void onClick(final View v) {
		if (v.getId() == R.id.relativeLayout1) {
			TaxiApplication myApplication;
			myApplication = TaxiApplication.getInstance(this);

			// A null token leads to the overview; any token continues with polling.
			if (DataManager.token == null) {
				// GO into startscreen==OVERVIEW
				final Intent intent = new Intent (this, OverviewActivity.class);
				startActivity (intent);
			}
			else {
				// Start PollingActivity
				myApplication.startPollingActivity(this);
			}  
		}
	}

	public void onLocationChanged(final Location location) {
		Log.d (TAG, "onLocationChanged");

		TaxiApplication myApplication;
		myApplication = TaxiApplication.getInstance(this);
		myApplication.getCurrentLocation();	

		LocationManager lman;
		lman = (LocationManager)this.getSystemService (Context.LOCATION_SERVICE);
		// Only the first fix is used. Removing the listener here stops GPS updates until the next
		// onStart.
		lman.removeUpdates (this);
	}

	public void onProviderDisabled(final String provider) {
	}

	public void onProviderEnabled(final String provider) {
	}

	public void onStatusChanged(final String provider, final int status, final Bundle extras) {
	}
	/**
	 * Margins are in percent of screen height and width. Field initializers run before onCreate,
	 * so declaring them last still gives onCreate their values.
	 */
	private final int topmarginpercent = 10; 
	private final int leftmarginpercent = 5;

}
