/*
 * Builds a form screen at runtime from the shared JSON array DataManager.jarrMoreOptions, where
 * each entry is a two-element array of a type string and a widget object with "label", "name", an
 * optional "answer" and, for choice types, "options" of label/value pairs. onCreate adds one row
 * per entry of type text, date, checkbox, multiple or select and attaches listeners. Every
 * listener passes its new value to saveStringAsAnswer, which puts it into the matching widget
 * object and stores the whole array as a string in shared preferences under "dynoptions".
 * Multiple-choice rows share the activity fields _options, _selections, _values, _xmlname and
 * _dialogname: the row's button fills them, then shows a dialog whose OK handler reads them back
 * in printSelectedOptions. Widgets are found again through view tags set to their "name", so a
 * later widget with a duplicate name is never reached by lookups.
 */
package com.elledor.tb50.activities;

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
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elledor.tb50.DataManager;
import com.elledor.tb50.R;
import com.elledor.tb50.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the back button, while row widgets get their own anonymous
 * listeners.
 */
public class MoreOptionsActivity extends Activity implements OnClickListener {

	private static final String TAG = "Taxi-eng";

	/**
	 * Static counter raised before each showDialog call, so every open uses a new id. Activity
	 * caches a managed dialog per id and calls onCreateDialog only on its first show, so a fresh
	 * id makes the dialog be rebuilt from the current option fields.
	 */
	static int dialogid = 0;

	/**
	 * Name of the multiple-choice widget whose dialog is open; set by the row button and read by
	 * printSelectedOptions to know where to save.
	 */
	String _xmlname;

	/**
	 * _options, _selections and _values are parallel arrays indexed by option position within the
	 * open dialog, all rebuilt with the same length on each button click.
	 */
	protected CharSequence[] _options;
	protected boolean[] _selections;
	protected CharSequence[] _values;
	/**
	 * The stored answer of the open widget split on commas, or null when it has none; used only to
	 * preselect entries.
	 */
	protected String[] _answers;
	protected String _dialogname;

	/**
	 * Result text views of every multiple-choice row, each tagged with its widget name, searched
	 * by getResultTextViewWithTag.
	 */
	ArrayList<TextView> allResultTexts = new ArrayList<TextView>();


	/**
	 * The id is ignored; the dialog is built entirely from the shared fields. The builder writes
	 * each toggle back into the _selections array it was given, which is why printSelectedOptions
	 * can read the user's choice from it.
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
	 * Joins the values and labels of the checked options in option order. For example, if options
	 * 0 and 2 of 3 are checked, this stores "v0,v2" and shows "L0,L2". If nothing is checked,
	 * the stored answer is removed, and the result text is set to an empty string.
	 */
	protected void printSelectedOptions() {
		String result = new String("");

		String showtext = new String("");
		int zaehler = 0;

		for (int i = 0; i < this._options.length; i++) {
			Log.d(TAG,this._options[i] + " selected: " + this._selections[i]);
			if (this._selections[i] == true) {
				String valuename = new String(this._values[i].toString());
				String labelname = new String(this._options[i].toString());
				if (zaehler == 0) {
					result = result + valuename;
					showtext = showtext + labelname;
					zaehler++;
				} else {
					result = result + "," + valuename;
					showtext = showtext + "," + labelname;
				}

				Log.d(TAG,"Value: " + result);
				// Saves after every checked option, so the stored string grows one value at a time
				// and the last write inside the loop holds the full list.
				saveStringAsAnswer(result, _xmlname);
			}
		}

		// No option is checked, so null is saved; putting null into the JSONObject removes the
		// "answer" key.
		if (zaehler == 0) {
			saveStringAsAnswer(null, _xmlname);
		}

		// The tag here was set by a multiple-choice row's button, and that same row registered its
		// result view in allResultTexts, so the lookup finds it.
		TextView tv = getResultTextViewWithTag(_xmlname);
		tv.setText(showtext);

	}

