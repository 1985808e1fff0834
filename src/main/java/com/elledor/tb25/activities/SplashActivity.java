package com.elledor.tb25.activities;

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

import com.elledor.tb25.DataManager;
import com.elledor.tb25.R;
import com.elledor.tb25.TaxiApplication;

public class SplashActivity extends Activity implements
        View.OnClickListener, LocationListener {

    private static final String TAG = "Taxi-eng";

    private final int topmarginpercent = 10;
    private final int leftmarginpercent = 5;

    @Override 
    public void onResume() {
        super.onResume();
        Log.d(TAG, "In SplashActivity onResume() ");
        TaxiApplication.handleTopActivityResumed(this);
        // The flag is true only between onResume and onPause, so it marks the splash as the
        // visible activity.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int adjScreenWidth;
        int adjScreenHeight;
        int drawWidth;
        int drawHeight;
        int leftmargin;
        int rightmargin;
        int topmargin;
        int bottommargin;
        Log.d(TAG, "In SplashActivity onCreate() ");
        super.onCreate(savedInstanceState);
        // Set background to black
        setTheme(android.R.style.Theme_Black);
        setContentView(R.layout.splash);
        Display display = getWindowManager().getDefaultDisplay();
        int screenwidth = display.getWidth();
        int screenheight = display.getHeight();
        Log.d(TAG, "DisplayWidth: " + screenwidth);
        Log.d(TAG, "DisplayHeigth: " + screenheight);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Integer division truncates before the percentage is applied. For example, a height of
        // 854 gives 8 * 10 = 80, not 85.
        topmargin = ((screenheight / 100) * topmarginpercent);
        bottommargin = topmargin;
        // For example, a width of 480 gives 4 * 5 = 20 on the left and 20 on the right.
        leftmargin = ((screenwidth / 100) * leftmarginpercent);
        rightmargin = leftmargin;
        // Adjusted screen width and adjusted screen height. We have to keep
        // some space around the logo picture
        // for the margins
        adjScreenWidth = screenwidth - leftmargin - rightmargin;
        adjScreenHeight = screenheight - topmargin - bottommargin;
        // Default size for logo picture
        final Drawable d3 = getResources().getDrawable(R.drawable.logoicon);
        drawWidth = d3.getMinimumWidth();
        drawHeight = d3.getMinimumHeight();
        double imgRatio = (double) drawWidth / drawHeight;
        Log.d(TAG, "AdjustedScreenWidth: " + adjScreenWidth);
        Log.d(TAG, "AdjustedScreenHeight: " + adjScreenHeight);
        Log.d(TAG, "AdjustedDrawWidth: " + drawWidth);
        Log.d(TAG, "AdjustedDrawHeight" + drawHeight);
        Log.d(TAG, "Topmargin: " + topmargin);
        Log.d(TAG, "Leftmargin: " + leftmargin);
        Log.d(TAG, "Rightmargin: " + rightmargin);
        double newDrawWidth = 0;
        double newDrawHeight = 0;
        // We check if the default size of the logo picture is suitable for the
        // current screen size, if not
        // we change the size
        // Controls, if the candidates are smaller than the "screen"-candidates
        int deltaX = adjScreenWidth - drawWidth;
        int deltaY = adjScreenHeight - drawHeight;
        boolean adjust = true;
        // The logo fits both ways, so the drawable is used unscaled.
        if ((deltaX >= 0) && (deltaY >= 0)) {
            // Nothing to do, our logo picture will be display in its original
            // size
            adjust = false;
            newDrawWidth = drawWidth;
            newDrawHeight = drawHeight;
        } else if ((deltaX >= 0) && (deltaY < 0)) {
            // We have to change width and height
            newDrawHeight = drawHeight + deltaY;
            newDrawWidth = newDrawHeight * imgRatio;
        } else if ((deltaX < 0) && (deltaY >= 0)) {
            // we have to change width and height
            newDrawWidth = drawWidth + deltaX;
            newDrawHeight = (newDrawWidth / imgRatio);
        } else if ((deltaX < 0) && (deltaY < 0)) {
            // Check which delta is smaller (we need the smaller one)
            if (deltaX >= deltaY) {
                // Height difference is the bigger one, we use the height
                newDrawHeight = drawHeight + deltaY;
                newDrawWidth = newDrawHeight * imgRatio;
            } else {
                // Width difference is the bigger one, we use the width
                newDrawWidth = drawWidth + deltaX;
                newDrawHeight = (newDrawWidth / imgRatio);
            }
        }
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        p.setMargins(leftmargin, topmargin, rightmargin, bottommargin);
        final RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayout1);
        // Create logo view
        final ImageView b1 = new ImageView(this);
        // The casts truncate. createScaledBitmap throws IllegalArgumentException if either size is
        // zero or less.
        if (adjust) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                    R.drawable.logoicon);
            // scale for display
            Bitmap resizedbitmap = Bitmap.createScaledBitmap(bmp,
                    (int) newDrawWidth, (int) newDrawHeight, true);
            b1.setImageBitmap(resizedbitmap);
        } else {
            b1.setBackgroundDrawable(d3);
        }
        // Add logo view
        rl.addView(b1, p);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "In SplashActivity onStart() ");
        // The button to start the app
        RelativeLayout taxibutton = (RelativeLayout) findViewById(R.id.relativeLayout1);
        // The listener sits on the layout that holds the logo, so a tap anywhere on it continues.
        taxibutton.setOnClickListener(this);
        LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Register for location updates
        lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        // Make an explicit calls to getCurrenLocation() to start the process of
        // logging current location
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
        // Stop the radar info
        myApplication.stopRadarInfo();
    }

    // Start the Overview Activity or the polling activity
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.relativeLayout1) {
            TaxiApplication myApplication = TaxiApplication.getInstance(this);
            // Without a token the overview opens; with a token the polling activity starts.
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
        // Make an explicit calls to getCurrenLocation() to start the process of
        // logging current location
        myApplication.getCurrentLocation();
        LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Remove updates, we only need one location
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
