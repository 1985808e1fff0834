/*
 * Builds an options form at runtime from DataManager.jarrMoreOptions, a JSON array whose entries
 * are [type, widget] pairs, inflating one row per text, date, checkbox, multiple or select entry
 * into the options layout. Each input view is tagged with its entry's "name", and its listener
 * writes the user's choice through saveStringAsAnswer, which sets the entry's "answer" key in that
 * same array and commits the whole array to shared preferences. Multiple-choice rows open a dialog
 * built from the fields _options, _selections and _values, which the row's button fills before
 * showDialog is called; the dialog's OK button writes the ticked values back. Those fields, with
 * _dialogname and _xmlname, are put into the saved instance state and read back in onCreate.
 */
package com.elledor.tb32.activities;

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

import com.elledor.tb32.DataManager;
import com.elledor.tb32.R;
import com.elledor.tb32.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreOptionsActivity extends Activity implements
		View.OnClickListener {

	private static final String TAG = "Taxi-eng";

	/**
	 * Stored answer of the open multiple-choice entry, split on commas, used only to preselect
	 * dialog items.
	 */
	protected String [] _answers;
	
	/**
	 * Parallel arrays for the open dialog: index i holds an option's label, whether it is ticked
	 * and its stored value, so all three must have the same length.
	 */
	protected CharSequence [] _options;
	protected boolean [] _selections;
	protected CharSequence [] _values;
	
	/**
	 * Title of the multiple-choice dialog, taken from the entry's label.
	 */
	protected String _dialogname;
	
	/**
	 * Name of the entry the open dialog edits; printSelectedOptions saves under it and looks up
	 * its result text by it.
	 */
	String _xmlname;
	
	/**
	 * Incremented before every showDialog so each call uses a new id; the activity then calls
	 * onCreateDialog again and the dialog is built from the current arrays instead of a cached
	 * one. Being static, it is shared by all instances.
	 */
	static  int dialogid = 0;
	
	/**
	 * Result text views of the multiple-choice rows, each tagged with its entry name, searched by
	 * getResultTextViewWithTag.
	 */
	ArrayList<TextView> allResultTexts = new ArrayList<TextView>();
	

	/**
	 * The id is ignored; the dialog always reflects the current fields. The multi-choice list
	 * writes each tick back into the _selections array it was given, which is how
	 * printSelectedOptions later sees the user's choices.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		  return new AlertDialog.Builder(MoreOptionsActivity.this)
          .setTitle(_dialogname)
          .setMultiChoiceItems(_options, _selections, 
              new DialogSelectionClickHandler())
          .setPositiveButton("OK", new DialogButtonClickHandler())
          .create();
	}
	
	/**
	 * Only logs each tick; the ticked state itself is kept in _selections by the dialog.
	 */
	public class DialogSelectionClickHandler implements
    DialogInterface.OnMultiChoiceClickListener{
		public void onClick(DialogInterface dialog, 
				int clicked, boolean selected){
			Log.d(TAG,_options[clicked] + " selected: " + selected);
		}
	}
	
	/**
	 * Only the positive (OK) button stores the choices; closing the dialog any other way leaves
	 * the stored answer unchanged.
	 */
	public class DialogButtonClickHandler implements 
    DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int clicked){
		switch (clicked){
		case DialogInterface.BUTTON_POSITIVE:
			printSelectedOptions();
			break;
		}
		}
	}
	
	/**
	 * Joins the values of ticked options with commas for storage and their labels for display,
	 * with zaehler marking that the first item needs no leading comma. Example: labels A, B, C
	 * with values a, b, c and selections true, false, true give result "a,c" and showtext "A,C".
	 */
	protected void printSelectedOptions(){
		String result = new String("");
		String showtext = new String("");
		
		int zaehler = 0;
		
		for(int i=0; i<_options.length; i++){
			Log.d(TAG,_options[i] + " selected: " + _selections[i]);
			if (_selections[i] == true) {
				
				String valuename = new String(_values[i].toString());
				String labelname = new String(_options[i].toString());
				
				if (zaehler == 0) {
					result = result + valuename;
					showtext = showtext + labelname;
					zaehler++;
				}
				else{
					result = result + "," + valuename;
					showtext = showtext + ","+ labelname;
				}
				
				Log.d(TAG,"Value: " + result);
			}
		}
		// Saves the full list once. With nothing ticked, the stored answer is removed and the
		// result text is cleared.
		saveStringAsAnswer(result.length() > 0 ? result : null, _xmlname);
		//finished with string
		TextView tv = getResultTextViewWithTag(_xmlname);
		// The row shows labels while the stored answer holds values; getLabelWithValue in onCreate
		// turns the values back into labels.
		tv.setText(showtext);
	}
	
	/**
	 * Accepts only a non-empty dd.MM.yyyy date that is not earlier than the current moment,
	 * showing a toast for empty or past dates. The parsed date falls at midnight, so entering
	 * today's date counts as past unless checked exactly at midnight. A parse failure is only
	 * logged, with no toast, and returns false.
	 */
	public boolean checkDateString(String eingabe) {
		// date string is not empty
		boolean result = false;
		if (!eingabe.equals("")) {
			
			Log.d(TAG,"String is not empty");
			
			SimpleDateFormat inputFormatter = 
		          new SimpleDateFormat("dd.MM.yyyy");
			try {
				Date date = inputFormatter.parse(eingabe);
				if (date != null) {
					 Log.d(TAG,"String is of date format");
					 Date now = new Date();
					 if (date.before(now) == false) {
						 Log.d(TAG,"Date is not before now");
						 result = true;
					 } else {
						 Toast.makeText(this , R.string.TOAST_DateInPast,
								 Toast.LENGTH_SHORT).show();
					 }
				  }
				else {
					Toast.makeText(this , R.string.TOAST_NoValidDate,
							 Toast.LENGTH_SHORT).show();
				}
			} catch (ParseException e) {
			  e.printStackTrace();
			  Log.d(TAG,"checkDateString ParseException");
			}
		} else {
			Toast.makeText(this , R.string.TOAST_NoValidDate,
					 Toast.LENGTH_SHORT).show();
		}
		return result;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the dialog fields so that a dialog the activity recreates after a restart via
		// onCreateDialog has its options, ticks and target entry again.
		if (savedInstanceState != null) {
			_options = savedInstanceState.getCharSequenceArray("_options");
			_selections = savedInstanceState.getBooleanArray("_selections");
			_values = savedInstanceState.getCharSequenceArray("_values");
			_dialogname = savedInstanceState.getString("_dialogname");
			_xmlname = savedInstanceState.getString("_xmlname");
		}
		setContentView(R.layout.options2);
		setTheme(android.R.style.Theme_Black);
		Button backBT = (Button) findViewById(R.id.optionsBackButton);
		backBT.setText(R.string.Button_Back);
		backBT.setOnClickListener(this);

		Log.d(TAG, "MoreOptionsActivity onCreate");


		LinearLayout tl = (LinearLayout) findViewById(R.id.optionslayout);
		int tlwidth = tl.getWidth();

		// Each entry is handled in its own try; a JSON error ends that entry only, and any row
		// already added for it stays on screen.
		JSONArray formdata = DataManager.jarrMoreOptions;

		// each entry is [type name, widget description]
		for (int i=0; i<formdata.length(); i++){


			try {
				JSONArray header = formdata.getJSONArray(i);

				String typname = (String) header.get(0);
				
				View view;
				ViewGroup parent;
				JSONObject widget = (JSONObject) header.get(1);
				
				String xmlname,label,answer;
				

				if (typname.equals("text")) {
					Log.d(TAG, "Textfeld");

					label = widget.getString("label");
					xmlname = widget.getString("name");
					
					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					
					parent = (ViewGroup) tl;
					// The text row is added before the answer is read, so an entry without an
					// "answer" key still shows an empty field; getString throws rather than
					// returning null, and the outer catch then moves on.
					view = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamictext, null);
					
					view.setMinimumWidth(tlwidth);
					TextView tv = (TextView) view.findViewById(R.id.textView1);
					
					EditText et = (EditText) view.findViewById(R.id.editText1);
					et.setTag(xmlname);
					
					// Only the Done action stores the text, unchecked, under the field's tag, and
					// then hides the keyboard.
					et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					    @Override
					    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					        boolean handled = false;
					        if (actionId == EditorInfo.IME_ACTION_DONE) {
					           Log.d(TAG, "Eingabe beendet.");
					           EditText e = (EditText) v;
					           String s = (String) e.getTag();
					           saveStringAsAnswer(v.getText().toString(),s);
					           InputMethodManager imm = (InputMethodManager) getSystemService(
						            Context.INPUT_METHOD_SERVICE );
					           imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
					        handled = true;
					        }
					        return handled;
					    }
					});
					
					// Hides any soft keyboard for the new field.
					InputMethodManager mgr = (InputMethodManager) getSystemService(
				            Context.INPUT_METHOD_SERVICE );
		            mgr.hideSoftInputFromWindow( et.getWindowToken(), 0 );
					
					tv.setText(label);
					parent.addView(view);
					
					answer = widget.getString("answer");
					if (answer != null) {
						Log.d(TAG, "Answer: " + answer);
						et.setText(answer);
					}
					
				} else if (typname.equals("date")){
					Log.d(TAG, "Date");

					label = widget.getString("label");
					xmlname = widget.getString("name");
					
					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					
					parent = (ViewGroup) tl;
					view = LayoutInflater.from(getBaseContext())
							.inflate(R.layout.dynamicdate, null);
					
					TextView tv = (TextView) view.findViewById(R.id.dynDateText);
					
					EditText et = (EditText) view.findViewById(R.id.dynDateEdit);
					et.setTag(xmlname);
					

					// Done or Go stores the text only if checkDateString accepts it; a rejected
					// date is not saved, but the keyboard is hidden either way.
					et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					    @Override
					    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					        boolean handled = false;
					        if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO)) { 
					           Log.d(TAG, "Eingabe beendet.");
					           EditText e = (EditText) v;
					           String s = (String) e.getTag();
						       String eingabe = v.getText().toString();
						       if (checkDateString(eingabe) == true) {
					             saveStringAsAnswer(eingabe,s);
					           }
					           InputMethodManager imm = (InputMethodManager) getSystemService(
						            Context.INPUT_METHOD_SERVICE );
						       imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
					           handled = true;
					        }
					        return handled;
					    }
					});
					
					InputMethodManager mgr = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE );
					mgr.hideSoftInputFromWindow( et.getWindowToken(), 0 );
					
					tv.setText(label);
					parent.addView(view);
					
					answer = widget.getString("answer");
					if (answer != null) {
						Log.d(TAG, "Answer: " + answer);
						et.setText(answer);
					}
					
				} else if (typname.equals("checkbox")) {
					Log.d(TAG, "Checkbox");

					label = widget.getString("label");
					xmlname = widget.getString("name");
					
					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					
					parent = (ViewGroup) tl;
					view = LayoutInflater.from(getBaseContext())
							.inflate(R.layout.dynamicswitch, null);
					
					TextView tv = (TextView) view.findViewById(R.id.dynSwitchText);
					tv.setText(label);
					
					ToggleButton togglebutton = (ToggleButton) view.findViewById(R.id.dynSwitchToggle);
					togglebutton.setTag(xmlname);

					// The toggle stores "1" when on and "0" when off.
					String on = getResources().getString(R.string.Switch_On);
					String off = getResources().getString(R.string.Switch_Off);
					
					togglebutton.setTextOff(off);
					togglebutton.setTextOn(on);
					
					// Attached before the stored answer is applied below, so setChecked(true) on
					// an unchecked toggle fires this listener and writes "1" again;
					// setChecked(false) on an unchecked toggle fires nothing.
					togglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
					    @Override
					    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					    {
					    	String tag = (String) buttonView.getTag();
					    	String flag = "0";
					        if (isChecked) {
					        	flag = "1";
					        }
							saveStringAsAnswer(flag,tag);
					    }

					});
					parent.addView(view);
					
					// A missing "answer" key is caught here, leaving the toggle at its layout
					// default.
					try {
						answer = widget.getString("answer");
						if (answer != null) {
							Log.d(TAG, "Answer: " + answer);
							if (answer.equals("1")) {
								togglebutton.setChecked(true);
							} else {
								togglebutton.setChecked(false);
							}
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
						Log.d(TAG, "No answer found for checkbox");
					}
				} else if (typname.equals("multiple")) {
					Log.d(TAG, "Multi");

					label = widget.getString("label");
					xmlname = widget.getString("name");
					
					Log.d(TAG, label);
					Log.d(TAG, xmlname);
					
					parent = (ViewGroup) tl;
					view = LayoutInflater.from(getBaseContext())
							.inflate(R.layout.dynamicmulti, null);
					
					TextView tv = (TextView) view.findViewById(R.id.dynMultiText);
					tv.setText(label);
					
					// Tagged and registered so printSelectedOptions can find this text by entry
					// name after the dialog closes.
					TextView tvResult = (TextView) view.findViewById(R.id.dynMultiAuswahl);
					tvResult.setTag(xmlname);
					allResultTexts.add(tvResult);

					// Rebuilds the display from the stored values, for example "a,c" with options
					// a→A and c→C gives "A,C". A missing answer is caught and leaves the text as
					// laid out.
					try {
						answer = widget.getString("answer");
						String [] chosen = answer.split(",");

						String showtext = new String("");
						int zaehler = 0;
						for (int h=0; h<chosen.length; h++) {
							String answername = new String(chosen[h].toString());
							String answerlabel = getLabelWithValue(xmlname, answername);
							
							if (zaehler == 0) {
								showtext = showtext + answerlabel;
								zaehler++;
							}
							else{
								showtext = showtext + "," + answerlabel;
							}
						}
						tvResult.setText(showtext);
					} catch (JSONException ex) {
						ex.printStackTrace();
						Log.d(TAG, "No answer found for display");
					}
					
					Button button = (Button) view.findViewById(R.id.dynMultiButton);
					button.setTag(xmlname);
					
					// Each click rebuilds the dialog fields from the current JSON, so the
					// preselection reflects the latest saved answer.
					button.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Log.d(TAG,"ClickOnOpenDialogButton");
							Button b = (Button) v;
							String tag = (String) b.getTag();
							
							JSONObject jo = getJSONObjectWithName(tag);
							try {
								
								String label = jo.getString("label");
								_dialogname = new String(label);
								
								JSONArray options = jo.getJSONArray("options");
								
								Log.d(TAG,  "trying to find answers");
								// Reset so a previous entry's answers cannot preselect items in
								// this one; a missing "answer" key leaves it null.
								_answers = null;
								
								try {
									String answer = jo.getString("answer");
								
									if (answer != null) {
										_answers = answer.split(",");
									}
								} catch (JSONException ex) {
									ex.printStackTrace();
									Log.d(TAG, "No answer found for multiple");
								}
								Log.d(TAG,  "Going on");
								
								int numberOfOptions = options.length();
								
								// Fresh arrays, so every selection starts false before
								// preselection.
								_options = new CharSequence[numberOfOptions];
								_selections = new boolean[numberOfOptions];
								_values = new CharSequence[numberOfOptions];
								
								for (int j=0; j<options.length(); j++){
									
									JSONObject item = options.getJSONObject(j);

									if (item != null) {
										String itemlabel = item.getString("label");
										
										String value = item.getString("value");

										Log.d(TAG, itemlabel);
										_options[j] = itemlabel;
										_values[j] = value;
										// Set inside the loop, so an entry with no options leaves
										// _xmlname pointing at whatever entry was opened before.
										_xmlname = tag;
									}
								}
								
								// preselect the options that are already stored as answer
								if (_answers != null) {								
									// Ticks every option whose value appears among the stored
									// answers. Example: values a, b, c and answers c, a give
									// selections true, false, true.
									for (int l=0; l<_values.length; l++){
										String val = (String) _values[l];
										Log.d(TAG,val);
										for (int m=0; m<_answers.length; m++) {
											String ans = _answers[m];
											Log.d(TAG,ans);
											if (ans.equals(val)) {
												Log.d(TAG,ans + val + " sind gleich");
												_selections[l] = true;
											}
											else {
												Log.d(TAG,ans + val + " sind nicht gleich");
											}
										}
									}
								}
							
							// A new id forces onCreateDialog to build a dialog from the arrays
							// just filled.
							dialogid++;
							showDialog(dialogid);
							} catch (JSONException ex) {
									 ex.printStackTrace();
							}
						}
						}
					);
					Log.d(TAG, "Tag: " + xmlname);
					
					parent.addView(view);
				} else if (typname.equals("select")) {

					Log.d(TAG, "Select");

					// Cleared first so a missing "answer" key (caught below) leaves nothing to
					// preselect.
					answer = null;
					
					label = widget.getString("label");
					
					xmlname = widget.getString("name");
					
					try {
						answer = widget.getString("answer");
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
					
					JSONArray options = widget.getJSONArray("options");

					Log.d(TAG, label);
					Log.d(TAG, xmlname);
					
					parent = (ViewGroup) tl;
					view = LayoutInflater.from(getBaseContext())
							.inflate(R.layout.dynamicselect, null);
					
					TextView tv = (TextView) view.findViewById(R.id.dynSelText);
					tv.setText(label);
					
					Spinner sp = (Spinner) view.findViewById(R.id.dynSelSpinner);
					sp.setTag(xmlname);
					
					Log.d(TAG, "Tag: " + xmlname);

					// The spinner shows labels only; the listener maps the chosen label back to
					// its value.
					ArrayList<String> optionen = new ArrayList<String>();
					
					for (int j=0; j<options.length(); j++){
						
						JSONObject item = options.getJSONObject(j);

						if (item != null) {
							String itemlabel = item.getString("label");
							
							Log.d(TAG, itemlabel);
							optionen.add(itemlabel);
						}
					}
					
					Log.d(TAG,"Anzahl Optionen: " + optionen.size());

					ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(
							this, android.R.layout.simple_spinner_item,
							optionen);

					arrayAdater.setDropDownViewResource(
							android.R.layout.simple_spinner_dropdown_item);

					sp.setAdapter(arrayAdater);
					
					
					//Listener schreiben
					
					sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					       // Stores the value of the first option whose label matches the chosen
					       // text, so options sharing a label all store the first one's value.
					       // Selecting the stored entry further down also passes through here and
					       // stores that same value again.
					       @Override
					       public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					           // An item was selected
					    	   String text = parent.getSelectedItem().toString();
					    	   Spinner s = (Spinner) parent;
					    	   String tag = (String) s.getTag();
					    	   String value = getValueWithLabel(tag,text);
					    	   saveStringAsAnswer(value, tag);
					       }
					       @Override
					       public void onNothingSelected(AdapterView<?> parent) {
					       }
					   });
					
					parent.addView(view);	

					// Second pass selects the option whose value equals the stored answer; if
					// several match, the last one wins.
					for (int j=0; j<options.length(); j++){
						
						JSONObject item = options.getJSONObject(j);

						if (item != null) {
							item.getString("label");
							
							String itemvalue = item.getString("value");
							
							if (answer != null) {
									if (answer.equals(itemvalue)) {
										sp.setSelection(j,true);
								}
							}
						}
					}
				}
				
			} catch (JSONException ex) {

				ex.printStackTrace();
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
	 * _answers is not saved; it is rebuilt from the JSON on the next button click.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putCharSequenceArray("_options", _options);
		outState.putBooleanArray("_selections", _selections);
		outState.putCharSequenceArray("_values", _values);
		outState.putString("_dialogname", _dialogname);
		outState.putString("_xmlname", _xmlname);
	}

	/**
	 * Changes the entry object held in DataManager.jarrMoreOptions itself, so later lookups and
	 * the serialized string see the new answer. A null answer removes the "answer" key, as
	 * org.json's put does with null. An unknown name saves nothing.
	 */
	public void saveStringAsAnswer(String answer, String xmlname) {
		Log.d(TAG,"saveStringAsAnswer");
		Log.d(TAG,"Answer:" + answer + "  tag:" + xmlname);
		
		JSONObject jo = getJSONObjectWithName(xmlname);
		if (jo != null) {
			
			try {
				jo.put("answer", answer);
				
		        TaxiApplication myApplication =
		        		TaxiApplication.getInstance(this);
		        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
		        SharedPreferences.Editor prefsEditor = 
		        		appSharedPrefs.edit();
		        
				// The whole array is written each time, not just the changed entry, under the key
				// "dynoptions".
				String json = DataManager.jarrMoreOptions.toString();

				Log.d(TAG,"jo to String: " + json);
				
				prefsEditor.putString("dynoptions", json);
                                 
                //Commit the changes:
                prefsEditor.commit();
                Log.d(TAG,"Changes commited");

			} catch (JSONException e) {
				Log.d(TAG,"saveStringAsAnswer JSON exception");

				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Linear search returning the first widget whose "name" equals the given name, or null for a
	 * null name or no match. Entries that fail to parse are skipped, not fatal.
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
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Looks up the entry's options and returns the value of the first one labelled as given; null
	 * if the entry, the label or the options are missing.
	 */
	public String getValueWithLabel(String xmlname,String label) {
		JSONObject o = getJSONObjectWithName(xmlname);
		if (o != null){
			try {
				JSONArray options = o.getJSONArray("options");
				for (int i=0; i<options.length();i++){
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
	 * Reverse of getValueWithLabel: returns the label of the first option with the given value, or
	 * null if none matches or the JSON cannot be read.
	 */
	public String getLabelWithValue(String xmlname,String value) {
		JSONObject o = getJSONObjectWithName(xmlname);		
		if (o != null) {
			try {
				JSONArray options = o.getJSONArray("options");
				for (int i=0; i<options.length();i++){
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
	 * Returns the first registered multiple-choice result text tagged with the given name, or null
	 * if none is registered.
	 */
	public TextView getResultTextViewWithTag(String tag){
		for (int i=0; i<allResultTexts.size(); i++){
			TextView t = allResultTexts.get(i);
			String testtag = (String) t.getTag();
			if (testtag.equals(tag)) return t;
		}
		return null;
	}

	/**
	 * Only the back button uses the activity as its listener; the form's widgets have their own.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.optionsBackButton) {
			finish();
		}
	}

}
