package com.elledor.tb81.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elledor.tb81.R;

/**
 * Shows a title, a message and a close button. The button finishes the activity.
 */
public class MessageActivity extends Activity
{
    // Client must provide strings for title and message
    public static final String PARAM_TITLE = "titel";

    public static final String PARAM_MESSAGE = "message";

    // This param sets the label string of the close button
    // if not set the label from the layout is kept
    public static final String PARAM_BUTTON = "button";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_message);
        setTheme(android.R.style.Theme_Black);

        Intent i = getIntent();

        // A missing title or message extra leaves that field set to null.
        setTitle(i.getStringExtra(PARAM_TITLE));

        TextView message = (TextView) findViewById(R.id.MessageActivity_Message);
        message.setText(i.getStringExtra(PARAM_MESSAGE));

        Button b = (Button) findViewById(R.id.MessageActivity_ok);

        String s = i.getStringExtra(PARAM_BUTTON);
        // Without the button extra, the label from the layout stays.
        if (s != null)
        {
            b.setText(s);
        }
        b.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0)
            {
                finish();
            }
        });
    }

    /**
     * Starts MessageActivity.
     * 
     * @param c
     *            Context
     * @param args
     *            array holding the following start parameters in found order: 0 = title, 1 = message body, 2 = label for
     *            dismiss button
     */
    public static void startMessageActivity(Context c, String... args)
    {
        Intent i = new Intent(c, MessageActivity.class);
        // NEW_TASK allows starting from a context that is not an Activity, such as the
        // application.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // args needs at least two entries, or this throws ArrayIndexOutOfBoundsException. Entries
        // after the third are ignored.
        i.putExtra(PARAM_TITLE, args[0]);
        i.putExtra(PARAM_MESSAGE, args[1]);
        if (args.length > 2)
        {
            i.putExtra(PARAM_BUTTON, args[2]);
        }
        c.startActivity(i);
    }
}
