/*
 * Builds an options form at runtime from the JSON array DataManager.jarrMoreOptions, adding one
 * row per entry for text, date, on/off checkbox, single-choice select and multiple-choice kinds.
 * Each edit is written back straight away through saveStringAsAnswer, which finds the entry by its
 * name, sets its "answer" and commits the whole array as JSON text to shared preferences. Each row
 * finds its entry through the name stored as a view tag. Multiple-choice rows share instance
 * fields: a row's button fills the option, value and selection arrays and _xmlname, then opens a
 * dialog whose OK button reads them in printSelectedOptions. Those fields must therefore be filled
 * before the dialog is shown.
 */
package com.elledor.tb34.activities;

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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elledor.tb34.DataManager;
import com.elledor.tb34.R;
import com.elledor.tb34.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener so the Back button needs no separate handler; the form rows use
 * anonymous listeners created in onCreate.
 */
public class MoreOptionsActivity extends Activity implements View.OnClickListener {

    /**
     * Log tag used by the save path; the other log calls spell out the same text directly.
     */
    private static final String TAG = "Taxi-eng";
    /**
     * Static, so it keeps counting across instances of this activity; each dialog open increments
     * it so showDialog gets an id it has not seen before.
     */
    static int dialogid = 0;
    /**
     * Title for the next multi-choice dialog, copied from the clicked row's label.
     */
    protected String _dialogname;
    /**
     * Labels shown in the dialog; _values and _selections are parallel arrays of the same length,
     * indexed by option position.
     */
    protected CharSequence _options[];
    /**
     * Stored values split on commas from the row's answer, or null when the row has none; used
     * only to pre-check matching options.
     */
    protected String _answers[];
    /**
     * Values stored in place of labels; _values[i] belongs to _options[i].
     */
    protected CharSequence _values[];
    /**
     * Checked state per option; the dialog is given this array, and the checks it holds are what
     * printSelectedOptions reads on OK.
     */
    protected boolean _selections[];

    /**
     * Name of the entry the open dialog edits; printSelectedOptions saves under it and finds the
     * row's display text by it.
     */
    String _xmlname;

    /**
     * Display TextView of each multiple row, tagged with the entry name, so a dialog result can be
     * written into the right row.
     */
    ArrayList<TextView> allResultTexts = new ArrayList<TextView>();

    /**
     * Only logs each toggle; the checked state itself is kept in _selections, which the dialog
     * updates as items are checked or unchecked.
     */
    public class DialogSelectionClickHandler implements
            DialogInterface.OnMultiChoiceClickListener {
        public void onClick(DialogInterface dialog, int clicked,
                boolean selected) {
            Log.d("Taxi-eng", _options[clicked] + " selected: " + selected);

        }
    }

