package com.elledor.tb28.activities;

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

import com.elledor.tb28.DataManager;
import com.elledor.tb28.R;
import com.elledor.tb28.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one row per entry of DataManager.jarrMoreOptions, where each entry is a two-element array
 * of type name and widget object. Answers are written back into that array and stored in the
 * shared preferences as they change.
 */
public class MoreOptionsActivity extends Activity implements View.OnClickListener{
	private final static String TAG = "Taxi-eng";

	//Ergebnis-Textfelder der Mehrfachauswahlen
	ArrayList<TextView> allResultTexts = new ArrayList<TextView>();
	
	//Settings fuer Dialog
	static int dialogid = 0;
	/**
	 * Working state of the one multi-choice dialog that can be open; filled by the button click
	 * just before showDialog and read by onCreateDialog and printSelectedOptions.
	 */
	protected String _dialogname;
	protected CharSequence[] _options;
	protected CharSequence[] _values;
	protected boolean[] _selections;
	protected String[] _answers;
	String _xmlname;
	
	/**
	 * Reads the dialog fields at the time it is called, so they must be set before showDialog.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {

		//generiere neuen Dialog und uebergib Name,Optionen,Selektion
		return new AlertDialog.Builder(this)
		.setTitle(_dialogname)
		.setMultiChoiceItems(_options, _selections, new DialogSelectionClickHandler())
		
		//bei Knopfdruck auf den Knopf OK korrekter Name, Listener auf den Klick beim Selektionsfeld
		.setPositiveButton("OK", new DialogButtonClickHandler()).create();
	}
	
	/**
	 * Joins the selected options with commas: values go into the stored answer, labels into the
	 * result text view of field _xmlname.
	 */
	protected void printSelectedOptions(){
		String result = new String("");
		String showtext = new String("");
		
		int zaehler = 0;
		for (int i=0;i<_options.length;i++){
			//Teste auf Selektiert
			Log.d(TAG,_options[i] +" selected: "+ _selections[i]);
			if(_selections[i]){
				//das Label der Antwort in showtext
				//den Value als Antwort in result
				String valuename = new String(_values[i].toString());
				String labelname = new String(_options[i].toString());
				//Wenn es die erste ausgewaehlte Antwort ist
				//Kein Komma
				if(zaehler ==0){
					result = result+valuename;
					showtext = showtext+labelname;
					zaehler++;
				}else{
					result=result+","+valuename;
					showtext = showtext+","+labelname;	
				}
				Log.d(TAG,"Value: "+result);
			}
		}
		// Saves the complete list once, e.g. values "2","3" with labels "B","C" store "2,3" and
		// show "B,C". With nothing selected the stored answer is removed.
		saveStringAsAnswer(zaehler == 0 ? null : result,_xmlname);
		//bekommt den entsprechenden View zum XmlTag
		TextView tv = getResultTextViewWithTag(_xmlname);
		// Only "multiple" fields register a result view, and _xmlname is always taken from such a
		// field's button tag, so a matching view is found here.
		tv.setText(showtext);
	}
	
