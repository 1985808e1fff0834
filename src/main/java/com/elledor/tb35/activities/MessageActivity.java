package com.elledor.tb35.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elledor.tb35.R;

// Das Popup fuer Mitteilungen
public class MessageActivity extends Activity  {

    /**
     * Intent extra keys read in onCreate; startMessageActivity fills them.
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
        super.setTitle(i.getStringExtra(PARAM_TITLE));
        TextView message = (TextView) findViewById(R.id.MessageActivity_Message);
        message.setText(i.getStringExtra(PARAM_MESSAGE));
        Button b = (Button) findViewById(R.id.MessageActivity_ok);
        String s = i.getStringExtra(PARAM_BUTTON);
        // Without a button extra, the label from the layout stays.
        if (s != null) {
            b.setText(s);
        }
        b.setOnClickListener(new View.OnClickListener() {


            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Call this method to display a title and a message to the user. The button lets the activity close.
     *
     * @param c    An object which provides an context for starting up an intent, for example the mainActivity
     * @param args 2 or 3 Strings, where 1st String must be the title, 2nd message. The 3rd String, if provided show the text rendered to the button
     */

    public static void startMessageActivity(Context c, String... args) {
        Intent i = new Intent(c, MessageActivity.class);
        // Required because c may be a non-Activity context, such as the application; starting an
        // activity from one without this flag throws.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // args must hold at least two strings, or this throws ArrayIndexOutOfBoundsException.
        // Strings after the third are ignored.
        i.putExtra(PARAM_TITLE, args[0]);
        i.putExtra(PARAM_MESSAGE, args[1]);
        if (args.length > 2) {
            i.putExtra(PARAM_BUTTON, args[2]);
        }
        c.startActivity(i);
    }

}
