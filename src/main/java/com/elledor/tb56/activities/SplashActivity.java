/*
 * Shows the logo centred inside a margin frame, shrinking it when it would not fit, and serves as
 * the entry screen. A tap goes to the overview when no token is stored and into polling otherwise.
 * While started it listens for one GPS fix and then asks the application to refresh its current
 * location; onDestroy stops the radar info. Resume and pause keep TaxiApplication.splashactive and
 * the top-activity tracking in step with visibility.
 */
package com.elledor.tb56.activities;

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

import com.elledor.tb56.DataManager;
import com.elledor.tb56.R;
import com.elledor.tb56.TaxiApplication;

public class SplashActivity extends Activity implements View.OnClickListener, LocationListener {
	
    private static final String TAG = "Taxi-eng";
    /**
     * Margins as a percent of screen height (top and bottom) and of screen width (left and right).
     */
    private final int topmarginpercent=10;
    private final int leftmarginpercent=5;

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG,"In SplashActivity onResume() ");
        TaxiApplication.handleTopActivityResumed(this);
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
    
        Display display = getWindowManager().getDefaultDisplay(); 
        int screenwidth	= display.getWidth();
        int screenheight= display.getHeight();

        Log.d(TAG,"DisplayWidth: "+screenwidth);
        Log.d(TAG,"DisplayHeigth: "+screenheight);
        
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        
        // Integer division runs first, so margins round down to whole hundredths: an 800x480
        // screen gives top 80 and left 20, leaving 440x640 for the logo.
        int topmargin = (screenheight/100)*topmarginpercent; 
        int bottommargin=topmargin;
        int leftmargin = (screenwidth/100)*leftmarginpercent;
        int rightmargin=leftmargin;
        int adjScreenWidth=screenwidth-leftmargin-rightmargin;
        int adjScreenHeight=screenheight-topmargin-bottommargin;
        Drawable d3 = getResources().getDrawable(R.drawable.logoicon);
        int drawWidth = d3.getMinimumWidth();
        int drawHeight = d3.getMinimumHeight();
        // Width-to-height ratio, used to keep the aspect ratio when one side is shrunk to fit.
        double imgRatio = (double) drawWidth/drawHeight;
        
        Log.d(TAG,"AdjustedScreenWidth: "+adjScreenWidth);
        Log.d(TAG,"AdjustedScreenHeight: "+adjScreenHeight);
        Log.d(TAG,"AdjustedDrawWidth: "+drawWidth);
        Log.d(TAG,"AdjustedDrawHeight"+drawHeight);
        Log.d(TAG,"Topmargin: "+topmargin);
        Log.d(TAG,"Leftmargin: "+leftmargin);
        Log.d(TAG,"Rightmargin: "+rightmargin);
       
        double newDrawHeight= 0, newDrawWidth = 0;
        int deltaY,deltaX;
        boolean adjust=true;
        deltaX = adjScreenWidth-drawWidth;
        deltaY = adjScreenHeight-drawHeight;
        // Fits as is: keep the original size and skip bitmap scaling.
        if (deltaX >= 0 && deltaY >= 0) {
        	newDrawWidth=drawWidth;
        	newDrawHeight=drawHeight;
        	adjust=false;
        }
        else 
        	if (deltaX >= 0 && deltaY < 0) {
        		// Skalierung am deltaY
        		newDrawHeight=drawHeight+deltaY;
        		// Only the height overflows: the height shrinks by the overflow and the width
        		// follows the ratio.
        		newDrawWidth=newDrawHeight*imgRatio;
        	} else
        		if (deltaX < 0 && deltaY >= 0) {
            		// Skalierung am deltaX
        			newDrawWidth=drawWidth+deltaX;
        			// Example: a 500x300 logo in a 440x640 frame gives deltaX -60, so the width
        			// becomes 440 and the height 440/1.667 = 264.
        			newDrawHeight=newDrawWidth/imgRatio;
        		} else
        			if (deltaX < 0 && deltaY < 0) {
        			// Both sides overflow: the more negative delta is the tighter side, so deltaX
        			// -20 with deltaY -100 scales by height to drawHeight-100.
        			if (deltaX >= deltaY){
        				// Skalierung am deltaY
        				newDrawHeight=drawHeight+deltaY;
        				newDrawWidth=newDrawHeight*imgRatio;	
        			}
        			else {
        				// Skalierung am deltaX
            			newDrawWidth=drawWidth+deltaX;
            			newDrawHeight=newDrawWidth/imgRatio;       				
        			}
        		}

        
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        p.setMargins(leftmargin,topmargin,rightmargin, bottommargin);
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.relativeLayout1);
        ImageView b1 = new ImageView(this);
        if (adjust) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logoicon);
            // Sizes are truncated to int, and the bitmap is rescaled with filtering only when the
            // logo did not fit.
            Bitmap resizedbitmap = Bitmap.createScaledBitmap(bmp, (int)newDrawWidth, (int)newDrawHeight, true);
            b1.setImageBitmap(resizedbitmap);
        }
        else
        	b1.setBackgroundDrawable(d3);
               
        rl.addView(b1, p);
    }
	
	@Override
	public void onStart(){
		super.onStart();
		Log.d(TAG,"In SplashActivity onStart() ");
		RelativeLayout taxibutton = (RelativeLayout)findViewById(R.id.relativeLayout1);
		taxibutton.setOnClickListener(this);
		
		LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Minimum time and distance of 0, so any GPS fix triggers onLocationChanged; onStop
		// removes the listener again.
		lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		// Also asks the application for the location right away; a later GPS fix asks again.
		myApplication.getCurrentLocation();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		lman.removeUpdates(this);
	}
	
	protected void onDestroy() {
      super.onDestroy();
      Log.d(TAG, "Splash onDestroy");
      TaxiApplication myApplication = TaxiApplication.getInstance(this);
      
      myApplication.stopRadarInfo();        	 
	}

	public void onClick(View v) {
		if (v.getId()==R.id.relativeLayout1)
		{
			TaxiApplication myApplication = TaxiApplication.getInstance(this);
			// A null DataManager.token leads to OverviewActivity; any stored token starts polling
			// through the application.
			if (DataManager.token == null)
			{
				Intent overviewIntent = new Intent(this, OverviewActivity.class);
				startActivity(overviewIntent);
			}
			else
			{
				myApplication.startPollingActivity(this);
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "onLocationChanged");
	      TaxiApplication myApplication = TaxiApplication.getInstance(this);
	      myApplication.getCurrentLocation();
	      LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	      // Updates are removed after the first fix, so later fixes do not call getCurrentLocation
	      // again.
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
