/*
 * Displays a title, a message and one button that closes the screen, all taken from intent extras;
 * startMessageActivity builds that intent.
 */
package com.elledor.tb25.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elledor.tb25.R;

public class MessageActivity extends Activity
{
    public static final String PARAM_TITLE = "titel";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_BUTTON = "button";
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.display_message);
        setTheme(android.R.style.Theme_Black);
        
        Intent i = getIntent();
        
        setTitle(i.getStringExtra(PARAM_TITLE));
        
        TextView message = (TextView) findViewById(R.id.MessageActivity_Message); 
        message.setText(i.getStringExtra(PARAM_MESSAGE));
        
        Button b = (Button)findViewById(R.id.MessageActivity_ok);
        // Without a button extra the label from the layout stays.
        String s = i.getStringExtra(PARAM_BUTTON);
        if(s != null){
        	b.setText(s);
        }
        b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				
			}
		});
	}
	
	/**
	 * Expects title and message in that order, with an optional third value as the button label;
	 * fewer than two values throw ArrayIndexOutOfBoundsException. FLAG_ACTIVITY_NEW_TASK allows
	 * starting from a context that is not an activity.
	 */
	public static void startMessageActivity(Context c, String... param){
		Intent i = new Intent(c, MessageActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(MessageActivity.PARAM_TITLE, param[0]);
		i.putExtra(MessageActivity.PARAM_MESSAGE, param[1]);
		if(param.length > 2)
			i.putExtra(MessageActivity.PARAM_BUTTON, param[2]);
		c.startActivity(i);
	}

}
