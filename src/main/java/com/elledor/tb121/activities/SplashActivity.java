/*
 * Shows a splash screen with the logo fitted inside screen margins and starts a one-shot GPS
 * location request. It routes a tap on the layout to OverviewActivity when DataManager.token is
 * null, or to the application's polling activity otherwise. Location updates are requested in
 * onStart and removed after the first fix in onLocationChanged, or in onStop. The first fix also
 * asks TaxiApplication for the current location. onResume and onPause set
 * TaxiApplication.splashactive and report the top activity, and onDestroy stops the radar info.
 */
package com.elledor.tb121.activities;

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

import com.elledor.tb121.DataManager;
import com.elledor.tb121.R;
import com.elledor.tb121.TaxiApplication;

public class SplashActivity extends Activity implements View.OnClickListener, LocationListener
{
	private static final String TAG = "Taxi-eng";
	/**
	 * Top and bottom margin, each as a percentage of the screen height.
	 */
	private final int topmarginpercent = 10;
	/**
	 * Left and right margin, each as a percentage of the screen width.
	 */
	private final int leftmarginpercent = 5;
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
    public void onCreate(Bundle savedInstanceState)
    {   
    	Log.d(TAG,"In SplashActivity onCreate() ");        
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Black);
        setContentView(R.layout.splash);
       
       Display display = getWindowManager().getDefaultDisplay(); 
       int screenwidth = display.getWidth();
       int screenheight = display.getHeight();
       Log.d(TAG,"DisplayWidth: "+ screenwidth);
       Log.d(TAG,"DisplayHeigth: "+ screenheight);
       RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
       
      
       double newDrawWidth;       
       double newDrawHeight;
       // The division happens first and drops the remainder: a height of 800 gives 8*10 = 80, and
       // so does a height of 850.
       int topmargin = (screenheight/100)* topmarginpercent; 
       int bottommargin = topmargin; 
       // For a width of 480 this gives 4*5 = 20 per side, leaving adjScreenWidth = 480-20-20 =
       // 440.
       int leftmargin = (screenwidth/100)* leftmarginpercent;
       int rightmargin = leftmargin;
       int adjScreenWidth = screenwidth-leftmargin-rightmargin;
       int adjScreenHeight = (screenheight-topmargin-bottommargin);
       boolean adjust = true;
       Drawable d3 = getResources().getDrawable(R.drawable.logoicon); 
       int drawWidth = d3.getMinimumWidth();
       int drawHeight = d3.getMinimumHeight();
       // Width-to-height ratio, used to scale the second side after the first side is fitted.
       double imgRatio =(double) drawWidth/(double) drawHeight; 
       Log.d(TAG,"AdjustedScreenWidth: "+ adjScreenWidth);
       Log.d(TAG,"AdjustedScreenHeight: "+ adjScreenHeight);
       Log.d(TAG,"AdjustedDrawWidth: "+ drawWidth);
       Log.d(TAG,"AdjustedDrawHeight" + drawHeight);
       Log.d(TAG,"Topmargin: "+ topmargin);
       Log.d(TAG,"Leftmargin: "+ leftmargin);
       Log.d(TAG,"Rightmargin: "+ rightmargin);
       // A negative delta is the number of pixels by which the logo overflows the area inside the
       // margins on that axis.
       int deltaX = adjScreenWidth-drawWidth;
       int deltaY = adjScreenHeight-drawHeight;
       
       // The four branches cover every sign combination of deltaX and deltaY; only the first
       // leaves adjust false.
       if((deltaX>=0)&&(deltaY>=0)){ //no Adjusting necessary
    	   newDrawWidth = drawWidth;
           newDrawHeight = drawHeight; 
          adjust = false;
       }else if((deltaX>=0)&&(deltaY<0)){
    	   //Too tall: fit the height, keep the aspect ratio
    	   newDrawHeight = drawHeight+deltaY;
    	   // Example: a 400x1000 logo with adjScreenHeight 640 gives deltaY = -360, newDrawHeight
    	   // = 640 and newDrawWidth = 640*0.4 = 256.
    	   newDrawWidth = newDrawHeight * imgRatio;
       }else if((deltaX<0)&&(deltaY>=0)){
    	   //Too wide: fit the width, keep the aspect ratio
    	   newDrawWidth = drawWidth+deltaX;
    	   newDrawHeight =  newDrawWidth/imgRatio;
       }else if((deltaX<0)&&(deltaY<0)){
    	   //Too wide and too tall: fit the side that overflows more
    	   if(deltaX>=deltaY){
        	   newDrawHeight = drawHeight+deltaY;
        	   newDrawWidth = newDrawHeight * imgRatio;   
    		   
    	   }else{
        	   newDrawWidth = drawWidth+deltaX;
        	   newDrawHeight =  newDrawWidth/imgRatio;    
    		   
    	   }
    	   
       }else {
    	   newDrawWidth = 0.0;           
           newDrawHeight = 0.0;   
    	   
       }
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
       
       // The image is centred horizontally, and the margins are those used to compute the
       // available area.
       p.setMargins(leftmargin, topmargin, rightmargin, bottommargin);
       RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayout1);
       ImageView b1 = new ImageView(this);
       // Only an overflowing logo is decoded and rescaled. The double sizes are truncated by the
       // int casts, so 256.7 becomes 256.
       if(adjust){        	
	 	   Bitmap bmp = BitmapFactory.decodeResource(this.getResources(),R.drawable.logoicon);
	 	   Bitmap resizedbitmap = Bitmap.createScaledBitmap(bmp, (int)newDrawWidth, (int)newDrawHeight, true); 
	 	   b1.setImageBitmap(resizedbitmap); 
       }else{
           // A logo that already fits is shown as a background at its natural size.
           b1.setBackgroundDrawable(d3); 
       }
       
       
       rl.addView(b1, p);
    }

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG,"In SplashActivity onStart() ");
		RelativeLayout taxibutton = (RelativeLayout) this.findViewById(R.id.relativeLayout1);
		// The whole layout acts as the tap target and is handled in onClick.
		taxibutton.setOnClickListener(this);
		LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With minTime 0 and minDistance 0, fixes arrive as often as GPS delivers them. The
		// listener is removed at the first fix or in onStop.
		lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		// Asks for the location straight away as well, without waiting for a GPS fix.
		myApplication.getCurrentLocation();
		
	}

	@Override
	public void onStop() {
		super.onStop();
		LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Stops GPS updates while the screen is not visible. onStart registers them again.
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
		if(v.getId()==R.id.relativeLayout1){
			TaxiApplication myApplication = TaxiApplication.getInstance(this);
			// With no token the overview screen is opened; otherwise TaxiApplication starts
			// polling.
			if(DataManager.token ==null){				
		    Intent intentSC = new Intent(this, OverviewActivity.class);		    
            this.startActivity(intentSC);
			}else{			
			myApplication.startPollingActivity(this);
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG,"onLocationChanged");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		// The delivered Location is not read. The application is queried instead, and updates are
		// then removed, so only the first fix is acted on.
		myApplication.getCurrentLocation();  	
    	LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	lman.removeUpdates(this);
		
	}

	/**
	 * The three provider callbacks are required by LocationListener and do nothing here.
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
