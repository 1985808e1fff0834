/*
 * Full-screen message box whose title, text and optional button label arrive as intent extras; the
 * button just finishes it. startMessageActivity builds that intent from positional strings.
 */
package com.elledor.tb34.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elledor.tb34.R;

public class MessageActivity extends Activity {
	public static final String PARAM_TITLE = "titel";
	public static final String PARAM_MESSAGE = "message";
	public static final String PARAM_BUTTON = "button";
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.display_message);
		setTheme (android.R.style.Theme_Black);
		Intent intent = getIntent ();
		setTitle (intent.getStringExtra (PARAM_TITLE));
		TextView message = (TextView) findViewById (R.id.MessageActivity_Message);
		message.setText (intent.getStringExtra (PARAM_MESSAGE));
		Button okButton = (Button) findViewById (R.id.MessageActivity_ok);
		String buttonText = intent.getStringExtra (PARAM_BUTTON);
		// Without a button extra the label defined in the layout stays.
		if (null != buttonText) {
			okButton.setText (buttonText);
		}
		okButton.setOnClickListener (new View.OnClickListener () {

			@Override
			public void onClick(View v) {
				finish ();
			}});
	}
	
	/**
	 * properties must hold at least a title and a message, or indexing throws; a third value sets
	 * the button label, and any beyond that are ignored.
	 */
	public static void startMessageActivity (Context context, String... properties) {
		Intent intent = new Intent (context, MessageActivity.class);
		// NEW_TASK lets a non-activity Context, such as the application, start this screen.
		intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra (PARAM_TITLE, properties[0]);
		intent.putExtra (PARAM_MESSAGE, properties[1]);
		if (properties.length > 2) {
			intent.putExtra (PARAM_BUTTON, properties[2]);
		}
		context.startActivity (intent);
	}
}
