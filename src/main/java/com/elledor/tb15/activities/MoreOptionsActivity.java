/*
 * Builds a form at runtime from the JSON array in DataManager.jarrMoreOptions. Each entry pairs a
 * widget type ("text", "date", "checkbox", "multiple" or "select") with an object holding label,
 * name, an optional answer and, for choice widgets, an options list of label/value objects.
 * onCreate inflates one row per entry and attaches listeners; each listener writes the user's
 * input back into that entry's "answer" through saveStringAsAnswer, which also stores the whole
 * array as JSON in shared preferences. Multiple-choice rows share the fields _options,
 * _selections, _values, _dialogname and _xmlname: a row's button fills them, showDialog builds the
 * dialog from them, and the dialog's OK button reads them back in printSelectedOptions. The widget
 * name is used as the view tag that links each view to its JSON entry.
 */
package com.elledor.tb15.activities;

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

import com.elledor.tb15.DataManager;
import com.elledor.tb15.R;
import com.elledor.tb15.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreOptionsActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = "Taxi-eng";
	
	protected CharSequence[] _options;  // Optionstexte 
    protected boolean[] _selections;  // Gewählte Optionen in eine bool-chen Array 
    protected String _dialogname;	   // Titel des Dialogs 
    protected CharSequence[] _values; // Werte der Optionen
    protected String[] _answers;	//Eventuell schon vorhandene Answers
    /**
     * Incremented before every showDialog call so each opening uses a new id. The Activity dialog
     * API calls onCreateDialog only once per id and reuses the cached dialog afterwards, so a
     * fresh id is what makes the dialog show the options just loaded. Because it is static, the
     * counter keeps growing across instances of this activity.
     */
    static int dialogid = 0;
    String _xmlname;   // Der eindeutige Bezeichner des aktuellen Widgets
    /**
     * Holds the result text views of the "multiple" rows only, each tagged with its widget name.
     * getResultTextViewWithTag searches this list to update the shown selection after the dialog
     * is confirmed.
     */
    ArrayList<TextView> allResultTexts = new ArrayList<TextView>();

    /**
     * Builds the multiple-choice dialog from whatever the shared fields hold when showDialog is
     * called. The dialog keeps each item's checked state in the _selections array passed to it.
     * That array is how printSelectedOptions later sees the user's choices, since the selection
     * handler below only logs.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
    	return new AlertDialog.Builder(this)
            .setTitle(_dialogname)
            .setMultiChoiceItems(_options, _selections, new DialogSelectionClickHandler())
            .setPositiveButton("OK", new DialogButtonClickHandler())
            .create();
	
	}
	/**
	 * Only logs each toggle; the checked state itself is kept in _selections by the dialog.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener
	{
		public void onClick(DialogInterface dialog, int clicked, boolean selected)
		{
			Log.d("Taxi-eng",_options[clicked] + " selected: " + selected);
			}
	}
	/**
	 * Reacts only to the OK button; any other button leaves the stored answer and the result text
	 * as they were.
	 */
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int clicked)
		{switch(clicked)
		{
		case DialogInterface.BUTTON_POSITIVE:
		    printSelectedOptions();
		    break;
		default:
            break;
			
		}
		}
		
	}
	/**
	 * Joins the values and the labels of the checked options, in option order, into two
	 * comma-separated strings. The values become the stored answer of the widget named by
	 * _xmlname, and the labels become the text of its result view. zaehler only marks whether the
	 * first item has been written, so no comma goes before it. For labels "A","B","C" with the
	 * first and third checked, showtext becomes "A,C".
	 */
	protected void printSelectedOptions()
	{
		 TextView tv; 
         String result = new String("");
         String showtext = new String("");
         int zaehler=0;
         for(int i=0; i<_options.length; i++)
             {
        	 Log.d(TAG,_options[i] + " selected: " + _selections[i]);
        	 if (_selections[i] == true)
        	 {
        		 String valuename = new String(_values[i].toString());
        		 String labelname = new String ( _options[i].toString());
        		 if (zaehler == 0)
        		 	{
        			 	result = result + valuename;
        			 	showtext = showtext+labelname;
        			 	zaehler++;
        		 	}
        		 else
        		 {
        			 result = result + "," +valuename;
        			 showtext = showtext+","+labelname;          			
        		 }
        		 Log.d(TAG,"Value: " + result);
         }
         }
         // Runs once after the loop and stores the full list. For values "a" and "c" selected,
         // the stored answer is "a,c". With no option selected the stored answer is removed.
         saveStringAsAnswer(zaehler > 0 ? result : null, _xmlname);
         

         // With nothing checked, showtext stays empty and the result text is cleared.
         tv = getResultTextViewWithTag(_xmlname);
         tv.setText(showtext);
         
     
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.options2);

        setTheme(android.R.style.Theme_Black);
        

        Button backBT = (Button)this.findViewById(R.id.optionsBackButton);
        backBT.setText(R.string.Button_Back);
        backBT.setOnClickListener(this);
        
        Log.d(TAG,"MoreOptionsActivity onCreate");
        
        
        // Every row is appended to this layout in the order of its entry in the JSON array.
        LinearLayout tl = (LinearLayout) findViewById(R.id.optionslayout);
        int tlwidth = tl.getWidth();
        // Read straight from the static DataManager.jarrMoreOptions, whose length is used at once,
        // so it must already be loaded when this activity is created.
        JSONArray formdata = DataManager.jarrMoreOptions; 
        
        
        // Each entry is handled on its own. A JSONException anywhere in the body is caught at the
        // end of the loop, so the rest of that entry is skipped and the loop goes on with the next
        // one.
        for (int i =0; i<formdata.length(); i++)
        {
                try {
                  
                  // Index 0 holds the type string and index 1 the widget object. The object's
                  // "name" should be unique, since every lookup by name returns the first entry
                  // that has it.
                  JSONArray header = formdata.getJSONArray(i);
                  String typname = (String) header.get(0);
                  JSONObject widget = (JSONObject) header.get(1);
                  if (typname.equals("text")) // Es handelt sich um ein Text-Feld
                  {
                	Log.d(TAG,"Textfeld");
                  	final String label = widget.getString("label");
                  	final String xmlname = widget.getString("name");
                  	Log.d(TAG,label);
                  	Log.d(TAG,xmlname);
                  	View view = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.dynamictext, null);
                  	view.setMinimumWidth(tlwidth);
                  	TextView tv = (TextView)view.findViewById(R.id.textView1);
                  	EditText et = (EditText)view.findViewById(R.id.editText1);
                  	// The tag carries the widget name into the listener, which uses it to find its
                  	// JSON entry.
                  	et.setTag(xmlname);

                  	et.setOnEditorActionListener(new TextView.OnEditorActionListener()
                  	{

						@Override
						public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
							boolean result = false;
							// Only the keyboard's Done action saves, so text typed but not
							// confirmed with Done is not stored. Returning true marks the action
							// as handled.
							if (actionId == EditorInfo.IME_ACTION_DONE)
							{
								Log.d(TAG,"Eingabe beendet.");
								EditText e = (EditText) v;
								String s = (String)e.getTag();
								saveStringAsAnswer(v.getText().toString(), s);

								InputMethodManager imm = (InputMethodManager)getSystemService(
		    				      Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
								result = true;
							}

							return result;
						}
							
                  	});
                  	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        mgr.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                  	tv.setText(label);
                  	tl.addView(view);
                  	// Puts a previously saved answer back into the field, so the form reopens with
                  	// the last input.
                  	String answer = widget.getString("answer");
                  	if (answer != null)
                  	{
                  		Log.d(TAG,"Answer: "+answer);
                  		et.setText(answer);
                  	}
                  
               }
                  else
                  if (typname.equals("date")) 
                  {
                  	Log.d(TAG,"Date");
                  	final String label = widget.getString("label");
                  	final String xmlname = widget.getString("name");
                  	Log.d(TAG,label);
                  	Log.d(TAG,xmlname);
                  	View view = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.dynamicdate, null);
                  	TextView tv = (TextView)view.findViewById(R.id.dynDateText);
                  	EditText et = (EditText)view.findViewById(R.id.dynDateEdit);
                  	et.setTag(xmlname);
                  	
                  	et.setOnEditorActionListener(new TextView.OnEditorActionListener()
                  	{

						@Override
						public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
							boolean result = false;
							// Date fields accept Done or Go. The text is saved only when
							// checkDateString accepts it; otherwise the previous answer stays in
							// the JSON entry while the rejected text remains visible in the field.
							if (actionId == EditorInfo.IME_ACTION_DONE ||
								    actionId == EditorInfo.IME_ACTION_GO)
							{
								Log.d(TAG,"Eingabe beendet.");

							

								
						            EditText e = (EditText) v;
						            String s = (String)e.getTag();
						            String eingabe = "";
									eingabe = v.getText().toString();
									if (checkDateString(eingabe))
									{
										saveStringAsAnswer(eingabe, s);
									}
									
								
								InputMethodManager imm = (InputMethodManager)getSystemService(
					  				      Context.INPUT_METHOD_SERVICE);
					  		imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
								result = true;
							}

							return result;
						}
							
                  	});
                  	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    mgr.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                  	tv.setText(label);
                  	tl.addView(view);
                  	String answer = widget.getString("answer");
                  	if (answer != null)
                  	{
                  		Log.d(TAG,"Answer: "+answer);
                  		et.setText(answer);
                  	}
                  
               }
                  else
                  if (typname.equals("checkbox"))
                  {
                  	Log.d(TAG,"Checkbox");
                  	final String label = widget.getString("label");
                  	final String xmlname = widget.getString("name");
                  	Log.d(TAG,label);
                  	Log.d(TAG,xmlname);
                  	// The checkbox row uses a toggle button whose on and off captions come from
                  	// string resources.
                  	View view = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.dynamicswitch, null);
                  	TextView tv = (TextView)view.findViewById(R.id.dynSwitchText);
                  	tv.setText(label);
                  	ToggleButton togglebutton = (ToggleButton)view.findViewById(R.id.dynSwitchToggle);
                  	togglebutton.setTag (xmlname);
                  	String on = getResources().getString(R.string.Switch_On);
                  	String off = getResources().getString(R.string.Switch_Off);
                  	togglebutton.setTextOff(off);
                  	togglebutton.setTextOn(on);
                  	togglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                  	{
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
		        			String tag = (String)buttonView.getTag();
		        			// The state is stored as the string "1" for on and "0" for off. The
		        			// restore code below checks for "1" only, so any other stored value
		        			// shows as off.
		        			String flag = "0";
		        			if (isChecked == true)
		        			{	
		        				flag = "1";
		        			}
		        			saveStringAsAnswer(flag,tag);
							
						}
						} );
                  	
                  	tl.addView(view);
                  	// A missing "answer" key throws JSONException here. It is caught locally, so
                  	// the toggle keeps its default state and the row stays in the form.
                  	try {
                  		String answer = widget.getString("answer");
                  	
					
                  	if (answer != null)
                  	{
                  		Log.d(TAG,"Answer: "+answer);
                  		if (answer.equals("1"))
                  		{
                  			togglebutton.setChecked(true);
                  		}
                  		else
                  		{
                  			togglebutton.setChecked(false);
                  		}
                  	}
                  	} catch (JSONException e) {
  					e.printStackTrace();
  					 Log.d(TAG,"No answer found for checkbox");
                  	
                  }
                  
                  }
                  else
                	  if (typname.equals("multiple"))	// Die etwas komplexere multiple Choice. Dazu wird ein Dialog genutzt. Also noch einen Button hinzufügen
                  {
                		Log.d(TAG,"Multi");
                		final String label = widget.getString("label");
                		final String xmlname = widget.getString("name");
                		Log.d(TAG,label);
                		Log.d(TAG,xmlname);
                		View view = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.dynamicmulti, null);
                		TextView tv = (TextView)view.findViewById(R.id.dynMultiText);
                		tv.setText(label);
                		// This view shows the chosen labels and is registered in allResultTexts so
                		// printSelectedOptions can find it by name.
                		final TextView tvResult = (TextView) view.findViewById(R.id.dynMultiAuswahl);
                		tvResult.setTag(xmlname);
                		allResultTexts.add(tvResult);
                		try {
                		String answer = widget.getString("answer");
                		//Hier nun die Antworten raussuchen und mit Komma getrennt anfügen
                		String[] chosen = answer.split(",");
                		String showtext = new String("");
                		int zaehler=0;
         			 for (int h=0; h<chosen.length; h++)
         			 {
         					String answername = new String (chosen[h].toString());
         					String answerlabel = getLabelWithValue(xmlname, answername);
         					 if (zaehler == 0)
         			 	{
         				 showtext = showtext+answerlabel;
         				 zaehler++;
         			 	}
         			 else
         			 {
         			showtext = showtext+","+answerlabel;          			
         			 }
         			 }
         			 tvResult.setText(showtext);
                	} catch (JSONException e1) {
					e1.printStackTrace();
					 Log.d(TAG,"No answer found for display");
                
                }
                		// The button is tagged with the widget name so its click handler can
                		// reload that entry's options on every click.
                		Button button = (Button) view.findViewById(R.id.dynMultiButton);
                		button.setTag(xmlname);
                		button.setOnClickListener(new View.OnClickListener()
                		{
        					public void onClick(View v) {
        							Log.d(TAG,"ClickOnOpenDialogButton");
        							Button b = (Button)v;
        		                	String tag = (String)b.getTag();
        		                	// Re-reads the entry from DataManager.jarrMoreOptions on each
        		                	// click, so answers saved from earlier dialogs preselect the
        		                	// options.
        		                	JSONObject jo = getJSONObjectWithName(tag);
        		                	try {
        		                		String label = jo.getString("label");
        		                		_dialogname = new String (label);
        		                		JSONArray options = jo.getJSONArray("options");
        		                		//Hier noch prüfen, ob schon Antworten vorhanden sind
        		                		Log.d(TAG,"trying to find answers");
        		                		// Reset first, so answers from a previously opened widget
        		                		// never carry over when this one has none.
        		                		_answers = null;
        		                		try {
        							String answer = jo.getString("answer");
        							if (answer!=null)
        							{
        								_answers = answer.split(",");
        							}
        		                		} catch (JSONException e) {
        								e.printStackTrace();
        								 Log.d(TAG,"No answer found for multiple");
        		                		}
        		                		Log.d(TAG,"Going on");
        		                		int numberOfOptions = options.length();
        		                		// Fresh arrays sized to this widget's option count replace
        		                		// those of any earlier dialog, with every selection
        		                		// starting as false. _xmlname is set inside the loop, so
        		                		// it names this widget only once at least one option has
        		                		// been read.
        		                		_options = new CharSequence[numberOfOptions];
        		                		_selections = new boolean[numberOfOptions];
        		                		_values = new CharSequence[numberOfOptions];
        		                		for(int j=0; j < options.length(); j++)
        		                		{JSONObject item = options.getJSONObject(j);
        		                		if (item != null)
        		                		{	String itemlabel = item.getString("label");
        		                			String value = item.getString("value");
        		                		
        		                			Log.d(TAG,itemlabel);
        		                			_options[j] = itemlabel;
        		                			_values[j] = value;
        		                			_xmlname = tag;
        		                		}
        		
        		
        		                		}
        		                		// Marks each option whose value appears among the saved
        		                		// answers. For values "a","b","c" and the answer "c,a",
        		                		// the selections become true, false, true; the order
        		                		// within the answer does not matter.
        		                		if (_answers != null) // Liste durchgehen und Optionen setzen.
        		                		{
        		                			for (int l=0; l<_values.length; l++)
        		                			{
        		                				String val = (String)_values[l];
        		                				Log.d(TAG,val);
        		                				for (int m=0; m<_answers.length; m++)
        		                				{
        		                					String ans = _answers[m];
        		                					Log.d(TAG,ans);
        		                					if (ans.equals(val))
        		                					{
        		                						Log.d(TAG,ans+val+" sind gleich");
        		                						_selections[l] = true;
        		                					}
        		                					else
        		                					{
        		                						Log.d(TAG,ans+val+" sind nicht gleich");
        		                					}
        		                				}
        		                			}
        		                		}
        		                		// Must come after the fields are filled, because
        		                		// onCreateDialog reads them when the dialog is built.
        		                		dialogid++;
        		                		showDialog(dialogid);
        		                	} catch (JSONException e) {
        								e.printStackTrace();
        							}
        		                	
        					}
        				});
                		Log.d(TAG,"Tag: "+xmlname);
                		tl.addView(view);
            
            }
                  else
                	  if (typname.equals("select"))	// Select-Box
                  {
                		Log.d(TAG,"Select");
                		final String label = widget.getString("label");
                		final String xmlname = widget.getString("name");
                		// Starts as null, so a missing key leaves the spinner on its default item;
                		// the exception is only logged.
                		String answer = null;
                		try {
							answer = widget.getString("answer");
						} catch (JSONException e) {
							e.printStackTrace();
						}
                		JSONArray options = widget.getJSONArray("options");
                		Log.d(TAG,label);
                		Log.d(TAG,xmlname);
                		View view = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.dynamicselect, null);
                		TextView tv = (TextView)view.findViewById(R.id.dynSelText);
                		tv.setText(label);
                		final Spinner sp = (Spinner) view.findViewById(R.id.dynSelSpinner);
                		sp.setTag(xmlname);
                		Log.d(TAG,"Tag: "+xmlname);
                		// The spinner holds labels only. onItemSelected maps the chosen label back
                		// to its value with getValueWithLabel, so two options with the same label
                		// both resolve to the first one's value.
                		ArrayList<String> optionen = new ArrayList<String>();
                		for(int j=0; j < options.length(); j++)
            		        {JSONObject item = options.getJSONObject(j);
            		        if (item != null)
            		            {	String itemlabel = item.getString("label");
            		                		
            		                	Log.d(TAG,itemlabel);
            		             optionen.add(itemlabel);       		
            		
            		                		}}
                		Log.d(TAG,"Anzahl Optionen: "+optionen.size());
                		ArrayAdapter<String> arrayAdater	= new ArrayAdapter<String>(this, android .R.layout.simple_spinner_item,optionen);
                        arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        sp.setAdapter(arrayAdater);
                        // Each selection saves the matching option value, not the label, as the
                        // widget's answer.
                        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
                        {

                        		public void onItemSelected(AdapterView<?> parent, View view,int pos, long id)
                        		{
                        			String text = parent.getSelectedItem().toString();
                        			Spinner s = (Spinner)parent;
                        			String tag = (String)s.getTag();
                        			String value = getValueWithLabel(tag,text);
                        			saveStringAsAnswer(value,tag);
                        		}
                        		public void onNothingSelected(AdapterView<?> parent) {

                        		}
                        		 });
                		tl.addView(view);
            		// A second pass over the options selects the spinner position whose value
            		// equals the saved answer. Without a match the spinner keeps its first item.
            		for(int j=0; j < options.length(); j++)
        	        {JSONObject item = options.getJSONObject(j);
        	        if (item != null)
        	            {	String itemlabel = item.getString("label");
        	        		String itemvalue = item.getString("value");
        	        		//Wenn Antworten vorhanden sind diese anwählen.
        	        		if (answer!=null)
        	        		{
        	        			if (answer.equals(itemvalue))
        	        			{
        	        				sp.setSelection(j, true);
        	        			}
        	        		}
        	        }}
            		
                  }
                  
                  
                  
                
                }
              catch (JSONException e) 
              {e.printStackTrace();				}
            		
            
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
	 * Writes the answer into the widget's JSON entry, then stores the entire
	 * DataManager.jarrMoreOptions array, serialized as one JSON string, under the key
	 * "dynoptions". commit writes synchronously before returning. An unknown or null name finds no
	 * entry, so nothing is written.
	 */
	public void saveStringAsAnswer(String answer, String xmlname) //Antwort in "jarrMoreOptions" speichern
	{
		Log.d(TAG,"saveStringAsAnswer");
		Log.d(TAG,"Answer:"+ answer + "  tag:"+xmlname);
		JSONObject jo = getJSONObjectWithName(xmlname);
		if (jo != null){
		try {
			// The object belongs to DataManager.jarrMoreOptions itself, so the in-memory form data
			// changes too and later lookups and dialogs see the new answer.
			jo.put("answer", answer);
			 TaxiApplication myApplication = TaxiApplication.getInstance(this);
		     SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
		     SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
			     String json = DataManager.jarrMoreOptions.toString();
			     Log.d(TAG,"jo to String: "+json);
			     prefsEditor.putString("dynoptions", json);
			     prefsEditor.commit();
			     Log.d(TAG,"Changes commited");
		} catch (JSONException e) {
			Log.d(TAG,"saveStringAsAnswer JSON exception");
			e.printStackTrace();
		}
	}
	}
	/**
	 * Searches the form entries in order for the widget object whose "name" equals the given name
	 * and returns the first match. It returns null for a null name or when nothing matches.
	 * Entries that throw while being read are logged and skipped.
	 */
	public JSONObject getJSONObjectWithName(String name)
	{	if (name != null){
		JSONArray formdata = DataManager.jarrMoreOptions;
		
		for (int i =0; i<formdata.length(); i++)
        {
          
          
          try {
        	    JSONArray header = formdata.getJSONArray(i);
        	    String typname = (String) header.get(0);
        	    JSONObject widget = (JSONObject) header.get(1);
        	    final String xmlname = widget.getString("name");
        	    if (name.equals(xmlname))
        	    	{return widget;}
          	
          }
            catch (JSONException e) 
            { e.printStackTrace(); }
      }
		}
          return null;
        
	
		
	}
	
	/**
	 * Maps a displayed option label to its stored value within the named widget's options,
	 * returning the value of the first option with that label. It returns null when the widget,
	 * its options or a matching label is missing.
	 */
	public String getValueWithLabel(String xmlname, String label)
	{
		String value = null;
		JSONObject o = getJSONObjectWithName(xmlname);
		if (o != null)
		{
        	try {
				JSONArray options = o.getJSONArray("options");
				 for(int i=0; i<options.length(); i++)
     	        {
     	        	JSONObject itemlist = options.getJSONObject(i);
     	        	String l = itemlist.getString("label");

     	            		if (l.equals(label))
     		                {
     		                	value = itemlist.getString("value");
     		                	return value;
     		                }
     	       
     	        }
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG,"JSON exception");
			}
		}
		return null;
	}
	
	/**
	 * The reverse of getValueWithLabel: the first option whose value matches supplies its label.
	 * It returns null when the widget or a matching value is missing.
	 */
	public String getLabelWithValue(String xmlname, String value)
	{
		String label = null;
		JSONObject o = getJSONObjectWithName(xmlname);
		if (o != null)
		{
        	try {
				JSONArray options = o.getJSONArray("options");
				 for(int i=0; i<options.length(); i++)
     	        {
     	        	JSONObject itemlist = options.getJSONObject(i);
     	        	String v = itemlist.getString("value");

     	            		if (v.equals(value))
     		                {
     	            			label = itemlist.getString("label");
     		                	return label;
     		                }
     	       
     	        }
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG,"get LabelWithValueJSON exception");
			}
		}
		return null;
	}
	
	/**
	 * Returns the first registered result view tagged with the given name, or null when none
	 * matches.
	 */
	public TextView getResultTextViewWithTag(String tag)
	{
		for (int i=0; i<allResultTexts.size(); i++)
		{
			TextView t = allResultTexts.get(i);
			String  tagtext = (String)t.getTag();
			if (tagtext.equals(tag))
			{ return t;}
		}
		return null;
	}
	
	/**
	 * Accepts only a non-empty string that parses with the pattern dd.MM.yyyy and does not lie
	 * before the current moment. Each rejection shows a toast, except a parse error, which is only
	 * logged. The parsed date is midnight of that day, so today's own date counts as past: at
	 * 10:00, that day's 00:00 is already before now. The formatter is lenient by default, so day
	 * 31 in February rolls over into March and is accepted. Text after a valid date is ignored.
	 */
	public boolean checkDateString(String eingabe) {
	    boolean isDate = false;
	    if (!eingabe.equals(""))
	    {
	    	Log.d(TAG,"String is not empty");
	        SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");
	        try {
	            Date date = inputFormatter.parse(eingabe);
	            if (date != null){
	            	Log.d(TAG,"String is of date format");
	                Date now = new Date();
	            if (date.before(now))
	            {
	            	Toast.makeText(this, R.string.TOAST_DateInPast, Toast.LENGTH_SHORT).show();
	            }
	            else
	            {isDate = true;
	            Log.d(TAG,"Date is not before now");
	           }
	            } else {
	            	Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
	            }
	        } catch (ParseException e) {
	        	e.printStackTrace();
	        	Log.d(TAG,"checkDateString ParseException");
	        }
	    }
	    else
	    {Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();}
	    return isDate;
	}
	
	/**
	 * Only the back button is registered with this listener, and it finishes the activity; the
	 * answers have already been saved by each widget's own listener.
	 */
	public void onClick(View v) {
		
		int tag = v.getId();
		if (tag == R.id.optionsBackButton)
		{
			finish();
		}
		
	}
}