	//Prueft, ob datum vor jetzt und auch im richtigen Formart
	public boolean checkDateString(String eingabe){
		boolean correctdate = false;
		//Prufe ob String leer, wenn nicht
		//Ueber SimpleDateFormat (nur bei korrektem muster moeglich)
		//ist es Date nicht null war es formatiert
		//pruefe vor now, wenn nicht Toast
		if(!eingabe.equals("")){
			Log.d(TAG,"String is not empty");
			SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");
			Date date;
			try {
				date = inputFormatter.parse(eingabe);
				if(date!=null){
					Log.d(TAG,"String is of date format");
					Date now = new Date();
					// The parsed date is midnight of that day, so today's date counts as before
					// now and is rejected; only tomorrow or later passes.
					if(!date.before(now)){
						Log.d(TAG,"Date is not before now");
						correctdate = true;
					}
					else Toast.makeText(MoreOptionsActivity.this, R.string.TOAST_DateInPast, Toast.LENGTH_SHORT).show();
				}else Toast.makeText(MoreOptionsActivity.this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
			} catch (ParseException e) {
				e.printStackTrace();
				Log.d(TAG,"checkDateString ParseException");
			}
		}else Toast.makeText(MoreOptionsActivity.this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
		return correctdate;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options2);
		setTheme(android.R.style.Theme_Black);
		
		Button backBT = (Button) findViewById(R.id.optionsBackButton);
		backBT.setText(R.string.Button_Back);
		backBT.setOnClickListener(this);
		
		Log.d(TAG,"MoreOptionsActivity onCreate");
		//Layout holen
		LinearLayout tl = (LinearLayout) findViewById(R.id.optionslayout);
		// Passed to each text row as its minimum width.
		int tlwidth = tl.getWidth();

		//MoreOptions-Daten holen
		JSONArray formdata = DataManager.jarrMoreOptions;
		//Für jedes Element
		for(int i=0; i<formdata.length();i++){
			// Each form entry has its own try, so a malformed entry skips only that field and the
			// rest of the form is still built.
			try {
				//Element 0 im Array enthaelt den type, 1 den Eintrag
				JSONArray header = formdata.getJSONArray(i);
				String typname = (String) header.get(0);
				JSONObject widget = (JSONObject) header.get(1);
				//Test auf Typ weiterverarbeiten
				//Setzt auf String und holt attribute wie label und name
				//Inflate neues Layout abhaengig von typ
				//Holt darauf die Feldobjekte mit findViewById aus Layout
				//Setzt die Labels und holt auf (noetige) Antworttexte und vergleicht (fuer Select-Felder)
				
				//TEXTFELD
				if(typname.equals("text")){
					Log.d(TAG,"Textfeld");
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					
					View view = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.dynamictext, null);
					view.setMinimumWidth(tlwidth);
					
					TextView tv = (TextView) view.findViewById(R.id.textView1);
					EditText et = (EditText) view.findViewById(R.id.editText1);
					// The tag carries the field name so the shared save logic in the listener
					// knows which JSON object to update.
					et.setTag(xmlname);
					
					et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				        	boolean handled = false;
				            if (actionId == EditorInfo.IME_ACTION_DONE) {
				                Log.d(TAG,"Eingabe beendet.");
				                EditText e = (EditText) v;
				                String s = (String) e.getTag();
				               
				                // Text fields save only when the keyboard's Done action is used.
				                saveStringAsAnswer(v.getText().toString(),s);
				                
				                //Tastatur weg.
				                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
				    			imm.hideSoftInputFromWindow(e.getWindowToken(), 0); 
				    			
				                handled = true;
				            }
				            return handled;
				        }
				    });
					
					//Tastatur weg.
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0); 
					
					tv.setText(label);
					tl.addView(view);
					
					// getString throws when "answer" is missing; that is caught by the outer catch
					// after the view has already been added, so the field just appears empty.
					String answer = widget.getString("answer");
					if(answer!=null){
						Log.d(TAG,"Answer: "+answer);
						et.setText(answer);
					}
									
