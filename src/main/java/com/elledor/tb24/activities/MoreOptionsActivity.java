/*
 * Builds a settings form at runtime from DataManager.jarrMoreOptions, a JSON array whose entries
 * are [type, widget] pairs, and writes each user change back into that same array. For each entry,
 * onCreate inflates a row for the types text, date, checkbox, multiple or select, and tags its
 * view with the widget's "name". Listeners pass that tag to saveStringAsAnswer, which finds the
 * widget with getJSONObjectWithName, sets its "answer" and stores the whole array in shared
 * preferences under "dynoptions". Multiple-choice fields open a dialog through the shared fields
 * _options, _selections, _values and _xmlname, which the open button fills before showDialog.
 * onCreateDialog reads those fields, and the OK button ends in printSelectedOptions.
 */
package com.elledor.tb24.activities;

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

import com.elledor.tb24.DataManager;
import com.elledor.tb24.R;
import com.elledor.tb24.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener, but only for the back button; every generated row gets its own
 * anonymous listener.
 */
public class MoreOptionsActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = "Taxi-eng";
	
	/**
	 * Labels of the multiple-choice dialog now open; index i lines up with _selections[i] and
	 * _values[i].
	 */
	protected CharSequence[] _options;
	/**
	 * Tick states handed to the dialog; the dialog writes ticks back into this same array, which
	 * is how printSelectedOptions sees them.
	 */
	protected boolean[] _selections;
	protected String _dialogname;
	/**
	 * Stored values parallel to _options; these, not the labels, are joined into the saved answer.
	 */
	protected CharSequence[] _values;
	/**
	 * Previously saved values split on commas; null when the widget has no answer.
	 */
	protected String[] _answers;
	/**
	 * Raised before each showDialog so that every opening uses an id not seen before. A managed
	 * dialog is built by onCreateDialog only once per id, so reusing an id would show the options
	 * of an earlier opening.
	 */
	static int dialogid = 0;
	/**
	 * Name of the multiple-choice widget whose dialog is open; used to save the answer and find
	 * its result text.
	 */
	String _xmlname;
	
	/**
	 * Result labels of the multiple-choice rows, looked up by tag after the dialog closes.
	 */
	ArrayList<TextView> allResultTexts = new ArrayList<TextView>();
	/**
	 * Text and date inputs, kept so onPause can save values never confirmed with the keyboard
	 * action.
	 */
	ArrayList<EditText> allEditTexts = new ArrayList<EditText>();
	

	/**
	 * Runs once for each new dialogid and snapshots the current shared arrays into a new dialog
	 * with an OK button.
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
	 * Only logs the click; the dialog itself updates _selections.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
        public void onClick(DialogInterface dialog, int clicked, boolean selected) {
                Log.d(TAG, _options[clicked] + " selected: " + selected);
        }
    }
    /**
     * Reacts to the positive button only; closing the dialog any other way saves nothing.
     */
    public class DialogButtonClickHandler implements Dialog.OnClickListener {
        public void onClick(DialogInterface dialog, int clicked) {
                switch (clicked) {
                case Dialog.BUTTON_POSITIVE:
                        printSelectedOptions();
                        break;
                }
        }
    }
    
    /**
     * Joins the values of the ticked options with commas for storage, and their labels for
     * display. For example, ticking the first and third of values "a", "b", "c" stores "a,b,c"
     * minus b, that is "a,c". The save runs once after the loop; an empty selection removes
     * the stored answer.
     */
    protected void printSelectedOptions() {
    	// zaehler only tells the first ticked item from later ones (0 or 1), so a comma goes
    	// before every item but the first and 0 after the loop means nothing was ticked.
    	String result = new String("");
    	String showtext = new String("");
    	int zaehler = 0;
        for (int i=0; i<_options.length; i++) {
                Log.d(TAG, _options[i] + " selected: " + _selections[i]);
                if (_selections[i] == true) {
                	String valuename = new String(_values[i].toString());
                	String labelname = new String(_options[i].toString());
                	if(zaehler==0){
                		result = result + valuename;
                		showtext = showtext + labelname;
                		zaehler++;
                	} else{
                		result = result + "," + valuename;
                		showtext = showtext + "," + labelname;
                	}
                	Log.d(TAG,"Value: " + result);
                }
        }
        // Saving comes before the display update, so the stored answer changes even if no matching
        // result text is found.
        saveStringAsAnswer(zaehler==0 ? null : result,_xmlname);
        
        // Finds the result label registered in onCreate under the same name as the widget.
        TextView tv = getResultTextViewWithTag(_xmlname);
        tv.setText(showtext);
    }
	
	/**
	 * Returns true only for a non-empty text that parses as dd.MM.yyyy and is not before the
	 * current moment. A parsed date is midnight at the start of that day, so the current day
	 * counts as past and only later days pass. The empty and past cases show a toast; a parse
	 * failure only logs.
	 */
	public boolean checkDateString(String eingabe)
	{
		
		if(!(eingabe.equals(""))){
			Log.d(TAG,"String is not empty");
			// SimpleDateFormat is lenient by default, and parse(String) needs only a leading part
			// of the text to match, so out-of-range days roll over and trailing characters are
			// ignored.
			SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");
			try {
				Date date = inputFormatter.parse(eingabe);
				if(date!=null)
				{
					Log.d(TAG,"String is of date format");
					Date now = new Date();
					if(!(date.before(now))){
						Log.d(TAG,"Date is not before now");
						return true;
					} else {
						Toast.makeText(this, R.string.TOAST_DateInPast, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
				}
			} catch (ParseException e) {
				e.printStackTrace();
				Log.d(TAG,"checkDateString ParseException");
			}
		}
		else
		{
			Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
		}
		return false;
	}
	
	/**
	 * Walks formdata in order and appends one inflated row per entry to the options layout, so
	 * rows appear in array order. A JSONException in an entry stops work on that entry only, and
	 * the loop goes on with the next one. Entries with any other type string are skipped.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options2);
		setTheme(android.R.style.Theme_Black);
		
		Button backBT = (Button)findViewById(R.id.optionsBackButton);
		backBT.setText(R.string.Button_Back);
		backBT.setOnClickListener(this);
		
		Log.d(TAG, "MoreOptionsActivity onCreate");
		
		// Das Optionslayout nennt sich optionslayout
		LinearLayout tl = (LinearLayout) findViewById(R.id.optionslayout);
		
		// Breite des Layouts herausfinden
		int tlwidth = tl.getWidth();
		
		JSONArray formdata = DataManager.jarrMoreOptions;

		// Durchlaufe alle Felder des Formulars und stelle sie dar
		for (int i = 0; i < formdata.length(); i++) {
			try {
				JSONArray header = formdata.getJSONArray(i);

				// Gesamtes Element
				String typname = (String)header.get(0);
				// Element 0 is the type string and element 1 the widget object carrying label,
				// name and, where present, answer and options.
				JSONObject widget = (JSONObject)header.get(1);
				
				// Handelt es sich um ein Textfeld
				if(typname.equals("text"))
				{
					Log.d(TAG,"Textfeld");
					// Wir haben das Textfeld erkannt
					// Eigenschaften auslesen
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					
					// Textfeld laden
					ViewGroup parent = tl;
					View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamictext, null);
					view.setMinimumWidth(tlwidth);
					
					TextView tv = (TextView)view.findViewById(R.id.textView1);
					EditText et = (EditText)view.findViewById(R.id.editText1);
					// The tag is the field's name and the only link from the view back to its JSON
					// widget, both for the listeners and for onPause.
					et.setTag(xmlname);
					allEditTexts.add(et);
					// Wenn die Nutzerin den Vorgang beendet, wird der eingegebene Wert in einem String gespeichert
					et.setOnEditorActionListener(new TextView.OnEditorActionListener(){
						
						@Override
						public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
							boolean handled = false;
							// Only the Done action saves; other actions return false and keep
							// their default handling.
							if (actionId == EditorInfo.IME_ACTION_DONE) {
							    Log.d(TAG, "Eingabe beendet.");
							    EditText e = (EditText)v;
							    String s = (String)e.getTag();
							    saveStringAsAnswer(v.getText().toString(), s);
							    InputMethodManager imm = (InputMethodManager)getSystemService(MoreOptionsActivity.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
							    handled = true;
							}
							return handled;
						}
					});
					InputMethodManager mgr = (InputMethodManager)getSystemService(MoreOptionsActivity.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
					tv.setText(label);
					parent.addView(view);
					// Finde eine eventuelle Antwort
					String answer = widget.getString("answer");
					if(answer!=null){
						Log.d(TAG,"Answer: " + answer);
						et.setText(answer);
					}
					
				}
				// Handelt es sich um ein Datum
				else if(typname.equals("date"))
				{
					Log.d(TAG,"Date");
					
					// Eigenschaften auslesen
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					
					// Datum laden
					ViewGroup parent = tl;
					View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamicdate, null);
					TextView tv = (TextView)view.findViewById(R.id.dynDateText);
					EditText et = (EditText)view.findViewById(R.id.dynDateEdit);
					et.setTag(xmlname);
					allEditTexts.add(et);
					et.setOnEditorActionListener(new TextView.OnEditorActionListener(){

						@Override
						public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
							boolean handled = false;
							// Accepts Done or Go. A date that fails checkDateString is not saved,
							// but the keyboard still closes and the text stays, so onPause checks
							// it again.
							if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
							    Log.d(TAG, "Eingabe beendet.");
							    EditText e = (EditText)v;
							    String s = (String)e.getTag();
							    
							    String eingabe = v.getText().toString();
							    if (checkDateString(eingabe))
							    {
							    	saveStringAsAnswer(eingabe, s);
							    }
							    InputMethodManager imm = (InputMethodManager)getSystemService(MoreOptionsActivity.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
							    handled = true;
							}
							return handled;
						}
					});
					InputMethodManager mgr = (InputMethodManager)getSystemService(MoreOptionsActivity.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
					tv.setText(label);
					parent.addView(view);
					
					String answer = widget.getString("answer");
					if(answer!=null){
						Log.d(TAG,"Answer: " + answer);
						et.setText(answer);
					}
				}
				// Handelt es sich um einen Schalter
				else if(typname.equals("checkbox"))
				{
					Log.d(TAG,"Checkbox");
					
					// Eigenschaften auslesen
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					
					// Schalter laden
					ViewGroup parent = tl;
					View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamicswitch, null);
					TextView tv = (TextView)view.findViewById(R.id.dynSwitchText);
					tv.setText(label);
					ToggleButton togglebutton = (ToggleButton)view.findViewById(R.id.dynSwitchToggle);
					togglebutton.setTag(xmlname);
					String on = getResources().getString(R.string.Switch_On); 
					String off = getResources().getString(R.string.Switch_Off);
					
					togglebutton.setTextOff(off);
					togglebutton.setTextOn(on);
					
					// Wenn der Status verändert wird, speichere den Status
					togglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							String tag = (String) buttonView.getTag();
							String flag = "0";
							if(isChecked==true)
								flag="1";
							saveStringAsAnswer(flag, tag);
							
						}
					});
					parent.addView(view);
					
					// Finde eine eventuelle Antwort
					try
					{
						String answer = widget.getString("answer");
						if(answer!=null){
							Log.d(TAG,"Answer: " + answer);
							// The listener is already attached, so switching the toggle on here
							// fires it and saves "1" again.
							if(answer.equals("1"))
								togglebutton.setChecked(true);
							else
								togglebutton.setChecked(false);
						}
					}
					catch(JSONException e)
					{
						e.printStackTrace();
						Log.d(TAG,"No answer found for checkbox");
					}
				}
				// Handelt es sich um Mehrfachauswahl
				else if(typname.equals("multiple"))
				{
					Log.d(TAG,"Multi");
					
					// Eigenschaften auslesen
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					
					// Mehrfachauswahl laden
					ViewGroup parent = tl;
					View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamicmulti, null);
					TextView tv = (TextView)view.findViewById(R.id.dynMultiText);
					tv.setText(label);
					TextView tvResult = (TextView)view.findViewById(R.id.dynMultiAuswahl);
					tvResult.setTag(xmlname);
					allResultTexts.add(tvResult);
					
					// Finde eine eventuelle Antwort
					try
					{
						// The stored values are mapped back to labels for display; for example an
						// answer "a,c" shows the labels of the options whose values are "a" and
						// "c", joined with commas.
						String answer = widget.getString("answer");
						String[] chosen = answer.split(",");
						String showtext = new String("");
			    		int zaehler = 0;
						for(int h = 0;h<chosen.length;h++)
						{
							String answername = new String(chosen[h].toString());
							String answerlabel = getLabelWithValue(xmlname,answername);
							if(zaehler==0){
			            		showtext = showtext + answerlabel;
			            		zaehler++;
			            	} else{
			            		showtext = showtext + "," + answerlabel;
			            	}
						}
						tvResult.setText(showtext);
					}
					catch(JSONException e)
					{
						e.printStackTrace();
						Log.d(TAG,"No answer found for display");
					}
					
					// Einen Knopf zum Starten des Dialoges anlegen
					Button button = (Button)view.findViewById(R.id.dynMultiButton);
					button.setTag(xmlname);
					// Rebuilds the dialog state from the JSON each time, so it reflects the answer
					// saved by any earlier dialog.
					button.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Log.d(TAG,"ClickOnOpenDialogButton");
							Button b = (Button)v;
							
							// Busche den richtigen Dialog und starte ihn
							String tag = (String) b.getTag();
							JSONObject jo = getJSONObjectWithName(tag);
							
							try {
								
								String label = jo.getString("label");
								_dialogname = new String(label);
								JSONArray options = jo.getJSONArray("options");
								
								
								// Lade eine Antwort aus den Antworten
								Log.d(TAG,"trying to find answers");
								// Reset first so an answer from the previously opened widget
								// cannot carry over.
								_answers = null;
								try
								{
									String answer = jo.getString("answer");
									if(answer!=null)
									{
										// Only set when an answer exists. Otherwise _answers stays
										// null.
										_answers = answer.split(",");
									}
									
								}
								catch(JSONException e)
								{
									e.printStackTrace();
									Log.d(TAG,"No answer found for multiple");
								}
								Log.d(TAG,"Going on");
								
								// Erstelle die Listen
								int numberOfOptions = options.length();
								// All three arrays are sized from options, keeping indices
								// aligned; _selections starts with every entry false.
								_options = new CharSequence[numberOfOptions];
								_selections = new boolean[numberOfOptions];
								_values = new CharSequence[numberOfOptions];
								for (int j=0; j<options.length(); j++) {
									JSONObject item = options.getJSONObject(j);
									if (item != null) {
										// Speichere Label und Value und setze auf die Werte
										String itemlabel = item.getString("label");
										String value = item.getString("value");
										Log.d(TAG,itemlabel);
										_options[j] = itemlabel;
										_values[j]=value;
										_xmlname=tag;
									}
								}
								
								// Durchsuche die Lösucngen, die als String getrennt sind
								// und vergleiche diese mit den Values des Lays
								
								if(_answers!=null)
								{
									
									// Marks an option ticked when any saved value equals its
									// value. For example, values "a","b","c" and answer "c,a" give
									// selections true, false, true.
									for(int l = 0; l<_values.length;l++)
									{
										String val = (String)_values[l];
										Log.d(TAG,val);
										for(int m=0;m<_answers.length;m++)
										{
											//Vergleiche die Antworten mit den Einträgen
											
											String ans = _answers[m];
											Log.d(TAG,ans);
											if(ans.equals(val))
											{
												Log.d(TAG, ans + val + " sind gleich");
												_selections[l] = true;
												
											}
											else
											{
												Log.d(TAG, ans + val + " sind nicht gleich");
											}
												
										}
									}
									
								}
								
								// Starte den Dialog
								dialogid++;
								showDialog(dialogid);			
								
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					Log.d(TAG,"Tag: " + xmlname);
					parent.addView(view);
					
				}
				else if(typname.equals("select"))
				{
					Log.d(TAG,"Select");
					
					// Eigenschaften auslesen
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					// Optional: stays null when the widget has no answer, so no option is
					// preselected.
					String answer = null;
					try{
						answer = widget.getString("answer");
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
					JSONArray options = widget.getJSONArray("options");
					
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					
					// Auswahlliste laden
					ViewGroup parent = tl;
					View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamicselect, null);
					TextView tv = (TextView)view.findViewById(R.id.dynSelText);
					tv.setText(label);
					
					Spinner sp = (Spinner)view.findViewById(R.id.dynSelSpinner);
					sp.setTag(xmlname);
					Log.d(TAG,"Tag: " + xmlname);
					
					// Labels are added in options order, so option index j is also spinner
					// position j for the restore below.
					ArrayList<String> optionen = new ArrayList<String>();
					for (int j=0; j<options.length(); j++) {
						JSONObject item = options.getJSONObject(j);
						if (item != null) {
							// Speichere die Labels zur Benutzung für das Spinner-Menü
							String itemlabel = item.getString("label");
							Log.d(TAG,itemlabel);
							optionen.add(itemlabel);
						}
					}	
					Log.d(TAG,"Anzahl Optionen: " + optionen.size());
					
					// Baue das Spinner-Menü zusammen
					ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,optionen);
					arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					
					sp.setAdapter(arrayAdater);
					
					// Wird ein Eintrag ausgewählt, speichere den Eintrag ab
					sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

						@Override
						public void onItemSelected(AdapterView<?> parent,View view, int pos, long id) {
							
							// The displayed label is turned back into its value before saving; if
							// two options share a label, the first one's value is used.
							String text = parent.getSelectedItem().toString();
							Spinner s = (Spinner)parent;
							String tag = (String)s.getTag();
							String value = getValueWithLabel(tag,text);
							saveStringAsAnswer(value, tag);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
						
					});
					parent.addView(view);
					
					// Finde eine eventuelle Antwort und setze sie an die richtige Stelle
					for (int j=0; j<options.length(); j++) {
						JSONObject item = options.getJSONObject(j);
						if (item != null) {
							
							String itemlabel = item.getString("label");
							String itemvalue = item.getString("value");
							
							if(answer!=null){
								if(answer.equals(itemvalue))
								{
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
		// Text and date fields left without the Done action, e.g. by Back, are saved here when
		// they differ from the stored answer. A date is saved only if checkDateString accepts it.
		for(int i = 0; i < allEditTexts.size();i++)
		{
			EditText et = allEditTexts.get(i);
			String xmlname = (String) et.getTag();
			String eingabe = et.getText().toString();
			// optString gives an empty string when no answer exists, so an empty field without an
			// answer and an unchanged field both cause no write.
			if(!eingabe.equals(getJSONObjectWithName(xmlname).optString("answer"))
					&& (et.getId()!=R.id.dynDateEdit || checkDateString(eingabe)))
			{
				saveStringAsAnswer(eingabe, xmlname);
			}
		}
	}
	
	/**
	 * Changes the widget object inside the shared DataManager array in place and then writes the
	 * whole array, serialised, to the preferences, with commit writing synchronously. An unknown
	 * name changes nothing. A null answer removes the key, since org.json's put with null removes
	 * the entry.
	 */
	public void saveStringAsAnswer(String answer,String xmlname)
	{
		Log.d(TAG,"saveStringAsAnswer");
		Log.d(TAG,"Answer:" + answer + "  tag:" + xmlname);
		JSONObject jo = getJSONObjectWithName(xmlname);
		if (jo!=null)
		{
			try {
				jo.put("answer",answer);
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
	 * Linear scan returning the first widget whose "name" equals the argument. Entries that fail
	 * to parse are skipped, and null is returned for a null or unknown name.
	 */
	public JSONObject getJSONObjectWithName(String name)
	{
		if(name!=null){
			// Suche nach dem Name-Attribut und gib das JSONObjekt zurück
			JSONArray formdata = DataManager.jarrMoreOptions;
			for (int j = 0; j < formdata.length(); j++) {
				try {
					JSONArray header = formdata.getJSONArray(j);
					// Name des aktuellen Feldes und Gesamtobjekt
					String typname = (String)header.get(0);
					JSONObject widget = (JSONObject)header.get(1);
					String xmlname = widget.getString("name");
					if(name.equals(xmlname))
					{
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
	 * Returns the value of the first option whose label matches, or null if the widget, its
	 * options or a match is missing.
	 */
	public String getValueWithLabel(String xmlname,String label)
	{
		// Suche das Objekt mit den Label und gib den zugehörigen Value zurück
		JSONObject o = getJSONObjectWithName(xmlname);
		
		if(o!=null){
			try {
				
		        	
				JSONArray options = o.getJSONArray("options");
	        	
	        	for(int i = 0; i < options.length();i++)
	        	{
	        		JSONObject itemlist = options.getJSONObject(i);
	        		String l = itemlist.getString("label");
	        		if(l.equals(label))
	        		{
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
	 * Mirror of getValueWithLabel: the label of the first option with the given value, or null.
	 */
	public String getLabelWithValue(String xmlname,String value)
	{
		// Suche das Objekt mit dem Value und gib das zugehörige Label zurück
		JSONObject o = getJSONObjectWithName(xmlname);
		
		if(o!=null){
			try {
				
		        	
				JSONArray options = o.getJSONArray("options");
	        	
	        	for(int i = 0; i < options.length();i++)
	        	{
	        		JSONObject itemlist = options.getJSONObject(i);
	        		String v = itemlist.getString("value");
	        		if(v.equals(value))
	        		{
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
	 * Returns the first registered result text whose tag equals the argument, or null; only
	 * multiple-choice rows are registered.
	 */
	public TextView getResultTextViewWithTag(String tag)
	{
		TextView t = null;
		for(int i = 0; i < allResultTexts.size();i++)
		{
			t = allResultTexts.get(i);
			String testtag = (String) t.getTag();
			if(testtag.equals(tag))
			{
				return t;
			}
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		// finish leads to onPause, which saves the fields that were not confirmed.
		if(v.getId()==R.id.optionsBackButton)
		{
			// Text and date fields not yet confirmed with Done are saved in onPause.
			finish();
		}
		
	}
}
