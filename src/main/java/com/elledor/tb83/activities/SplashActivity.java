package com.elledor.tb83.activities;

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

import com.elledor.tb83.DataManager;
import com.elledor.tb83.R;
import com.elledor.tb83.TaxiApplication;

/**
 * Start screen that scales the logo to fit inside percentage margins and asks for one GPS fix.
 */
public class SplashActivity extends Activity implements View.OnClickListener, LocationListener{
    private static final String TAG = "Taxi-eng";

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "In SplashActivity onResume() ");
		TaxiApplication.handleTopActivityResumed(this);
		// Set here and cleared in onPause, so the flag is true only while this screen is in the
		// foreground.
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
	
    // The distance from the top of the screen to where our layout will begin.
    private final int topmarginpercent = 10;
    // The distance from the left of the screen to where our layout will begin.
    private final int leftmarginpercent = 5;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "In SplashActivity onCreate() ");
		super.onCreate(savedInstanceState);

		setTheme(android.R.style.Theme_Black);
		setContentView(R.layout.splash);
		  // Get the width and height of the device screen
		  Display display = getWindowManager().getDefaultDisplay();
		  final int screenwidth=display.getWidth();
		  final int screenheight=display.getHeight();
	      Log.d(TAG, "DisplayWidth: " + screenwidth);
	      Log.d(TAG, "DisplayHeigth: " + screenheight);
		  
		  RelativeLayout.LayoutParams p=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		  
		  // Integer division runs before the multiply and drops the remainder: a height of 1285
		  // gives 12 * 10 = 120 pixels, the same as 1280.
		  final int topmargin  = (screenheight / 100) * topmarginpercent;
		  final int bottommargin  = topmargin;
		  final int leftmargin  = (screenwidth / 100) * leftmarginpercent;
		  final int rightmargin = leftmargin;
		  // Adjust the screen height and width downwards by the percentage of margins we've
		  // been passed to accommodate the margins.
		  final int adjScreenWidth=screenwidth-leftmargin-rightmargin;
		  final int adjScreenHeight=screenheight-topmargin-bottommargin;
		  // Get the real height and width of the original image
		  Drawable d3 = getResources().getDrawable(R.drawable.logoicon);
		  final int drawWidth = d3.getMinimumWidth();
		  final int drawHeight = d3.getMinimumHeight();
		  // Calculate the image ratio of the original image
		  final double imgRatio=(double)drawWidth/drawHeight;
	      Log.d(TAG, "AdjustedScreenWidth: " + adjScreenWidth);
	      Log.d(TAG, "AdjustedScreenHeight: " + adjScreenHeight);
	      Log.d(TAG, "AdjustedDrawWidth: " + drawWidth);
	      Log.d(TAG, "AdjustedDrawHeight" + drawHeight);
	      Log.d(TAG, "Topmargin: " + topmargin);
	      Log.d(TAG, "Leftmargin: " + leftmargin);
	      Log.d(TAG, "Rightmargin: " + rightmargin);
		  
		  // Check to see that the height of the image will fit the height constraints of the screen.
		  // If not, calculate the new adjusted image height and width and update our internal height
		  // and width values to match the new ones

		  double newDrawHeight=0;
		  double newDrawWidth=0;
		  boolean adjust = true;
		  
		  // Final bounds check
		  int deltaX = adjScreenWidth - drawWidth;
		  int deltaY = adjScreenHeight - drawHeight;
		  
		  // Case 1: No constraints broken
		  if((deltaX>=0)&&(deltaY>=0))
		  {
		    adjust=false;
		    newDrawHeight=drawHeight;
		    newDrawWidth=drawWidth;
		  }

		  // Case 2: Breaking the height constraint only
		  else if ((deltaX>=0)&&(deltaY<0))
		  {
		    // Height shrinks to exactly the space left, and width follows the ratio, so it shrinks
		    // too and stays within bounds.
		    newDrawHeight=drawHeight+deltaY;
		    newDrawWidth=newDrawHeight*imgRatio;
		  }

		  // Case 3: Breaking the width constraint only
		  else if ((deltaX<0)&&(deltaY>=0))
		  { 
		    // The same as the height case, with the axes swapped.
		    newDrawWidth=drawWidth+deltaX;
		    newDrawHeight=newDrawWidth/imgRatio;
		  }

		  // Case 4: Breaking both the height and width constraints
		  else if ((deltaX<0)&&(deltaY<0))
		  {
		    //We want to adjust by the one that's most off.
		    if (deltaX>=deltaY)
		    {
		      // The height adjustment is most off
		      newDrawHeight=drawHeight+deltaY;
		      newDrawWidth=newDrawHeight*imgRatio;
		    } else
		    {
		      // The width adjustment is most off
		      newDrawWidth=drawWidth+deltaX;
		      newDrawHeight=newDrawWidth/imgRatio;
		    }
		  }
		  
		  // Center the button in the relativelayout
		  p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		  p.setMargins(leftmargin, topmargin, rightmargin, bottommargin);
		  
		  RelativeLayout rl = (RelativeLayout)findViewById(R.id.relativeLayout1);
		  ImageView b1=new ImageView(this);
		  // Only a logo that does not fit is decoded and rescaled; one that fits is used as the
		  // background at its own size.
		  if(adjust)
		  {
			  // If the image needs to be adjusted create a new bitmap 
			  // resized at the new height and width and set it as the
			  // image source.
			  Bitmap bmp=BitmapFactory.decodeResource(getResources(),R.drawable.logoicon);
			  Bitmap resizedbitmap=Bitmap.createScaledBitmap(bmp,(int)newDrawWidth,(int)newDrawHeight,true);
		      b1.setImageBitmap(resizedbitmap);
		  } else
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

			LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// A time and distance of 0 ask for every fix. onLocationChanged removes the listener
			// after the first one, so each onStart yields one update.
			lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			
		// fill in location fields
			TaxiApplication myApplication = TaxiApplication.getInstance(this);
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

	
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.relativeLayout1:
				TaxiApplication myApplication = TaxiApplication.getInstance(this);
				// Without a token the overview screen opens; with one, the application takes over
				// through polling.
				if(DataManager.token==null){
					Intent overviewIntent = new Intent(this, OverviewActivity.class);
					startActivity(overviewIntent);					
				} else {
					myApplication.startPollingActivity(this);
				}
				break;

		}
	}

	public void onLocationChanged(Location location) {

		Log.d(TAG, "onLocationChanged");
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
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
