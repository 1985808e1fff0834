/*
 * Builds an options form at runtime from the JSON array in DataManager.jarrMoreOptions, where each
 * element is a two-item array of a type string and a widget object, and keeps each widget's
 * "answer" in step with user input. onCreate inflates one row per element for the text, date,
 * checkbox, multiple and select types, restores any stored answer, and attaches listeners that
 * route every change through saveStringAsAnswer. That method writes the answer into the matching
 * widget object and persists the whole array as a JSON string in shared preferences.
 * Multiple-choice rows share the activity's _options, _selections, _values, _xmlname and
 * _dialogname fields: the row's button fills them, then opens a dialog whose OK button reads them
 * back in printSelectedOptions.
 */
package com.elledor.tb53.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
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

import com.elledor.tb53.DataManager;
import com.elledor.tb53.R;
import com.elledor.tb53.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreOptionsActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "Taxi-eng";
	
	/**
	 * _options, _selections and _values are parallel arrays indexed by option position. They hold
	 * the label, checked state and stored value of the multiple-choice row whose dialog is being
	 * prepared, are rebuilt on each button click, and are read by onCreateDialog and
	 * printSelectedOptions.
	 */
	protected CharSequence[] _options;
	protected boolean[] _selections;
	protected CharSequence[] _values;
	/**
	 * Stored values of the current multiple-choice row, split from its comma-joined answer; null
	 * when the row has no answer.
	 */
	protected String[] _answers;
	/**
	 * Static, so the counter is shared by all instances; each dialog request increments it so a
	 * fresh id is used every time.
	 */
	static int dialogid = 0; 
	/**
	 * Title for the next dialog; _xmlname below names the widget whose answer the dialog's OK
	 * button writes.
	 */
	protected String _dialogname;
	String _xmlname;
	/**
	 * Result text views of every multiple-choice row, each tagged with its widget name so
	 * getResultTextViewWithTag can find the one to update after the dialog closes.
	 */
	ArrayList<TextView> allResultTexts = new ArrayList<TextView>();
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog caches a dialog per id, so this runs only for an id not yet seen; because
		// dialogid grows on every click, each opening builds a new dialog from the current arrays.
		// setMultiChoiceItems toggles entries of _selections in place as the user taps, and
		// printSelectedOptions later reads them.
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
	        Log.d(TAG, _options[clicked] + " selected: " + selected);
	    } 
	} 
	    
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener
	{ 
	    public void onClick(DialogInterface dialog, int clicked)
	    { 
	        // Only the OK button is set on the dialog, so the positive case is the one that
	        // commits; the negative case does nothing.
	        switch (clicked)
	        {
	            case DialogInterface.BUTTON_POSITIVE:                
	                printSelectedOptions();
	                break;
	            case DialogInterface.BUTTON_NEGATIVE:
	                break;
	        } 
	    } 
	} 
	    
	/**
	 * Joins the values and labels of the checked options with commas, stores the value list as the
	 * row's answer and shows the label list in the row's result view. Example: labels A, B, C with
	 * values a, b, c and selections true, false, true give result "a,c" and showtext "A,C".
	 */
	protected void printSelectedOptions()
	{ 
		String result = new String("");
			String showtext = new String("");
			int zaehler = 0;
	    for (int i = 0; i < _options.length; i++)
	    {
	        Log.d(TAG, _options[i] + " selected: " + _selections[i]);
	        if (_selections[i])
	        {
	        	String valuename = new String(_values[i].toString());
	        	String labelname = new String(_options[i].toString());
	        	// zaehler only marks whether the first item has been written, so no leading comma
	        	// appears; it never exceeds 1.
	        	if (zaehler==0) {
	        		result = result + valuename;
	        		showtext = showtext + labelname;
	        		zaehler++;
	        	} else {
	        		result = result + ","+ valuename;
	        		showtext = showtext + "," +labelname;
	        	}
	        	Log.d(TAG,"Value: "+ result);
	        	// Saved after every checked item, so the last save holds the full list.
	        	saveStringAsAnswer(result,_xmlname);
	        }
	    } 
	    // With nothing checked the answer is put as null, which in org.json removes the "answer"
	    // key.
	    if (zaehler==0)
	    	saveStringAsAnswer(null,_xmlname);
	    TextView tv = getResultTextViewWithTag(_xmlname);
	    tv.setText(showtext);
	} 
	
	/**
	 * Returns true only for a non-empty string in dd.MM.yyyy form whose parsed date is not earlier
	 * than the current moment. The parsed date falls at midnight, so today's date is already
	 * before now and is rejected with the past-date toast. A parse failure shows no toast and
	 * returns false.
	 */
	public boolean checkDateString (String eingabe) {
		if (!eingabe.equals("")) {
			Log.d(TAG,"String is not empty");
			SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");
			Date date;
			try {
				date = inputFormatter.parse(eingabe);
				if (date != null) {
					Log.d(TAG,"String is of date format");
					Date now = new Date();
					if (!date.before(now)){
						Log.d(TAG,"Date is not before now");
						return true;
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
		return false;
	}
	
	@Override
    protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.options2);
		setTheme(android.R.style.Theme_Black); 
		Button backBT = (Button)findViewById(R.id.optionsBackButton);
		backBT.setText(R.string.Button_Back);
		backBT.setOnClickListener(this);
		
		Log.d(TAG,"MoreOptionsActivity onCreate");
		
		LinearLayout tl = (LinearLayout)findViewById(R.id.optionslayout);
		
		int tlwidth = tl.getWidth();
		
		// A live reference to the shared array: answers written by saveStringAsAnswer land in
		// these same objects.
		JSONArray formdata = DataManager.jarrMoreOptions;
			
			//Auslesen des JSON-Objektes
			
			
			for (int i = 0; i < formdata.length(); i++) {	// ein Element: [Texttyp,{label:"",name:""}]
				// A JSONException from a required key aborts only the current element, and the
				// loop goes on with the next one. For text and date rows the view is added before
				// the answer lookup, so a missing "answer" key leaves the row in place with an
				// empty field.
				try {
					JSONArray header = formdata.getJSONArray(i);
					String typname = (String)header.get(0);
					JSONObject widget = (JSONObject)header.get(1);
					
					if (typname.equals("text")) {
						Log.d(TAG,"Textfeld");
						String label = widget.getString("label");
						String xmlname = widget.getString("name");
						Log.d(TAG,label);
						Log.d(TAG,xmlname);
						
						LayoutInflater inflater = LayoutInflater.from(getBaseContext());
						View view = inflater.inflate(R.layout.dynamictext, null);
						view.setMinimumWidth(tlwidth);
						
						TextView tv = (TextView) view.findViewById(R.id.textView1);
						EditText et = (EditText) view.findViewById(R.id.editText1);
						et.setTag(xmlname);
						// On the Done action the field's tag, its widget name, picks where the
						// text is saved; the keyboard is then hidden and the action reported as
						// handled.
						et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					        public boolean onEditorAction(TextView v, int actionId,
					                KeyEvent event) {
					            boolean handled = false;
					            if (actionId == EditorInfo.IME_ACTION_DONE) {
					                Log.d(TAG,"Eingabe beendet.");
					                EditText e = (EditText) v;
					                String s = (String) e.getTag();
					                saveStringAsAnswer(v.getText().toString(),s);
					                InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
					                imm.hideSoftInputFromWindow(e.getWindowToken(), 0);

					                handled = true;
					            }
					            return handled;
					        }
					    });
						
						
						InputMethodManager mgr = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
						mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
						
						tv.setText(label);
						tl.addView(view);
						
						
						String answer = widget.getString("answer");
						if (answer != null){
							Log.d(TAG,"Answer: "+answer);
							et.setText(answer);
						}
						
						

						
						
					} else if (typname.equals("date")) {
						Log.d(TAG,"Date");
						
						String label = widget.getString("label");
						String xmlname = widget.getString("name");
						Log.d(TAG,label);
						Log.d(TAG,xmlname);
						
						LayoutInflater inflater = LayoutInflater.from(getBaseContext());
						View view = inflater.inflate(R.layout.dynamicdate, null);
						
						TextView tv = (TextView) view.findViewById(R.id.dynDateText);
						EditText et = (EditText) view.findViewById(R.id.dynDateEdit);
						et.setTag(xmlname);
						
						// Accepts Done or Go. The text is saved only if checkDateString approves
						// it, while the keyboard is hidden in either case.
						et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					        public boolean onEditorAction(TextView v, int actionId,
					                KeyEvent event) {
					            boolean handled = false;
					            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
					                Log.d(TAG,"Eingabe beendet.");
					                EditText e = (EditText) v;
					                String s = (String) e.getTag();
					                String eingabe = v.getText().toString();
					                if (checkDateString(eingabe)) {
					                	saveStringAsAnswer(eingabe,s);
					                } 
					                InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
					                imm.hideSoftInputFromWindow(e.getWindowToken(), 0);

					                handled = true;
					            }
					            return handled;
					        }
						});

						InputMethodManager mgr = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
						mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
						tv.setText(label);
						
						
						tl.addView(view);
						
						String answer = widget.getString("answer");
						if (answer != null){
							Log.d(TAG,"Answer: "+answer);
							et.setText(answer);
						}
						
					} else if (typname.equals("checkbox")) {
						Log.d(TAG,"Checkbox");
						
						String label = widget.getString("label");
						final String xmlname = widget.getString("name");
						Log.d(TAG,label);
						Log.d(TAG,xmlname);
						
						LayoutInflater inflater = LayoutInflater.from(getBaseContext());
						View view = inflater.inflate(R.layout.dynamicswitch, null);
						
						TextView tv = (TextView) view.findViewById(R.id.dynSwitchText);
						tv.setText(label);
						
						// The tag carries the widget name, so the listener needs no captured
						// variable to know which answer to write.
						ToggleButton togglebutton = (ToggleButton) view.findViewById(R.id.dynSwitchToggle);
						togglebutton.setTag(xmlname);
						String on = getResources().getString(R.string.Switch_On);
						String off = getResources().getString(R.string.Switch_Off);
						togglebutton.setTextOff(off);
						togglebutton.setTextOn(on);
						
						
						// Stores "1" when on and "0" when off. Since it is attached before the
						// stored answer is applied, restoring a "1" turns the switch on and saves
						// "1" again.
						togglebutton.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
							
							public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
								String tag = (String) buttonView.getTag();
								String flag = "0";
								if (isChecked) {
									flag = "1";
								}
								saveStringAsAnswer(flag,tag);
							}
						});
						
						tl.addView(view);
						
						// A checkbox without a stored answer is caught here, so the row stays with
						// the switch off.
						try {
							String answer = widget.getString("answer");
							
							if (answer != null){
								Log.d(TAG,"Answer: "+answer);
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
						final String xmlname = widget.getString("name");
						Log.d(TAG,label);
						Log.d(TAG,xmlname);
						
						LayoutInflater inflater = LayoutInflater.from(getBaseContext());
						View view = inflater.inflate(R.layout.dynamicmulti, null);
						
						TextView tv = (TextView) view.findViewById(R.id.dynMultiText);
						tv.setText(label);
						
						TextView tvResult = (TextView) view.findViewById(R.id.dynMultiAuswahl);
						tvResult.setTag(xmlname);
						// Registered so printSelectedOptions can later find this view by tag.
						allResultTexts.add(tvResult);
						
						//Anzeigen der Antworten
						
						try {
							String answer = widget.getString("answer");
							String[] chosen = answer.split(",");
							String showtext = new String("");
							int zaehler = 0;
							for (int h=0;h<chosen.length;h++) {
								String answername = new String(chosen[h].toString());
								String answerlabel = getLabelWithValue(xmlname, answername);
								if (zaehler == 0) {
									showtext = showtext + answerlabel;
									zaehler++;
								} else {
									showtext = showtext +","+ answerlabel;
								}
							}
							tvResult.setText(showtext);
						} catch (JSONException e) {
							e.printStackTrace();
							Log.d(TAG,"No answer found for display");
						}
						
						Button b = (Button) view.findViewById(R.id.dynMultiButton);
						b.setTag(xmlname);
						// Each click reloads the widget from the shared array, so the dialog
						// reflects the latest saved answer, not the state when the row was built.
						b.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								Log.d(TAG,"ClickOnOpenDialogButton");
								Button b = (Button) v;
								String tag = (String) b.getTag();
								JSONObject jo = getJSONObjectWithName(tag);
								try {
									String label = jo.getString("label");
									_dialogname = new String(label);
									
									//Erstellen des Dialog-Arrays
									JSONArray options = jo.getJSONArray("options");
									
									//Vergleichen mit Antworten
									Log.d(TAG,"trying to find answers");
									// Cleared first so answers from a previously opened row never
									// mark options here.
									_answers = null;
									try {
										
										String answer = jo.getString("answer");
										if (answer != null){
											_answers = answer.split(",");
										}
									} catch (JSONException e) {
										e.printStackTrace();
										Log.d(TAG,"No answer found for multiple");
									}
									
									Log.d(TAG,"Going on");
									// Arrays are sized to the option count. A new boolean array
									// starts all false, so only the matches found below are
									// checked.
									int numberOfOptions = options.length();
									_options = new CharSequence[numberOfOptions];
									_selections =  new boolean[numberOfOptions];
									_values =  new CharSequence[numberOfOptions];
									for (int j=0;j<options.length();j++) {
										JSONObject item = options.getJSONObject(j);
										if (item != null) {
											String itemlabel = item.getString("label");
											String value = item.getString("value");
											Log.d(TAG,itemlabel);
											_options[j] = itemlabel;
											_values[j] = value;
											// _xmlname is set inside the loop, so it gets this
											// row's name only when the row has at least one
											// option.
											_xmlname = tag;
											
										}
									}
									
									//Vergleichen
									if (_answers != null) {
										for (int l=0;l<_values.length;l++) {
											String val = (String) _values[l];
											Log.d(TAG,val);
											for (int m=0;m<_answers.length;m++) {
												String ans = _answers[m];
												Log.d(TAG,ans);
												if (ans.equals(val)) {
													Log.d(TAG,ans+val+" sind gleich");
													_selections[l] = true;
												} else {
													Log.d(TAG,ans+val+" sind nicht gleich");
												}
											}
											
										}
									}
									
									
									
									// A new id each time forces onCreateDialog to build a dialog
									// from the arrays just filled.
									dialogid++;
									showDialog(dialogid);
									
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
							}
						});
						
						Log.d(TAG,"Tag: "+xmlname);
						tl.addView(view);
						
						
							
							
							
							
					} else if (typname.equals("select")) {
						Log.d(TAG,"Select");
						
						String label = widget.getString("label");
						String xmlname = widget.getString("name");
						// The answer is optional for select rows: its absence is caught here and
						// leaves answer null, so no option is preselected.
						String answer = null;
						try {
							answer = widget.getString("answer");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					
						JSONArray options = widget.getJSONArray("options");
						Log.d(TAG,label);
						Log.d(TAG,xmlname);
						
						LayoutInflater inflater = LayoutInflater.from(getBaseContext());
						View view = inflater.inflate(R.layout.dynamicselect, null);
						
						TextView tv = (TextView) view.findViewById(R.id.dynSelText);
						tv.setText(label);
						
						Spinner sp = (Spinner) view.findViewById(R.id.dynSelSpinner);
						sp.setTag(xmlname);
						Log.d(TAG,"Tag: "+xmlname);
						
						ArrayList<String> optionen = new ArrayList<String>();
						// Only labels go to the adapter; values are looked up again by label when
						// an item is chosen.
						for (int j=0;j<options.length();j++) {
							JSONObject item = options.getJSONObject(j);
							if (item != null) {
								String itemlabel = item.getString("label");
								
								Log.d(TAG,itemlabel);
								optionen.add(itemlabel);
							}
						}
						Log.d(TAG,"Anzahl Optionen: "+optionen.size());
						ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, optionen);
						arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						sp.setAdapter(arrayAdater);
						
						sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							
							public void onNothingSelected(AdapterView<?> arg0) {
								
							}
							
							public void onItemSelected(AdapterView<?> parent, View view, int pos,
									long id) {
								
								// The chosen label is mapped back to its value through
								// getValueWithLabel; with duplicate labels the first option's
								// value wins.
								String text = parent.getSelectedItem().toString();
								Spinner s = (Spinner) parent;
								String tag = (String) s.getTag();
								String value = getValueWithLabel (tag,text);
								saveStringAsAnswer(value,tag);
							}
						});
						
						
						tl.addView(view);
						
						// Restores the stored choice by matching its value against each option's
						// value and selecting that position.
						for (int j=0;j<options.length();j++) {
							JSONObject item = options.getJSONObject(j);
							if (item != null) {
								String itemlabel = item.getString("label");
								String itemvalue = item.getString("value");
								if (answer != null) {
									if (answer.equals(itemvalue)) {
										sp.setSelection(j,true);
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
	
	/**
	 * Writes the answer into the widget object inside DataManager.jarrMoreOptions, then persists
	 * the whole array under the "dynoptions" key with a synchronous commit, so every change
	 * rewrites the complete form. An unknown or null name matches no widget and nothing is saved.
	 */
	public void saveStringAsAnswer(String answer, String xmlname) {
		Log.d(TAG,"saveStringAsAnswer");
		Log.d(TAG,"Answer:"+answer+"  tag:"+xmlname);
		JSONObject jo = getJSONObjectWithName(xmlname);
		if (jo != null) {
			try {
				jo.put("answer", answer);
				TaxiApplication myApplication = TaxiApplication.getInstance(this);
				SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
				SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
				String json = DataManager.jarrMoreOptions.toString();
				Log.d(TAG,"jo to String: " + json);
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
	 * Linear scan that returns the first widget whose "name" equals the given name, or null when
	 * none does or the name is null. Elements that fail to parse are skipped rather than stopping
	 * the search.
	 */
	public JSONObject getJSONObjectWithName (String name) {
		if (name != null) {
		JSONArray formdata = DataManager.jarrMoreOptions;
		
		//Auslesen des JSON-Objektes
		
		
		for (int i = 0; i < formdata.length(); i++) {	// ein Element: [Texttyp,{label:"",name:""}]
			try {
				JSONArray header = formdata.getJSONArray(i);
				String s = (String)header.get(0);
				JSONObject widget = (JSONObject)header.get(1);
				String xmlname = widget.getString("name");
				if (name.equals(xmlname)){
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
	 * Returns the value of the first option whose label matches, or null when the widget, its
	 * options or a match are missing.
	 */
	public String getValueWithLabel (String xmlname, String label) {
		JSONObject o = getJSONObjectWithName(xmlname);
		if (o!= null) {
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
	 * Inverse of getValueWithLabel: the first option with the given value gives its label;
	 * otherwise null.
	 */
	public String getLabelWithValue (String xmlname, String value) {
		JSONObject o = getJSONObjectWithName(xmlname);
		if (o!= null) {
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
	 * Returns the first registered result view whose tag equals the given tag, or null if none
	 * matches.
	 */
	public TextView getResultTextViewWithTag (String tag) {
		
		for (int i=0;i<allResultTexts.size();i++) {
			TextView t = allResultTexts.get(i);
			String testtag = (String) t.getTag();
			if (testtag.equals(tag)) {
				return t;
			}
		}
		return null;
	}
	

	/**
	 * Only the back button is routed here. It closes the activity, and answers are already
	 * persisted as each one changes.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.optionsBackButton) {
			finish();
		}
		
	}
}
