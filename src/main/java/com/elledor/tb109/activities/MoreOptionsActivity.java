/*
 * Builds an options form at runtime from DataManager.jarrMoreOptions, where each entry is a
 * two-element array holding a type name ("text", "date", "checkbox", "multiple" or "select") and a
 * widget object with a label, a name and, optionally, an answer and options. onCreate inflates one
 * row per entry, tags each input view with the widget's name, and fills it from the stored answer.
 * User input goes through saveStringAsAnswer, which writes the answer into that same shared array
 * and commits the whole array as JSON to shared preferences under "dynoptions". Multiple-choice
 * rows share the underscore fields: the row's button fills them, onCreateDialog builds a checklist
 * from them, and OK hands them to printSelectedOptions. onPause saves text and date fields whose
 * text differs from the stored answer.
 */
package com.elledor.tb109.activities;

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

import com.elledor.tb109.DataManager;
import com.elledor.tb109.R;
import com.elledor.tb109.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreOptionsActivity extends Activity implements View.OnClickListener{

  private static final String TAG = "Taxi-eng";

  /**
   * Static, so it keeps counting across instances of this activity. Each time a multiple-choice
   * dialog opens, it takes the next value as its dialog id.
   */
  static int dialogid=0;
  
  /**
   * Labels, checked flags and values of the multiple-choice entry whose dialog is open, aligned by
   * index. That entry's button fills them before showDialog, and onCreateDialog and
   * printSelectedOptions read them as they stand.
   */
  protected CharSequence[] _options;
  protected boolean[] _selections;
  protected CharSequence[] _values;
  /**
   * Stored values of the open entry, split at commas, or null when the entry has no answer.
   */
  protected String[] _answers;
  protected String _dialogname;
  /**
   * Name of the widget the open dialog belongs to. printSelectedOptions saves under this name and
   * uses it to find the result text view.
   */
  String _xmlname;

  /**
   * Result text views of multiple-choice rows, each tagged with its widget name and searched by
   * getResultTextViewWithTag.
   */
  ArrayList<TextView> allResultTexts = new ArrayList<TextView>();
  /**
   * Text and date fields in row order, each tagged with its widget name, so onPause can save input
   * that was never confirmed with Done.
   */
  ArrayList<EditText> allEditTexts = new ArrayList<EditText>();
  
  /**
   * The id is not read; the dialog is built from the current underscore fields. The click handler
   * passes a new id on every open, so a fresh dialog is built each time rather than a cached one
   * showing the previous entry's items.
   */
  protected Dialog onCreateDialog(int id) {
   
    Dialog dialog = null;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

      // The dialog gets the _selections array itself. DialogSelectionClickHandler only logs, so
      // the checked state that printSelectedOptions reads after OK comes from that array. Only OK
      // is wired, so closing the dialog any other way stores nothing.
      builder
               .setTitle(_dialogname)
               .setMultiChoiceItems(_options, _selections, new DialogSelectionClickHandler())
               .setPositiveButton("OK", new DialogButtonClickHandler());
      
      dialog = builder.create();
    return dialog;

  }
  
  /**
   * Joins the values of the checked items into the stored answer and their labels into the shown
   * text, both comma-separated in option order. For example, checked values "a" and "c" with
   * labels "A" and "C" store "a,c" and show "A,C". With nothing checked, the stored answer is
   * removed and the text view is set to an empty string.
   */
  protected void printSelectedOptions() {
    
    String result = new String("");
    String showtext = new String("");
    int zaehler = 0;
    // Walks the options in dialog order, so the joined strings follow option order, not the order
    // in which the user checked them.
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

        // Saved once per checked item with the list built so far, so the last save holds the full
        // list; three checked items make three writes to preferences.
        saveStringAsAnswer(result,_xmlname);
    }
    }
    // zaehler is still 0 only when nothing was checked, and the null answer then removes any
    // earlier choice.
    if (zaehler == 0) {
      saveStringAsAnswer(null,_xmlname);
    }
    
    // showtext anzeigen:
    TextView tv = getResultTextViewWithTag(_xmlname);
    // _xmlname selects the result view of the entry this dialog was opened for, so only that row's
    // text changes.
    tv.setText(showtext);
    
  }
  
  /**
   * Accepts a non-empty string in dd.MM.yyyy form that does not lie before today. It
   * shows a toast for an empty or past date. A ParseException only logs and returns false.
   */
  public boolean checkDateString(String eingabe) {
    boolean success=false;
    
    // Eingabe checken:
    if (!eingabe.equals("")) {
      Log.d(TAG,"String is not empty");
      
      // Leniency is left at its default, so out-of-range fields roll over instead of failing; for
      // example, day 32 is read as a day in the following month.
      SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");
      try {
        Date date = inputFormatter.parse(eingabe);
    
        if (date != null) {
          // it's valid
          Log.d(TAG,"String is of date format");
          
          // Check if it is in the past
          Date now = inputFormatter.parse(inputFormatter.format(new Date()));
          // A parsed date is midnight of that day and is compared with today's midnight, so
          // dates from today onward pass.
          if (!date.before(now)) {
            Log.d(TAG,"Date is not before now");
            success=true;
            
          } else {
            Toast.makeText(this, R.string.TOAST_DateInPast, Toast.LENGTH_SHORT).show();
          }
        } else {
          // it's invalid
          Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
          
        }
        
        
      } catch (ParseException e) {
        // Fehler beim Parsen
        e.printStackTrace();
        Log.d(TAG,"checkDateString ParseException");
      }
      
    } else {
      // An empty string gets the invalid-date toast and false, so onPause never saves a cleared
      // date field.
      Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
    }
    
    
    
    return success;
  }
  
 
 
  
  /**
   * Only logs the clicked option and keeps no state of its own.
   */
  public class DialogSelectionClickHandler implements
  DialogInterface.OnMultiChoiceClickListener {
    public void onClick(DialogInterface dialog, int clicked,
        boolean selected) {
      Log.d(TAG, _options[clicked] + " selected: " + selected);

    }
  }

  /**
   * Handles only the positive button, which turns the checked options into the stored answer and
   * the shown text.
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
        int tlwidth = tl.getWidth();
       
       
      // Rows are built from this shared array, and saveStringAsAnswer writes into the same widget
      // objects, so later lookups see saved answers without reloading.
      JSONArray formdata = DataManager.jarrMoreOptions;
     
      
        // Each entry is read as [type name, widget object]. A JSONException anywhere in an entry
        // ends work on that entry at the outer catch and the loop goes on to the next one; any row
        // already added stays on screen.
        for (int i=0; i<formdata.length();i++) {
         try {
          
          // Schlüssel auslesen
          JSONArray header = formdata.getJSONArray(i);
          String typname = (String) header.get(0);
          JSONObject widget = (JSONObject) header.get(1);
          
          // Für jede Obergruppe eine Zeile erzeugen:
          if (typname.equals("text")) {
            Log.d(TAG,"Textfeld");
            String label = widget.getString("label");
            String xmlname = widget.getString("name");
            
            Log.d(TAG,label);
            Log.d(TAG,xmlname);

            LayoutInflater inflat = LayoutInflater.from(getBaseContext());
            View view = inflat.inflate(R.layout.dynamictext,null);
            
            // Bekannte Breite übertragen
            view.setMinimumWidth(tlwidth);
            
            TextView tv = (TextView)view.findViewById(R.id.textView1);
            EditText et = (EditText)view.findViewById(R.id.editText1);
            // The tag carries the widget name, which the listener and onPause use to find the
            // widget to save into.
            et.setTag(xmlname);
            allEditTexts.add(et);
            // Set an editor action listener to get input
            et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
              public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                  Log.d(TAG,"Eingabe beendet.");
                  EditText e = (EditText) v;
                  String s = (String) e.getTag();
                  // The text is saved as typed, with no check.
                  saveStringAsAnswer(v.getText().toString(),s);
                  // Tastatur schließen
                  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                  imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
                  handled = true;
                }
                // Returning false for any other action leaves that action to the editor's normal
                // handling.
                return handled;
              }
            });
            // Tastatur schliessen
            InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
            
            
            tv.setText(label);
            tl.addView(view);
            
            // getString throws when the widget has no "answer". For a field that was never
            // answered, the outer catch is reached after the row was added, so the field simply
            // stays empty.
            String answer = widget.getString("answer");
            if (answer != null) {
              Log.d(TAG,"Answer: "+answer);
              et.setText(answer);
            }
            
          } else if (typname.equals("date")) {
            Log.d(TAG,"Date");
            
            String label = widget.getString("label");
            String xmlname = widget.getString("name");
            
            Log.d(TAG,label);
            Log.d(TAG,xmlname);

            LayoutInflater inflat = LayoutInflater.from(getBaseContext());
            View view = inflat.inflate(R.layout.dynamicdate,null);
            TextView tv = (TextView)view.findViewById(R.id.dynDateText);
            EditText et = (EditText)view.findViewById(R.id.dynDateEdit);
            et.setTag(xmlname);
            allEditTexts.add(et);
            // Set an editor action listener to get input
            et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
              public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Unlike the text row, Go also confirms the input here.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                  Log.d(TAG,"Eingabe beendet.");
                  EditText e = (EditText) v;
                  String s = (String) e.getTag();
                  String eingabe = v.getText().toString();
                  
                  
                  // Invalid input stays in the field but leaves the stored answer unchanged, and
                  // checkDateString shows a toast for an empty or past date.
                  if (checkDateString(eingabe)) {
                    saveStringAsAnswer(eingabe,s);
                  }
                  
                  
                  
                  // Tastatur schließen
                  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                  imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
                  handled = true;
                }
                return handled;
              }
            });
            // Tastatur schliessen
            InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
            
            
            tv.setText(label);
            tl.addView(view);
            
            // As with text rows, a missing answer throws after the row has been added, and the
            // field stays empty.
            String answer = widget.getString("answer");
            if (answer != null) {
              Log.d(TAG,"Answer: "+answer);
              et.setText(answer);
            }
          } else if (typname.equals("checkbox")) {
            Log.d(TAG,"Checkbox");

            String label = widget.getString("label");
            String xmlname = widget.getString("name");
            
            Log.d(TAG,label);
            Log.d(TAG,xmlname);

            LayoutInflater inflat = LayoutInflater.from(getBaseContext());
            View view = inflat.inflate(R.layout.dynamicswitch,null);
            TextView tv = (TextView)view.findViewById(R.id.dynSwitchText);
            tv.setText(label);
            ToggleButton togglebutton = (ToggleButton)view.findViewById(R.id.dynSwitchToggle);
            togglebutton.setTag(xmlname);
            String on = getResources().getString(R.string.Switch_On);
            String off = getResources().getString(R.string.Switch_Off
                );
            togglebutton.setTextOff(off);
            togglebutton.setTextOn(on);
            
            
            // The state is stored as "1" when on and "0" when off, under the button's tag.
            togglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
              
              public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // is the toggle on?
                String tag = (String)buttonView.getTag();
                String flag = "0";
                if (isChecked) {
                  flag="1";
                  
                } 
                saveStringAsAnswer(flag,tag);
                
              }
              
            });
            
            
            
            tl.addView(view);
            
            // The listener is attached before this restore. setChecked reports only real state
            // changes, so restoring can itself fire a save of the same value.
            try {
              String answer = widget.getString("answer");
              if (answer != null) {
                Log.d(TAG,"Answer: "+answer);
                // Any stored value other than "1" shows the button as off.
                if (answer.equals("1")) {
                  togglebutton.setChecked(true);
                } else {
                  togglebutton.setChecked(false);
                }
                
              }
            } catch (JSONException e) {
              e.printStackTrace();
              Log.d(TAG,"No answer found for checkbox");
            }
          } else if (typname.equals("multiple")){
            // Folgendes muss passieren:
            // 1. TextView mit den ausgewählten Einträgen
            // 2. Button mit Text zum öffnen des Dialog
            
            Log.d(TAG,"Multi");

            String label = widget.getString("label");
            String xmlname = widget.getString("name");
            
            Log.d(TAG,label);
            Log.d(TAG,xmlname);

            LayoutInflater inflat = LayoutInflater.from(getBaseContext());
            View view = inflat.inflate(R.layout.dynamicmulti,null);
            TextView tv = (TextView)view.findViewById(R.id.dynMultiText);
            tv.setText(label);
            
            TextView tvResult = (TextView)view.findViewById(R.id.dynMultiAuswahl);
            tvResult.setTag(xmlname);
            
            // remember all result textviews
            allResultTexts.add(tvResult);
            
  
            // Example: a stored answer "a,c", whose options label "a" as "A" and "c" as "C", shows
            // "A,C". A missing answer throws here, is caught, and the result view keeps its
            // inflated text.
            try {
              String answer = widget.getString("answer");
              String[] chosen = answer.split(",");
             
             
              String showtext = new String("");
              int zaehler = 0;
              for (int h = 0; h < chosen.length; h++) {
                String answername = new String(chosen[h].toString());
                String answerlabel = getLabelWithValue(xmlname,answername);
                
                if (zaehler == 0) {        
                  showtext = showtext+answerlabel;
                  zaehler++;
                } else {
                  showtext = showtext+","+answerlabel;
                 
                } 
                
              }
              // Text setzen
              tvResult.setText(showtext);
              
            } catch (JSONException e) {
              e.printStackTrace();
              Log.d(TAG,"No answer found for display");
            }
            
            
            
            Button button = (Button)view.findViewById(R.id.dynMultiButton);
            button.setTag(xmlname);
            button.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                Log.d(TAG,"ClickOnOpenDialogButton");
                
                //Name auslesen, auf den geklickt wurde
                Button b = (Button) v;
                String tag = (String) b.getTag();
                // The widget is looked up again by tag at click time, so the dialog reflects
                // answers saved since the row was built.
                JSONObject jo = getJSONObjectWithName(tag);

                
                
                JSONArray options;
                
                String label;
                try {
                  label = jo.getString("label");
                  _dialogname = new String(label);
               
                  options = jo.getJSONArray("options");
                      
                  
                  // Answers finden
                  Log.d(TAG,"trying to find answers");
                  _answers = null;
                  try {
                    String answer = jo.getString("answer");
                    if (answer != null) {
                      // _answers is cleared first, so it only holds this entry's answer.
                      _answers = answer.split(",");
                    }
                  } catch (JSONException e1) {
                    e1.printStackTrace();
                    Log.d(TAG,"No answer found for multiple");
                  }
                  
                  Log.d(TAG,"Going on");
                  
                  // New arrays sized to this entry's options replace the previous entry's, so
                  // onCreateDialog gets items, checks and values of equal length.
                  int numberOfOptions = options.length();
                  _options = new CharSequence[numberOfOptions];
                  _selections = new boolean[numberOfOptions];
                  _values = new CharSequence[numberOfOptions];
                  
                  for (int j=0; j<options.length();j++) {
                    JSONObject item = options.getJSONObject(j);
                    if (item != null) {
                      String itemlabel = item.getString("label");
                      String value = item.getString("value");
                      Log.d(TAG,itemlabel);
                      _options[j]=itemlabel;
                      _values[j]=value;
                      // Set per item, so _xmlname names this entry once it has at least one
                      // non-null option.
                      _xmlname = tag;
                    }
                  }
                  
                  
                  // Marks every value that equals any stored answer. Example: values a, b, c with
                  // a stored "c,a" give selections true, false, true.
                  if (_answers != null) {
                    for(int l=0; l<_values.length; l++) {
                      String val = (String) _values[l];
                      Log.d(TAG,val);
                      for(int m=0; m<_answers.length; m++) {
                        String ans = _answers[m];
                        Log.d(TAG,ans);
                        
                        if (ans.equals(val)) {
                          Log.d(TAG,ans+val+" sind gleich");
                          _selections[l]=true;
                        } else {
                          Log.d(TAG,ans+val+" sind nicht gleich");
                        }
                      }
                    }
                  }
                  
                  
                  
                  
                  // showDialog reuses a dialog already created for an id, so incrementing first
                  // makes each open build a new dialog from the arrays just filled.
                  dialogid++;
                  showDialog(dialogid);
                  
                } catch (JSONException e) {
                  e.printStackTrace();
                }
                
                
                
                
                
                
              }
            });
  
            
            
            Log.d(TAG,"Tag: "+xmlname);
            tl.addView(view);
            
            
          } else if (typname.equals("select")) {
            Log.d(TAG,"Select");

            String label = widget.getString("label");
            String xmlname = widget.getString("name");
            // The answer is optional here. Without one it stays null, and the loop below
            // preselects nothing.
            String answer = null;
            try {
              answer = widget.getString("answer");
            } catch (JSONException e1) {
              e1.printStackTrace();
            }
            JSONArray options = widget.getJSONArray("options");
            
            Log.d(TAG,label);
            Log.d(TAG,xmlname);

            LayoutInflater inflat = LayoutInflater.from(getBaseContext());
            View view = inflat.inflate(R.layout.dynamicselect,null);
            TextView tv = (TextView)view.findViewById(R.id.dynSelText);
            tv.setText(label);
            Spinner sp = (Spinner)view.findViewById(R.id.dynSelSpinner);

              
            // Adapter erzeugen und setzen:
            
            sp.setTag(xmlname);
            Log.d(TAG,"Tag: "+xmlname);
            ArrayList<String> optionen = new ArrayList<String>();
            // Only labels go into the adapter; on selection, the value is found again from the
            // label.
            for (int j=0; j<options.length();j++) {
              JSONObject item = options.getJSONObject(j);
              if (item != null) {
                String itemlabel = item.getString("label");
                Log.d(TAG,itemlabel);
                optionen.add(itemlabel);
              }
            }
            
            Log.d(TAG,"Anzahl Optionen: "+optionen.size());
            
            ArrayAdapter<String> arrayAdater = 
                new ArrayAdapter<String>(this,
                             android.R.layout.simple_spinner_item,optionen);
            arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            
            sp.setAdapter(arrayAdater);
            // Listener auf Itemvorgang setzen:
            sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
              public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String text = parent.getSelectedItem().toString();
                
                Spinner s = (Spinner)parent;
                String tag = (String)s.getTag();
                // The value is looked up by the shown label, so if labels repeat, the first
                // matching option's value is saved.
                String value=getValueWithLabel(tag,text);
                saveStringAsAnswer(value,tag);
                
              }

              public void onNothingSelected(AdapterView<?> parent) {
                
              }
            });
            
            tl.addView(view);
            
            // Prüfen, ob es eine gespeicherte Antwort gibt:
            for (int j=0; j<options.length();j++) {

              JSONObject item = options.getJSONObject(j);
              if (item != null) {
                item.getString("label");
                String itemvalue = item.getString("value");
                if (answer != null) {
                  if (answer.equals(itemvalue)) {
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
       // Text and date fields left without the Done action, e.g. by Back, are saved here when
       // they differ from the stored answer. A date is saved only if checkDateString accepts it.
       for (int i=0; i<allEditTexts.size(); i++) {
         EditText et = allEditTexts.get(i);
         String xmlname = (String) et.getTag();
         String eingabe = et.getText().toString();
         // optString returns an empty string for a missing answer, so an empty field with no
         // stored answer is not saved.
         if (!eingabe.equals(getJSONObjectWithName(xmlname).optString("answer"))
             && (et.getId()!=R.id.dynDateEdit || checkDateString(eingabe))) {
           saveStringAsAnswer(eingabe,xmlname);
         }
       }
    }
    
    /**
     * Looks up the widget by name, sets or replaces its "answer" in place, then serializes the
     * whole options array and commits it synchronously under "dynoptions", so every call rewrites
     * the entire stored form. A null answer removes the key, as JSONObject.put does for null. An
     * unknown name changes nothing.
     */
    public void saveStringAsAnswer(String answer,String xmlname) {
      // Zugriff auf die currentSharedPrefs
      
      Log.d(TAG,"saveStringAsAnswer");
      Log.d(TAG,"Answer:"+answer+"  tag:"+xmlname);
      
      JSONObject jo = getJSONObjectWithName(xmlname);
      if (jo != null) {
       
        
        try {
          jo.put("answer",answer);
         
          TaxiApplication myApplication = TaxiApplication.getInstance(this);
          SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
         
          SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
          String json = DataManager.jarrMoreOptions.toString();
          
          
          Log.d(TAG,"jo to String: "+json);
          prefsEditor.putString("dynoptions", json);
          prefsEditor.commit();
          Log.d(TAG,"Changes commited");
        } catch (JSONException e) {
          Log.d(TAG,"saveStringAsAnswer JSON exception");
          e.printStackTrace();
        }
       
      } 
    }
    
    
    // liefert das zum Namen zugehörige JSONObject
    public JSONObject getJSONObjectWithName(String name) {
      
      // Linear search that returns the first widget whose "name" matches. Entries that throw are
      // skipped, and a null name or no match returns null.
      if (name !=null) {
        JSONArray formdata = DataManager.jarrMoreOptions;
       
        // Suchen, für welches das Tag gilt
        for (int i=0; i<formdata.length();i++) {
          try {
            JSONArray header = formdata.getJSONArray(i);
            // Der object type ist in header.get(0)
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
     * Maps a shown label to its stored value among the named widget's options, taking the first
     * match. Example: an option with label "A" and value "a" maps "A" to "a". An unknown widget,
     * an unknown label or a malformed option list gives null.
     */
    public String getValueWithLabel(String xmlname,String label) {
     
      JSONObject o = getJSONObjectWithName(xmlname);
      if (o != null) {
        JSONArray options;
        try {
          options = o.getJSONArray("options");
        
          for(int i=0; i<options.length();i++) {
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
     * The reverse of getValueWithLabel: maps a value to its label, taking the first match, and
     * returns null on no match or a JSON error.
     */
    public String getLabelWithValue(String xmlname,String value) {
      JSONObject o = getJSONObjectWithName(xmlname);
      if (o != null) {
        JSONArray options;
        try {
          options = o.getJSONArray("options");
        
          for(int i=0; i<options.length();i++) {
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
     * Returns the first multiple-choice result view whose tag equals the given tag, or null when
     * no row was built for that name.
     */
    public TextView getResultTextViewWithTag(String tag) {
      
      for (int i=0; i<allResultTexts.size(); i++) {
        TextView t = allResultTexts.get(i);
        String testtag = (String)t.getTag();
        if (testtag.equals(tag)) {
          return t;
        }        
      }
      
      return null;
      
    }

    /**
     * Only the back button is routed here, and it closes the screen. Text and date fields not yet
     * confirmed with Done are saved in onPause.
     */
    public void onClick(View v) {
      if (v.getId()==R.id.optionsBackButton) {
        MoreOptionsActivity.this.finish();
      }
      
    }
   
    
}
