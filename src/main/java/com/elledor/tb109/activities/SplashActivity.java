/*
 * Shows the logo inside a frame with 10% margins at the top and bottom and 5% at the sides, and
 * shrinks it with its aspect ratio kept when it would not fit. While started, the screen listens
 * for GPS fixes and asks TaxiApplication for the current location. While resumed, it sets
 * TaxiApplication.splashactive. Tapping the layout opens OverviewActivity when DataManager has no
 * token, and TaxiApplication's polling screen otherwise. Destroying the screen stops radar info in
 * TaxiApplication.
 */
package com.elledor.tb109.activities;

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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elledor.tb109.DataManager;
import com.elledor.tb109.R;
import com.elledor.tb109.TaxiApplication;

public class SplashActivity extends Activity implements View.OnClickListener,  LocationListener
{
    private final int topmarginpercent = 10;
    private final int leftmarginpercent = 5;
    private static final String TAG = "Taxi-eng";

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "In SplashActivity onResume() ");
        TaxiApplication.handleTopActivityResumed(this);
        // The flag is true only between this onResume and the next onPause, so it reflects whether
        // the splash screen is in the foreground.
        TaxiApplication.splashactive = true;
        Log.d(TAG, "splashactivity true ");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG, "In SplashActivity onPause() ");
        TaxiApplication.handleTopActivityPaused(this);
        TaxiApplication.splashactive = false;
        Log.d(TAG, "splashactivity false ");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "In SplashActivity onCreate() ");
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Black);
        setContentView(R.layout.splash);

        // request the current display
        Display display = getWindowManager().getDefaultDisplay();
        // This is the pixel size of the default display, read once at creation; the margins and
        // scaling below depend on it.
        int screenwidth = display.getWidth();
        int screenheight = display.getHeight();
        Log.d(TAG, "DisplayWidth: " + screenwidth);
        Log.d(TAG, "DisplayHeigth: " + screenheight);

        RelativeLayout.LayoutParams p
                = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        // The integer division comes first, so any remainder below 100 pixels is dropped: a height
        // of 854 gives 8 * 10 = 80, not 85, and a width of 480 gives 4 * 5 = 20 for the left
        // margin.
        int topmargin = (screenheight / 100) * 10; // 10% from top
        int bottommargin = topmargin;  //10% from bottom
        int leftmargin = (screenwidth / 100) * 5;  // 5 % from left
        int rightmargin = leftmargin;     // 5% from right

        // space left inside the margins
        int adjScreenWidth = screenwidth - leftmargin - rightmargin;
        // Continuing the example, a 480 by 854 display leaves 480 - 40 = 440 by 854 - 160 = 694
        // pixels for the logo.
        int adjScreenHeight = screenheight - topmargin - bottommargin;

        Drawable d3 = getResources().getDrawable(R.drawable.logoicon);
        // The drawable's minimum size serves as the logo's unscaled size. imgRatio is width over
        // height, so a 600 by 400 logo gives 1.5.
        int drawWidth = d3.getMinimumWidth(); //Original Size
        int drawHeight = d3.getMinimumHeight();
        double imgRatio = (double) drawWidth / drawHeight;

        Log.d(TAG, "AdjustedScreenWidth: " + adjScreenWidth);
        Log.d(TAG, "AdjustedScreenHeight: " + adjScreenHeight);
        Log.d(TAG, "AdjustedDrawWidth: " + drawWidth);
        Log.d(TAG, "AdjustedDrawHeight" + drawHeight);

        Log.d(TAG, "Topmargin: " + topmargin);
        Log.d(TAG, "Leftmargin: " + leftmargin);
        Log.d(TAG, "Rightmargin: " + rightmargin);

        double newDrawHeight = 0.0;
        double newDrawWidth = 0.0;
        // A negative delta means the logo is that many pixels too large on that axis. adjust stays
        // true unless both axes fit.
        int deltaX = adjScreenWidth - drawWidth;
        int deltaY = adjScreenHeight - drawHeight;
        boolean adjust = true;
        // Make regular size
        if ((deltaX >= 0) && (deltaY >= 0))
        {
            newDrawWidth = drawWidth;
            newDrawHeight = drawHeight;
            adjust = false;
        }
        // only the height does not fit
        else if ((deltaX >= 0) && (deltaY < 0))
        {
            // The height shrinks exactly to the free height, since drawHeight + deltaY equals
            // adjScreenHeight. The width follows the ratio, so the width, which already fit, only
            // gets smaller.
            newDrawHeight = drawHeight + deltaY;
            newDrawWidth = newDrawHeight * imgRatio;;
        }
        // only the width does not fit
        else if ((deltaX < 0) && (deltaY >= 0))
        {
            // For example, a 600 by 400 logo in a 440 by 694 frame has deltaX = -160, so the width
            // becomes 440 and the height 440 / 1.5, about 293.
            newDrawWidth = drawWidth + deltaX;
            newDrawHeight = newDrawWidth / imgRatio;
        }
        // change both sizes
        else if ((deltaX < 0) && (deltaY < 0))
        {
            // When both axes are too large, the axis with the larger pixel shortfall (the more
            // negative delta) is fitted exactly and the other follows the ratio. A 600 by 800 logo
            // in 440 by 694 has deltaX -160 and deltaY -106, so the width branch gives 440 by
            // about 587.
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
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The margins match the frame used for the size calculation, and CENTER_HORIZONTAL centres
        // the logo across the relative layout.
        p.setMargins(leftmargin, topmargin, rightmargin, bottommargin);
        RelativeLayout rl = (RelativeLayout)this.findViewById(R.id.relativeLayout1);

        ImageView b1 = new ImageView(this);
        if (adjust)
        {
            // Read the logo bitmap from resources and scale it
            Bitmap bmp= BitmapFactory.decodeResource(getResources(), R.drawable.logoicon);
            // The casts truncate the double sizes, so 586.67 becomes 586; the final true requests
            // filtered scaling.
            Bitmap resizedbitmap=Bitmap.createScaledBitmap(bmp, (int)newDrawWidth, (int)newDrawHeight, true);
            b1.setImageBitmap(resizedbitmap);
        }
        else
        {
            // The logo fits unscaled, so the drawable is set as the background with no bitmap
            // copy, and the WRAP_CONTENT view takes the drawable's minimum size.
            b1.setBackgroundDrawable(d3);
        }
        rl.addView(b1, p);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Log.d(TAG, "In SplashActivity onStart() ");
        RelativeLayout taxibutton = (RelativeLayout)findViewById(R.id.relativeLayout1);
        // The whole relative layout acts as the tap target, and its clicks arrive in onClick.
        taxibutton.setOnClickListener(this);
        LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A minimum time and distance of zero ask for every GPS update. onStop removes this
        // listener again, so updates do not continue while the screen is not visible.
        lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        // The location is requested once here without waiting for a fix, and again in
        // onLocationChanged.
        myApplication.getCurrentLocation();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        lman.removeUpdates(this);
    }

    protected void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "Splash onDestroy");
        final TaxiApplication myApplication = TaxiApplication.getInstance(this);
        myApplication.stopRadarInfo();
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.relativeLayout1:
                TaxiApplication myApplication = TaxiApplication.getInstance(this);

                // Without a token the overview screen opens; with one, TaxiApplication starts its
                // polling screen.
                if (DataManager.token == null)
                {
                    final Intent i = new Intent(this, OverviewActivity.class);
                    startActivity(i);
                }
                else
                {
                    myApplication.startPollingActivity(this);
                }
                break;
            default:
                break;
        }
    }

    public void onLocationChanged(Location location)
    {
        Log.d (TAG, "onLocationChanged");
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        // On the first fix, TaxiApplication is asked for the location again and the listener is
        // removed, so only one fix is handled per start; the next onStart registers the listener
        // again.
        myApplication.getCurrentLocation();
        LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        lman.removeUpdates(this);
    }
    public void onProviderDisabled(String provider) {}
    public void onProviderEnabled(String provider) {}
    public void onStatusChanged(String provider, int status, Bundle extras) {}
}
