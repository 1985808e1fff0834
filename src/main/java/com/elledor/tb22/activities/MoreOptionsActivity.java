/*
 * Builds a form at runtime from DataManager.jarrMoreOptions, a JSON array whose entries are
 * two-element arrays of a type string and a widget object with "label", "name" and optionally
 * "answer" and "options". For each entry of type text, date, checkbox, multiple or select,
 * onCreate inflates a matching layout into the options layout and tags the input view with the
 * entry's name. When the user changes an input, its listener reads that tag, and
 * saveStringAsAnswer writes the "answer" field into the same JSON object in place, then stores the
 * whole array as a string under "dynoptions" in the application's shared preferences.
 * Multiple-choice entries first fill the shared arrays _options, _values and _selections and the
 * field _xmlname on a button click, then show an AlertDialog whose OK button calls
 * printSelectedOptions to join and save the checked values. Stored answers are read back while
 * building the form to prefill or preselect each widget.
 */
package com.elledor.tb22.activities;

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

import com.elledor.tb22.DataManager;
import com.elledor.tb22.R;
import com.elledor.tb22.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity: shows the additional options as dynamically built form widgets and stores the answers
 */
public class MoreOptionsActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "Taxi-eng";
	/**
	 * Result TextViews of the multiple entries, each tagged with its entry name, so that
	 * getResultTextViewWithTag can find the one to update after the dialog closes.
	 */
	ArrayList<TextView> allResultTexts = new ArrayList<TextView>();
	static int dialogid = 0;
	/**
	 * Title for the next dialog, set from the entry's label just before onCreateDialog is called.
	 */
	protected String _dialogname;
	/**
	 * _options, _selections and _values are parallel arrays of the same length, rebuilt on each
	 * dialog button click. Index j holds the label, checked flag and value of option j.
	 */
	protected CharSequence[] _options;
	protected boolean[] _selections;
	protected CharSequence[] _values;
	/** for highlighting preselection */
	protected String[] _answers;
	/**
	 * Name of the multiple entry whose dialog is open; printSelectedOptions saves under it and
	 * looks up its result view with it.
	 */
	String _xmlname;

	/**
	 * when dialog should be created
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Called directly by the dialog button's click handler. It reads the shared fields at that
		// moment, so they must be filled first. The builder is given _selections itself, and the
		// dialog updates those flags as items are tapped; printSelectedOptions reads them back
		// from that array.
		return new AlertDialog.Builder(this)
				.setTitle(_dialogname)
				.setMultiChoiceItems(_options, _selections, new MoreOptionsActivity.DialogSelectionClickHandler())
				.setPositiveButton("OK", new MoreOptionsActivity.DialogButtonClickHandler()).create();
	}

	/**
	 * Handles the user's multi-choice selections in the dialog
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		@Override
		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
			// Only logs the tap; the checked state is already kept in _selections by the dialog.
			Log.d(TAG, _options[clicked] + " selected: " + selected);
		}
	}

	/**
	 * collects and stores the user's multi-choice selections in the dialog
	 */
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int clicked) {
			// Only the OK button saves. The dialog has no other buttons, so dismissing it by other
			// means changes nothing.
			switch (clicked) {
			case DialogInterface.BUTTON_POSITIVE:
				printSelectedOptions();
				break;
			}
		}
	}

	/**
	 * collects data and stores it to JSONArray
	 */
	protected void printSelectedOptions() {
		// result joins the checked values and showtext joins their labels, both comma-separated in
		// option order. With labels A, B, C, values a, b, c and B and C checked, result is "b,c"
		// and showtext is "B,C".
		String result = new String("");
		String showtext = new String("");
		// Acts only as a first-item flag (0 or 1), so no comma is put in front of the first
		// selection.
		int zaehler = 0;
		for (int i = 0; i < _options.length; i++) {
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
			}
		}
		// Runs once with the full list. If nothing is selected, the stored answer is removed.
		saveStringAsAnswer(zaehler == 0 ? null : result, _xmlname);
		// Shows the labels, not the values, in the result text of the entry whose dialog was open.
		TextView tv = getResultTextViewWithTag(_xmlname);
		tv.setText(showtext);
	}

	/**
	 * checks if date is valid format (dd.mm.yyyy) and not in the past
	 * 
	 * @return true if valid date, false otherwise
	 */
	public boolean checkDateString(String eingabe) {
		// Empty input shows the "no valid date" toast and returns false.
		if (eingabe.equals("") == false) {
			Log.d(TAG, "String is not empty");
			// Check if input is a date
			SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");
			Date date;
			try {
				date = inputFormatter.parse(eingabe);
				if (date != null) {
					Log.d(TAG, "String is of date format");

					// Check if date is in the past
					Date now = inputFormatter.parse(inputFormatter.format(new Date()));
					// Both dates are midnight at the start of their day, so today's date passes
					// and only earlier days are rejected.
					if (date.before(now) == false) {
						Log.d(TAG, "Date is not before now");
						return true;
					} else {
						Toast.makeText(this, R.string.TOAST_DateInPast, Toast.LENGTH_SHORT).show();
						return false;
					}
				} else {
					Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
					return false;
				}
			} catch (ParseException e) {
				e.printStackTrace();
				Log.d(TAG, "checkDateString ParseException");
			}
		} else {
			Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options2);

		/* Button Controls */
		setTheme(android.R.style.Theme_Black);
		Button backBT = (Button) findViewById(R.id.optionsBackButton);
		backBT.setText(R.string.Button_Back);
		backBT.setOnClickListener(this);
		Log.d(TAG, "MoreOptionsActivity onCreate");
		LinearLayout tl = (LinearLayout) findViewById(R.id.optionslayout);
		// getWidth is read before the first layout pass, so it returns 0 here. Text rows get that
		// value as their minimum width.
		int tlwidth = tl.getWidth();

		// ////////////////////////////////////////////////////////////////////////////////
		// Build list of alternatives

		JSONArray formdata = DataManager.jarrMoreOptions;

		// A JSONException anywhere in one entry is caught at the end of that iteration. The rest
		// of that entry is skipped and the loop goes on with the next one.
		int zahl = formdata.length();
		for (int i = 0; i < zahl; i++) {
			JSONArray header;
			try {
				header = formdata.getJSONArray(i);
				String typname = (String) header.get(0);
				JSONObject widget = (JSONObject) header.get(1);

				// /////////////////////////////////////
				if (typname.equals("text")) {
					Log.d(TAG, "Textfeld");
					// label
					String label = widget.getString("label");
					// name
					String xmlname = widget.getString("name");
					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					// Inflated without a parent; tl.addView attaches the row afterwards.
					LayoutInflater layoutInflater = LayoutInflater.from(getBaseContext());
					View view = layoutInflater.inflate(R.layout.dynamictext, null);
					view.setMinimumWidth(tlwidth);
					TextView tv = (TextView) view.findViewById(R.id.textView1);
					EditText et = (EditText) view.findViewById(R.id.editText1);
					// The tag carries the entry name from this row to the listener, which saves
					// under it.
					et.setTag(xmlname);
					et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							boolean handled = false;
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								Log.d(TAG, "Eingabe beendet.");
								EditText e = (EditText) v;
								// get Tag which is the xmlname
								String s = (String) e.getTag();
								// get String which was entered

								saveStringAsAnswer(v.getText().toString(), s);
								// Hide keyboard after entry
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
								handled = true;
							}
							return handled;
						}
					});
					// Hide keyboard initially
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);

					tv.setText(label);
					tl.addView(view);

					// getString throws if the entry has no "answer", and the outer catch ends this
					// entry. The row has already been added above, so it just stays empty.
					String answer = widget.getString("answer");
					if (answer != null) {
						Log.d(TAG, "Answer: " + answer);
						et.setText(answer);
					}
					// ////////////////////////////////////////////////////////////
				} else if (typname.equals("date")) {
					Log.d(TAG, "Date");
					// label
					String label = widget.getString("label");
					// name
					String xmlname = widget.getString("name");
					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					LayoutInflater layoutInflater = LayoutInflater.from(getBaseContext());
					View view = layoutInflater.inflate(R.layout.dynamicdate, null);
					TextView tv = (TextView) view.findViewById(R.id.dynDateText);
					EditText et = (EditText) view.findViewById(R.id.dynDateEdit);
					et.setTag(xmlname);
					et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							boolean handled = false;
							// Date fields accept Go as well as Done.
							if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO)) {
								Log.d(TAG, "Eingabe beendet.");
								EditText e = (EditText) v;
								// get Tag which is the xmlname
								String s = (String) e.getTag();
								// get String which was entered
								String eingabe = v.getText().toString();

								// Check if date is valid and in the future
								if (checkDateString(eingabe)) {
									saveStringAsAnswer(eingabe, s);
								}
								// Hide keyboard after entry
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
								handled = true;
							}
							return handled;
						}
					});
					// Hide keyboard initially
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
					tv.setText(label);
					tl.addView(view);
					String answer = widget.getString("answer");
					if (answer != null) {
						Log.d(TAG, "Answer: " + answer);
						et.setText(answer);
					}
					// ////////////////////////////////////////////////////////////
				} else if (typname.equals("checkbox")) {
					Log.d(TAG, "Checkbox");
					// label
					String label = widget.getString("label");
					// name
					String xmlname = widget.getString("name");
					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					LayoutInflater layoutInflater = LayoutInflater.from(getBaseContext());
					View view = layoutInflater.inflate(R.layout.dynamicswitch, null);
					TextView tv = (TextView) view.findViewById(R.id.dynSwitchText);
					tv.setText(label);
					ToggleButton togglebutton = (ToggleButton) view.findViewById(R.id.dynSwitchToggle);
					togglebutton.setTag(xmlname);
					String on = getResources().getString(R.string.Switch_On);
					String off = getResources().getString(R.string.Switch_Off);
					togglebutton.setTextOff(off);
					togglebutton.setTextOn(on);
					// The listener is attached before the stored answer is restored. Restoring "1"
					// changes the state and so writes "1" back to preferences. Any other stored
					// value leaves the toggle off, so no callback and no save happen.
					togglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// get Tag which is the xmlname
							String tag = (String) buttonView.getTag();
							// The answer is stored as "1" for on and "0" for off.
							String flag = "0";
							if (isChecked) {
								flag = "1";
							}

							saveStringAsAnswer(flag, tag);
						}
					});
					tl.addView(view);
					// A missing answer is caught here, so the checkbox row stays and is simply
					// left off.
					try {
						String answer = widget.getString("answer");
						if (answer != null) {
							Log.d(TAG, "Answer: " + answer);
							if (answer.equals("1")) {
								togglebutton.setChecked(true);
							} else {
								togglebutton.setChecked(false);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.d(TAG, "No answer found for checkbox");
					}

					// ////////////////////////////////////////////////////////////
				} else if (typname.equals("multiple")) {
					Log.d(TAG, "Multi");
					// label
					String label = widget.getString("label");
					// name
					final String xmlname = widget.getString("name");
					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					LayoutInflater layoutInflater = LayoutInflater.from(getBaseContext());
					View view = layoutInflater.inflate(R.layout.dynamicmulti, null);
					TextView tv = (TextView) view.findViewById(R.id.dynMultiText);
					tv.setText(label);
					TextView tvResult = (TextView) view.findViewById(R.id.dynMultiAuswahl);
					tvResult.setTag(xmlname);
					// Registered so that printSelectedOptions can find this row's result text by
					// name.
					allResultTexts.add(tvResult);
					{
						try {
							String answer = widget.getString("answer");
							// Turns stored values back into labels for display. A stored "b,c"
							// whose options map b to B and c to C shows "B,C". A missing answer is
							// caught locally, leaving the text empty without ending the entry.
							String[] chosen = answer.split(",");
							String showtext = new String("");
							int zaehler = 0;
							for (int h = 0; h < chosen.length; h++) {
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
							Log.d(TAG, "No answer found for display");
						}
					}

					Button button = (Button) view.findViewById(R.id.dynMultiButton);
					button.setTag(xmlname);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d(TAG, "ClickOnOpenDialogButton");
							Button b = (Button) v;

							String tag = (String) b.getTag();
							// The entry is fetched again on each click, so answers saved since
							// onCreate are used for preselection.
							JSONObject jo = getJSONObjectWithName(tag);
							try {
								String label = jo.getString("label");
								_dialogname = new String(label);
								JSONArray options = jo.getJSONArray("options");

								// Do we have answer to display as preselect
								Log.d(TAG, "trying to find answers");

								// Cleared first so that answers from a previously opened entry
								// cannot mark options in this one.
								_answers = null;
								try {
									String answer = jo.getString("answer");
									if (answer != null) {
										_answers = answer.split(",");
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Log.d(TAG, "No answer found for multiple");
								}

								Log.d(TAG, "Going on");

								// The arrays are new on every click, so all selections start false
								// before preselection below.
								int numberOfOptions = options.length();
								_options = new CharSequence[numberOfOptions];
								_selections = new boolean[numberOfOptions];
								_values = new CharSequence[numberOfOptions];

								for (int j = 0; j < options.length(); j++) {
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

								// Marks each option whose value appears in the stored list. With
								// values a, b, c and answer "a,c", _selections becomes true,
								// false, true.
								if (_answers != null) { // could be null if no answer was stored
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

								// Every click builds and shows a new, unmanaged dialog from the
								// option arrays just filled. The counter is static, so it
								// keeps rising across instances of this activity.
								dialogid++;
								onCreateDialog(dialogid).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					Log.d(TAG, "Tag: " + xmlname);
					tl.addView(view);

					// ////////////////////////////////////////////////////////////
				} else if (typname.equals("select")) {
					Log.d(TAG, "Select");
					// label
					String label = widget.getString("label");
					// name
					final String xmlname = widget.getString("name");
					// A missing answer is caught here and stays null, so no selection is restored
					// below.
					String answer = null;
					try {
						answer = widget.getString("answer");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					JSONArray options = widget.getJSONArray("options");
					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					LayoutInflater layoutInflater = LayoutInflater.from(getBaseContext());
					View view = layoutInflater.inflate(R.layout.dynamicselect, null);
					TextView tv = (TextView) view.findViewById(R.id.dynSelText);
					tv.setText(label);
					Spinner sp = (Spinner) view.findViewById(R.id.dynSelSpinner);
					sp.setTag(xmlname);
					Log.d(TAG, "Tag: " + xmlname);

					ArrayList<String> optionen = new ArrayList<String>();
					for (int j = 0; j < options.length(); j++) {
						JSONObject item = options.getJSONObject(j);
						if (item != null) {
							String itemlabel = item.getString("label");
							Log.d(TAG, itemlabel);
							optionen.add(itemlabel);
						}
					}

					Log.d(TAG, "Anzahl Optionen: " + optionen.size());

					ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, optionen);
					arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp.setAdapter(arrayAdater);
					// The spinner shows labels, so the chosen label is mapped back to its value
					// before saving. The Spinner reports its initial selection through this
					// listener once laid out, so the first or restored option is written as the
					// answer without user input.
					sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
							String text = parent.getSelectedItem().toString();
							{
								Spinner s = (Spinner) parent;
								// get Tag which is the xmlname
								String tag = (String) s.getTag();
								// If two options share a label, the value of the first one is
								// saved.
								String value = getValueWithLabel(tag, text);
								saveStringAsAnswer(value, tag);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					tl.addView(view);

					// Set predefined value as answer to spinner
					for (int j = 0; j < options.length(); j++) {
						JSONObject item = options.getJSONObject(j);
						if (item != null) {
							item.getString("label");
							String itemvalue = item.getString("value");
							if (answer != null) {
								if (answer.equals(itemvalue)) {
									sp.setSelection(j, true);
								}
							}
						}
					}
					// ////////////////////////////////////////////////////////////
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
	 * this method stores the answers permanently to SharPreferences under the key "dynoptions"
	 */
	public void saveStringAsAnswer(String answer, String xmlname) {
		Log.d(TAG, "saveStringAsAnswer");
		Log.d(TAG, "Answer:" + answer + "  tag:" + xmlname);

		JSONObject jo = getJSONObjectWithName(xmlname);
		if (jo != null) {
			try {
				jo.put("answer", answer);
				TaxiApplication myApplication = TaxiApplication.getInstance(this);
				SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
				SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
				String json = DataManager.jarrMoreOptions.toString();
				Log.d(TAG, "jo to String: " + json);
				prefsEditor.putString("dynoptions", json);
				prefsEditor.commit();
				Log.d(TAG, "Changes commited");
			} catch (JSONException e) {
				Log.d(TAG, "saveStringAsAnswer JSON exception");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Find the JSON object with the same name in order to store the previous selected option
	 */
	public JSONObject getJSONObjectWithName(String name) {
		if (name != null) {
			JSONArray formdata = DataManager.jarrMoreOptions;
			int zahl = formdata.length();
			for (int i = 0; i < zahl; i++) {
				JSONArray header;
				try {
					header = formdata.getJSONArray(i);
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
	 * Returns the value of the first option whose label equals the given label, or null if the
	 * entry, its options or a match is missing.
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
	 * The reverse of getValueWithLabel: returns the label of the first option with the given
	 * value, or null.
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
	 * Returns the first registered result text whose tag equals tag, or null if none matches.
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
		return null;
	}

	@Override
	public void onClick(View v) {
		// Answers are saved as each input changes, so leaving here needs no extra save.
		if (v.getId() == R.id.optionsBackButton) {
			finish();
		}

	}
}
