/*
 * Shows a title, a message and a single button that closes the screen. startMessageActivity packs
 * the arguments into Intent extras, and onCreate reads them back by the same keys.
 */
package com.elledor.tb121.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elledor.tb121.R;

public class MessageActivity extends Activity {

	/**
	 * Extra keys shared by startMessageActivity and onCreate; changing one side alone breaks the
	 * lookup.
	 */
	public static final String PARAM_TITLE = "titel";
	public static final String PARAM_MESSAGE = "message";	
	public static final String PARAM_BUTTON = "button";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.display_message);

        setTheme(android.R.style.Theme_Black);

        Intent i = getIntent();
        
        this.setTitle(i.getStringExtra(PARAM_TITLE));
        
        TextView message = (TextView) this.findViewById(R.id.MessageActivity_Message);
        message.setText(i.getStringExtra(PARAM_MESSAGE));

        Button b = (Button) this.findViewById(R.id.MessageActivity_ok);
		String s = i.getStringExtra(PARAM_BUTTON);
		// Without a button extra the button keeps the text from the layout.
		if (s != null) {
			b.setText(s);
		}
        
        b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				MessageActivity.this.finish();
			}
		});
    }
	
    /**
     * Utility method to start the message activity.
     * Arguments: title, message and an optional button text.
     */
    public static void startMessageActivity(Context c, String... args) {
        Intent i = new Intent(c, MessageActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets a Context that is not an Activity start this screen.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // At least two arguments are required, or args[1] throws; ("Info", "Text") leaves the
        // default button, while ("Info", "Text", "OK") labels it "OK".
        i.putExtra(PARAM_TITLE, args[0]);
        i.putExtra(PARAM_MESSAGE, args[1]);
        if (args.length > 2) {
        	i.putExtra(PARAM_BUTTON, args[2]);
        }
        c.startActivity(i);
    }

}
