/*
 * Shows the logo scaled to fit inside percentage margins and waits for a tap on the layout. While
 * started, it listens for a single GPS fix and asks TaxiApplication for the current location both
 * at start and when the fix arrives, then stops listening. A tap opens OverviewActivity when
 * DataManager.token is null and otherwise lets the application start polling. Resume and pause
 * keep TaxiApplication.splashactive in step with visibility, and destroying the screen stops radar
 * info.
 */
package com.elledor.tb53.activities;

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

import com.elledor.tb53.DataManager;
import com.elledor.tb53.R;
import com.elledor.tb53.TaxiApplication;

@SuppressWarnings("deprecation")
public class SplashActivity extends Activity implements View.OnClickListener, 
 LocationListener { 
 
	private static final String TAG = "Taxi-eng";
	/**
	 * Margin fractions used in onCreate: 10 of every 100 pixels of height at top and bottom, 5 of
	 * every 100 pixels of width at left and right.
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
		
		Display display = getWindowManager().getDefaultDisplay();
		
		int screenwidth = display.getWidth();
		int screenheight = display.getHeight();

		Log.d(TAG, "DisplayWidth: " + screenwidth);
		Log.d(TAG, "DisplayHeigth: " + screenheight);
		
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

		// The integer division comes first, so the margin is truncated to whole hundreds before
		// scaling: an 854-pixel-high screen gives 854/100 = 8, times 10 = 80, not 85.
		int topmargin = screenheight / 100 * topmarginpercent;
		int bottommargin = topmargin;
		int leftmargin = screenwidth / 100 * leftmarginpercent;
		int rightmargin = leftmargin;
		int adjScreenWidth = screenwidth - leftmargin - rightmargin;
		int adjScreenHeight = screenheight - topmargin - bottommargin;
		
		Drawable d3 = getResources().getDrawable(R.drawable.logoicon);
		int drawWidth = d3.getMinimumWidth();
		int drawHeight= d3.getMinimumHeight();
		
		// Width over height, used to keep the aspect when one side is fitted; the cast before
		// dividing avoids integer division.
		double imgRatio = (double) drawWidth/drawHeight;
		 
		Log.d(TAG, "AdjustedScreenWidth: " + adjScreenWidth);
		Log.d(TAG, "AdjustedScreenHeight: " + adjScreenHeight);
		Log.d(TAG, "AdjustedDrawWidth: " + drawWidth);
		Log.d(TAG, "AdjustedDrawHeight" + drawHeight);
		
		Log.d(TAG, "Topmargin: " + topmargin);
		Log.d(TAG, "Leftmargin: " + leftmargin);
		Log.d(TAG, "Rightmargin: " + rightmargin);
		
		double newDrawHeight = 0;
		double newDrawWidth = 0;
		
		// A negative delta is the number of pixels by which the logo overflows the area inside the
		// margins on that axis.
		int deltaX = adjScreenWidth-drawWidth;
		int deltaY = adjScreenHeight-drawHeight;
		
		boolean adjust = true;
			
		//clause 1
		if(deltaX >=0 && deltaY >= 0){
			// do nothing - draw the icon on original size
			newDrawWidth = drawWidth;
			newDrawHeight = drawHeight;
			adjust = false;
		}
		//clause 2
		else if(deltaX >= 0 && deltaY < 0){
			// Too tall only: the new height equals adjScreenHeight exactly, and the width follows
			// from the ratio.
			newDrawHeight = drawHeight + deltaY;			
			newDrawWidth = newDrawHeight * imgRatio;			
		}
		//clause 3
		else if(deltaX < 0 && deltaY >= 0){
			// Too wide only: a 600x300 logo in a 440x640 area gives deltaX -160, so width 440 and
			// height 440/2 = 220.
			newDrawWidth = drawWidth + deltaX;			
			newDrawHeight = newDrawWidth / imgRatio;		
		}
		//clause 4
		else if(deltaX < 0 && deltaY < 0){
			//adjust height
			if (deltaX >= deltaY){
				newDrawHeight = drawHeight + deltaY; 
				newDrawWidth = newDrawHeight * imgRatio;	
			} else {
				newDrawWidth = drawWidth + deltaX;  
				newDrawHeight = newDrawWidth / imgRatio;  
			}
			
		}
		
 		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
     	p.setMargins(leftmargin, topmargin, rightmargin, bottommargin);

		RelativeLayout rl = (RelativeLayout)findViewById(R.id.relativeLayout1);
		ImageView b1 = new ImageView(this);

		// A scaled copy is decoded from the resource with filtering, with sizes truncated to whole
		// pixels. When the logo already fits, the drawable is set as background at its native
		// size.
		if(adjust){
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),R.drawable.logoicon);
			Bitmap resizedbitmap = Bitmap.createScaledBitmap(bmp, (int) newDrawWidth, (int) newDrawHeight, true);
			b1.setImageBitmap(resizedbitmap);
		} else {
			b1.setBackgroundDrawable(d3);			
		}
		rl.addView(b1, p);		
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		Log.d(TAG, "In SplashActivity onStart() ");
		RelativeLayout taxibutton = (RelativeLayout)findViewById(R.id.relativeLayout1);
		taxibutton.setOnClickListener(this);

	    LocationManager lman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    // Requests GPS updates with zero minimum time and distance, so the first available fix
	    // calls onLocationChanged.
	    lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
				
		final TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.getCurrentLocation();		
				
	}

	@Override
	public void onStop(){
		super.onStop();
		LocationManager lman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// Removes updates once the screen is no longer visible, so no fix reaches a stopped
		// activity.
		lman.removeUpdates(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Splash onDestroy");
		final TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.stopRadarInfo();		
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.relativeLayout1) {
			
		    final TaxiApplication myApplication = TaxiApplication.getInstance(this);
			
			// Without a token the user goes to OverviewActivity; with one, the application chooses
			// the polling screen to start.
			if(DataManager.token == null)
				startActivity(new Intent(this,OverviewActivity.class));
			else
				myApplication.startPollingActivity(this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d("Taxi-eng", "onLocationChanged");
		
		// GPS-Position abfragen, danach keine weiteren Updates
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.getCurrentLocation();	
		
	    LocationManager lman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    // Unregisters after the first fix, so only one location is taken per start.
	    lman.removeUpdates(this);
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
