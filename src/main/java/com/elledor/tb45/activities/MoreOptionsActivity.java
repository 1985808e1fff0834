/*
 * Builds a settings form at runtime from DataManager.jarrMoreOptions, a JSON array whose entries
 * are [type, widget] pairs. The types handled are text, date, checkbox, multiple and select. Each
 * input view is tagged with its widget's "name". Its listener writes the user's choice into that
 * widget's "answer" field through saveStringAsAnswer, which stores the whole array in shared
 * preferences under "dynoptions". Multiple-choice widgets go through a dialog: the button fills
 * the shared _options, _values, _selections and _xmlname fields, then calls showDialog;
 * onCreateDialog builds the dialog from them, and its OK button calls printSelectedOptions.
 */
package com.elledor.tb45.activities;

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

import com.elledor.tb45.DataManager;
import com.elledor.tb45.R;
import com.elledor.tb45.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles only the back button itself; every dynamic widget gets its own anonymous listener, keyed
 * by the view tag that holds the widget name.
 */
public class MoreOptionsActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = "Taxi-eng";
	
	/**
	 * Labels of the open multiple-choice dialog, in option order; _values and _selections run
	 * parallel to it, index for index.
	 */
	protected CharSequence[] _options;
	protected CharSequence[] _values;
	/**
	 * Ticked flags for the dialog; printSelectedOptions reads this same array that onCreateDialog
	 * hands to the dialog.
	 */
	protected boolean[] _selections;
	protected String[] _answers;
	protected String _dialogname;
	/**
	 * Name of the multiple widget whose dialog is open; printSelectedOptions uses it to save the
	 * answer and find the result text.
	 */
	String _xmlname;
	
	/**
	 * One result TextView per multiple widget, each tagged with its widget name, searched by
	 * getResultTextViewWithTag.
	 */
	ArrayList<TextView> allResultTexts = new ArrayList<TextView>();
	
	/**
	 * Static, so the counter is shared by every instance of this activity and keeps growing
	 * between them.
	 */
	static int dialogid = 0;
		
	/**
	 * Runs through showDialog, which caches a dialog per id; the button handler passes a fresh id
	 * each time so a new dialog is built from the current fields. It returns null while no
	 * multiple button has filled _options yet.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		if(_options == null)
		{
			return(null);
		}
		return new AlertDialog.Builder(this).setTitle(_dialogname)
                .setMultiChoiceItems(_options, _selections, new DialogSelectionClickHandler())
                .setPositiveButton("OK", new DialogButtonClickHandler())
                .create();
	}
	
    /**
     * Only logs each tick; the ticked state itself is read from _selections when OK is pressed.
     */
    public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener
    {
        public void onClick( DialogInterface dialog, int clicked, boolean selected )
        {
        	Log.d("Taxi-eng",  _options[clicked] + " selected: " + selected);
        }
    }
    
    public class DialogButtonClickHandler implements DialogInterface.OnClickListener
    {
        public void onClick( DialogInterface dialog, int clicked )
        {
            // The dialog has only an OK button, so this is the only case that acts; dismissing any
            // other way saves nothing.
            switch( clicked )
            {
                case Dialog.BUTTON_POSITIVE:
                    printSelectedOptions();
                    break;
            }
        }
    }
	  
	/**
	 * Joins the ticked values with commas for storage and their labels for display. With labels
	 * A,B,C, values a,b,c and A and C ticked, it stores "a,c" and shows "A,C". The save runs after
	 * each ticked item, so the last call holds the full list. With nothing ticked, the stored
	 * answer is removed and the shown text becomes empty.
	 */
	protected void printSelectedOptions()
    {
    	String result = new String("");
    	String showtext = new String("");
        // Counts whether a first item was written, so the comma goes only between items; after the
        // loop a 0 means nothing was ticked.
        int zaehler = 0;
    	for(int i = 0; i < _options.length; i++)
        {
        	Log.d(TAG,  _options[i] + " selected: " + _selections[i]);
    		if(_selections[i] == true) // Ist der i-te Wert ausgewählt?
    		{
    			String valuename = new String(_values[i].toString());
    			String labelname = new String(_options[i].toString());
    			if(zaehler == 0)
    			{
    				result += valuename;
    				showtext += labelname;
    				zaehler += 1;
    			}
    			else
    			{
    				result += "," + valuename;
    				showtext += "," + labelname;	
    			}
    			Log.d(TAG, "Value: " + result);
    			saveStringAsAnswer(result, _xmlname);
    		}
    	}
        
        if(zaehler == 0)
        {
        	saveStringAsAnswer(null, _xmlname);
        }
        
        TextView tv = getResultTextViewWithTag(_xmlname);
		tv.setText(showtext);
    }
	
	
	/**
	 * Returns true only for a non-empty dd.MM.yyyy date that is not before today. An empty string
	 * or a past date shows a toast and returns false. Text that does not parse returns false with
	 * no toast. SimpleDateFormat is lenient by default, so out-of-range day or month fields roll
	 * over instead of failing.
	 */
	public boolean checkDateString(String eingabe)
	{
		if(eingabe.equals(""))
		{	
			Toast myToast = Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT);
			myToast.show();
			return(false);
		}
		else
		{
			Log.d(TAG, "String is not empty");
			SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");
			try
			{
				Date myDate = inputFormatter.parse(eingabe);
	
				if(myDate != null)
				{
					Log.d(TAG, "String is of date format");
					Date jetzt = inputFormatter.parse(inputFormatter.format(new Date()));
					// The parsed date is midnight of that day and is compared with midnight of
					// today, so today's date is accepted.
					if(myDate.before(jetzt))
					{
						Toast myToast = Toast.makeText(this, R.string.TOAST_DateInPast, Toast.LENGTH_SHORT);
						myToast.show();
						return(false);
					}
					else
					{
						Log.d(TAG, "Date is not before now");
						return(true);
					}
					
				}
				else
				{
					Toast myToast = Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT);
					myToast.show();
					return(false);
				}
			}
			catch (ParseException e)
			{
				// A parse failure falls through to the final return false.
				e.printStackTrace();
				Log.d(TAG, "checkDateString ParseException");
			}
		}
		
		return(false);
	}

	
	/**
	 * Builds one inflated row per form entry and adds it to the options layout in array order. An
	 * entry whose JSON fails part-way keeps any view already added and moves on to the next entry.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options2);
		setTheme(android.R.style.Theme_Black);
		
	    // Back-Button
        Button backBT = (Button) findViewById(R.id.optionsBackButton);
        backBT.setText(R.string.Button_Back);
        backBT.setOnClickListener(this);

        
		Log.d(TAG, "MoreOptionsActivity onCreate");
		LinearLayout tl = (LinearLayout) findViewById(R.id.optionslayout);
		int tlwidth = tl.getWidth();
		
		// The same array that saveStringAsAnswer changes and serializes, so answers read here are
		// the ones saved earlier.
		JSONArray formdata = DataManager.jarrMoreOptions;
		for(int i = 0; i < formdata.length(); i++)
		{
			try
			{
				JSONArray header = formdata.getJSONArray(i);
			
				String typname = (String) header.get(0);
		
				JSONObject widget = (JSONObject) header.get(1);
				
				// Types other than the five handled here are skipped with no view.
				if(typname.equals("text"))
				{
				
					Log.d(TAG, "Textfeld");

   					String label = widget.getString("label");
   					String xmlname = widget.getString("name");
   					
   					Log.d(TAG, label);
   					Log.d(TAG, xmlname);

					LayoutInflater mInflater = LayoutInflater.from(getBaseContext());
					View view = mInflater.inflate(R.layout.dynamictext, null);
					view.setMinimumWidth(tlwidth);
					TextView tv = (TextView) view.findViewById(R.id.textView1);
					EditText et = (EditText) view.findViewById(R.id.editText1);
					et.setTag(xmlname);
					
					/* Listener soll bei Enter starten*/
					et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						   public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
						   {
							   boolean retval = false;

							   // Only the Done action saves and hides the keyboard; returning true
							   // consumes it. Other actions return false so the default handling
							   // goes on.
							   if (actionId == EditorInfo.IME_ACTION_DONE)
							   {
								   Log.d(TAG, "Eingabe beendet.");
								   EditText e = (EditText) v;
								   String s = (String) e.getTag();
								   saveStringAsAnswer(v.getText().toString(), s);
								   InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								   lManager.hideSoftInputFromWindow(e.getWindowToken(), 0);
								   retval = true;
							   }
							   return retval;
						   }
						});
					
					
					InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					lManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
					
					tv.setText(label);
					// The view is added before the saved answer is read. JSONObject.getString
					// throws when "answer" is absent or null, so a new field stays empty and the
					// outer catch ends this entry.
					tl.addView(view);

					// Inhalt laden, wenn Daten gespeichert sind
					String answer = widget.getString("answer");
					if (answer != null)
					{
						Log.d(TAG, "Answer: " + answer);
						et.setText(answer);
					}
				}
				
				else if(typname.equals("date"))
				{
					Log.d(TAG, "Date");

    					String label = widget.getString("label");
    					String xmlname = widget.getString("name");    					
    					
    					Log.d(TAG, label);
    					Log.d(TAG, xmlname);

    					LayoutInflater mInflater = LayoutInflater.from(getBaseContext());
    					View view = mInflater.inflate(R.layout.dynamicdate, null);
						TextView tv = (TextView) view.findViewById(R.id.dynDateText);
						EditText et = (EditText) view.findViewById(R.id.dynDateEdit);
						et.setTag(xmlname);
						
						/* Listener soll bei Enter starten*/
						et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							   public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
							   {
								  boolean retval = false;

								   // Accepts both Done and Go. The keyboard is hidden even when
								   // the date fails the check, and in that case the stored answer
								   // stays unchanged.
								   if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO)
								   {
									   Log.d(TAG, "Eingabe beendet.");
									   EditText e = (EditText) v;
									   String s = (String) e.getTag();
									   String eingabe = v.getText().toString();
									   
									   // Validation happens only here, so a saved date is always
									   // non-empty, parses, and was not in the past when it was
									   // entered.
									   if(checkDateString(eingabe) == true)
									   {
										   saveStringAsAnswer(eingabe, s);
									   }
									   
									   InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									   lManager.hideSoftInputFromWindow(e.getWindowToken(), 0);
									   retval = true;
								   }
								   return retval;
							   }
							});
						
						
						InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						lManager.hideSoftInputFromWindow(et.getWindowToken(), 0);

    					tv.setText(label);
    					tl.addView(view);
    					
    					// Inhalt laden, wenn Daten gespeichert sind
    					String answer = widget.getString("answer");
    					if(answer != null)
    					{
    						Log.d(TAG, "Answer: " + answer);
    						et.setText(answer);
    					}
				}
				
				else if(typname.equals("checkbox"))
				{
					Log.d(TAG, "Checkbox");

   					String label = widget.getString("label");
   					String xmlname = widget.getString("name");
   				
   					Log.d(TAG, label);
   					Log.d(TAG, xmlname);

					LayoutInflater mInflater = LayoutInflater.from(getBaseContext());
					View view = mInflater.inflate(R.layout.dynamicswitch, null);
					TextView tv = (TextView) view.findViewById(R.id.dynSwitchText);
					
					tv.setText(label);
					
					ToggleButton togglebutton = (ToggleButton) view.findViewById(R.id.dynSwitchToggle);
					togglebutton.setTag(xmlname);
					String on = getResources().getString(R.string.Switch_On);
					String off = getResources().getString(R.string.Switch_Off);
					togglebutton.setTextOff(off);
					togglebutton.setTextOn(on);
					
					// Stores "1" for on and "0" for off.
					togglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						   public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) 
						   {
							
							   String tag = (String) buttonView.getTag();
	
							   String value = "0";
							   if(isChecked == true)
							   {
								   value = "1";
							   }
							   saveStringAsAnswer(value, tag);
						   }
						});
					// The listener is attached before the saved state is restored. Restoring a
					// stored "1" switches the button on, which fires the listener and writes "1"
					// back; any other stored value leaves it off.
					tl.addView(view);

					try
					{
        				String answer = widget.getString("answer");
        				if(answer != null)
        				{
        					Log.d(TAG, "Answer: " + answer);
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
					catch (JSONException e)
					{
						e.printStackTrace();
						Log.d(TAG, "No answer found for checkbox");
					}
				}
				
				else if(typname.equals("multiple"))
				{
					Log.d(TAG, "Multi");


   					String label = widget.getString("label");
   					String xmlname = widget.getString("name");
   					
   					Log.d(TAG, label);
   					Log.d(TAG, xmlname);

					LayoutInflater mInflater = LayoutInflater.from(getBaseContext());
					View view = mInflater.inflate(R.layout.dynamicmulti, null);
					TextView tv = (TextView) view.findViewById(R.id.dynMultiText);
					tv.setText(label);
					
					// Shows the labels of the stored values; the tag lets printSelectedOptions
					// find this view again after the dialog closes.
					TextView tvResult = (TextView) view.findViewById(R.id.dynMultiAuswahl);
					tvResult.setTag(xmlname);
					allResultTexts.add(tvResult);
					
					try
					{
        				String answer = widget.getString("answer");
        				// A stored "a,c" with options a→A and c→C becomes "A,C". A value with no
        				// matching option gets a null label, which the concatenation shows as
        				// "null". With no stored answer, getString throws and the text stays
        				// empty.
        				String[] chosen = answer.split(",");
        				String showtext = new String("");
        				int zaehler = 0;
        				for(int h = 0; h < chosen.length; h++)
        				{
        					String answername = new String(chosen[h].toString());
        					String answerlabel = getLabelWithValue(xmlname, answername);
        					if(zaehler == 0)
        					{
        						showtext += answerlabel;
        						zaehler += 1;
        					}
        					else
        					{
        						showtext += "," + answerlabel;
        					}
        				}
        				
        				tvResult.setText(showtext);
					}
        				catch (JSONException e)
					{
						e.printStackTrace();
						Log.d(TAG, "No answer found for display");
					}
					
					
					
					Button button = (Button) view.findViewById(R.id.dynMultiButton);
					button.setTag(xmlname);
					button.setOnClickListener(new View.OnClickListener() {
					       public void onClick(View v) {
					    	   
					    	   Log.d(TAG, "ClickOnOpenDialogButton");						    	
					    	   Button b = (Button) v;
					    	   
					    	   String tag = (String) b.getTag();
					    	   
					    	   // Reloads the widget by name on every click, so the dialog starts
					    	   // from the latest saved answer, not the one present at creation.
					    	   JSONObject jo = getJSONObjectWithName(tag);
					    	   
					    	   try
							{
					    		   	String label = jo.getString("label");
					    		   	_dialogname = new String(label);
					    		   	JSONArray options = jo.getJSONArray("options");
					    		   	
					    		   	// Answers
					    		   	Log.d(TAG, "trying to find answers");
					    		   	// Cleared first so an earlier dialog's answers cannot tick
					    		   	// items in this one.
					    		   	_answers = null;
					    		   	try
								{
					    		   	String answer = jo.getString("answer");
					    		   	if(answer != null)
					    		   	{
					    		   		_answers = answer.split(",");
					    		   	}
								}
								catch (JSONException e)
								{
									e.printStackTrace();
									Log.d(TAG, "No answer found for multiple");
								}
								Log.d(TAG, "Going on");

					    		   	int numberOfOptions = options.length();
					    		   	
					    		   	// New arrays on each click. The selections start all false and
					    		   	// are then set only for values found in the stored answer.
					    		   	_options = new CharSequence[numberOfOptions];
					    		   	_selections = new boolean[numberOfOptions];
					    		   	_values = new CharSequence[numberOfOptions];
					    		   	
					    		   	for(int j = 0; j < options.length(); j++)
					    		   	{
					    		   		JSONObject item = options.getJSONObject(j);
					    		   		if(item != null)
					    		   		{
					    		   			String itemlabel = item.getString("label");
					    		   			String value = item.getString("value");
					    		   			
					    		   			Log.d(TAG, itemlabel);
					    		   			
					    		   			_options[j] = itemlabel;
					    		   			_values[j] = value;
					    		   			/* Name ist gleich dem Namen des Button */

					    		   			_xmlname = tag;
					    		   		}
					    		   	}
					    		   	
					    		   	
								// A value is ticked when any stored answer equals it exactly.
								// Stored answers that match no value are ignored.
								if(_answers != null)
								{
									for(int l = 0; l < _values.length; l++)
									{
										String val = (String) _values[l];
										
										Log.d(TAG, val);
										
										for(int m = 0; m < _answers.length; m++)
										{
											String ans = _answers[m];
											Log.d(TAG, ans);
											if(ans.equals(val))
											{
												Log.d(TAG, ans + val + " sind gleich");
												/* Einfach auf true gesetzt */
												_selections[l] = true;
											}
											else
											{
												Log.d(TAG, ans + val + " sind nicht gleich");
												
											}
										}
									}
								}
								
					    		   	// The counter advances before each show, so every dialog gets
					    		   	// a new id and onCreateDialog runs again.
					    		   	dialogid += 1;
					    		   	showDialog(dialogid);
					    		   	
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
					       }
					     });
					
					Log.d(TAG, "Tag: " + xmlname);
					tl.addView(view);
				}
				
				else if(typname.equals("select"))
				{
					Log.d(TAG, "Select");
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					// Stays null when no answer is stored; then no stored selection is applied
					// further down.
					String answer = null;
					try
					{
						answer = widget.getString("answer");
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					
					JSONArray options = widget.getJSONArray("options");

					Log.d(TAG, label);
					Log.d(TAG, xmlname);
					
					LayoutInflater mInflater = LayoutInflater.from(getBaseContext());
					View view = mInflater.inflate(R.layout.dynamicselect, null);
					TextView tv = (TextView) view.findViewById(R.id.dynSelText);
					tv.setText(label);
					
					Spinner sp = (Spinner) view.findViewById(R.id.dynSelSpinner);
					sp.setTag(xmlname);
					Log.d(TAG, "Tag: " + xmlname);
					
					// Holds labels only; the listener maps the chosen label back to its value
					// through getValueWithLabel.
					ArrayList<String> optionen = new ArrayList<String>();
					for(int j = 0; j < options.length(); j++)
					{
						JSONObject item = options.getJSONObject(j);
						if(item != null)
						{
							String itemlabel = item.getString("label");
							Log.d(TAG, itemlabel);
							optionen.add(itemlabel);
						}
					}
					Log.d(TAG, "Anzahl Optionen: " + optionen.size());
					ArrayAdapter<String> arrayAdater = 
							new ArrayAdapter<String>(this,
					        android.R.layout.simple_spinner_item, optionen);
					arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp.setAdapter(arrayAdater);
					
					// Spinner reports its initial selection to this listener once laid out, so the
					// shown option's value can be saved without any user action.
					sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					    @Override
					    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					        // If two options share a label, getValueWithLabel returns the first
					        // one's value.
					        String text = parent.getSelectedItem().toString();
					        Spinner s = (Spinner) parent;
					        String tag = (String) s.getTag();
					        String value = getValueWithLabel(tag, text);
					        saveStringAsAnswer(value, tag);
					    }

					    @Override
					    public void onNothingSelected(AdapterView<?> parent) {
					    	
					    }

					});
					
					tl.addView(view);
					
					// Restores the stored choice by matching values. Passing true animates the
					// change, and the listener then saves that same value again.
					for(int j = 0; j < options.length(); j++)
					{
						JSONObject item = options.getJSONObject(j);
						if(item != null)
						{
							item.getString("label");
							String itemvalue = item.getString("value");
							if(answer != null)
							{
								if(answer.equals(itemvalue))
								{
									sp.setSelection(j, true);
								}
							}
						}
					}
					
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Writes the answer into the named widget object inside DataManager.jarrMoreOptions, then
	 * stores the whole array as one string. An unknown or null name finds no object, and nothing
	 * is saved. A null answer removes the "answer" key.
	 */
	public void saveStringAsAnswer(String answer, String xmlname)
	{
		Log.d(TAG,  "saveStringAsAnswer");
		Log.d(TAG, "Answer:" + answer + "  tag:" + xmlname);
		JSONObject jo = getJSONObjectWithName(xmlname);
		
		if(jo != null)
		{
			try
			{
				jo.put("answer", answer);
				
				TaxiApplication myApplication = TaxiApplication.getInstance(this);
			    SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
				SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
				// The full array is serialized on every change, so the stored copy always reflects
				// every widget's current answer.
				String json = DataManager.jarrMoreOptions.toString();
				Log.d(TAG, "jo to String: " + json);
				prefsEditor.putString("dynoptions", json);
				// commit writes synchronously on the calling thread before returning.
				prefsEditor.commit();
				Log.d(TAG, "Changes commited");
			}
				catch (JSONException e)
			{
				Log.d(TAG, "saveStringAsAnswer JSON exception");
				e.printStackTrace();
			}
		}
	}
	
	

	/**
	 * Linear search over the form array that returns the first widget whose "name" equals the
	 * given name. An entry whose name cannot be read is skipped. A null name or no match returns
	 * null.
	 */
	public JSONObject getJSONObjectWithName(String name)
	{
		if(name != null)
		{
			JSONArray formdata = DataManager.jarrMoreOptions;
		
			for(int i = 0; i < formdata.length(); i++)
			{
				try
				{
					JSONArray header = formdata.getJSONArray(i);
						
					String typname = (String) header.get(0);
				
					JSONObject widget = (JSONObject) header.get(1);
				
					String xmlname = widget.getString("name");
					if(name.equals(xmlname) == true)
					{
						return(widget);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		return(null);
	}
	
	/* Hier wird bei einem Label der Value gesucht */
	public String getValueWithLabel(String xmlname, String label)
	{
		// Scans the widget's options in order and returns the first value whose label matches. It
		// returns null for an unknown name, an unknown label or a JSON error.
		JSONObject o = getJSONObjectWithName(xmlname);
		// Wenn Name nicht gefunden, immer noch null == true
		if(o != null)
		{
			try
			{
				JSONArray options = o.getJSONArray("options");
				for(int i = 0; i < options.length(); i++)
				{
					JSONObject itemlist = options.getJSONObject(i);
					String l = itemlist.getString("label");
					if(l.equals(label))
					{
						String value = itemlist.getString("value");
						return(value);
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				Log.d(TAG, "JSON exception");
			}
		}
		return(null);
	}
	
	public String getLabelWithValue(String xmlname, String value)
	{
		JSONObject o = getJSONObjectWithName(xmlname);
		// Wenn Name nicht gefunden, immer noch null == true
		if(o != null)
		{
			try
			{
				// Reverse of getValueWithLabel: the first option whose value matches supplies the
				// label, and anything else gives null.
				JSONArray options = o.getJSONArray("options");
				for(int i = 0; i < options.length(); i++)
				{
					JSONObject itemlist = options.getJSONObject(i);
					String v = itemlist.getString("value");
					if(v.equals(value))
					{
						String label = itemlist.getString("label");
						return(label);
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				Log.d(TAG, "get LabelWithValueJSON exception");
			}
		}
		return(null);
	}

	
	/**
	 * Returns the first result view whose tag equals the given tag, or null when no multiple
	 * widget with that name was built.
	 */
	public TextView getResultTextViewWithTag(String tag)
	{
		for(int i = 0; i < allResultTexts.size(); i++)
		{
			TextView t = allResultTexts.get(i);
			String testtag = (String) t.getTag();
			if(testtag.equals(tag))
			{
				return(t);
			}
		}
		return(null);
	}

	
	
	@Override
	public void onClick(View v)
	{
		// Only the back button is registered here; it closes the activity, and the answers are
		// already saved as each change happens.
		switch (v.getId()) {
        case R.id.optionsBackButton:
            finish();
        	break;
        	}
	}
}
