/*
 * Shows a title, a message and a button that closes the screen, with all texts passed as intent
 * extras.
 */
package com.elledor.tb53.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elledor.tb53.R;

public class MessageActivity extends Activity {
	
	
	
	/*
	 * param[0] - title
	 * param[1] - message
	 * param[2] - button text (optional) 
	 */
	public static void startMessageActivity(Context c,String ... params){
		// At least two params are required, otherwise params[1] throws; FLAG_ACTIVITY_NEW_TASK
		// lets the screen be started from a context that is not an activity.
		Intent ii=new Intent(c,MessageActivity.class);
		ii.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ii.putExtra(PARAM_TITLE, params[0]);
		ii.putExtra(PARAM_MESSAGE, params[1]);
		if(params.length>2){
			ii.putExtra(PARAM_BUTTON, params[2]);
		}
		c.startActivity(ii);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_message);
		setTheme(android.R.style.Theme_Black);
		Intent i=getIntent();
		setTitle(i.getStringExtra(PARAM_TITLE));

		TextView message=(TextView)findViewById(R.id.MessageActivity_Message);
		message.setText(i.getStringExtra(PARAM_MESSAGE));

		Button b=(Button)findViewById(R.id.MessageActivity_ok);

		String s=i.getStringExtra(PARAM_BUTTON);
		// Without a button param, the layout's own button text is kept.
		if(s!=null){
			b.setText(s);
		}

		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * Extra keys shared by startMessageActivity and onCreate.
	 */
	public static final String PARAM_TITLE="titel";
	public static final String PARAM_MESSAGE="message";
	public static final String PARAM_BUTTON="button";
	
}