	/**
	 * Only logs; the checked state itself lives in _selections, which the dialog updates.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
			Log.d(TAG,_options[clicked] + " selected: " + selected);

		}

	}

	/**
	 * Only the OK button is handled, so closing the dialog any other way saves nothing. The next
	 * open rebuilds _selections from the stored answer anyway.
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
	 * Returns true only for a string that parses as dd.MM.yyyy and is not earlier than the current
	 * instant. The parsed date is midnight of that day, so entering today's date at 10:00 gives
	 * 00:00 today, which is before now and is rejected with the past-date toast. The parser is
	 * lenient by default, so a day of 32 rolls into the next month instead of failing. A parse
	 * failure returns false without a toast. The argument must not be null.
	 */
	public boolean checkDateString(String eingabe) {
		if (!eingabe.equals("")) {
			Log.d(TAG,"String is not empty");

			String pattern = "dd.MM.yyyy";
			SimpleDateFormat inputFormatter = new SimpleDateFormat(pattern);
			Date date;
			try {
				date = inputFormatter.parse(eingabe);
				if (date !=null) {
					Log.d(TAG,"String is of date format");
					Date now = new Date();
					if (!date.before(now)) { // Is the date before now
						Log.d(TAG,"Date is not before now");
						return true;
					} else {
						Toast.makeText(this, R.string.TOAST_DateInPast, Toast.LENGTH_SHORT).show();
					}
				} else { // Not a date
					Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
				}
			} catch (ParseException e) {
				e.printStackTrace();
				Log.d(TAG,"checkDateString ParseException");
			}
		} else { // String is empty
			Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
		}

		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options2);
		this.setTheme(android.R.style.Theme_Black);

		// Set Back button
		Button backBT = (Button) findViewById(R.id.optionsBackButton);
		backBT.setText(R.string.Button_Back);
		backBT.setOnClickListener(this);

		Log.d(TAG,"MoreOptionsActivity onCreate");

		LinearLayout tl = (LinearLayout) findViewById(R.id.optionslayout);
		int tlwidth = tl.getWidth();

		// Create widgets for every single row
		JSONArray formdata = DataManager.jarrMoreOptions;

