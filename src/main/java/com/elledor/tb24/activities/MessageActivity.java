/*
 * Shows a title, a message and an OK button that closes the screen, all taken from intent extras.
 * startMessageActivity builds that intent from plain strings, so callers need not know the extra
 * keys.
 */
package com.elledor.tb24.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elledor.tb24.R;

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
		setTitle(i.getStringExtra(PARAM_TITLE));
		TextView message = (TextView) findViewById(R.id.MessageActivity_Message);
		message.setText(i.getStringExtra(PARAM_MESSAGE));
		Button b = (Button) findViewById(R.id.MessageActivity_ok);
		String s = i.getStringExtra(PARAM_BUTTON);
		// Without a button extra the button keeps the text given by the layout.
		if (s != null) {
			b.setText(s);
		}
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageActivity.this.finish();
			}
		});
	}

	/**
	 * Expects at least two arguments, title then message; fewer cause an index error. A third
	 * argument, if present, becomes the button label and any further ones are ignored.
	 */
	public static void startMessageActivity(Context c, String... args) {
		Intent i = new Intent(c, MessageActivity.class);
		// Start in a new task so that c need not be an activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(PARAM_TITLE, args[0]);
		i.putExtra(PARAM_MESSAGE, args[1]);
		if (args.length > 2) {
			i.putExtra(PARAM_BUTTON, args[2]);
		}
		c.startActivity(i);
	}
}
