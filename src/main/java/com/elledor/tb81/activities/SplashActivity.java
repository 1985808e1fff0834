/*
 * Start screen that shows the logo centred and shrunk to fit the screen minus percentage margins.
 * A tap on the layout moves on: to OverviewActivity when DataManager.token is null, otherwise into
 * TaxiApplication's polling flow. While started, it listens for GPS fixes; on the first fix it
 * asks TaxiApplication to refresh the current location and stops listening.
 * TaxiApplication.splashactive is true only between onResume and onPause, and the application's
 * radar info is stopped when this screen is destroyed.
 */
package com.elledor.tb81.activities;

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

import com.elledor.tb81.DataManager;
import com.elledor.tb81.R;
import com.elledor.tb81.TaxiApplication;

public class SplashActivity extends Activity implements View.OnClickListener , LocationListener {

	private static final String TAG = "Taxi-eng";
	
	/**
	 * Margins are whole percentages of the screen size: top and bottom come from the height, left
	 * and right from the width.
	 */
	private final int topmarginpercent = 10;
	private final int leftmarginpercent = 5;
		
	@Override	 
	public void onResume() {
		super.onResume();
		Log.d(TAG,"In SplashActivity onResume() ");
		TaxiApplication.handleTopActivityResumed(this);
		// Static flag shared with the application; it is true only while this screen is resumed
		// and is cleared again in onPause.
		TaxiApplication.splashactive = true;
		Log.d(TAG,"splashactivity true ");
	}

	@Override	
	public void onPause() {
		super.onPause();
		Log.d(TAG,"In SplashActivity onPause() ");
		TaxiApplication.handleTopActivityPaused(this);
		TaxiApplication.splashactive = false;
		Log.d(TAG,"splashactivity false ");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"In SplashActivity onCreate() ");
		super.onCreate(savedInstanceState);

		setTheme(android.R.style.Theme_Black);  
		setContentView(R.layout.splash);

		// Scale the logo so that it fits into the screen minus the margins
		Display display = getWindowManager().getDefaultDisplay(); 
		int screenwidth = display.getWidth();
		int screenheight = display.getHeight();
        Log.d(TAG, "DisplayWidth: " + screenwidth);
        Log.d(TAG, "DisplayHeigth: " + screenheight);
        
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// Integer division truncates before the multiplication. An 800x480 portrait screen gives
		// top = (800/100)*10 = 80 and left = (480/100)*5 = 20, and an 854 high screen still gives
		// 80.
		int topmargin  = (screenheight / 100) * topmarginpercent;
		int bottommargin = topmargin; 
		int leftmargin = (screenwidth / 100) * leftmarginpercent;
		int rightmargin = leftmargin;
		
		// Space left for the logo after both margins on each axis, e.g. 480-2*20 = 440 wide by
		// 800-2*80 = 640 high.
		int adjScreenWidth = screenwidth - leftmargin - rightmargin;
		int adjScreenHeight = screenheight - topmargin - bottommargin;
		
		Drawable d3 = getResources().getDrawable(R.drawable.logoicon);
		// Natural size of the logo drawable in pixels, the size it gets when no scaling is
		// applied.
		int drawWidth = d3.getMinimumWidth();
		int drawHeight = d3.getMinimumHeight();
		
		// Width-to-height ratio, used to keep the aspect when only one side is clamped.
		double imgRatio = (double)drawWidth / drawHeight;

		double newDrawHeight = 0.0;
		double newDrawWidth = 0.0;
		
		Log.d(TAG, "AdjustedScreenWidth: " + adjScreenWidth);
        Log.d(TAG, "AdjustedScreenHeight: " + adjScreenHeight);
        Log.d(TAG, "AdjustedDrawWidth: " + drawWidth);
        Log.d(TAG, "AdjustedDrawHeight" + drawHeight);
        Log.d(TAG, "Topmargin: " + topmargin);
        Log.d(TAG, "Leftmargin: " + leftmargin);
        Log.d(TAG, "Rightmargin: " + rightmargin);
		
		// Check DrawableWidth with screenwidth and Draweableheight with screenheight

