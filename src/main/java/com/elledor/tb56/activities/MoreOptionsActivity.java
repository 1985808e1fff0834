/*
 * Builds a form screen at runtime from the shared JSON array DataManager.jarrMoreOptions. Each
 * entry is a pair of a type string ("text", "date", "checkbox", "multiple" or "select") and a
 * widget object with a label, a name and an optional answer. onCreate inflates one row per entry
 * and tags each input view with the widget name. The row listeners pass the user's answer to
 * saveStringAsAnswer, which writes it into the matching widget object and stores the whole array
 * in shared preferences. "multiple" rows go through a multi-choice dialog whose state sits in the
 * underscore fields: the row's button fills them just before showDialog, and printSelectedOptions
 * reads them back when OK is pressed.
 */
package com.elledor.tb56.activities;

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

import com.elledor.tb56.DataManager;
import com.elledor.tb56.R;
import com.elledor.tb56.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the click listener only for the back button; every generated row gets its
 * own anonymous listener instead.
 */
public class MoreOptionsActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "Taxi-eng";

	/**
	 * _options, _selections and _values are parallel arrays for the open dialog: the shown label,
	 * the checked flag and the stored value of each option at the same index.
	 */
	protected CharSequence[] _options;
	protected boolean[] _selections;
	/**
	 * Previous answer of the open "multiple" widget, split on commas, used only to pre-check
	 * options before the dialog is shown.
	 */
	protected String[] _answers;
	protected CharSequence[] _values;
	protected String _dialogname;
	/**
	 * Name of the widget whose dialog is open; printSelectedOptions saves under it and finds the
	 * result text with it.
	 */
	String _xmlname;
	/**
	 * Result text views of every "multiple" row, each tagged with its widget name so
	 * getResultTextViewWithTag can find them.
	 */
	ArrayList<TextView> allResultTexts = new ArrayList<TextView>();

	/**
	 * Raised before every showDialog call so each opening uses a new id. Activity caches dialogs
	 * per id, so a fresh id makes onCreateDialog run again with the current arrays.
	 */
	static int dialogid = 0;

	/**
	 * Builds the dialog from whatever the fields hold at that moment. The multi-choice list writes
	 * each tap straight into the _selections array, which is why printSelectedOptions can read the
	 * choices from it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this).setTitle(_dialogname)
				.setMultiChoiceItems(_options, _selections, new DialogSelectionClickHandler())
				.setPositiveButton("OK", new DialogButtonClickHandler()).create();
	}

	

	/**
	 * Only logs the tap; the checked state itself is kept in _selections by the dialog.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
			Log.d(TAG, _options[clicked] + " selected: " + selected);
		}
	}

	/**
	 * Only the positive (OK) button is set on the dialog, so only that case saves.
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
	 * Joins the values and labels of the checked options with commas. Example: options A, B, C
	 * with values a, b, c, where A and C are checked, store "a,c" and show "A,C". If nothing is
	 * checked, the stored answer is removed.
	 */
	protected void printSelectedOptions() {
		String result = new String("");
		String showtext = new String("");
		// Acts as a first-item flag, going from 0 to 1 at most, so commas are placed only between
		// entries.
		int zaehler = 0;
		for (int i = 0; i < _options.length; i++) {
			Log.d(TAG, _options[i] + " selected: " + _selections[i]);
			if (_selections[i] == true) {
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
				// Saves after each checked item, so the last call holds the full comma list.
				saveStringAsAnswer(result, _xmlname);
			}

		}
		// No option was checked, so a null answer is saved.
		if (zaehler == 0) {
			saveStringAsAnswer(null, _xmlname);
		}
		// Shows the labels, not the stored values, in the row the dialog was opened from.
		TextView tv = getResultTextViewWithTag(_xmlname);
		tv.setText(showtext);

	}

	/**
	 * Returns true only for a non-empty string that parses as dd.MM.yyyy and is not before the
	 * current moment. The parsed date is midnight of that day, so today's date already counts as
	 * past and only later days pass.
	 */
	public boolean checkDateString(String eingabe) {
		// check whether string is valid
		if (!eingabe.equals("")) {
			Log.d(TAG, "String is not empty");
			// The default formatter is lenient, so a day such as 32 rolls into the next month
			// instead of failing.
			SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");
			try {
				Date date = inputFormatter.parse(eingabe);
				if (date != null) {
					Log.d(TAG, "String is of date format");
					Date now = new Date();
					if (!date.before(now)) {
						Log.d(TAG, "Date is not before now");
						return true;
					} else {
						Toast.makeText(this, R.string.TOAST_DateInPast, Toast.LENGTH_SHORT).show();
					}
				}

				else {
					Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
				}

			} catch (ParseException e1) {
				e1.printStackTrace();
				Log.d(TAG, "checkDateString ParseException");
			}
		}

		else {
			Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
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

		// Every generated row is appended to this layout in the order the entries appear in the
		// array.
		LinearLayout tl = (LinearLayout) findViewById(R.id.optionslayout);

		int tlwidth = tl.getWidth();

		JSONArray formdata = DataManager.jarrMoreOptions;

		// The JSONException catch sits inside the loop, so a malformed entry stops only its own
		// row, and any view already added for it stays.
		for (int i = 0; i < formdata.length(); i++) {
			try {
				JSONArray header = formdata.getJSONArray(i);
				String typname = (String) header.get(0);
				JSONObject widget = (JSONObject) header.get(1);

				if (typname.equals("text")) {
					Log.d(TAG, "Textfeld");

					// get information from JSONObject

					String label = widget.getString("label");

					String xmlname = widget.getString("name");

					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					ViewGroup parent = tl;

					View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamictext, null);
					view.setMinimumWidth(tlwidth);

					TextView tv = (TextView) view.findViewById(R.id.textView1);
					EditText et = (EditText) view.findViewById(R.id.editText1);

					// The tag carries the widget name into the shared listener code, so the
					// listener knows which answer to update.
					et.setTag(xmlname);

					et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							boolean handled = false;
							// 6 is EditorInfo.IME_ACTION_DONE; text is saved only when the user
							// finishes with that key.
							if (actionId == 6) {
								Log.d(TAG, "Eingabe beendet.");
								EditText e = (EditText) v;
								String s = (String) e.getTag();
								saveStringAsAnswer(v.getText().toString(), s);

								handled = true;
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
							}
							return handled;
						}
					});

					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);

					// set values

					tv.setText(label);

					// test if answer exists already
					parent.addView(view);
					String answer = widget.getString("answer");
					if (answer != null) {
						Log.d(TAG, "Answer: " + answer);
						et.setText(answer);
					}

				}

				// Same row pattern as "text", but the value is checked first and also accepted on
				// action 2 (IME_ACTION_GO).
				if (typname.equals("date")) {
					Log.d(TAG, "Date");

					// get information from JSONObject

					String label = widget.getString("label");

					String xmlname = widget.getString("name");

					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					ViewGroup parent = tl;

					View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamicdate, null);

					TextView tv = (TextView) view.findViewById(R.id.dynDateText);
					EditText et = (EditText) view.findViewById(R.id.dynDateEdit);

					et.setTag(xmlname);

					et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							boolean handled = false;
							if (actionId == 6 || actionId == 2) {
								Log.d(TAG, "Eingabe beendet.");
								EditText e = (EditText) v;
								String s = (String) e.getTag();

								String eingabe = v.getText().toString();

								// Invalid input stays in the field but is not stored, so the saved
								// answer keeps its old value.
								if (checkDateString(eingabe)) {
									saveStringAsAnswer(eingabe, s);
								}

								handled = true;
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
							}
							return handled;
						}
					});

					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);

					// set values

					tv.setText(label);

					// test if answer exists already
					parent.addView(view);
					String answer = widget.getString("answer");
					if (answer != null) {
						Log.d(TAG, "Answer: " + answer);
						et.setText(answer);
					}

				}

				// Stores the toggle as "1" when on and "0" when off.
				if (typname.equals("checkbox")) {
					Log.d(TAG, "Checkbox");

					// get information from JSONObject

					String label = widget.getString("label");

					String xmlname = widget.getString("name");

					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					ViewGroup parent = tl;

					View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamicswitch, null);

					TextView tv = (TextView) view.findViewById(R.id.dynSwitchText);
					tv.setText(label);

					ToggleButton togglebutton = (ToggleButton) view.findViewById(R.id.dynSwitchToggle);
					togglebutton.setTag(xmlname);

					String on = getResources().getString(R.string.Switch_On);
					String off = getResources().getString(R.string.Switch_Off);
					togglebutton.setTextOff(off);
					togglebutton.setTextOn(on);
					togglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							String tag = (String) buttonView.getTag();

							String flag = "0";

							if (isChecked) {
								flag = "1";
							}

							saveStringAsAnswer(flag, tag);
						}
					});

					// add view
					parent.addView(view);

					// test if answer exists already

					try {
						// Restoring an answer of "1" calls setChecked, which fires the listener
						// above and saves "1" again.
						String answer = widget.getString("answer");
						if (answer != null) {
							Log.d(TAG, "Answer: " + answer);
							if (answer.equals("1")) {
								togglebutton.setChecked(true);
							} else
								togglebutton.setChecked(false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.d(TAG, "No answer found for checkbox");
					}

				}

				// A text shows the current choice, and a button opens the multi-choice dialog to
				// change it.
				if (typname.equals("multiple")) {

					Log.d(TAG, "Multi");

					// get information from JSONObject

					final String label = widget.getString("label");

					final String xmlname = widget.getString("name");

					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					ViewGroup parent = tl;

					View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamicmulti, null);

					TextView tv = (TextView) view.findViewById(R.id.dynMultiText);
					tv.setText(label);

					TextView tvResult = (TextView) view.findViewById(R.id.dynMultiAuswahl);
					tvResult.setTag(xmlname);
					allResultTexts.add(tvResult);

					// Display answers

					try {
						// Turns the stored comma list back into labels for display; values "a,c"
						// with labels A and C show "A,C". A missing answer throws and leaves the
						// text empty.
						String answer = widget.getString("answer");

						String[] chosen = answer.split(",");
						// convert answers to labels
						String showtext = new String("");
						String answerlabel;
						String answername;
						int zaehler = 0;
						for (int h = 0; h < chosen.length; h++) {

							answername = new String(chosen[h].toString());
							answerlabel = getLabelWithValue(xmlname, answername);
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

					Button button = (Button) view.findViewById(R.id.dynMultiButton);
					button.setTag(xmlname);
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Log.d(TAG, "ClickOnOpenDialogButton");
							Button b = (Button) v;
							String tag = (String) b.getTag();

							// Looks the widget up again on each click so the dialog starts from
							// the latest saved answer, not from the one read in onCreate.
							JSONObject jo = getJSONObjectWithName(tag);

							try {
								String label = jo.getString("label");
								_dialogname = new String(label);
								JSONArray options = jo.getJSONArray("options");

								// test if answer exists already
								_answers = null;
								try {
									Log.d(TAG, "trying to find answers");
									String answer = jo.getString("answer");
									if (answer != null) {
										_answers = answer.split(",");
									}
								} catch (JSONException e) {

									e.printStackTrace();

									Log.d(TAG, "No answer found for multiple");

								}

								Log.d(TAG, "Going on");
								// fill up dialog
								int numberOfOptions = options.length();
								// New arrays on every click, so all flags start false before the
								// previous answer is applied.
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

								// Checks each option whose value occurs in the previous answer;
								// with values a, b, c and answer "a,c", indexes 0 and 2 become
								// true.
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

								dialogid++;
								showDialog(dialogid);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}

						}
					});
					Log.d(TAG, "Tag: " + xmlname);

					parent.addView(view);

				}

				// Builds a spinner of option labels; the matching value is looked up again on each
				// selection.
				if (typname.equals("select")) {
					Log.d(TAG, "Select");

					// get information from JSONObject

					String label = widget.getString("label");

					String xmlname = widget.getString("name");
					// Stays null when the widget has no answer yet, so no option is preselected.
					String answer = null;

					try {
						answer = widget.getString("answer");

					} catch (JSONException e) {
						e.printStackTrace();
					}

					JSONArray options = widget.getJSONArray("options");

					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					ViewGroup parent = tl;

					View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamicselect, null);

					TextView tv = (TextView) view.findViewById(R.id.dynSelText);
					tv.setText(label);

					final Spinner sp = (Spinner) view.findViewById(R.id.dynSelSpinner);
					sp.setTag(xmlname);
					Log.d(TAG, "Tag: " + xmlname);

					// The spinner holds only labels, so getValueWithLabel maps a choice back to
					// its value; with duplicate labels it returns the first one's value.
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
					// add adapter
					ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this,
							android.R.layout.simple_spinner_item, optionen);
					arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp.setAdapter(arrayAdater);
					sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
							String text = parent.getSelectedItem().toString();
							Spinner s = (Spinner) parent;
							String tag = (String) s.getTag();
							String value = getValueWithLabel(tag, text);

							saveStringAsAnswer(value, tag);

						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});

					parent.addView(view);
					// Runs after the adapter is set so the index j matches the spinner position;
					// selecting it fires the listener and saves the same value again.
					for (int j = 0; j < options.length(); j++) {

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

	/**
	 * Changes the widget object inside DataManager.jarrMoreOptions in place, then stores the whole
	 * array. If no widget has this name, nothing is changed or saved.
	 */
	public void saveStringAsAnswer(String answer, String xmlname) {

		Log.d(TAG, "saveStringAsAnswer");
		Log.d(TAG, "Answer:" + answer + "  tag:" + xmlname);
		JSONObject jo = getJSONObjectWithName(xmlname);

		if (jo != null) {

			try {
				// In org.json a null value removes the key, which is how an empty multi-choice
				// clears its answer.
				jo.put("answer", answer);

				// Save the result
				TaxiApplication myApplication = TaxiApplication.getInstance(this);
				SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
				SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

				// Save the arrays

				String json = DataManager.jarrMoreOptions.toString();

				Log.d(TAG, "jo to String: " + json);

				// The whole form, answers included, is stored as one JSON string under
				// "dynoptions".
				prefsEditor.putString("dynoptions", json);

				// commit changes
				prefsEditor.commit();

				Log.d(TAG, "Changes commited");

			} catch (JSONException e) {
				Log.d(TAG, "saveStringAsAnswer JSON exception");
				e.printStackTrace();
			}

		}

	}

	/**
	 * @param name The name of the JSON object
	 * @return The JSON object with this name
	 */
	public JSONObject getJSONObjectWithName(String name) {
		// Scans the entries in order and returns the first widget whose "name" equals the
		// argument. A null name, or no match, gives null; entries that fail to parse are logged
		// and skipped.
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

	public String getValueWithLabel(String xmlname, String label) {
		// Returns the value of the first option whose label equals the argument, or null when the
		// widget, its options or a matching label are missing.
		JSONObject o = getJSONObjectWithName(xmlname);

		if (o != null) {

			JSONArray options;
			try {
				options = o.getJSONArray("options");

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
	 * @param xmlname
	 *            The xmlname of the widget or another descriptive string which
	 *            identifies the widget
	 * @param value
	 *            The value of the widget option
	 * @return The label of the widget option with this value
	 */
	public String getLabelWithValue(String xmlname, String value) {
		// Reverse of getValueWithLabel: returns the label of the first option with this value, or
		// null when nothing matches.
		JSONObject o = getJSONObjectWithName(xmlname);

		if (o != null) {

			JSONArray options;
			try {
				options = o.getJSONArray("options");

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
	 * Here all Text widgets where dialog results will be displayed are saved
	 * 
	 * @param tag
	 *            (xmlname of widget)
	 * @return Text widget with this name
	 */

	public TextView getResultTextViewWithTag(String tag) {
		// Linear search over the registered result texts; returns null when no "multiple" row has
		// this name.
		for (int i = 0; i < allResultTexts.size(); i++) {
			TextView t = allResultTexts.get(i);
			String testtag = (String) t.getTag();
			if (testtag.equals(tag)) {
				return t;
			}
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		// Leaving with the back button needs no save, because every answer is stored as soon as it
		// changes.
		if (v.getId() == R.id.optionsBackButton) {
			finish();
		}

	}

}
