/*
 * Shows the start screen, which has three jobs. It draws a logo scaled to fit inside percentage
 * margins. It offers a tap target that leads either to first-time setup or straight to polling. It
 * makes a one-shot GPS request that prompts TaxiApplication to refresh its current location.
 * Location updates are requested in onStart and removed on the first fix or in onStop, whichever
 * comes first. While the screen is in front, the static TaxiApplication.splashactive flag is true,
 * and destroying the screen stops the radar info in TaxiApplication.
 */
package com.elledor.tb28.activities;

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

import com.elledor.tb28.DataManager;
import com.elledor.tb28.R;
import com.elledor.tb28.TaxiApplication;

public class SplashActivity extends Activity implements View.OnClickListener,LocationListener {

	private static final String TAG = "Taxi-eng";
	/**
	 * Margins in percent: the top and bottom margins are a share of the screen height, and the
	 * left and right margins a share of the width. They are used in onCreate.
	 */
	private final int topmarginpercent = 10;
	private final int leftmarginpercent = 5;
	
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG,"In SplashActivity onResume() ");	
	    TaxiApplication.handleTopActivityResumed(this);
	    // Set after handleTopActivityResumed and cleared after handleTopActivityPaused, so the
	    // flag is true exactly between this activity's resume and pause.
	    TaxiApplication.splashactive = true;
		Log.d(TAG,"splashactivity true ");	
	}
	
	@Override
	public void onPause(){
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
	    int screenwidth = display.getWidth();  // deprecated
	    int screenheight = display.getHeight();  // deprecated
	    
	    
	    
	    Log.d(TAG, "DisplayWidth: " + screenwidth);
	    Log.d(TAG, "DisplayHeigth: " + screenheight);
        
	    
	    
	    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    
	    // The division happens first: a height of 800 gives 8 * 10 = 80 pixels, and 854 also gives
	    // 80 because the remainder is dropped. A width of 480 gives a left margin of 4 * 5 = 20.
	    int topmargin = (screenheight/100) * topmarginpercent;

	    int bottommargin = topmargin;
	    int leftmargin = (screenwidth/100) *  leftmarginpercent;
	    int rightmargin = leftmargin;
	    // Space left for the logo inside the margins; for example, a 480 x 800 screen leaves 440 x
	    // 640.
	    int adjScreenWidth = screenwidth - leftmargin - rightmargin;
	    int adjScreenHeight = screenheight - topmargin - bottommargin;
	    Drawable d3 = this.getResources().getDrawable(R.drawable.logoicon);
	    
	    int drawWidth = d3.getMinimumWidth();
	    int drawHeight = d3.getMinimumHeight();
	    // Width-to-height ratio, used to keep the logo's proportions when one side is shrunk.
	    double imgRatio = (double) drawWidth/drawHeight;
	    
	    Log.d(TAG, "AdjustedScreenWidth: " + adjScreenWidth);
	    Log.d(TAG, "AdjustedScreenHeight: " + adjScreenHeight);
	    Log.d(TAG, "AdjustedDrawWidth: " + drawWidth);
	    Log.d(TAG, "AdjustedDrawHeight" + drawHeight);
	    Log.d(TAG, "Topmargin: " + topmargin);
	    Log.d(TAG, "Leftmargin: " + leftmargin);
	    Log.d(TAG, "Rightmargin: " + rightmargin);
	    
	    double newDrawHeight=0.0;
	    double newDrawWidth=0.0;
	    boolean adjust = true;
	    
	    // A negative delta means the logo overflows the free area by that many pixels in that
	    // direction. The four branches below cover every sign combination, so exactly one of them
	    // runs.
	    int deltaX = adjScreenWidth - drawWidth;
	    int deltaY = adjScreenHeight - drawHeight;
	    if( deltaX >= 0 && deltaY >= 0) {
	    	//Bild passt bei unserem Abstand in den Bildschirm
	    	adjust = false;
	    	newDrawWidth = drawWidth; 
	    	newDrawHeight = drawHeight;
	    	
	    } else if( deltaX >= 0 && deltaY < 0) {
	    	//Breitenanpassung nicht n??tig, H??he wird zu gro?? f??r unseren Abstand
	    	//Ermittle wie weit das Bild nach oben das area verl??sst
	    	newDrawHeight  = drawHeight + deltaY;
      	    // The width follows the shrunken height through the ratio, so the logo keeps its
      	    // shape.
      	    newDrawWidth  = newDrawHeight *imgRatio;
	    }
	    else if( deltaX < 0 && deltaY >= 0) {
	    	//Hoehenanpassung nicht n??tig, Breite wird zu gro?? fuer unseren Abstand
	    	//Ermittle wie weit das Bild nach oben das area verl??sst
	    	newDrawWidth  = drawWidth + deltaX;
      	    // Example: a 500 x 300 logo in a 440 x 640 area gives deltaX = -60, so the width
      	    // becomes 440 and the height 440 / 1.667 = 264.
      	    newDrawHeight  = newDrawWidth /imgRatio;
	    }
	    else if( deltaX < 0 && deltaY < 0) {
	    	//Breite/hoehe wird zu gro?? in jeder Hinsicht
	    	//Ermittle welche region nun am meisten ??berlappt
	    	if( deltaX >= deltaY) {
	    		//Die H??henanpassung wird die gr????ere sein
	        	newDrawHeight  = drawHeight + deltaY;
      	        // Both sides overflow, and the height by more pixels because deltaY is the more
      	        // negative. A 600 x 900 logo in 440 x 640 gives deltaX -160 and deltaY -260, so
      	        // the height becomes 640 and the width about 426.7.
      	        newDrawWidth  = newDrawHeight *imgRatio;
	    	}else {
	    		//Die Breitenanpassung wird die groessere sein
	    		newDrawWidth  = drawWidth + deltaX;
      	        // Here the width overflows by more pixels, so the width is cut to the free width
      	        // and the height follows through the ratio.
      	        newDrawHeight  = newDrawWidth /imgRatio;
	    	}
	    }
	    
		   
	    p.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    // The margins used in the size calculation are also set on the layout params, and the
	    // image is centred horizontally.
	    p.setMargins(leftmargin, topmargin, rightmargin,bottommargin);
	    
        RelativeLayout rl= (RelativeLayout)findViewById(R.id.relativeLayout1);


        // Create the dynamic ImageView
        ImageView  b1= new ImageView(this);
        // When resizing is needed, the resource is decoded into a bitmap and scaled; the (int)
        // casts drop fractions, so 426.7 becomes 426. When the logo already fits, the drawable is
        // set unchanged as the background.
        if( adjust ) {
    	    Bitmap bmp=BitmapFactory.decodeResource(getResources(), R.drawable.logoicon);
    	    Bitmap resizedbitmap=Bitmap.createScaledBitmap(bmp, (int)newDrawWidth, (int)newDrawHeight, true);
    	    b1.setImageBitmap(resizedbitmap);

        } else {
        	b1.setBackgroundDrawable(d3);
        }
        
        // Add ImageView to the Layout
        rl.addView(b1,p);
	}
	
	    	


	
    
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG,"In SplashActivity onStart() ");
        RelativeLayout taxibutton = (RelativeLayout)findViewById(R.id.relativeLayout1);
        taxibutton.setOnClickListener(this);
        LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Asks for GPS updates with zero minimum time and distance. onLocationChanged removes them
        // after the first fix, and onStop removes them if no fix arrived.
        lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,0.0f,this);
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        myApplication.getCurrentLocation();  //Hole die letzte ermittelte Position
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
		Log.d(TAG,"Splash onDestroy");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		// Runs on every destroy, which on Android also includes a recreation after a configuration
		// change.
		myApplication.stopRadarInfo();

	}

    
    @Override
    public void onClick(View v) {   
	    // Only relativeLayout1 is registered as a click target, in onStart, so this is the only
	    // case.
	    switch(v.getId()) {
	    case R.id.relativeLayout1:
	    	TaxiApplication myApplication = TaxiApplication.getInstance(this);
			// A null token sends the user to OverviewActivity; otherwise polling starts directly
			// through TaxiApplication.
			if( DataManager.token == null) {
		    	//Kein Token -> ein neuer Benutzer
		    	startActivity(new Intent(this, OverviewActivity.class));
		    	
		    } else {
		    	//es exisitert bereits ein Token
		    	myApplication.startPollingActivity(this);
		    	
		    }

		    break;
		}

		
    	
    }

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG,"onLocationChanged");
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
        // A fix only makes TaxiApplication read the current location again; the Location passed in
        // is not used, and updates stop after this first call.
        myApplication.getCurrentLocation();
		LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		lman.removeUpdates(this);
		
	}

	/**
	 * The remaining LocationListener callbacks are required by the interface and do nothing.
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
