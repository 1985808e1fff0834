/*
 * Shows a logo scaled to fit the screen minus percentage margins, and on a tap routes either to
 * OverviewActivity or to the polling activity, depending on DataManager.token. onCreate measures
 * the display, derives the margins and usable area, picks a scaling case and adds an ImageView to
 * relativeLayout1. onStart registers the tap handler and asks for GPS updates. The first fix, or
 * onStop, removes those updates again. TaxiApplication.splashactive is true only while this screen
 * is resumed.
 */
package com.elledor.tb35.activities;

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

import com.elledor.tb35.DataManager;
import com.elledor.tb35.R;
import com.elledor.tb35.TaxiApplication;

/**
 * Die android Activity zur Anzeige des Startbildschirms. Das Bild wird auf die
 * Größe des zur Verfügung stehenden Anzeigebereichs angepasst. Beim Herunterskalieren
 * kann das Aspektverhältnis auf die Breite oder auf die Höhe bezogen sein.
 * 
 * Ein Klick auf den Startbildschirm wechselt zur Übersicht oder
 * zur Polling Activity.
 * 
 * Als weiteres Feature ist der Zugriff auf den
 * GPS Empfänger enthalten, um einmalig den GPS Standort zu bestimmen.
 */
public class SplashActivity extends Activity implements View.OnClickListener, LocationListener {

