/*
 * Builds a settings form at runtime from the shared JSON array DataManager.jarrMoreOptions, where
 * each entry pairs a type string with a widget object holding a label, a name, an optional answer
 * and, for choice types, an options list of label/value pairs. onCreate inflates one row per entry
 * of type text, date, checkbox, multiple or select, tags each input with the widget's name and
 * fills it from any stored answer. Every edit goes through saveStringAsAnswer, which finds the
 * widget object by that name, writes the new answer into it and stores the whole array as a string
 * in shared preferences. Multiple-choice rows open a dialog whose labels, values and ticks live in
 * activity fields shared by the button handler, onCreateDialog and printSelectedOptions, so the
 * button handler must fill those fields before showDialog is called.
 */
package com.elledor.tb116.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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

import com.elledor.tb116.DataManager;
import com.elledor.tb116.R;
import com.elledor.tb116.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreOptionsActivity extends Activity implements OnClickListener {
	private static final String TAG = "Taxi-eng";
	/**
	 * Only logs each tick; the dialog itself writes the tick into the _selections array it was
	 * built with, which is what printSelectedOptions later reads.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {

		public void onClick( DialogInterface dialog, int clicked, boolean selected )
		{

			 Log.d(TAG, _options[clicked] + " selected: " + selected );
		}
	}
	/**
	 * Saves only on the OK button; closing the dialog any other way leaves the stored answer and
	 * the shown text unchanged.
	 */
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
			public void onClick( DialogInterface dialog, int clicked )
		{
		   switch(clicked)
		   {
		      case DialogInterface.BUTTON_POSITIVE:
		          printSelectedOptions();
		      break;
		      }
		}
	}
	/**
	 * _options, _values and _selections are parallel arrays indexed by option position, rebuilt by
	 * the multiple-choice button handler before each dialog is shown.
	 */
	protected CharSequence[] _options;
	protected boolean[] _selections;
	/**
	 * Title of the next dialog, taken from the widget's label.
	 */
	protected String _dialogname;
	protected CharSequence[] _values;
	/**
	 * Raised before every showDialog so each call uses an id onCreateDialog has not built yet;
	 * Activity keeps a built dialog per id, so a reused id would show the old options and ticks.
	 */
	static int dialogid=0;
	/**
	 * Name of the widget the current dialog belongs to, used to save the answer and to find its
	 * result text.
	 */
	String _xmlname;
	/**
	 * Stored answer of the current multiple widget split on commas, or null when it has none.
	 */
	protected String[] _answers;
	/**
	 * Result TextViews of all multiple rows, each tagged with its widget name and searched by
	 * getResultTextViewWithTag.
	 */
	ArrayList<TextView> allResultTexts = new ArrayList<TextView>();
    @Override
    protected Dialog onCreateDialog( int id ) {
            return( new AlertDialog.Builder(this)
            		.setTitle(_dialogname)
                    .setMultiChoiceItems( _options, _selections, new DialogSelectionClickHandler() )
                    .setPositiveButton( "OK", new DialogButtonClickHandler() )
                    .create() );
        }

    /**
     * Joins the ticked values and the ticked labels with commas, in option order. With options
     * A/a, B/b, C/c and A and C ticked, "a,c" is stored and "A,C" is shown. When nothing is
     * ticked, the stored answer is removed and the shown text becomes empty.
     */
    protected void printSelectedOptions() {
    	String result = new String("");
    	String showtext = new String("");
    	String valuename;
    	String labelname;
    	// Only ever goes from 0 to 1; it marks that a first item was written, so later items get a
    	// comma in front and an empty result can be told apart.
    	int zaehler=0;
		for(int i=0;i<_options.length;i++){
			Log.d(TAG, _options[i]+" selected: "+ _selections[i]);
            if(_selections[i]){
            	valuename = new String(_values[i].toString());
            	labelname = new String(_options[i].toString());
            	if(zaehler==0){
            		result= result + valuename;
            		showtext= showtext + labelname;
            		zaehler++;
            	}
            	else{
                    result= result + "," + valuename;
                    showtext= showtext + "," + labelname;          		
            	}
            	Log.d(TAG, "Value: " + result);
            }
        }
		// Saved once with the full list; a null answer removes the stored one.
		saveStringAsAnswer(zaehler == 0 ? null : result, _xmlname);
		TextView tv = getResultTextViewWithTag(_xmlname);
		tv.setText(showtext);
    }

   /**
    * Returns true only when the text parses as day.month.year and is not before the current
    * moment. An empty string or a past date shows a toast; a parse failure returns false with just
    * a log entry. Because a parsed date is midnight, today's date is already before now and is
    * refused.
    */
   public boolean checkDateString(String eingabe)
   {
    	boolean datumNext = false;
		if (eingabe.equals("")){ 			
			Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
		}else{
			Log.d(TAG, "String is not empty");

			// SimpleDateFormat is lenient by default, so out-of-range day or month values roll
			// over into the next month or year instead of failing.
			SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");
			
			try {
				Date date = inputFormatter.parse(eingabe);
				if(date!=null){
					Log.d(TAG, "String is of date format");
					Date now = new Date();
					if (date.before(now)){ 							
						Toast.makeText(this, R.string.TOAST_DateInPast, Toast.LENGTH_SHORT).show();
					}else{
						Log.d(TAG, "Date is not before now");
						datumNext=true;
					}
				}else{
					Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
				}
			} catch (ParseException e) {
				e.printStackTrace();
				Log.d(TAG, "checkDateString ParseException");
			}
		}
		return datumNext;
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

		LinearLayout tl = (LinearLayout) findViewById(R.id.optionslayout);
		// used as minimum width for the dynamic text elements
		int tlwidth = tl.getWidth();

		// Each entry is a two-element array [type, widget]; a JSONException anywhere in one entry
		// is caught at the end of the loop body, so only that entry is cut short and later entries
		// are still built.
		JSONArray formdata = DataManager.jarrMoreOptions;
		for (int i=0;i<formdata.length();i++)
		{
			try {
				JSONArray header = formdata.getJSONArray(i);
				String typname = (String) header.get(0);
				JSONObject widget = (JSONObject) header.get(1);
				if (typname.equals("text")){
					
					Log.d(TAG,"Textfeld");
				
				String label = widget.getString("label");
				String xmlname = widget.getString("name");
				Log.d(TAG,label);
				Log.d(TAG,xmlname);
				
				View view;
				LayoutInflater inflater = LayoutInflater.from(getBaseContext());
				view = inflater.inflate(R.layout.dynamictext,null);
				view.setMinimumWidth(tlwidth);
				TextView tv = (TextView) view.findViewById(R.id.textView1);
				EditText et = (EditText) view.findViewById(R.id.editText1);
				// The tag carries the widget name to the listener, which saves under it.
				et.setTag(xmlname);
				et.setOnEditorActionListener(new OnEditorActionListener()
				{
				       public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
				       {
				           boolean handled = false;
				           // Text is saved only when the keyboard's Done action fires; typing and
				           // leaving the field saves nothing.
				           if (actionId == EditorInfo.IME_ACTION_DONE) {
				               Log.d(TAG,"Eingabe beendet.");
				               EditText e = (EditText) v;
				               String s = (String) e.getTag();

				               saveStringAsAnswer(v.getText().toString(), s);

				               InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				               imm.hideSoftInputFromWindow(e.getWindowToken(), 0);

				               handled = true;
				           }
				           return handled;
				       }
				   });
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				
				tv.setText(label);
				tl.addView(view);

				// getString throws when the widget has no answer, which ends this entry in the
				// outer catch after the row was already added, so the field simply stays empty.
				String answer = widget.getString("answer");
				if (answer != null){
					Log.d(TAG,"Answer: " + answer);
					// Setting text does not fire the editor-action listener, so restoring an
					// answer does not save it again.
					et.setText(answer);
				}

				}
				else if (typname.equals("date")){
					
					Log.d(TAG,"Date");
				
				String label = widget.getString("label");
				String xmlname = widget.getString("name");
				Log.d(TAG,label);
				Log.d(TAG,xmlname);
				
				View view;
				LayoutInflater inflater = LayoutInflater.from(getBaseContext());
				view = inflater.inflate(R.layout.dynamicdate,null);
				TextView tv = (TextView) view.findViewById(R.id.dynDateText);
				EditText et = (EditText) view.findViewById(R.id.dynDateEdit);
				et.setTag(xmlname);
				et.setOnEditorActionListener(new OnEditorActionListener()
				{
				       public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
				       {
				           boolean handled = false;
				           // Accepts Done or Go; input that fails checkDateString keeps the old
				           // stored answer, and the keyboard is hidden either way.
				           if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
				               Log.d(TAG,"Eingabe beendet.");
				               EditText e = (EditText) v;
				               String s = (String) e.getTag();

				               String eingabe = v.getText().toString();
				               if (checkDateString(eingabe)==true){
				            	   
				                   saveStringAsAnswer(eingabe, s);
				               }
				               
				               
				               InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				               imm.hideSoftInputFromWindow(e.getWindowToken(), 0);

				               handled = true;
				           }
				           return handled;
				       }
				   });
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				
				tv.setText(label);
				tl.addView(view);

				String answer = widget.getString("answer");
				if (answer != null){
					Log.d(TAG,"Answer: " + answer);
					et.setText(answer);
				}
				}
				else if (typname.equals("checkbox")){
					
				Log.d(TAG,"Checkbox");
				
				String label = widget.getString("label");
				String xmlname = widget.getString("name");
				Log.d(TAG,label);
				Log.d(TAG,xmlname);
				
				View view;
				LayoutInflater inflater = LayoutInflater.from(getBaseContext());
				view = inflater.inflate(R.layout.dynamicswitch,null);
				TextView tv = (TextView) view.findViewById(R.id.dynSwitchText);
				tv.setText(label);
				
				ToggleButton togglebutton = (ToggleButton) view.findViewById(R.id.dynSwitchToggle);
				togglebutton.setTag(xmlname);

				String on = this.getResources().getString(R.string.Switch_On);
				String off = this.getResources().getString(R.string.Switch_Off);
				
				togglebutton.setTextOff(off);
				togglebutton.setTextOn(on);
					
				OnCheckedChangeListener checkHandler = new OnCheckedChangeListener(){

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {						
						String tag = (String) buttonView.getTag();

						// The answer is stored as the string "1" or "0", matching what the restore
						// below compares with.
						String flag="0";
						if (isChecked){ 
							flag = "1";
						}

						saveStringAsAnswer(flag, tag);
						
					}

				};

				// Attached before the stored answer is restored, so restoring "1" fires the
				// listener and saves "1" again; setting an already unchecked toggle to false fires
				// nothing.
				togglebutton.setOnCheckedChangeListener(checkHandler);
				
				tl.addView(view);
				
				// Has its own catch so a checkbox without an answer stays off and the rest of the
				// entry is not skipped.
				try {
					String answer = widget.getString("answer");
					if (answer != null){
						Log.d(TAG,"Answer: " + answer);

						if (answer.equals("1")){
							togglebutton.setChecked(true);
						}else{
							togglebutton.setChecked(false);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d(TAG,"No answer found for checkbox");
				}

				}
				else if (typname.equals("multiple")){
					
					Log.d(TAG,"Multi");
					
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					
					View view;
					LayoutInflater inflater = LayoutInflater.from(getBaseContext());
					view = inflater.inflate(R.layout.dynamicmulti,null);
					TextView tv = (TextView) view.findViewById(R.id.dynMultiText);
					tv.setText(label);
						
					TextView tvResult = (TextView) view.findViewById(R.id.dynMultiAuswahl);
					tvResult.setTag(xmlname);
					allResultTexts.add(tvResult); 
					//result text views are looked up by tag after the dialog is closed
					String answer;
					
					// Maps each stored value back to its label for display; a stored "a,c" with
					// options A/a and C/c shows "A,C". Without an answer the result text stays
					// empty.
					try {
						answer = widget.getString("answer");
						String[] chosen = answer.split(",");
						String answername;
						String answerlabel;
						String showtext = new String("");
						int zaehler=0;
						for(int h=0;h<chosen.length;h++){
			            	answername = new String(chosen[h].toString());
			            	answerlabel = getLabelWithValue(xmlname, answername);
			            	if(zaehler==0){
			                    showtext = showtext + answerlabel;
		                		zaehler++;
			            	}
			            	else{
			                    showtext = showtext + "," + answerlabel;
			            	}
						}
						tvResult.setText(showtext);
					} catch (JSONException e) {
						e.printStackTrace();
						Log.d(TAG,"No answer found for display");
					}
	
					
					Button button = (Button) view.findViewById(R.id.dynMultiButton);
					button.setTag(xmlname);
					// Reads the widget again by name on every click, so answers saved earlier in
					// this session are ticked in the dialog.
					OnClickListener clickHandling = new OnClickListener() {

						public void onClick(View v) {
							Log.d(TAG,"ClickOnOpenDialogButton");
							Button b = (Button) v;
							String tag = (String) b.getTag();
							JSONObject jo = getJSONObjectWithName(tag);
							try {
								String label = jo.getString("label");

						        _dialogname = new String(label);
						        
						        JSONArray options = jo.getJSONArray("options");
						        
								Log.d(TAG,"trying to find answers");
								// Cleared first so a widget without an answer does not inherit
								// ticks from the widget opened before.
								_answers = null;
								try {
									String answer = jo.getString("answer");
									if (answer!=null)
									{
										_answers = answer.split(",");
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Log.d(TAG,"No answer found for multiple");
								}
								
								Log.d(TAG,"Going on");
						
								int numberOfOptions = options.length();
							    // Fresh arrays on every open; _selections starts all false and
							    // only matches below set entries true.
							    _options = new CharSequence[numberOfOptions];
							    _selections = new boolean[numberOfOptions];
							    _values = new CharSequence[numberOfOptions];
							    
									for(int j=0;j<options.length();j++){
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

									// Ticks each option whose value appears in the stored answer;
									// with values a, b, c and answer "a,c", _selections becomes
									// true, false, true. Answer parts that match no value are
									// ignored.
									if(_answers != null){
										for (int l=0;l<_values.length;l++)
										{
											String val = (String) _values[l];
											Log.d(TAG, val);
											for (int m=0; m<_answers.length;m++)
											{
												String ans = _answers[m];
												Log.d(TAG, ans);
												if(ans.equals(val)){
													Log.d(TAG, ans + val + " sind gleich");
													_selections[l] = true;
												}else{
													Log.d(TAG, ans + val + " sind nicht gleich");
												}
											}
										}
									}
							    
							    // Raised before use so the new id has no cached dialog and
							    // onCreateDialog builds one from the arrays just filled.
							    dialogid++;
							    showDialog( dialogid );
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					};
					button.setOnClickListener(clickHandling);
					Log.d(TAG,"Tag: " + xmlname);
					
					tl.addView(view);
					
				}
				else if (typname.equals("select")){
					
					Log.d(TAG,"Select");
					
					String answer = null;
					String label = widget.getString("label");
					String xmlname = widget.getString("name");
					
					try {
						answer = widget.getString("answer");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// A select without options throws here, so the row is never added.
					JSONArray options = widget.getJSONArray("options");
					
					Log.d(TAG,label);
					Log.d(TAG,xmlname);
					
					View view;
					LayoutInflater inflater = LayoutInflater.from(getBaseContext());
					view = inflater.inflate(R.layout.dynamicselect,null);
					TextView tv = (TextView) view.findViewById(R.id.dynSelText);
					tv.setText(label);
						
					Spinner sp = (Spinner) view.findViewById(R.id.dynSelSpinner);
					sp.setTag(xmlname);
					
					Log.d(TAG,"Tag: " + xmlname);
					
					// The spinner shows labels only; the chosen label is turned back into its
					// value when an item is selected.
					ArrayList<String> optionen = new ArrayList<String>();
					String itemlabel;
					
					for(int j=0;j<options.length();j++){
						 JSONObject item = options.getJSONObject(j);
						 if (item != null) {
							 	itemlabel = item.getString("label");
								Log.d(TAG,itemlabel);
								optionen.add(itemlabel);
						 }
					}
					
					Log.d(TAG,"Anzahl Optionen: " + optionen.size());
					
					ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this,
							android.R.layout.simple_spinner_item,optionen);
					arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					
					sp.setAdapter(arrayAdater);
					
					OnItemSelectedListener itemlistener = new OnItemSelectedListener(){

						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id) {

							final String text = parent.getSelectedItem().toString();
							Spinner s = (Spinner) parent;
							String tag = (String) s.getTag();
							
							// Looks the value up by label, so if two options share a label the
							// first one's value is saved; an unknown label gives null, which
							// removes the answer.
							String value = getValueWithLabel(tag, text);
							
							saveStringAsAnswer(value, tag);
						}

						public void onNothingSelected(AdapterView<?> parent) {
						}

						
					};

					sp.setOnItemSelectedListener(itemlistener);
					
					tl.addView(view);
					
					//getAnswer
					String itemvalue;
					
					// Restores by value: the option whose value equals the stored answer is
					// selected, the last one if several match; with no match the spinner keeps its
					// default position.
					for(int j=0;j<options.length();j++){
						 JSONObject item = options.getJSONObject(j);
						 if (item != null) {
							 	itemlabel = item.getString("label");
							 	itemvalue = item.getString("value");
							 	if(answer != null && answer.equals(itemvalue)){
							 		sp.setSelection(j,true);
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
	 * Changes the widget object inside DataManager.jarrMoreOptions itself, so lookups in this
	 * activity see the new answer at once; nothing happens when no widget has that name.
	 */
	public void saveStringAsAnswer(String answer, String xmlname){
		Log.d(TAG,"saveStringAsAnswer");
		Log.d(TAG,"Answer:" + answer + "  tag:" + xmlname);
		
		String json;
		JSONObject jo = getJSONObjectWithName(xmlname);
		if (jo != null) {
			try {
				jo.put("answer", answer);

				TaxiApplication myApplication = TaxiApplication.getInstance(this);
				
				SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
				Editor prefsEditor = appSharedPrefs.edit();

				// The whole form array is written, not just this widget, so the preference under
				// "dynoptions" always holds every widget with its current answers.
				json = DataManager.jarrMoreOptions.toString();
				Log.d(TAG,"jo to String: " + json);
				prefsEditor.putString("dynoptions", json);
				
				// commit writes synchronously on the calling thread, here the UI thread; its
				// result is not checked.
				prefsEditor.commit();		
				Log.d(TAG,"Changes commited");
				
			} catch (JSONException e) {
				Log.d(TAG,"saveStringAsAnswer JSON exception");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Linear scan of the form array that returns the first widget whose name equals the given one,
	 * or null for a null name or no match; entries that fail to parse are skipped.
	 */
	public JSONObject getJSONObjectWithName(String name){
		
		String s;
		String xmlname;
		JSONObject widget;
		if (name != null){
			JSONArray formdata = DataManager.jarrMoreOptions;
			for (int i=0;i<formdata.length();i++){
				try {
					 JSONArray header = formdata.getJSONArray(i);
					 s = (String) header.get(0);
					 widget = (JSONObject) header.get(1);
					 xmlname = widget.getString("name");
					 if (name.equals(xmlname)){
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
	 * Returns the value of the first option with the given label in the named widget, or null when
	 * the widget, its options or a matching label is missing.
	 */
	public String getValueWithLabel(String xmlname, String label){
		JSONObject o = getJSONObjectWithName(xmlname);
		if(o != null){
			JSONArray options;
			try {
				options = o.getJSONArray("options");

				for(int j=0; j<options.length();j++){
					JSONObject itemlist = options.getJSONObject(j);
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
	 * Inverse of getValueWithLabel: returns the label of the first option with the given value, or
	 * null when none matches.
	 */
	public String getLabelWithValue(String xmlname, String value){
		JSONObject o = getJSONObjectWithName(xmlname);
		if(o != null){
			JSONArray options;
			try {
				options = o.getJSONArray("options");

				for(int j=0; j<options.length();j++){
					JSONObject itemlist = options.getJSONObject(j);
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
	 * Returns the first registered result TextView whose tag equals the given name, or null when
	 * none matches.
	 */
	public TextView getResultTextViewWithTag(String tag){
		TextView t;
		String testtag;
		for(int i=0;i<allResultTexts.size();i++){
			t = allResultTexts.get(i);
			testtag = (String) t.getTag();
			if(testtag.equals(tag)){
				return t;
			}
		}
		return null;
	}
	
	/**
	 * Only the back button is wired to this listener; it closes the activity, and answers are
	 * already saved as each field changes.
	 */
	public void onClick(View v) {
		if (v.getId()==R.id.optionsBackButton){
			this.finish();
		}
	}

}
