/*
 * Builds an options form at runtime from the shared JSON array DataManager.jarrMoreOptions. Each
 * entry is a two-element array holding a type string and a widget object with a label, a name, and
 * optional options and answer fields. onCreate inflates one row for each entry of type text, date,
 * checkbox, multiple or select. Each row's listener passes the edited value and the widget name to
 * saveStringAsAnswer, which writes the value into the widget object in place and persists the
 * whole array to shared preferences. Multiple-choice rows go through a dialog that reads the
 * activity's underscore fields, so those fields must be filled before showDialog is called.
 */
package com.elledor.tb16.activities;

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

import com.elledor.tb16.DataManager;
import com.elledor.tb16.R;
import com.elledor.tb16.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens for clicks on the back button; onClick reacts only to that button's id.
 */
public class MoreOptionsActivity extends Activity implements View.OnClickListener{
	
	private static final String TAG = "Taxi-eng";
	
	/**
	 * Labels of the multiple-choice dialog being opened. _selections and _values are parallel
	 * arrays of the same length with the same indexing, and all three are rebuilt on each open.
	 */
	protected CharSequence[] _options;
    protected boolean[] _selections; 
    protected CharSequence[] _values; 
    /**
     * Title of the multiple-choice dialog, copied from the widget's label when its button is
     * clicked.
     */
    protected String _dialogname;
	/**
	 * Static, so the counter keeps rising across activity instances; each dialog open uses the
	 * next id.
	 */
	static int dialogid = 0;
	/**
	 * Name of the widget whose dialog is open; printSelectedOptions saves under this name and
	 * finds the row's result view by it.
	 */
	String _xmlname; 
	/**
	 * Result text views of the multiple rows, each tagged with its widget name and searched by
	 * getResultTextViewWithTag.
	 */
	ArrayList<TextView> allResultTexts = new ArrayList<TextView>();
	/**
	 * Stored values of the widget being opened, split on commas; null when it has no answer.
	 */
	protected String[] _answers;
	
	@Override  
    protected Dialog onCreateDialog(int id) { 	
        // showDialog calls this once per id and then reuses the built dialog, so each open needs a
        // new id. It reads the underscore fields as they are at that moment. The dialog records
        // each tick in the _selections array it is handed.
        return new AlertDialog.Builder(this)  
            .setTitle(_dialogname)  
            .setMultiChoiceItems(_options, _selections, new DialogSelectionClickHandler())  
            .setPositiveButton("OK", new DialogButtonClickHandler())
            .create();  
    } 
        
    public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {  
        /**
         * Only logs the click; the ticked state itself is kept in _selections by the dialog.
         */
        public void onClick(DialogInterface dialog, int clicked, boolean selected) {  
            Log.d(TAG, _options[clicked] + " selected: " + selected);  
        }  
    } 
    
    public class DialogButtonClickHandler implements DialogInterface.OnClickListener {  
        public void onClick(DialogInterface dialog, int clicked) {  
            // Only OK triggers a save. Closing the dialog any other way leaves the stored answer
            // unchanged, and the next open rebuilds the selections from that answer.
            switch (clicked) {  
                case DialogInterface.BUTTON_POSITIVE:  
                    printSelectedOptions();  
                    break;  
            }  
        } 
    }
    
