/*
 * Builds an options form at runtime from DataManager.jarrMoreOptions, a JSON array whose entries
 * are [type, widget] pairs, and writes the user's choices back into that same array. onCreate
 * inflates one layout per entry for the types "text", "date", "checkbox", "multiple" and "select",
 * and fills each from the widget's "answer" key. Every input view carries the widget's "name" as
 * its tag, and listeners use that tag to find the JSON object again through getJSONObjectWithName.
 * saveStringAsAnswer updates "answer" in place and stores the whole array as a string in shared
 * preferences under "dynoptions". A "multiple" widget fills the shared fields _options,
 * _selections, _values, _xmlname and _dialogname just before showDialog, and onCreateDialog and
 * printSelectedOptions then read them.
 */
package com.elledor.tb121.activities;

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

import com.elledor.tb121.DataManager;
import com.elledor.tb121.R;
import com.elledor.tb121.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreOptionsActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "Taxi-eng";

	/**
	 * Name of the "multiple" widget whose dialog was opened last; printSelectedOptions saves under
	 * it and looks up its result TextView by it.
	 */
	String _xmlname;

	/**
	 * Parallel arrays: index j holds the label, checked state and value of the same option, and
	 * all three are rebuilt on each dialog button click.
	 */
	protected CharSequence[] _options;
	protected boolean[] _selections;
	protected CharSequence[] _values;

	protected String _dialogname;
	/**
	 * Static counter, so the count carries over between instances of this activity.
	 */
	static int dialogid = 0;

	/**
	 * Result TextViews of every "multiple" widget, tagged with the widget name, searched by
	 * getResultTextViewWithTag.
	 */
	ArrayList<TextView> allresulttexts = new ArrayList<TextView>();

	/**
	 * The widget's previous answer split on commas, or null when it has none.
	 */
	protected String[] _answers;

	/**
	 * showDialog runs this only for an id it has not seen, so each button click passes a new id to
	 * get a dialog built from the current arrays.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The multi-choice list writes each toggle back into the _selections array it was given,
		// which is what printSelectedOptions later reads.
		return new AlertDialog.Builder(this)
				.setTitle(_dialogname)
				.setMultiChoiceItems(_options, _selections,
						new DialogSelectionClickHandler())
				.setPositiveButton("OK", new DialogButtonClickHandler())
				.create();
	}

	public class DialogSelectionClickHandler implements
			DialogInterface.OnMultiChoiceClickListener {
		@Override
		public void onClick(DialogInterface dialog, int clicked,
				boolean selected) {
			Log.d(TAG, _options[clicked] + " selected: " + selected);
		}
	}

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
	 * Joins the values and labels of the checked options in list order, e.g. labels A,B,C with
	 * values a,b,c and B and C checked give result "b,c" and showtext "B,C".
	 */
	protected void printSelectedOptions() {

		String result = new String("");
		boolean selected;
		String valuename;
		String labelname;
		// Used only as a first-item flag so no comma goes before the first entry; it never goes
		// past 1.
		int zaehler = 0;
		String showtext = new String("");

		for (int i = 0; i < _options.length; i++) {
			selected = _selections[i];
			Log.d(TAG, _options[i] + " selected: " + selected);
			if (selected) {
				valuename = new String(_values[i].toString());
				labelname = new String(_options[i].toString());

				if (zaehler == 0) {
					result = result + valuename;
					showtext = showtext + labelname;
					zaehler = zaehler + 1;
				} else {
					result = result + "," + valuename;
					showtext = showtext + "," + labelname;

				}

				Log.d(TAG, "Value: " + result);

			}

		}

		// Saves once with the complete list; with nothing checked the stored answer is removed.
		saveStringAsAnswer(zaehler == 0 ? null : result, _xmlname);

		// Hier Textfeld nutzen um auswahl anzuzeigen
		TextView tv = getResultTextViewWithTag(_xmlname);
		tv.setText(showtext);

	}

	/**
	 * Returns true only when the input parses as dd.MM.yyyy and is not before the current moment;
	 * every failure except a parse error also shows a toast.
	 */
	public boolean checkDateString(String eingabe) {
		// Ist was eingegeben worden
		if (!eingabe.equals("")) {
			Log.d(TAG, "String is not empty");

			// Parser für Datumsangaben der Form TT.MM.JJJJ
			SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");

			// Versuche String in ein Datum zu parsen
			Date date;
			try {
				date = inputFormatter.parse(eingabe);

				// Konnte die Eingabe in ein Datum geparsed werden?
				if (date != null) {
					Log.d(TAG, "String is of date format");

					// Jetzt das aktuelle Datum erstellen
					Date now = new Date();

					// Ist das eingegebene Datum nicht vor dem aktuellen
					// Datum(liegt in der Zukunft)
					if (date.before(now) != true) {
						Log.d(TAG, "Date is not before now");
						return true;

					} else {
						Toast toast = Toast.makeText(this,
								R.string.TOAST_DateInPast, Toast.LENGTH_SHORT);
						toast.show();
					}
				} else {
					Toast toast = Toast.makeText(this,
							R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT);
					toast.show();
				}

			} catch (ParseException e) {
				e.printStackTrace();
				Log.d(TAG, "checkDateString ParseException");
			}
		} else {

			// Der String ist lehr
			Toast toast = Toast.makeText(this, R.string.TOAST_NoValidDate,
					Toast.LENGTH_SHORT);
			toast.show();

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

		Log.d(TAG, "MoreOptionsActivity onCreate");

		LinearLayout tl = (LinearLayout) findViewById(R.id.optionslayout);

		int tlwidth = tl.getWidth();

		// Globale JSON Array für die optionen

		JSONArray formdata = DataManager.jarrMoreOptions;

		// Alle einträge in Formdaten durchlaufen und auf view abbilden

		for (int i = 0; i < formdata.length(); i++) {
			try {

				// Each entry must be a JSONArray with the type string at index 0 and the widget
				// object at index 1.
				JSONArray header = formdata.getJSONArray(i);
				String typname = (String) header.get(0);
				JSONObject widget = (JSONObject) header.get(1);

				// A JSONException in one entry ends that entry at the failing step and the loop
				// moves on to the next; views already added stay in the layout.
				if (typname.equals("text")) {
					Log.d(TAG, "Textfeld");
					String label = widget.getString("label");
					String xmlname = widget.getString("name");

					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					ViewGroup parent = tl;
					View view = LayoutInflater.from(getBaseContext()).inflate(
							R.layout.dynamictext, null);

					view.setMinimumWidth(tlwidth);

					TextView tv = (TextView) view.findViewById(R.id.textView1);
					EditText et = (EditText) view.findViewById(R.id.editText1);

					// The tag is the lookup key the listener uses to find this widget's JSON
					// object when saving.
					et.setTag(xmlname);

					et.setOnEditorActionListener(new EditText.OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							// Only the keyboard's Done action saves the text; simply leaving the
							// field saves nothing.
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								Log.d(TAG, "Eingabe beendet.");

								EditText e = (EditText) v;
								String s = (String) e.getTag();
								saveStringAsAnswer(v.getText().toString(), s);

								/**
								 * Edittext Eingabe beenden (nach keyboard
								 * solki-aktion)
								 */
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										e.getWindowToken(), 0);

								return true;
							}
							return false;
						}
					});

					/**
					 * Verstecke die noch vorhandene softkeyboard
					 */
					InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);

					tv.setText(label);

					parent.addView(view);

					/**
					 * Setzen der bisherigen Antwort
					 */

					String answer = widget.getString("answer");
					if (answer != null) {
						Log.d(TAG, "Answer: " + answer);
						et.setText(answer);
					}
				}

				else if (typname.equals("date")) {
					Log.d(TAG, "Date");

					String label = widget.getString("label");
					String xmlname = widget.getString("name");

					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					ViewGroup parent = tl;
					View view;

					view = LayoutInflater
							.from(getBaseContext()).inflate(
									R.layout.dynamicdate, null);

					TextView tv = (TextView) view
							.findViewById(R.id.dynDateText);
					EditText et = (EditText) view
							.findViewById(R.id.dynDateEdit);
					et.setTag(xmlname);
					et.setOnEditorActionListener(new EditText.OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {

							// Done or Go saves the text only if checkDateString accepts it; the
							// keyboard is hidden in either case.
							if ((actionId == EditorInfo.IME_ACTION_DONE)
									|| (actionId == EditorInfo.IME_ACTION_GO)) {
								Log.d(TAG, "Eingabe beendet.");
								EditText e = (EditText) v;
								String s = (String) e.getTag();

								String eingabe = v.getText().toString();

								if (checkDateString(eingabe)) {
									saveStringAsAnswer(eingabe, s);
								}

								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										e.getWindowToken(), 0);

								return true;
							}
							return false;
						}

					});
					/**
					 * Verstecke die noch vorhandene softkeyboard
					 */

					InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
					tv.setText(label);
					parent.addView(view);

					/**
					 * Setzen der bisherigen Antwort
					 */
					String answer = widget.getString("answer");
					if (answer != null) {
						Log.d(TAG, "Answer: " + answer);
						et.setText(answer);
					}
				}

				else if (typname.equals("checkbox")) {
					Log.d(TAG, "Checkbox");

					String label = widget.getString("label");
					String xmlname = widget.getString("name");

					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					ViewGroup parent = tl;
					View view = LayoutInflater.from(getBaseContext()).inflate(
							R.layout.dynamicswitch, null);
					TextView tv = (TextView) view
							.findViewById(R.id.dynSwitchText);
					tv.setText(label);
					ToggleButton togglebutton = (ToggleButton) view
							.findViewById(R.id.dynSwitchToggle);
					togglebutton.setTag(xmlname);

					String on = getResources().getString(R.string.Switch_On);
					String off = getResources().getString(R.string.Switch_Off);
					// Configure the state toggle button
					togglebutton.setTextOff(off);
					togglebutton.setTextOn(on);

					/**
					 * Toggle listener
					 */
					togglebutton
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									String tag = (String) buttonView.getTag();
									String flag = "0";
									if (isChecked) {
										flag = "1";
									}
									saveStringAsAnswer(flag, tag);
								}
							});

					parent.addView(view);

					// Setzen der bisherigen Antwort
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
				}

				else if (typname.equals("multiple")) {
					Log.d(TAG, "Multi");

					String label = widget.getString("label");
					String xmlname = widget.getString("name");

					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					ViewGroup parent = tl;
					View view = LayoutInflater.from(getBaseContext()).inflate(
							R.layout.dynamicmulti, null);
					TextView tv = (TextView) view.findViewById(R.id.dynMultiText);
					tv.setText(label);

					TextView tvauswahl = (TextView) view
							.findViewById(R.id.dynMultiAuswahl);
					tvauswahl.setTag(xmlname);

					// Kept so printSelectedOptions can find this view by name and show the new
					// selection.
					allresulttexts.add(tvauswahl);

					// mit Daten Füllen
					/**
					 * Setzen der bisherigen Antwort
					 */
					try {
						String answer = widget.getString("answer");

						// Each stored value is shown by its option label, e.g. "b,c" becomes
						// "B,C"; a value with no matching option gives a null label, which is
						// appended as "null".
						String[] chosen = answer.split(",");

						String showtext = new String("");
						int zaehler = 0;

						for (int h = 0; h < chosen.length; h++) {

							String answername = new String(chosen[h]
									.toString());

							String answerlabel = getLabelWithValue(xmlname,
									answername);

							if (zaehler == 0) {
								showtext = showtext + answerlabel;
								zaehler = zaehler + 1;
							} else {
								showtext = showtext + "," + answerlabel;
							}

						}

						tvauswahl.setText(showtext);

					} catch (JSONException e) {
						e.printStackTrace();
						Log.d(TAG, "No answer found for display");
					}
					Button button = (Button) view
							.findViewById(R.id.dynMultiButton);
					button.setTag(xmlname);

					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.d(TAG, "ClickOnOpenDialogButton");
							Button b = (Button) v;

							String tag = (String) b.getTag();

							// Zugehöriges JSON-Objekt holen

							JSONObject jo = getJSONObjectWithName(tag);
							
							try {
								String label = jo.getString("label");
								_dialogname = new String(label);

								JSONArray options = jo.getJSONArray("options");

								
								//Antworten eintragen
								
								
								Log.d(TAG, "trying to find answers");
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
								
								int numberOfOptions = options.length();

								// Fresh arrays start with every selection false, so only options
								// listed in the stored answer start checked.
								_options = new CharSequence[numberOfOptions];
								_selections = new boolean[numberOfOptions];
								_values = new CharSequence[numberOfOptions];

								// Kompletett aktualisieren

								for (int j = 0; j < options.length(); j++) {
									JSONObject item = options.getJSONObject(j);
									if (item != null) {
										String itemlabel = item
										.getString("label");
										String value = item.getString("value");
							
										Log.d(TAG, itemlabel);
										_options[j] = itemlabel;
										_values[j] = value;
										// Set inside the loop, so it is only updated when the
										// widget has at least one option.
										_xmlname = tag;
									}

								}

								//Vorauswahl treffen
								
								if (_answers != null) {

								// Marks option l checked if its value appears anywhere in the
								// stored answer, e.g. values [a,b,c] and answer "c" give
								// [false,false,true].
								for (int l = 0; l < _values.length; l++) {

									String val = (String) _values[l];
									Log.d(TAG, val);

									for (int k = 0; k < _answers.length; k++) {

										String ans = _answers[k];
										Log.d(TAG, ans);

										if (ans.equals(val)) {
											Log.d(TAG, ans + val
													+ " sind gleich");
											_selections[l] = true;
										} else {
											Log.d(TAG, ans + val
													+ " sind nicht gleich");
										}

									}
								}
								}

								// Dialog anzeigen

								dialogid = dialogid + 1;
								showDialog(dialogid);
							
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							
						}
					});

					Log.d(TAG, "Tag: " + xmlname);

					parent.addView(view);

				}

				else if (typname.equals("select")) {
					Log.d(TAG, "Select");

					String label = widget.getString("label");
					String xmlname = widget.getString("name");

					String answer = null;
					
					// The stored answer is optional here; without it no option is preselected.
					try {
						answer = widget.getString("answer");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					// Ist das aktuelle select vorausgewählt

					JSONArray options = widget.getJSONArray("options");

					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					ViewGroup parent = tl;
					View view = LayoutInflater.from(getBaseContext()).inflate(
							R.layout.dynamicselect, null);
					TextView tv = (TextView) view
							.findViewById(R.id.dynSelText);
					tv.setText(label);

					Spinner sp = (Spinner) view
							.findViewById(R.id.dynSelSpinner);
					sp.setTag(xmlname);

					Log.d(TAG, "Tag: " + xmlname);

					// The spinner shows labels only; values are recovered from labels when an item
					// is picked.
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

					ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(
							this, android.R.layout.simple_spinner_item, optionen);
					arrayAdater
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					sp.setAdapter(arrayAdater);

					sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id) {

							String text = parent.getSelectedItem().toString();

							Spinner s = (Spinner) parent;
							String tag = (String) s.getTag();

							// The first option whose label matches wins, so options sharing a
							// label all save the first one's value.
							String value = getValueWithLabel(tag, text);

							// Spinner also reports its initial selection after layout, so the
							// value of the shown option is saved without a touch.
							saveStringAsAnswer(value, tag);

						}

						public void onNothingSelected(AdapterView<?> parent) {
							// Do nothing.
						}
					});

					parent.addView(view);

					// Vorauswahl treffen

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
	 * Changes the widget object inside DataManager.jarrMoreOptions in place, so serialising the
	 * whole array captures the change; an unknown name changes and stores nothing.
	 */
	public void saveStringAsAnswer(String answer, String xmlname) {

		Log.d(TAG, "saveStringAsAnswer");
		Log.d(TAG, "Answer:" + answer + "  tag:" + xmlname);

		JSONObject jo;

		jo = getJSONObjectWithName(xmlname);

		if (jo != null) { // Nicht leer

			try {
				
				// A null answer removes the key in org.json, which is how printSelectedOptions
				// clears a "multiple" answer.
				jo.put("answer", answer);

				/**
				 * Persistente Sicherung
				 */

				// Globale Instanz holen
				TaxiApplication myApplication = TaxiApplication
						.getInstance(this);

				// Editoren auf Sharedpreferences initialisieren
				SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
						
				SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

				// JSON zu String machen-

				String json = DataManager.jarrMoreOptions.toString();

				Log.d(TAG, "jo to String: " + json);

				// in Sharedpreferences speichern
				prefsEditor.putString("dynoptions", json);
				// commit writes synchronously, and the whole array is rewritten on every single
				// change.
				prefsEditor.commit();

				Log.d(TAG, "Changes commited");
			} catch (JSONException e) {
				Log.d(TAG, "saveStringAsAnswer JSON exception");
				e.printStackTrace();
			}
		}

	}

	/**
	 * Linear scan returning the first widget with this "name", or null for a null name or no
	 * match; malformed entries are skipped.
	 */
	public JSONObject getJSONObjectWithName(String name) {
		if (name != null) {
			/**
			 * Objekt mit xmlname finden
			 */
			// Globale JSON Array für die optionen

			JSONArray formdata = DataManager.jarrMoreOptions;

			// Alle einträge in Formdaten durchlaufen

			for (int i = 0; i < formdata.length(); i++) {
				try {

					JSONArray header = formdata.getJSONArray(i);
					String typname = (String) header.get(0);
					JSONObject widget = (JSONObject) header.get(1);

					String xmlname = widget.getString("name");

					if (name.equals(xmlname)) {
						// Objekt gefunden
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
	 * Maps a displayed option label to its stored value using the first matching option; null when
	 * the widget, the options array or a match is missing.
	 */
	public String getValueWithLabel(String xmlname, String label) {

		JSONObject o = getJSONObjectWithName(xmlname);

		if (o != null) {

			try {
				JSONArray options = o.getJSONArray("options");

				for (int i = 0; i < options.length(); i++) {

					JSONObject itemlist;

					itemlist = options.getJSONObject(i);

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
	 * Inverse of getValueWithLabel: first option with this value gives its label, otherwise null.
	 */
	public String getLabelWithValue(String xmlname, String value) {

		JSONObject o = getJSONObjectWithName(xmlname);

		if (o != null) {

			try {
				JSONArray options = o.getJSONArray("options");

				for (int i = 0; i < options.length(); i++) {

					JSONObject itemlist;

					itemlist = options.getJSONObject(i);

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
	 * First registered result TextView whose tag equals the name, or null when none matches.
	 */
	public TextView getResultTextViewWithTag(String tag) {

		for (int i = 0; i < allresulttexts.size(); i++) {

			TextView t = allresulttexts.get(i);
			String testtag = (String) t.getTag();

			if (testtag.equals(tag)) {
				return t;
			}

		}

		return null;
	}

	@Override
	public void onClick(View v) {
		// The back button closes the activity; answers are already saved by the listeners.
		if (v.getId() == R.id.optionsBackButton) {
			finish();
		}
	}

}
