/*
 * Builds a form at run time from the entries of DataManager.jarrMoreOptions and writes every
 * change the user makes back into that same JSON and into shared preferences. onCreate reads each
 * entry as a type and a widget object, inflates a row for the types text, date, checkbox, multiple
 * and select, and attaches a listener that calls saveStringAsAnswer with the widget's name, which
 * it keeps in the view's tag. saveStringAsAnswer finds the widget object by that name, sets or
 * removes its "answer" key, and stores the whole array as a string. Multiple-choice rows share one
 * set of fields with the dialog: the button click fills _options, _values and _selections,
 * showDialog builds the dialog from them, and the OK handler reads them back in
 * printSelectedOptions.
 */
package com.elledor.tb54.activities;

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

import com.elledor.tb54.DataManager;
import com.elledor.tb54.R;
import com.elledor.tb54.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener so that the back button, which is wired in onCreate, ends the
 * activity through onClick.
 */
public class MoreOptionsActivity extends Activity implements View.OnClickListener{
	
	
	private static final String TAG = "Taxi-eng";
	/**
	 * Labels of the multiple-choice item now being edited. _values holds the stored value at the
	 * same index, and _selections holds whether that index is ticked. All three are rebuilt on
	 * each dialog-button click.
	 */
	protected CharSequence[] _options;
	/**
	 * Passed to the dialog as its checked items. The dialog updates this array as the user ticks
	 * entries, and printSelectedOptions reads those states back from it.
	 */
	protected boolean[] _selections;
	/**
	 * Stored answer of the current multiple-choice item, split at commas. It is null when the
	 * widget has no answer.
	 */
	protected String[] _answers;
	protected CharSequence[] _values;
	protected String _dialogname;
	/**
	 * Name of the widget the open dialog edits. printSelectedOptions uses it to save the answer
	 * and to find the result text.
	 */
	String _xmlname;
	/**
	 * Raised before each showDialog call, so each opening uses an id not seen before and
	 * onCreateDialog runs again with the current fields. A reused id would bring back the dialog
	 * that was cached for it, with its old options. The field is static, so the count is shared by
	 * all instances.
	 */
	static int dialogid = 0;
	/**
	 * Result text views of the multiple-choice rows only, each tagged with its widget name.
	 * getResultTextViewWithTag searches this list.
	 */
	ArrayList<TextView> allResultTexts = new ArrayList<TextView>();
	

	
	/**
	 * Ignores id and builds the dialog from whatever _dialogname, _options and _selections hold at
	 * that moment. The button click must therefore fill those fields before calling showDialog.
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
	 * Only logs each tick. The ticked state itself lands in _selections.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
			Log.d(TAG, _options[clicked] + " selected: " + selected);
		}
		}
	
	/**
	 * Reacts only to the OK button. Any other way of closing the dialog saves nothing.
	 */
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked) {
			switch(clicked) {
				case DialogInterface.BUTTON_POSITIVE:
				printSelectedOptions();
				break;
			}
		}
	}
	
	/**
	 * Joins the values of the ticked items with commas for storage, and their labels for display.
	 * For example, with labels A,B,C, values a,b,c and selections true,false,true, the saved
	 * answer grows from "a" to "a,c" and the row shows "A,C".
	 */
	protected void printSelectedOptions() {
		String result = new String("");
		String showtext = new String("");
		// Works only as a first-item flag. It rises to 1 once so that later items get a leading
		// comma, and after the loop it tells whether anything was ticked.
		int zaehler = 0;
		for (int i=0; i< _options.length; i++) {
			Log.d(TAG, _options[i] + " selected: " + _selections[i]);
			if (_selections[i]) {
				String valuename = new String(_values[i].toString());
				String labelname = new String(_options[i].toString());
				if (zaehler == 0) {
					result += valuename;
					showtext += labelname;
					zaehler++;					
				} else {
					result += "," + valuename;
					showtext += "," + labelname;
				}
				Log.d(TAG, "Value: " + result);
				// Saves the growing list after every ticked item, so the last call holds the full
				// list. When nothing is ticked, the answer is removed after the loop.
				saveStringAsAnswer(result, _xmlname);		
			}							
		}
		
		if (zaehler == 0) {
			saveStringAsAnswer(null, _xmlname);
		}
		// With nothing ticked, showtext is still empty, so the row's result text is cleared.
		TextView tv = getResultTextViewWithTag(_xmlname);
		tv.setText(showtext);			
		
	}
	
	/**
	 * Accepts only a non-empty string in day.month.year form that falls on or after the present
	 * moment. On an empty string or a past date it shows a toast and returns false.
	 */
	public boolean checkDateString(String eingabe) {
		boolean retval = false;
		if (!(eingabe.equals(""))) {
			Log.d(TAG, "String is not empty");
			// SimpleDateFormat is lenient by default, so a day or month outside its range rolls
			// over into the next month or year instead of failing.
			SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");
		    try {
		    		Date date = inputFormatter.parse(eingabe); 
		    		if (date!= null) {
		    			Log.d(TAG, "String is of date format");
			        // Are we parsing a date in the past?
			    	    	Date now = new Date( );
				        // The parsed date is midnight at the start of that day. Entering today's
				        // date therefore gives a time before now and counts as in the past; the
				        // earliest date accepted is tomorrow.
				        if (!date.before(now)) {
				        	Log.d(TAG, "Date is not before now");
				        	retval = true;
				        } else {
				        	Toast.makeText(this, R.string.TOAST_DateInPast, Toast.LENGTH_SHORT).show();	        	
				        }		        			    		
		    		} else {
		    			Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();	        	
		    		}
		    	} catch (ParseException e) {
		    		e.printStackTrace();
		    		Log.d(TAG, "checkDateString ParseException");
		    	}
		} else {
			Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();	        	
		}
		return retval;		
	}
	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options2);
        setTheme(android.R.style.Theme_Black);  
		
		// Hole Instanz auf den Back-Button und stelle den Text ein.
        Button backBT = (Button) findViewById(R.id.optionsBackButton);
        backBT.setText(R.string.Button_Back);       
        backBT.setOnClickListener(this);
        
        Log.d(TAG,"MoreOptionsActivity onCreate");
    	LinearLayout tl = (LinearLayout) findViewById(R.id.optionslayout);
    	int tlwidth = tl.getWidth();
        // Iteriere Ÿber die Elemente des Mehroptionen-Arrays.      
        String typname;
        TextView tv;
    	// Each entry is a two-element array: the type string at index 0 and the widget object,
    	// with keys such as label, name, answer and options, at index 1. Types not handled below
    	// are skipped.
    	JSONArray formdata = DataManager.jarrMoreOptions;
            for (int i=0; i< formdata.length(); i++) {                    
                    // The catch sits inside the loop, so a malformed entry ends only its own row
                    // and the remaining entries are still built.
                    try {       	
                    	JSONArray header = formdata.getJSONArray(i);
                    	typname = (String) header.get(0);	// Hole den Typ            
                    	JSONObject widget = (JSONObject) header.get(1);
                        if (typname.equals("text")) {
                                Log.d(TAG,"Textfeld");
                                String label = widget.getString("label");
                                String xmlname = widget.getString("name");
                                Log.d(TAG,label);
                                Log.d(TAG,xmlname);
                        	
                        	// Erzeuge ein aus der XML gelesenes Element entsprechend dem
                        	// Inhalt von dynamictext.xml
                        	// Die tl ist vom Typ LinearLayout.
	                        View view = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.dynamictext, null);
	                        view.setMinimumWidth(tlwidth);
	                        tv = (TextView) view.findViewById(R.id.textView1);
	                        EditText et = (EditText) view.findViewById(R.id.editText1);
	                        // The widget name rides on the view tag because the one listener body
	                        // has no other way to tell which widget fired. saveStringAsAnswer then
	                        // finds the JSON object by that name.
	                        et.setTag(xmlname);
	                        et.setOnEditorActionListener(new TextView.OnEditorActionListener() { 
	        	                @Override
	        	                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { 
	        	                	boolean handled = false;
	        		                // Saves only when the keyboard's done action is used. Text
	        		                // typed and left any other way is not stored.
	        		                if (actionId == EditorInfo.IME_ACTION_DONE) {        		                
	        		                	Log.d(TAG,"Eingabe beendet.");	        		                			                
	        		                	EditText e = (EditText) v;
	        		                	String s = (String)e.getTag();           		                		        		           		               
	        		                	saveStringAsAnswer(v.getText().toString(),s);        	    			
	        		                	InputMethodManager imm = (InputMethodManager)getSystemService(
	        		                			Context.INPUT_METHOD_SERVICE);
						        	    imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
						        	    handled = true;
	        		                }	        		                	        	                
						        	return handled;
	        	          	        }
	        	              });           
	                    	InputMethodManager mgr = (InputMethodManager) getSystemService(
						        Context.INPUT_METHOD_SERVICE);
						    	mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
						    tv.setText(label);           	
	                        tl.addView(view);
	                        // getString throws when the widget has no "answer" key. That lands in
	                        // the per-entry catch after the row has already been added, so the
	                        // field just stays empty.
	                        String answer = widget.getString("answer");
	                        if (answer != null) {
	                            Log.d(TAG,"Answer: " + answer);
	                            et.setText(answer);
	                        } 
	                        
						
                    } else if (typname.equals("date")) {
                            Log.d(TAG,"Date");
                            String label = widget.getString("label");
                            String xmlname = widget.getString("name");
                            Log.d(TAG,label);
                            Log.d(TAG,xmlname);                            
                            View view = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.dynamicdate, null);                            
                            tv = (TextView) view.findViewById(R.id.dynDateText);
                            EditText et = (EditText) view.findViewById(R.id.dynDateEdit);
                            et.setTag(xmlname);
                            et.setOnEditorActionListener(new TextView.OnEditorActionListener() { 
        		                @Override
        		                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        		                	boolean handled = false;
        		               	// Accepts done or go. The keyboard is hidden in either case, but
        		               	// the text is saved only when checkDateString approves it, so a
        		               	// rejected date leaves the old answer stored.
        		               	if (actionId == EditorInfo.IME_ACTION_DONE||actionId == EditorInfo.IME_ACTION_GO) {
	        			                	Log.d(TAG,"Eingabe beendet.");	        		                			                
	        			                	EditText e = (EditText) v;
	        			                	String s = (String)e.getTag();  
	        			                	String eingabe = v.getText().toString();
	        			                	if (checkDateString(eingabe)) {
	        			                		saveStringAsAnswer(eingabe,s);	 
	        			                	}            	    			
							        	    InputMethodManager imm = (InputMethodManager)getSystemService(
							        		Context.INPUT_METHOD_SERVICE);
							        	    imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
							        	    handled = true;
		        		                }	        		                	        	                
        		                	return handled;
        		          	        }
        		              });           
                            	InputMethodManager mgr = (InputMethodManager) getSystemService(
							        Context.INPUT_METHOD_SERVICE);
							    mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
							    tv.setText(label);                 	
         	                tl.addView(view);              
         	                String answer = widget.getString("answer");
                                if (answer != null) {
                                    Log.d(TAG,"Answer: " + answer);
                                    et.setText(answer);
                                } 
         	             
                    } else if (typname.equals("checkbox")) {
                            Log.d(TAG,"Checkbox");
                            String label = widget.getString("label");
                            String xmlname = widget.getString("name");
                            Log.d(TAG,label);
                            Log.d(TAG,xmlname);                            
                            View view = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.dynamicswitch, null);                            
                            tv = (TextView) view.findViewById(R.id.dynSwitchText);
                            tv.setText(label);
                            ToggleButton togglebutton = (ToggleButton)  view.findViewById(R.id.dynSwitchToggle);
                            togglebutton.setTag(xmlname);
                            String on = getResources().getString(R.string.Switch_On);
                            String off = getResources().getString(R.string.Switch_Off);
                            togglebutton.setTextOff(off);
                            togglebutton.setTextOn(on);                         
                            togglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {								
								@Override
								public void onCheckedChanged(CompoundButton buttonView,
										boolean isChecked) {
									// The checkbox answer is stored as the string "1" for on and
									// "0" for off.
									String tag = (String)buttonView.getTag();
									String flag = "0";
									if (isChecked) {
										flag = "1";
									}
									 saveStringAsAnswer(flag,tag);
								}
							});
         	                tl.addView(view);        
         	                // The change listener is attached before the restore, so restoring a
         	                // stored "1" calls saveStringAsAnswer and writes "1" back. Any value
         	                // other than "1" shows as off.
         	                try {
         	                    String answer = widget.getString("answer");
         	                    if (answer != null) {
         	                        Log.d(TAG,"Answer: " + answer);
         	                        if (answer.equals("1")) {
         	                            togglebutton.setChecked(true);
         	                        } else {
         	                            togglebutton.setChecked(false);
         	                        }
         	                    }
         	                } catch (JSONException e) {
                               e.printStackTrace();
                               Log.d(TAG,"No answer found for checkbox");
                            }	                         		                             	             
                    } else if (typname.equals("multiple")) {
                            Log.d(TAG,"Multi");
                            String label = widget.getString("label");
                            String xmlname = widget.getString("name");
                            Log.d(TAG,label);
                            Log.d(TAG,xmlname);                            
                            View view = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.dynamicmulti, null);                            
                            tv = (TextView) view.findViewById(R.id.dynMultiText);
                            tv.setText(label);
                            TextView tvResult = (TextView) view.findViewById(R.id.dynMultiAuswahl);
                            tvResult.setTag(xmlname);
                            // Registered so that printSelectedOptions can later find this row's
                            // result text by widget name.
                            allResultTexts.add(tvResult);
         	                            
                            // Zeige die bereits gewählten Antworten als Labels an
                            try {
                                String answer = widget.getString("answer");                                
                                // The stored answer holds values, not labels. For example, "a,c"
                                // is split and each value is mapped through getLabelWithValue, so
                                // the row shows "A,C".
                                String[] chosen = answer.split(",");
                                String showtext = new String("");
                                int zaehler = 0;
                                for (int h = 0;h<chosen.length;h++) {
                                    String answername = new String(chosen[h].toString());                                    
                                    String answerlabel = getLabelWithValue(xmlname, answername);
                                    if (zaehler == 0) {
                                        showtext += answerlabel;
                                        zaehler++;                  
                                    } else {
                                        showtext += "," + answerlabel;
                                    }                                    
                                }
                                tvResult.setText(showtext);                                                            
                            } catch (JSONException e) {
                               e.printStackTrace();
                               Log.d(TAG,"No answer found for display");
                            }
                            
         	                Button button = (Button) view.findViewById(R.id.dynMultiButton);
         	                button.setTag(xmlname);
         	                button.setOnClickListener(new View.OnClickListener() {				
         	                	public void onClick(View v) {				                
         	                		Log.d(TAG,"ClickOnOpenDialogButton");         		                	
         	                		Button b = (Button)v;			
         	    					String tag = (String)b.getTag();	
         	    					// Reads the widget again from the shared JSON at click time,
         	    					// so answers saved since onCreate decide which items start
         	    					// ticked.
         	    					JSONObject jo =  getJSONObjectWithName(tag);
         	    					try {
         	        					String label = jo.getString("label");
         	        					_dialogname = new String(label);
         	        					JSONArray options = jo.getJSONArray("options");         	        					
         	        					// Gibt es schon Antworten, die dann vorgeschaltet sein sollen?
         	        					Log.d(TAG,"trying to find answers");
         	        					// Cleared first so that a widget without an answer does
         	        					// not inherit the ticks of the previously opened one.
         	        					_answers = null;
         	        					try {
         	                            String answer = jo.getString("answer");   
         	                            
         	                            if (answer != null) {
         	                                _answers = answer.split(",");
         	                            }                            
         	                        } catch (JSONException e) {
         	                           e.printStackTrace();
         	                           Log.d(TAG,"No answer found for multiple");
         	                        }	         	        						         	        		 	                        
         	        					Log.d(TAG,"Going on");
         	        					// Fresh arrays sized to this widget's options. They are
         	        					// parallel, so index j refers to the same item in all
         	        					// three.
         	        					int numberOfOptions = options.length();
         	        					_options = new CharSequence[numberOfOptions];
         	        					_selections = new boolean[numberOfOptions];
         	        					_values = new CharSequence[numberOfOptions];                                        
         	        					for (int j=0;j<options.length();j++) {
         	        						JSONObject item = options.getJSONObject(j);
         	        						if (item != null) {
         	        							String itemlabel = item.getString("label");
         	        							String value = item.getString("value");
         	        							Log.d(TAG,itemlabel);
         	        							_options[j] = itemlabel;
         	        							_values[j] = value;
         	        							// Set inside the loop, so _xmlname keeps its
         	        							// previous value if the options list is empty.
         	        							_xmlname = tag;
         	        						}         	        						
         	        					}
         	        					// Ticks every value that appears in the stored answer. For
         	        					// example, values a,b,c with the answer "b" give
         	        					// selections false,true,false. Answer parts that match no
         	        					// value are ignored.
         	        					if (_answers != null) {
         	                            for (int l = 0;l<_values.length;l++) {
         	                                String val = (String)_values[l];
         	                                Log.d(TAG,val);         	                            
         	                                for (int m=0;m<_answers.length;m++) {         	                                                    
         	                                    String ans = _answers[m];  
         	                                    Log.d(TAG,ans);
         	                                    if (ans.equals(val)) {
         	                                        Log.d(TAG,ans + val + " sind gleich");   
         	                                        _selections[l] = true;                                                
         	                                    } else {
         	                                        Log.d(TAG,ans + val + " sind nicht gleich");   
         	                                    }                                        
         	                                }                               
         	                            }
         	        					}      	                                     	        					         	        					         	        				         	        			        	        				
         	        					// Must follow the filling of the fields above, because
         	        					// onCreateDialog reads them when the new id is shown.
         	        					dialogid++;
         	        					showDialog(dialogid);       	        					
         	        				} catch (JSONException e) {
         	        					e.printStackTrace();
         	        				}                        	                  					                        	                    
         	    					
         	                	}						
         	                });
         	                Log.d(TAG,"Tag: " + xmlname);
         	                tl.addView(view);
         	                                                 
                    } else if (typname.equals("select")) {
                            Log.d(TAG,"Select");
                            String label = widget.getString("label");
                            String xmlname = widget.getString("name");
                            // Stays null when the widget has no answer, so no option is
                            // preselected further down.
                            String answer = null;
                            try {
                            answer = widget.getString("answer");
                            } catch (JSONException e)
                            {
                            	e.printStackTrace();
                            }
                            JSONArray options = widget.getJSONArray("options");
                            Log.d(TAG,label);
                            Log.d(TAG,xmlname);                            
                            View view = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.dynamicselect, null);                            
                            tv = (TextView) view.findViewById(R.id.dynSelText);
                            tv.setText(label);
         	                // Spinner mit den Labels der Optionen füllen
                            Spinner sp = (Spinner) view.findViewById(R.id.dynSelSpinner);
                            sp.setTag(xmlname);
                            Log.d(TAG,"Tag: " + xmlname);
                            ArrayList<String> optionen = new ArrayList<String>();
                            // Labels are added in option order, so spinner position j corresponds
                            // to options index j, which the preselection loop relies on.
                            for (int j=0;j<options.length();j++) {
                                JSONObject item = options.getJSONObject(j);
                                if (item != null) {
                                    String itemlabel = item.getString("label");
                                    Log.d(TAG,itemlabel);
                                    optionen.add(itemlabel);                                
                                }                           
                            }
                            Log.d(TAG,"Anzahl Optionen: " + optionen.size());
                            ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(
                                   this, android.R.layout.simple_spinner_item, optionen);
                            arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            sp.setAdapter(arrayAdater);
                            sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {								
								@Override
								public void onItemSelected(AdapterView<?> parent, View v,
										int position, long id) {									
									// The spinner shows labels, but the answer stores the value,
									// so the label is mapped back through getValueWithLabel. If
									// two options share a label, the first one's value is saved.
									String text = parent.getSelectedItem().toString();
									Spinner s = (Spinner)parent;
									String tag = (String) s.getTag();
									String value = getValueWithLabel(tag,text);
									saveStringAsAnswer(value,tag);   
								}
								
								@Override
								public void onNothingSelected(AdapterView<?> parent) {
									
								}
                            	
                            });                            
         	                tl.addView(view);
         	                // Gibt es schon Antworten, die dann vorgeschaltet sein sollen?
         	                for (int j=0;j<options.length();j++) {
         	                    JSONObject item = options.getJSONObject(j);
         	                    if (item != null) {
         	                        String itemlabel = item.getString("label");
         	                        String itemvalue = item.getString("value");
         	                        if (answer != null && answer.equals(itemvalue)) {
         	                            sp.setSelection(j,true);
         	                        }         	                          
         	                     }                           
         	                }                                               
                            
         	             
                    } 
                    
                } catch (JSONException e) {
					e.printStackTrace();
				}
                                                             
            }
                	    
    }
    
    /**
     * Delegates to the superclass only. Nothing is restored here, because every change is stored
     * when it happens.
     */
    @Override
	protected void onStart()	{
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Nothing needs saving on pause, because saveStringAsAnswer has already committed each change.
	 */
	@Override
	protected void onPause()	{
		super.onPause();
	}

/**
 * Updates the widget object held inside DataManager.jarrMoreOptions, so the change shows in that
 * shared array. It then stores the whole array under "dynoptions". An unknown name changes
 * nothing, and a JSON error skips the store.
 */
public void saveStringAsAnswer(String answer, String xmlname) {
    Log.d(TAG,"saveStringAsAnswer");
    Log.d(TAG,"Answer:" + answer + "  tag:"+xmlname);                                
    JSONObject jo = getJSONObjectWithName(xmlname);
    if (jo != null) {
        try {
            // With a null answer, JSONObject.put removes the key instead of storing null.
            jo.put("answer", answer);
            TaxiApplication myApplication = TaxiApplication.getInstance(this);
            SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
            SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
            String json = DataManager.jarrMoreOptions.toString();
            Log.d(TAG,"jo to String: "+json);
            prefsEditor.putString("dynoptions", json);
            // commit writes synchronously on the calling thread, here the UI thread, on every
            // single change.
            prefsEditor.commit();
            Log.d(TAG,"Changes commited");      
        } catch (JSONException e) {
            Log.d(TAG,"saveStringAsAnswer JSON exception");
            e.printStackTrace();
        }
    }
}

/**
 * Scans the entries in order and returns the first widget whose "name" equals the given name, or
 * null if none does or the name is null. An entry that fails to parse is skipped, not fatal.
 */
public JSONObject getJSONObjectWithName(String name) {        
    if (name != null) {                
        String typname;
        JSONArray formdata = DataManager.jarrMoreOptions;
        for (int i=0; i< formdata.length(); i++) {                            
        try {                                
            JSONArray head = formdata.getJSONArray(i);
            typname = (String) head.get(0);                        
            JSONObject widget = (JSONObject)head.get(1);
            String newtag = widget.getString("name");
            if (name.equals(newtag)) {                    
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
 * Returns the value of the first option whose label matches. It returns null if the widget is
 * unknown or nothing matches, and a JSON error in any option ends the search with null.
 */
public String getValueWithLabel(String xmlname, String label) {
    JSONObject o = getJSONObjectWithName(xmlname);
    if (o != null) {
        try {
            JSONArray options = o.getJSONArray("options");
            for (int i=0;i<options.length();i++) {
                JSONObject itemlist = options.getJSONObject(i);
                String l = itemlist.getString("label");
                if (l.equals(label)) {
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
 * Reverse of getValueWithLabel: it returns the label of the first option with the given value,
 * under the same null and error rules.
 */
public String getLabelWithValue(String xmlname, String value) {
    JSONObject o = getJSONObjectWithName(xmlname);
    if (o != null) {
        try {
            JSONArray options = o.getJSONArray("options");
            for (int i=0;i<options.length();i++) {
                JSONObject itemlist = options.getJSONObject(i);                
                String v = itemlist.getString("value");
                if (v.equals(value)) {                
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
 * Linear search of the registered multiple-choice result texts. The first one whose tag equals the
 * given name is returned, and null if none does.
 */
public TextView getResultTextViewWithTag(String tag) {
	for (int i = 0;i<allResultTexts.size();i++) {
		TextView t = allResultTexts.get(i);
		String testtag = (String) t.getTag();
		if (testtag.equals(tag)) {
			return t;
		}
	}
	return null;
}

/**
 * Only the back button is routed here. It closes the activity without any further saving, since
 * answers are already stored.
 */
@Override
public void onClick(View v) {
	if (v.getId() == R.id.optionsBackButton) {
		finish();
	}
}

}
