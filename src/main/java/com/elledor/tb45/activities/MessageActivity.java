package com.elledor.tb45.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elledor.tb45.R;

/**
 * Shows a title, a message and one button that closes the screen. The content is taken from the
 * starting intent's extras.
 */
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

        TextView message = (TextView)findViewById(R.id.MessageActivity_Message);
        message.setText(i.getStringExtra(PARAM_MESSAGE));

        Button b=(Button)findViewById(R.id.MessageActivity_ok);
        String s =i.getStringExtra(PARAM_BUTTON);
        // Without a button text, the label from the layout stays.
        if(s != null)
        {
            b.setText(s);
        }

        b.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                finish();

            }

        });

    }

    /**
     * Startet die MessageActivity.
     * @param c Der Context der die MSGActivity startet
                * @param args   args[0] = Der Titel der MSG Activity... muss hier sein!
                *               args[1] = Die MSG die angezeigt wird
                *               args[2] = An optional parameter with the text for the Button.
     */

    public static void startMessageActivity(Context c, String... args)
    {

        // args must hold at least a title and a message; fewer raises
        // ArrayIndexOutOfBoundsException. Entries after the third are ignored.
        Intent i = new Intent(c,MessageActivity.class);

        // Required because c may be a non-Activity context, such as the application, which cannot
        // start an activity without a new task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(PARAM_TITLE, args[0]);
        i.putExtra(PARAM_MESSAGE, args[1]);


        if(args.length > 2)
        {
            i.putExtra(PARAM_BUTTON, args[2]);
        }

        c.startActivity(i);
    }

}
