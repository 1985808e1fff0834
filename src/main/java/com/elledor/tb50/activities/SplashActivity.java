/*
 * Shows a splash screen with a logo scaled to fit inside screen margins, and uses the whole layout
 * as a button: a tap opens OverviewActivity when DataManager.token is null, otherwise the
 * application's polling activity. While started, it asks for GPS updates; on the first fix it has
 * TaxiApplication read the current location and then stops listening. The static
 * TaxiApplication.splashactive flag is true only between onResume and onPause, and onDestroy stops
 * the application's radar info.
 */
package com.elledor.tb50.activities;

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

import com.elledor.tb50.DataManager;
import com.elledor.tb50.R;
import com.elledor.tb50.TaxiApplication;

public class SplashActivity extends Activity implements View.OnClickListener, LocationListener{	
	private static final String TAG = "Taxi-eng";

	/**
	 * Margins as percentages of screen height (top and bottom) and screen width (left and right).
	 */
	private final int topmarginpercent = 10;
	private final int leftmarginpercent = 5;

	public SplashActivity() {		
	}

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
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "In SplashActivity onCreate() ");
		super.onCreate(savedInstanceState);

		setTheme(android.R.style.Theme_Black);
		setContentView(R.layout.splash);

		// Get display dimensions
		Display display = getWindowManager().getDefaultDisplay(); 
		int screenwidth = display.getWidth();
		int screenheight = display.getHeight();

		Log.d(TAG,"DisplayWidth: " + screenwidth);
		Log.d(TAG,"DisplayHeigth: " + screenheight);

		/* Create our layout parameters: the desired image size and margins */
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT, 
        		RelativeLayout.LayoutParams.WRAP_CONTENT);       

		final int leftmargin;
		final int topmargin;
		final int rightmargin;
		final int bottommargin;

		// Calculate borders (percentage of screen size)
		topmargin = (screenheight / 100) * topmarginpercent;
		bottommargin = topmargin;
		leftmargin = (screenwidth / 100) * leftmarginpercent;
		rightmargin = leftmargin;

		// Integer division happens before the percentage is applied, so on a 480x854 screen the
		// top margin is (854/100)*10 = 80 and the left margin is (480/100)*5 = 20, leaving 440x694
		// for the logo.
		final int adjScreenWidth = screenwidth - leftmargin - rightmargin;
		final int adjScreenHeight = screenheight - topmargin - bottommargin;

		Drawable d3 = this.getResources().getDrawable(R.drawable.logoicon);

		int drawWidth = d3.getMinimumWidth();
		int drawHeight = d3.getMinimumHeight();

		// Width over height of the logo at its intrinsic size, used to keep its aspect when one
		// side is clamped.
		double imgRatio = (double) drawWidth/drawHeight;

		Log.d(TAG,"AdjustedScreenWidth: " + adjScreenWidth);
		Log.d(TAG,"AdjustedScreenHeight: " + adjScreenHeight);
		Log.d(TAG,"AdjustedDrawWidth: " + drawWidth);
		Log.d(TAG,"AdjustedDrawHeight" + drawHeight);
		Log.d(TAG,"Topmargin: " + topmargin);
		Log.d(TAG,"Leftmargin: " + leftmargin);
		Log.d(TAG,"Rightmargin: " + rightmargin);

		final double newDrawWidth;
		final double newDrawHeight;

		double scaledWidth,scaledHeight;		
		scaledWidth = 0;
		scaledHeight = 0;

		// Resize logo if necessary
		boolean adjust;
		adjust = true;

		int deltaX = adjScreenWidth - drawWidth;
		int deltaY = adjScreenHeight - drawHeight;

		// If the logo fits both ways, it keeps its size and adjust stays false. Otherwise the
		// overflowing side is set to the available length and the other side follows the ratio.
		// Example: a 500x300 logo in 440x694 gives deltaX -60, so width 440 and height
		// 440/(500/300) = 264.
		if (deltaX >= 0 && deltaY >= 0) {
			adjust = false;
			scaledWidth = drawWidth;
			scaledHeight = drawHeight;
		} else {
			if (deltaX >= 0 && deltaY < 0) {
				scaledHeight = drawHeight + deltaY;
				scaledWidth = scaledHeight * imgRatio;
			} else {
				if (deltaX < 0 && deltaY >= 0) {
					scaledWidth = drawWidth + deltaX;
					scaledHeight = scaledWidth / imgRatio;
				} else {
					if (deltaX < 0 && deltaY < 0) {
						// Both sides overflow, so the side with the larger overflow in pixels (the
						// more negative delta) is clamped. For a 500x900 logo in 440x694, deltaX
						// -60 >= deltaY -206, so height becomes 694 and width 694*500/900 = 385.6.
						if (deltaX >= deltaY) {							
							scaledHeight = drawHeight + deltaY;
							scaledWidth = scaledHeight * imgRatio;												
						} else {							
							scaledWidth = drawWidth + deltaX;
							scaledHeight = scaledWidth / imgRatio;						
						}
					}					
				}							
			}				
		}

		newDrawHeight = scaledHeight;
		newDrawWidth = scaledWidth;

		// Apply margins
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);		
		p.setMargins(leftmargin, topmargin, rightmargin, bottommargin);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayout1);
		ImageView b1 = new ImageView(this);	

		// A resized copy is decoded and shown as the image only when scaling was needed; the int
		// casts truncate, e.g. 385.6 becomes 385. Otherwise the original drawable is set as the
		// background at its own size under WRAP_CONTENT.
		if (adjust) {					

			Bitmap bmp=BitmapFactory.decodeResource(getResources(), R.drawable.logoicon); 
			Bitmap resizedbitmap=Bitmap.createScaledBitmap(bmp, 
					(int) newDrawWidth, (int) newDrawHeight, true); 
			b1.setImageBitmap(resizedbitmap);			

		} else {		
			b1.setBackgroundDrawable( d3 );
		}

		rl.addView(b1,p);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "In SplashActivity onStart() ");

		RelativeLayout taxibutton = (RelativeLayout)findViewById(R.id.relativeLayout1);
		taxibutton.setOnClickListener(this);

		LocationManager lman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// A minimum time and distance of 0 ask for every GPS fix. onLocationChanged removes the
		// listener after the first fix, and onStop removes it in case none arrived.
		lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.getCurrentLocation();			
	}

	@Override
	public void onStop() {
		super.onStop();
		LocationManager lman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		lman.removeUpdates(this);
	}

	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Splash onDestroy");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);		
		myApplication.stopRadarInfo();		
	}


	//Listener Interface
	public void onClick(View v) {
		if (v.getId() == R.id.relativeLayout1){
			TaxiApplication myApplication = TaxiApplication.getInstance(this);

			// A null token sends the user to OverviewActivity; any token hands over to
			// TaxiApplication to start the polling screen.
			if (DataManager.token == null) {
				startActivity(new Intent(this, OverviewActivity.class));
			} else {
				myApplication.startPollingActivity(this);
			}
		}		
	}

	//Listener Interface LocationListener
	public void onLocationChanged(Location location) {
		Log.d(TAG, "onLocationChanged");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.getCurrentLocation();
		LocationManager lman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		lman.removeUpdates(this);	
	}
	public void onProviderDisabled(String provider) {
	}
	public void onProviderEnabled(String provider) {
	}
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}	
}