	private static final String TAG = "Taxi-eng";
	// Abstände vom Rand links bzw von oben in Prozent der Bildschirmbreite/höhe
	private final int topmarginpercent = 10;
	/**
	 * Top and bottom margins are topmarginpercent of the screen height, left and right margins are
	 * this percentage of the width.
	 */
	private final int leftmarginpercent = 5;
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG,"In SplashActivity onResume() ");

		TaxiApplication.handleTopActivityResumed(this);
		
		// splashactive is true only between onResume and onPause, so other code can tell whether
		// this screen is in front.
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
		this.setContentView(R.layout.splash);

		   // Bildschirmgröße bestimmen
		   Display d = getWindowManager().getDefaultDisplay();

		   int screenwidth = d.getWidth();
		   int screenheight = d.getHeight();
		   Log.d(TAG, "DisplayWidth: "+screenwidth);
		   Log.d(TAG, "DisplayHeigth: "+screenheight);
		   
		   // Bildplatzierung in Abhängigkeit von Prozentzahlen
		   RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		   
		   // The integer division runs first, so on an 800 by 480 screen topmargin is 800/100*10 =
		   // 80 and leftmargin is 480/100*5 = 4*5 = 20, leaving a usable area of 440 by 640.
		   int topmargin = screenheight/100*topmarginpercent;
		   int bottommargin = topmargin;
		   int leftmargin = screenwidth/100*leftmarginpercent;
		   int rightmargin = leftmargin;
		   
		   int adjScreenWidth = screenwidth-leftmargin-rightmargin;
		   int adjScreenHeight= screenheight-topmargin-bottommargin;
		   
		   boolean adjust = true;
		   double newDrawHeight = 0;
		   double newDrawWidth = 0;
		   int deltaX = 0;
		   int deltaY = 0;
		   
		   // Größe des Bild auslesen
		   Drawable d3 = getResources().getDrawable(R.drawable.logoicon);
		   // The drawable's minimum size serves as the image's natural size, both for the fit test
		   // and for imgRatio = width/height.
		   int drawWidth = d3.getMinimumWidth();
		   int drawHeight = d3.getMinimumHeight();
		   
		   // Seitenverhältnis als Gleitkommazahl berechnen
		   double imgRatio = (double) drawWidth/drawHeight;
		   
		   Log.d(TAG, "AdjustedScreenWidth: "+adjScreenWidth);
		   Log.d(TAG, "AdjustedScreenHeight: "+adjScreenHeight);
		   Log.d(TAG, "AdjustedDrawWidth: "+drawWidth);
		   Log.d(TAG, "AdjustedDrawHeight"+drawHeight);
		   Log.d(TAG, "Topmargin: "+topmargin);
		   Log.d(TAG, "Leftmargin: "+leftmargin);
		   Log.d(TAG, "Rightmargin: "+rightmargin);

		   
		   // In four cases, an image that fits both ways is drawn unscaled; otherwise the
		   // overflowing dimension is set to the usable size and the other follows from imgRatio,
		   // so the aspect ratio is kept.
		   if (( adjScreenWidth >= drawWidth ) && ( adjScreenHeight >= drawHeight )) {
			   // Zeichnen ohne Anpassen
			   adjust = false;
			   newDrawHeight = drawHeight;
			   newDrawWidth = drawWidth;
		   } else
		   if (( adjScreenWidth >= drawWidth ) && ( adjScreenHeight < drawHeight )) {
			   // Anpassen der Höhe
			   deltaY = adjScreenHeight-drawHeight;
			   // Adding the negative deltaY makes newDrawHeight equal adjScreenHeight; a 400 by
			   // 300 image in a 440 by 240 area becomes 240 high and 240*4/3 = 320 wide.
			   newDrawHeight = drawHeight+deltaY;
			   newDrawWidth = newDrawHeight*imgRatio;
		   } else
		   if (( adjScreenWidth < drawWidth ) && ( adjScreenHeight >= drawHeight )) {
			   // Anpassen der Breite
			   deltaX = adjScreenWidth-drawWidth;
			   newDrawWidth = drawWidth+deltaX;
			   newDrawHeight = newDrawWidth/imgRatio;
		   } else
		   if (( adjScreenWidth < drawWidth ) && ( adjScreenHeight < drawHeight )) {
			   // Anpassen nach dem kleinsten Verhältnis
			   deltaX = adjScreenWidth-drawWidth;
			   deltaY = adjScreenHeight-drawHeight;
			   // Both deltas are negative, and the larger one is the smaller overflow in pixels,
			   // so the other dimension is fitted. Example: a 600 by 400 image in a 456 by 240
			   // area gives deltaX -144 and deltaY -160, so the height becomes 240 and the width
			   // 240*1.5 = 360.
			   if (deltaX>=deltaY) {
				   // Anpassen der Höhe
				   newDrawHeight = drawHeight+deltaY;
				   newDrawWidth = newDrawHeight*imgRatio;				   
			   } else
				   {
				   // Anpassen der Breite
				   newDrawWidth = drawWidth+deltaX;
				   newDrawHeight = newDrawWidth/imgRatio;				   				   
			   }			   
		   }
		   
		   p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		   p.setMargins(leftmargin, topmargin, rightmargin, bottommargin);

		   
		   // Container für das Bild
		   RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.relativeLayout1);
    
		   // Bild erzeugen und in den Container einfügen
		   ImageView b1 = new ImageView(this);

		   // Falls Bild skaliert werden muss
		   if (adjust) {
			   Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logoicon);
			   // The double sizes are truncated to whole pixels, and the bitmap is scaled with
			   // filtering.
			   Bitmap resizedbitmap = Bitmap.createScaledBitmap(bmp,(int) newDrawWidth,(int) newDrawHeight, true);
			   b1.setImageBitmap(resizedbitmap);
		   } else
		   {
			   // Unscaled, the drawable is shown as background at its own size.
			   b1.setBackgroundDrawable(d3);			
		   } 
		   rl.addView(b1,p);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG,"In SplashActivity onStart() ");
		// Buttonclick Behandlung
		RelativeLayout taxibutton = (RelativeLayout) this.findViewById(R.id.relativeLayout1);
		taxibutton.setOnClickListener(this);

		// Empfänger GPS starten
	    LocationManager lman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    // Minimum time and distance 0 ask for every update; onLocationChanged removes the listener
	    // after the first fix.
	    lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		   
		TaxiApplication myApp = TaxiApplication.getInstance(this);
		myApp.getCurrentLocation();
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocationManager lman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// This stops the GPS listener once the screen is hidden, even if no fix arrived; onStart
		// registers it again.
		lman.removeUpdates(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG,"Splash onDestroy");
		TaxiApplication myApp = TaxiApplication.getInstance(this);
		// Destroying the splash screen also calls stopRadarInfo on the application object.
		myApp.stopRadarInfo();					
	}
    
	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.relativeLayout1) {
			
			// Ohne Token (erster Start) Overview fuer Registrierung anzeigen
			TaxiApplication myApp = TaxiApplication.getInstance(this);
			// Only the null check decides the route; the token's content is not examined here.
			if (DataManager.token==null) {
				startActivity(new Intent(this, OverviewActivity.class));
				} else 				myApp.startPollingActivity(this);
		}
	}

	/**
	 * The passed location is not read. The first fix only calls TaxiApplication.getCurrentLocation
	 * again and then stops updates, so this runs at most once per start.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG,"onLocationChanged");
		TaxiApplication myApp = TaxiApplication.getInstance(this);
		myApp.getCurrentLocation();
		// Update  stoppen
		LocationManager lman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		lman.removeUpdates(this);
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}


}
