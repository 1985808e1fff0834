/*
 * Shows a title and message passed as intent extras, with one button that closes the screen.
 * startMessageActivity packs its positional arguments (title, message, optional button label) into
 * those extras and starts the activity. onCreate reads them back and keeps the layout's own button
 * label when none is given.
 */
package com.elledor.tb22.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elledor.tb22.R;

/**
 * Activity zur Anzeige von Mitteilungen.
 */
public class MessageActivity extends Activity
{
  public static final String PARAM_TITLE    = "titel";
  public static final String PARAM_MESSAGE  = "message";
  public static final String PARAM_BUTTON   = "button";
  
  /* (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.display_message);
    setTheme(android.R.style.Theme_Black);

    Intent i = getIntent();

    setTitle(i.getStringExtra(MessageActivity.PARAM_TITLE));

    TextView message = (TextView)findViewById(R.id.MessageActivity_Message);
    message.setText(i.getStringExtra(MessageActivity.PARAM_MESSAGE));     

    Button b = (Button)findViewById(R.id.MessageActivity_ok);

    String s = i.getStringExtra(MessageActivity.PARAM_BUTTON);

    // Without a button extra, the label defined in the layout stays.
    if(s != null)
    {
      b.setText(s);
    }

    b.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View arg0)
      { // Noop, simply close
        MessageActivity.this.finish();
      }
    });
  }

  /* creates intent with flags and adds required extras - params are title, message, button text*/
  public static void startMessageActivity(Context c, String... args)
  {
    Intent i = new Intent(c, MessageActivity.class);
    // FLAG_ACTIVITY_NEW_TASK lets this be started from a Context that is not an Activity, such as
    // the application.
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // args must have at least two entries, or indexing throws ArrayIndexOutOfBoundsException.
    // Entries after the third are ignored.
    i.putExtra(PARAM_TITLE, args[0]);
    i.putExtra(PARAM_MESSAGE, args[1]);
    
    if(args.length > 2)
    {
      i.putExtra(PARAM_BUTTON, args[2]);
    }

    c.startActivity(i);
  }
}
