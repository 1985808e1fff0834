/*
 * Builds a form screen at runtime from the shared JSON array DataManager.jarrMoreOptions, where
 * each entry is a two-element array holding a type string ("text", "date", "checkbox", "multiple"
 * or "select") and a widget object with a label, a name and possibly options and an answer. Every
 * input view is tagged with its widget's name, and its change handler uses that tag to find the
 * widget object again, write its "answer" field and store the whole array as a string under
 * "dynoptions" in the application's shared preferences. A "multiple" entry opens a multi-choice
 * AlertDialog built from instance fields that its button click fills in just before showDialog. On
 * OK the checked values are joined with commas, saved, and shown as labels in that entry's result
 * TextView. Those dialog fields are also written to and read back from the instance state bundle.
 */
package com.elledor.tb25.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

import com.elledor.tb25.DataManager;
import com.elledor.tb25.R;
import com.elledor.tb25.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreOptionsActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Raised before every showDialog call so each request uses an id not seen before; the Activity
	 * caches managed dialogs by id, so a new id makes onCreateDialog build a dialog from the
	 * current fields. Static, so the count carries across instances and is never reset.
	 */
	static int dialogid = 0;
	
	/**
	 * Name of the "multiple" widget whose dialog was last prepared; printSelectedOptions uses it
	 * both to save the answer and to find the result TextView.
	 */
	String _xmlname;
	
	protected String _dialogname;
    /**
     * _options, _selections and _values are parallel arrays of one length, one slot per option:
     * shown label, checked state, and stored value.
     */
    protected CharSequence _options[];
    protected boolean[] _selections;
    protected CharSequence _values[];
    /**
     * The saved answer of the widget being opened, split on commas; reset to null before each
     * dialog is prepared.
     */
    protected String [] _answers;
    private static final String TAG = "Taxi-eng";
    
    /**
     * Result TextViews of all "multiple" entries, each tagged with its widget name, searched by
     * getResultTextViewWithTag.
     */
    ArrayList <TextView> allResultTexts = new ArrayList<TextView>();

	
	@Override
    protected Dialog onCreateDialog(int id) {

        // The id is not used; content comes from the fields as they are now. The dialog's list
        // writes check changes into the _selections array it is given, and printSelectedOptions
        // reads them from there, since the selection handler only logs.
        return new AlertDialog.Builder(this)
                .setTitle(_dialogname)
                .setMultiChoiceItems(_options, _selections, new DialogSelectionClickHandler())
                .setPositiveButton("OK", new DialogButtonClickHandler())
                .create();
    }
	
    /**
     * Walks the options in order and joins the values of checked ones for storage and their labels
     * for display, with zaehler marking whether a first item was already added. Example: labels
     * A,B,C with values a,b,c and checks true,false,true give result "a,c" and showtext "A,C". The
     * answer is saved after each checked item, so the last save holds the full string; with
     * nothing checked no save happens and the display is set to "".
     */
    protected void printSelectedOptions(){
        String result =  new String("");
        String showtext = new String("");
        int zaehler = 0;
        for (int i=0; i<_options.length; i++){
           Log.d(TAG, _options[i] + " selected: " + _selections[i]);
           if (_selections[i])
           {
               String valuename = new String ( _values[i].toString() );
               String labelname = new String ( _options[i].toString() );
               if (zaehler == 0)
               {
                   result = result + valuename;
                   showtext = showtext + labelname;
                   zaehler++;
               }
               else
               {
            	   result = result + ","+ valuename;
            	   showtext = showtext + "," + labelname;
               }
               Log.d(TAG, "Value: " + result);
               saveStringAsAnswer(result, _xmlname);
           }
        }
        // Both this TextView and the button that set _xmlname were tagged with the same widget
        // name in onCreate.
        TextView tv = getResultTextViewWithTag(_xmlname);
        tv.setText(showtext);
    }
    
    public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener
    {
        public void onClick(DialogInterface dialog, int clicked, boolean selected)
        {
    
            Log.d(TAG, _options[clicked] + " selected: " + selected);
        }
    }
    
    public class DialogButtonClickHandler implements DialogInterface.OnClickListener
    {
        @SuppressWarnings("deprecation")
		public void onClick( DialogInterface dialog, int clicked )
        {
            // Only the positive button is set on the dialog, so it is the only case handled.
            switch( clicked )
            {
                case Dialog.BUTTON_POSITIVE:
                    printSelectedOptions();

                    break;
            }
        }
    }
    
    /**
     * Returns true only for non-empty input that parses as day.month.year and is not before the
     * current moment; otherwise a toast explains why, except on a parse error, which is only
     * logged. The parsed date is midnight of that day, so entering today's date is already before
     * now and is rejected.
     */
    public boolean checkDateString(String eingabe)
    {

    	if (!eingabe.equals(""))
    	{
    		Log.d(TAG, "String is not empty");
                
    			// SimpleDateFormat is lenient by default, so out-of-range fields roll over into
    			// the next month or year instead of failing.
    			SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy"); // set the format to parse the date from, the date format must match the date representation of the input
    			try {
    				Date date = inputFormatter.parse(eingabe);  // parse the input to create a date
    				if (date != null)
    				{
    					Log.d(TAG, "String is of date format");

    					Date now = new Date();
    					if (!date.before(now))
    					{
    						Log.d(TAG, "Date is not before now");
        					return true;
    					}
                       	else
                       	{
                       		Toast.makeText(this, R.string.TOAST_DateInPast, Toast.LENGTH_SHORT).show();
                       	}
    					
    				}
                   	else
                   	{
                   		Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
                   	}
    			} catch (ParseException e) {
    				e.printStackTrace();
    				Log.d(TAG, "checkDateString ParseException");
    			}
    	}
    	else
       	{
       		Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
       	}
    return false;
    }
    
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the dialog fields saved in onSaveInstanceState so a dialog rebuilt after
        // recreation has its data.
        if (savedInstanceState != null) {
            _dialogname = savedInstanceState.getString("dialogname");
            _options = savedInstanceState.getCharSequenceArray("options");
            _selections = savedInstanceState.getBooleanArray("selections");
            _values = savedInstanceState.getCharSequenceArray("values");
            _xmlname = savedInstanceState.getString("xmlname");
        }
        setContentView(R.layout.options2);
        setTheme (android.R.style.Theme_Black);
    	
        Button backBT = (Button) findViewById(R.id.optionsBackButton);
        backBT.setText(R.string.Button_Back);
        backBT.setOnClickListener(this);
        
		Log.d(TAG,"MoreOptionsActivity onCreate");
		final LinearLayout tl = (LinearLayout) this.findViewById(R.id.optionslayout);
		int tlwidth = tl.getWidth();
		JSONArray formdata = DataManager.jarrMoreOptions;
		// One try block per entry, so a JSONException ends work on that entry only and the loop
		// goes on with the next one.
		for (int i = 0; i < formdata.length(); i++) {
			try {
				JSONArray header = formdata.getJSONArray(i);
				String typname = (String) header.get(0);
				JSONObject widget = (JSONObject) header.get(1);
				if (typname.equals("text"))	{
					Log.d(TAG,"Textfeld");
					String label = widget.getString("label");
					
					String xmlname = widget.getString("name");
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					LayoutInflater li = LayoutInflater.from(getBaseContext());
					View view = li.inflate(R.layout.dynamictext, null);
					view.setMinimumWidth(tlwidth);
					final TextView tv = (TextView) view.findViewById(R.id.textView1);
					final EditText et = (EditText) view.findViewById(R.id.editText1);
					// The tag carries the widget name to the action listener, which has only the
					// view.
					et.setTag(xmlname);
				    et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							boolean handled = false;
		                    // Text is saved only when the keyboard's Done action fires; other
		                    // edits are not written back.
		                    if (actionId == EditorInfo.IME_ACTION_DONE) {
		                       Log.d(TAG, "Eingabe beendet.");
		                      
		                       EditText e = (EditText)v;
		                       String s = (String)e.getTag();
		                       saveStringAsAnswer(v.getText().toString(), s);
		                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		                        imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
		                       handled = true;
		                    }
							return handled;
						}
					});
				    InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				    mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
					tv.setText(label);
					// The row is added before the answer is read, so if "answer" is missing
					// getString throws after the row is already shown, and only the prefill is
					// skipped.
					tl.addView(view);
					String answer = widget.getString("answer");
					if (answer != null)
					{
						Log.d(TAG, "Answer: " + answer);
						et.setText(answer);
					}
				}
                   else if (typname.equals("date"))  {
                       Log.d(TAG,"Date");
                       String label = widget.getString("label");
                       String xmlname = widget.getString("name");
                       Log.d(TAG,label);
                       Log.d(TAG,xmlname);
                       LayoutInflater li = LayoutInflater.from(getBaseContext());
                       View view = li.inflate(R.layout.dynamicdate, null);
                       final TextView tv = (TextView) view.findViewById(R.id.dynDateText);
                       final EditText et = (EditText) view.findViewById(R.id.dynDateEdit);
                       et.setTag(xmlname);
                       et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                           public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                               boolean handled = false;
                               // Accepts Done or Go. Invalid input is not saved, but the keyboard
                               // is still hidden and the action is marked handled.
                               if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO)) {
                                  Log.d(TAG, "Eingabe beendet.");

                                  EditText e = (EditText)v;
                                  String s = (String)e.getTag();
                                  
                                   String eingabe = v.getText().toString();
                               
                                   if (checkDateString(eingabe))
                                   {
                                       saveStringAsAnswer(eingabe, s);
                                   }
                                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
                                  handled = true;
                               }
                               return handled;
                           }
                       });
                       InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                       mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
                       tv.setText(label);
                       tl.addView(view);
                       String answer = widget.getString("answer");
                       if (answer != null)
                       {
                           Log.d(TAG, "Answer: " + answer);
                           et.setText(answer);
                       }
                   }
				else if (typname.equals("checkbox")) {
					
					Log.d(TAG,"Checkbox");
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					LayoutInflater li = LayoutInflater.from(getBaseContext());
					View view = li.inflate(R.layout.dynamicswitch, null);
					TextView tv = (TextView)view.findViewById(R.id.dynSwitchText);
					tv.setText(label);
					ToggleButton togglebutton = (ToggleButton)view.findViewById(R.id.dynSwitchToggle);
					// The toggle stores its state as "1" or "0" under the widget name held in this
					// tag.
					togglebutton.setTag(xmlname);
					String on = getResources().getString(R.string.Switch_On);
					String off = getResources().getString(R.string.Switch_Off);
					togglebutton.setTextOff(off);
					togglebutton.setTextOn(on);
					togglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							
							String tag = (String)buttonView.getTag();
							String flag = "0";
							if (isChecked) 
								flag ="1";
							saveStringAsAnswer(flag, tag);
						}	
					});
					tl.addView(view);
					// A missing answer leaves the toggle in its layout default.
					try {
						String answer = widget.getString("answer");
						if (answer != null)
						{
							Log.d(TAG, "Answer: " + answer);
							// The listener is already attached, so setChecked(true) on an
							// unchecked toggle fires it and saves "1" again; setChecked(false)
							// changes nothing on an unchecked toggle, so no save happens.
							if (answer.equals("1"))
								togglebutton.setChecked(true);
							else
								togglebutton.setChecked(false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.d(TAG, "No answer found for checkbox");
					}
				}
				else if (typname.equals("multiple")) {
					Log.d(TAG,"Multi");
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					LayoutInflater li = LayoutInflater.from(getBaseContext());
					View view = li.inflate(R.layout.dynamicmulti, null);
					TextView tv = (TextView)view.findViewById(R.id.dynMultiText);
					tv.setText(label);
					TextView tvResult = (TextView)view.findViewById(R.id.dynMultiAuswahl);
					tvResult.setTag(xmlname);
					allResultTexts.add(tvResult); //Nötig, damit nach Antworten die Anzeige aktualisiert werden kann bzw. überhaupt angezeigt wird, wenn geladen wurde
					//Versuche, eine Antwort zu finden
					try {
						// Turns the stored values back into labels for display, e.g. "a,c" becomes
						// "A,C". A value with no matching option gives a null label, which string
						// concatenation writes as "null".
						String answer = widget.getString("answer");
						String [] chosen  = answer.split(",");
                        String showtext = new String("");
                        int zaehler = 0;
                        for (int h=0; h< chosen.length; h++)
                        {
                        	String answername = new String ( chosen[h].toString() );
	                        String answerlabel = getLabelWithValue(xmlname, answername);
	                        if (zaehler == 0)
	                        {
	                        	showtext = showtext + answerlabel;
	                        	zaehler++;
	                        }
	                        else
	                        {
	                        	showtext = showtext + "," + answerlabel;
	                        }
                        }
						tvResult.setText(showtext);
					} catch (JSONException e) {
						e.printStackTrace();
						Log.d(TAG, "No answer found for display");
					}
					final Button button = (Button) view.findViewById(R.id.dynMultiButton);
					button.setTag(xmlname);
					button.setOnClickListener(new View.OnClickListener() {
	
		                    // Rebuilds the dialog fields from the widget object each time, so the
		                    // latest saved answer decides which options start checked.
		                    public void onClick(View v) {
		                    	Log.d(TAG, "ClickOnOpenDialogButton");
		                        Button b = (Button) v;
		                        String tag = (String)b.getTag();
		                        JSONObject jo = getJSONObjectWithName(tag);
								String label;
								try {
									label = jo.getString("label");	
				                        
									_dialogname = new String(label);
									JSONArray options = jo.getJSONArray("options");
																										      
									//Versuche, eine Antwort zu finden
				   					Log.d(TAG,"trying to find answers");
									// Cleared first so answers from the previously opened widget
									// cannot mark options here.
									_answers = null;
									try {
										String answer = jo.getString("answer");
										if (answer != null)
										{
											 _answers  = answer.split(",");
										}
									} catch (JSONException e) {
											e.printStackTrace();
											Log.d(TAG, "No answer found for multiple");
									}
									
						
						  			Log.d(TAG,"Going on");
						  			int numberOfOptions = options.length();
						  			// Fresh arrays sized to this widget's options; every
						  			// _selections slot starts false.
						  			_options = new CharSequence [numberOfOptions];
						  			_selections = new boolean [numberOfOptions];
						  			_values= new CharSequence[numberOfOptions];
						  			for (int j=0; j < options.length(); j++)
						  			{
						  				// mit dem folgenden Befehl holen wir uns j-tes JSONObject aus der JSON-Liste 
						  				JSONObject item = options.getJSONObject(j);
						  				if (item != null)
						  				{
						  				String itemlabel = item.getString("label");
						  				String value = item.getString("value");
						
						  				Log.d(TAG, itemlabel);
						  				_options[j]=itemlabel;
						  				_values[j]=value;
						  				_xmlname = tag;
						  				
						  				}
						  			}
						  			// Marks an option as checked when its value equals any of the
						  			// stored answers; answers that match no option are ignored.
						  			if (_answers != null)
						  			{
						  				for (int l =0; l<_values.length; l++)
						  				{
						  					String val = (String)_values[l];
						  					Log.d(TAG,val);
						  					for (int m =0; m<_answers.length;m++)
						  					{
						  						String ans = _answers[m];
						  						Log.d (TAG,ans);
						  						if (ans.equals(val))
						  						{
							  			            Log.d(TAG,ans + val + " sind gleich");
						  							_selections[l] = true;
						  						}
						  						else
						  						{
						  			               	Log.d(TAG,ans + val + " sind nicht gleich");
						  						}
						  					}
						  				}
						  			}
						  			dialogid +=1;
						  			showDialog(dialogid);
								} catch (JSONException e) {

									e.printStackTrace();
								}
		                        
		                    }});
					
					Log.d(TAG, "Tag: " + xmlname);
					tl.addView(view);
				}
				else if (typname.equals("select")) {
					Log.d(TAG,"Select");
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					// Stays null when the widget has no answer, so no option is preselected below.
					String answer = null;
					try {
						answer = widget.getString("answer");
					} catch (JSONException e) {
						e.printStackTrace();

					}
					JSONArray options = widget.getJSONArray("options");
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					LayoutInflater li = LayoutInflater.from(getBaseContext());
					View view = li.inflate(R.layout.dynamicselect, null);
					TextView tv = (TextView)view.findViewById(R.id.dynSelText);
					tv.setText(label);
					Spinner sp = (Spinner)view.findViewById(R.id.dynSelSpinner);
					sp.setTag(xmlname);
					Log.d(TAG, "Tag: " + xmlname);
					ArrayList<String> optionen = new ArrayList<String>();
					for (int j=0; j < options.length(); j++)
					{
						// mit dem folgenden Befehl holen wir uns j-tes JSONObject aus der JSON-Liste 
						JSONObject item = options.getJSONObject(j);
						if (item != null)
						{
						String itemlabel = item.getString("label");
						Log.d(TAG, itemlabel);
					    optionen.add(itemlabel);
						}
					}
					Log.d(TAG, "Anzahl Optionen: " + optionen.size()); 
					 
					 // The spinner shows labels only; the listener maps the chosen label back to
					 // its value, so with duplicate labels the first option's value is stored.
					 ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, optionen);
					 arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					 
					 sp.setAdapter(arrayAdater);
					 // Spinner reports its initial selection to this listener after layout, so
					 // opening the screen saves the value of whichever option is shown.
					 sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
								String text = parent.getSelectedItem().toString(); 
								Spinner s = (Spinner)parent;
								String tag = (String) s.getTag();
								String value = getValueWithLabel(tag, text);
								saveStringAsAnswer(value, tag);
							}

							public void onNothingSelected(AdapterView<?> parent) {
								
							}
					 });
					 tl.addView(view);
					 // Each option adds exactly one spinner entry above, so index j here is the
					 // spinner position of the option whose value equals the stored answer.
					 for (int j=0; j < options.length(); j++)
						{
							// mit dem folgenden Befehl holen wir uns j-tes JSONObject aus der JSON-Liste 
							JSONObject item = options.getJSONObject(j);
							if (item != null)
							{
							item.getString("label");
							String itemvalue = item.getString("value");
							if (answer != null) 
								if (answer.equals(itemvalue))
		 							   sp.setSelection(j,true);
									
							}
						}
				}
			} catch (JSONException e) {
				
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
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the fields of the last prepared dialog so onCreate can restore them when the
        // Activity is recreated.
        outState.putString("dialogname", _dialogname);
        outState.putCharSequenceArray("options", _options);
        outState.putBooleanArray("selections", _selections);
        outState.putCharSequenceArray("values", _values);
        outState.putString("xmlname", _xmlname);
    }
    
    /**
     * Writes the answer into the widget object held inside DataManager.jarrMoreOptions, then
     * stores the whole array as one string, so every earlier answer is stored again as well. A
     * null or unknown name finds no widget and nothing is saved.
     */
    public void saveStringAsAnswer(String answer, String xmlname)
    {
    	Log.d(TAG, "saveStringAsAnswer");
    	Log.d(TAG, "Answer:" + answer + "  tag:" + xmlname);
    	JSONObject jo = getJSONObjectWithName(xmlname);
    	if (jo != null)
    	{
            try {
				jo.put("answer", answer);
				
	            TaxiApplication myApplication = TaxiApplication.getInstance(this);
	            SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
	            SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
	            JSONArray formdata = DataManager.jarrMoreOptions;
	 
	            String json = formdata.toString();
	            Log.d(TAG, "jo to String: " + json);
	            prefsEditor.putString("dynoptions", json);
	            // commit writes the preferences synchronously on the calling thread.
	            prefsEditor.commit();
	            Log.d(TAG, "Changes commited");
			} catch (JSONException e) {
				Log.d(TAG, "saveStringAsAnswer JSON exception");
				e.printStackTrace();
			}
    	}
    }
    /**
     * Linear search of the shared array by widget "name"; the first match wins, and an entry that
     * fails to parse is logged and skipped. Returns null for a null name or when nothing matches.
     */
    public JSONObject getJSONObjectWithName(String name)
    {
    	if (name !=null)
    	{
			JSONArray formdata = DataManager.jarrMoreOptions;
			for (int i = 0; i < formdata.length(); i++) {
				try {
					JSONArray header = formdata.getJSONArray(i);
					String s = (String) header.get(0);
					JSONObject widget = (JSONObject) header.get(1);
					String xmlname = widget.getString("name");
					if (name.equals(xmlname))
					{
						return widget;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
    	}
		return null;
    }
    
    /**
     * Maps a shown label to its stored value for the named widget: the first option whose label
     * matches wins, and null is returned when there is none or on a JSON error.
     */
    public String getValueWithLabel(String xmlname, String label)
    {
    	JSONObject o = getJSONObjectWithName(xmlname);
    	if (o != null)
    	{
    		 try {
				JSONArray options = o.getJSONArray("options");
				for (int i=0; i < options.length(); i++)
				{
					JSONObject itemlist = options.getJSONObject(i);
					String l = itemlist.getString("label");
					if (l.equals(label))
	    			{
	    					String value = itemlist.getString("value");	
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
     * Reverse of getValueWithLabel: the label of the first option whose value matches, or null.
     */
    public String getLabelWithValue(String xmlname, String value) {
    	JSONObject o = getJSONObjectWithName(xmlname);
    	if (o!=null)
    	{
    		
    		try {
				JSONArray options = o.getJSONArray("options");
				for (int i=0; i < options.length(); i++)
				{
					JSONObject itemlist = options.getJSONObject(i);
					String v = itemlist.getString("value");	
					if (v.equals(value))
	    			{
		          			String label = itemlist.getString("label");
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
    	 * Returns the first result TextView whose tag equals the given name, or null when none
    	 * matches.
    	 */
    	public TextView getResultTextViewWithTag (String tag) 
	   	{
	   		TextView t = null;
	   		for (int i=0;i<allResultTexts.size(); i++)
	   		{
	   			t = allResultTexts.get(i);
	   			String testtag = (String) t.getTag();
	   			if (testtag.equals(tag))
	   				return t;
	   		}
	   		return null;
	   	}
    	
		/**
		 * The Activity listens only for the back button, which closes the screen; saved answers
		 * are already stored.
		 */
		public void onClick(View v) {
			if (v.getId() == R.id.optionsBackButton) {
				finish();
			}
		}
    	
}
