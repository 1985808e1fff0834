/*
 * A simple screen showing a title, a message and a button that closes it, all taken from the
 * launching intent. startMessageActivity is the helper that builds that intent from strings given
 * in order.
 */
package com.elledor.tb30.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elledor.tb30.R;

public class MessageActivity extends Activity {
	public static final String PARAM_TITLE = "titel";
	public static final String PARAM_MESSAGE = "message";
	/**
	 * Optional; when absent the button keeps the label set in the layout.
	 */
	public static final String PARAM_BUTTON = "button";
	   /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.display_message);
        setTheme(android.R.style.Theme_Black);
        
    	Intent i = getIntent();
    	
    	setTitle(i.getStringExtra(PARAM_TITLE));    
        
    	TextView message = (TextView) findViewById(R.id.MessageActivity_Message);
    	
    	message.setText(i.getStringExtra(PARAM_MESSAGE));
    	
    	final Button b = (Button) findViewById(R.id.MessageActivity_ok);
    	
    	String s = i.getStringExtra(PARAM_BUTTON);
    	
    	if (s!= null)
    	{
    		b.setText(s);
    	}
    	
    	b.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View arg0) {
				
				MessageActivity.this.finish();
			}
    	});
    }
    
    
    /**
     * args[0] is the title and args[1] the message, so at least two strings are needed, or an
     * ArrayIndexOutOfBoundsException is thrown. A third string sets the button label, and any more
     * are ignored.
     */
    public static void startMessageActivity(Context c, String ... args)
    {
    	Intent i = new Intent(c, MessageActivity.class);
    	
    	// FLAG_ACTIVITY_NEW_TASK lets the screen be started from a context that is not an
    	// activity.
    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	
    	i.putExtra(MessageActivity.PARAM_TITLE, args[0]);
    	i.putExtra(MessageActivity.PARAM_MESSAGE, args[1]);
    	if (args.length > 2)
    	{
    		i.putExtra(MessageActivity.PARAM_BUTTON, args[2]);
    	}
    	c.startActivity(i);
    }
}
