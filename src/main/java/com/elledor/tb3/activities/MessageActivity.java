/*
 * Displays a title, a message and one dismiss button, all taken from intent extras.
 * startMessageActivity packs its variable arguments into those extras and launches the screen from
 * any Context.
 */
package com.elledor.tb3.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elledor.tb3.R;

public class MessageActivity extends Activity {

    public static final String PARAM_TITLE = "titel";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_BUTTON = "button";

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.display_message );
        setTheme(android.R.style.Theme_Black);

        Intent i = getIntent();
        setTitle( i.getStringExtra( PARAM_TITLE ) );
        
        TextView message = (TextView) findViewById( R.id.MessageActivity_Message );
        message.setText( i.getStringExtra(PARAM_MESSAGE) );
        
        Button b = (Button) findViewById( R.id.MessageActivity_ok );
        String s = i.getStringExtra( PARAM_BUTTON );
        // Without a button extra, the label from the layout stays.
        if ( s != null ) {
            b.setText( s );
        }
        b.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // close the message on click
                MessageActivity.this.finish();
            }});
    }
    
    /**
     * args[0] is the title and args[1] the message, so fewer than two arguments throws
     * ArrayIndexOutOfBoundsException; a third argument, if given, labels the button.
     */
    public static void startMessageActivity( Context c, String... args ) {
        Intent i = new Intent( c, MessageActivity.class );
        // NEW_TASK is needed when c is not an Activity, such as an application context.
        i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        
        i.putExtra( MessageActivity.PARAM_TITLE, args[0] );
        i.putExtra( MessageActivity.PARAM_MESSAGE, args[1] );
        if ( args.length > 2 ) {
            i.putExtra( MessageActivity.PARAM_BUTTON, args[2] );
        }
        c.startActivity( i );
    }

}