    /**
     * Acts only on the positive button; closing the dialog any other way saves nothing, so the
     * stored answer and row text stay as they were.
     */
    public class DialogButtonClickHandler implements
            DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int clicked) {
            switch (clicked) {
                case DialogInterface.BUTTON_POSITIVE:
                    printSelectedOptions();
                    break;
            }
        }
    }

    /**
     * The id is ignored; the dialog is built from whatever the shared fields hold when it is
     * created. Returns null until a multiple row's button has filled _options.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (_options == null) {
            return null;
        }
        return new AlertDialog.Builder(this)
                .setTitle(_dialogname)
                .setMultiChoiceItems(_options, _selections,
                        new DialogSelectionClickHandler())
                .setPositiveButton("OK", new DialogButtonClickHandler())
                .create();
    }

    /**
     * Joins the selected values for storage and their labels for display. For example, if items 0
     * and 2 are checked with values "a","c" and labels "A","C", it stores "a,c" and shows "A,C".
     * It saves after each checked item, so the last save holds the full list. With nothing
     * checked, the stored answer is removed and the shown text becomes empty.
     */
    protected void printSelectedOptions() {
        String result = new String("");
        String showtext = new String("");
        int zaehler = 0;
        for (int i = 0; i < _options.length; i++) {
            Log.d("Taxi-eng", _options[i] + " selected: " + _selections[i]);
            if (_selections[i]) {
                String valuename = new String(_values[i].toString());
                String labelname = new String(_options[i].toString());
                // zaehler only ever moves from 0 to 1, serving as a first-item flag so commas go
                // only between items.
                if (zaehler == 0) {
                    result = result + valuename;
                    showtext = showtext + labelname;
                    zaehler++;
                } else {
                    result = result + "," + valuename;
                    showtext = showtext + "," + labelname;
                }

                Log.d("Taxi-eng", "Value: " + result);
                saveStringAsAnswer(result, _xmlname);
            }
        }
        if (zaehler == 0) {
            saveStringAsAnswer(null, _xmlname);
        }
        // The row's display view is found by the same name the answer was saved under.
        TextView tv = getResultTextViewWithTag(_xmlname);
        tv.setText(showtext);
    }

    /**
     * Accepts dd.MM.yyyy text whose parsed moment is not earlier than the current time. The parsed
     * date falls at midnight, so today's date is already before now and is rejected like a past
     * date; only later days pass. Empty text and a past date show a toast; text that fails to
     * parse only logs, with no toast. Every rejected case returns false, and the caller then saves
     * nothing.
     */
    public boolean checkDateString(String eingabe) {
        if (!eingabe.equals("")) {
            Log.d("Taxi-eng", "String is not empty");
            // SimpleDateFormat is lenient by default and parse reads from the start of the text,
            // so out-of-range fields roll over into the next unit and trailing text is ignored.
            SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");
            try {
                Date date = inputFormatter.parse(eingabe);
                if (date != null) {
                    Log.d("Taxi-eng", "String is of date format");
                    Date now = new Date();
                    if (!date.before(now)) {
                        Log.d("Taxi-eng", "Date is not before now");
                        return true;
                    } else {
                        Toast.makeText(this, R.string.TOAST_DateInPast, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
                }
            } catch (ParseException e) {
                e.printStackTrace();
                Log.d("Taxi-eng", "checkDateString ParseException");
            }
        } else {
            Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Called when the activity is first created.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout supplies the Back button and the optionslayout container that every generated
        // row is added to.
        setContentView(R.layout.options2);
        setTheme(android.R.style.Theme_Black);

        Button backBT = (Button) findViewById(R.id.optionsBackButton);
        backBT.setText(R.string.Button_Back);
        backBT.setOnClickListener(this);

        Log.d("Taxi-eng", "MoreOptionsActivity onCreate");

        android.widget.LinearLayout tl = (android.widget.LinearLayout) findViewById(R.id.optionslayout);

        int tlwidth = tl.getWidth();

        // Each entry is a two-element array: the kind as a string, then an object with label and
        // name, optionally answer, and for select and multiple an options list of label/value
        // objects. Kinds other than the five handled below produce no row.
        JSONArray formdata = DataManager.jarrMoreOptions;
        for (int i = 0; i < formdata.length(); i++) {
            // A JSONException ends only the current entry; rows already added stay, and the loop
            // goes on with the next entry.
            try {
                JSONArray header = formdata.getJSONArray(i);
                String typname = (String) header.get(0);
                JSONObject widget = (JSONObject) header.get(1);
                if (typname.equals("text")) {
                    Log.d("Taxi-eng", "Textfeld");
                    String label = widget.getString("label");
                    String xmlname = widget.getString("name");
                    Log.d("Taxi-eng", label);
                    Log.d("Taxi-eng", xmlname);
                    android.widget.LinearLayout parent = tl;
                    View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamictext,
                            null);

                    view.setMinimumWidth(tlwidth);

                    TextView tv = (TextView) view.findViewById(R.id.textView1);
                    EditText et = (EditText) view.findViewById(R.id.editText1);

                    // The entry name is kept on the view as its tag; the listener reads it back to
                    // know which entry to save.
                    et.setTag(xmlname);

                    // Saves on the keyboard's Done action only, so typing alone stores nothing.
                    // Returning true consumes the action after the keyboard is hidden.
                    et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId,
                                KeyEvent event) {
                            boolean handled = false;
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                Log.d("Taxi-eng", "Eingabe beendet.");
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
                    // getString throws when the key is absent, so a row without an answer ends in
                    // the outer catch after it is already shown, leaving the field empty.
                    String answer = widget.getString("answer");
                    if (answer != null) {
                        Log.d("Taxi-eng", "Answer: " + answer);
                        et.setText(answer);
                    }
                } else if (typname.equals("date")) {
                    Log.d("Taxi-eng", "Date");
                    String label = widget.getString("label");
                    String xmlname = widget.getString("name");
                    Log.d("Taxi-eng", label);
                    Log.d("Taxi-eng", xmlname);
                    android.widget.LinearLayout parent = tl;
                    View view = LayoutInflater.from(getBaseContext()).inflate(
                            R.layout.dynamicdate, null);

                    TextView tv = (TextView) view.findViewById(R.id.dynDateText);
                    EditText et = (EditText) view.findViewById(R.id.dynDateEdit);

                    et.setTag(xmlname);

                    // Works like the text row but also accepts the Go action, and saves only text
                    // that checkDateString accepts; rejected text stays in the field and the
                    // keyboard still closes.
                    et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId,
                                KeyEvent event) {
                            boolean handled = false;
                            if (actionId == EditorInfo.IME_ACTION_DONE
                                    || actionId == EditorInfo.IME_ACTION_GO) {
                                Log.d("Taxi-eng", "Eingabe beendet.");
                                EditText e = (EditText) v;
                                String s = (String) e.getTag();
                                String eingabe = v.getText().toString();
                                if (checkDateString(eingabe)) {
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
                    if (answer != null) {
                        Log.d("Taxi-eng", "Answer: " + answer);
                        et.setText(answer);
                    }
                } else if (typname.equals("checkbox")) {
                    Log.d("Taxi-eng", "Checkbox");
                    String label = widget.getString("label");
                    String xmlname = widget.getString("name");
                    Log.d("Taxi-eng", label);
                    Log.d("Taxi-eng", xmlname);
                    android.widget.LinearLayout parent = tl;
                    View view = LayoutInflater.from(getBaseContext()).inflate(
                            R.layout.dynamicswitch, null);

                    TextView tv = (TextView) view.findViewById(R.id.dynSwitchText);
                    tv.setText(label);

                    ToggleButton togglebutton = (ToggleButton) view
                            .findViewById(R.id.dynSwitchToggle);

                    togglebutton.setTag(xmlname);

                    // Toggle captions come from string resources, not from the entry.
                    String on = getResources().getString(R.string.Switch_On);
                    String off = getResources().getString(R.string.Switch_Off);

                    togglebutton.setTextOff(off);
                    togglebutton.setTextOn(on);

                    // Stores "1" when checked and "0" when unchecked, under the entry name held in
                    // the tag.
                    togglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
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

                    // Restoring happens after the listener is attached, so setChecked(true) on an
                    // unchecked toggle fires it and saves "1" again. setChecked(false) on a toggle
                    // that is already unchecked saves nothing. A missing answer is caught here so
                    // the row still appears.
                    try {
                        String answer = widget.getString("answer");
                        if (answer != null) {
                            Log.d("Taxi-eng", "Answer: " + answer);
                            if (answer.equals("1")) {
                                togglebutton.setChecked(true);
                            } else {
                                togglebutton.setChecked(false);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("Taxi-eng", "No answer found for checkbox");
                    }
                } else if (typname.equals("multiple")) {
                    Log.d("Taxi-eng", "Multi");
                    String label = widget.getString("label");
                    String xmlname = widget.getString("name");
                    Log.d("Taxi-eng", label);
                    Log.d("Taxi-eng", xmlname);
                    android.widget.LinearLayout parent = tl;
                    View view = LayoutInflater.from(getBaseContext()).inflate(
                            R.layout.dynamicmulti, null);

                    TextView tv = (TextView) view.findViewById(R.id.dynMultiText);
                    tv.setText(label);

                    TextView tvResult = (TextView) view.findViewById(R.id.dynMultiAuswahl);
                    tvResult.setTag(xmlname);

                    // Registered so printSelectedOptions can find this row's display by name
                    // later.
                    allResultTexts.add(tvResult);

                    // Turns the stored comma-separated values into labels for display; e.g. stored
                    // "a,c" with options a→A and c→C shows "A,C". A missing answer is caught here
                    // and leaves the display text unset.
                    try {
                        String answer = widget.getString("answer");
                        String chosen[] = answer.split(",");
                        String showtext = new String("");
                        int zaehler = 0;
                        for (int h = 0; h < chosen.length; h++) {
                            String answername = new String(chosen[h].toString());
                            String answerlabel = getLabelWithValue(xmlname, answername);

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
                        Log.d("Taxi-eng", "No answer found for display");
                    }

                    Button button = (Button) view.findViewById(R.id.dynMultiButton);
                    button.setTag(xmlname);

                    // Refills all shared dialog fields from this row's entry before opening the
                    // dialog, since the same fields serve every multiple row.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("Taxi-eng", "ClickOnOpenDialogButton");

                            Button b = (Button) v;
                            String tag = (String) b.getTag();

                            // The entry is looked up again from the shared array, so the answer
                            // seen here includes saves made since the form was built.
                            JSONObject jo = getJSONObjectWithName(tag);
                            try {
                                String label = jo.getString("label");
                                _dialogname = new String(label);

                                JSONArray options = jo.getJSONArray("options");

                                Log.d("Taxi-eng", "trying to find answers");
                                // Cleared first so answers from a previously opened row cannot
                                // pre-check options here.
                                _answers = null;

                                try {
                                    String answer = jo.getString("answer");
                                    if (answer != null) {
                                        _answers = answer.split(",");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.d("Taxi-eng", "No answer found for multiple");
                                }

                                Log.d("Taxi-eng", "Going on");

                                int numberOfOptions = options.length();

                                // New arrays on each click, so every option starts unchecked
                                // before the stored answers are applied.
                                _options = new CharSequence[numberOfOptions];
                                _selections = new boolean[numberOfOptions];
                                _values = new CharSequence[numberOfOptions];

                                for (int j = 0; j < options.length(); j++) {
                                    JSONObject item = options.getJSONObject(j);
                                    if (item != null) {
                                        String itemlabel = item.getString("label");
                                        String value = item.getString("value");
                                        Log.d("Taxi-eng", itemlabel);
                                        _options[j] = itemlabel;
                                        _values[j] = value;
                                        _xmlname = tag;
                                    }
                                }
                                // Pre-check the options that match the stored answers
                                if (_answers != null) {
                                    // Every value is compared with every stored answer; e.g.
                                    // values a,b,c and answers "c,a" check indexes 0 and 2, and
                                    // answers with no matching value are ignored.
                                    for (int l = 0; l < _values.length; l++) {
                                        String val = (String) _values[l];
                                        Log.d("Taxi-eng", val);
                                        for (int m = 0; m < _answers.length; m++) {
                                            String ans = _answers[m];
                                            Log.d("Taxi-eng", ans);
                                            if (ans.equals(val)) {
                                                Log.d("Taxi-eng", ans + val
                                                        + " sind gleich");
                                                _selections[l] = true;
                                            } else {
                                                Log.d("Taxi-eng", ans + val
                                                        + " sind nicht gleich");
                                            }
                                        }
                                    }
                                }

                                // A fresh id makes showDialog call onCreateDialog again instead of
                                // reshowing a cached dialog built for an earlier row.
                                dialogid++;
                                showDialog(dialogid);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    Log.d("Taxi-eng", "Tag: " + xmlname);

                    parent.addView(view);

                } else if (typname.equals("select")) {
                    Log.d("Taxi-eng", "Select");
                    String label = widget.getString("label");
                    String xmlname = widget.getString("name");
                    // The answer is optional for select rows; it stays null when absent, and then
                    // no option is preselected.
                    String answer = null;
                    try {
                        answer = widget.getString("answer");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    JSONArray options = widget.getJSONArray("options");

                    Log.d("Taxi-eng", label);
                    Log.d("Taxi-eng", xmlname);
                    android.widget.LinearLayout parent = tl;
                    View view = LayoutInflater.from(getBaseContext()).inflate(
                            R.layout.dynamicselect, null);

                    TextView tv = (TextView) view.findViewById(R.id.dynSelText);
                    tv.setText(label);
                    Spinner sp = (Spinner) view.findViewById(R.id.dynSelSpinner);
                    sp.setTag(xmlname);

                    Log.d("Taxi-eng", "Tag: " + xmlname);

                    // Only labels go to the spinner, and values are found again by label when an
                    // item is chosen, so two options with the same label both store the first
                    // one's value.
                    ArrayList<String> optionen = new ArrayList<String>();
                    for (int j = 0; j < options.length(); j++) {
                        JSONObject item = options.getJSONObject(j);
                        if (item != null) {
                            String itemlabel = item.getString("label");
                            Log.d("Taxi-eng", itemlabel);
                            optionen.add(itemlabel);
                        }
                    }

                    Log.d("Taxi-eng", "Anzahl Optionen: " + optionen.size());

                    ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this,
                            android.R.layout.simple_spinner_item, optionen);

                    arrayAdater
                            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    sp.setAdapter(arrayAdater);

                    // Maps the shown label back to its value and saves that, so the stored answer
                    // is a value rather than a label. A label with no match saves null, which
                    // removes the answer key.
                    sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                int pos, long id) {
                            // Dropdown managen
                            String text = parent.getSelectedItem().toString();
                            Spinner s = (Spinner) parent;
                            String tag = (String) s.getTag();
                            String value = getValueWithLabel(tag, text);

                            saveStringAsAnswer(value, tag);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    parent.addView(view);

                    // Preselect the option matching the stored answer
                    for (int j = 0; j < options.length(); j++) {
                        // Runs after the listener is attached, so a preselection can fire
                        // onItemSelected and save the same value again. If several options share
                        // the answer's value, the last one is selected.
                        JSONObject item = options.getJSONObject(j);
                        if (item != null) {
                            item.getString("label");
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

    /**
     * The lifecycle overrides only delegate to the base class; nothing needs saving here because
     * each change is committed as it happens.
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
     * Sets the named entry's answer in the shared DataManager array, then stores the entire array,
     * not just that entry, as JSON text under the dynoptions key. The object found is the one held
     * in the array, so the put changes what is then serialized. A null answer removes the key. A
     * null or unknown name saves nothing. commit writes synchronously, here on the UI thread that
     * runs the listeners.
     */
    public void saveStringAsAnswer(String answer, String xmlname) {
        Log.d(TAG, "saveStringAsAnswer");
        Log.d(TAG, "Answer:" + answer + "  tag:" + xmlname);
        JSONObject jo = getJSONObjectWithName(xmlname);
        if (jo != null) {
            try {
                jo.put("answer", answer);

                TaxiApplication myApplication = TaxiApplication.getInstance(this);
                SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
                SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

                // Convert to String, save as preference
                String json = DataManager.jarrMoreOptions.toString();
                Log.d(TAG, "jo to String: " + json);

                prefsEditor.putString("dynoptions", json);
                prefsEditor.commit();

                Log.d(TAG, "Changes commited");

            } catch (JSONException e) {
                Log.d(TAG, "saveStringAsAnswer JSON exception");
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans entries in order and returns the first widget object whose name equals the given one,
     * or null for a null name or no match. An entry that fails to parse is skipped rather than
     * ending the search. The result is the live object inside the array, which saveStringAsAnswer
     * relies on to update it.
     */
    public JSONObject getJSONObjectWithName(String name) {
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

    /**
     * Maps an option label to its value within the named entry, and the first match wins; e.g.
     * options {A→a, C→c} with label "C" give "c". Returns null for an unknown entry or no match; a
     * malformed option ends the search with null.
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
                Log.d("Taxi-eng", "JSON exception");
            }
        }
        return null;
    }

    /**
     * Does the reverse of getValueWithLabel, mapping a stored value to its label with the same
     * first-match and null rules; used to turn saved answers into display text.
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
                Log.d("Taxi-eng", "get LabelWithValueJSON exception");
            }
        }
        return null;
    }

    /**
     * Searches the registered multiple-row displays one by one by tag and returns null when no row
     * carries the tag.
     */
    public TextView getResultTextViewWithTag(String tag) {
        TextView t = null;
        for (int i = 0; i < allResultTexts.size(); i++) {
            t = allResultTexts.get(i);
            String testtag = (String) t.getTag();
            if (testtag.equals(tag)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Only the Back button is wired here; it finishes the activity with no further saving, since
     * each answer is already stored when it changes.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.optionsBackButton) {
            // Finish Activity
            finish();
        }
    }

}
