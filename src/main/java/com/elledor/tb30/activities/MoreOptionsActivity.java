/*
 * Builds a form screen from DataManager.jarrMoreOptions, where each entry is a two-element JSON
 * array holding a type string and a widget object with label, name, an optional answer and, for
 * choice types, options made of label and value. onCreate inflates one row for each entry of type
 * text, date, checkbox, multiple or select. Each row's listener passes the entered value and the
 * widget name to saveStringAsAnswer, which writes it into the widget's answer and stores the whole
 * array as JSON in shared preferences. A multiple row's button fills the activity's dialog fields,
 * onCreateDialog reads them, and printSelectedOptions writes the result back. onPause saves text
 * and date edits that were never confirmed, and onSaveInstanceState keeps the dialog fields when
 * the activity is recreated.
 */
package com.elledor.tb30.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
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

import com.elledor.tb30.DataManager;
import com.elledor.tb30.R;
import com.elledor.tb30.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the back button; the dialog handlers are inner classes so
 * they can reach the shared dialog fields.
 */
public class MoreOptionsActivity extends Activity implements View.OnClickListener
{
	private static final String	TAG		= "Taxi-eng";
	/**
	 * Static and only ever incremented, so each dialog opening uses an id not yet shown in this
	 * process; Activity.showDialog reuses a cached dialog for a known id without calling
	 * onCreateDialog again.
	 */
	static int					dialogid = 0;
	/**
	 * These fields describe the one multiple-choice dialog being shown: its title, item labels,
	 * ticks, stored answer values and item values. The row button in onCreate fills them before
	 * showDialog; onCreateDialog and printSelectedOptions read them. _options, _selections and
	 * _values are parallel arrays of equal length.
	 */
	protected String			_dialogname;
	protected CharSequence[]	_options;
	protected boolean[]			_selections;
	protected String[]			_answers;
	protected CharSequence[]	_values;
	String _xmlname; // XML name for result write-back in dialog;
	/**
	 * Result views of multiple rows and edit fields of text and date rows, each tagged with its
	 * widget name; getResultTextViewWithTag and onPause find them by that tag.
	 */
	ArrayList<TextView> allResultTexts = new ArrayList<TextView>();
	ArrayList<EditText> allEditTexts = new ArrayList<EditText>();
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Runs once for each new dialog id. The builder gets _selections itself, so ticks made in
		// the dialog are recorded in that array, which printSelectedOptions reads when OK is
		// pressed. Only an OK button is set.
		return new AlertDialog.Builder(this)
				.setTitle(this._dialogname)
				.setMultiChoiceItems(this._options, this._selections, new DialogSelectionClickHandler())
				.setPositiveButton("OK", new DialogButtonClickHandler())
				.create();
	}

	/**
	 * Turns the ticks into two comma-joined lists in option order: item values become the answer
	 * and labels become the row's result text. For labels Alpha, Beta, Gamma with values a, b, c
	 * and ticks on the first and third, the saved answer is a,c and the row shows Alpha,Gamma.
	 */
	protected void printSelectedOptions()
	{
		String result = new String( "" );
		String showtext = new String( "" );
		// Used only as a flag: it is zero until the first ticked item and then one, so only later
		// items get a leading comma.
		int zaehler = 0;
		for (int i = 0; i < _options.length; i++)
		{
			Log.d(TAG, _options[i] + " selected: " + _selections[i]);
			// Auswahl zurückschreiben
			if( _selections[i])
			{ 
				String valuename = new String(_values[i].toString());

				String labelname = new String(_options[i].toString());
				
				if( zaehler == 0) 
				{
					result += valuename;
					showtext += labelname;
					zaehler++;
				}
				else 
				{
					result += ("," + valuename); 
					showtext += ("," + labelname);
				}
				Log.d(TAG, "Value: " + result);
				// This saves once per ticked option, each time with the list so far, so the last
				// save holds the full list. If nothing is ticked, the answer is removed below.
				saveStringAsAnswer( result, _xmlname );
			}
				
		}
		// With nothing ticked, the null answer goes to JSONObject.put, which drops the answer key;
		// the result text becomes empty.
		if( zaehler == 0 ) saveStringAsAnswer( null, _xmlname );
		
		// Result text anpassen
		TextView tv = getResultTextViewWithTag( this._xmlname );
		tv.setText( showtext );
	}
	
	/**
	 * Accepts only a non-empty dd.MM.yyyy date that is not before today. The parsed date is
	 * midnight and is compared with today's midnight, so today's date is accepted. An empty
	 * string shows a toast. A parse failure only logs and returns false.
	 */
	public boolean checkDateString( String eingabe )
	{
		if( !eingabe.equals("") )
		{
			Log.d(TAG, "String is not empty");
			SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");

	        try
	        {
	        	Date date = inputFormatter.parse(eingabe);
	        	if( date != null ) 
	        	{
	        		Log.d(TAG, "String is of date format");
	        		// Formatting the current time and parsing it back drops the time of day.
	        		Date now = inputFormatter.parse(inputFormatter.format(new Date()));
	        		if( !date.before(now)) 
	        		{
	        			Log.d(TAG, "Date is not before now");
	        			return true;
	        		}
	        		else Toast.makeText(this, R.string.TOAST_DateInPast, Toast.LENGTH_SHORT).show();
	        	}
	        	else Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
	        }
	        catch( ParseException e) 
	        {
	        	e.printStackTrace();
	        	Log.d(TAG, "checkDateString ParseException");
	        }
			
		}
		else Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Restores the dialog fields stored by onSaveInstanceState so a dialog shown before
		// recreation can be rebuilt. _answers is not stored; only the row button refills it.
		if( savedInstanceState != null )
		{
			_dialogname = savedInstanceState.getString("dialogname");
			_options = savedInstanceState.getCharSequenceArray("options");
			_selections = savedInstanceState.getBooleanArray("selections");
			_values = savedInstanceState.getCharSequenceArray("values");
			_xmlname = savedInstanceState.getString("xmlname");
		}
		
		setContentView(R.layout.options2);
    	setTheme(android.R.style.Theme_Black); 	
    	
    	Button backBT = (Button) findViewById(R.id.optionsBackButton);
    	backBT.setText(R.string.Button_Back);
		backBT.setOnClickListener(this);
    		
    	Log.d(TAG, "MoreOptionsActivity onCreate");
		// dynamische Optionen darstellen
		
		final LinearLayout tl = (LinearLayout) findViewById(R.id.optionslayout);
		int tlwidth = tl.getWidth();
		
		// The activity reads and changes this shared array directly; saveStringAsAnswer writes
		// into the same widget objects the rows are built from.
		JSONArray formdata = DataManager.jarrMoreOptions;
		
		for (int i = 0; i < formdata.length(); i++)
		{
			// A JSONException anywhere in an entry skips the rest of that entry through the catch
			// at the end of the loop. Rows already added stay, and later entries are still built.
			try
	 		{
	 			JSONArray header = formdata.getJSONArray(i);
	 			
	 			String typname = (String) header.get(0);
	 			JSONObject widget = (JSONObject) header.get(1);
	 			// An entry whose type matches none of the five names gets no row.
	 			if( typname.equals("text") )
	 			{
	 				Log.d(TAG,"Textfeld" );
	 				String label = widget.getString("label");
		 			String xmlname = widget.getString("name");
		 			Log.d(TAG, label);
		 			Log.d(TAG, xmlname );
		 			
		 			// spezielles Design nutzen
		 			ViewGroup textbox = tl;
		 			LayoutInflater myInflater = LayoutInflater.from(getBaseContext()); 
		 			View view = myInflater.inflate(R.layout.dynamictext, null);
		 			view.setMinimumWidth(tlwidth);
		 			
		 			TextView tv = (TextView) view.findViewById(R.id.textView1);
		 			final EditText et = (EditText) view.findViewById(R.id.editText1);
		 			// The tag carries the widget name, so the listener and onPause know which
		 			// answer to write.
		 			et.setTag(xmlname);
		 			allEditTexts.add(et);
		 			
		 			// Focus und Tastendruck nach "Fertig" abfangen, um an anderer Stelle den Wert zu halten
		 			et.setOnEditorActionListener(new TextView.OnEditorActionListener()
		 			{
		 				        
		 				@Override
		 				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		 				{
		 					// Only the Done action is handled here; any other action returns false
		 					// and is left to default handling.
		 					boolean handled = false;
		 				    if ( actionId == EditorInfo.IME_ACTION_DONE)
		 				    {
		 				    	Log.d(TAG, "Eingabe beendet.");
		 				    	EditText e = (EditText) v;
		 				    	String xmlname = (String) e.getTag();
		 				    	
		 				    	// The text is stored when Done is pressed. Edits left without
		 				    	// pressing Done are written back in onPause.
		 				    	saveStringAsAnswer( v.getText().toString(), xmlname );
		 				        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		 				        imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
		 				        handled = true;
		 				    }
		 				    return handled;
		 				}
		 			});
		 			
		 			
		 			// Tastaturfokus direkt entfernen, um direkt bei Page-Load die Tastatur auszublenden
		 			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		 			mgr.hideSoftInputFromWindow(et.getWindowToken(), 0); 
		 			
		 			tv.setText( label );
		 			textbox.addView(view);
		 			
		 			String answer = null;
		 			// getString throws when the widget has no answer. For text and date rows the
		 			// outer catch then skips only this prefill, because the row was already added.
		 			answer = widget.getString("answer");
		 			if( answer != null )
		 			{
		 				Log.d(TAG, "Answer: " + answer );
		 				et.setText( answer );
		 			}
	 			}
	 			else if( typname.equals( "date" ) )
	 			{
	 				Log.d(TAG,"Date" );
	 				String label = widget.getString("label");
		 			String xmlname = widget.getString("name");
		 			Log.d(TAG, label);
		 			Log.d(TAG, xmlname );
		 			
		 			// spezielles Design nutzen
		 			ViewGroup textbox = tl;
		 			LayoutInflater myInflater = LayoutInflater.from(getBaseContext()); 
		 			View view = myInflater.inflate(R.layout.dynamicdate, null);
		 			
		 			TextView tv = (TextView) view.findViewById(R.id.dynDateText);
		 			final EditText et = (EditText) view.findViewById(R.id.dynDateEdit);
		 			et.setTag(xmlname);
		 			allEditTexts.add(et);
		 			
		 			// Focus und Tastendruck nach "Fertig" abfangen, um an anderer Stelle den Wert zu halten
		 			et.setOnEditorActionListener(new TextView.OnEditorActionListener()
		 			{
		 				        
		 				@Override
		 				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		 				{
		 					boolean handled = false;
		 				    // Unlike the text row, Go is accepted as well. A date that
		 				    // checkDateString rejects is not saved, yet the keyboard is still
		 				    // hidden and the action is consumed.
		 				    if ( actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO )
		 				    {
		 				    	Log.d(TAG, "Eingabe beendet.");
		 				    	EditText e = (EditText) v;
		 				    	String xmlname = (String) e.getTag();
		 				    	String eingabe = v.getText().toString();
		 				    	
		 				    	// Datum prüfen
		 				    	if( checkDateString( eingabe )) 
		 				    	{
		 				    		saveStringAsAnswer( eingabe, xmlname );
		 				    	}
		 				    	
		 				        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		 				        imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
		 				        handled = true;
		 				    }
		 				    return handled;
		 				}
		 			});
		 			
		 			
		 			// Tastaturfokus direkt entfernen, um direkt bei Page-Load die Tastatur auszublenden
		 			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		 			mgr.hideSoftInputFromWindow(et.getWindowToken(), 0); 
		 			
		 			tv.setText( label );
		 			textbox.addView(view);
		 			
		 			String answer = null;
		 			answer = widget.getString("answer");
		 			if( answer != null )
		 			{
		 				Log.d(TAG, "Answer: " + answer );
		 				et.setText( answer );
		 			}
	 			}
	 			else if( typname.equals("checkbox") )
	 			{
	 				Log.d(TAG,"Checkbox" );
	 				String label = widget.getString("label");
		 			String xmlname = widget.getString("name");
		 			Log.d(TAG, label);
		 			Log.d(TAG, xmlname );
		 			
		 			// spezielles Design nutzen
		 			ViewGroup textbox = tl;
		 			LayoutInflater myInflater = LayoutInflater.from(getBaseContext()); 
		 			View view = myInflater.inflate(R.layout.dynamicswitch, null);
		 			
		 			TextView tv = (TextView) view.findViewById(R.id.dynSwitchText);
		 			tv.setText( label );
		 			final ToggleButton togglebutton = (ToggleButton) view.findViewById(R.id.dynSwitchToggle);
		 			togglebutton.setTag(xmlname);
		 			
		 			Resources res = this.getResources(); 
		 			String on = res.getString(R.string.Switch_On);
		 			String off = res.getString(R.string.Switch_Off);
		 			togglebutton.setTextOff(off);
		 			togglebutton.setTextOn(on);
		 			
		 			// Switch States abfragen OnChecked + Tag auslesen
		 			togglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		 			{
		 				@Override
		 				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		 				{
		 					String tag = (String) buttonView.getTag();
		 					String value = "0";
		 					if( isChecked ) value = "1";
		 					else value = "0";
		 					saveStringAsAnswer( value, tag );
		 					
		 				}
		 			});
		 			
		 			
		 			// Dynview auf Textbox hinzufügen
		 			textbox.addView(view);
		 			
		 			String answer = null;
		 			// A missing answer leaves the switch in the state the layout gives it.
		 			try 
		 			{
		 				answer = widget.getString("answer");
		 				if( answer != null )
		 				{
		 					Log.d(TAG, "Answer: " + answer );
		 					
		 					if( answer.equals("1")) 
		 					{ 
		 						togglebutton.setChecked( true );
		 					}
		 					else 
		 					{
		 						togglebutton.setChecked( false );
		 					}
		 				}
		 			}
		 			catch ( JSONException e ) 
		 			{
		 				e.printStackTrace();
		 				Log.d(TAG, "No answer found for checkbox" );
		 			}
		 			
	 			}
	 			else if( typname.equals("multiple") )
	 			{
	 				Log.d(TAG,"Multi" );
	 				String label = widget.getString("label");
		 			final String xmlname = widget.getString("name");
		 			Log.d(TAG, label);
		 			Log.d(TAG, xmlname );
		 			
		 		// spezielles Design nutzen
		 			ViewGroup textbox = tl;
		 			LayoutInflater myInflater = LayoutInflater.from(getBaseContext()); 
		 			View view = myInflater.inflate(R.layout.dynamicmulti, null);
		 			
		 			TextView tv = (TextView) view.findViewById(R.id.dynMultiText);
		 			tv.setText( label );
		 			// Ausgabe initialisieren
		 			final TextView tvResult = (TextView) view.findViewById(R.id.dynMultiAuswahl);
		 			// The result view is tagged with the widget name and registered, so
		 			// printSelectedOptions can find this row after the dialog closes.
		 			tvResult.setTag(xmlname);
		 			allResultTexts.add( tvResult );
		 			
		 			// Alte Answers als kommatare Liste mit Labels darstellen
		 			try
		 			{
		 				String answer = widget.getString("answer");
		 				// The stored answer holds option values, and each is mapped back to its
		 				// label for display. With options a as Alpha and c as Gamma, the answer
		 				// a,c shows as Alpha,Gamma.
		 				String[] chosen = answer.split(",");
		 				String showtext = new String( "" );
		 				int zaehler = 0;
		 				
		 				for ( int h = 0; h < chosen.length; h++ )
		 				{
		 					String answername = new String(chosen[h].toString());
		 					String answerlabel = getLabelWithValue( xmlname, answername );
		 					
		 					if( zaehler == 0 ) 
		 					{
		 						showtext += answerlabel;
		 						zaehler++;
		 					}
		 					else if( zaehler > 0 ) showtext += ("," + answerlabel);
		 				}
		 				tvResult.setText( showtext );
		 			}
		 			catch( JSONException e )
		 			{
		 				e.printStackTrace();
		 				Log.d(TAG, "No answer found for display" );
		 			}
		 			
		 			Button button = (Button) view.findViewById(R.id.dynMultiButton);
		 			button.setTag(xmlname);
		 			button.setOnClickListener(new View.OnClickListener()
		 	           	 {
		 	           		@Override
		 	           		public void onClick(View v)
		 	           		{
		 	           			Log.d(TAG, "ClickOnOpenDialogButton"); 
		 	           			
		 	 		 			Button b = (Button) v;
		 	           			String tag = (String) b.getTag();
		 	           			// The widget is looked up again at click time instead of being
		 	           			// captured, so the dialog starts from the answer most recently
		 	           			// saved by printSelectedOptions.
		 	           			JSONObject jo = getJSONObjectWithName( tag );
		 	           			try
		 	           			{
		 	           				String label = jo.getString("label");
		 	           				_dialogname = new String( label );
		 	           				JSONArray options = jo.getJSONArray("options");
		 	           				
		 	           				// Initialisierung der Auswahl für Dialog
		 	           				
		 	           				Log.d(TAG, "trying to find answers");
		 	           				// Reset first so that answers from a previous dialog are not
		 	           				// applied. When the widget has no answer, getString throws and
		 	           				// _answers stays null.
		 	           				_answers = null;
				 	           		try
				 	           		{
				 	           			String answer = jo.getString("answer");
				 	           			if( answer != null )
				 	           			{
				 	           				_answers = answer.split(",");
				 	           			
				 	           			}
				 	           		}
				 	           		catch( JSONException e )
				 	           		{
				 	           			e.printStackTrace();
				 	           			Log.d(TAG, "No answer found for multiple" );
				 	           		}
		 	           				
		 	           				Log.d(TAG,"Going on");
		 	           				
		 	           				int numberOfOptions = options.length();
		 	           				// New arrays are made on each opening, so every tick starts
		 	           				// false and only stored values tick items below.
		 	           				_options = new CharSequence[numberOfOptions];
		 	           				_selections = new boolean[numberOfOptions];
		 	           				_values= new CharSequence[numberOfOptions];
		 	           				for(int j = 0; j < options.length(); j++ )
			 			 			{
			 			 				JSONObject item = options.getJSONObject(j);
			 			 				if( item != null )
			 			 				{
			 			 					String itemlabel = item.getString("label");
			 			 					String value = item.getString("value");
			 			 					Log.d(TAG, itemlabel );
			 			 					_options[j] = itemlabel;
			 			 					_values[j] = value;
			 			 					// Set to the name of the widget whose button opened
			 			 					// the dialog; printSelectedOptions uses it as the save
			 			 					// target and as the result view tag.
			 			 					_xmlname = tag;
			 			 				}
			 			 			}
		 	           				
		 	           				
		 	           				// Alte Werte auswählen
		 	           				if( _answers != null )
		 	           				{
		 	           					// Each item value is compared with every stored value, so
		 	           					// an item is ticked if its value appears anywhere in the
		 	           					// answer list, in any order.
		 	           					for ( int l = 0 ; l < _values.length; l++ )
		 	           					{
		 	           						String val = (String) _values[l];
		 	           						Log.d(TAG, val );
		 	           						for ( int m = 0; m < _answers.length; m++ )
		 	           						{
		 	           							String ans = _answers[m];
		 	           							Log.d(TAG, ans );
		 	           							if( ans.equals( val ))
		 	           							{
		 	           								Log.d( TAG, ans + val + " sind gleich" );
		 	           								_selections[l] = true;
		 	           							}
		 	           							else Log.d( TAG, ans + val + " sind nicht gleich" );
		 	           						}
		 	           					}
		 	           				}
		 	           				// neue Dialog-ID, damit der Dialog mit der aktuellen Auswahl neu erzeugt wird
		 	           				dialogid++;
		 	 		 			    // Because the id is new, onCreateDialog runs and reads the
		 	 		 			    // fields just filled.
		 	 		 			    showDialog(dialogid); 
		 	           			
		 	           			}
		 							catch (JSONException e)
		 	           			{
		 	           				e.printStackTrace();
		 	           			}
		 	           		}});
		 			Log.d(TAG, "Tag: "+ xmlname);
		 			textbox.addView(view);
		 			
	 			}
	 			else if( typname.equals("select") )
	 			{
	 				Log.d(TAG,"Select" );
	 				// A missing answer is tolerated here and only means no preselection. A missing
	 				// label, name or options still skips the whole entry.
	 				String label = widget.getString("label");
		 			String xmlname = widget.getString("name");
		 			String answer = null;
		 			try 
		 			{
		 				answer = widget.getString("answer");
		 			}
		 			catch ( JSONException e )
		 			{
		 				e.printStackTrace();
		 			}
		 			JSONArray options = widget.getJSONArray("options");
		 			Log.d(TAG, label); 
		 			Log.d(TAG, xmlname );
		 			
		 			// spezielles Design nutzen
		 			ViewGroup textbox = tl;
		 			LayoutInflater myInflater = LayoutInflater.from(getBaseContext()); 
		 			View view = myInflater.inflate(R.layout.dynamicselect, null);
		 			
		 			TextView tv = (TextView) view.findViewById(R.id.dynSelText);
		 			tv.setText( label );
		 			Spinner sp = (Spinner) view.findViewById(R.id.dynSelSpinner);
		 			sp.setTag(xmlname);
		 			
		 			 Log.d(TAG, "Tag: "+ xmlname);
		 			 
		 			 // The spinner shows labels only. The value is recovered from the chosen label
		 			 // by getValueWithLabel, so if two options share a label, the first one's
		 			 // value is saved.
		 			 ArrayList<String> optionen = new ArrayList<String>();
		 			 for(int j = 0; j < options.length(); j++ )
		 			 {
		 				 JSONObject item = options.getJSONObject(j);
		 				 if( item != null )
		 				 {
		 					 String itemlabel = item.getString("label");
		 					 Log.d(TAG, itemlabel );
		 					 optionen.add(itemlabel);
		 				 }
		 			 }
		 			 Log.d(TAG, "Anzahl Optionen: " + optionen.size() );
		 			 ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this,
		 					android.R.layout.simple_spinner_item,
		 					optionen);
	 	                
		 			 arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
		 			 sp.setAdapter(arrayAdater);
		 	                
		 			 sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		 			 {
	                    @Override
	                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
	                    {
	                         // get value based on text
	                         String text = parent.getSelectedItem().toString();
	                             
	                         // get Spinner Tag
	                         Spinner s = (Spinner) parent;
	                         String tag = (String) s.getTag();
	                             
	                         // Maps the shown label back to its value through the stored options
	                         // and saves that value under the spinner's widget name.
	                         String value = getValueWithLabel( tag, text);
	                         saveStringAsAnswer(value, tag);
	                    }
	                    @Override
	                    public void onNothingSelected(AdapterView<?> parent) {}});
		 			 
		 			textbox.addView(view);
		 			
		 			// gespeicherte Antwort vorauswählen
		 			for(int j = 0; j < options.length(); j++ )
		 			{
		 				JSONObject item = options.getJSONObject(j);
		 				if( item != null )
		 				{
		 					item.getString("label");
		 					String itemvalue = item.getString("value");
		 					if( answer != null )
		 					{
		 						if( answer.equals( itemvalue ))
		 						{
		 							sp.setSelection(j, true);
		 						}
		 					}
		 					
		 				}
		 			}
	 			}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Text and date fields left without the Done action, e.g. by Back, are saved here when
		// they differ from the stored answer. A date is saved only if checkDateString accepts it.
		for ( int i = 0; i < allEditTexts.size(); i++ )
		{
			EditText et = allEditTexts.get(i);
			String xmlname = (String) et.getTag();
			String eingabe = et.getText().toString();
			// optString returns an empty string when no answer is stored, so an empty field with
			// no answer is not written. The id test separates fields inflated from the date layout
			// from text fields; only dates go through checkDateString, which may show a toast
			// while the screen is leaving.
			if( !eingabe.equals( getJSONObjectWithName( xmlname ).optString("answer") )
					&& ( et.getId() != R.id.dynDateEdit || checkDateString( eingabe )))
			{
				saveStringAsAnswer( eingabe, xmlname );
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Keeps only the dialog fields. The answers live in the widget objects and in preferences,
		// and onCreate rebuilds the rows from them.
		super.onSaveInstanceState(outState);
		outState.putString("dialogname", _dialogname);
		outState.putCharSequenceArray("options", _options);
		outState.putBooleanArray("selections", _selections);
		outState.putCharSequenceArray("values", _values);
		outState.putString("xmlname", _xmlname);
	}
	
	/**
	 * Writes the answer into the widget object found by name, which is the object held in
	 * DataManager.jarrMoreOptions, then serializes that whole array under the key dynoptions and
	 * commits synchronously. An unknown name saves nothing. Every call stores the full array, not
	 * just the changed answer.
	 */
	public void saveStringAsAnswer( String answer, String xmlname )
	{
		Log.d( TAG, "saveStringAsAnswer" );
		Log.d( TAG, "Answer:" + answer + "  tag:" + xmlname );
		JSONObject jo = getJSONObjectWithName( xmlname );
		if( jo != null )
		{
			try
			{
				jo.put("answer", answer);
				
				TaxiApplication myApplication = TaxiApplication.getInstance(this);
	   			SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
	   	        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
	   	        
	   	        JSONArray toSave = DataManager.jarrMoreOptions;
	   	        String json = toSave.toString();
	   	        Log.d(TAG, "jo to String: " + json );
	   	        
				prefsEditor.putString("dynoptions", json);
				prefsEditor.commit();

				Log.d( TAG, "Changes commited" );
			}
			catch (JSONException e)
			{
				Log.d(TAG, "saveStringAsAnswer JSON exception");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Scans the entries in order and returns the first widget whose name equals the argument; a
	 * null name or no match gives null. An entry that fails to read is logged and skipped, so the
	 * entries after it are still checked.
	 */
	public JSONObject getJSONObjectWithName( String name )
	{
		if( name != null )
		{
			JSONArray formdata = DataManager.jarrMoreOptions;
			for ( int i = 0; i < formdata.length(); i++ )
	 	    {
				try
	 			{
	 				JSONArray header = formdata.getJSONArray(i);		
	 	 			String typname = (String) header.get(0);
	 	 			JSONObject widget = (JSONObject) header.get(1);
					String xmlname = widget.getString( "name" );
					if( name.equals( xmlname ))
					{
						return widget;
					}
	 			}
	 			catch (JSONException e)
	 			{
	 				e.printStackTrace();
	 			}
	 	    }
		}
		return null;
	}

	/**
	 * Returns the value of the first option whose label equals the given label, or null if the
	 * widget, its options or a matching label is missing.
	 */
	public String getValueWithLabel(String xmlname, String label )
	{
		JSONObject o = getJSONObjectWithName( xmlname );
		if( o != null ) 
		{
			try
			{
				JSONArray options;
				options = o.getJSONArray("options");
				for(int i = 0; i < options.length(); i++)
				{
					JSONObject itemlist = options.getJSONObject(i);
					String l = itemlist.getString("label");
					if( l.equals( label ))
					{
						String value = itemlist.getString("value");
						return value;
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				Log.d(TAG, "JSON exception");
			}
		}
		return null;
	}
	
	/**
	 * Reverse of getValueWithLabel: returns the label of the first option with the given value, or
	 * null.
	 */
	public String getLabelWithValue(String xmlname, String value )
	{
		JSONObject o = getJSONObjectWithName( xmlname );
		if( o != null ) 
		{
			try
			{
				JSONArray options;
				options = o.getJSONArray("options");
				for(int i = 0; i < options.length(); i++)
				{
					JSONObject itemlist = options.getJSONObject(i);
					String v = itemlist.getString("value");
					if( v.equals( value ))
					{
						String label = itemlist.getString("label");
						return label;
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				Log.d(TAG, "get LabelWithValueJSON exception");
			}
		}
		return null;
	}
	
	/**
	 * Returns the first registered multiple-row result view with this tag, or null when none
	 * matches.
	 */
	public TextView getResultTextViewWithTag( String tag )
	{
		for ( int i = 0; i < allResultTexts.size(); i++ )
		{
			TextView t = allResultTexts.get(i);
			String testtag = (String) t.getTag();
			if( testtag.equals( tag ))
			{
				return t;
			}
		}
		return null;
	}
	
	@Override
	public void onClick(View v)
	{
		// Text and date fields not yet confirmed with Done are saved in onPause.
		if( v.getId() == R.id.optionsBackButton)
		{
			finish();
		}
	}
	
	/**
	 * Only logs; the dialog itself records the tick in _selections.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int clicked, boolean selected)
		{
			Log.d(TAG, _options[clicked] + " selected: " + selected);
		}
	}
	/**
	 * The ticks are saved only when OK is pressed. Leaving the dialog any other way leaves the
	 * stored answer unchanged.
	 */
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int clicked)
		{
			switch (clicked)
			{
				case DialogInterface.BUTTON_POSITIVE:
					printSelectedOptions();
					break;
			}
		}
	}
}
