/*
 * Builds a form screen at runtime from the shared JSON array DataManager.jarrMoreOptions, where
 * each entry is a two-element array holding a type name ("text", "date", "checkbox", "multiple" or
 * "select") and a widget object with "name", "label", an optional "answer" and, for lists,
 * "options" of label/value pairs. onCreate inflates one row per entry, fills it from the stored
 * answer and attaches a listener that writes changes back through saveStringAsAnswer. That method
 * edits the widget object inside the shared array and then stores the whole array as JSON in the
 * app's shared preferences. Multiple-choice rows open an AlertDialog whose state lives in the
 * activity's protected fields: the row's button handler fills them before showDialog, and
 * printSelectedOptions reads them when OK is pressed. Widgets are found by their "name", which
 * each row also carries as its view tag.
 */
package com.elledor.tb3.activities;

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

import com.elledor.tb3.DataManager;
import com.elledor.tb3.R;
import com.elledor.tb3.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose own click handler serves only the back button; every generated row gets its own
 * anonymous listener instead.
 */
public class MoreOptionsActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "Taxi-eng";

	/**
	 * Title for the next multiple-choice dialog, copied from the widget's label just before
	 * showDialog.
	 */
	protected String _dialogname;
	/**
	 * Option labels of the open multiple-choice dialog, index-aligned with _values and
	 * _selections.
	 */
	protected CharSequence[] _options;
	/**
	 * Checked flags passed to setMultiChoiceItems; the dialog writes the user's toggles into this
	 * same array, which is how printSelectedOptions learns what is checked.
	 */
	protected boolean[] _selections;
	/**
	 * Stored values of the widget whose dialog is being opened, split at commas; null when that
	 * widget has no answer.
	 */
	protected String[] _answers;
	/**
	 * Option values matching _options by index; these, not the labels, are what gets saved.
	 */
	protected CharSequence[] _values;
	/**
	 * Widget name the open dialog belongs to, used both to save the result and to find its result
	 * TextView.
	 */
	String _xmlname;

	// Alle Textviews-Objekte die auf dem Dialog angezeigt werden müssen,
	// hinzufügen, z.B. von Listenauswahl
	ArrayList<TextView> allResultTexts = new ArrayList<TextView>();

	/**
	 * Static counter shared by all instances; each dialog request uses a fresh id, so
	 * Activity.showDialog never reuses a cached dialog built from an earlier widget's options.
	 */
	static int dialogid = 0;

	/**
	 * Called by showDialog for each new id and reads the dialog fields at that moment, so they
	 * must already be filled for the widget that was clicked.
	 */
	protected Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(MoreOptionsActivity.this).setTitle(_dialogname)
				.setMultiChoiceItems(_options, _selections, new DialogSelectionClickHandler())
				.setPositiveButton("OK", new DialogButtonClickHandler()).create();
	}

	/**
	 * Joins the checked entries into comma lists: values for storage, labels for display. With
	 * values "a","b" and labels "A","B" both checked, "a,b" is saved and "A,B" is shown. If
	 * nothing is checked, the stored answer is removed and the result text is cleared.
	 */
	protected void printSelectedOptions() {
		String result = new String("");
		String showtext = new String("");
		int zaehler = 0;
		// Erzeuge String mit Values, fügt diesen als Antwort bei Jo ein, erzeugt den Text, navigiert zum Result-Textview, setzt diesen Text darin ein
		for (int i = 0; i < _options.length; i++) {
			Log.d(TAG, _options[i] + " selected: " + _selections[i]);

			// Wenn die Option ausgewählt ist, an die Commastring anhängen
			if (_selections[i] == true) {

				String valuename = new String(_values[i].toString());
				String labelname = new String(_options[i].toString());
				if (zaehler == 0) {
					// The first checked item starts both lists without a leading comma; zaehler
					// only marks that something has been written and stops counting at one.
					result += valuename;
					showtext += labelname;
					zaehler++;
				} else {
					result += "," + valuename;
					showtext += "," + labelname;
				}

				// Default Output
				Log.d(TAG, "Value: " + result);

				// Speichert nach jeder ausgewählten Option
				saveStringAsAnswer(result, _xmlname);
				
			}
		}
		if (zaehler == 0) {
			saveStringAsAnswer(null, _xmlname);
		}
		// The result TextView is looked up by widget name among the rows registered in onCreate;
		// the display uses labels while the stored answer uses values.
		TextView tv = getResultTextViewWithTag(_xmlname);
		tv.setText(showtext);

	}

	/**
	 * Only logs toggles; the checked state itself is kept in _selections by the dialog.
	 */
	public class DialogSelectionClickHandler implements
			DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int clicked,
				boolean selected) {
			Log.d(TAG, _options[clicked] + " selected: " + selected);
		}
	}

	public class DialogButtonClickHandler implements
			DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked) {
			// Only the positive button is wired, so an answer is written only when OK is pressed;
			// dismissing the dialog any other way leaves the stored answer unchanged.
			switch (clicked) {
			case DialogInterface.BUTTON_POSITIVE:
				printSelectedOptions();
				break;
			}
		}
	}

	/**
	 * Returns true only for non-empty text in the form day.month.year that is not earlier than the
	 * current moment; each rejection shows a toast, except a parse failure, which is only logged.
	 */
	public boolean checkDateString(String eingabe) {
		boolean wahr = false;
		String eingabefrei = eingabe;

		if (!eingabefrei.equals("")) {
			Log.d(TAG, "String is not empty");
			SimpleDateFormat inputFormatter1 = new SimpleDateFormat("dd.MM.yyyy");

			Date dt = new Date();
			Date dt1 = null;
			try {
				dt1 = inputFormatter1.parse(eingabefrei);
				if (dt1 != null) {
					Log.d(TAG, "String is of date format");
					dt = new Date();
					// The parsed date is the start of that day, so today's date is already before
					// the current time and is rejected as past; only tomorrow or later passes.
					if (dt1.before(dt)) {
						Toast.makeText(MoreOptionsActivity.this,
								R.string.TOAST_DateInPast, Toast.LENGTH_SHORT)
								.show();
					} else {
						Log.d(TAG, "Date is not before now");
						wahr = true;
					}
				} else {
					Toast.makeText(MoreOptionsActivity.this,
							R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT)
							.show();
				}

			} catch (ParseException e) {
				// Unparseable text leaves wahr false without showing a toast.
				e.printStackTrace();
				Log.d(TAG, "checkDateString ParseException");
			}
		}

		else {
			Toast.makeText(MoreOptionsActivity.this,
					R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
		}

		return wahr;
	}

	/**
	 * Reads DataManager.jarrMoreOptions, which must already be filled before this activity starts,
	 * and appends one inflated row per entry to the options layout in array order.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.options2);

		setTheme(android.R.style.Theme_Black);

		Button backBT = (Button) findViewById(R.id.optionsBackButton);
		backBT.setText(R.string.Button_Back);
		backBT.setOnClickListener(this);

		Log.d(TAG, "MoreOptionsActivity onCreate");

		LinearLayout tl = (LinearLayout) findViewById(R.id.optionslayout);

		JSONArray formdata;

		// Kasten size
		int tlwidth = tl.getWidth();

		// Daten
		formdata = DataManager.jarrMoreOptions;

		// Dinamically create the visible items
		for (int i = 0; i < formdata.length(); i++) {

			JSONArray header;
			try {
				// A malformed entry throws here or inside its branch and is skipped by the catch
				// at the end of the loop; any row already added for it stays on screen.
				header = formdata.getJSONArray(i);
				// Entry layout: index 0 holds the type name, index 1 the widget object.
				String typname = (String) header.get(0);
				JSONObject widget;
				widget = (JSONObject) header.get(1);

				// Textfeld
				if (typname.equals("text")) {
					Log.d(TAG, "Textfeld");

					String label = widget.getString("label");
					String xmlname = widget.getString("name");

					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					// View erzeugen
					ViewGroup parent = tl;
					// Text row: the input is saved only when the keyboard's Done action fires, not
					// on every keystroke.
					View view = LayoutInflater.from(getBaseContext()).inflate(
							R.layout.dynamictext, null);
					view.setMinimumWidth(tlwidth);

					// Objekte anpassen, Text, Listener

					TextView tv = (TextView) view.findViewById(R.id.textView1);

					// Eingabeobjekt
					EditText et = (EditText) view
							.findViewById(R.id.editText1);
					// The tag carries the widget name into the listener so it knows which answer
					// to update.
					et.setTag(xmlname);

					et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v,
								int actionId, KeyEvent event) {
							boolean handled = false;

							if (actionId == EditorInfo.IME_ACTION_DONE) {
								Log.d(TAG, "Eingabe beendet.");
								EditText e = (EditText) v;
								String s = (String) e.getTag();
								// Speichere Eingabe beim Drücken von
								// "Erledigt"
								saveStringAsAnswer(v.getText().toString(), s);
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(e.getWindowToken(),
										0);
								// Returning true consumes the Done action.
								handled = true;
							}
							return handled;
						}
					});

					// Tastatur zuklappen
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);

					tv.setText(label);

					// Hinzufügen
					parent.addView(view);

					// Anwort
					String answer = widget.getString("answer");
					// The answer is read after the row is added, so a widget without "answer"
					// throws into the outer catch but still keeps its empty row.
					if (answer != null) {
						Log.d(TAG, "Answer: " + answer);
						et.setText(answer);

					}
				}

				// Date
				else if (typname.equals("date")) {
					Log.d(TAG, "Date");

					String label = widget.getString("label");
					String xmlname = widget.getString("name");

					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					// View erzeugen
					ViewGroup parent = tl;
					View view = LayoutInflater.from(getBaseContext()).inflate(
							R.layout.dynamicdate, null);

					// Objekte anpassen, Text, Listener

					TextView tv = (TextView) view
							.findViewById(R.id.dynDateText);

					// Eingabeobjekt
					EditText et = (EditText) view
							.findViewById(R.id.dynDateEdit);
					et.setTag(xmlname);

					et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v,
								int actionId, KeyEvent event) {
							boolean handled = false;

							// Date rows react to either the Done or the Go action, unlike text
							// rows, which react only to Done.
							if (actionId == EditorInfo.IME_ACTION_DONE
									|| actionId == EditorInfo.IME_ACTION_GO) {
								Log.d(TAG, "Eingabe beendet.");
								EditText e = (EditText) v;
								String s = (String) e.getTag();
								// Speichere Eingabe beim Drücken von
								// "Erledigt"
								String eingabe = v.getText().toString();
								// Invalid or past dates are not saved; the previous answer stays
								// in the JSON while the field keeps showing the rejected text.
								if (checkDateString(eingabe)) {
									saveStringAsAnswer(eingabe, s);
								}
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(e.getWindowToken(),
										0);
								// Consumed even when the date is rejected, so the keyboard is
								// hidden either way.
								handled = true;
							}
							return handled;
						}
					});

					// Tastatur zuklappen
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);

					tv.setText(label);

					// Hinzufügen
					parent.addView(view);

					// Anwort
					String answer = widget.getString("answer");
					if (answer != null) {
						Log.d(TAG, "Answer: " + answer);
						et.setText(answer);

					}
				}

				// Switch
				else if (typname.equals("checkbox")) {
					Log.d(TAG, "Checkbox");

					String label = widget.getString("label");
					String xmlname = widget.getString("name");

					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					// View erzeugen
					ViewGroup parent = tl;
					View view = LayoutInflater.from(getBaseContext()).inflate(
							R.layout.dynamicswitch, null);

					// Objekte anpassen, Text, Listener

					TextView tv = (TextView) view
							.findViewById(R.id.dynSwitchText);

					tv.setText(label);

					// Toggle Objekt

					ToggleButton togglebutton = (ToggleButton) view
							.findViewById(R.id.dynSwitchToggle);
					// The tag is read back by the change listener to find the widget.
					togglebutton.setTag(xmlname);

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

									// Speichere Eingabe
									String answer = "0";
									String s = (String) buttonView.getTag();
									if (isChecked) {
										answer = "1";
									}
									// Stored as the strings "1" and "0"; restoring below treats
									// anything other than "1" as off.
									saveStringAsAnswer(answer, s);
								}

							});

					// Hinzufügen
					parent.addView(view);

					// Anwort
					try {

						// Has its own try block, so a checkbox without an answer stays unchecked
						// instead of aborting the rest of the entry.
						String answer = widget.getString("answer");
						if (answer != null) {
							Log.d(TAG, "Answer: " + answer);

							if (answer.equals("1")) {
								// The listener is already attached, so restoring a checked state
								// fires it and writes "1" to preferences again; setting false on a
								// toggle that is already unchecked fires nothing.
								togglebutton.setChecked(true);
							} else

							{
								togglebutton.setChecked(false);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.d(TAG, "No answer found for checkbox");

					}

				}

				// Multi
				else if (typname.equals("multiple")) {
					Log.d(TAG, "Multi");

					String label = widget.getString("label");
					String xmlname = widget.getString("name");

					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					// View erzeugen
					ViewGroup parent = tl;
					View view = LayoutInflater.from(getBaseContext()).inflate(
							R.layout.dynamicmulti, null);

					// Objekte anpassen, Text, Listener

					TextView tv = (TextView) view.findViewById(R.id.dynMultiText);
					tv.setText(label);

					// Das Textfeld, das z.B. die Auswahl vom Dialog anzeigen wird
					TextView tvResult = (TextView) view
							.findViewById(R.id.dynMultiAuswahl);
					// Registered in allResultTexts under the widget name so printSelectedOptions
					// can update this text after the dialog closes.
					tvResult.setTag(xmlname);
					allResultTexts.add(tvResult);

					// Anwort
					try {
						// Teil die Antwort in ein String array auf
						String answer = widget.getString("answer");

						// Stored values are comma-separated and shown by their labels: "a,b" with
						// options a→A and b→B displays "A,B". A missing answer throws and leaves
						// the text empty.
						String[] chosen = answer.split(",");
						String showtext = new String("");
						int zaehler = 0;
						for (int h = 0; h < chosen.length; h++) {
							String answername = new String(chosen[h]
									.toString());

							// Finde Label
							String answerlabel = getLabelWithValue(xmlname,
									answername);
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

					// Mache den Button
					Button button = (Button) view
							.findViewById(R.id.dynMultiButton);
					button.setTag(xmlname);
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Log.d(TAG, "ClickOnOpenDialogButton");

							Button b = (Button) v;
							String tag = (String) b.getTag();

							// The widget object is fetched again on each click, so the dialog
							// reflects answers saved since the screen was built.
							JSONObject jo = getJSONObjectWithName(tag);

							try {
								String label = jo.getString("label");
								_dialogname = new String(label);

								// Enthält alle Optionen
								JSONArray options = jo.getJSONArray("options");

								Log.d(TAG, "trying to find answers");
								// Reset so a previous widget's answers cannot tick options of this
								// one.
								_answers = null;

								// Mehrere mögliche Antworten werden Komma
								// getrennt
								try {
									String answer = jo.getString("answer");

									if (answer != null) {
										_answers = answer.split(",");
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Log.d(TAG,
											"No answer found for multiple");

								}

								Log.d(TAG, "Going on");

								// Initialisiere die Arrays
								int numberOfOptions = options.length();
								// Rebuilt on each click with this widget's option count, keeping
								// the three arrays index-aligned.
								_options = new CharSequence[numberOfOptions];
								_selections = new boolean[numberOfOptions];
								_values = new CharSequence[numberOfOptions];

								for (int j = 0; j < options.length(); j++) {
									JSONObject item;
									item = options.getJSONObject(j);

									if (item != null) {
										String itemlabel = item
												.getString("label");
										String value = item
												.getString("value");

										// Default Output
										Log.d(TAG, itemlabel);
										_options[j] = itemlabel;
										_values[j] = value;
										// Each option sets it to the clicked button's tag, so the
										// dialog's result is saved to this widget.
										_xmlname = tag;
									}
								}

								// Jetzt mit den Antworten vergleichen, um
								// anzukreuzen
								if (_answers != null) {

									// Every option whose value equals any stored value is ticked;
									// stored values with no matching option are ignored.
									for (int l = 0; l < _values.length; l++) {
										// Das Element der allgemeinen Liste
										String val = (String) _values[l];
										Log.d(TAG, val);
										// EIne der möglichen Antworten
										for (int m = 0; m < _answers.length; m++) {
											String ans = _answers[m];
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

								// Incremented before showing so the id is always new; see
								// dialogid.
								dialogid++;
								showDialog(dialogid);

							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					});

					Log.d(TAG, "Tag: " + xmlname);

					// Hinzufügen
					parent.addView(view);

				}

				// select
				else if (typname.equals("select")) {
					Log.d(TAG, "Select");

					String label = widget.getString("label");
					String xmlname = widget.getString("name");

					String answer = null;
					try {
						// A select without an answer keeps answer null and starts on the first
						// option.
						answer = widget.getString("answer");
					} catch (JSONException e2) {
						e2.printStackTrace();
					}

					JSONArray options = widget.getJSONArray("options");

					Log.d(TAG, label);
					Log.d(TAG, xmlname);

					// View erzeugen
					ViewGroup parent = tl;
					View view = LayoutInflater.from(getBaseContext()).inflate(
							R.layout.dynamicselect, null);

					// Objekte anpassen, z.B. Text, Listener

					TextView tv = (TextView) view.findViewById(R.id.dynSelText);
					tv.setText(label);

					Spinner sp = (Spinner) view.findViewById(R.id.dynSelSpinner);
					sp.setTag(xmlname);

					Log.d(TAG, "Tag: " + xmlname);
					// Fülle das Spinner-Objekt
					// Werte aus JSONObjects
					ArrayList<String> optionen = new ArrayList<String>();

					// The spinner shows labels only, and values are resolved back by label in the
					// listener, so two options with the same label both save the first one's
					// value.
					for (int j = 0; j < options.length(); j++) {
						JSONObject item;
						item = options.getJSONObject(j);
						if (item != null) {
							String itemlabel = item.getString("label");

							// Default Output
							Log.d(TAG, itemlabel);
							optionen.add(itemlabel);

						}
					}

					Log.d(TAG, "Anzahl Optionen: " + optionen.size());

					// Adpater und Zuordnen
					ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this,
							android.R.layout.simple_spinner_item, optionen);
					arrayAdater
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp.setAdapter(arrayAdater);

					sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id) {
							// Speichere Eingabe
							String text = parent.getSelectedItem().toString();

							Spinner s = (Spinner) parent;

							String tag = (String) s.getTag();

							// Android spinners report a selection once after layout without user
							// input, so this also saves whichever option is shown when the screen
							// opens.
							String value = getValueWithLabel(tag, text);

							saveStringAsAnswer(value, tag);

						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}

					});

					// Hinzufügen
					parent.addView(view);

					// Gespeicherte Antwort im Spinner auswählen
					for (int j = 0; j < options.length(); j++) {
						JSONObject item;
						item = options.getJSONObject(j);
						if (item != null) {
							String itemlabel = item.getString("label");
							String itemvalue = item.getString("value");

							if (answer != null) {
								if (answer.equals(itemvalue)) {
									// If several options share the stored value, the last of them
									// ends up selected.
									sp.setSelection(j, true);
								}
							}
						}
					}

				}
			} catch (JSONException e) {
				// JSON errors skip the rest of this entry only; later entries are still built.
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

	// Antwort abspeichern functions
	public void saveStringAsAnswer(String answer, String xmlname) {
		// Updates the widget object inside the shared array in place, then serializes the entire
		// array into the preference key "dynoptions", so every save rewrites all answers. An
		// unknown name saves nothing; a null answer removes the "answer" key, since JSONObject.put
		// drops a key when given null.
		Log.d(TAG, "saveStringAsAnswer");
		Log.d(TAG, "Answer:" + answer + "  tag:" + xmlname);

		// Hole das JSON Objekt
		JSONObject jo = getJSONObjectWithName(xmlname);
		if (jo != null) {
			try {
				jo.put("answer", answer);
				// Speicher im Preferences
				TaxiApplication myApplication = TaxiApplication
						.getInstance(this);
				SharedPreferences appSharedPrefs = myApplication
						.getSharedPreferences();

				SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

				String json = DataManager.jarrMoreOptions.toString();
				Log.d(TAG, "jo to String: " + json);

				// Set Prefs
				prefsEditor.putString("dynoptions", json);
				// commit writes synchronously on the calling thread, which for these listeners is
				// the UI thread.
				prefsEditor.commit();

				Log.d(TAG, "Changes commited");

			} catch (JSONException e) {
				Log.d(TAG, "saveStringAsAnswer JSON exception");
				e.printStackTrace();
			}

		}
	}

	public JSONObject getJSONObjectWithName(String name) {
		// Linear search that returns the first widget whose "name" equals the given one, or null
		// for a null name or no match. Entries that fail to parse are skipped.
		if (name != null) {
			// Hole die Informationen
			JSONArray formdata = DataManager.jarrMoreOptions;

			// Durchsuche nach JSONArray mit Namen $name
			for (int i = 0; i < formdata.length(); i++) {

				JSONArray header;
				try {
					header = formdata.getJSONArray(i);
					String s = (String) header.get(0);
					JSONObject widget;
					widget = (JSONObject) header.get(1);
					String xmlname = widget.getString("name");
					// Wenn gefunden, zurückgeben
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

	// Find the value and get it
	public String getValueWithLabel(String xmlname, String label) {
		// Inverse of getLabelWithValue: the first option with exactly this label supplies its
		// value; the result is null when the widget, its options or the label are missing.
		JSONObject o = getJSONObjectWithName(xmlname);
		if (o != null) {
			try {
				JSONArray options = o.getJSONArray("options");
				// Optionen des Select Elements
				for (int i = 0; i < options.length(); i++) {
					JSONObject itemlist = options.getJSONObject(i);
					String l = itemlist.getString("label");
					// Finde mögliches Label (für Spinner)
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

	// Find the label and get it
	public String getLabelWithValue(String xmlname, String value) {
		// The first option whose value equals the given one supplies the label; null otherwise,
		// including when the widget has no "options" array.
		JSONObject o = getJSONObjectWithName(xmlname);
		if (o != null) {
			try {
				JSONArray options = o.getJSONArray("options");
				// Optionen des Select Elements
				for (int i = 0; i < options.length(); i++) {
					JSONObject itemlist = options.getJSONObject(i);
					String v = itemlist.getString("value");
					// Finde passenden Wert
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

	// Finde das Ergebnis-Textview mit dem Tag
	public TextView getResultTextViewWithTag(String tag) {

		// Only rows of type "multiple" are registered here, so the names of all other widgets
		// return null.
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
		// Finishing only closes the screen; answers were already saved as each control changed.
		if (v.getId() == R.id.optionsBackButton) {

			this.finish();

		}
	}

}