    /**
     * Joins the values of ticked options into a comma string to save, and joins their labels into
     * the text shown in the row. Example: labels A,B,C with values a,b,c and A and C ticked give
     * result "a,c" and showtext "A,C".
     */
    protected void printSelectedOptions() {  
        
    	String result = new String("");
    	String showtext = new String("");
    	// Serves only as a first-item flag: it goes from 0 to 1 and no further, so every later
    	// item gets a leading comma.
    	int zaehler=0;
    	for (int i = 0; i<_options.length; i++) {
        	Log.d(TAG, _options[i] + " selected: " + _selections[i]);
        	if(_selections[i]) {
        		String valuename = new String(_values[i].toString());
        		String labelname = new String(_options[i].toString());
        		if(zaehler==0){
        			result += valuename;
        			showtext += labelname;
        			zaehler++;
        		}
        		else {
        			result += ","+valuename;
        			showtext += ","+labelname;
        		} 		
        		Log.d(TAG, "Value: " + result); 
        		
        		// Saves after each ticked option, so with A and C ticked it stores "a" and then
        		// "a,c"; the last write holds the full list.
        		saveStringAsAnswer(result, _xmlname);
        	}     	
        }
    	// With nothing ticked the answer is saved as null, which removes the answer key from the
    	// widget object, and the shown text becomes empty.
    	if(zaehler==0) saveStringAsAnswer(null, _xmlname);
    	TextView tv = getResultTextViewWithTag(_xmlname);
    	tv.setText(showtext);
    } 
	
