/*
 * Builds a settings form at runtime from the shared JSON array DataManager.jarrMoreOptions and
 * saves each answer as soon as it changes. Each entry of that array is a two-element array: a type
 * name ("text", "date", "checkbox", "multiple" or "select") and a widget object with "label",
 * "name", an optional "answer" and, for choice types, "options". onCreate inflates one row per
 * entry and sets the widget's name as the view tag. The listeners pass that tag to
 * saveStringAsAnswer, which finds the widget object again through getJSONObjectWithName, writes
 * its "answer" key and stores the whole array in shared preferences. Multi-select works through
 * the instance fields: the row's button handler fills them, then calls showDialog, and
 * onCreateDialog and printSelectedOptions read them afterwards.
 */
package com.elledor.tb118.activities;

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

import com.elledor.tb118.DataManager;
import com.elledor.tb118.R;
import com.elledor.tb118.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, used only by the back button.
 */
public class MoreOptionsActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "Taxi-eng";
    /**
     * Labels shown in the multi-choice dialog, index-aligned with _values and _selections.
     */
    protected CharSequence[] _options;
    /**
     * Checked state per option. It is handed to the dialog, which updates the same array as items
     * are ticked, so printSelectedOptions reads the user's final choice from it.
     */
    protected boolean[] _selections;
    /**
     * The option values that are stored in the answer; the labels in _options are only what the
     * user sees.
     */
    protected CharSequence[] _values;
    /**
     * The stored answer split at commas, used only to pre-tick options before the dialog opens.
     */
    protected String[] _answers;
    protected String _dialogname;
    /**
     * Incremented before every showDialog call. Activity caches managed dialogs by id, so a fresh
     * id makes onCreateDialog run again with the current fields instead of reusing an old dialog.
     */
    static int dialogid = 0;
    String _xmlname;
    /**
     * Only the result views of "multiple" rows are collected here, each tagged with its widget
     * name.
     */
    ArrayList<TextView> allResultTexts = new ArrayList<TextView>();//Alle TextViews mit Auswahl sammeln zum aendern.

    @Override
    protected Dialog onCreateDialog(int id) {
        // The id is ignored; the dialog is built entirely from the fields set by the multi-select
        // button just before showDialog.
        return new AlertDialog.Builder(this)
                .setTitle(_dialogname)
                .setMultiChoiceItems(_options, _selections, new DialogSelectionClickHandler())
                .setPositiveButton("OK", new DialogButtonClickHandler())
                .create();
    }

    /**
     * Only logs the click; the checked state itself is kept in _selections by the dialog.
     */
    public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
        public void onClick(DialogInterface dialog, int clicked, boolean selected) {
            Log.d(TAG, _options[clicked] + " selected: " + selected);
        }
    }

    /**
     * Only the positive button exists and is handled; closing the dialog any other way saves
     * nothing.
     */
    public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int clicked) {
            switch (clicked) {
            case DialogInterface.BUTTON_POSITIVE:             
                printSelectedOptions();
                break;
            }
        }
    }
    
    // Start Printfunktion
    protected void printSelectedOptions() {
    	// Joins the values of ticked options into result and their labels into showtext, in option
    	// order; for example, options A/a, B/b and C/c with A and C ticked give "a,c" and "A,C".
    	String result = new String("");
    	String showtext = new String("");
    	// zaehler only flags whether the first ticked item has been added, so commas go between
    	// items and not in front.
    	int zaehler = 0;
        for (int i = 0; i < _options.length; i++) {
            Log.d(TAG, _options[i] + " selected: " + _selections[i]);
            if(_selections[i]==true) {
            	String valuename = new String(_values[i].toString());
            	String labelname = new String(_options[i].toString());
            	if(zaehler == 0) {
                	result += valuename;
                	showtext += labelname;
                	zaehler++;
                } else {
                	result += ","+valuename;
                	showtext += ","+labelname;
            	}
            	Log.d(TAG, "Value: "+ result);
                
            }
        }
        //result ueber Tag Weiterreichen; nothing ticked removes the stored answer
        saveStringAsAnswer(zaehler == 0 ? null : result,_xmlname);
        // Textfeld in Widget anpassen
        TextView tv = getResultTextViewWithTag(_xmlname);
        // The result view was registered in onCreate under the same name that _xmlname now holds,
        // so the label text lands in the row whose button opened the dialog.
        tv.setText(showtext);
    }
    
    // Daten-Check
    public boolean checkDateString(String eingabe) {
    	// Returns true only for a non-empty string that parses as dd.MM.yyyy and is not earlier
    	// than today; every rejection except a parse failure shows a toast.
    	boolean result = false;
    	if(!eingabe.equals("")) {	
    		Log.d(TAG,"String is not empty");

    		// SimpleDateFormat is lenient by default, so an out-of-range day or month rolls over
    		// into a later date instead of failing.
    		SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");
    	    Date myeingabe;
    	        
    	    try {
    	    	myeingabe = inputFormatter.parse(eingabe);
    		    if (myeingabe != null) {
    		    	Log.d(TAG,"String is of date format");
    		    	
    		    	// Formatting and re-parsing today cuts off the time of day, so both dates are
    		    	// midnight. Today's date then counts as not before now and is accepted, where
    		    	// the raw current time would reject it.
    		    	Date now = inputFormatter.parse(inputFormatter.format(new Date()));
    		    	
    		    	if(!myeingabe.before(now)) {
    		    		Log.d(TAG, "Date is not before now");
    		    		result = true;
    		    	} else {
    		    		Toast.makeText(this, R.string.TOAST_DateInPast, Toast.LENGTH_SHORT).show();
    		    	}
    		    } else {
    		    	Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
    		    }
    	    } catch (ParseException e) {
    	    	e.printStackTrace();
    	    	Log.d(TAG,"checkDateString ParseException");

    	    }			
    	} else {
    		Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
    	}
    	return result;
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.options2);
	    setTheme(android.R.style.Theme_Black);

	    //Zurueck-Button einrichten
	    Button backBT = (Button) findViewById(R.id.optionsBackButton);
	    backBT.setText(R.string.Button_Back);
	    backBT.setOnClickListener(this);
	    
	    Log.d(TAG,"MoreOptionsActivity onCreate");
		LinearLayout tl = (LinearLayout) findViewById(R.id.optionslayout);
		int tlwidth = tl.getWidth();
		
		// The same static array is read here and modified by saveStringAsAnswer, so reopening the
		// activity in the same process shows the latest answers.
		JSONArray formdata = DataManager.jarrMoreOptions;
		
		for(int i = 0; i < formdata.length(); i++) {
			// The try covers one entry, so a malformed entry or a missing key ends only that row
			// and the loop goes on with the next entry.
			try {
				JSONArray header = formdata.getJSONArray(i);
				
				// Entry layout is [type name, widget object].
				String typname = (String)header.get(0);
				JSONObject widget = (JSONObject)header.get(1);
				
				if(typname.equals("text")) {
					// Textfeld
					Log.d(TAG,"Textfeld");

					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					
					View child1 = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamictext, null);
					
					// breite anpassung
					child1.setMinimumWidth(tlwidth);

					TextView tv = (TextView)child1.findViewById(R.id.textView1);
					
					EditText et = (EditText) child1.findViewById(R.id.editText1);
					et.setTag(xmlname);
					// The text is saved only on the Done action; text left without pressing Done
					// is not written back.
					et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							boolean result = false;
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								Log.d(TAG,"Eingabe beendet.");
								EditText e = (EditText)v;	        	
								// The tag holds the widget name set just above, which
								// saveStringAsAnswer uses to find the JSON object.
								String s = (String)e.getTag();
						        saveStringAsAnswer(v.getText().toString(),s);
								
					        	//Tastatur ausblenden
					    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					    		imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
					    		result = true;
							}
							return result;
						}
					});
					
					InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
					
					tv.setText(label);
					tl.addView(child1);
					
					// Daten aus Answer lesen
					String answer = widget.getString("answer");
					if(answer!=null) {
						Log.d(TAG,"Answer: "+answer);

						et.setText(answer);
					}
				} else if(typname.equals("date")) {
					// Datumsfeld
					Log.d(TAG,"Date");

					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					
					View child1 = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamicdate, null);
										
					TextView tv = (TextView)child1.findViewById(R.id.dynDateText);
					
					EditText et = (EditText) child1.findViewById(R.id.dynDateEdit);
					et.setTag(xmlname);
					et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							boolean result = false;
							// Go is accepted as well as Done. An invalid date is not saved, but
							// the keyboard is still hidden and the field keeps the rejected text.
							if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
								Log.d(TAG,"Eingabe beendet.");
								EditText e = (EditText)v;	        	
								String s = (String)e.getTag();
							
								String eingabe = v.getText().toString();
								
								if(checkDateString(eingabe)) {
									// Datenformat ist ok
									saveStringAsAnswer(eingabe,s);
								} 		
								
					        	//Tastatur ausblenden
					    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					    		imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
					    		result = true;
							}
							return result;
						}
					});
					
					InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
					
					tv.setText(label);
					tl.addView(child1);
					
					// Daten aus Answer lesen
					String answer = widget.getString("answer");
					if(answer!=null) {
						Log.d(TAG,"Answer: "+answer);

						et.setText(answer);
					}
				} else if(typname.equals("checkbox")) {
					// Switch (Checkbox)
					Log.d(TAG,"Checkbox");

					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					
					View child1 = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamicswitch, null);
					
					TextView tv = (TextView)child1.findViewById(R.id.dynSwitchText);
										
					tv.setText(label);
					
					final ToggleButton togglebutton = (ToggleButton) child1.findViewById(R.id.dynSwitchToggle);
					togglebutton.setTag(xmlname);
					
					String on = getResources().getString(R.string.Switch_On);
					String off = getResources().getString(R.string.Switch_Off);
					
					togglebutton.setTextOff(off);						
					togglebutton.setTextOn(on);
					
					// The listener is registered before the saved state is restored below, so
					// restoring a checked state also fires it and writes the same "1" back to
					// preferences.
					togglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							String tag = (String)buttonView.getTag();
							// The answer is stored as "1" for on and "0" for off; on restore only
							// "1" counts as checked.
							String value = "0";
							if(isChecked) {
								value = "1";
							}
							saveStringAsAnswer(value, tag);
						}
					});
					
					tl.addView(child1);
										
					// Daten aus Answer lesen
					try {
						String answer = widget.getString("answer");
						if(answer!=null) {
							Log.d(TAG,"Answer: "+answer);
							
							if(answer.equals("1")) {
								togglebutton.setChecked(true);
							} else {
								togglebutton.setChecked(false);
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						Log.d(TAG,"No answer found for checkbox");
					}
					
				} else if(typname.equals("multiple")) {
					// Multiselect
					Log.d(TAG,"Multi");
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					
					
					View child1 = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamicmulti, null);
										
					TextView tv = (TextView)child1.findViewById(R.id.dynMultiText);
					tv.setText(label);
					
					// Textfeld mit Ergebnis anpassen
					// Tag
					// Muss weiter unten geholt werden.
					TextView tvResult = (TextView)child1.findViewById(R.id.dynMultiAuswahl);
					// The name tag lets printSelectedOptions find this view again through
					// getResultTextViewWithTag.
					tvResult.setTag(xmlname);
					allResultTexts.add(tvResult);
					
					// Answer
					try {
						// A missing answer is caught here, so the row still gets its dialog
						// button.
						String answer = widget.getString("answer");
						// Stored values are turned back into labels for display; for example,
						// "a,c" becomes "A,C" when those options are labelled A and C.
						String[] chosen = answer.split(",");
						String showtext = new String("");
				    	int zaehler = 0;
						for(int h = 0; h < chosen.length; h++) {
							String answername = new String(chosen[h].toString());
							String answerlabel = getLabelWithValue(xmlname,answername);				        	
				        	if(zaehler == 0) {
				        		showtext = showtext+answerlabel;
				            	zaehler++;
				            } else {
				            	showtext = showtext+","+answerlabel;
				        	}
				        
						}
						tvResult.setText(showtext);
						
					} catch (JSONException e1) {
						e1.printStackTrace();
						Log.d(TAG,"No answer found for display");
					}
					
					// Button
					Button button = (Button)child1.findViewById(R.id.dynMultiButton);
					button.setTag(xmlname);
					button.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							Log.d(TAG,"ClickOnOpenDialogButton");
							
							Button b = (Button)v;
							String tag = (String)b.getTag();
							// The widget is looked up again at click time, so the pre-ticking uses
							// the answer most recently saved, not the one present when the row was
							// built.
							JSONObject jo = getJSONObjectWithName(tag);
							try {
								String label = jo.getString("label");
								_dialogname = new String(label);
								
								JSONArray options = jo.getJSONArray("options");
								
								// Answers besorgen
								Log.d(TAG,"trying to find answers");
								// Reset so a previous dialog's answers cannot pre-tick options in
								// this one.
								_answers = null;
								try {
									String answer = jo.getString("answer");
									if(answer!=null) {
										_answers = answer.split(",");
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Log.d(TAG,"No answer found for multiple");
								}
								
								Log.d(TAG,"Going on");
								int numberOfOptions = options.length();
								// Fresh arrays sized to this widget's options; every selection
								// starts false.
								_options = new CharSequence[numberOfOptions];
								_selections = new boolean[numberOfOptions];
								_values = new CharSequence[numberOfOptions];
								
								for(int j = 0; j < options.length(); j++) {
									JSONObject item = options.getJSONObject(j);
									
									if(item != null) {
										String itemlabel = item.getString("label");
										String value = item.getString("value");
										Log.d(TAG,itemlabel);
										_options[j]=itemlabel;
										_values[j]=value;
										// Records which widget the dialog belongs to, so the OK
										// handler saves to this widget and updates this row.
										_xmlname = tag;										
									}
								}
								// Values mit Answer abgleichen
								if(_answers!=null) {
									for(int l = 0; l < _values.length; l++) {
										String val = (String)_values[l];
										Log.d(TAG,val);
										
										for(int m = 0; m < _answers.length; m++) {
											String ans = _answers[m];
											Log.d(TAG,ans);
											
											if(ans.equals(val)) {
												Log.d(TAG,ans+val+" sind gleich");
												_selections[l] = true;
											} else {
												Log.d(TAG,ans+val+" sind nicht gleich");
											}
										}
										
									}
								}									
								
								dialogid++;
								showDialog(dialogid);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					Log.d(TAG,"Tag: "+xmlname);
					
					tl.addView(child1);
					
				} else if(typname.equals("select")) {
					// Select / Spinner mit Optionen
					Log.d(TAG,"Select");

					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					// The answer is optional for a select; a missing one leaves null, and no item
					// is selected from it.
					String answer = null;
					try {
						answer = widget.getString("answer");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					JSONArray options = widget.getJSONArray("options");					
					
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					
					View child1 = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamicselect, null);
										
					TextView tv = (TextView)child1.findViewById(R.id.dynSelText);
					tv.setText(label);
					
					Spinner sp = (Spinner)child1.findViewById(R.id.dynSelSpinner);
					sp.setTag(xmlname);
					Log.d(TAG,"Tag: "+xmlname);
					
					
					// Only labels go into the spinner. getValueWithLabel maps a chosen label back
					// to the first option carrying that label, so duplicate labels always resolve
					// to the first one's value.
					final ArrayList<String> optionen = new ArrayList<String>();
					
					for(int j = 0; j < options.length(); j++) {
						JSONObject item = options.getJSONObject(j);
						
						if(item != null) {
							String itemlabel = item.getString("label");
							Log.d(TAG,itemlabel);
							optionen.add(itemlabel);
						}
					}
					
					Log.d(TAG,"Anzahl Optionen: "+optionen.size());
					
					ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, optionen);
					arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					
					sp.setAdapter(arrayAdater);
					
					// Spinner also reports its initial selection after layout, so every appearance
					// of the row saves the shown item's value, which is the first option's value
					// when nothing matched.
					sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id) {
							String text = parent.getSelectedItem().toString();						
							
							Spinner s = (Spinner) parent;
							String tag = (String) s.getTag();							
							
							String value = getValueWithLabel(tag,text);
							
							saveStringAsAnswer(value, tag);
							
						}

						public void onNothingSelected(AdapterView<?> arg0) {
						}								
					});
					
					tl.addView(child1);
					
					// Gespeichertes Value in den Options suchen und auswaehlen
					for(int j = 0; j < options.length(); j++) {
						JSONObject item = options.getJSONObject(j);
						
						if(item != null) {
							item.getString("label");
							String itemvalue = item.getString("value");
							
							if(answer!=null && answer.equals(itemvalue)) {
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
	 * These lifecycle overrides only call the superclass.
	 */
	protected void onStart() {
		super.onStart();
		
	}
	
	protected void onResume() {
		super.onResume();
		
	}
	
	protected void onPause() {
		super.onPause();
				
	}
	
	/**
	 * Unknown or null names find no widget, and nothing is saved. Otherwise the widget object
	 * inside DataManager.jarrMoreOptions is changed in place. The whole array is then serialized
	 * and committed synchronously under "dynoptions", so each single answer rewrites all stored
	 * answers.
	 */
	public void saveStringAsAnswer(String answer, String xmlname) {
		
		Log.d(TAG,"saveStringAsAnswer");
		Log.d(TAG,"Answer:"+answer+"  tag:"+xmlname);
		
		JSONObject jo = getJSONObjectWithName(xmlname);
		
		if(jo!=null) {
			try {
				// With org.json, putting a null value removes the key, which is how an empty
				// multi-select clears its answer.
				jo.put("answer", answer);
				TaxiApplication myApplication = TaxiApplication.getInstance(this);
		        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
		        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		        String json = DataManager.jarrMoreOptions.toString();
		        Log.d(TAG, "jo to String: "+json);
		        prefsEditor.putString("dynoptions", json);
		        prefsEditor.commit();
		        Log.d(TAG, "Changes commited");
				
			} catch (JSONException e) {
				Log.d(TAG, "saveStringAsAnswer JSON exception");

				e.printStackTrace();
			}			
		}
	}
	
	public JSONObject getJSONObjectWithName(String name) {
		// Linear search by "name". The first match wins, so widgets sharing a name all read and
		// write the first one. Entries that fail to parse are skipped.
		JSONObject answerobj = null;
		if(name!=null) {
			JSONArray formdata = DataManager.jarrMoreOptions;
			for(int i = 0; i < formdata.length(); i++) {
		    	try {
					JSONArray header = formdata.getJSONArray(i);
					
					String s = (String)header.get(0);
					JSONObject widget = (JSONObject)header.get(1);
					
					String xmlname = widget.getString("name");
					if(name.equals(xmlname)) {
						answerobj = widget;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }
		}	
		return answerobj;
	}
	
	public String getValueWithLabel(String xmlname, String label) {
		// Returns the value of the first option whose label equals the given label, or null when
		// the widget or a matching option is missing.
		String value = null;
		
		JSONObject o = getJSONObjectWithName(xmlname);
		
		if(o!=null) {
			try {
				JSONArray options = o.getJSONArray("options");
				
				for(int i = 0; i < options.length(); i++) {
					JSONObject itemlist = options.getJSONObject(i);
					String l = itemlist.getString("label");
					
					if(l.equals(label)) {
						value = itemlist.getString("value");
						break;
					}
				}	
				
				
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG,"JSON exception");
			}			
		}	
		return value;
	}
	
	public String getLabelWithValue(String xmlname, String value) {
		// The reverse of getValueWithLabel: the first option whose value matches gives its label;
		// null when nothing matches.
		String label = null;
		JSONObject o = getJSONObjectWithName(xmlname);
		
		if(o!=null) {
			try {				
				JSONArray options = o.getJSONArray("options");
				
				for(int i = 0; i < options.length(); i++) {
					JSONObject itemlist = options.getJSONObject(i);
					String v = itemlist.getString("value");
					
					if(v.equals(value)) {
						label = itemlist.getString("label");
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG,"get LabelWithValueJSON exception");
			}
		}
		return label;		
	}
	
	public TextView getResultTextViewWithTag(String tag) {
		// Returns the first registered multi-select result view whose tag equals the given name,
		// or null when none does.
		TextView t = null;
		for(int i = 0; i < allResultTexts.size(); i++) {
			t = allResultTexts.get(i);
			String testtag = (String) t.getTag();
			if(testtag.equals(tag)) {
				return t;
			}
		}
		return null;
	}


	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.optionsBackButton) {
			finish();
		}
	}
}
