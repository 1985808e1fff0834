/*
 * Shows a title, a message and one button that closes the screen, all read from intent extras.
 * startMessageActivity builds that intent from plain strings, so it can be called from any
 * Context.
 */
package com.elledor.tb119.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elledor.tb119.R;

public class MessageActivity extends Activity
{
	public static final String PARAM_TITLE = "titel";
	public static final String PARAM_MESSAGE = "message";
	public static final String PARAM_BUTTON = "button";

	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );

        setContentView(R.layout.display_message);
        setTheme(android.R.style.Theme_Black);

        Intent i = getIntent();
        
        // The title extra becomes the window title.
        setTitle( i.getStringExtra( PARAM_TITLE ) );
        
        TextView message = (TextView) findViewById( R.id.MessageActivity_Message );
        message.setText(i.getStringExtra( PARAM_MESSAGE ));
        
        Button b = (Button) findViewById( R.id.MessageActivity_ok );
        String s = i.getStringExtra( PARAM_BUTTON );
        // Without a button extra, the button keeps the label from the layout.
        if ( s != null )
        {
        	b.setText( s );
        }
        
        b.setOnClickListener( new View.OnClickListener()
    	{
			public void onClick(View v) 
			{
				finish();
			}
    	});

	}

	/**
	 * ss[0] is the title and ss[1] the message, so at least two strings are required or indexing
	 * throws. An optional ss[2] sets the button label, and any further strings are ignored.
	 */
	public static void startMessageActivity( Context c , String... ss )
	{
		Intent i = new Intent( c , MessageActivity.class );
		// started in its own task
		i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		
		i.putExtra( PARAM_TITLE , ss[0]);
		i.putExtra( PARAM_MESSAGE , ss[1]);
		if ( ss.length > 2 )
		{
			i.putExtra( PARAM_BUTTON , ss[2]);
		}
		c.startActivity( i );
		
	}
	
}
