/*
 * Shows a logo scaled to fit inside percentage margins of the screen and serves as the entry
 * screen: a tap anywhere on its layout opens either the overview or the polling screen, depending
 * on whether DataManager holds a token. While started it asks for a single GPS fix, which makes
 * TaxiApplication refresh its current location and then stops further updates. The static
 * TaxiApplication.splashactive flag mirrors whether this activity is resumed, and destroying it
 * stops the radar info in TaxiApplication.
 */
package com.elledor.tb44.activities;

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

import com.elledor.tb44.DataManager;
import com.elledor.tb44.R;
import com.elledor.tb44.TaxiApplication;

public class SplashActivity extends Activity implements View.OnClickListener, LocationListener { 

    private static final String TAG = "Taxi-eng";
    
	private final int topmarginpercent = 10;						//prozentualer Abstand von Bildschirm oben in % 
	private final int leftmarginpercent = 5;						//prozentualer Abstand von Bildschirm links in % 
	
    @Override
    public void onResume() {
    	super.onResume();
    	Log.d(TAG, "In SplashActivity onResume() ");
    	TaxiApplication.handleTopActivityResumed(this);
    	
    	// Set after handleTopActivityResumed and cleared in onPause, so the flag is true only
    	// between those two callbacks.
    	TaxiApplication.splashactive = true;
    	Log.d(TAG, "splashactivity true ");
    }
    
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "In SplashActivity onPause() ");
    	TaxiApplication.handleTopActivityPaused(this);
        
    	TaxiApplication.splashactive = false;
    	Log.d(TAG,"splashactivity false ");
    }
   
	/**
	 * Zeichnet benötigte Views
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "In SplashActivity onCreate() ");	
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Black);
        setContentView(R.layout.splash);
        
        Display display = getWindowManager().getDefaultDisplay(); 
        int screenwidth = display.getWidth();  					// verwendete Breite
        int screenheight = display.getHeight();					// verwendete Höhe
     
        Log.d(TAG, "DisplayWidth: " + screenwidth);  
		Log.d(TAG, "DisplayHeigth: " + screenheight); 
        
  		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Integer division runs first, so the percentage is taken of whole hundreds: a 480x800
        // screen gives topmargin (800/100)*10 = 80 and leftmargin (480/100)*5 = 20, not 24; the
        // same values are reused for the opposite sides.
        int topmargin = (screenheight/100)*topmarginpercent;	// Prozent der Höhe
        int bottommargin = topmargin;
        int leftmargin = (screenwidth/100)*leftmarginpercent;	// Prozent der Breite
        int rightmargin = leftmargin;

        // With those margins the logo on a 480x800 screen must fit into 440x640.
        int adjScreenWidth = screenwidth - leftmargin - rightmargin;  		//Abzüglich linker und rechter Margin
        int adjScreenHeight = screenheight - topmargin - bottommargin;		//Abzüglich oberer und unterer Margin

		Drawable d3 = getResources().getDrawable(R.drawable.logoicon);
		int drawWidth = d3.getMinimumWidth();  
		int drawHeight = d3.getMinimumHeight();
		// Width over height as a double, kept so one side can be derived from the other after
		// shrinking.
		double imgRatio = (double) drawWidth/drawHeight;
		boolean adjust = true;
		double newDrawHeight = 0;
		double newDrawWidth = 0;

		Log.d(TAG, "AdjustedScreenWidth: " + adjScreenWidth);  
		Log.d(TAG, "AdjustedScreenHeight: " + adjScreenHeight); 

		Log.d(TAG, "AdjustedDrawWidth: " + drawWidth);  
		Log.d(TAG, "AdjustedDrawHeight" + drawHeight);

		Log.d(TAG, "Topmargin: " + topmargin);
		Log.d(TAG, "Leftmargin: " + leftmargin);  
		Log.d(TAG, "Rightmargin: " + rightmargin);
  
        // A negative delta is the number of pixels by which the logo overhangs the available area
        // on that axis.
        int deltaX = adjScreenWidth - drawWidth; //Negativ, wenn Bild größer
        int deltaY = adjScreenHeight - drawHeight;

        if ( (deltaX >= 0) && (deltaY >= 0) ) {			//Bild beim Erzeugen passt ganz auf Bildschirm
        	newDrawWidth = drawWidth;
        	newDrawHeight = drawHeight;
        	adjust = false;
        }else if ( ( deltaX >= 0 ) && (deltaY < 0) ) {  //bildhöhe zu groß, fitten dann über Höhe
        	newDrawHeight = drawHeight + deltaY;		// Breite über den Ratio
			newDrawWidth = newDrawHeight * imgRatio;
        } else if ( (deltaX < 0) && (deltaY >= 0 ) ) { 	//bildbreite zu groß, fitten dann über Breite
        	newDrawWidth = drawWidth + deltaX;
        	newDrawHeight = newDrawWidth / imgRatio;
        	
        } else if ( (deltaX < 0) && (deltaY < 0 ) ) { 	//bildhöhe und breite zu groß, meisten Überstand
        	// With both deltas negative the smaller, more negative one decides: a 500x800 logo
        	// gives deltaX = -60 and deltaY = -160, so the height branch runs and the result is
        	// 400x640.
        	if ( deltaX >= deltaY ) 					//Überstand in Höhe größer -> über diesen machen
			{
	        	newDrawHeight = drawHeight + deltaY;	//über Höhe machen
				newDrawWidth = newDrawHeight * imgRatio;
			} else {									//Überstand Breite größer -> über diesen machen
	        	newDrawWidth = drawWidth + deltaX;
	        	newDrawHeight = newDrawWidth / imgRatio;
			}
        }      
        
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);	//Im rel layout centrieren
  	
        p.setMargins(leftmargin, topmargin, rightmargin, bottommargin); //Rand um layout

        RelativeLayout rl = (RelativeLayout)findViewById(R.id.relativeLayout1);
        ImageView b1 = new ImageView(this);
               
        // Only the shrunk case decodes and rescales the bitmap, truncating the double sizes to
        // int; a logo that already fits is shown unscaled as the view background.
        if (adjust) {									//Bild passt nicht auf Bildschirm
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logoicon);
            Bitmap resizedbitmap = Bitmap.createScaledBitmap(bmp, (int)newDrawWidth, (int)newDrawHeight, true);
        	b1.setImageBitmap(resizedbitmap);     
        } else {
            b1.setBackgroundDrawable(d3);		
        }
  
        rl.addView(b1, p);				//Bild mit Parametern p zum Layout hinzufügen
	}
    
    /**
     * Wird nach onCreate aufgerufen
     */
    @Override
    public void onStart() {
    	super.onStart();
		Log.d(TAG, "In SplashActivity onStart() ");
    	// The whole relative layout receives the click, so a tap anywhere on the logo area
    	// continues.
    	RelativeLayout taxibutton = (RelativeLayout)findViewById(R.id.relativeLayout1);
    	taxibutton.setOnClickListener(this);  
    	
        LocationManager lman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Minimum time and distance of 0 ask for every GPS update; onLocationChanged and onStop
        // remove the listener, so updates run at most until the first fix or until the activity
        // stops.
        lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

    	TaxiApplication myApplication = TaxiApplication.getInstance(this); 
    	// TaxiApplication is also asked for its current location right away, without waiting for a
    	// fix.
    	myApplication.getCurrentLocation();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	LocationManager lman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    	// Pairs with the registration in onStart, so the listener is not left attached once the
    	// activity is no longer visible.
    	lman.removeUpdates(this);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();

    	Log.d(TAG, "Splash onDestroy");

    	TaxiApplication myApplication = TaxiApplication.getInstance(this);
		// Stopping the radar info is tied to destruction, not to onStop, so it keeps running while
		// this activity is only hidden.
		myApplication.stopRadarInfo();
    }
  
	// Startet ohne Token die Übersicht, sonst das Polling
	public void onClick(View v) {
	
		if (v.getId() == R.id.relativeLayout1) {		
		  	TaxiApplication myApplication = TaxiApplication.getInstance(this);
		  	
		  	// With no token in DataManager the overview activity is opened directly; with one,
		  	// TaxiApplication starts the polling screen.
		  	if ( DataManager.token == null ) {
		  		  Intent activity = new Intent(this, OverviewActivity.class);
		  		  startActivity(activity);
		  	} else {   	
		  		myApplication.startPollingActivity(this);
		  	}
		}
	}
	
	
    /**
     * The fix itself is not read; it only triggers TaxiApplication.getCurrentLocation, after which
     * updates are removed, making this a one-shot request.
     */
    public void onLocationChanged(Location location) { 

    	Log.d(TAG, "onLocationChanged");
    	TaxiApplication myApplication = TaxiApplication.getInstance(this); 
    	myApplication.getCurrentLocation();

       	LocationManager lman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        lman.removeUpdates(this);

    }

    /**
     * Provider and status changes are ignored; only the first location matters here.
     */
    public void onProviderDisabled(String provider) {		
    }
    public void onProviderEnabled(String provider) {		
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
  
}
