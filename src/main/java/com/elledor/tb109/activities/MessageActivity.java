/*
 * Shows a title, a message and an OK button whose texts come from intent extras, and closes when
 * the button is pressed. startMessageActivity builds that intent from its arguments.
 */
package com.elledor.tb109.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elledor.tb109.R;

public class MessageActivity extends Activity {

	public static final String PARAM_TITLE = "titel";
	public static final String PARAM_MESSAGE = "message";
	public static final String PARAM_BUTTON = "button";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_message);
		setTheme(android.R.style.Theme_Black);
		
		Intent i = getIntent();

		// Titel
		setTitle( i.getStringExtra(PARAM_TITLE) );
		
		// Message
		TextView message = (TextView) findViewById(R.id.MessageActivity_Message);
		message.setText( i.getStringExtra(PARAM_MESSAGE) );
		
		// Button
		Button b = (Button) findViewById(R.id.MessageActivity_ok);
		String s = i.getStringExtra(PARAM_BUTTON);
		// Without a button extra, the button keeps the text from the layout.
		if( s != null ) {
			b.setText( s );
		}
		b.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	/**
	 * starts the MessageActivity
	 * @param c
	 * @param args title, message and optionally the button text
	 */
	public static void startMessageActivity( Context c, String... args ) {
		// FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application, start this
		// screen.
		Intent i = new Intent(c, MessageActivity.class);
		i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		// At least two arguments are required; with fewer, the array access throws.
		i.putExtra( PARAM_TITLE, args[0] );
		i.putExtra( PARAM_MESSAGE, args[1] );
		if( args.length > 2 ) {
			i.putExtra( PARAM_BUTTON, args[2] );
		}
		c.startActivity(i);	
	}
}
