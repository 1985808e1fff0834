/*
 * Shows a splash logo scaled to fit the screen inside percentage margins. A tap opens the overview
 * screen when no token is stored, and otherwise starts polling through the application. While
 * started, the activity asks for GPS updates; the first fix triggers the application's location
 * refresh and stops further updates. Resume and pause set the shared splashactive flag and report
 * to the application, and destroying the activity stops the radar info.
 */
package com.elledor.tb93.activities;

import android.app.Activity;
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

import com.elledor.tb93.DataManager;
import com.elledor.tb93.R;
import com.elledor.tb93.TaxiApplication;

public class SplashActivity extends Activity implements View.OnClickListener, LocationListener {
	
	private final static String TAG="Taxi-eng";
	/**
	 * Percent of the screen height used for the top and bottom margins, and of the screen width
	 * used for the left and right margins.
	 */
	private final int topmarginpercent = 10;
	private final int leftmarginpercent = 5;
	
		
	@Override
	public void onResume ()
	{
		super.onResume ();
		Log.d(TAG,"In SplashActivity onResume() ");
		TaxiApplication.handleTopActivityResumed(this);
		TaxiApplication.splashactive = true;
		Log.d(TAG,"splashactivity true ");
	}
	
	
	@Override
	public void onPause ()
	{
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
		
		// find out screen size
	    Display display = getWindowManager().getDefaultDisplay(); 
	    int screenwidth = display.getWidth();
	    int screenheight = display.getHeight();
	    
	    Log.d(TAG,"DisplayWidth: " + screenwidth);
	    Log.d(TAG,"DisplayHeigth: " + screenheight);
				
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);		
		// Integer division runs first, so the margin comes from whole hundreds of pixels. A screen
		// 854 pixels high gives 854 / 100 = 8, times 10 = 80, not 85.
		int topmargin = screenheight / 100 * topmarginpercent;		
		int bottommargin = topmargin;
		int leftmargin = screenwidth / 100 * leftmarginpercent;			
		int rightmargin = leftmargin;
		
		int adjScreenWidth = screenwidth - leftmargin - rightmargin;
		int adjScreenHeight = screenheight - topmargin - bottommargin;		
		
		Drawable d3 = getResources().getDrawable(R.drawable.logoicon);		
		int drawWidth = d3.getMinimumWidth();
		int drawHeight = d3.getMinimumHeight();
		// The width-to-height ratio is kept whenever the logo has to be shrunk.
		double imgRatio = ((double) drawWidth) / drawHeight;		
		Log.d(TAG,"AdjustedScreenWidth: " + adjScreenWidth);
		Log.d(TAG,"AdjustedScreenHeight: " + adjScreenHeight);
		Log.d(TAG,"AdjustedDrawWidth: " + drawWidth);
		Log.d(TAG,"AdjustedDrawHeight" + drawHeight);
		
		Log.d(TAG,"Topmargin: " + topmargin);
		Log.d(TAG,"Leftmargin: " + leftmargin);
		Log.d(TAG,"Rightmargin: " + rightmargin);
	
		double newDrawHeight = 0.0;
		double newDrawWidth = 0.0;    	
		int deltaX = adjScreenWidth - drawWidth;
		int deltaY = adjScreenHeight - drawHeight;   
		boolean adjust = true;
				    	
		// Picks how to fit the logo. If it fits, it is shown unscaled. If only one axis overflows,
		// that axis shrinks to the available size and the other follows the ratio. Example: an
		// available area of 684x684 and a logo of 800x400 with ratio 2 give deltaX -116 and deltaY
		// 284, so the width becomes 684 and the height 342.
		if(deltaX >= 0 && deltaY >= 0)
		{
		   newDrawWidth = drawWidth;
		   newDrawHeight = drawHeight;
		   adjust = false;
		}

		else if(deltaX >= 0 && deltaY < 0)
		{
		   newDrawHeight = drawHeight + deltaY;
		   newDrawWidth = newDrawHeight * imgRatio;
		} 	    
		else if(deltaX < 0 && deltaY >= 0) 
		{    	
		   newDrawWidth = drawWidth + deltaX;     	
		   newDrawHeight = newDrawWidth / imgRatio;			    		
		}    
		else if(deltaX < 0 && deltaY < 0) 
		{      				     				     				     
		   // When both axes overflow, the axis with the larger overflow (the more negative delta)
		   // is fitted. For example, deltaX -50 and deltaY -200 fit the height by reducing it by
		   // 200, and the width follows the ratio.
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
					
		// The margins apply on all four sides, and the logo is centred horizontally inside
		// relativeLayout1.
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		p.setMargins(leftmargin,topmargin,rightmargin,bottommargin);
								
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayout1);		
		ImageView b1 = new ImageView(this);	    	
		// The bitmap is decoded and resized only when scaling is needed, and the double sizes are
		// truncated to whole pixels. Otherwise the drawable is set as the background at its
		// natural size.
		if(adjust)
		{	    	
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logoicon);	    	
	    	Bitmap resizedbitmap=Bitmap.createScaledBitmap(bmp, (int) newDrawWidth, (int) newDrawHeight, true);			
			b1.setImageBitmap(resizedbitmap);			
		}
		else b1.setBackgroundDrawable(d3);
		
		rl.addView(b1,p);
		
					
    		
	}

	@Override
	public void onStart ()
	{		
		super.onStart();
		Log.d(TAG,"In SplashActivity onStart() ");
		// The whole layout is the tap target. The listener is set again on every start.
		RelativeLayout taxibutton = (RelativeLayout) findViewById(R.id.relativeLayout1);
    	taxibutton.setOnClickListener(this);		
    	
    	LocationManager lman = (LocationManager)getSystemService( LOCATION_SERVICE);     
    	
    	// Minimum time and distance of 0 deliver every GPS update to onLocationChanged. The
    	// updates are removed either in onStop or after the first fix.
    	lman.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, (float) 0.0, this);    	
    	TaxiApplication myApplication = TaxiApplication.getInstance(this);
    	// The location refresh is asked for at once, without waiting for a GPS fix.
    	myApplication.getCurrentLocation();
	}
	
	@Override
	protected void onStop ()
	{
		super.onStop();
		LocationManager lman = (LocationManager)getSystemService( LOCATION_SERVICE);
		lman.removeUpdates(this);
	}
	
	@Override
	protected void onDestroy ()
	{
		super.onDestroy();
		Log.d(TAG,"Splash onDestroy");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.stopRadarInfo();
	}
	
	@Override
	public void onClick(View v) 
	{
		if(v.getId() == R.id.relativeLayout1)
		{
			
			
			TaxiApplication myApplication = TaxiApplication.getInstance(this);
			// Without a token the overview screen opens. With one, the application starts polling.
			if(DataManager.token == null) 
		    {
		    	Intent myIntent = new Intent(this, OverviewActivity.class);
		    	startActivity(myIntent);
		    	
		    }
		    else 
		   	myApplication.startPollingActivity(this);
			

			
			
			
		}
		
	}

	@Override
	public void onLocationChanged(Location location) 
	{
		Log.d(TAG,"onLocationChanged");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.getCurrentLocation();
    	LocationManager lman = (LocationManager)getSystemService( LOCATION_SERVICE);     
    	
    	// Updates are removed after the first fix, so each start triggers at most one refresh from
    	// GPS.
    	lman.removeUpdates(this);		
		
	}

	/**
	 * Provider and status changes are ignored.
	 */
	@Override
	public void onProviderDisabled(String provider) 
	{
		
		
	}

	@Override
	public void onProviderEnabled(String provider) 
	{
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
		
	}
	
	
}
