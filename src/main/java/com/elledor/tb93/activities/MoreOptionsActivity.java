package com.elledor.tb93.activities;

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

import com.elledor.tb93.DataManager;
import com.elledor.tb93.R;
import com.elledor.tb93.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Die Klasse parst die vom Backend bereitgestellte JSON-Schnittstelle für
 * Zusatzoptionen um eine passende Oberfläche zum Eingeben der Optionen
 * zu erstellen.
 */

public class MoreOptionsActivity extends Activity implements OnClickListener{
	private static final String TAG = "Taxi-eng";
	
	/**
	 * Name of the multiple field whose dialog is currently shown.
	 */
	String _xmlname; 
	
	//Attribute um MultiChoicer zu implementieren
	protected CharSequence[] _options; //Optionen, die in der sichtbaren Liste aufgeführt werden
	/**
	 * Parallel to _options: the same index holds the label in _options and the stored value here.
	 */
	protected CharSequence[] _values; //Values weil das Label nicht mit value übereinstimmen muss
	protected boolean[] _selections; //Liste, welche die Antworten als selektiert markiert, um sie beim öffnen des Dialogs zu selektieren
	protected String[] _answers; //Speichert die der Liste der bereits gespeicherten Optionen
	protected String _dialogname; // angezeigter Dialogname
	
	/**
	 * Counts up with every dialog opened, so no id is reused.
	 */
	static int dialogid = 0;
	
	ArrayList<TextView> allResultTexts = new ArrayList<TextView>(); //Member, um immer Zugriff auf die TextViews zu haben, um die Ergebnistexte anzuzeigen
	