		// A JSONException in one entry is caught at the end of the loop body, so only the rest of
		// that entry is skipped. A row already added with addView stays on screen, for example a
		// text row whose widget has no "answer".
		for (int i=0; i<formdata.length(); i++) {
			try {
				JSONArray header = formdata.getJSONArray(i);
				String typname =(String) header.get(0);
				JSONObject widget = (JSONObject) header.get(1);
				if (typname.equals("text")) {
					Log.d(TAG,"Textfeld");
					String label = widget.getString("label");
					final String xmlname = widget.getString("name");
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					LayoutInflater inflater = LayoutInflater.from(getBaseContext());
					View view = inflater.inflate(R.layout.dynamictext, null);
					view.setMinimumWidth(tlwidth);
					TextView tv = (TextView) view.findViewById(R.id.textView1);
					EditText et = (EditText) view.findViewById(R.id.editText1);
					et.setTag(xmlname);

					// A text answer is saved only when the keyboard's Done action fires; edits
					// left without pressing Done are not stored.
					et.setOnEditorActionListener(new OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							boolean handled = false;
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								Log.d(TAG,"Eingabe beendet.");
								handled = true;
								EditText e = (EditText) v;
								String s =  (String) e.getTag();
								saveStringAsAnswer(v.getText().toString(), s);
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
							}

							return handled;
						}
					});

					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);

					tv.setText(label);
					tl.addView(view);
					// getString throws when "answer" is absent, so a text row without an answer
					// ends its entry here with the field left empty.
					String answer = widget.getString("answer");
					if (answer != null) {
						Log.d(TAG,"Answer: " + answer);
						et.setText(answer);
					}
				}  else if (typname.equals("date")) {
					Log.d(TAG,"Date");
					String label = widget.getString("label");
					final String xmlname = widget.getString("name");
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					LayoutInflater inflater = LayoutInflater.from(getBaseContext());
					View view = inflater.inflate(R.layout.dynamicdate, null);
					TextView tv = (TextView) view.findViewById(R.id.dynDateText);
					EditText et = (EditText) view.findViewById(R.id.dynDateEdit);
					et.setTag(xmlname);

					// The date field also accepts the Go action. Input that fails checkDateString
					// stays visible in the field, but the stored answer keeps its old value.
					et.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							boolean handled = false;
							if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
								Log.d(TAG,"Eingabe beendet.");
								handled = true;
								EditText e = (EditText) v;
								String s =  (String) e.getTag();
								String eingabe = v.getText().toString();

								if (checkDateString(eingabe)) {
									saveStringAsAnswer(eingabe, s);
								}

								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
							}

							return handled;
						}
					});

					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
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
					final String xmlname = widget.getString("name");
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					LayoutInflater inflater = LayoutInflater.from(getBaseContext());
					View view = inflater.inflate(R.layout.dynamicswitch, null);
					TextView tv = (TextView) view.findViewById(R.id.dynSwitchText);
					tv.setText(label);
					ToggleButton togglebutton = (ToggleButton) view.findViewById(R.id.dynSwitchToggle);
					togglebutton.setTag(xmlname);
					String on = getResources().getString(R.string.Switch_On);
					String off = getResources().getString(R.string.Switch_Off);
					togglebutton.setTextOff(off);
					togglebutton.setTextOn(on);
					// Stores "1" or "0" under the widget name on every change of the toggle.
					togglebutton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							String tag = (String) buttonView.getTag();
							String flag = "0";
							if (isChecked) flag = "1";
							saveStringAsAnswer(flag, tag);
						}
					});
					tl.addView(view);

					// Set the state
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
					final String xmlname = widget.getString("name");
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					LayoutInflater inflater = LayoutInflater.from(getBaseContext());
					View view = inflater.inflate(R.layout.dynamicmulti, null);
					TextView tv = (TextView) view.findViewById(R.id.dynMultiText);
					tv.setText(label);
					// Result textview
					TextView tvResult =  (TextView) view.findViewById(R.id.dynMultiAuswahl);
					tvResult.setTag(xmlname);
					allResultTexts.add(tvResult);

					// Set answers
					try {
						// Turns stored values back into labels for display, for example stored
						// "b,c" with options a/A, b/B, c/C shows "B,C". A value with no matching
						// option gets a null label, which concatenation turns into the text
						// "null".
						String answer = widget.getString("answer");
						String[] chosen = answer.split(",");
						String showtext = new String("");
						int zaehler = 0;
						for (int h=0; h<chosen.length; h++) {
							String answername = new String(chosen[h].toString());
							String answerlabel = getLabelWithValue(xmlname, answername);
							if (zaehler == 0) {
								showtext = showtext + answerlabel;
								zaehler++;
							} else {
								showtext = showtext + "," + answerlabel;
							}
						}
						tvResult.setText(showtext);
					} catch (JSONException e) {
						e.printStackTrace();
						Log.d(TAG,"No answer found for display");
					}

					// Create button
					Button button = (Button ) view.findViewById(R.id.dynMultiButton);
					button.setTag(xmlname);
					// Looks the widget object up again on each click instead of using the one from
					// onCreate, so answers saved since the screen opened are reflected.
					button.setOnClickListener( new OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d(TAG,"ClickOnOpenDialogButton");
							Button b = (Button) v;
							String tag = (String) b.getTag();
							// Search correct JSON object
							JSONObject jo = getJSONObjectWithName(tag);

							try {
								String label = jo.getString("label");
								_dialogname = new String(label);
								JSONArray options =jo.getJSONArray("options");
								Log.d(TAG,"trying to find answers"); // We only want to know which entries to mark
								// Reset before reading so that an answer from a previously opened
								// widget cannot leak into this one's preselection.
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
								int numberOfOptions = options.length();
								_options = new CharSequence[numberOfOptions];
								_selections = new boolean[numberOfOptions];
								_values = new CharSequence[numberOfOptions];
								for(int j=0; j<options.length(); j++) {
									JSONObject item = options.getJSONObject(j);
									if (item != null) {
										String itemlabel = item.getString("label");
										String value = item.getString("value");
										Log.d(TAG,itemlabel);
										_options[j] = itemlabel;
										_values[j] = value;
										_xmlname =tag;
									}
								}

								// Marks each option whose value appears in the stored answer, for
								// example answer "b,c" with values a, b, c gives selections false,
								// true, true. Stored values matching no option are ignored.
								if (_answers != null) { // Preselect entries
									for(int l=0; l<_values.length; l++) {
										String val = (String) _values[l];
										Log.d(TAG,val);
										for (int m=0; m<_answers.length; m++) {
											String ans = _answers[m];
											Log.d(TAG,ans);
											if (ans.equals(val)) {
												Log.d(TAG,ans+val+ " sind gleich");
												_selections[l] = true;
											} else {
												Log.d(TAG,ans+val+" sind nicht gleich");
											}
										}
									}
								}

								// Must come after the fields are filled, since onCreateDialog
								// reads them when this new id is shown.
								dialogid++;
								showDialog(dialogid);
							} catch (JSONException e) {
								e.printStackTrace();
							} 
						}
					});
					Log.d(TAG,"Tag: " + xmlname);

					tl.addView(view);

				} else if(typname.equals("select")) {
					Log.d(TAG,"Select");
					String label = widget.getString("label");
					final String xmlname = widget.getString("name");
					// Stays null when the widget has no stored answer, in which case no position
					// is preselected below.
					String answer = null;
					try {
						answer = widget.getString("answer");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					JSONArray options =widget.getJSONArray("options");
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					LayoutInflater inflater = LayoutInflater.from(getBaseContext());
					View view = inflater.inflate(R.layout.dynamicselect, null);
					TextView tv = (TextView) view.findViewById(R.id.dynSelText);
					tv.setText(label);
					Spinner sp = (Spinner) view.findViewById(R.id.dynSelSpinner);
					sp.setTag(xmlname);
					Log.d(TAG,"Tag: " + xmlname);

					ArrayList<String> optionen = new ArrayList<String>();

					for(int j=0; j<options.length(); j++) {
						JSONObject item = options.getJSONObject(j);
						if (item != null) {
							String itemlabel = item.getString("label");
							Log.d(TAG,itemlabel);
							optionen.add(itemlabel);
						}
					}

					Log.d(TAG,"Anzahl Optionen: " + optionen.size());
					ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, optionen);
					arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp.setAdapter(arrayAdater);

					// The spinner shows labels only, so the chosen label is mapped back to its
					// value before saving; with duplicate labels the first option's value is used.
					sp.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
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

					// Preselect if something was chosen before
					for(int j=0; j<options.length(); j++) {
						JSONObject item = options.getJSONObject(j);
						if (item != null) {
							item.getString("label");
							String itemvalue = item.getString("value");
							if (answer != null && answer.equals(itemvalue)) {
								sp.setSelection(j, true);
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
	 * Changes the widget object in place inside the shared DataManager array, then serializes the
	 * whole array and commits it synchronously, so each single answer rewrites the full stored
	 * form. An unknown or null name finds no object and nothing is saved or stored.
	 */
	public void saveStringAsAnswer(String answer, String xmlname) {
		Log.d(TAG,"saveStringAsAnswer");
		Log.d(TAG,"Answer:" + answer + "  tag:" + xmlname);
		// Find correct JSON object
		JSONObject jo = getJSONObjectWithName(xmlname);
		if (jo != null) {
			// Set answer
			try {
				// Putting null removes the key, which is how an answer is cleared.
				jo.put("answer", answer);

				// Save array in Preferences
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
	 * Linear scan returning the first widget whose "name" equals the argument, so with duplicate
	 * names the first entry wins. Entries that fail to parse are skipped and the scan goes on.
	 * Returns null for a null name or no match.
	 */
	public JSONObject getJSONObjectWithName(String name) {
		if (name != null) {
			// Search correct JSON object
			JSONArray formdata = DataManager.jarrMoreOptions;
			int i;
			for (i=0; i<formdata.length(); i++) {
				try {
					JSONArray header = formdata.getJSONArray(i);
					String t =(String) header.get(0);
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
	 * Returns the value of the first option whose label equals the given label, for example label
	 * "B" among A/a, B/b gives "b". Returns null when the widget or label is not found or the
	 * options cannot be read.
	 */
	public String getValueWithLabel(String xmlname, String label) {
		JSONObject o = getJSONObjectWithName(xmlname);
		if (o != null) {
			try {
				JSONArray options =o.getJSONArray("options");
				for (int i=0; i<options.length(); i++) {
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
	 * Inverse of getValueWithLabel: the label of the first option with the given value, or null
	 * under the same conditions.
	 */
	public String getLabelWithValue(String xmlname, String value) {
		JSONObject o = getJSONObjectWithName(xmlname);
		if (o !=null) {
			try {
				JSONArray options =o.getJSONArray("options");
				for (int i=0; i<options.length(); i++) {
					JSONObject itemlist = options.getJSONObject(i);
					String v = itemlist.getString("value");
					if (v.equals(value)){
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
	 * Returns the first registered result view whose tag equals the given one, or null when no
	 * multiple-choice row has that name.
	 */
	public TextView getResultTextViewWithTag(String tag) {
		for (int i=0; i<allResultTexts.size(); i++) {
			TextView t = allResultTexts.get(i);
			String testtag = (String) t.getTag();
			if (testtag.equals(tag)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Only the back button is handled. Answers are already committed as they change, so finishing
	 * needs no save step.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.optionsBackButton:
			finish();
			break;
		}
	}
}
