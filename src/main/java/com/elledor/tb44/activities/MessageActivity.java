/*
 * Shows a title, a message and one button, all taken from intent extras; the button closes the
 * screen. startMessageActivity fills those extras from its arguments in order (title, message,
 * optional button text) and starts the screen from any Context.
 */
package com.elledor.tb44.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elledor.tb44.R;

public class MessageActivity extends Activity {
	
  
	/**
	 * Extra keys shared by startMessageActivity and onCreate; both must use the same names.
	 */
	static final public String PARAM_TITLE   = "titel";
	static final public String PARAM_MESSAGE = "message";
	static final public String PARAM_BUTTON  = "button";
  
  
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.display_message);
    
    setTheme(android.R.style.Theme_Black);
    
    
    Intent i = getIntent();
    
    // titel
    setTitle(i.getStringExtra(PARAM_TITLE));
    
    TextView view = (TextView)findViewById(R.id.MessageActivity_Message);
    view.setText(i.getStringExtra(PARAM_MESSAGE));
    
    // ok button
    Button b = (Button)findViewById(R.id.MessageActivity_ok);
    String s = i.getStringExtra(PARAM_BUTTON); 
    // Without the extra, the button keeps the text from the layout.
    if (s!=null)
    	b.setText(s);
    b.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {			
			finish();
		}
	});
  }
  
  /**
   * Utility function using the parameter definitions defined above
   * @param c
   * @param args title, message and optional button text
   */
  public static void startMessageActivity(Context c, String ... args) {
	  // args needs at least two elements, or the index reads below throw
	  // ArrayIndexOutOfBoundsException; a fourth or later element is ignored.
	  Intent i = new Intent(c, MessageActivity.class);
      // FLAG_ACTIVITY_NEW_TASK is required when c is not an Activity, for example the application
      // context.
      i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
      i.putExtra(PARAM_TITLE, args[0]);
      i.putExtra(PARAM_MESSAGE, args[1]);
      if (args.length>2)
    	  i.putExtra(PARAM_BUTTON, args[2]);
      c.startActivity(i);
  }
}