	    int deltaX = adjScreenWidth-drawWidth;
	    int deltaY = adjScreenHeight-drawHeight;

	    boolean adjust = true;
	    
	    // Four cases, chosen by which sides overflow. A negative delta means that side is too
	    // large by that many pixels; the chosen side is shrunk to exactly the free space and the
	    // other side follows the ratio.
	    if (deltaX >=0 && deltaY >=0)
	    {	
	    	newDrawWidth = drawWidth;
	    	newDrawHeight = drawHeight;
	    	adjust = false;
	    }
        else if (deltaX >= 0 && deltaY < 0)
	    {
        	newDrawHeight = drawHeight + deltaY;
        	newDrawWidth = newDrawHeight * imgRatio ;
	    }
        else if (deltaX < 0 && deltaY >= 0)
	    {
        	// Only the width overflows. For example, a 600x300 logo in 440x640 gives deltaX =
        	// -160, so the width becomes 440 and the height 440/2.0 = 220.
        	newDrawWidth = drawWidth + deltaX;
        	newDrawHeight  = newDrawWidth / imgRatio;
	    }
        else if (deltaX < 0 && deltaY < 0)
	    {
        	// Both sides overflow, and the more negative delta marks the side that overflows more.
        	// That side is clamped; with deltaX = -100 and deltaY = -200 the height is clamped.
        	if (deltaX >= deltaY)
        	{
        		newDrawHeight = drawHeight + deltaY;
        		newDrawWidth = newDrawHeight * imgRatio;
        	}
        	else
        	{
        		newDrawWidth = drawWidth + deltaX;
        		newDrawHeight  = newDrawWidth / imgRatio;
        	}
	    }

	        
		// Centred horizontally with the margins around it; the vertical position follows the top
		// margin.
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		p.setMargins(leftmargin, topmargin ,rightmargin, bottommargin);

		RelativeLayout rl = (RelativeLayout)findViewById(R.id.relativeLayout1);
		ImageView b1 = new ImageView(this);
		
		// When scaling is needed, the resource is decoded to a bitmap and resized with filtering
		// to the computed size, truncated to whole pixels. Otherwise the drawable becomes the view
		// background at its natural size.
		if (adjust)
		{
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logoicon);
			Bitmap resizedbitmap = Bitmap.createScaledBitmap(bmp, (int)newDrawWidth, (int)newDrawHeight, true);
			b1.setImageBitmap(resizedbitmap);
		}
		else
		{
			b1.setBackgroundDrawable(d3);
		}
		
		rl.addView(b1,p);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "In SplashActivity onStart() ");

		RelativeLayout taxibutton = (RelativeLayout)findViewById(R.id.relativeLayout1);
		taxibutton.setOnClickListener(this);

		// gps anfordern
		LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Zero minimum time and zero minimum distance request every GPS fix. The listener is
		// removed again in onStop and in onLocationChanged.
		lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		// Asks the application for a location right away, without waiting for the first GPS fix.
		myApplication.getCurrentLocation();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "In SplashActivity onStop() ");
		LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		lman.removeUpdates(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG,"Splash onDestroy");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		// Called on destroy rather than on stop, so it happens only when this screen is finished,
		// not when another screen merely covers it.
		myApplication.stopRadarInfo();
	}
	
	@Override
	public void onClick(View v){
		if(v.getId()==R.id.relativeLayout1)
		{	
			TaxiApplication myApplication = TaxiApplication.getInstance(this);
			// A null token leads to the overview screen; any non-null token leads to the polling
			// flow.
			if (DataManager.token == null) {
				startActivity(new Intent(this, OverviewActivity.class));
			} else {
				myApplication.startPollingActivity(this);
			}
		}
	}
	
	/**
	 * One-shot listener. The passed fix itself is not read; it only triggers the application's own
	 * location lookup. The listener is then removed, so later fixes are ignored until the next
	 * onStart registers it again.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "onLocationChanged");
		
			TaxiApplication myApplication = TaxiApplication.getInstance(this);
			myApplication.getCurrentLocation();
			  
			LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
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
