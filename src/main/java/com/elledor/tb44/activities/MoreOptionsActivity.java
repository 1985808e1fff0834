/*
 * Builds an options form at run time from the shared JSON array in DataManager.jarrMoreOptions,
 * whose entries are pairs of a type string and a widget object. onCreate adds one row per entry
 * for the text, date, checkbox, multiple and select types, and fills each row from the widget's
 * "answer". Each edit goes through saveStringAsAnswer, which writes the answer into that same
 * widget object in place and then stores the whole array as JSON text under "dynoptions" in the
 * application's shared preferences. Multiple-choice rows work in three steps that share the
 * underscore fields: the row's button loads options and ticks into those fields, showDialog builds
 * the dialog from them, and OK turns the ticks back into an answer.
 */
package com.elledor.tb44.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elledor.tb44.DataManager;
import com.elledor.tb44.R;
import com.elledor.tb44.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener of the Back button, through the onClick method at the end of
 * the class.
 */
public class MoreOptionsActivity extends Activity implements View.OnClickListener 
{
	// Variables for Log output
	private final static String TAG="Taxi-eng";

	/**
	 * Raised before every showDialog call, so each dialog gets an id not used before. Because the
	 * field is static, all instances of the activity share the counter.
	 */
	static int dialogid=0;
	/**
	 * Stored values of the multiple widget being edited, split on commas. Null when that widget
	 * has no answer.
	 */
	protected String		_answers[];
	/**
	 * Option labels shown in the dialog. The entry at index j comes from the same option entry j
	 * as _values[j].
	 */
	protected CharSequence	_options[];
	/**
	 * Option values that are stored, index-aligned with _options.
	 */
	protected CharSequence	_values[];
	protected String 	_dialogname;
	/**
	 * Tick state for each option, passed to the dialog as its checked items; printSelectedOptions
	 * reads this array after OK.
	 */
	protected boolean 	_selections[];
	/**
	 * Name of the widget the open dialog belongs to, used when saving and when finding its result
	 * text.
	 */
	String _xmlname;
	
	/**
	 * Result TextViews of every multiple row, each tagged with its widget name, so
	 * printSelectedOptions can find the right one.
	 */
	ArrayList<TextView> allResultTexts = new ArrayList<TextView>();
	
	/**
	 * Called by showDialog. The id is not consulted; title, items and ticks come from the fields
	 * the button handler filled just before the call.
	 */
	protected Dialog onCreateDialog(int id) 
    {
		return new AlertDialog.Builder(this)
			.setTitle(_dialogname)
			.setMultiChoiceItems(_options,_selections,new DialogSelectionClickHandler())
			.setPositiveButton("OK", new DialogButtonClickHandler())
			.create();
    }

	/**
	 * Only logs each tick. The tick itself is read later from _selections.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener 
	{
		public void onClick(DialogInterface dialog, int clicked, boolean selected)
		{
			Log.d(TAG, _options[clicked] + " selected: " + selected) ;
		}
	}	
	
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener 
	{
		public void onClick( DialogInterface dialog, int clicked )
		{
			// Only the positive button is handled, so closing the dialog any other way leaves the
			// stored answer unchanged.
			switch( clicked )
			{
			case Dialog.BUTTON_POSITIVE:
				printSelectedOptions();
				break;
			}	
		}
	}

	/**
	 * Joins the values of the ticked options into the stored answer and their labels into the
	 * shown text, both in option order. Example: labels A, B, C with values a, b, c, where A and C
	 * are ticked, gives the answer "a,c" and the text "A,C".
	 */
	protected void printSelectedOptions() 
	{
		String result=new String("");
		String showtext=new String("");
		int zaehler=0;
		for (int i = 0; i < _options.length; i++) 
		{
			Log.d(TAG, _options[i] + " selected: " + _selections[i]) ;
			if(_selections[i])
			{
				String valuename=new String(_values[i].toString());
				String labelname=new String(_options[i].toString());
				
				// zaehler is only raised once, for the first ticked option, so it acts as a flag
				// for whether a comma must come before the next item.
				if(zaehler==0)
				{
					result=result+valuename;
					showtext=showtext+labelname;
					zaehler++;
				}
				else
				{
					result=result+","+valuename;
					showtext=showtext+","+labelname;
				}
				Log.d(TAG,"Value: "+result);
			}
		}
		// Saved once with the full list. If nothing is ticked, null removes the stored answer.
		saveStringAsAnswer(zaehler == 0 ? null : result,_xmlname);
		// The result view is found by the widget name set when the dialog was opened.
		TextView tv=getResultTextViewWithTag(_xmlname);
		tv.setText(showtext);
	}

