/*
 * Builds a form screen at runtime from the JSON array DataManager.jarrMoreOptions, where each
 * entry is a two-element array of a widget type name and a widget object with label, name, an
 * optional answer and, for choice types, options of label/value pairs. onCreate inflates one row
 * layout per entry for the text, date, checkbox, multiple and select types. It pre-fills each row
 * from the stored answer and wires a listener that writes edits back through saveStringAsAnswer.
 * That method updates the matching widget object in place and persists the whole array to shared
 * preferences under "dynoptions". Multiple-choice rows share activity fields (_options, _values,
 * _selections, _xmlname, _dialogname), which the row's button fills before showDialog and which
 * onCreateDialog and printSelectedOptions then read.
 */
package com.elledor.tb83.activities;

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

import com.elledor.tb83.DataManager;
import com.elledor.tb83.R;
import com.elledor.tb83.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the back button registered in onCreate; every dynamic
 * row uses its own anonymous listener.
 */
public class MoreOptionsActivity extends Activity implements View.OnClickListener{

	private static final String TAG = "Taxi-eng";
	/**
	 * Holds the comma-split stored answer of the multiple-choice row whose dialog is being opened;
	 * it is reset to null on each opening and read only while marking _selections.
	 */
	protected String[] _answers;
	protected String _dialogname;
	/**
	 * Incremented before every showDialog call so each opening uses an id not used before.
	 * Activity caches dialogs per id, so a fresh id makes onCreateDialog build a new dialog from
	 * the current arrays. Being static, the count carries across instances of this activity.
	 */
	static int dialogid=0;
	/**
	 * _options, _values and _selections are parallel arrays of the same length, one slot per
	 * option of the current multiple-choice row, holding its display label, its stored value and
	 * its checked state.
	 */
	protected CharSequence[] _options;
	protected CharSequence[] _values;
	protected boolean[] _selections;
	/**
	 * Name of the widget whose dialog is open; printSelectedOptions saves the answer of this
	 * widget and updates its display.
	 */
	String _xmlname;
	/**
	 * Result text views of all multiple-choice rows, each tagged with its widget name so
	 * getResultTextViewWithTag can find it.
	 */
	ArrayList <TextView> allResultTexts=new ArrayList<TextView>();
	


