/*
 * Shows a splash screen whose logo is scaled to fit inside percentage margins of the display.
 * Tapping it continues to OverviewActivity when DataManager.token is null, and otherwise to the
 * polling screen. While the activity is started it asks for GPS updates and also requests the
 * current location from the TaxiApplication singleton. The first GPS fix repeats that request and
 * unregisters the listener, and onStop unregisters it as well. Resume and pause report to
 * TaxiApplication and toggle its static splashactive flag, and onDestroy stops the radar info.
 */
package com.elledor.tb16.activities;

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

import com.elledor.tb16.DataManager;
import com.elledor.tb16.R;
import com.elledor.tb16.TaxiApplication;

public class SplashActivity extends Activity implements View.OnClickListener, LocationListener
{
	private static final String TAG = "Taxi-eng";

	/**
	 * Margins as a percentage of the screen size, applied on both opposite sides.
	 */
	private final int topmarginpercent = 10;
	private final int leftmarginpercent = 5;
	
	@Override
	public void onResume() 
	{
	    super.onResume();  // Always call the superclass method first

	    Log.d(TAG, "In SplashActivity onResume() ");
	    TaxiApplication.handleTopActivityResumed(this);
		// The flag is true only between onResume and onPause, so other code can check whether the
		// splash is in front.
		TaxiApplication.splashactive = true;
		Log.d(TAG, "splashactivity true ");
	}
	
	@Override 
	public void onPause() 
	{
	    super.onPause();  // Always call the superclass method first

	    Log.d(TAG, "In SplashActivity onPause() ");
	    TaxiApplication.handleTopActivityPaused(this);
		TaxiApplication.splashactive = false;
		Log.d(TAG, "splashactivity false ");
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	Log.d(TAG, "In SplashActivity onCreate() ");
    	
    	super.onCreate(savedInstanceState);
    	setTheme(android.R.style.Theme_Black);
        setContentView(R.layout.splash);
        
		Display display = getWindowManager().getDefaultDisplay(); 
		int screenwidth = display.getWidth();  		
		int screenheight = display.getHeight();
	
		Log.d(TAG, "DisplayWidth: " + screenwidth);
		Log.d(TAG, "DisplayHeigth: " + screenheight);

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The division happens before the multiplication, so the margin counts whole hundreds of
		// pixels: a height of 1280 gives 12 * 10 = 120, and a width of 720 gives 7 * 5 = 35.
		int topmargin = (screenheight /100) * topmarginpercent;				// 10%
		int bottommargin = topmargin;
		int leftmargin = (screenwidth /100) * leftmarginpercent;			// 5%
		int rightmargin = leftmargin;

		// Free area left after both margins, e.g. 720 - 35 - 35 = 650 wide.
		int adjScreenWidth = screenwidth - leftmargin - rightmargin;
		int adjScreenHeight = screenheight - topmargin - bottommargin;

		int drawWidth, drawHeight;
		Drawable d3 = getResources().getDrawable(R.drawable.logoicon);
		drawWidth = d3.getMinimumHeight();
		drawHeight = d3.getMinimumHeight();
		// Both operands are ints, so the quotient is truncated before it is widened to double.
		double imgRatio = drawWidth /drawHeight;

		Log.d(TAG, "AdjustedScreenWidth: " + adjScreenWidth);
		Log.d(TAG, "AdjustedScreenHeight: " + adjScreenHeight);

		Log.d(TAG, "AdjustedDrawWidth: " + drawWidth);
		Log.d(TAG, "AdjustedDrawHeight" + drawHeight);
		
		
		Log.d(TAG, "Topmargin: " + topmargin);
		Log.d(TAG, "Leftmargin: " + leftmargin);
		Log.d(TAG, "Rightmargin: " + rightmargin);
        
		double newDrawHeight = 0;
		double newDrawWidth = 0;
		// A negative delta is the number of pixels by which the logo overflows the free area in
		// that direction.
		int deltaX = adjScreenWidth - drawWidth;				// Freier X-Bild Raum
		int deltaY = adjScreenHeight - drawHeight;				// Freier Y-Bild Raum
		boolean adjust = true;
		// The logo fits, so the original drawable is used unscaled and no bitmap is decoded.
		if ( deltaX >= 0 && deltaY >= 0)						// xy frei alles passt so
		{
			newDrawWidth = drawWidth;
			newDrawHeight = drawHeight;
			adjust = false;
		}
		else if (deltaX >= 0 && deltaY < 0)				//  y ist zu klein, also anpassen
		{
            newDrawHeight = drawHeight+deltaY;
            newDrawWidth = newDrawHeight * imgRatio;
		}
    	else if (deltaX < 0 && deltaY >= 0)				//  x ist zu klein, also anpassen
    	{
    		newDrawWidth = drawWidth+deltaX;
            newDrawHeight = newDrawWidth / imgRatio;    		
    	}
    	else if (deltaX < 0 && deltaY < 0)					// x und y sind zu klein
    	{
    		// Both overflow, so follow the larger overflow (the more negative delta): deltaX -20
    		// and deltaY -100 take the height branch.
    		if (deltaX >= deltaY)							// und fahre den kleineren Wert
    		{
                newDrawHeight = drawHeight+deltaY;
                newDrawWidth = newDrawHeight * imgRatio;    			    			
    		}
    		else
    		{
        		newDrawWidth = drawWidth+deltaX;
                newDrawHeight = newDrawWidth / imgRatio;    			    			    			
    		}
    	}

		// Set parameters for mainImage RelativeLayout
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// The same margins frame the logo, which is also centred horizontally by the rule above.
		p.setMargins(leftmargin, topmargin, rightmargin, bottommargin);

		RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.relativeLayout1);