	/**
	 * Returns true only for a non-empty string that parses as day.month.year and is not earlier
	 * than the current moment. A parsed date falls at midnight, so today's date is earlier than
	 * now and is treated as being in the past.
	 */
	@SuppressLint("SimpleDateFormat")
	public boolean checkDateString(String eingabe) 
	{
		
		if(!eingabe.equals(""))
		{
				Log.d(TAG,"String is not empty");
			    SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");          

		        try 
		        {
		            Date date = inputFormatter.parse(eingabe);   
		            if(date!=null)
		            {
						Log.d(TAG,"String is of date format");
		            	Date now = new Date();
		            	
		            	if (!date.before(now))
		            	{
		            		Log.d(TAG,"Date is not before now");
		            		return true;
		            	}
		            	else
		            	{
		            		// Parsed but in the past: shows a message and falls through to return
		            		// false.
		            		Toast.makeText(this, R.string.TOAST_DateInPast, Toast.LENGTH_SHORT).show();
		            	}
		            }
		            else
		            {
		            	Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
		            }

		        } 
		        catch (ParseException e) 
		        {
		            // Text that cannot be parsed returns false without a message to the user.
		            e.printStackTrace();
		            Log.d(TAG,"checkDateString ParseException");
		        }			
		}
		else
		{
			// An empty string returns false with the no-valid-date message.
			Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
		}
		return false;
	}	

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.options2);
        setTheme(android.R.style.Theme_Black);
        Button backBT = (Button)findViewById(R.id.optionsBackButton);
        backBT.setText(R.string.Button_Back);
        backBT.setOnClickListener(this);  
      
       Log.d(TAG,"MoreOptionsActivity onCreate");
   		// find the layout
        final LinearLayout tl = (LinearLayout)findViewById(R.id.optionslayout);
        int tlwidth=tl.getWidth();  
        
   		// get the jsonarray
        JSONArray formdata = DataManager.jarrMoreOptions;
   		
   		// Each entry is handled in its own try, so a JSONException in one entry skips the rest of
   		// that entry only, and the loop goes on with the next one.
   		for (int i=0;i<formdata.length();i++)
   		{
            try
            {
       	   		// get the entry: Typ and DetailsData
                JSONArray header = formdata.getJSONArray(i);
                // The type is checked with separate if blocks; an unknown type adds no row.
                String typname=(String)header.get(0);
           		JSONObject widget = (JSONObject)header.get(1);
           		// case textfield
           		if(typname.equals("text"))
           		{
           			Log.d(TAG,"Textfeld");
           			String label = widget.getString("label");
           			final String xmlname = widget.getString("name"); 
           			Log.d(TAG,label);
           			Log.d(TAG,xmlname);
           			final ViewGroup parent = tl;
           			// create view
           			LayoutInflater li= LayoutInflater.from(getBaseContext());
           			View tr = li.inflate(R.layout.dynamictext,null);
           			tr.setMinimumWidth(tlwidth);
           			final TextView tv = (TextView)tr.findViewById(R.id.textView1);
           			final EditText et = (EditText)tr.findViewById(R.id.editText1);
           			// The widget name is kept in the view's tag, and the listener reads it back to
           			// know which answer to save.
           			et.setTag(xmlname);
           			et.setOnEditorActionListener(new EditText.OnEditorActionListener() 
           			{
           				@Override
           				public boolean onEditorAction(TextView v, int actionId,KeyEvent event) 
           				{
           					boolean handled = false;
           					// Text is saved only when the keyboard's done action is used; text
           					// left in the field any other way is not saved.
           					if (actionId == EditorInfo.IME_ACTION_DONE) 
           					{
           						Log.d(TAG,"Eingabe beendet.");
           				 			            						
           						EditText e=(EditText)v;
           						String s=(String)e.getTag();	            							

           						saveStringAsAnswer(v.getText().toString(),s);
           						// vorm Verlassen noch Tastatur verschwinden lassen
           						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
           						imm.hideSoftInputFromWindow(e.getWindowToken(), 0);	

           						handled = true;
           					}
           					return handled;
           				}
           			});
    	            	InputMethodManager mgr = (InputMethodManager) 
    	            			getSystemService(Context.INPUT_METHOD_SERVICE);
    	            	mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
           			tv.setText(label);           			
           			parent.addView(tr);           			
           			// getString throws when there is no "answer" key; the row has already been
           			// added above, so it stays with an empty field.
           			String answer=widget.getString("answer");
           			if(answer != null)
           			{
           				Log.d(TAG,"Answer: "+answer);
           				et.setText(answer);
           			}
           		}
           		
           		// case datefield
           		if(typname.equals("date"))
           		{
           			Log.d(TAG,"Date");
           			String label = widget.getString("label");
           			final String xmlname = widget.getString("name"); 
           			Log.d(TAG,label);
           			Log.d(TAG,xmlname);
           			final ViewGroup parent = tl;
           			// create view
           			LayoutInflater li= LayoutInflater.from(getBaseContext());
           			View tr = li.inflate(R.layout.dynamicdate,null);
           			final TextView tv = (TextView)tr.findViewById(R.id.dynDateText);
           			final EditText et = (EditText)tr.findViewById(R.id.dynDateEdit);
           			et.setTag(xmlname);
           			et.setOnEditorActionListener(new EditText.OnEditorActionListener() 
           			{
           				@Override
           				public boolean onEditorAction(TextView v, int actionId,KeyEvent event) 
           				{
           					boolean handled = false;
           					// Done and Go both end input. The keyboard is hidden and the event
           					// counts as handled even when the date is rejected.
           					if (actionId == EditorInfo.IME_ACTION_DONE ||
           							actionId == EditorInfo.IME_ACTION_GO) 
           					{
           						Log.d(TAG,"Eingabe beendet.");
           				 			            						
           						EditText e=(EditText)v;
           						String s=(String)e.getTag();
           						
           						String eingabe = v.getText().toString();
           						// A rejected date is not saved, so the stored answer keeps its
           						// earlier value while the field shows the rejected text.
           						if(checkDateString(eingabe))
           						{
           							saveStringAsAnswer(eingabe,s);  
           						}
           						// vorm Verlassen noch Tastatur verschwinden lassen
           						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
           						imm.hideSoftInputFromWindow(e.getWindowToken(), 0);	

           						handled = true;
           					}
           					return handled;
           				}
           			});
    	            	InputMethodManager mgr = (InputMethodManager) 
    	            			getSystemService(Context.INPUT_METHOD_SERVICE);
    	            	mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
      			
           			tv.setText(label);           			
           			parent.addView(tr);           			
           			String answer=widget.getString("answer");
           			if(answer != null)
           			{
           				Log.d(TAG,"Answer: "+answer);
           				et.setText(answer);
           			}
           		}
           		
           		// case switch
           		if(typname.equals("checkbox"))
           		{
           			Log.d(TAG,"Checkbox");
           			String label = widget.getString("label");
           			final String xmlname = widget.getString("name"); 
           			Log.d(TAG,label);
           			Log.d(TAG,xmlname);
           			final ViewGroup parent = tl;
           			// create view
           			LayoutInflater li= LayoutInflater.from(getBaseContext());
           			View tr = li.inflate(R.layout.dynamicswitch,null);
           			final TextView tv = (TextView)tr.findViewById(R.id.dynSwitchText);		
           			tv.setText(label);
           			final ToggleButton togglebutton = (ToggleButton) tr.findViewById(R.id.dynSwitchToggle);
           			togglebutton.setTag(xmlname);
           			
           		 	// The toggle's on and off captions come from string resources.
           		 	String on = getResources().getString(R.string.Switch_On);
           		 	String off = getResources().getString(R.string.Switch_Off);
           		 	
           			togglebutton.setTextOff(off);
           			togglebutton.setTextOn(on);

           			togglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
           			{
           				// Stores "1" when switched on and "0" when switched off.
           				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
           				{
           					// find the correct answer
           					String tag=(String)buttonView.getTag();
           					String answervalue="0";
           					if(isChecked)
           						answervalue="1";
           					
           					saveStringAsAnswer(answervalue,tag);	           					
           				}
           			});           			
          			// The listener is attached before the state is set, so setChecked(true) below
          			// changes the state and saves "1" again. setChecked(false) on a new toggle,
          			// which starts off, changes nothing and saves nothing.
          			parent.addView(tr);          			
           			try
           			{
			   			String answer=widget.getString("answer");
	           			if(answer != null)
	           			{
	           				Log.d(TAG,"Answer: "+answer);
	           				// Any answer other than "1" shows the toggle as off.
	           				if(answer.equals("1"))
	           				{
	           					togglebutton.setChecked(true);
	           				}
	           				else
	           				{
	           					togglebutton.setChecked(false);
	           				}
	           			}
           			}
           			catch(JSONException e)
           			{
           				e.printStackTrace();
           				Log.d(TAG,"No answer found for checkbox");
           			}
           		}
           		
           		// case multiple
           		if(typname.equals("multiple"))
           		{
           			Log.d(TAG,"Multi");
           			String label = widget.getString("label");
           			final String xmlname = widget.getString("name"); 
           			Log.d(TAG,label);
           			Log.d(TAG,xmlname);
           			final ViewGroup parent = tl;
           			// create view
           			LayoutInflater li= LayoutInflater.from(getBaseContext());
           			View tr = li.inflate(R.layout.dynamicmulti,null);
           			final TextView tv = (TextView)tr.findViewById(R.id.dynMultiText);	
           			
           			tv.setText(label);       			
           			final TextView tvResult = (TextView)tr.findViewById(R.id.dynMultiAuswahl);
           			tvResult.setTag(xmlname);

           			// Registered here so printSelectedOptions can find this row's result text by
           			// its tag.
           			allResultTexts.add(tvResult);
           			try
           			{
	           			String answer=widget.getString("answer");
	           			// The stored values are turned back into labels for display. Example:
	           			// answer "a,c" with options a→A and c→C shows "A,C".
	           			String chosen[] = answer.split(",");
	           			
	           			// Show all Options delimited by ','
	           			String showtext=new String("");
	           			int zaehler=0;
						for(int h=0;h<chosen.length;h++)
						{
							String answername=new String(chosen[h].toString());
							String answerlabel=getLabelWithValue(xmlname,answername);
							if(zaehler==0)
							{
								showtext=showtext+answerlabel;
								zaehler++;
							}
							else
							{
								showtext=showtext+","+answerlabel;
							}
							
						}
						tvResult.setText(showtext);
           			}
           			catch(JSONException e)
           			{
           				e.printStackTrace();
           				Log.d(TAG,"No answer found for display");
           			}
           			Button button = (Button)tr.findViewById(R.id.dynMultiButton);
           			button.setTag(xmlname);
           			// Each click reloads options and answers from the widget's JSON, so the dialog
           			// always starts from the stored answer and not from earlier ticks.
           			button.setOnClickListener(new View.OnClickListener() 
           			{
					@Override
					public void onClick(View v) 
					{
						Log.d(TAG,"ClickOnOpenDialogButton");
						Button b = (Button)v;
						
						String tag=(String)b.getTag();
						
						JSONObject jo=getJSONObjectWithName(tag);
						try 
						{
							String label = jo.getString("label");
			    			_dialogname= new String( label);	    					    	    			

							JSONArray options = jo.getJSONArray("options");
							// find the correct answers
	    					
	    					Log.d(TAG,"trying to find answers");
				       		
				       		try
				       		{
					       		// getString throws when there is no answer. In that case _answers
					       		// stays null.
					       		_answers=null;
					       		String answer=jo.getString("answer");
					       		
					       		if(answer != null)
					       		{
					       			_answers=answer.split(",");
					       		}
				       		}
				       		catch(JSONException e)
				       		{
				       			e.printStackTrace();
				       			Log.d(TAG,"No answer found for multiple");
				       		}
				       		
	    					Log.d(TAG,"Going on");
			    			int numberOfOptions=options.length();
			    			// Fresh arrays sized to this widget's options replace those of any
			    			// dialog opened before.
			    			_options = new  CharSequence[numberOfOptions];
			    			_selections = new boolean[numberOfOptions];
			    			// Values sind value, Options sind label
			    			_values= new CharSequence[numberOfOptions];
						
			    			for (int j=0;j<options.length();j++)
							{
								JSONObject item=options.getJSONObject(j);
								if(item!=null)
								{
									String itemlabel=item.getString("label");	
									String value=item.getString("value");	
									Log.d(TAG,itemlabel);
									_options[j]=itemlabel;
									_values[j]=value;
									// _xmlname takes this tag only inside the loop, so it is set
									// only when the widget has at least one option.
									_xmlname=tag;
								}							
							}
			    			
			    			// Every value is compared with every stored answer. Example: values a,
			    			// b, c and answers "c" and "a" give ticks true, false, true.
			    			if(_answers!=null)
			    			{
			    				for(int l=0;l<_values.length;l++)
			    				{
			    					String val=(String)_values[l];
			    					Log.d(TAG,val);
			    					
			    					for(int m=0;m<_answers.length;m++)
			    					{
			    						String ans=_answers[m];
			    						Log.d(TAG,ans);
			    						
			    						if(ans.equals(val))
			    						{
			    							Log.d(TAG,ans+val+" sind gleich");
			    							_selections[l]=true;
			    						}
			    						else
			    						{
			    							Log.d(TAG,ans+val+" sind nicht gleich");
			    						}
			    					}
			    				}
			    			}
			    			
			    			// a new id each time so that onCreateDialog builds a fresh dialog
			    			dialogid++;
			    			// showDialog leads to onCreateDialog, which builds the dialog from the
			    			// fields set above.
			    			showDialog(dialogid);
						} 
						catch (JSONException e) 
						{
							e.printStackTrace();
						}
					}
           			});
           			Log.d(TAG,"Tag: "+xmlname);
					parent.addView(tr);
					
        		
           		}
           		
           		// case select
           		if(typname.equals("select"))
           		{
           			Log.d(TAG,"Select");
           			String label = widget.getString("label");
           			final String xmlname = widget.getString("name"); 
           			// Unlike the other types, a missing answer is caught here, so a select row
           			// without one is still built and simply has no preselection.
           			String answer=null;
           			try
           			{
	           			answer= widget.getString("answer");
           			}
           			catch(JSONException e)
           			{
           				e.printStackTrace();
           			}
           			JSONArray options=widget.getJSONArray("options");
           			
           			Log.d(TAG,label);
           			Log.d(TAG,xmlname);
           			
           			final ViewGroup parent = tl;
           			// create view
           			LayoutInflater li= LayoutInflater.from(getBaseContext());
           			View tr = li.inflate(R.layout.dynamicselect,null);
           			final TextView tv = (TextView)tr.findViewById(R.id.dynSelText);		
           			tv.setText(label);
           			final Spinner sp = (Spinner) tr.findViewById(R.id.dynSelSpinner);
           			sp.setTag(xmlname);
           			Log.d(TAG,"Tag: "+xmlname);
					// Spinner Drop down elements

           			ArrayList<String> optionen = new ArrayList<String>();

					// Labels are added in option order, so spinner position j matches options
					// entry j; the preselection loop below depends on this.
					for(int j=0;j<options.length();j++)
					{
						JSONObject item=options.getJSONObject(j);
						if(item!=null)
						{
							String itemlabel=item.getString("label");	
							Log.d(TAG,itemlabel);
							optionen.add(itemlabel);
						}							
					}
					
					Log.d(TAG,"Anzahl Optionen: "+optionen.size());
					// Creating adapter for spinner
					ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(
							this, android.R.layout.simple_spinner_item, optionen);
					 
					// Drop down layout style - list view with radio button
					arrayAdater
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp.setAdapter(arrayAdater);
					// The spinner shows labels but stores values: the chosen label is mapped back
					// to its value through the widget's options before saving.
					sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
					{
						@Override
						public void onItemSelected(AdapterView<?> parent,View view, int pos, long id) 
						{
							String text = parent.getSelectedItem().toString();
							Spinner e=(Spinner)parent;
							String s=(String)e.getTag();
							
							String value=getValueWithLabel(s,text);
							saveStringAsAnswer(value,s);
						}
						@Override
						public void onNothingSelected(AdapterView<?> arg0) 
						{
						}
			        });	
					parent.addView(tr);
					// Second pass after the row is added: selects the position whose value equals
					// the stored answer. If several options share that value, the last one is
					// selected.
					for(int j=0;j<options.length();j++)
					{
						JSONObject item=options.getJSONObject(j);
						if(item!=null)
						{
							String itemlabel=item.getString("label");	
							String itemvalue=item.getString("value");
							
							if((answer!=null)&&(answer.equals(itemvalue)))
							{
								sp.setSelection(j, true);	
							}
						}							
					}
           		}								
            } 
            catch (JSONException e) 
            {
                // Reached for a missing "label" or "name", a malformed entry, or a missing
                // "options" array.
                e.printStackTrace();              
            }     
   
   		}
   		
    }  
	 
	@Override
	protected void onStart() {
	    super.onStart();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	}	

	
	 /**
	  * Writes the answer into the widget object found by name. That object is an element of
	  * DataManager.jarrMoreOptions, so the shared array changes too, and the whole array is then
	  * stored as one JSON string. An unknown name changes and saves nothing.
	  */
	 public void saveStringAsAnswer(String answer,String xmlname)
	 {
		 Log.d(TAG,"saveStringAsAnswer");
		 Log.d(TAG,"Answer:"+answer+"  tag:"+xmlname);
		 JSONObject jo=getJSONObjectWithName(xmlname);
		 if(jo!=null)
		 {
			 try 
			 {
				 jo.put("answer",answer);
	     			TaxiApplication myApplication = TaxiApplication.getInstance(this);
	      			SharedPreferences appSharedPrefs = myApplication.getSharedPreferences(); 
	      			SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
					 
	     			String json = DataManager.jarrMoreOptions.toString();
					Log.d(TAG,"jo to String: "+json);

			    	prefsEditor.putString("dynoptions", json);
	      			// commit writes the preferences synchronously before returning.
	      			prefsEditor.commit();
					Log.d(TAG,"Changes commited");
			 } 
			 catch (JSONException e) 
			 {
				 Log.d(TAG,"saveStringAsAnswer JSON exception");
				 e.printStackTrace();
			 }
		 }
	 }
	
	 /**
	  * Linear search of the shared array for the first widget whose "name" equals the given name.
	  * A null name or no match returns null; entries that fail to parse are skipped.
	  */
	 public JSONObject getJSONObjectWithName(String name)
	 {
	     if (name != null) 
	     {
	    	 // get the jsonarray
	    	 JSONArray formdata = DataManager.jarrMoreOptions;
	    	 	   		
	    	 for (int i=0;i<formdata.length();i++)
	    	 {
	    		 try
	    		 {
	       	   		// get the entry: Typ and DetailsData
	    			 JSONArray header = formdata.getJSONArray(i);
	    			 String s=(String)header.get(0);
	    			 JSONObject widget = (JSONObject)header.get(1);
	    			 String xmlname = widget.getString("name");

	    			 if(name.equals(xmlname))
	    			 {
	    				 return widget;
	    			 }
	    		 }
	    		 catch(JSONException e)
	    		 {
	    			 e.printStackTrace();	    			 
	    		 }
	    	 }
	     }
		return null;
	}

	/**
	 * Returns the value of the first option whose label matches, or null when the widget or the
	 * label is not found. Example: options A→a, B→b with label "B" give "b".
	 */
	public String getValueWithLabel(String xmlname,String label)
	{
		JSONObject o=getJSONObjectWithName(xmlname);
		if(o!=null)
		{
        	try
			{
        		JSONArray options=o.getJSONArray("options");
        		for (int i=0;i<options.length();i++)
        		{
        			 JSONObject itemlist = options.getJSONObject(i);
        			 String l=itemlist.getString("label");
        			 if(l.equals(label))
        			 {
        				 String value=itemlist.getString("value");        				 
        				 return value;
        			 }
        		}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
				Log.d(TAG,"JSON exception");
			}
		}		
		return null;
	}
		
	/**
	 * Inverse of getValueWithLabel: returns the label of the first option whose value matches, or
	 * null.
	 */
	public String getLabelWithValue(String xmlname,String value)
	{
		JSONObject o=getJSONObjectWithName(xmlname);
		if(o!=null)
		{
       	try
			{
	       		JSONArray options=o.getJSONArray("options");
	       		for (int i=0;i<options.length();i++)
	       		{
	       			 JSONObject itemlist = options.getJSONObject(i);
	       			 String v=itemlist.getString("value");
	       			 if(v.equals(value))
	       			 {
	       				 String label=itemlist.getString("label");        				 
	       				 return label;
	       			 }
	       		}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
				Log.d(TAG,"get LabelWithValueJSON exception");
			}
		}		
		return null;
	}
		
	/**
	 * Returns the first registered result view whose tag equals the given name, or null when no
	 * multiple row has that name.
	 */
	public TextView getResultTextViewWithTag(String tag)
	{
		TextView t=null;
		for (int i=0;i<allResultTexts.size();i++)
		{
			t=allResultTexts.get(i);
			String testtag=(String)t.getTag();
			if(testtag.equals(tag))
				return t;
		}
		
		return null;
	}

	@Override
	public void onClick(View v) 
	{
		// Only the Back button is handled. It just closes the activity, because each answer was
		// already saved when it was edited.
		switch(v.getId())
		{
		case R.id.optionsBackButton:
			finish();
		break;
		}
	}    
	
}
