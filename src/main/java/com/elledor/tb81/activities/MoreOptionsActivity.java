/*
 * Builds a settings form at runtime from the shared JSON array DataManager.jarrMoreOptions, where
 * each entry is an array whose first element names the row kind and whose second is a widget
 * object with a label, a name, an optional answer and, for choice kinds, an options list of
 * label/value pairs. onCreate inflates one row per entry, fills it from the stored answer, and
 * tags each input view with the widget's name so its listener can call saveStringAsAnswer. That
 * method writes the answer into the widget object in place and stores the whole array as text in
 * shared preferences under "dynoptions". Multiple-choice rows pass state through activity fields:
 * the row's button fills them, onCreateDialog reads them, and printSelectedOptions turns the
 * dialog's checks into an answer.
 */
package com.elledor.tb81.activities;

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

import com.elledor.tb81.DataManager;
import com.elledor.tb81.R;
import com.elledor.tb81.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreOptionsActivity extends Activity implements View.OnClickListener{

	/**
	 * Log tag used by every log call in this activity.
	 */
	private static final String TAG = "Taxi-eng";
	
	/**
	 * Parallel arrays indexed by option position, rebuilt by the multiple-choice button before
	 * each dialog; _options holds labels and _values the stored values.
	 */
	protected CharSequence[] _options;
	protected CharSequence[] _values;
	/**
	 * Passed to setMultiChoiceItems, so AlertDialog writes each check change straight into this
	 * array, which printSelectedOptions then reads.
	 */
	protected boolean[] _selections;
	protected String[] _answers;
	protected String _dialogname;
	/**
	 * Static, so the count carries over between instances of the activity; each new id makes
	 * onCreateDialog run again instead of reusing the dialog Activity caches per id.
	 */
	static int dialogid =  0;
	
	/**
	 * Name of the multiple-choice widget whose dialog is open; set by its button and used by
	 * printSelectedOptions to save and display the result.
	 */
	String _xmlname;
	/**
	 * Result text views of all multiple-choice rows, each tagged with its widget name and searched
	 * by getResultTextViewWithTag.
	 */
	ArrayList<TextView> allResultTexts = new ArrayList<TextView>();
	
	/**
	 * Ignores the id and reads the shared fields at the moment it runs, so the button listener
	 * must fill them before calling showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this)
		.setTitle(_dialogname)
		.setMultiChoiceItems(_options, _selections, new DialogSelectionClickHandler())
		.setPositiveButton("OK", new DialogButtonClickHandler()).create();
	}

	
	/**
	 * Only logs; the checked state itself is kept by AlertDialog in _selections.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
			Log.d(TAG, _options[clicked] + " selected: " + selected);
		}
	}

	/**
	 * Only the positive button acts; any other button value falls through the switch and does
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
	
	/**
	 * Joins the values and labels of the checked options with commas. For example, values "a","c"
	 * with labels "A","C" give the answer "a,c" and the display text "A,C". The answer is saved
	 * after each checked option, so the last save holds the full list. With nothing checked,
	 * the stored answer is removed and the display text becomes empty.
	 */
	protected void printSelectedOptions() {
		String result = new String("");
		String showtext = new String ("");
		// Used only as a first-item flag: it goes from 0 to 1 and never higher, so later items get
		// a leading comma.
		int zaehler = 0;
		for (int i=0; i<_options.length; i++) {
			Log.d(TAG,_options[i] + " selected: " + _selections[i]);
			if (_selections[i]) {
				String valuename = new String( _values[i].toString());
				String labelname = new String( _options[i].toString());
				if (zaehler == 0)  {
					result += valuename;
					showtext += labelname;
					zaehler ++;
				}
				else {
					result += "," + valuename;
					showtext += "," + labelname;
				}
			Log.d(TAG, "Value: " + result);
			
			saveStringAsAnswer(result,_xmlname);
			}
		}
		if (zaehler == 0) {
			saveStringAsAnswer(null,_xmlname);
		}
		// Finds the row's result text by the same name that tagged it in onCreate.
		TextView tv = getResultTextViewWithTag(_xmlname);
		tv.setText(showtext);
	}

	/**
	 * Accepts only dd.MM.yyyy dates not earlier than today. A parsed date is midnight of that day
	 * and is compared with today's midnight, so today is accepted. SimpleDateFormat is lenient by
	 * default, so an out-of-range day such as 32 rolls into the next month. A ParseException
	 * returns false without a toast.
	 */
	public boolean checkDateString(String eingabe) {
		if (!eingabe.equals("")) {
			Log.d(TAG,"String is not empty");
			SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");
			try {
				Date date = inputFormatter.parse(eingabe);
				if (date != null) {
					Log.d(TAG,"String is of date format");
					// Formatting today and parsing it back drops the time of day; at 15:30 today
					// this yields today's 00:00, which equals a parsed input of today's date and
					// so is not before it.
					Date now = inputFormatter.parse(inputFormatter.format(new Date()));
					if (!date.before(now)) {
						Log.d(TAG,"Date is not before now");
						return true;
					} else {
						Toast.makeText(MoreOptionsActivity.this, R.string.TOAST_DateInPast,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(MoreOptionsActivity.this, R.string.TOAST_NoValidDate,
							Toast.LENGTH_SHORT).show();
				}
			} catch (ParseException e) {
				e.printStackTrace();
				Log.d(TAG,"checkDateString ParseException");
			}
		} else {
			Toast.makeText(MoreOptionsActivity.this, R.string.TOAST_NoValidDate,
					Toast.LENGTH_SHORT).show();
		}
		return false;
	}	

    /** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options2);
        setTheme(android.R.style.Theme_Black);
        Button backBT = (Button) findViewById(R.id.optionsBackButton);
        backBT.setText(R.string.Button_Back);
        backBT.setOnClickListener(this);
	    Log.d(TAG,"MoreOptionsActivity onCreate");
	    LinearLayout tl = (LinearLayout) findViewById(R.id.optionslayout);
	    int tlwidth = tl.getWidth();
	    JSONArray formdata = DataManager.jarrMoreOptions;
	    for (int i=0; i<formdata.length(); i++) {
	    	// A JSONException ends work on this entry only and the loop goes on with the next
	    	// entry; any row already added to the layout stays.
	    	try {
	    		
	            View v;
	            TextView tv;
		    	JSONArray header = formdata.getJSONArray(i);
		    	// Element 0 picks the row kind; an entry whose kind matches none of the branches
		    	// below adds no row.
		    	String typname = (String) header.get(0);
		    	JSONObject widget = null;
		    	widget = (JSONObject) header.get(1);

		        if (typname.equals("text")) {
		        	Log.d(TAG,"Textfeld");
		        	String label = widget.getString("label");
		        	final String xmlname = widget.getString("name");
		        	Log.d(TAG, label);
		        	Log.d(TAG,xmlname);
		        	
		            LayoutInflater inflater = LayoutInflater.from(getBaseContext());
		            v = inflater.inflate(R.layout.dynamictext, null);
		            v.setMinimumWidth(tlwidth);
		            tv = (TextView) v.findViewById(R.id.textView1);
		            EditText et = (EditText) v.findViewById(R.id.editText1);
		            // The tag carries the widget name to the shared listener, which reads it from
		            // the view rather than from the enclosing loop.
		            et.setTag(xmlname);
		            et.setOnEditorActionListener( new TextView.OnEditorActionListener() {
		                @Override
		                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		                    boolean handled = false;
		                    // Only the Done action saves, so text typed and left without pressing
		                    // Done is not stored; an empty field saves an empty string.
		                    if (actionId == EditorInfo.IME_ACTION_DONE) {
		          			  	Log.d(TAG, "Eingabe beendet.");
		        			    EditText e = (EditText) v;
		        			    String s = (String) e.getTag();
		        			    saveStringAsAnswer(v.getText().toString(),s);
		          		        InputMethodManager imm = (InputMethodManager)getSystemService(
		          		        	      Context.INPUT_METHOD_SERVICE);
		          		        		    imm.hideSoftInputFromWindow(		
		          		        		    		e.getWindowToken(), 0);
		                        handled = true;
		                    }
		                    return handled;
		                }
		            });
					InputMethodManager mgr = (InputMethodManager) 
							this.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
	
		            tv.setText(label);
		            tl.addView(v);			
		            // JSONObject.getString throws when the key is absent, so a missing answer ends
		            // this entry in the outer catch; the row is already added and simply stays
		            // empty.
		            String answer = widget.getString("answer");
		            if (answer != null) {
		            	Log.d(TAG,"Answer: " + answer);
		            	et.setText(answer);
		            }
		        } else if (typname.equals("date")) {
		        	Log.d(TAG,"Date");
		        	String label = widget.getString("label");
		        	final String xmlname = widget.getString("name");
		        	Log.d(TAG, label);
		        	Log.d(TAG,xmlname);
		        	
		            LayoutInflater inflater = LayoutInflater.from(getBaseContext());
		            v = inflater.inflate(R.layout.dynamicdate, null);
		            tv = (TextView) v.findViewById(R.id.dynDateText);
		            EditText et = (EditText) v.findViewById(R.id.dynDateEdit);
		            et.setTag(xmlname);
		            et.setOnEditorActionListener( new TextView.OnEditorActionListener() {
		                @Override
		                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		                    boolean handled = false;
		                    // Done and Go both confirm the date.
		                    if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO)) {
		          			  	Log.d(TAG, "Eingabe beendet.");
		        			    EditText e = (EditText) v;
		        			    String s = (String) e.getTag();
		        			    String eingabe = v.getText().toString();
		        			    // A rejected date is not saved, and checkDateString shows the
		        			    // toast; the keyboard is hidden either way.
		        			    if (checkDateString(eingabe)) {
			        			    saveStringAsAnswer(eingabe,s);
		        			    }
		          		        InputMethodManager imm = (InputMethodManager)getSystemService(
		          		        	      Context.INPUT_METHOD_SERVICE);
		          		        		    imm.hideSoftInputFromWindow(		
		          		        		    		e.getWindowToken(), 0);
		                        handled = true;
		                    }
		                    return handled;
		                }
		            });
					InputMethodManager mgr = (InputMethodManager) 
							this.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
					tv.setText(label);
		            tl.addView(v);
		            // As with text rows, a missing answer key jumps to the outer catch after the
		            // row has been added.
		            String answer = widget.getString("answer");
		            if (answer != null) {
		            	Log.d(TAG,"Answer: " + answer);
		            	et.setText(answer);
		            }
		        } else if (typname.equals("checkbox")) {
		        	Log.d(TAG,"Checkbox");
		        	String label = widget.getString("label");
		        	final String xmlname = widget.getString("name");
		        	Log.d(TAG, label);
		        	Log.d(TAG,xmlname);
		        	
		            LayoutInflater inflater = LayoutInflater.from(getBaseContext());
		            v = inflater.inflate(R.layout.dynamicswitch, null);
		            tv = (TextView) v.findViewById(R.id.dynSwitchText);
		            tv.setText(label);
		            ToggleButton togglebutton = (ToggleButton) v.findViewById(R.id.dynSwitchToggle);
		            togglebutton.setTag(xmlname);
		            // Display texts come from resources, while the stored answer is always "1" or
		            // "0".
		            String on = getResources().getString(R.string.Switch_On);
		            String off = getResources().getString(R.string.Switch_Off);
		            
		            // Change the toggle button text for on and off
		            togglebutton.setTextOff(off);
		            togglebutton.setTextOn(on);
		            
		            // Add a listener to track if the toggle state changes
		            togglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		                // When it changes ...
		                @Override
		                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		                    String tag = (String) buttonView.getTag();
		                    String flag = "0";
		                    if (isChecked) {
		                    	flag = "1";
		                    }
		                    saveStringAsAnswer(flag,tag);
		                }
		            });
		            
		            tl.addView(v);
		            			            
		            // Own try, so a checkbox without an answer keeps its default unchecked state
		            // and the entry finishes normally.
		            try {
						String answer = widget.getString("answer");
			            if (answer != null) {
			            	Log.d(TAG,"Answer: " + answer);
			            	// Any answer other than "1" counts as off. The listener is already
			            	// attached, so setChecked(true) fires it and saves "1" again.
			            	if (answer.equals("1")) {
			            		togglebutton.setChecked(true);
			            	} else {
			            		togglebutton.setChecked(false);
			            	}
			            }
					} catch (JSONException e2) {
						e2.printStackTrace();
						Log.d(TAG, "No answer found for checkbox");
					}
		            		    		
		        } else if (typname.equals("multiple")) { //////// Multiple choice  ///////////
		        	Log.d(TAG,"Multi");
		        	String label = widget.getString("label");
		        	final String xmlname = widget.getString("name");
		        	Log.d(TAG, label);
		        	Log.d(TAG,xmlname);
		        	
		            LayoutInflater inflater = LayoutInflater.from(getBaseContext());
		            v = inflater.inflate(R.layout.dynamicmulti, null);
		            tv = (TextView) v.findViewById(R.id.dynMultiText);
		            tv.setText(label);
		            TextView tvResult  =  (TextView) v.findViewById(R.id.dynMultiAuswahl);
		            tvResult.setTag(xmlname);
		            // Registered so printSelectedOptions can find this row's result text later by
		            // name.
		            allResultTexts.add(tvResult);
		            
		            try {
						String answer = widget.getString("answer");
			            // Turns stored values into labels for display; with options a/A and c/C,
			            // an answer "a,c" shows "A,C".
			            String [] chosen = answer.split(",");
			            String showtext = new String("");
			            int zaehler = 0;
			            for (int h = 0; h < chosen.length ; h++) {
			            	String answername = new String(chosen[h].toString());
			            	String answerlabel = getLabelWithValue(xmlname,answername);
			            	if (zaehler == 0) {
			            		showtext += answerlabel;
			            		zaehler++;
			            	}
			            	else {
			            		showtext += "," + answerlabel;
			            	}
							
						}
			            tvResult.setText(showtext);
					} catch (JSONException e2) {
						e2.printStackTrace();
						Log.d(TAG, "No answer found for display");
					}
		            
		            Button button = (Button) v.findViewById(R.id.dynMultiButton);
		            button.setTag(xmlname);
		            button.setOnClickListener(new View.OnClickListener() {

		            	@Override
		            	public void onClick(View v) {
	            		    Log.d(TAG, "ClickOnOpenDialogButton");
	                        Button b = (Button) v;
	                        final String tag = (String) b.getTag();
	                        // Re-reads the widget object on each click, so the dialog starts from
	                        // the latest saved answer rather than the one seen in onCreate.
	                        JSONObject jo = getJSONObjectWithName(tag);
	    		        	try {
		    					String label = jo.getString("label");
			    		        _dialogname = new String(label);
			            		JSONArray options = jo.getJSONArray("options");
			            		Log.d(TAG, "trying to find answers");
			            		// Cleared first so answers of a previously opened widget cannot
			            		// mark options here.
			            		_answers = null;
			            		try {
									String answer = jo.getString("answer");
									if (answer != null) {
										_answers = answer.split(",");
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
									Log.d(TAG, "No answer found for multiple");
								}
			            		Log.d(TAG,"Going on");
			            		
			            		int numberOfOptions = options.length();
			        			// Fresh arrays sized to this widget's options; every selection
			        			// starts false until matched below.
			        			_options = new CharSequence[numberOfOptions];
			        			_selections = new boolean[numberOfOptions];
			        			_values = new CharSequence[numberOfOptions];
			        			
			        			for (int j=0; j<options.length(); j++) {
			    					JSONObject item = options.getJSONObject(j);
			    					if (item != null) {
			    						String itemlabel = item.getString("label");
			    						String value = item.getString("value");
			    						Log.d(TAG, itemlabel);
			    						_options[j] = itemlabel;
			    						_values[j] = value;
			    						_xmlname = tag;
			    					}
			    				
			        			}
			        			// Marks each option whose value appears in the stored answer; with
			        			// values a,b,c and answer "c,a", indexes 2 and 0 become true.
			        			if (_answers != null) {
				        			for (int l = 0; l < _values.length; l++) {
				        				String val = (String) _values[l];
				        				Log.d(TAG, val);
				        				for (int m = 0; m < _answers.length; m++) {
				        					String ans = _answers[m];
				        					Log.d(TAG, ans);
				        					if (ans.equals(val)) {
				        						Log.d(TAG, ans + val + " sind gleich");
				        						_selections[l] = true;
				        					} else {
				        						Log.d(TAG, ans + val + " sind nicht gleich");
				        					}
				        				}
				        			}
			        			}
		                        dialogid += 1; // to create new dialog box with dynamic content
			        			showDialog(dialogid);	    		
		    				} catch (JSONException e) {
		    					e.printStackTrace();
		    				}
	                    }
		            });
		            
		            Log.d(TAG,"Tag: " + xmlname);
		            tl.addView(v);
		    		    		
		        } else if ((typname.equals("select")) ) {
		        	Log.d(TAG,"Select");
		        	String label = widget.getString("label");
		        	String xmlname = widget.getString("name");
		        	String answer = null;
					// Unlike the other kinds, a missing answer here is tolerated and leaves answer
					// null.
					try {
						answer = widget.getString("answer");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
		        	JSONArray options = widget.getJSONArray("options");
		        	Log.d(TAG, label);
		        	Log.d(TAG,xmlname);
		        	
		            LayoutInflater inflater = LayoutInflater.from(getBaseContext());
		            v = inflater.inflate(R.layout.dynamicselect, null);
		            tv = (TextView) v.findViewById(R.id.dynSelText);
		            tv.setText(label);
		            Spinner sp = (Spinner) v.findViewById(R.id.dynSelSpinner);
		            sp.setTag(xmlname);
		            Log.d(TAG,"Tag: " + xmlname);

		            ArrayList<String> optionen = new ArrayList<String>();
		            // The spinner shows labels only; the value is found again by label when an
		            // item is picked, so with duplicate labels the first option's value is saved.
		            for (int j=0; j<options.length(); j++) {
						JSONObject item = options.getJSONObject(j);
						if (item != null) {
							String itemlabel = item.getString("label");
							Log.d(TAG, itemlabel);
							optionen.add(itemlabel);
						}
		            }
		            Log.d(TAG, "Anzahl Optionen: " + optionen.size());
		            
		            ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, optionen);
		        	arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        	sp.setAdapter(arrayAdater);
		            
		        	// Maps the picked label back to its value and saves it. Spinner also reports
		        	// its initial selection after layout, which can save the shown option when the
		        	// screen opens.
		        	sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
						@Override
						public void onItemSelected(AdapterView<?> parent, View view,
								int pos, long id) {
			                String text = parent.getSelectedItem().toString();
			                Spinner s = (Spinner) parent;
			                String tag = (String) s.getTag();
			                String value = getValueWithLabel(tag,text);
			                saveStringAsAnswer(value,tag);
						}
	
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
		        	});
		            tl.addView(v);
			        // If the answer equals an option value, select that option
		            for (int j=0; j<options.length(); j++) {
						JSONObject item = options.getJSONObject(j);
						if (item != null) {
							String itemlabel = item.getString("label");
							String itemvalue = item.getString("value");
					        if (answer != null) { 
								if (answer.equals(itemvalue)) {
									sp.setSelection(j, true);
								}
							}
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

	// Stores the answer in the matching widget and persists all options
	public void saveStringAsAnswer(String answer, String xmlname) {
		Log.d(TAG, "saveStringAsAnswer");
		Log.d(TAG, "Answer:" + answer + "  tag:" + xmlname);
		// An unknown or null name finds no widget, and nothing is saved.
		JSONObject jo = getJSONObjectWithName(xmlname);
		if (jo != null) {
			try {
				// JSONObject.put with a null value removes the key, which is how an empty multiple
				// choice clears its stored answer.
				jo.put("answer", answer);
				TaxiApplication myApplication = TaxiApplication.getInstance(this);
				SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
				SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
				// The widget object lives inside the shared array, so serializing the array
				// persists every row's answer, not just this one.
				String json = DataManager.jarrMoreOptions.toString();
				Log.d(TAG, "jo to String: " + json);
				prefsEditor.putString("dynoptions", json);
				// commit writes synchronously on the calling thread, here the UI thread.
				prefsEditor.commit();
				Log.d(TAG, "Changes commited");
			} catch (JSONException e) {
				Log.d(TAG, "saveStringAsAnswer JSON exception");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Linear search over the shared array returning the first widget whose name matches; a null
	 * name or no match returns null, and an entry that throws is skipped.
	 */
	public JSONObject getJSONObjectWithName(String name) {
		if (name != null) {
			JSONArray formdata = DataManager.jarrMoreOptions;
			for (int i = 0; i < formdata.length(); i++) {
				try {
					JSONArray header = formdata.getJSONArray(i);
					String typname = (String) header.get(0);
					JSONObject widget = (JSONObject) header.get(1);
					String xmlname = widget.getString("name");
					if (name.equals(xmlname)) {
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
	 * Returns the value of the first option whose label equals the given label; null if the widget
	 * or label is not found, or if reading the options throws.
	 */
	public String getValueWithLabel(String xmlname, String label) {
		JSONObject o = getJSONObjectWithName(xmlname);
		if (o != null) {
			try {
				JSONArray options = o.getJSONArray("options");
				for (int i = 0; i < options.length(); i++) {
					JSONObject itemlist = options.getJSONObject(i);
					String l = itemlist.getString("label");
					if (l.equals(label)) {
						String value = itemlist.getString("value");
						return value;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "JSON exception");
			}
		}
		return null;
	}

	/**
	 * Reverse of getValueWithLabel: the label of the first option with the given value, or null.
	 */
	public String getLabelWithValue(String xmlname, String value) {
		JSONObject o = getJSONObjectWithName(xmlname);
		if (o != null) {
			try {
				JSONArray options = o.getJSONArray("options");
				for (int i = 0; i < options.length(); i++) {
					JSONObject itemlist = options.getJSONObject(i);
					String v = itemlist.getString("value");
					if (v.equals(value)) {
						String label = itemlist.getString("label");
						return label;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "get LabelWithValueJSON exception");
			}
		}
		return null;
	}

	/**
	 * Returns the first registered result text whose tag equals the name, or null when none
	 * matches.
	 */
	public TextView getResultTextViewWithTag(String tag) {
		TextView t;
		for (int i = 0; i < allResultTexts.size(); i++) {
			t = allResultTexts.get(i);
			String testtag = (String) t.getTag();
			if (testtag.equals(tag)) {
				return t;
			}
		}
		t = null;
		return t;
	}

	/**
	 * Only the back button is handled; it closes the activity, and answers are already saved by
	 * the row listeners.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.optionsBackButton) {
			finish();
		}
	}
   
}
