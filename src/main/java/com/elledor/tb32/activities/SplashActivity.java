/*
 * Splash screen that scales the logo to fit the screen inside percentage margins and keeps its
 * aspect ratio. While the screen is started it listens for GPS fixes and calls
 * TaxiApplication.getCurrentLocation at start and again on the first fix, after which updates are
 * removed. Tapping the layout opens OverviewActivity when DataManager.token is null, and otherwise
 * TaxiApplication.startPollingActivity. TaxiApplication.splashactive is true between onResume and
 * onPause, and stopRadarInfo is called on destroy.
 */
package com.elledor.tb32.activities;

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

import com.elledor.tb32.DataManager;
import com.elledor.tb32.R;
import com.elledor.tb32.TaxiApplication;

public class  SplashActivity extends Activity implements View.OnClickListener,LocationListener {

	private static final String TAG = "Taxi-eng";
	/**
	 * Margin on each side, as a percentage of screen height (top and bottom) or width (left and
	 * right).
	 */
	private final int topmarginpercent=10;
	private final int leftmarginpercent=5;
	
	
	 @Override
	    public void onResume() {
	        super.onResume();  // Always call the superclass method first
	        Log.d(TAG, "In SplashActivity onResume() ");
	        TaxiApplication.handleTopActivityResumed(this);
	        TaxiApplication.splashactive=true;
	        Log.d(TAG, "splashactivity true ");
	    }

	 @Override
		public void onPause() {
			super.onPause();
			Log.d(TAG, "In SplashActivity onPause() ");
			TaxiApplication.handleTopActivityPaused(this);
	        TaxiApplication.splashactive=false;
	        Log.d(TAG, "splashactivity false ");
		}
 
	 
	 @Override
		public void onCreate(Bundle savedInstanceState) {
		 
		 int screenheight,screenwidth,topmargin,leftmargin,rightmargin,bottommargin,drawWidth,drawHeight,adjScreenWidth,adjScreenHeight;
		 double imgRatio;
		 Log.d(TAG, "In SplashActivity onCreate() ");

		 	super.onCreate(savedInstanceState);
			setTheme(android.R.style.Theme_Black );

			setContentView(R.layout.splash);

			Display display = getWindowManager().getDefaultDisplay();
			
			screenwidth = display.getWidth();
			screenheight = display.getHeight() ;

			Log.d(TAG, "DisplayWidth: " + screenwidth);
			Log.d(TAG, "DisplayHeigth: " + screenheight );

			
			
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

			
			// The division truncates before the multiplication. For a height of 854: 854/100 = 8,
			// times 10 gives 80 instead of 85.4.
			topmargin = (screenheight / 100) * topmarginpercent;
			bottommargin=topmargin;
	        leftmargin = (screenwidth / 100) * leftmarginpercent;
	        rightmargin=leftmargin;	
	        // Drawable area left after margins. For a width of 480: 480/100 = 4, times 5 gives 20
	        // per side, leaving 440.
	        adjScreenWidth = screenwidth - leftmargin - rightmargin;
	        adjScreenHeight=screenheight - topmargin - bottommargin;

	               
	        Drawable d3 = getResources().getDrawable(R.drawable.logoicon);
	        // The minimum size of a bitmap drawable is its intrinsic size in pixels. The
	        // width/height ratio is used to keep proportions when one side is shrunk.
	        drawWidth= d3.getMinimumWidth();
	        drawHeight= d3.getMinimumHeight();
	        imgRatio=(double)drawWidth/drawHeight;
	        
	        
	        Log.d(TAG, "AdjustedScreenWidth: " + adjScreenWidth);
	        Log.d(TAG, "AdjustedScreenHeight: " + adjScreenHeight);
	        Log.d(TAG, "AdjustedDrawWidth: " + drawWidth);
	        Log.d(TAG, "AdjustedDrawHeight" +  drawHeight);
	        Log.d(TAG, "Topmargin: " + topmargin);
	        Log.d(TAG, "Leftmargin: " + leftmargin); 
	        Log.d(TAG, "Rightmargin: " + rightmargin); 
	       
	        
	        boolean adjust;
	        adjust = true;
	        double newDrawHeight = 0;
	        double newDrawWidth = 0;
	        int deltaX;
	        int deltaY;
	        // A negative delta is the number of pixels by which the logo overflows the adjusted
	        // area in that direction.
	        deltaX = adjScreenWidth - drawWidth;
	        deltaY = adjScreenHeight - drawHeight;

	        // The logo fits both ways, so the original drawable is used unscaled and adjust stays
	        // false.
	        if (deltaX >= 0 && deltaY >= 0){
	        	// no adjust required
	        	newDrawWidth = drawWidth;
	            newDrawHeight= drawHeight;
	            adjust = false;
	            
	        } else if (deltaX >= 0 && deltaY < 0) {
	        	// first deltaY
	        	newDrawHeight = drawHeight + deltaY;
	            // Only the height overflows, so the height is cut to the available height and the
	            // width follows from the ratio. The width only gets smaller, so it still fits.
	            newDrawWidth = newDrawHeight * imgRatio;
	        		        	
	        } else if (deltaX < 0 && deltaY >=0) {
	        	// first deltaX
	        	newDrawWidth = drawWidth + deltaX;
	            // Mirror case: the width is cut to the available width and the height is derived
	            // by dividing by the ratio.
	            newDrawHeight = newDrawWidth / imgRatio;
	        	
	        } else if (deltaX < 0 && deltaY <0) {
	        	// use the larger overflow
	            if (deltaX >= deltaY) {
	              newDrawHeight = drawHeight + deltaY;
	              newDrawWidth = newDrawHeight * imgRatio;
	            }else{
	              newDrawWidth = drawWidth + deltaX;
	              newDrawHeight = newDrawWidth / imgRatio;
	            }
	        }


			p.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        // The same margins as used for the fit calculation, with the view centred
	        // horizontally.
	        p.setMargins(leftmargin, topmargin, rightmargin, bottommargin);

		    RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayout1);		    
		    ImageView b1 = new ImageView(this);		    

