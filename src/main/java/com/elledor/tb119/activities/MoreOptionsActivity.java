/*
 * Builds an options form at runtime from the JSON array DataManager.jarrMoreOptions. Each entry is
 * a two-element array: a type string ("text", "date", "checkbox", "multiple" or "select") and a
 * widget object with label, name, an optional answer and, for choice types, options holding
 * label/value pairs. onCreate inflates one row per entry, fills it from the stored answer and
 * attaches listeners that all end in saveStringAsAnswer, which writes into the shared JSON and
 * persists the whole array under "dynoptions". Rows find their entry again by tag through
 * getJSONObjectWithName, and the multiple-choice dialog shares its state through the underscore
 * fields, set before showDialog and read on OK.
 */
package com.elledor.tb119.activities;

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

import com.elledor.tb119.DataManager;
import com.elledor.tb119.R;
import com.elledor.tb119.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MoreOptionsActivity extends Activity implements View.OnClickListener {
	private final static String TAG = "Taxi-eng";

	/**
	 * Counter raised before every showDialog call. Activity-managed dialogs are created once per
	 * id and then reused, so a fresh id makes onCreateDialog build a new dialog from the current
	 * fields.
	 */
	static int dialogid = 0;
	/**
	 * Name of the "multiple" entry whose dialog is open. It is set by the row's button handler and
	 * read by printSelectedOptions to know which answer and result text to update.
	 */
	String _xmlname;
	/**
	 * _options, _selections and _values are parallel arrays indexed by option position: the shown
	 * label, its checked state and the value that gets stored. _answers holds the stored answer
	 * split on commas.
	 */
	protected CharSequence[] _options;
	protected boolean[] _selections;
	protected String[] _answers;
	protected CharSequence[] _values;
	protected String _dialogname;
	/**
	 * Result TextViews of all "multiple" rows, each tagged with its entry name so
	 * getResultTextViewWithTag can find one.
	 */
	ArrayList<TextView> allResultTexts = new ArrayList<TextView>();

	/**
	 * Only logs the click. The dialog itself writes each toggle into the _selections array passed
	 * to setMultiChoiceItems, and printSelectedOptions reads that array later.
	 */
	public class DialogSelectionClickHandler implements
			DialogInterface.OnMultiChoiceClickListener {
		@Override
		public void onClick(DialogInterface dialog, int clicked,
				boolean selected) {
			Log.d(TAG, _options[clicked] + " selected: " + selected);
		}

	}

	/**
	 * The id is ignored; the dialog is built entirely from _dialogname, _options and _selections
	 * as they stand when showDialog is called.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this).setTitle(_dialogname)
				.setMultiChoiceItems(_options, _selections,
						new DialogSelectionClickHandler())
				.setPositiveButton("OK", new DialogButtonClickHandler())
				.create();
	}

	/**
	 * Reacts only to the positive (OK) button; any other button id falls through the switch
	 * unchanged.
	 */
	public class DialogButtonClickHandler implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
			case DialogInterface.BUTTON_POSITIVE:
				printSelectedOptions();
				break;
			}
		}
	}

	/**
	 * Joins the checked options into two comma-separated strings: values for storage and labels
	 * for display. For example, labels A/B/C with values a/b/c and B, C checked give result "b,c"
	 * and showtext "B,C". zaehler only marks whether the first item has been written, so it stays
	 * at 0 exactly when nothing is checked.
	 */
	protected void printSelectedOptions() {
		String result = new String("");
		String showtext = new String("");

		int zaehler = 0;

		for (int i = 0; i < _options.length; i++) {
			Log.d(TAG, _options[i] + " selected: " + _selections[i]);
			if (_selections[i]) {
				String valuename = new String(_values[i].toString());
				String labelname = new String(_options[i].toString());
				if (zaehler == 0) {
					result = result + valuename;
					showtext = showtext + labelname;
					zaehler++;
				} else {
					result = result + "," + valuename;
					showtext = showtext + "," + labelname;
				}
				Log.d(TAG, "Value: " + result);
			}
		}
		// Saved once after the loop, so the stored answer holds the full list, or is removed
		// when nothing is checked.
		saveStringAsAnswer(zaehler == 0 ? null : result, _xmlname);
		// Finds the result text of the row whose dialog was open, so the shown labels match what
		// was just stored.
		TextView tv = getResultTextViewWithTag(_xmlname);
		tv.setText(showtext);
	}

	/**
	 * Returns true only for non-empty input that parses as dd.MM.yyyy and is not before the
	 * current moment. The parsed date falls at midnight, so today's date already counts as past.
	 * Empty input shows the invalid-date toast and a past date shows the past-date toast. A
	 * ParseException only logs and returns false.
	 */
	public boolean checkDateString(String eingabe) {
		if (!(eingabe.equals(""))) {
			Log.d(TAG, "String is not empty");
			// The formatter is lenient by default, so an out-of-range day such as "32.01.2030"
			// rolls over to 01.02.2030 instead of failing.
			SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");
			try {
				Date date = inputFormatter.parse(eingabe);
				if (date != null) {
					Log.d(TAG, "String is of date format");
					Date now = new Date();
					if (date.before(now)) {
						Toast.makeText(this, R.string.TOAST_DateInPast,
								Toast.LENGTH_SHORT).show();
					} else {
						Log.d(TAG, "Date is not before now");
						return true;
					}

				} else {
					Toast.makeText(this, R.string.TOAST_NoValidDate,
							Toast.LENGTH_SHORT).show();
				}
			} catch (ParseException e) {
				e.printStackTrace();
				Log.d(TAG, "checkDateString ParseException");
			}
		} else {
			Toast.makeText(this, R.string.TOAST_NoValidDate,
					Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options2);
		setTheme(android.R.style.Theme_Black);

		Button backBT = (Button) findViewById(R.id.optionsBackButton);
		backBT.setText(R.string.Button_Back);
		backBT.setOnClickListener(this);

		Log.d(TAG, "MoreOptionsActivity onCreate");

		LinearLayout tl = (LinearLayout) findViewById(R.id.optionslayout);
		int tlwidth = tl.getWidth();

		// Builds one row per entry. A JSONException jumps to the catch at the end of the loop
		// body, so a malformed entry can leave its row half filled while the remaining entries are
		// still built.
		JSONArray formdata = DataManager.jarrMoreOptions;
		for (int i = 0; i < formdata.length(); i++) {
			try {
				JSONArray header = formdata.getJSONArray(i);
				String typname = (String) header.get(0);
				JSONObject widget = (JSONObject) header.get(1);
				if (typname.equals("text")) {
					Log.d(TAG, "Textfeld");
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					Log.d(TAG, label);
					Log.d(TAG, xmlname);
					View view = LayoutInflater.from(getBaseContext()).inflate(
							R.layout.dynamictext, null);
					view.setMinimumWidth(tlwidth);
					TextView tv = (TextView) view.findViewById(R.id.textView1);
					EditText et = (EditText) view.findViewById(R.id.editText1);
					// The tag carries the entry name, so the shared listener code can find the
					// matching JSON entry.
					et.setTag(xmlname);
					et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							boolean handled = false;
							// Text is stored only when the keyboard's Done action fires; text left
							// in the field without Done is not saved.
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								Log.d(TAG, "Eingabe beendet.");
								EditText e = (EditText) v;
								String s = (String) e.getTag();
								saveStringAsAnswer(v.getText().toString(), s);
								// hiding keyboard
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										e.getWindowToken(), 0);

								handled = true;
							}
							return handled;
						}

					});

					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);

					tv.setText(label);
					tl.addView(view);
					// getString throws if "answer" is absent. The row has already been added by
					// then, so it stays with an empty field and the outer catch handles the rest.
					String answer = widget.getString("answer");
					if (answer != null) {
						Log.d(TAG, "Answer: " +  answer);
						et.setText(answer);
					}
				} else if (typname.equals("date")) {
					Log.d(TAG, "Date");
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					Log.d(TAG, label);
					Log.d(TAG, xmlname);
					
					View view = LayoutInflater.from(getBaseContext()).inflate(
							R.layout.dynamicdate, null);
					TextView tv = (TextView) view
							.findViewById(R.id.dynDateText);
					EditText et = (EditText) view
							.findViewById(R.id.dynDateEdit);
					et.setTag(xmlname);
					et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							boolean handled = false;
							// Accepts Done or Go. Input is stored only when checkDateString
							// passes; rejected input stays visible in the field but the stored
							// answer is unchanged. The keyboard is hidden in both cases.
							if ((actionId == EditorInfo.IME_ACTION_DONE)
									|| (actionId == EditorInfo.IME_ACTION_GO)) {

								Log.d(TAG, "Eingabe beendet.");
								EditText e = (EditText) v;
								String s = (String) e.getTag();
								String eingabe = v.getText().toString();
								boolean checkResult = checkDateString(eingabe);
								if (checkResult) {
									saveStringAsAnswer(eingabe, s);
								}
								
								// hiding keyboard
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										e.getWindowToken(), 0);

								handled = true;
							}
							return handled;
						}

					});
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
					
					tv.setText(label);
					tl.addView(view);
					
					// Same restore as for text rows: a missing "answer" key throws after the row
					// is already shown.
					String answer = widget.getString("answer");
					if (answer != null) {
						Log.d(TAG, "Answer: " +  answer);
						et.setText(answer);
					}
				} else if (typname.equals("checkbox")) {
					Log.d(TAG, "Checkbox");
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					Log.d(TAG, label);
					Log.d(TAG, xmlname);
					
					
					View view = LayoutInflater.from(getBaseContext()).inflate(
							R.layout.dynamicswitch, null);
					TextView tv = (TextView) view
							.findViewById(R.id.dynSwitchText);
					tv.setText(label);
					ToggleButton togglebutton = (ToggleButton) view
							.findViewById(R.id.dynSwitchToggle);
					togglebutton.setTag(xmlname);
					// The toggle's on and off captions come from string resources rather than the
					// JSON.
					String on = getResources().getString(R.string.Switch_On);
					String off = getResources().getString(R.string.Switch_Off);
					togglebutton.setTextOff(off);
					togglebutton.setTextOn(on);
					togglebutton
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									String tag = (String) buttonView.getTag();
									String flag = "0";
									if (isChecked)
										flag = "1";
									saveStringAsAnswer(flag, tag);
								}
							});
					tl.addView(view);
					// Unlike text and date rows, a missing answer is caught here, so later code is
					// unaffected. Because the listener is already attached, restoring "1" fires
					// onCheckedChanged and saves "1" again. Restoring "0" on an unchecked toggle
					// fires nothing.
					String answer = null;
					try {
						answer = widget.getString("answer");
						if (answer != null) {
							Log.d(TAG, "Answer: " +  answer);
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
				} else if (typname.equals("multiple")) {
					Log.d(TAG, "Multi");
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					Log.d(TAG, label);
					Log.d(TAG, xmlname);
				
					
					View view = LayoutInflater.from(getBaseContext()).inflate(
							R.layout.dynamicmulti, null);
					TextView tv = (TextView) view.findViewById(R.id.dynMultiText);
					tv.setText(label);
					// The result text is tagged and registered so printSelectedOptions can update
					// it after the dialog closes.
					TextView tvResult = (TextView) view.findViewById(R.id.dynMultiAuswahl);
					tvResult.setTag(xmlname);
					allResultTexts.add(tvResult);
					
					String answer = null;
					try {
						answer = widget.getString("answer");
						// Turns the stored values back into labels for display. For example, "b,c"
						// becomes "B,C". A value with no matching option makes getLabelWithValue
						// return null, which the concatenation shows as "null".
						String[] chosen = answer.split(",");
						
						String showtext = new String("");
						int zaehler = 0;
						
						for (int h = 0; h < chosen.length; h++) {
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
						Log.d(TAG, "No answer found for display");
					}
					Button button = (Button) view
							.findViewById(R.id.dynMultiButton);
					button.setTag(xmlname);
					// Rebuilds all shared dialog state from the JSON entry each time the button is
					// pressed: title, stored answers, then fresh arrays in which every _selections
					// slot starts false. It then marks the stored values as checked and shows a
					// new dialog.
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d(TAG, "ClickOnOpenDialogButton");
							Button b = (Button) v;
							String tag = (String) b.getTag();
							JSONObject jo = getJSONObjectWithName(tag);
							try {
								String label = jo.getString("label");
								_dialogname = new String(label);
								JSONArray options;
								options = jo.getJSONArray("options");
								Log.d(TAG, "trying to find answers");
								_answers = null;
								
								// A missing answer leaves _answers null, so the dialog opens with
								// nothing checked.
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
								int numberOfOptions = options.length();
								_options = new CharSequence[numberOfOptions];
								_selections = new boolean[numberOfOptions];
								_values = new CharSequence[numberOfOptions];
								for (int j = 0; j < options.length(); j++) {
									JSONObject item = options.getJSONObject(j);
									if (item != null) {
										String itemlabel = item
												.getString("label");
										String value = item
												.getString("value");
										Log.d(TAG, itemlabel);
										_options[j] = itemlabel;
										_values[j] = value;
										_xmlname = tag;
									}
								}
								// Marks each option whose value appears among the stored answers.
								// For example, values [a,b,c] with answers [b,c] give selections
								// [false,true,true].
								if (_answers != null) {
									for (int l = 0; l < _values.length; l++) {
										String val = (String) _values[l];
										Log.d(TAG, val);
										for (int m=0; m < _answers.length; m++) {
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
								// Raising the id before showing forces a new dialog instead of the
								// cached one with stale items.
								dialogid++;
								showDialog(dialogid);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					Log.d(TAG, "Tag: " + xmlname);
					tl.addView(view);
				} else if (typname.equals("select")) {
					Log.d(TAG, "Select");
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					String answer = null;
					try {
					answer = widget.getString("answer");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					JSONArray options = widget.getJSONArray("options");
					Log.d(TAG, label);
					Log.d(TAG, xmlname);
					
					
					View view = LayoutInflater.from(getBaseContext()).inflate(
							R.layout.dynamicselect, null);
					TextView tv = (TextView) view.findViewById(R.id.dynSelText);
					tv.setText(label);
					Spinner sp = (Spinner) view.findViewById(R.id.dynSelSpinner);
					sp.setTag(xmlname);
					Log.d(TAG, "Tag: " + xmlname);
					// The spinner shows labels only; the stored value is found again from the
					// chosen label by getValueWithLabel.
					ArrayList<String> optionen = new ArrayList<String>();
					for (int j = 0; j < options.length(); j++) {
						JSONObject item = options.getJSONObject(j);
						if (item != null) {
							String itemlabel = item
									.getString("label");
							Log.d(TAG, itemlabel);
							optionen.add(itemlabel);
						}
					}
					Log.d(TAG, "Anzahl Optionen: " + optionen.size());
					ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,optionen);
					arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp.setAdapter(arrayAdater);
					
					// Spinner also reports its initial selection, so the option shown when the row
					// first appears is written back through saveStringAsAnswer even without user
					// action.
					sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			            @Override
			            public void onItemSelected(AdapterView<?> parent, View view, int pos,
			                    long id) {
			                //string in spinner  ausgewählt
			                String text = parent.getSelectedItem().toString();
			                //neue OPtion geändert
			                Spinner s = (Spinner) parent;
			                String tag = (String) s.getTag();
			                // Maps the shown label back to its value. With duplicate labels, the
			                // first matching option's value is used.
			                String value = getValueWithLabel(tag,text);
			                saveStringAsAnswer(value, tag);
			            }

			            @Override
			            public void onNothingSelected(AdapterView<?> parent) {
			                // Do nothing.
			            }
			        });
					tl.addView(view);
					
					// Restores the selection by finding the option whose value equals the stored
					// answer. If nothing matches, the spinner keeps its default first item.
					for (int j = 0; j < options.length(); j++) {
						JSONObject item = options.getJSONObject(j);
						if (item != null) {
							item.getString("label");
							String itemvalue = item .getString("value");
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

	/**
	 * Updates the answer in the JSON object that lives inside DataManager.jarrMoreOptions, then
	 * serializes that whole array into the "dynoptions" preference. commit writes synchronously.
	 * An unknown name finds no entry, and nothing is changed or saved.
	 */
	public void saveStringAsAnswer(String answer, String xmlname) {
		Log.d(TAG, "saveStringAsAnswer");
		Log.d(TAG, "Answer:" + answer + "  tag:" + xmlname);
		JSONObject jo = getJSONObjectWithName(xmlname);
		if (jo != null) {
			try {
				// With the org.json API, putting null removes the key; this is how
				// printSelectedOptions clears an answer.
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
	 * Linear search returning the first entry whose "name" equals the given name. The returned
	 * object is the element inside the array, not a copy, so changes to it change
	 * DataManager.jarrMoreOptions. Entries that fail to parse are skipped. A null name or no match
	 * gives null.
	 */
	public JSONObject getJSONObjectWithName(String name) {
		if (name != null) {
			JSONArray formdata = DataManager.jarrMoreOptions;
			for (int i = 0; i < formdata.length(); i++) {
				try {
					JSONArray header = formdata.getJSONArray(i);
					String s = (String) header.get(0);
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
	 * Reverse lookup in the entry's options from label to value, returning the first match. It
	 * gives null if the entry, its options or a matching label is missing.
	 */
	public String getValueWithLabel(String xmlname, String label) {
		JSONObject o = getJSONObjectWithName(xmlname);
		if (o != null) {
			try {
				JSONArray options = o.getJSONArray("options");
				for (int i = 0; i < options.length(); i++) {
					JSONObject itemlist = options.getJSONObject(i);
					String l = itemlist.getString("label");
					if (l.equals(label)){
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
	 * Mirror of getValueWithLabel from value to label, used to display stored multi-choice
	 * answers. Unknown values give null.
	 */
	public String getLabelWithValue(String xmlname, String value) {
		JSONObject o = getJSONObjectWithName(xmlname);
		if (o != null) {
			try {
				JSONArray options = o.getJSONArray("options");
				for (int i = 0; i < options.length(); i++) {
					JSONObject itemlist = options.getJSONObject(i);
					String v = itemlist.getString("value");
					if (v.equals(value)){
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
	 * Returns the first registered result TextView whose tag equals the given name, or null when
	 * none matches.
	 */
	public TextView getResultTextViewWithTag(String tag) {
		for (int i = 0; i < allResultTexts.size(); i++) {
			TextView t = allResultTexts.get(i);
			String testtag = (String) t.getTag();
			if (testtag.equals(tag)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Only the back button is registered with this listener; it closes the activity. Answers are
	 * already persisted as each one changes.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.optionsBackButton) {
			finish();
		}
		
	}
}