		ImageView b1 = new ImageView(this);
		if (adjust == true)
		{
			Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.logoicon);
	        // The casts truncate the computed double sizes toward zero.
	        Bitmap resizedbitmap = Bitmap.createScaledBitmap(bmp, (int) newDrawWidth, (int) newDrawHeight, true);
			b1.setImageBitmap(resizedbitmap);
		}
		else
		{
			b1.setBackgroundDrawable(d3);
		}
			// The logo goes into relativeLayout1, the same layout that onStart makes clickable.
			rl.addView(b1,p);


    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	Log.d(TAG, "In SplashActivity onStart() ");
		RelativeLayout taxibutton = (RelativeLayout) findViewById(R.id.relativeLayout1);
		taxibutton.setOnClickListener(this);

		LocationManager lman = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		// A minimum time and distance of 0 deliver every update; onLocationChanged removes the
		// listener after the first one.
		lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    	
    	TaxiApplication myApplication = TaxiApplication.getInstance(this); //singletone
		// Asks the application for a location right away, without waiting for a GPS fix.
		myApplication.getCurrentLocation();

    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
		LocationManager lman = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		// Pairs with the request in onStart so no updates arrive while the activity is stopped.
		lman.removeUpdates(this);
    }
    
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
    	Log.d(TAG, "Splash onDestroy" );
        TaxiApplication myApplication = TaxiApplication.getInstance(this); //singletone
        myApplication.stopRadarInfo(); 
    }    
    
	@Override
	public void onClick(View v) 
	{
		// No token leads to OverviewActivity; with a token the application starts the polling
		// activity.
		if (v.getId() == R.id.relativeLayout1) 
		{
	    	TaxiApplication myApplication = TaxiApplication.getInstance(this); //singletone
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
	
	@Override
	public void onLocationChanged(Location location) 
	{
		Log.d(TAG,"onLocationChanged");
    	TaxiApplication myApplication = TaxiApplication.getInstance(this); //singletone
		myApplication.getCurrentLocation();
		LocationManager lman = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		// One-shot: after the first fix, GPS updates are no longer needed here.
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