		    if (adjust) {
		    	Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logoicon);
		        // Decodes the resource to a bitmap and makes a filtered copy at the computed size.
		        // Fractional pixels are truncated by the int casts.
		        Bitmap resizedbitmap=Bitmap.createScaledBitmap(bmp, (int)newDrawWidth, (int)newDrawHeight, true);
		        b1.setImageBitmap(resizedbitmap);		    	
		    } else {
				b1.setBackgroundDrawable(d3);
		    }

		    // The image view is added in code, and onCreate builds a fresh layout each time, so
		    // recreation does not stack duplicates.
		    rl.addView(b1, p);
	}
	
	@Override
	public void onStart() {
		
	super.onStart();
	Log.d(TAG, "In SplashActivity onStart() ");
			
	RelativeLayout taxibutton = (RelativeLayout) findViewById(R.id.relativeLayout1);
	// The whole relative layout acts as the tap target that onClick checks for.
	taxibutton.setOnClickListener(this);

	LocationManager lman;		
	lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	// With min time and distance of 0, every GPS fix is delivered. The updates are removed after
	// the first fix or in onStop, whichever comes first.
	lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

	TaxiApplication myApplication = TaxiApplication.getInstance(this);
	// Asked once right away, and again in onLocationChanged once GPS delivers a fix.
	myApplication.getCurrentLocation();
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		lman.removeUpdates(this);
	}

	@Override
    protected void onDestroy() {
		super.onDestroy();        	
		Log.d(TAG, "Splash onDestroy");
    	TaxiApplication myApplication = TaxiApplication.getInstance(this);
    	myApplication.stopRadarInfo();
	}

	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.relativeLayout1) {
			TaxiApplication myApplication = TaxiApplication.getInstance(this);
			// A null token sends the user to the overview screen; otherwise polling starts
			// directly.
			if (DataManager.token == null) {
				Intent overView = new Intent(this, OverviewActivity.class);
				startActivity(overView);
			} else {
		    myApplication.startPollingActivity(this);
			}
        }
	}
		
	
	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "onLocationChanged");		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
        // The Location argument itself is not used. The fix only triggers a fresh
        // getCurrentLocation, and removing updates makes this fire once per start.
        myApplication.getCurrentLocation();
        LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        lman.removeUpdates(this);
}

/**
 * Empty callbacks are required by the LocationListener interface; provider changes are ignored.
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