    /**
     * Called by showDialog. The multi-choice list is backed by the _selections array itself, which
     * the dialog updates in place as items are ticked, so nothing has to be copied back when OK is
     * pressed.
     */
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this)
        .setTitle(_dialogname)
        .setMultiChoiceItems(_options, _selections, new DialogSelectionClickHandler())
        .setPositiveButton("OK", new DialogButtonClickHandler())
        .create();
    }
	
    /**
     * Only logs the toggle; the checked state is already written into _selections by the dialog.
     */
    public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
        public void onClick(DialogInterface dialog, int clicked, boolean selected) {
            Log.d(TAG, _options[clicked] + " selected: " + selected);
        }
    }

    public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int clicked) {
            // Only OK leads to a save. Dismissing the dialog any other way leaves the stored
            // answer unchanged, and the next opening allocates fresh arrays anyway.
            switch(clicked) {
                case DialogInterface.BUTTON_POSITIVE:
                    printSelectedOptions();
                    break;
            }
        }
    }
    
    /**
     * Joins the values and labels of the ticked options, in list order, into two comma-separated
     * strings. With labels A, B, C, values a, b, c and ticks true, false, true, the saved answer
     * is "a,c" and the shown text is "A,C".
     */
    protected void printSelectedOptions() {
    	String result= new String("");
    	String showtext= new String("");
    	// Works as a first-item flag: it goes from 0 to 1 at the first ticked option and then
    	// stays 1, deciding whether a comma is needed.
    	int zaehler=0;
        for (int i=0; i<_options.length; i++) {
        	Log.d(TAG,_options[i] + " selected: " + _selections[i]);
        	
            if(_selections[i]) 
            {
            	String valuename =new String(_values[i].toString());
            	String labelname =new String(_options[i].toString());
                if (zaehler==0)
                {
               	result=result+valuename;
               	showtext=showtext+labelname;
               	zaehler++;	
                }
            	else
            	{
            	result=result+","+valuename; // CSV	
            	showtext=showtext+","+labelname;
            	}
                
                Log.d(TAG,"Value: "+ result);
                // Saved after each selected item, so the last save holds the full list. With
                // nothing selected the stored answer is cleared after the loop, and the
                // display below is set to empty.
                saveStringAsAnswer(result, _xmlname);
       
            }	
           
                      		
        }
    
        
        // Putting null into a JSONObject removes the key, so an empty selection leaves the widget
        // with no answer at all, which the multiple-choice row and its button treat as nothing
        // chosen.
        if (zaehler==0)
        {
        	saveStringAsAnswer(null, _xmlname);
        }
        
        // Finds the row's result view by the widget name kept in _xmlname and replaces its text
        // with the labels just joined.
        TextView tv= getResultTextViewWithTag(_xmlname);
    	tv.setText(showtext);
    
    	
    	}
    /**
     * Returns true only for a non-empty string that parses as day.month.year and is not earlier
     * than the current moment. Each false case except a parse exception shows a toast telling the
     * user why.
     */
    public boolean checkDateString(String eingabe)
    {
    	if(!eingabe.equals(""))
        { 
    		Log.d(TAG, "String is not empty");
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over into the
            // next unit instead of failing, and parse reads only a leading date and ignores any
            // trailing text.
            SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");
            
                  try
                  {
            // Text with no leading date makes parse throw ParseException, which the catch below
            // turns into false without a toast.
            Date date = inputFormatter.parse(eingabe); //parses the string
            if (date != null)  //checks the format
            {
            	Log.d(TAG, "String is of date format"); //this means that it is the correct format
            	Date now = new Date();
            	
            		if(date.before(now)==false) // checks if date is before actual
            		{
            		
            		Log.d(TAG, "Date is not before now");
            		return true;
            	
            	}	
            	else
            	{
            		Toast toast= Toast.makeText(this, R.string.TOAST_DateInPast, Toast.LENGTH_SHORT);
            		toast.show();
            		return false;
            	}
            	
            }else
            {                                   //What to do when the string can't be converted to a date
         		Toast toast= Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT);
         		toast.show();
            	 return false;  //return false
            }

            } catch (ParseException e) {     
            	 
            e.printStackTrace();  //In case of any exception
            Log.d(TAG,"checkDateString ParseException");
            return false;
            }

        } else{                                  
    		Toast toast= Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT);
    		toast.show();
    		return false;
        }

    }

    
	/**
	 * Sets up the layout and back button first, then reads each form entry. The try sits inside
	 * the loop, so a JSONException in one entry aborts only the rest of that entry.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.options2);
		setTheme(android.R.style.Theme_Black);
		
		Button backBT=(Button)findViewById(R.id.optionsBackButton);
		backBT.setText(R.string.Button_Back);
		backBT.setOnClickListener(this);
		
		Log.d(TAG,"MoreOptionsActivity onCreate");
		
		LinearLayout tl= (LinearLayout)findViewById(R.id.optionslayout);
		int tlwidth=tl.getWidth();
	                        
	        // Works on the shared array directly, so answers written by the listeners below change
	        // the same objects this loop reads.
	        JSONArray formdata= DataManager.jarrMoreOptions;

	                for(int i=0;i<formdata.length();i++)         
	                {
	                     
	                       try {
							// Each entry is expected as [typeName, widgetObject]. If the shapes
							// differ, the casts throw ClassCastException, which the JSONException
							// catch does not handle.
							JSONArray header= formdata.getJSONArray(i);
							String typname= (String) header.get(0);
							JSONObject widget=(JSONObject)header.get(1);
							// For text rows the widget name is stored as the EditText tag, so the
							// listener can tell which answer to save.
							if(typname.equals("text"))
							{
								Log.d(TAG,"Textfeld");
								String label=widget.getString("label");
								String xmlname=widget.getString("name");
								Log.d(TAG,label);
								Log.d(TAG,xmlname);
						        View view;
						 
						         view=LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamictext, null);
						         view.setMinimumWidth(tlwidth);
						         final TextView tv=(TextView)view.findViewById(R.id.textView1);
						         final EditText et= (EditText)view.findViewById(R.id.editText1);
						         et.setTag(xmlname);
						         et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						 			
						 			@Override
						 			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						                boolean handled = false;
						                
						                // Text is saved only when the keyboard's Done action
						                // fires; leaving the field any other way does not store
						                // what was typed.
						                if (actionId == EditorInfo.IME_ACTION_DONE) {
						                	Log.d(TAG,"Eingabe beendet.");
						                	
						                	EditText e=(EditText)v;
						                	
						                	String s=(String)e.getTag();
						                	saveStringAsAnswer(v.getText().toString(), s);
						                
						                	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						                	imm.hideSoftInputFromWindow(e.getWindowToken(), 0);            	
						                    handled = true;
						                }
						                return handled;
						            }
						        });
						         
						        InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						 		mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);

						        tv.setText(label);
						         
						          tl.addView(view);
						         
						         // getString throws rather than returning null when the key is
						         // absent. Because the row is already added, a widget without an
						         // answer only skips pre-filling, via the catch at the end of the
						         // loop body.
						         String answer = widget.getString("answer");
							     if (answer != null)
							     {
								          Log.d(TAG, "Answer: "+ answer);
								          et.setText(answer);
								          
							      }
								
							}else if(typname.equals("date"))
								{
								Log.d(TAG,"Date");
								String label=widget.getString("label");
								String xmlname=widget.getString("name");
								Log.d(TAG,label);
								Log.d(TAG,xmlname);
						        View view;
						 
						         view=LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamicdate, null);
						         final TextView tv=(TextView)view.findViewById(R.id.dynDateText);
						         final EditText et= (EditText)view.findViewById(R.id.dynDateEdit);
						         et.setTag(xmlname);
						         et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						 			
						 			@Override
						 			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						                boolean handled = false;
						    
						                
						                // Date rows also accept the Go action. An input rejected
						                // by checkDateString stays in the field but is not saved,
						                // and the keyboard is hidden either way.
						                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
						                	Log.d(TAG,"Eingabe beendet.");
						                	
						                	EditText e=(EditText)v;
						                	
						                	String s=(String)e.getTag(); //return a tag
						                	String eingabe=v.getText().toString();//returns a string
						                	
						                	if (checkDateString(eingabe)) //only a valid date that is not in the past is saved
						                		{
						
						                	saveStringAsAnswer(eingabe, s);
						                
						                			}
						                
						                	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						                	imm.hideSoftInputFromWindow(e.getWindowToken(), 0);            	
						                    handled = true;
						                }
						                return handled;
						            }
						        });
						         
						        InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						 		mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);

						        tv.setText(label);
						         
						          tl.addView(view);
						         
						         String answer = widget.getString("answer");
							     if (answer != null)
							     {
								          Log.d(TAG, "Answer: "+ answer);
								          et.setText(answer);
								          
							      }
								
								} 
							else if(typname.equals("checkbox"))
							{
								Log.d(TAG,"Checkbox");
								String label=widget.getString("label");
								String xmlname=widget.getString("name");
								Log.d(TAG,label);
								Log.d(TAG,xmlname);
						        View view;
						 
						         // Checkbox answers are stored as the strings "1" and "0".
						         view=LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamicswitch, null);
						         final TextView tv=(TextView)view.findViewById(R.id.dynSwitchText);
						         tv.setText(label);
						        final ToggleButton togglebutton=(ToggleButton)view.findViewById(R.id.dynSwitchToggle);
						 		togglebutton.setTag(xmlname);
						 				
						 		String on=getResources().getString(R.string.Switch_On);
						 		String off=getResources().getString(R.string.Switch_Off);
						 		
						 		togglebutton.setTextOff(off);
						 		togglebutton.setTextOn(on);
						         
						          tl.addView(view);
						         // The listener is attached before the stored answer is applied,
						         // so setChecked below fires it whenever the state changes and
						         // saves the same flag again.
						         togglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									
									
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
										
										String tag=(String)buttonView.getTag();
										
										String flag="0";
										
										if(isChecked==true)
										{
											flag="1";
										} else
										{
											flag="0";
										}
										
										saveStringAsAnswer(flag, tag);
										
										
									}
						        });
						        
						         
						        // A missing answer is caught here, leaving the toggle in its
						        // layout default.
						        try{
						       
						         String answer = widget.getString("answer");
							     if (answer != null)
							     {
								          Log.d(TAG, "Answer: "+ answer);
								          if(answer.equals("1")) {togglebutton.setChecked(true);} else {togglebutton.setChecked(false);};
								          
							      }
						        }
						        catch(JSONException e)
						        {
						        	 e.printStackTrace();
									 Log.d(TAG,"No answer found for checkbox");
						        }
								 
								}
							else if(typname.equals("multiple"))
								{
								Log.d(TAG,"Multi");
								String label=widget.getString("label");
								String xmlname=widget.getString("name");
								Log.d(TAG,label);
								Log.d(TAG,xmlname);
								
								
						        View view;
						 
						         // A multiple-choice row shows the labels of the stored
						         // comma-separated values and opens a checklist dialog from its
						         // button.
						         view=LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamicmulti, null);
						         final TextView tv=(TextView)view.findViewById(R.id.dynMultiText);
						         tv.setText(label);
						         final TextView tvResult=(TextView)view.findViewById(R.id.dynMultiAuswahl);
						         // Tagged and registered so printSelectedOptions can later find
						         // this view by widget name.
						         tvResult.setTag(xmlname);
						         allResultTexts.add(tvResult);

						        try{
					       
						        	String answer = widget.getString("answer");
								       
						        	// Maps each stored value back to its option label. With
						        	// options labelled A and C for values a and c, the answer
						        	// "a,c" is shown as "A,C".
						        	String[] chosen=answer.split(",");
						        	String showtext= new String("");
						        	int zaehler=0;
						        	for (int h=0; h<chosen.length; h++ )
						        	{
						        	 String answername =new String(chosen[h].toString());
						        	 
						        	 String answerlabel=getLabelWithValue(xmlname, answername);
						        	 
						        	 if (zaehler==0)
				                		                	{
				                		               	showtext=showtext+answerlabel;
				                		               	zaehler++;
				                		                	}
				                		            	else
				                		            	{
				                		            		showtext=showtext+","+answerlabel;
				                		            	}

						        	}
						    				
						        		tvResult.setText(showtext);
						    
						      }
						        catch(JSONException e)
						        {
						        	 e.printStackTrace();
									 Log.d(TAG,"No answer found for display");
						        }
						         final Button button=(Button)view.findViewById(R.id.dynMultiButton);
						         button.setTag(xmlname);
						         button.setOnClickListener(new View.OnClickListener() {
									
									// Rebuilds all shared dialog state from the widget object on
									// each click, because one set of fields serves every
									// multiple-choice row.
									public void onClick(View v) {
										Log.d(TAG, "ClickOnOpenDialogButton");
										//Etwas auswählen und anzeigen des Wertes
										
										 Button b=(Button) v;
										 String tag=(String)b.getTag();
				        			 	
										 // Looks up the widget fresh by name, so the click sees
										 // the answer last saved rather than the one present when
										 // the row was built.
										 JSONObject jo=getJSONObjectWithName(tag);
								             try{
										     String label=jo.getString("label");
										     
										     _dialogname=new String(label);
								             
		                					 JSONArray options=jo.getJSONArray("options");
		                					 Log.d(TAG, "trying to find answers");
			    		                	//-----------STRING MIT ANTWORT HOLEN---------------
			    		                	_answers=null;
			    		    				
			    		    				 try{
		    		                		  String answer = jo.getString("answer");
		    		                		 
		    		                		     if (answer != null)
		    		                		     {
		    		                			 
		    		                		   
		    		                		  String[] chosen=answer.split(",");
		    		                		  // _answers stays null when the widget has no
		    		                		  // answer.
		    		                		  _answers= chosen;
		    		                		     }
		    		                		  }
		    		    		                catch(JSONException e)
		    		    		                {
		    		    		                	 e.printStackTrace();
		    		    							 Log.d(TAG,"No answer found for multiple");
		    		    		                }
		                		        Log.d(TAG, "Going on");
		                		    
		        		                // New arrays are allocated for each opening, so every
		        		                // selection starts false and is marked only from the saved
		        		                // answer.
		        		                final int numberOfOptions = options.length();

		        		                _options=new CharSequence[numberOfOptions];
		        		               
		        		                _selections=new boolean[numberOfOptions];
		        		                
		        		                _values=new CharSequence[numberOfOptions];
		        		               
		        						 for(int j=0;j <options.length(); j++ )
										{

											JSONObject item = options.getJSONObject(j);
											if(item !=null)										
											{
												
											
												 String itemlabel=item.getString("label");
												 String value=item.getString("value");
												 Log.d(TAG,itemlabel);
												 _options[j]=itemlabel;
												 _values[j]=value;
												 // Set inside the loop, so _xmlname changes only when
												 // the widget has at least one option.
												 _xmlname=tag;
												
											}
										}
									
		
					        	// Marks each option whose value equals one of the saved values.
					        	// Saved values that match no option are ignored, and a duplicate
					        	// just marks the same slot again.
					        	if (_answers !=null)
		        		                {
					        		 for(int l=0; l<_values.length; l++)
		        		                 {
		        		                	   String val=(String) _values[l];
		        		                	 Log.d(TAG, val);
		        		                	 for (int m=0; m<_answers.length ; m++)
		        		                	 {
		        		                	  String ans=_answers[m];
		        		                	 Log.d(TAG, ans);
		        		                	 if (ans.equals(val))
		        		                	 {
		        		                		 Log.d(TAG,ans+val+" sind gleich");
		        		                		 _selections[l]=true;
		        		                	 }else
		  		                			{
		  		                				Log.d(TAG,ans+val+" sind nicht gleich");
		  		                			}
		        		                	 
		        		                 }
		        		                 
		        		                 }
		        		                }
					        		// A new id forces onCreateDialog to build a dialog from the
					        		// arrays just filled instead of reusing an earlier one.
					        		dialogid=dialogid+1;
									MoreOptionsActivity.this.showDialog(dialogid);
								    } catch (JSONException e) {
							 			e.printStackTrace();
							 		} 	
										
										
									}
								});
						        Log.d(TAG, "Tag: "+ xmlname);
						        tl.addView(view);
							
							} else if (typname.equals("select"))
							{
								Log.d(TAG,"Select");
								// Stays null when the widget has no answer, so no option is
								// preselected below.
								String answer = null;
								String label=widget.getString("label");
								String xmlname=widget.getString("name");
								try{
								 answer = widget.getString("answer");
							     }
								catch(JSONException e)
				                {
				                	 e.printStackTrace();
									
				                }
								
								JSONArray options=widget.getJSONArray("options"); //value durchgucken

								Log.d(TAG,label);
								Log.d(TAG,xmlname);
						        View view;
						 
						         view=LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamicselect, null);
						         final TextView tv=(TextView)view.findViewById(R.id.dynSelText);
						         tv.setText(label);
						        final Spinner sp=(Spinner)view.findViewById(R.id.dynSelSpinner);
						        sp.setTag(xmlname);
		        
								 Log.d(TAG, "Tag: "+ xmlname);
								 
								 // The spinner shows labels only; the listener turns the chosen
								 // label back into a value through getValueWithLabel.
								 final ArrayList<String> optionen=new ArrayList<String>();
								
								 for(int j=0;j <options.length(); j++ )
								{

									JSONObject item = options.getJSONObject(j);
									if(item !=null)										
									{
										
									
										 String itemlabel=item.getString("label");
										 Log.d(TAG,itemlabel);
										 optionen.add(itemlabel);
										
									}
								}
								 
								 Log.d(TAG,"Anzahl Optionen: " + optionen.size());
							       ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, optionen);
							       arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							       sp.setAdapter(arrayAdater);
							  
							       // A spinner also reports its initial selection once laid out,
							       // so this listener saves the value of whatever item is selected
							       // then, including the first item when no answer was stored.
							       sp.setOnItemSelectedListener(
									          new AdapterView.OnItemSelectedListener() {
									        	  
												public void onItemSelected(AdapterView<?> parent,
														View view, int pos, long id) {
									        		String text=parent.getSelectedItem().toString();
									        		
									        		Spinner s=(Spinner)parent;
									        		String tag=(String)s.getTag();
									        	
									        	// If two options share a label, the value of the
									        	// first one is saved.
									        	String value =	getValueWithLabel(tag, text);
									        	
									        	saveStringAsAnswer(value, tag);
									        	
									        }

												public void onNothingSelected(AdapterView<?> parent) {
												}
									          });       
								         tl.addView(view);
								        
								          // Restores the stored answer by position: the option
								          // whose value equals the answer is selected, and the
								          // last match wins if values repeat.
								          for(int j=0;j <options.length(); j++ ){
												JSONObject item = options.getJSONObject(j);
												if(item !=null)										
												{
													
												
													  String itemlabel=item.getString("label");
												
													  String itemvalue=item.getString("value"); // Ergebnis
													  

							        				 if(answer!=null)
							        				 {
							        								if(answer.equals(itemvalue)) 
							        								{
							        									
								        						   sp.setSelection(j,true);
							        									
							        									
							        								}	
								        						
							        				 							}
											}
										  
							 		}	
								
				}
	                }catch (JSONException e) {
						e.printStackTrace();
					}
	             
	            }
	                       
		
	}

	/**
	 * These lifecycle overrides only forward to the superclass.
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
	 * Finds the widget object by name and sets its answer, or removes it when the answer is null.
	 * It then writes the entire options array as JSON text to shared preferences. An unknown name
	 * saves nothing.
	 */
	public void saveStringAsAnswer(String answer, String xmlname){
		Log.d(TAG, "saveStringAsAnswer");
		Log.d(TAG, "Answer:"+ answer+ "  tag:"+xmlname);
						
		JSONObject jo=getJSONObjectWithName(xmlname);
		if(jo!=null )
			{
	
		try {
			
			jo.put("answer", answer);
			
			TaxiApplication myApplication = TaxiApplication.getInstance(this);
			SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
			SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
            String  json = DataManager.jarrMoreOptions.toString();
            Log.d(TAG,"jo to String: " +json);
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
	 * Scans in order for the first entry whose widget name equals name. Returns null for a null
	 * name or when nothing matches. An entry that fails to parse is skipped and the search goes
	 * on.
	 */
	public JSONObject getJSONObjectWithName(String name){
		
		if(name!=null)
		{
			
		JSONArray formdata=DataManager.jarrMoreOptions;
		for(int i=0; i<formdata.length(); i++)
		{
			try {
				JSONArray header = formdata.getJSONArray(i);
				String s=(String) header.get(0);
				JSONObject jo=(JSONObject)header.get(1);
				String xmlname;
				
				xmlname=jo.getString("name");
				
				if(name.equals(xmlname))
				{
					return jo;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			}
		}
		return null;
	}
	
	/**
	 * Maps a visible option label to its stored value for the named widget. Returns the first
	 * match, or null when the widget, its options or a matching label is missing.
	 */
	public String getValueWithLabel(String xmlname,String label){
		
		JSONObject o=getJSONObjectWithName(xmlname);
		
    	if(o!=null)
    	{
    	try {
    		JSONArray options;
			options = o.getJSONArray("options");
		
    	
				for(int i=0; i<options.length(); i++)
				{
					JSONObject itemlist = options.getJSONObject(i);
					String l=itemlist.getString("label");
					if(l.equals(label))
					{
						String value=itemlist.getString("value");
						return value;
					}
						
				}
				
		 } catch (JSONException e) {
			 e.printStackTrace();
			 Log.d(TAG,"JSON exception");
							
				}
    		
		return null;
    	}
		
	return null;	
	}
	/**
	 * Reverse of getValueWithLabel: returns the label of the first option whose value equals the
	 * given one, otherwise null.
	 */
	public String getLabelWithValue(String xmlname,String value){
		
		JSONObject o=getJSONObjectWithName(xmlname);
		
    	if(o!=null)
    	{
    	try {
    		JSONArray options;
			options = o.getJSONArray("options");
		
    	
				for(int i=0; i<options.length(); i++)
				{
					JSONObject itemlist = options.getJSONObject(i);
					String v=itemlist.getString("value");
					if(v.equals(value))
					{
						String label=itemlist.getString("label");
						return label;
					}
						
				}
				
		 } catch (JSONException e) {
			 e.printStackTrace();
			 Log.d(TAG,"get LabelWithValueJSON exception");
				}
    		
		return null;
    	}
		
	return null;	
	}

		
	/**
	 * Returns the first registered result view whose tag equals tag, or null if none matches.
	 */
	public TextView getResultTextViewWithTag(String tag)
	{
		
		TextView t;
		for(int i=0; i<allResultTexts.size(); i++)
		{
			t=allResultTexts.get(i);
			String testtag=(String)t.getTag();
			if(testtag.equals(tag))
			{
				return t;
			}
		}
		return null;
	}
	/**
	 * Handles only the back button, which ends the activity. Answers are already saved by the row
	 * listeners, so nothing is written here.
	 */
	public void onClick(View v) {
		
		if(v.getId()==R.id.optionsBackButton)
			{finish();}
		
	}

}
