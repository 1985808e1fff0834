/*
 * Shows a launch screen with the logo centred inside percentage margins, shrinking the logo only
 * when it would overflow the remaining area. While started, it listens for GPS fixes. On the first
 * fix it asks the application to refresh its current location and then stops listening. Tapping
 * the layout opens the overview screen when no token is stored, and the polling activity
 * otherwise. The activity's visibility is mirrored in TaxiApplication.splashactive between resume
 * and pause.
 */
package com.elledor.tb34.activities;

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

import com.elledor.tb34.DataManager;
import com.elledor.tb34.R;
import com.elledor.tb34.TaxiApplication;

public class SplashActivity extends Activity implements View.OnClickListener, LocationListener
{

	private static final String TAG = "Taxi-eng";
	/**
	 * Margins as percentages of screen height (top and bottom) and width (left and right).
	 */
	private final int  topmarginpercent=10;
	private final int  leftmarginpercent=5;


	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG, "In SplashActivity onResume() ");
		TaxiApplication.handleTopActivityResumed(this);
		TaxiApplication.splashactive=true;
		Log.d(TAG, "splashactivity true ");

	}


	@Override
	public void onPause()
	{
		super.onPause();
		Log.d(TAG, "In SplashActivity onPause() ");
		TaxiApplication.handleTopActivityPaused(this);
		TaxiApplication.splashactive=false;
		Log.d(TAG, "splashactivity false ");
	}


	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		Log.d(TAG, "In SplashActivity onCreate() ");
        super.onCreate(savedInstanceState);
        this.setTheme(android.R.style.Theme_Black);
        setContentView(R.layout.splash);

        Display display = getWindowManager().getDefaultDisplay();
        int screenwidth = display.getWidth();
        int screenheight= display.getHeight();
        Log.d(TAG, "DisplayWidth: "+screenwidth);
        Log.d(TAG, "DisplayHeigth: "+screenheight);
        
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Integer division runs before the multiply, so the margin drops the remainder: a height
        // of 854 gives (854/100)*10 = 80, not 85. A width of 480 gives a left margin of 20.
        int topmargin=((screenheight/100) * topmarginpercent);
        int bottommargin=topmargin;
        int leftmargin=((screenwidth/100) * leftmarginpercent);
        int rightmargin=leftmargin;

        // Area left for the logo; for 480x800 this is 440 wide and 640 high.
        int adjScreenWidth=screenwidth-leftmargin-rightmargin;
        int adjScreenHeight=screenheight-topmargin-bottommargin;

        Drawable logoDrawable=getResources().getDrawable(R.drawable.logoicon);
        int drawWidth=logoDrawable.getMinimumWidth();
        int drawHeight=logoDrawable.getMinimumHeight();
        // Width-to-height ratio used to keep the aspect when one side is forced to fit; a 600x400
        // logo gives 1.5.
        double imgRatio= ((double)drawWidth/drawHeight);


        Log.d(TAG, "AdjustedScreenWidth: "+adjScreenWidth);
        Log.d(TAG, "AdjustedScreenHeight: "+adjScreenHeight);
        Log.d(TAG, "AdjustedDrawWidth: "+drawWidth);
        Log.d(TAG, "AdjustedDrawHeight"+drawHeight);
        Log.d(TAG, "Topmargin: "+topmargin);
        Log.d(TAG, "Leftmargin: "+leftmargin);
        Log.d(TAG, "Rightmargin: "+rightmargin);

        double  newDrawHeight=0.0;
        double  newDrawWidth=0.0;

        // Negative deltas are how far the logo overflows on that axis.
        int deltaX=adjScreenWidth-drawWidth;
        int deltaY=adjScreenHeight-drawHeight;
        boolean adjust =true;
		
        if(deltaX>=0 && deltaY>=0)
        {
        //image is completely visible no resize needed
        	newDrawWidth=drawWidth;
        	newDrawHeight=drawHeight;
        	adjust=false;
        }
        else if(deltaX>=0 && deltaY <0)
        {
		//X direction fits but not Y direction
        	newDrawHeight=drawHeight + deltaY;
            // Height is cut by the overflow, and the width follows the ratio, so it shrinks as
            // well and still fits.
            newDrawWidth=newDrawHeight*imgRatio;
        }
        else if(deltaX<0 && deltaY >=0)
        {
		//Y direction fits but not X direction
        	newDrawWidth=drawWidth + deltaX;
        	// Example: a 600x400 logo in 440x640 gives deltaX -160 and deltaY 240, so the width
        	// becomes 440 and the height 440/1.5 = 293.3, cast to 293 below.
        	newDrawHeight=newDrawWidth/imgRatio;
	    }
        else if(deltaX<0 && deltaY <0)
        {
		//X and Y direction exceed the available space. Adjust the dimension with the greater overlap
        	if(deltaX >=deltaY)
        	{
	    	//Y direction is more heavier overlapping
        		newDrawHeight=drawHeight + deltaY;
            	newDrawWidth=newDrawHeight*imgRatio;
        	}
        	else
        	{
	    	//X direction is more heavier overlapping
        		newDrawWidth=drawWidth + deltaX;
            	newDrawHeight=newDrawWidth/imgRatio;
        	}
        }
        
        
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.setMargins(leftmargin, topmargin, rightmargin, bottommargin);
        RelativeLayout rl= (RelativeLayout)findViewById(R.id.relativeLayout1);

        ImageView logoView=new ImageView(this);
        // An unscaled logo uses the drawable directly as the background. Otherwise the resource is
        // decoded and scaled with filtering to the truncated integer size.
        if(adjust!=true)
        {
        	logoView.setBackgroundDrawable(logoDrawable);
        }
        else
        {
        	Bitmap bmp = BitmapFactory.decodeResource(getResources(),R.drawable.logoicon);       	  	
        	Bitmap resizedbitmap=Bitmap.createScaledBitmap(bmp, (int)newDrawWidth, (int)newDrawHeight, true);		
        	logoView.setImageBitmap(resizedbitmap);
        }
        rl.addView(logoView,layoutParams);
    }

	@Override
	public void onStart()
	{
		super.onStart();
		Log.d(TAG, "In SplashActivity onStart() ");
		RelativeLayout taxibutton=(RelativeLayout)findViewById(R.id.relativeLayout1);
		taxibutton.setOnClickListener(this);
		
		LocationManager lman=(LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		// Zero minimum time and distance request every GPS update; onLocationChanged removes the
		// listener after the first one.
		lman.requestLocationUpdates("gps", 0, 0, this);
	
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		// Asks for the current location immediately, without waiting for a GPS fix.
		myApplication.getCurrentLocation();
		
	}


	@Override
	public void onStop()
	{
		super.onStop();
		LocationManager lman=(LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		// Stop GPS updates whenever the screen is no longer visible; onStart registers them again.
		lman.removeUpdates(this);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Splash onDestroy");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		// The radar info is stopped only when this activity is destroyed, not on stop.
		myApplication.stopRadarInfo();
	}


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.relativeLayout1) {
			TaxiApplication myApplication = TaxiApplication.getInstance(this);
			// A null DataManager.token sends the user to the overview screen; any token goes
			// straight to polling.
			if (DataManager.token == null) {
				startActivity(new Intent(this, OverviewActivity.class));
			} else {
				myApplication.startPollingActivity(this);
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "onLocationChanged");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		myApplication.getCurrentLocation();
		
		LocationManager lman=(LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		// One fix is enough: the listener is removed after the application has been asked to
		// refresh its location.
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
