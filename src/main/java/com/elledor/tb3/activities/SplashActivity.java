/*
 * Shows a splash screen with a logo scaled to fit inside margins taken as percentages of the
 * screen size, and treats a tap anywhere on the layout as the start action. onCreate measures the
 * display, shrinks the logo with its aspect ratio kept when it would overflow, and adds it centred
 * to the layout. onStart attaches the click listener, and onClick either opens OverviewActivity or
 * hands over to the application's polling start, depending on whether DataManager.token is set.
 * The resume and pause callbacks report to TaxiApplication and keep its static splashactive flag
 * in step with whether this screen is in the foreground.
 */
package com.elledor.tb3.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elledor.tb3.DataManager;
import com.elledor.tb3.R;
import com.elledor.tb3.TaxiApplication;

public class SplashActivity extends Activity implements android.view.View.OnClickListener
{

	
	/**
	 * Percent of the screen height used for the top margin; the bottom margin takes the same
	 * value.
	 */
	private final int topmarginpercent = 10;	
	/**
	 * Percent of the screen width used for the left margin; the right margin takes the same value.
	 */
	private final int leftmarginpercent = 5;
	private static final String TAG = "Taxi-eng";


	@Override
	public void onResume() { 
		super.onResume();
		Log.d(TAG, "In SplashActivity onResume() ");
		TaxiApplication.handleTopActivityResumed(this);
		// Set after the resume report, and cleared again in onPause, so the flag is true only
		// while this screen is resumed.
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
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.d(TAG, "In SplashActivity onCreate() ");
		super.onCreate(savedInstanceState);
		
		this.setTheme(android.R.style.Theme_Black);
		setContentView(R.layout.splash);
		
		
		// Both sizes are in pixels and describe the current orientation, so the margins below
		// follow rotation.
		Display display = getWindowManager().getDefaultDisplay();
		int screenwidth = display.getWidth();
		int screenheight = display.getHeight();
		Log.d(TAG,"DisplayWidth: " + screenwidth);
		Log.d(TAG,"DisplayHeigth: " + screenheight);
		
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// The integer division runs first, so the percentage is applied to whole hundreds: a
		// height of 854 gives 854/100 = 8, times 10 = 80, not 85.
		int topmargin = (screenheight/100)*topmarginpercent;
		int bottommargin = topmargin;
		int leftmargin = (screenwidth/100)*leftmarginpercent;
		int rightmargin = leftmargin;
		
		// The box the logo has to fit into once both margins on each side are removed.
		int adjScreenWidth  = screenwidth - leftmargin - rightmargin;
		int adjScreenHeight = screenheight - topmargin - bottommargin;
		
		
		Drawable logo = getResources().getDrawable(R.drawable.logoicon);
		
		int drawWidth = logo.getMinimumWidth(); 
		int drawHeight = logo.getMinimumHeight();
		// Width over height, used to derive the second side once the first side is fixed.
		double imgRatio = (double) drawWidth / drawHeight;
		
		Log.d(TAG,"AdjustedScreenWidth: " + adjScreenWidth);
		Log.d(TAG,"AdjustedScreenHeight: " + adjScreenHeight);
		Log.d(TAG,"AdjustedDrawWidth: " + drawWidth);
		Log.d(TAG,"AdjustedDrawHeight" + drawHeight);
		Log.d(TAG,"Topmargin: " + topmargin);	
		Log.d(TAG,"Leftmargin: " + leftmargin);
		Log.d(TAG,"Rightmargin: " + rightmargin);
		
		// A negative delta is the number of pixels by which the logo overflows the box in that
		// direction.
		int deltaX = adjScreenWidth - drawWidth;
		int deltaY = adjScreenHeight - drawHeight;
		
		double dx = 0d;
		double dy = 0d;
		boolean adjust = true;
		
		// Shrink the logo to fit the area inside the margins, keeping its aspect ratio
		if(deltaX >= 0 && deltaY >= 0)
		{
			adjust = false;
			dx = drawWidth;
			dy = drawHeight;
		}
		else if(deltaX >= 0 && deltaY < 0)
		{
			// Only the height overflows, so the height is set to the box height: box 700x500, logo
			// 600x800 gives deltaY -300, dy 500 and dx 500*0.75 = 375.
			dy = drawHeight + deltaY;
			dx = dy * imgRatio;
		}
		else if(deltaX < 0 && deltaY >= 0)
		{
			dx = drawWidth + deltaX;
			dy = dx / imgRatio;
		}
		else if(deltaX < 0 && deltaY < 0)
		{
			// The more negative delta marks the tighter side: box 500x700, logo 600x1000 gives
			// deltaX -100 and deltaY -300, so the height is fitted to 700 and the width becomes
			// 700*0.6 = 420.
			if(deltaX >= deltaY)
			{
				dy = drawHeight + deltaY;
				dx = dy * imgRatio;
			}
			else
			{
				dx = drawWidth + deltaX;
				dy = dx / imgRatio;
			}
		}
		
		// The margins also push the logo down from the top of the layout by the top margin.
		rParams.addRule( RelativeLayout.CENTER_HORIZONTAL);
		
		rParams.setMargins(leftmargin, topmargin, rightmargin, bottommargin);
		RelativeLayout rl = ((RelativeLayout) findViewById(R.id.relativeLayout1));
	
		ImageView iv = new ImageView(this);
		
		// Only a logo that overflowed is decoded again and scaled; a fitting logo is used at its
		// own size as the view background.
		if(adjust == true)
		{		
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logoicon);
			// The computed sizes are truncated to whole pixels, so 420.9 becomes 420.
			Bitmap resizedbitmap = Bitmap.createScaledBitmap(bmp, (int)dx, (int)dy, true);
			iv.setImageBitmap(resizedbitmap);
		}
		else
		{
			iv.setBackgroundDrawable(logo);
		}
		
		rl.addView(iv, rParams);
		

		
	}
		
	@Override
	public void onStart()
	{
		super.onStart();
		Log.d(TAG, "In SplashActivity onStart() ");
		
		//Listener fuer Button
		RelativeLayout taxibutton = (RelativeLayout) findViewById(R.id.relativeLayout1);
		// The listener sits on the whole layout, so a tap anywhere on the screen, not only on the
		// logo, reaches onClick.
		taxibutton.setOnClickListener(this);	
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG,"Splash onDestroy");
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);	
		// The application object is looked up again here and told to stop its radar info when this
		// screen is destroyed.
		myApplication.stopRadarInfo();
	}
	
	//Methode reagiert auf Klick in der Startsituation
	public void onClick(View v)
	{
		
		// Only the layout id is handled; any other view id does nothing.
		switch(v.getId()){
			case R.id.relativeLayout1:
			{
				TaxiApplication myApplication = TaxiApplication.getInstance(this);

				// With no token the user is sent to OverviewActivity; otherwise the application
				// starts its polling from this screen.
				if (DataManager.token == null)
				{
					Intent loginintent = new Intent(this, OverviewActivity.class);
					startActivity(loginintent);
				}
				else
					myApplication.startPollingActivity(this);
			}
		}
	}
	

}
