/*
 * Reuses HelpActivity's layout, page loading and lifecycle reporting, and only changes url() so
 * the page comes from DataManager.strAboutUrl.
 */
package com.elledor.tb109.activities;

import com.elledor.tb109.DataManager;

/**
 * Shows the about page (imprint) from the configuration (DataManager.strAboutUrl), as HelpActivity
 * shows the help page.
 */
public class AboutActivity extends HelpActivity {

	@Override
	protected String url() {
		return DataManager.strAboutUrl;
	}
}
