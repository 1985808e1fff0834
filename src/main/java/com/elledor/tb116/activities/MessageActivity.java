/*
 * Shows a title, a message text and a single button, all taken from intent extras; pressing the
 * button closes the activity. startMessageActivity packs its variable arguments into those extras
 * in fixed order: title, message, and an optional button label.
 */
package com.elledor.tb116.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elledor.tb116.R;

public class MessageActivity extends Activity
{
	public final static String PARAM_TITLE = "titel";
	public final static String PARAM_MESSAGE = "message";
	public final static String PARAM_BUTTON = "button";
	
	
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_message);
		setTheme(android.R.style.Theme_Black);
		Intent i = getIntent();
		
		setTitle(i.getStringExtra(MessageActivity.PARAM_TITLE));
		
		TextView message = (TextView) findViewById(R.id.MessageActivity_Message);
		message.setText(i.getStringExtra(MessageActivity.PARAM_MESSAGE));

		Button b = (Button) findViewById(R.id.MessageActivity_ok);
		
		String s = i.getStringExtra(MessageActivity.PARAM_BUTTON); 
		
		// Without a button extra the button keeps the label from the layout.
		if( s!=null )
		{
			b.setText(s);
		}
		
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				MessageActivity.this.finish();
			}
		});
	}

	/**
	 * At least two arguments are required; fewer makes args[1] throw
	 * ArrayIndexOutOfBoundsException. Arguments beyond the third are ignored.
	 */
	public static void startMessageActivity(Context c, String... args)
	{
		Intent i = new Intent(c, MessageActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity, such as
		// the application context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(PARAM_TITLE, args[0]);
		i.putExtra(PARAM_MESSAGE, args[1]);
		if (args.length > 2)
		{
			i.putExtra(PARAM_BUTTON, args[2]);
		}
		c.startActivity(i);
	}
	
}