	/**
	 * Returns true only for non-empty text in dd.MM.yyyy form whose date is not before now.
	 * Otherwise it returns false, with a toast for empty input or a past date. The parsed date
	 * falls at midnight, so today's date counts as before now and is rejected.
	 */
	public boolean checkDateString(String eingabe) {
		if(!eingabe.equals("")) {
			Log.d(TAG, "String is not empty");
    		SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");

			try{
				Date date = inputFormatter.parse(eingabe);
				if(date!=null){
					Log.d(TAG, "String is of date format");
					Date now = new Date();
					if(!date.before(now)){
						Log.d(TAG, "Date is not before now");
						return true;
					}
					else Toast.makeText(this, R.string.TOAST_DateInPast, Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
				}
			}
			catch(ParseException e){
				e.printStackTrace();
				Log.d(TAG, "checkDateString ParseException");
			}
		}
		else{
			Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
		}
    	return false;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.options2);
		
		setTheme(android.R.style.Theme_Black);
		Button backBT = (Button)findViewById(R.id.optionsBackButton);
		backBT.setText(R.string.Button_Back);
		backBT.setOnClickListener(this);
		
		Log.d(TAG, "MoreOptionsActivity onCreate");
		
		LinearLayout tl = (LinearLayout)findViewById(R.id.optionslayout);
		int tlwidth =tl.getWidth();
		
		// The rows' listeners later change widget objects inside this same array through
		// saveStringAsAnswer.
		JSONArray formdata = DataManager.jarrMoreOptions;
		
		
		// Each entry is [type, widget]. A JSONException inside an entry is caught for that entry
		// alone, so later entries still get rows. Any type other than the five handled here gets
		// no row.
		for(int i = 0; i<formdata.length(); i++){
			try {		
				JSONArray header = formdata.getJSONArray(i);
	        	String typname = (String)header.get(0);
	        	JSONObject widget = (JSONObject)header.get(1);
	        	
	        	if(typname.equals("text")){
	        		Log.d(TAG, "Textfeld");
	        		String label = widget.getString("label");
	        		final String xmlname = widget.getString("name");
	        		Log.d(TAG, label);
	        		Log.d(TAG, xmlname);
	        		
	        		ViewGroup parent = tl;
	        		View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamictext, null);
	        		view.setMinimumWidth(tlwidth);
	        		
	        		TextView tv = (TextView) view.findViewById(R.id.textView1);
	        		EditText et = (EditText) view.findViewById(R.id.editText1);
	        		// The tag carries the widget name so the listener can tell which answer to
	        		// update.
	        		et.setTag(xmlname);
	        		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        		    @Override
	        		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        		        boolean handled = false;
	        		        // Text is saved only when the keyboard's done action fires, not on
	        		        // every keystroke.
	        		        if (actionId == EditorInfo.IME_ACTION_DONE) {
	        		        	Log.d(TAG, "Eingabe beendet.");
	        		           EditText e = (EditText) v;
	        		           String s = (String) e.getTag();
	        		           saveStringAsAnswer(v.getText().toString(), s);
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
	        		parent.addView(view);
	        		// getString throws when there is no answer key. The outer catch then ends this
	        		// entry after the row has been added, so the field stays empty.
	        		String answer = widget.getString("answer");
	        		if(answer!=null){
	        			Log.d(TAG, "Answer: "+answer);
	        			et.setText(answer);
	        		}
	        	}
	        	
	        	else if(typname.equals("date")){
	        		Log.d(TAG, "Date");
	        		final String label = widget.getString("label");
	        		final String xmlname = widget.getString("name");
	        		Log.d(TAG, label);
	        		Log.d(TAG, xmlname);
	        		
	        		ViewGroup parent = tl;
	        		View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamicdate, null);
	        		
	        		TextView tv = (TextView) view.findViewById(R.id.dynDateText);
	        		EditText et = (EditText) view.findViewById(R.id.dynDateEdit);
	        		et.setTag(xmlname);
	        		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        		    @Override
	        		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        		        boolean handled = false;
	        		        // Accepts done or go. Input that fails checkDateString is not saved,
	        		        // but the keyboard is hidden either way.
	        		        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
	        		        	Log.d(TAG, "Eingabe beendet.");
	        		           EditText e = (EditText) v;
	        		           String s = (String) e.getTag();
	        		           String eingabe = v.getText().toString();
	        		           
	        		           if(checkDateString(eingabe)){
	        		        	   saveStringAsAnswer(eingabe, s);
	        		           }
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
	        		parent.addView(view);
	        		String answer = widget.getString("answer");
	        		if(answer!=null){
	        			Log.d(TAG, "Answer: "+answer);
	        			et.setText(answer);
	        		}
	        	}
	        	
	        	else if(typname.equals("checkbox")){
	        		Log.d(TAG, "Checkbox");
	        		String label = widget.getString("label");
	        		String xmlname = widget.getString("name");
	        		Log.d(TAG, label);
	        		Log.d(TAG, xmlname);
	        		
	        		ViewGroup parent = tl;
	        		View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamicswitch, null);
	        		
	        		TextView tv = (TextView) view.findViewById(R.id.dynSwitchText);
	        		tv.setText(label);

	        		final ToggleButton togglebutton = (ToggleButton)view.findViewById(R.id.dynSwitchToggle);
	        		togglebutton.setTag(xmlname);
	        		String on = getResources().getString(R.string.Switch_On);
	        		String off = getResources().getString(R.string.Switch_Off);
	        		togglebutton.setTextOff(off);
	        		togglebutton.setTextOn(on);
	        		togglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	        			@Override
	        			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        				
	        				String tag = (String) buttonView.getTag();
	        				
	        				// Checkbox answers are stored as the strings "1" and "0".
	        				String flag = "0";
	        				if(isChecked) flag = "1";
	        				
	        				saveStringAsAnswer(flag, tag);   				
	        			}    			
	        		});
	        		parent.addView(view);
					// The listener is attached before the stored state is restored, so
					// setChecked(true) fires it and saves "1" again, while setChecked(false) on an
					// unchecked button fires nothing. A missing answer is caught here, so the row
					// stays.
					try {
						String answer = widget.getString("answer");
						if(answer!=null){
		        			Log.d(TAG, "Answer: "+answer);
		        			if(answer.equals("1")) togglebutton.setChecked(true);
		        			else togglebutton.setChecked(false);
		        		}
					} 
					catch (JSONException e) {
						e.printStackTrace();
						Log.d(TAG, "No answer found for checkbox");
					}
	        	}
	        	
	        	else if(typname.equals("multiple")){
	        		Log.d(TAG, "Multi");
	        		
	        		String label = widget.getString("label");
	        		final String xmlname = widget.getString("name");
	        	
	        		Log.d(TAG, label);
	        		Log.d(TAG, xmlname);
	        		
	        		ViewGroup parent = tl;
	        		View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamicmulti, null);
	        		TextView tv = (TextView) view.findViewById(R.id.dynMultiText);
	        		
	        		tv.setText(label);
	        		
	        		final TextView tvResult = (TextView)view.findViewById(R.id.dynMultiAuswahl);
	        		tvResult.setTag(xmlname);	
	        		
	        		// Registered so that printSelectedOptions can find this row's text view by
	        		// name after the dialog closes.
	        		allResultTexts.add(tvResult);
	        		
	        		// Turns the stored comma list of values back into labels for display, so "a,c"
	        		// becomes "A,C". A missing answer is caught and leaves the text empty.
	        		try {
						String answer = widget.getString("answer");
						String[] chosen = answer.split(",");
						
						String showtext = new String("");
						int zaehler = 0;
						
						for(int h = 0; h<chosen.length; h++) {
							String answername = new String(chosen[h].toString());
				    		String answerlabel = getLabelWithValue(xmlname,answername);
				    		if(zaehler==0) {
				    			showtext += answerlabel;
				    			zaehler++;
				    		}
				    		else showtext += ","+answerlabel;
						}		
						tvResult.setText(showtext);
							
					} 	
	        		catch (JSONException e) {
						e.printStackTrace();
						Log.d(TAG, "No answer found for display");
					}
	        		
	        		Button button = (Button)view.findViewById(R.id.dynMultiButton);
	        		button.setTag(xmlname);
	        		// Looks up the widget by the button's tag at click time, so the dialog
	        		// reflects the latest stored answer rather than the one present when the row
	        		// was built.
	        		button.setOnClickListener(new View.OnClickListener() {
	        	     public void onClick(View v) {
	        	    	 Log.d(TAG, "ClickOnOpenDialogButton");
	        	    	 Button b = (Button) v;
	        	    	 String tag =(String)b.getTag();
	        	    	 JSONObject jo = getJSONObjectWithName(tag);
	        	    	 try {
	        	    		 String label = jo.getString("label");
	        	    		 _dialogname = new String(label);
	    	        		 JSONArray options = jo.getJSONArray("options");
	    	        		 Log.d(TAG, "trying to find answers");
	    	        		 // Cleared first so that a widget without an answer does not inherit
	    	        		 // the previous dialog's answers.
	    	        		 _answers = null;
	    	        		 try {
	    	        			 String answer = jo.getString("answer");
	    	        			 if(answer!=null){
	    	        				 _answers = answer.split(",");
	    	        			 }
	    	        		 } 
	    	        		 catch (JSONException e) {
	    	        			 e.printStackTrace();
	    	        			 Log.d(TAG, "No answer found for multiple");
	    	        		 }
	    	         		Log.d(TAG, "Going on");
	    	    	       // New arrays sized to the option count; every selection starts as
	    	    	       // false.
	    	    	       _options = new CharSequence[options.length()];
	    	               _selections = new boolean[options.length()]; 
	    	               _values = new CharSequence[options.length()];
	    	               
	    	               for(int j = 0; j<options.length(); j++){
		        	    		 JSONObject item = options.getJSONObject(j);
		        	    		 
		        	    		 if(item!=null){
		        	    			 String itemlabel = item.getString("label");
		        	    			 String value = item.getString("value");
		        	    			 Log.d(TAG, itemlabel);
		        	    			 _options[j] = itemlabel;
		        	    			 _values[j] = value; 
		        	    			 // _xmlname is set inside the item loop, so it takes this
		        	    			 // widget's name only when at least one option exists.
		        	    			 _xmlname = tag;
		        	    		 }
	    	               }
	    	               
	    	               // pre-select the options already stored as answers
	    	               if(_answers!=null){
	    	            	   // Compares every option value with every stored answer: stored
	    	            	   // "a,c" over values a,b,c marks indices 0 and 2.
	    	            	   for(int l = 0; l<_values.length; l++){
	    	            		   String val = (String)_values[l];
	    	            		   Log.d(TAG,val);
	    	            		   for(int m = 0; m<_answers.length; m++){
	    	            			   String ans = _answers[m];
	    	            			   Log.d(TAG, ans);
	    	            			   if(ans.equals(val)){
	    	            				   Log.d(TAG, ans + val+ " sind gleich");
	    	            				   _selections[l] = true;
	    	            			   }
	    	            			   else Log.d(TAG, ans + val+" sind nicht gleich");
	    	            		   }
	    	            	   }
	    	               }
	    	               
	    	               
	    	               // new id each time so onCreateDialog builds the dialog with the current options
	    	               dialogid++; 
	            	       showDialog(dialogid);  
	            	       
	        	    	  
	        	    	 } 
	        	    	 catch (JSONException e) {
	        				e.printStackTrace();
	        			 }
	        	     }
	        		});
	        		Log.d(TAG, "Tag: "+xmlname);
	        		parent.addView(view);
	        	}
	        	
	        	else if(typname.equals("select")){
		        	Log.d(TAG, "Select");
		        	
		        	String label = widget.getString("label");
		        	final String xmlname = widget.getString("name");
		        	// Stays null when the widget has no answer, so no spinner position is restored
		        	// below.
		        	String answer = null;
		        	try{
		        		answer = widget.getString("answer");
		        	}
		        	catch (JSONException e) {
						e.printStackTrace();
					}
		        	
        	 
		        	JSONArray options = widget.getJSONArray("options");
        	 
		        	Log.d(TAG, label);
		        	Log.d(TAG, xmlname);
		        	
		        	ViewGroup parent = tl;
	        		View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamicselect, null);
	        		TextView tv = (TextView) view.findViewById(R.id.dynSelText);
	        		tv.setText(label);
	        		Spinner sp = (Spinner)view.findViewById(R.id.dynSelSpinner);
	        		sp.setTag(xmlname);
	        		Log.d(TAG, "Tag: " + xmlname);
	        			        		
	        		// Only labels go into the adapter; a picked label is mapped back to its value
	        		// through getValueWithLabel.
	        		ArrayList<String> optionen= new ArrayList<String>();
	        		
	        		for(int j = 0; j<options.length(); j++){
        	    		 JSONObject item = options.getJSONObject(j);
        	    		 
        	    		 if(item!=null){        	    			 
        	    			 String itemlabel = item.getString("label");
        	    			 Log.d(TAG, itemlabel);
        	    			 optionen.add(itemlabel);
        	    		 }
	        		}
	        		
	        		Log.d(TAG, "Anzahl Optionen: "+optionen.size());
	        		
	        		ArrayAdapter<String> arrayAdater= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, optionen);
	        		arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        		
                    sp.setAdapter(arrayAdater);
                    
                    sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		    	    	{

		    					@Override
		    					public void onItemSelected(AdapterView<?> parent, View view,int pos,long id) 
		    					{		 
		    						 
		    						  // If two options share a label, getValueWithLabel returns
		    						  // the first one's value.
		    						  String text = parent.getSelectedItem().toString();
		    						  
		    						  Spinner s = (Spinner) parent;
		    						  String tag = (String) s.getTag();
		    						  String value = getValueWithLabel(tag,text);
		    							
		    						  saveStringAsAnswer(value,tag);
		    					 }

		    					@Override
		    					public void onNothingSelected(AdapterView<?> arg0) {
		    					}			 
		    	    	});
                    
                    parent.addView(view);
                    
                    // Selects the spinner position whose option value equals the stored answer;
                    // with duplicate values the last match stands.
                    for(int j = 0; j<options.length(); j++){
        	    		 JSONObject item = options.getJSONObject(j);
        	    		 
        	    		 if(item!=null){  
        	    			 item.getString("label");
        	    			 String itemvalue = item.getString("value");
        	    			 if(answer!=null && answer.equals(itemvalue)){
        	    				 sp.setSelection(j,true);
        	    			 }
        	    		}
                    } 
		        }	
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * These lifecycle overrides only delegate to the superclass.
	 */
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
	 * Writes the answer into the widget object found by name, in place inside
	 * DataManager.jarrMoreOptions, then stores the whole array as a JSON string under the
	 * "dynoptions" key. Nothing happens when no widget has that name. A null answer removes the
	 * answer key, because put drops the mapping for null. commit writes synchronously on the
	 * calling thread.
	 */
	public void saveStringAsAnswer(String answer, String xmlname){ 

		Log.d(TAG, "saveStringAsAnswer");
		Log.d(TAG, "Answer:"+answer+"  tag:"+xmlname);
		
		JSONObject jo = getJSONObjectWithName(xmlname);	
		if(jo!=null){	
			try{
			jo.put("answer", answer);
			
			TaxiApplication myApplication = TaxiApplication.getInstance(this);
			SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
			
			SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
			String json = DataManager.jarrMoreOptions.toString();
			Log.d(TAG,"jo to String: "+json);
			prefsEditor.putString("dynoptions", json);
			prefsEditor.commit();
			Log.d(TAG, "Changes commited");
			}
			catch (JSONException e) {
				Log.d(TAG, "saveStringAsAnswer JSON exception");
				e.printStackTrace();
			} 
		}		
	}
	
	/**
	 * Scans the array in order and returns the first widget whose name matches, or null for a null
	 * name or no match. Entries that fail to parse, including those without a name, are logged and
	 * skipped.
	 */
	public JSONObject getJSONObjectWithName(String name) {
		
		if(name!=null) {
			
			JSONArray formdata = DataManager.jarrMoreOptions;
			
			for(int i = 0; i<formdata.length(); i++){
				try {		
					JSONArray header = formdata.getJSONArray(i);
		        	String typname = (String)header.get(0);
		        	JSONObject widget = (JSONObject)header.get(1);
		        	
		        	String xmlname = widget.getString("name");
		        	if(name.equals(xmlname)){
		        		return widget;
		        	}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;	
	}
	
	/**
	 * Maps a display label to its stored value within the named widget's options. The first match
	 * wins; the result is null if the widget, its options or the label is not found.
	 */
	public String getValueWithLabel(String xmlname, String label) {
		
		JSONObject o = getJSONObjectWithName(xmlname);
		if(o!=null){
			try {
				JSONArray options = o.getJSONArray("options");
				
				for(int i = 0; i<options.length(); i++){
					JSONObject itemlist = options.getJSONObject(i);
		    		String l = itemlist.getString("label");
		    		
		    		if(l.equals(label)) {		    			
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
	 * Reverse of getValueWithLabel: maps a stored value to the first option label that has it, or
	 * null.
	 */
	public String getLabelWithValue(String xmlname, String value) {
		
		JSONObject o = getJSONObjectWithName(xmlname);
		if(o!=null){
			try {
				JSONArray options = o.getJSONArray("options");
				
				for(int i = 0; i<options.length(); i++){
					JSONObject itemlist = options.getJSONObject(i);
		    		String v = itemlist.getString("value");
		    		
		    		if(v.equals(value)) {		    			
		    			String label = itemlist.getString("label");		    			
		    			return label;
		    		}
		    	}
			} 
			catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "get LabelWithValueJSON exception");
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the first registered result view whose tag equals the given name, or null if none
	 * does.
	 */
	public TextView getResultTextViewWithTag(String tag) {
		TextView t = null;
		for(int i = 0; i<allResultTexts.size(); i++){
			t = allResultTexts.get(i);
			String testtag = (String)t.getTag();
			if(testtag.equals(tag)) return t;
		}
		t = null;
		return t;		
	}

	@Override
	public void onClick(View v) {
		// Closes the activity. No save is needed here, because each edit has already been
		// persisted when it was made.
		if(v.getId() == R.id.optionsBackButton){
			finish();
		}		
	}  
}