				//DATUMSFELD
				}else if(typname.equals("date")){
					Log.d(TAG,"Date");
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					View view = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.dynamicdate, null);
					TextView tv = (TextView) view.findViewById(R.id.dynDateText);
					EditText et = (EditText) view.findViewById(R.id.dynDateEdit);
					et.setTag(xmlname);
					
					et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				        	boolean handled = false;		
				            // Date fields also accept the Go action as end of input.
				            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
				                Log.d(TAG,"Eingabe beendet.");
				                EditText e = (EditText) v;
				                String s = (String) e.getTag();
				                String eingabe = v.getText().toString();
				               
				                //Test auf korrektes Format u. Datum in Zukunft
				                if(checkDateString(eingabe)){
				                	// Only a date that passes checkDateString is stored; rejected
				                	// input stays in the field but is not saved.
				                	saveStringAsAnswer(eingabe,s);
				                }
				                
				                //Tastatur weg.
				                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
				    			imm.hideSoftInputFromWindow(e.getWindowToken(), 0); 
				    			
				                handled = true;
				            }
				            return handled;
				        }
				    });
					
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0); 
					
					tv.setText(label);
					tl.addView(view);
					
					// As for text fields, a missing answer ends this entry in the outer catch with
					// the view already shown.
					String answer = widget.getString("answer");
					if(answer!=null){
						Log.d(TAG,"Answer: "+answer);
						et.setText(answer);
					}
				//Checkbox
				}else if(typname.equals("checkbox"))	{
					Log.d(TAG,"Checkbox");
					//Label,Name holen
					//Textfeld mit Label an
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					
					View view = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.dynamicswitch, null);
					TextView tv = (TextView) view.findViewById(R.id.dynSwitchText);
										
					tv.setText(label);
					ToggleButton togglebutton = (ToggleButton) view.findViewById(R.id.dynSwitchToggle);
					togglebutton.setTag(xmlname);
					
					String on = getResources().getString(R.string.Switch_On);
					String off = getResources().getString(R.string.Switch_Off);
					togglebutton.setTextOff(off);
					togglebutton.setTextOn(on);
					
					//Listener anlegen, speichert 1 oder 0 als Antwort
					togglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			                String tag = (String) buttonView.getTag();
				        	String flag = "0";
				        	if(isChecked){
				        		flag = "1";
				        	}
				        	saveStringAsAnswer(flag,tag);
				        }
				    });
					tl.addView(view);
					
					//Antwort aus JAR holen
					//Testen ob 1 oder 0 dann setChecked(bool)
					try {
						String answer = widget.getString("answer");
						if(answer!=null){
							Log.d(TAG,"Answer: "+answer);
							if(answer.equals("1")){
								// The listener is already attached here, so setChecked(true) on an
								// unchecked button fires it and saves "1" again. Any answer other
								// than "1" shows the button as off.
								togglebutton.setChecked(true);
							}else togglebutton.setChecked(false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.d(TAG,"No answer found for checkbox");
					}
					
				//MehrfachAuswahl
				}else if(typname.equals("multiple")){
					Log.d(TAG,"Multi");
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					
					View view = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.dynamicmulti, null);
					TextView tv = (TextView) view.findViewById(R.id.dynMultiText);
					tv.setText(label);
					
					TextView tvResult = (TextView) view.findViewById(R.id.dynMultiAuswahl);
					// The tag lets printSelectedOptions find this result view by field name.
					tvResult.setTag(xmlname);
					//Add to allResultTexts
					allResultTexts.add(tvResult);

					//Check ob es schon Antworten,wenn ja gebe diese in tvResult aus.
					
					try {
						String answer = widget.getString("answer"); // gibt 1,2,3
						// The stored answer is a comma-separated list of option values, e.g.
						// "1,2,3" becomes ["1","2","3"], each mapped back to its label for
						// display.
						String[] chosen = answer.split(","); //nimmt die Werte, wird zum array [2],[3]
						String showtext = new String("");
						//Zaehlen aus Labels erstellen
						//Die Texte zum value Herausfinden und alle aneinanderreihen
						int zaehler = 0;
						for(int h=0;h<chosen.length;h++){
							String answername = new String(chosen[h].toString());
							//Gebe den Namen des Dropdownfeldes mit
							String answerlabel = getLabelWithValue(xmlname,answername);
							if(zaehler == 0){
								showtext = showtext+answerlabel;
								zaehler++;
							}else{
							showtext=showtext+","+answerlabel;
							}
						}
						tvResult.setText(showtext);
						
					} catch (JSONException e) {
						e.printStackTrace();
						Log.d(TAG,"No answer found for display");
					}
					
					Button button = (Button)view.findViewById(R.id.dynMultiButton);
					button.setTag(xmlname);
					
					//Der ClickListener muss ueber JSON auf das Element greifen (auswahlmoeglichkeiten u. Auswahl)
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Log.d(TAG,"ClickOnOpenDialogButton");
							
							Button b = (Button) v;
							//Holt Tag
							String tag = (String) b.getTag();
							
							//Holt das Objekt mit Tag in jsonobj
							JSONObject jo = getJSONObjectWithName(tag);
							try {
								//holt label
								String label = jo.getString("label");
								_dialogname = new String(label);
								//holt options
								JSONArray options = jo.getJSONArray("options");
								
								Log.d(TAG,"trying to find answers");
								_answers = null;
								//Hole Antworten vor state = new boolean....
								try {
									String answer = jo.getString("answer");  // gibt 1,2,3
									if(answer!=null){
										_answers = answer.split(","); //nimmt die Werte, wird zum array [2],[3]
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Log.d(TAG,"No answer found for multiple");
								}
								Log.d(TAG,"Going on");
								int anzahl = options.length();
								
								//Selektion und Text-- Weil Dialog-Befehle 
								//(setMultichoice(elements... selektion mit Laenge _elements)
								//eigene Objekte
								_options = new CharSequence[anzahl];
								_selections = new boolean[anzahl];
								_values = new CharSequence[anzahl];
								
								//JSON in _options
								for(int j = 0; j<options.length();j++){
									JSONObject itemlist = options.getJSONObject(j);
									if(itemlist!=null){
										//holt label
										String itemlabel = itemlist.getString("label");
										//holt value
										String value = itemlist.getString("value");
										Log.d(TAG,itemlabel);
										_options[j]=itemlabel;
										_values[j]=value;
										_xmlname = tag;
									}
								}
								//Werte aus bisheriger Auswahl vorselektieren
								if(_answers!=null){
									for(int l = 0; l<_values.length; l++){
										String val = (String) _values[l];
										Log.d(TAG,val);
										for(int m = 0; m< _answers.length; m++){
											String ans = _answers[m];
											Log.d(TAG,ans);
											// Options are preselected by value, not by label.
											if(ans.equals(val)){
												Log.d(TAG,ans+val+" sind gleich");
												_selections[l]=true;
											}
											else Log.d(TAG,ans+val+" sind nicht gleich");
										}
									}
								}
								dialogid +=1;
								// showDialog caches each dialog by id and only calls
								// onCreateDialog for an id it has not seen, so a fresh id is
								// needed to rebuild the dialog from the current _dialogname,
								// _options and _selections.
								showDialog(dialogid);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					});
					
					Log.d(TAG,"Tag: "+xmlname);
					//Platziert das Layout-Element
					tl.addView(view);
					
				//AusklappMenu
				}else if(typname.equals("select")){
					Log.d(TAG,"Select");
					//hole label
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					//Hole Antwort
					String answer = null;
					try {
						answer = widget.getString("answer");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					JSONArray options = widget.getJSONArray("options");
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					
					View view = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.dynamicselect, null);
					TextView tv = (TextView) view.findViewById(R.id.dynSelText);
					tv.setText(label);
					
					Spinner sp = (Spinner) view.findViewById(R.id.dynSelSpinner);
					sp.setTag(xmlname);
					Log.d(TAG,"Tag: "+xmlname);
	
					//erstelle Liste mit den Labels aller Optionen
					//Spinner bekommt diese Liste dann als ArrayAdapter uebergeben
					ArrayList<String> optionen= new ArrayList<String>();		
					for(int j = 0; j<options.length();j++){
						JSONObject itemlist = options.getJSONObject(j);
						if(itemlist!=null){
							//holt label
							String itemlabel = itemlist.getString("label");
							Log.d(TAG,itemlabel);
							//Label in die Liste der Optionen
							optionen.add(itemlabel);
						}
					}	
											
					Log.d(TAG,"Anzahl Optionen: "+optionen.size());
					
					//Spinner uebergib ArrayAdapter
					ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,optionen);
					arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp.setAdapter(arrayAdater);
					
					//SpinnerListener anlegen und setzen
					sp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id) {
							//Beim Auswaehlen des Elements: (toString, da value nachher String)
							//Hole die Auswahl, um an tag ans json zu senden.json value im LabelName der Auswahl suchen
							String text = parent.getSelectedItem().toString();
							
							//wird value gesucht. Dazu wird gesucht, bei welchem Option objekt das eingegebene Label zutrifft, dessen value zurueckgegeben wird
							
							//Holt spinner um an tag zu gelangen
							Spinner s = (Spinner)parent;
							//holt tag
							String tag = (String) s.getTag();
							
							// The spinner only holds labels, so the value is looked up by label;
							// with duplicate labels the first option's value is used, and null if
							// none matches.
							String value = getValueWithLabel(tag,text);
							saveStringAsAnswer(value,tag);
						}
						public void onNothingSelected(AdapterView<?> parent) {}
					});
					// A Spinner reports its initial selection to the listener once it is laid out,
					// so the value of the shown option is saved even if the user never touches it.
					tl.addView(view);		
					
					
					//Loop ueber alle Optionen (wegen defaultselect)
					//wenn es den Wert gibt, setzte j (loop) als default
					
					for(int j = 0; j<options.length();j++){
						JSONObject itemlist = options.getJSONObject(j);
						if(itemlist!=null){
							//holt label...
							String itemlabel = itemlist.getString("label");
							//holt value
							String itemvalue = itemlist.getString("value");
							
							//Wenn es die Antwort gibt
							if(answer!=null){
								//und wenn die Antwort mit den Werten uebereinstimmt
								if(answer.equals(itemvalue)){
									//setze als Default den Loop j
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
	
	//----- Dialog Listener
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener{
		//Wenn irgend ein Knopf gedrueckt wird
		public void onClick(DialogInterface dialog, int clicked, boolean selected){
			Log.d(TAG,_options[clicked] +" selected: "+ selected);
		}
	}
	
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener{
		//Wenn irgend ein Button gedrueckt wird
		public void onClick(DialogInterface dialog, int clicked){
			//switch, um verschiedene Buttons zu behandeln
			switch(clicked){
			case DialogInterface.BUTTON_POSITIVE: //der OK-button
				//Selektionen ausgeben
				printSelectedOptions();
			break;
			}
			
		}
	}
	
	//----- Speichern
	//Setzt im JSON-Array die Antwort zum xmlname und speichert es in den SharedPreferences.
	//Holt sich Objekt mit entsprechendem xmlname und setzt Antwort
	public void saveStringAsAnswer(String answer,String xmlname){
		Log.d(TAG,"saveStringAsAnswer");
		Log.d(TAG,"Answer:"+answer+"  tag:"+xmlname);
		
		JSONObject jo = getJSONObjectWithName(xmlname);
		
		if(jo!=null){
			try {
				// Changes the shared options array in place; the whole array is then written to
				// the preferences, not just this answer.
				jo.put("answer", answer);
				
				TaxiApplication myApplication = TaxiApplication.getInstance(this);
				SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
				SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();	
				String json = DataManager.jarrMoreOptions.toString();
				Log.d(TAG,"jo to String: "+json);
				prefsEditor.putString("dynoptions", json);
				// commit writes synchronously, so the stored "dynoptions" match the in-memory
				// array when this returns. An unknown xmlname saves nothing.
				prefsEditor.commit();
				
				Log.d(TAG,"Changes commited");
				
			} catch (JSONException e) {
				Log.d(TAG,"saveStringAsAnswer JSON exception");
				e.printStackTrace();
			}
		}
	}
	
	//----- Hole Objekt mit XmlName
	public JSONObject getJSONObjectWithName(String name){
		JSONObject jobj = null;
		
		if(name!=null){
			//Gehe json durch, um passendes Objekt zu finden
			JSONArray formdata = DataManager.jarrMoreOptions;
			
			for(int i=0; i<formdata.length();i++){
				JSONArray header;
				try {
					header = formdata.getJSONArray(i);
					String typname = (String) header.get(0);
					JSONObject widget = (JSONObject) header.get(1);

					String xmlname = widget.getString("name");
					// Returns the widget object held in DataManager.jarrMoreOptions itself, so a
					// put on the result changes that shared array directly. The first widget with
					// the name wins; an entry that fails to parse is skipped.
					if(name.equals(xmlname)) return widget;	

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return jobj;

	}
	
	//Gebe value zurueck, wenn label gefunden wurde
	public String getValueWithLabel(String xmlname,String label){
		String value = null;
		
		//Bei diesem Objekt
		JSONObject o = getJSONObjectWithName(xmlname);
		//Durchsuche dessen Options
		if(o!=null){
			try {
				JSONArray options = o.getJSONArray("options");
				String l;
				for(int i=0; i<options.length();i++){
					JSONObject itemlist = options.getJSONObject(i);
					l = itemlist.getString("label");
					//wenn gefunden, schreibe value in veriable und brich loop ab
					if(l.equals(label)){
						value = itemlist.getString("value");
						//Und returne den Wert 
						return value;
					}
				}	
				
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG,"JSON exception");
			}
		}
	return value;
	}
	
	//Gebe label zurueck, wenn value gefunden wurde
	public String getLabelWithValue(String xmlname,String value){
		String label = null;
	
		//Bei diesem Objekt
		JSONObject o = getJSONObjectWithName(xmlname);
		//Durchsuche dessen Options
		if(o!=null){
			try {
				JSONArray options = o.getJSONArray("options");
				String v;
				for(int i=0; i<options.length();i++){
					JSONObject itemlist = options.getJSONObject(i);
					v = itemlist.getString("value");
					//wenn gefunden, schreibe label in veriable und brich loop ab
					if(v.equals(value)){
						label = itemlist.getString("label");
						//Und returne den Wert 
						return label;
					}
				}	
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG,"get LabelWithValueJSON exception");
			}
		}
	return label;
	}
	
	//Gebe view zurueck, wenn tag uebereinstimmt
	public TextView getResultTextViewWithTag(String tag){
		TextView t = null;
		for(int i = 0; i<allResultTexts.size();i++){
			t = allResultTexts.get(i);
			String testtag = (String) t.getTag();
			// Returns null when no registered result view carries this tag.
			if(testtag.equals(tag)) return t;
		}
		return null;
	}

	//BACKBUTTON schliesst Aktivitaet
	public void onClick(View v) {
		// The only view registered with this listener in the activity is the back button.
		if (v.getId() == R.id.optionsBackButton) {
			finish();
		}
	}

}
