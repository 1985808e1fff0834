/*
 * Shows a title and a message taken from intent extras, with a button that finishes the activity.
 * startMessageActivity builds that intent from positional string arguments.
 */
package com.elledor.tb54.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elledor.tb54.R;

/**
 * Shows a message with a title and a button that closes this activity.
 * The button text can optionally be passed as third argument.
 */
public class MessageActivity extends Activity {

	public static final String
		PARAM_TITLE = "titel",
		PARAM_MESSAGE = "message",
		PARAM_BUTTON = "button";
	
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.display_message);
		setTheme(android.R.style.Theme_Black);
		
		Intent i = getIntent();
		setTitle(i.getStringExtra(PARAM_TITLE));
		TextView message = (TextView)findViewById(R.id.MessageActivity_Message);
		message.setText(i.getStringExtra(PARAM_MESSAGE));
		Button b1 = (Button) findViewById(R.id.MessageActivity_ok);
		String s = i.getStringExtra(PARAM_BUTTON);
		if(s!=null)
			b1.setText(s);
		b1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				MessageActivity.this.finish();
			}});
	}
	
	public static void startMessageActivity(Context c, String... args) {
		Intent i = new Intent(c, MessageActivity.class);
		// NEW_TASK lets callers start this from a non-activity context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Callers must pass at least two arguments; passing ("Info", "Done") sets only the title
		// and message, while a third argument also sets the button label.
		i.putExtra(PARAM_TITLE, args[0]);
		i.putExtra(PARAM_MESSAGE, args[1]);
		if(args.length>2)
			i.putExtra(PARAM_BUTTON, args[2]);
		c.startActivity(i);
	}
}