	// Baut Dialog zur Eingabe der "more options" auf. 
	@Override
	protected Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this)
		.setTitle(_dialogname)
		.setMultiChoiceItems(_options, _selections, new DialogSelectionClickHandler())
		.setPositiveButton("OK", new DialogButtonClickHandler())
		.create();		
	}
	/**
	 * Behandelt Eintragen von den angeklickten Optionen bei multiple choice Feldern auf dem Dialog
	 *
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener{
		/**
		 * Only logs. The checked state is already kept in _selections by the dialog itself.
		 */
		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
			Log.d(TAG, _options[clicked] + " selected: " + selected);
		}
	}
	/**
	 * Behandelt Eintragen der Auswahl in Speicherung und anzeige nach klicken auf Button auf dem Dialog
	 * Ruft Methode zum Speichern der Auswahl auf.
	 *
	 */
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
			case DialogInterface.BUTTON_POSITIVE:
				printSelectedOptions();
				break;
			}
		}
	}
	/**
	 * Speichert die vom Nutzer ausgewählte Antwort.
	 */
	protected void printSelectedOptions() {
		String result = new String("");
		String showtext = new String("");
		// zaehler only marks whether the first element has been written, so no comma goes in front
		// of it.
		int zaehler = 0;
		for (int i = 0; i < _options.length; i++){
			Log.d(TAG, _options[i] + " selected: " + _selections[i]);
			if (_selections[i] == true) {
				String valuename = new String(_values[i].toString());
				String labelname = new String(_options[i].toString());
				if (zaehler == 0) {
					result += valuename;
					showtext += labelname;
					zaehler++;
				}else {
					result += ("," + valuename);
					showtext += ("," + labelname);
				}
				Log.d(TAG, "Value: " + result);
				// The full list is saved once after the loop, for
				// example values "a" and "c" selected give "a,c", while showtext joins their
				// labels the same way. With nothing selected the stored answer is removed.
				
			}
		}
		if (zaehler == 0) {
			saveStringAsAnswer(null,_xmlname);
		} else {
			saveStringAsAnswer(result,_xmlname);
		}
		// _xmlname names the multiple field whose dialog was opened last. It selects both the JSON
		// entry to save and the result TextView to update.
		TextView tv = getResultTextViewWithTag(_xmlname);
		tv.setText(showtext);
		
	}
	/**
	 * Überprüft das vom Nutzer eingegebene Datum. Ist das Datum leer, oder nicht korrekt geparsed worden, wird ein Toast angezeigt.
	 * @param eingabe - eingegebenes Datum
	 * @return - false, wenn Eingabe nicht korrekt war, ansonsten true
	 */
	public boolean checkDateString(String eingabe) {
		// An empty input shows the same toast as an invalid date.
		if (!eingabe.equals("")) {
			Log.d(TAG,"String is not empty");
			// Expects day.month.year, e.g. "24.12.2030". Parsing is lenient by default, so an
			// out-of-range day or month rolls over instead of failing.
			SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");
			try {
				Date date = inputFormatter.parse(eingabe);
				if (date != null) {
					Log.d(TAG,"String is of date format");
					Date now = inputFormatter.parse(inputFormatter.format(new Date()));
					// The parsed date is midnight of that day and is compared with midnight of
					// today.
					if (! date.before(now)) {
						Log.d(TAG,"Date is not before now");
						return true;
					}else {
						Toast.makeText(this, R.string.TOAST_DateInPast, Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
				}
			} catch (ParseException e) {
				// A parse failure only logs. No toast is shown, and the method returns false.
				e.printStackTrace();
				Log.d(TAG,"checkDateString ParseException");
			}			
		}else {
			Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
		}
		return false;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Verschiedene Settings der Activity und des Themes.
        setContentView(R.layout.options2);
        setTheme(android.R.style.Theme_Black);
        Button backBT = (Button)findViewById(R.id.optionsBackButton);
        backBT.setText(R.string.Button_Back);
        backBT.setOnClickListener(this);

        Log.d(TAG, "MoreOptionsActivity onCreate");
        //holt das LinearLayout
        LinearLayout tl = (LinearLayout) findViewById(R.id.optionslayout);
        int tlwidth = tl.getWidth();
        
        JSONArray formdata = DataManager.jarrMoreOptions;
        
        // Parst das JSONArray und baut dynamisch die Sections auf.
        for (int i=0;i < formdata.length();i++) {
			try {
				JSONArray header = formdata.getJSONArray(i);

				// Each entry is a two-element array: a type name and a widget object with "label",
				// "name" and, where present, "answer" and "options". Unknown types are skipped.
				String typname = (String)header.get(0);
				JSONObject widget = (JSONObject) header.get(1);
				if (typname.equals("text")) {
					Log.d(TAG,"Textfeld");
					final String label = widget.getString("label");
					final String xmlname = widget.getString("name");
					Log.d(TAG, label);
					Log.d(TAG,xmlname);
					
					LayoutInflater inflater = LayoutInflater.from(getBaseContext());
					View tmView = inflater.inflate(R.layout.dynamictext, null);
					tmView.setMinimumWidth(tlwidth);
					
					TextView tv = (TextView)tmView.findViewById(R.id.textView1);
					final EditText et = (EditText)tmView.findViewById(R.id.editText1);
					
					// Every input carries its field name as its tag. The listeners read the tag
					// back to know which JSON entry to save into.
					et.setTag(xmlname);
					et.setOnEditorActionListener(new OnEditorActionListener() {
						public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
							boolean handled = false;
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								Log.d(TAG,"Eingabe beendet.");
								//Ergebnis abspeichern						
								EditText e = (EditText) v;
								String s = (String)e.getTag();
								saveStringAsAnswer(v.getText().toString(),s);
								
								//Tastatur ausblenden
								InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(e.getWindowToken(),0);
								handled = true;
							}
							return handled;
						}
					});					
					//Tastatur nicht beim Start direkt ausklappen
					InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					// Hides any keyboard so it does not open by itself when the screen appears.
					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);					
										
					tv.setText(label);				
					tl.addView(tmView);
					
					// getString throws when the key is missing. Since the view was already added,
					// a missing answer only leaves the field empty.
					String answer = widget.getString("answer");
					if (answer != null) {
						Log.d(TAG,"Answer: " + answer);
						et.setText(answer);
					}					
					
				}else if (typname.equals("date")) {
					Log.d(TAG,"Date");
					final String label = widget.getString("label");
					final String xmlname = widget.getString("name");
					Log.d(TAG, label);
					Log.d(TAG,xmlname);
					
					LayoutInflater inflater = LayoutInflater.from(getBaseContext());
					View tmView = inflater.inflate(R.layout.dynamicdate, null);
					
					TextView tv = (TextView)tmView.findViewById(R.id.dynDateText);
					final EditText et = (EditText)tmView.findViewById(R.id.dynDateEdit);
					
					et.setTag(xmlname);
					et.setOnEditorActionListener(new OnEditorActionListener() {
						public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
							boolean handled = false;
							
							// The date field accepts both Done and Go, while the text field saves
							// only on Done.
							if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
								Log.d(TAG,"Eingabe beendet.");
								//Ergebnis abspeichern, wenn das Datum gültig ist
								EditText e = (EditText) v;
								String s = (String)e.getTag();
								String eingabe = v.getText().toString();
								// The date is saved only when it passes the check. Otherwise the
								// previous answer stays in the JSON.
								if (checkDateString(eingabe)) {
									saveStringAsAnswer(eingabe,s);
								}
								
								//Tastatur ausblenden
								InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(e.getWindowToken(),0);
								handled = true;
							}
							return handled;
						}
					});					
					//Tastatur nicht beim Start direkt ausklappen
					InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);					
										
					tv.setText(label);				
					tl.addView(tmView);
					
					String answer = widget.getString("answer");
					if (answer != null) {
						Log.d(TAG,"Answer: " + answer);
						et.setText(answer);
					}		
				}else if (typname.equals("checkbox")) {
					Log.d(TAG,"Checkbox");
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					Log.d(TAG, label);
					Log.d(TAG,xmlname);
					
					LayoutInflater inflater = LayoutInflater.from(getBaseContext());
					View tmView = inflater.inflate(R.layout.dynamicswitch, null);
					
					TextView tv = (TextView) tmView.findViewById(R.id.dynSwitchText);
					
					tv.setText(label);	
					
					//Abfrage der Zustandsnamen
					String on, off;
					on = getResources().getString(R.string.Switch_On);
					off = getResources().getString(R.string.Switch_Off);
					ToggleButton togglebutton = (ToggleButton) tmView.findViewById(R.id.dynSwitchToggle);
					
					togglebutton.setTag(xmlname);
					//Label des aktiven und nicht aktiven Zustands ändern.
					togglebutton.setTextOff(off);
					togglebutton.setTextOn(on);
					
					//Event Handler für Veränderungen an Checkboxen
					togglebutton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							String tag = (String) buttonView.getTag();
							// Checkboxes are stored as "1" for on and "0" for off. When restoring,
							// any answer other than "1" reads as off.
							String flag = "0";
							if (isChecked) {
								flag = "1";
							}
							saveStringAsAnswer(flag,tag);
						}
					});
					
					tl.addView(tmView);
					
					//Werte aus gespeicherten Ergebnissen übernehmen
					try {
						String answer = widget.getString("answer");
						if (answer != null) {
							Log.d(TAG,"Answer: " + answer);
							if (answer.equals("1")){
								// setChecked fires the listener above whenever the state changes,
								// which saves the same "1" or "0" back and rewrites the
								// preferences.
								togglebutton.setChecked(true);
							}else {
								togglebutton.setChecked(false);
							}							
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						Log.d(TAG,"No answer found for checkbox");
					}
				}else if (typname.equals("multiple")) {
					Log.d(TAG,"Multi");
					String  label = widget.getString("label");
					final String xmlname = widget.getString("name");
					Log.d(TAG, label);
					Log.d(TAG,xmlname);
					
					LayoutInflater inflater = LayoutInflater.from(getBaseContext());
					View tmView = inflater.inflate(R.layout.dynamicmulti, null);
					
					TextView tv = (TextView) tmView.findViewById(R.id.dynMultiText);
					
					tv.setText(label);
					
					//Ergebnis-TextView merken, um die Auswahl später anzeigen zu können
					TextView tvResult = (TextView) tmView.findViewById(R.id.dynMultiAuswahl);
					tvResult.setTag(xmlname);
					allResultTexts.add(tvResult);
					//Wenn schon eine Answer vorhanden ist, übernehme sie
					try {
						String answer = widget.getString("answer");
						// Stored answers are comma-joined values, so a value must not contain a
						// comma. For example "2,5" is shown as the labels of values 2 and 5,
						// joined with a comma.
						String[] chosen = answer.split(",");
						String showtext = new String("");
						int zaehler = 0;
						for (int h = 0; h < chosen.length; h++) {
							String answername = new String(chosen[h].toString());
							String answerlabel = getLabelWithValue(xmlname, answername);
							if (zaehler == 0) {
								showtext += answerlabel;
								zaehler++;
							}else {
								showtext += ("," + answerlabel);
							}
						}						
						tvResult.setText(showtext);
					} catch (JSONException e1) {
						e1.printStackTrace();
						Log.d(TAG,"No answer found for display");
					}
					
					Button button = (Button) tmView.findViewById(R.id.dynMultiButton);
					button.setTag(xmlname);
					button.setOnClickListener(new OnClickListener() {	
						@Override
						public void onClick(View v) {
							// Button startet den Dialog mit der Multiple Choicebox und erstellt dessen Inhalt
							Log.d(TAG,"ClickOnOpenDialogButton");
							//Speichert den Tag des Buttons (entspricht dem Namen des entprechenden Multiplechoices)
							Button b = (Button)v;
							final String tag = (String)b.getTag();
							// sucht das JSONObject zum Button / zur MultipleChoiceBox
							JSONObject jo = getJSONObjectWithName(tag);
							try {
								// bestimmt Label und speichert es, um später den Namen anzuzeigen
								String label = jo.getString("label");
								_dialogname = new String(label);
								// ermittelt Liste an Optionen
								JSONArray options = jo.getJSONArray("options");
								Log.d(TAG,"trying to find answers");
								// Reset so that answers from a previously opened field cannot mark
								// options in this one.
								_answers = null;
								try {
									// trägt bereits gespeicherte Ergebnisse ein
									String answer = jo.getString("answer");
									if (answer != null) {
										_answers = answer.split(",");
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
									Log.d(TAG,"No answer found for multiple");
								}
								
			
								Log.d(TAG,"Going on");
								//ermittelt Anzahl an Optionen
								int numberOfOptions = options.length();
								// baut Strings / bools/ arrays zur bestimmung der inhalte des Dialogs auf
								_options = new CharSequence[numberOfOptions];
								_selections = new boolean[numberOfOptions];
								_values = new CharSequence[numberOfOptions];
								
								for (int j = 0; j < options.length(); j++) {	
									//Inhalt von Untermenü eines Multiple Choice Menüs wird entsprechend geladen
									
									JSONObject item = options.getJSONObject(j);
									if (item != null) {
										String itemlabel = item.getString("label");	
										String value = item.getString("value");										
										Log.d(TAG,itemlabel);
										_options[j] = itemlabel;
										_values[j] = value;
										_xmlname = tag;	
									}
								} 
								//Prüft hier, welche Werte bereits ausgewählt waren, um Haken zu setzen.
								if (_answers != null) {
									for(int l = 0; l < _values.length;l++){
										String val = (String) _values[l];
										Log.d(TAG,val);
										for (int m = 0; m < _answers.length;m++){
											String ans = _answers[m];
											Log.d(TAG,ans);
											if (ans.equals(val)){
												Log.d(TAG,ans + val + " sind gleich");
												// An option is checked when its value equals any
												// stored answer. The arrays are rebuilt on every
												// click, so the ticks always follow the saved
												// answer.
												_selections[l] = true;
											}else {
												Log.d(TAG,ans + val + " sind nicht gleich");
											}
										}
									}
								}
								// neue Dialog-ID, damit der Dialog mit dem aktuellen Inhalt neu erstellt wird
								dialogid++;
								// Activity caches a dialog per id and calls onCreateDialog only
								// once for each id, so a fresh id is needed for the dialog to be
								// rebuilt from the current _options and _selections. dialogid is
								// static, so the count carries over between instances of this
								// activity.
								showDialog(dialogid);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}					
						}
					});
					Log.d(TAG,"Tag: " + xmlname);
					
					tl.addView(tmView);
				}else if (typname.equals("select")) {
					Log.d(TAG,"Select");
					String  label = widget.getString("label");
					String  xmlname = widget.getString("name");
					String answer = null;
					try {
						answer = widget.getString("answer");
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
					JSONArray options = widget.getJSONArray("options");
					
					Log.d(TAG, label);
					Log.d(TAG,xmlname);
					
					LayoutInflater inflater = LayoutInflater.from(getBaseContext());
					View tmView = inflater.inflate(R.layout.dynamicselect, null);
					
					TextView tv = (TextView) tmView.findViewById(R.id.dynSelText);
					tv.setText(label);
					
					Spinner sp = (Spinner) tmView.findViewById(R.id.dynSelSpinner);
					sp.setTag(xmlname);
					Log.d(TAG,"Tag: " + xmlname);
					
					ArrayList<String> optionen = new ArrayList<String>();
					for (int j = 0; j < options.length(); j++) {
						JSONObject item = options.getJSONObject(j);
						if (item != null) {
							String itemlabel = item.getString("label");
							Log.d(TAG,itemlabel);
							optionen.add(itemlabel);
						}
					}
					Log.d(TAG,"Anzahl Optionen: " + optionen.size());
					
					ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,optionen);
					arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp.setAdapter(arrayAdater);
					
					// Spinner also reports its initial selection after layout, so opening the
					// screen stores the value of the option shown.
					sp.setOnItemSelectedListener(new OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
							String text = parent.getSelectedItem().toString();
							Spinner s = (Spinner)parent;
							String tag = (String)s.getTag();
							// Maps the shown label back to its value. When labels repeat, the
							// first matching option wins.
							String value  = getValueWithLabel(tag, text);
							saveStringAsAnswer(value, tag);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						} 
						
					});
					
					tl.addView(tmView);
					//Hier Option als default setzen
					for (int j = 0; j < options.length(); j++) {
						JSONObject item = options.getJSONObject(j);
						if (item != null) {
							String itemlabel = item.getString("label");
							String itemvalue = item.getString("value");
								
							if (answer != null){
								if (answer.equals(itemvalue)){
									// Preselects the option whose value equals the stored answer.
									// With no answer or no match, the spinner stays on its first
									// item.
									sp.setSelection(j, true);
								}
							}
						}
					}
					
				}
				
			} catch (JSONException e) {
				// A JSON error ends only the current entry. The loop continues with the next one.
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
	 * Speichert die Antwort im JSON-Objekt des Elements und legt
	 * die gesamten Optionen in den SharedPreferences ab.
	 * @param answer: eigentliche Antwort
	 * @param xmlname: Name des abgefragten Elements im XML
	 */

	public void saveStringAsAnswer(String answer, String xmlname) {

		Log.d(TAG,"saveStringAsAnswer");
		Log.d(TAG,"Answer:" + answer + "  tag:" + xmlname);
		
		JSONObject jo = getJSONObjectWithName(xmlname);
		if (jo != null) {
			try {
				// The object comes from inside DataManager.jarrMoreOptions, so this put changes
				// the shared array, and the whole array is then stored. If the name is unknown,
				// nothing is saved.
				jo.put("answer", answer);
				
				//Optionen samt Antworten in den SharedPreferences speichern
				TaxiApplication myApplication = TaxiApplication.getInstance(this);
				SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
				SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
				
				String json = DataManager.jarrMoreOptions.toString();
				Log.d(TAG,"jo to String: " + json);
				
				prefsEditor.putString("dynoptions", json);
				// commit writes synchronously, so the stored "dynoptions" matches the array when
				// this method returns.
				prefsEditor.commit();		
				
				Log.d(TAG,"Changes commited");
				
			} catch (JSONException e) {
				Log.d(TAG,"saveStringAsAnswer JSON exception");
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Returns the first widget whose "name" equals the given name, so names should be unique.
	 * Malformed entries are skipped, and a null name returns null.
	 */
	public JSONObject getJSONObjectWithName(String name) {
		if (name != null) {
			JSONArray formdata = DataManager.jarrMoreOptions;
	        JSONArray header;
	        String typname;
	        JSONObject widget;
			for (int i=0;i < formdata.length();i++) {
				try {

					header = formdata.getJSONArray(i);
					typname = (String)header.get(0);
					widget = (JSONObject) header.get(1);
					String xmlname = widget.getString("name");
					
					if (name.equals(xmlname)) {
						return widget;						
		
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}	
		}
		return null; // null, wenn nicht gefunden
		
	}
	/**
	 * Methode holt sich aus dem Feld xmlname den Wert value mit dem Label label.
	 * @param xmlname - xmlname des abgefragten Eintrags im JSONArray 
	 * @param label - angezeigtes Label der Option
	 * @return Wert der Option oder null, wenn nicht gefunden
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
				Log.d(TAG,"JSON exception");
			}
		
		}
		return null;
	}
	/**
	 * Reverse of getValueWithLabel: it returns the label of the first option with this value, or
	 * null.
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
				Log.d(TAG,"get LabelWithValueJSON exception");
			}			
		}
		return null;
	}
	/**
	 * Returns the first result view of a multiple field whose tag matches, or null.
	 */
	public TextView getResultTextViewWithTag(String tag) {
		for (int i = 0; i < allResultTexts.size(); i++) {
			TextView t = allResultTexts.get(i);
			String testtag = (String)t.getTag();
			if (testtag.equals(tag)) {
				return t;
			}
		}
		return null;
	}
	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener. It closes the screen, and every
		// answer has already been saved when it was entered.
		if (v.getId() == R.id.optionsBackButton){
			finish();
		}		
	}
}
