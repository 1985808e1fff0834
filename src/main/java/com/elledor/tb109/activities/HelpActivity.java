/*
 * A full-screen web page activity: onCreate sets the webpage layout and loads whatever url()
 * returns into its WebView, while onResume and onPause report this activity to TaxiApplication.
 */
package com.elledor.tb109.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.elledor.tb109.DataManager;
import com.elledor.tb109.R;
import com.elledor.tb109.TaxiApplication;

/**
 * Shows the help page from the configuration (DataManager.strHelpUrl).
 */
public class HelpActivity extends Activity {

	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webpage);
		setTheme(android.R.style.Theme_Black);

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl(url());
	}

	/**
	 * This is the hook that subclasses override to show another page; onCreate calls it once,
	 * after the layout is set.
	 */
	protected String url() {
		return DataManager.strHelpUrl;
	}
}
