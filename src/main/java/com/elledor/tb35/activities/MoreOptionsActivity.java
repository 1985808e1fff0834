/*
 * Builds a settings form at runtime from DataManager.jarrMoreOptions. Each entry is a two-element
 * array: a type string (text, date, checkbox, multiple or select) and a JSON object with a label,
 * a name, an optional answer and, for the choice types, options that each have a label and a
 * value. onCreate adds one row per entry and wires a listener to it. On user input, that listener
 * calls saveStringAsAnswer, which writes the answer into the same JSON object and stores the whole
 * array as one string under "dynoptions" in the application's shared preferences. Multiple-choice
 * rows share the activity's _options, _values, _selections, _xmlname and _dialogname fields: the
 * row's button fills them, showDialog builds a dialog from them, and the dialog's OK button reads
 * them back in printSelectedOptions.
 */
package com.elledor.tb35.activities;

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

import com.elledor.tb35.DataManager;
import com.elledor.tb35.R;
import com.elledor.tb35.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself listens only for the back button; every generated row gets its own anonymous
 * listener.
 */
public class MoreOptionsActivity extends Activity implements View.OnClickListener {
    static final private String TAG = "Taxi-eng";
	/**
	 * Stored values of the multiple-choice widget being edited, split at commas; null when that
	 * widget has no answer.
	 */
	protected String [] _answers;
	/**
	 * Parallel arrays, index for index: _options holds the labels shown in the dialog, _values the
	 * matching stored values, and _selections which ones are ticked. The dialog writes the user's
	 * ticks into _selections.
	 */
	protected CharSequence[] _options;
	protected CharSequence[] _values;
	protected boolean []_selections;
	/**
	 * Title of the next multiple-choice dialog, taken from the widget's label.
	 */
	protected String _dialogname;
	/**
	 * Name of the widget the open dialog edits; printSelectedOptions saves under it and finds the
	 * row's result view by it.
	 */
	String _xmlname;
	/**
	 * Static and incremented before each showDialog call, so every opening uses a new id.
	 * onCreateDialog therefore builds a fresh dialog from the current fields, instead of reusing
	 * the cached dialog of an earlier widget.
	 */
	static int dialogid = 0;
	/**
	 * Joins the values of the ticked items into the stored answer and their labels into the
	 * displayed text, both comma separated. For labels A, B, C with values a, b, c and selections
	 * true, false, true, it saves "a,c" and shows "A,C".
	 */
	protected void printSelectedOptions(){
		String result = new String("");
		String showtext = new String("");
		// Only marks whether the first item has been written, so a comma goes before every later
		// item; it never exceeds 1.
		int zaehler = 0;
		for (int i=0; i < _options.length;i++) {
			Log.d(TAG, _options[i] + " selected: " + _selections[i]);
			if(_selections[i]==true){
				String valuename = new String(_values[i].toString());
				String labelname = new String(_options[i].toString());
				if(zaehler == 0){
					result = result + valuename;
					showtext = showtext + labelname;
					zaehler++;
				} else {
					result = result + "," + valuename;
					showtext = showtext + "," + labelname;
				}
				Log.d(TAG, "Value: "+result);
			}
		}
		// Runs once after the loop with the full list; an empty selection removes the stored answer.
		saveStringAsAnswer(zaehler == 0 ? null : result,_xmlname);

		// Only result views registered in allResultTexts by multiple rows can be found here,
		// matched by their widget-name tag.
		TextView tv = getResultTextViewWithTag(_xmlname);
		tv.setText(showtext);
	}
	/**
	 * Runs the first time each id is passed to showDialog. Passing _selections as the checked
	 * items makes the dialog tick the stored answers and record the user's changes in that same
	 * array.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this)
		.setTitle(_dialogname)
		.setMultiChoiceItems(_options, _selections, new DialogSelectionClickHandler())
		.setPositiveButton("OK", new DialogButtonClickHandler()).create();

	}
	/**
	 * Only logs each tick; the selection itself is kept in _selections by the dialog.
	 */
	public class DialogSelectionClickHandler implements
	DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int clicked,
				boolean selected) {
			Log.d(TAG, _options[clicked] + " selected: " + selected);
		}
	}
	/**
	 * Only the positive button is handled; pressing it commits the current ticks through
	 * printSelectedOptions.
	 */
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int clicked) {
			switch(clicked) {
			case Dialog.BUTTON_POSITIVE:
				printSelectedOptions();
				break;
			}
		}
	}
	/**
	 * Returns true only for a non-empty string that parses with the pattern day.month.year, such
	 * as 24.12.2030, and is not before the current moment. Every rejected case shows a toast
	 * except a parse failure, which only logs.
	 */
	public boolean checkDateString(String eingabe){
		if(!eingabe.equals("")){
			Log.d(TAG,"String is not empty");
			SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");

			Date date;

			try {
				// SimpleDateFormat is lenient by default, so out-of-range fields such as day 32
				// roll over into the next month rather than failing to parse.
				date = inputFormatter.parse(eingabe);
				if(date != null){
					Log.d(TAG,"String is of date format");
					Date now = new Date();
					if(!date.before(now)){
						Log.d(TAG,"Date is not before now");
						return true;
					} else {
						Toast.makeText(this, R.string.TOAST_DateInPast, Toast.LENGTH_SHORT).show();
					}

				} else {
					Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
				}
			} catch (ParseException e) {
				e.printStackTrace();
				Log.d(TAG,"checkDateString ParseException");
			}

		} else {
			Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
		}
		return false;
	}
    /**
     * Result views of multiple rows, each tagged with its widget name, so printSelectedOptions can
     * update the right one after its dialog closes.
     */
    ArrayList<TextView> allResultTexts=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options2);
        setTheme(android.R.style.Theme_Black);
        Button backBT = (Button) this.findViewById(R.id.optionsBackButton);
        backBT.setText(R.string.Button_Back);
        backBT.setOnClickListener(this);
        Log.d(TAG, "MoreOptionsActivity onCreate");

        LinearLayout tl = (LinearLayout) findViewById(R.id.optionslayout);
        int tlwidth = tl.getWidth();
        // Entries are handled in array order, and rows are appended to optionslayout in that
        // order. A JSONException stops only the current entry, and any view already added for it
        // stays on screen.
        JSONArray formdata = DataManager.jarrMoreOptions;
        for (int i = 0; i < formdata.length(); i++) {
            try {
                // Index 0 is the type name and index 1 is the widget object.
                JSONArray header = formdata.getJSONArray(i);
                String typname = (String) header.get(0);
                JSONObject widget = (JSONObject) header.get(1);
                // Daten lesen
                if (typname.equals("text")) {
                    Log.d(TAG, "Textfeld");
                    String label = widget.getString("label");
                    final String xmlname = widget.getString("name");
                    Log.d(TAG, label);
                    Log.d(TAG, xmlname);
                    final LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                    final View view = inflater.inflate(R.layout.dynamictext, null);
                    view.setMinimumWidth(tlwidth);
                    final TextView tv = (TextView) view.findViewById(R.id.textView1);
                    final EditText et = (EditText) view.findViewById(R.id.editText1);
                    // The widget name travels as the view's tag, so the listener reads it from the
                    // view it receives.
                    et.setTag(xmlname);
                    et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView v, int actionId,
                                                      KeyEvent event) {
                            boolean isCorrect = false;
                            // Only the Done action saves, hides the keyboard and returns true to
                            // consume the event; other actions return false and keep their default
                            // handling.
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                Log.d(TAG, "Eingabe beendet.");
                                EditText e = (EditText) v;
                                String s = (String) e.getTag();
                                saveStringAsAnswer(v.getText().toString(), s);
                                isCorrect = true;
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
                            }
                            return isCorrect;

                        }
                    });
                    final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
                    tv.setText(label);
                    tl.addView(view);
                    // getString throws when the widget has no answer yet. The row was added just
                    // before, so it stays with an empty field and only the rest of this entry is
                    // skipped.
                    String answer = widget.getString("answer");
                    if (answer != null) {
                        Log.d(TAG, "Answer: " + answer);
                        et.setText(answer);
                    }
                } else if (typname.equals("date")) {
                    Log.d(TAG, "Date");
                    String label = widget.getString("label");
                    final String xmlname = widget.getString("name");
                    Log.d(TAG, label);
                    Log.d(TAG, xmlname);
                    final LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                    final View view = inflater.inflate(R.layout.dynamicdate, null);

                    final TextView tv = (TextView) view.findViewById(R.id.dynDateText);
                    final EditText et = (EditText) view.findViewById(R.id.dynDateEdit);
                    et.setTag(xmlname);
                    et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView v, int actionId,
                                                      KeyEvent event) {
                            boolean isCorrect = false;
                            // Done or Go always consume the event and hide the keyboard, but the
                            // text is saved only if checkDateString accepts it. Rejected input
                            // stays in the field unsaved.
                            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                                Log.d(TAG, "Eingabe beendet.");
                                EditText e = (EditText) v;
                                String s = (String) e.getTag();
                                String eingabe = v.getText().toString();

                                if (checkDateString(eingabe)) {
                                    saveStringAsAnswer(eingabe, s);

                                }
                                isCorrect = true;
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
                            }
                            return isCorrect;

                        }
                    });
                    final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
                    tv.setText(label);
                    tl.addView(view);
                    String answer = widget.getString("answer");
                    if (answer != null) {
                        Log.d(TAG, "Answer: " + answer);
                        et.setText(answer);
                    }

                } else if (typname.equals("checkbox")) {
                    Log.d(TAG, "Checkbox");
                    String label = widget.getString("label");
                    final String xmlname = widget.getString("name");
                    Log.d(TAG, label);
                    Log.d(TAG, xmlname);
                    final LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                    final View view = inflater.inflate(R.layout.dynamicswitch, null);
                    final TextView tv = (TextView) view.findViewById(R.id.dynSwitchText);
                    tv.setText(label);
                    final ToggleButton togglebutton = (ToggleButton) view.findViewById(R.id.dynSwitchToggle);
                    togglebutton.setTag(xmlname);
                    String on = getResources().getString(R.string.Switch_On);
                    String off = getResources().getString(R.string.Switch_Off);
                    togglebutton.setTextOff(off);
                    togglebutton.setTextOn(on);
                    // Saves "1" when checked and "0" when not, under the widget name held in the
                    // tag.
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

                    tl.addView(view);
                    // A missing answer is caught here, so the toggle keeps its layout default.
                    // Restoring happens after the listener is attached, so a setChecked call that
                    // changes the state saves the same value again.
                    try {
                        String answer = widget.getString("answer");
                        if (answer != null) {
                            Log.d(TAG, "Answer: " + answer);
                            // Only the exact string "1" counts as on; any other stored value sets
                            // the toggle off.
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
                } else if (typname.equals("multiple")) {
                    Log.d(TAG, "Multi");
                    String label = widget.getString("label");
                    final String xmlname = widget.getString("name");
                    Log.d(TAG, label);
                    Log.d(TAG, xmlname);
                    final LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                    final View view = inflater.inflate(R.layout.dynamicmulti, null);
                    TextView tv = (TextView) view.findViewById(R.id.dynMultiText);
                    tv.setText(label);
                    // Tagged and registered in allResultTexts so printSelectedOptions can later
                    // find this view by widget name.
                    TextView tvResult = (TextView) view.findViewById(R.id.dynMultiAuswahl);
                    tvResult.setTag(xmlname);
                    allResultTexts.add(tvResult);

                    // Turns the stored values back into labels for display: answer "a,c" with
                    // options a→A and c→C shows "A,C". A missing answer leaves the result text as
                    // the layout set it.
                    try {
                        String answer = widget.getString("answer");
                        String[] chosen = answer.split(",");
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
                        Log.d(TAG, "No answer found for display");
                    }

                    Button button = (Button) view.findViewById(R.id.dynMultiButton);
                    button.setTag(xmlname);
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "ClickOnOpenDialogButton");
                            Button b = (Button) v;
                            String tag = (String) b.getTag();
                            // The widget is looked up fresh in the shared array on every click, so
                            // an answer saved by the previous dialog shows as ticked.
                            JSONObject jo = getJSONObjectWithName(tag);
                            try {
                                String label = jo.getString("label");
                                _dialogname = new String(label);
                                JSONArray options = jo.getJSONArray("options");
                                Log.d(TAG, "trying to find answers");
                                // Reset first, so answers from a previously opened widget cannot
                                // carry over when this widget has none.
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
                                // New arrays sized to this widget's option count replace those of
                                // any earlier dialog.
                                _options = new CharSequence[numberOfOptions];
                                _selections = new boolean[numberOfOptions];
                                _values = new CharSequence[numberOfOptions];
                                for (int j = 0; j < options.length(); j++) {
                                    JSONObject item = options.getJSONObject(j);
                                    if (item != null) {
                                        String itemlabel = item.getString("label");
                                        String value = item.getString("value");
                                        Log.d(TAG, itemlabel);
                                        _options[j] = itemlabel;
                                        _values[j] = value;
                                        _xmlname = tag;
                                    }
                                }

                                // An option is ticked when its value equals any stored value;
                                // stored values that match no option are ignored.
                                if (_answers != null) {
                                    for (int l = 0; l < _values.length; l++) {
                                        String val = (String) _values[l];
                                        Log.d(TAG, val);
                                        for (int m = 0; m < _answers.length; m++) {
                                            String ans = _answers[m];
                                            Log.d(TAG, ans);
                                            if (ans.equals(val)) {
                                                Log.d(TAG, ans + val + " sind gleich");
                                                _selections[l] = true;
                                            } else {
                                                Log.d(TAG, ans + val + " sind nicht gleich");
                                            }
                                        }
                                    }
                                }

                                // showDialog with the new id calls onCreateDialog, which reads the
                                // fields just filled.
                                dialogid++;
                                showDialog(dialogid);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    Log.d(TAG, "Tag: " + xmlname);

                    tl.addView(view);
                } else if (typname.equals("select")) {
                    Log.d(TAG, "Select");
                    String label = widget.getString("label");
                    final String xmlname = widget.getString("name");
                    // Stays null when the widget has no answer, which leaves the spinner on its
                    // default position.
                    String answer = null;
                    try {
                        answer = widget.getString("answer");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    JSONArray options = widget.getJSONArray("options");
                    Log.d(TAG, label);
                    Log.d(TAG, xmlname);
                    final LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                    final View view = inflater.inflate(R.layout.dynamicselect, null);
                    TextView tv = (TextView) view.findViewById(R.id.dynSelText);
                    tv.setText(label);
                    final Spinner sp = (Spinner) view.findViewById(R.id.dynSelSpinner);
                    sp.setTag(xmlname);
                    Log.d(TAG, "Tag: " + xmlname);
                    // Spinner items are labels only. Their positions follow the options array,
                    // which the preselection loop below relies on.
                    ArrayList<String> optionen = new ArrayList<>();
                    for (int j = 0; j < options.length(); j++) {
                        JSONObject item = options.getJSONObject(j);
                        if (item != null) {
                            String itemlabel = item.getString("label");
                            Log.d(TAG, itemlabel);
                            optionen.add(itemlabel);
                        }
                    }
                    Log.d(TAG, "Anzahl Optionen: " + optionen.size());
                    ArrayAdapter<String> arrayAdater = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, optionen);
                    arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sp.setAdapter(arrayAdater);
                    sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                                   View view, int pos, long id) {
                            // Maps the chosen label back to its value; if two options share a
                            // label, the first one's value is saved.
                            String text = parent.getSelectedItem().toString();
                            Spinner s = (Spinner) parent;
                            String tag = (String) s.getTag();
                            String value = getValueWithLabel(tag, text);
                            saveStringAsAnswer(value, tag);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                            // do nothing
                        }
                    });

                    tl.addView(view);
                    // Selects the position whose value equals the stored answer; if several match,
                    // the last one wins.
                    for (int j = 0; j < options.length(); j++) {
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
     * These lifecycle overrides only delegate to the superclass. Nothing is saved on pause,
     * because each change is already committed by saveStringAsAnswer.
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
     * Writes the answer into the widget object held in DataManager.jarrMoreOptions, then
     * serializes the whole array and stores it under "dynoptions". Each save therefore rewrites
     * every answer. An unknown name saves nothing.
     */
    public void saveStringAsAnswer(String answer, String xmlname) {
        Log.d(TAG, "saveStringAsAnswer");
        Log.d(TAG, "Answer:" + answer + "  tag:" + xmlname);
        JSONObject jo = getJSONObjectWithName(xmlname);

        if (jo != null) {
            try {
                // The object belongs to the shared array, so the new answer is seen by later
                // lookups and included in the string below.
                jo.put("answer", answer);
                TaxiApplication myApplication = TaxiApplication.getInstance(this);
                SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
                SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
                String json = DataManager.jarrMoreOptions.toString();
                Log.d(TAG, "jo to String: " + json);
                prefsEditor.putString("dynoptions", json);
                // commit writes to storage before returning; its success flag is not checked here.
                prefsEditor.commit();
                Log.d(TAG, "Changes commited");
            } catch (JSONException e) {
                Log.d(TAG, "saveStringAsAnswer JSON exception");
                e.printStackTrace();
            }
        }
    }

    /**
     * A linear scan that returns the first widget whose name matches; entries that fail to parse
     * are skipped. A null name or no match gives null. The result is a live reference into the
     * shared array, not a copy.
     */
    public JSONObject getJSONObjectWithName(String name) {
        if (name != null) {
            JSONArray formdata = DataManager.jarrMoreOptions;
            for (int i = 0; i < formdata.length(); i++) {
                try {
                    JSONArray header = formdata.getJSONArray(i);
                    String typname = (String) header.get(0);
                    JSONObject widget = (JSONObject) header.get(1);
                    // Daten lesen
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
     * Returns the value of the first option with this label. It returns null when the widget is
     * not found, no option matches, or the options cannot be read.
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
                Log.d(TAG, "JSON exception");
            }
        }
        return null;
    }

    /**
     * The reverse of getValueWithLabel: the first option with this value gives its label,
     * otherwise the result is null.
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
                Log.d(TAG, "get LabelWithValueJSON exception");
            }
        }
        return null;
    }

    /**
     * Returns the first registered result view whose tag equals the given one, or null.
     */
    public TextView getResultTextViewWithTag(String tag) {
        TextView t;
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
     * Only the back button is registered with this listener, and it closes the activity.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.optionsBackButton) {
            this.finish();
        }

    }
}
