/*
 * Lets the user choose whether to listen to SMS, calls, mails and notifications, and keeps those
 * choices in a private app file. On create and on each resume, the file is read, parsed into four
 * boolean fields and copied into the checkboxes. Saving copies the checkboxes back into the
 * fields, writes them as "Name=value;" pairs, and returns to the main screen with the same values
 * as intent extras. The fields start true, so a missing or empty file shows every box checked.
 */
package com.evvolin.kyhaow.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evvolin.kyhaow.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ActivitySettings extends Activity {
	
	/**
	 * Name of the file in the app's private storage; the same name is used for reading and
	 * writing.
	 */
	private final String FILENAME = "settings";
	
	/**
	 * Defaults that stay in effect when the file is missing or a key is absent from it.
	 */
	private boolean ListenToSms = true;
	private boolean ListenToCalls = true;
	private boolean ListenToMails = true;
	private boolean ListenToNotifications = true;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		                     //------------------------------------------------------------------------------------------------
												                  //Mise en place de l'interface graphique
					 		 //------------------------------------------------------------------------------------------------
		
		//Indique l'interface graphique à afficher dans l'activité.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_activity);
		
		// Walks the whole view tree from the container before the settings are loaded.
		setupUI(findViewById(R.id.container));
		
		parseSettings(readFromFile());
		
		//On initialise le type de police que l'on souhaite pour le profil choisi.
		Typeface custom_font = Typeface.createFromAsset(getAssets(), "Neou-Bold.ttf");
		
		//On obtient l'élément et on lui applique cet style de police de caractère.
		TextView tx = (TextView)findViewById(R.id.activity_settings_textView_geoloc_title);
		tx.setTypeface(custom_font);	
		TextView tx1 = (TextView)findViewById(R.id.activity_settings_textView_servicesToListenTo_title);
		tx1.setTypeface(custom_font);
		
		//On initialise le type de police que l'on souhaite pour le profil choisi.
		custom_font = Typeface.createFromAsset(getAssets(), "Neou-Thin.ttf");
		
		//On obtient l'élément et on lui applique cet style de police de caractère.
		TextView tx2 = (TextView)findViewById(R.id.activity_settings_button_save_changes);
		tx2.setTypeface(custom_font);
		
		

	}
	
	@Override
    protected void onResume() 
	{        
        // Reading again on every resume keeps the boxes in step with the file; on first start the
        // file is read in both onCreate and here.
        parseSettings(readFromFile());
        
        super.onResume();
	}
	
	public void saveSettings(View view)
	{
		// Reads the checkboxes first so that the file records what the user sees, not older field
		// values.
		getUiValues();
		
		String settings = "";
		
		// With calls unchecked, the final string is
		// "ListenToSms=true;ListenToCalls=false;ListenToMails=true;ListenToNotifications=true;".
		settings = settings + "ListenToSms=" + String.valueOf(ListenToSms) + ";";
		settings = settings + "ListenToCalls=" + String.valueOf(ListenToCalls) + ";";
		settings = settings + "ListenToMails=" + String.valueOf(ListenToMails) + ";";
		settings = settings + "ListenToNotifications=" + String.valueOf(ListenToNotifications) + ";";
		
		writeToFile(settings);
		
		goBackToMainScreen();
	}
	
	//Permet de retourner au menu principal tout en conservant certaines fonctionnalités que l'activité back
	//ne permet pas de faire, par exemple, passer des paramètres à l'activité en guise de valeur de retour.
	private void goBackToMainScreen()
	{
		//Création de l'intent.
		Intent intent = new Intent(this, ActivityMainScreen.class);
		
		//On ramène l'activité existante au premier plan.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		intent.putExtra("ListenToSms", ListenToSms); 
		intent.putExtra("ListenToCalls", ListenToCalls);
		intent.putExtra("ListenToMails", ListenToMails);
		intent.putExtra("ListenToNotifications", ListenToNotifications);
    	
    	//On lance l'activité.
    	startActivity(intent);
    	// Called right after startActivity so that the custom transition replaces the default
    	// animation.
    	overridePendingTransition(R.anim.incoming_settings, R.anim.outgoing_settings);
		
    	// Finishing removes the settings screen from the back stack.
    	finish();
	}
	
	/**
	 * Returns the file contents with the lines joined without separators, or "" when the file is
	 * missing or cannot be read, which is the case before the first save.
	 */
	private String readFromFile() 
	{
	    String ret = "";
	    
	    try 
	    {
	        InputStream inputStream = openFileInput(FILENAME);
	        
	        if ( inputStream != null ) 
	        {
	            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
	            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
	            StringBuilder stringBuilder = new StringBuilder();
				
	            String receiveString = "";	           
	            while ( (receiveString = bufferedReader.readLine()) != null) 
	            {
	                stringBuilder.append(receiveString);
	            }
	            inputStream.close();
	            ret = stringBuilder.toString();
	        }
	     } 
	    
	    catch (FileNotFoundException e) {
	        Log.e("login activity", "File not found: " + e.toString());
	       } catch (IOException e) {
	        Log.e("login activity", "Can not read file: " + e.toString());
	       }

	     return ret;
	 }
	
	private void writeToFile(String data) {
	    try {
	        // MODE_PRIVATE replaces the whole file on each write, so the file holds only the
	        // latest save.
	        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(FILENAME, Context.MODE_PRIVATE));
	        outputStreamWriter.write(data);
	        outputStreamWriter.close();
	    }
	    catch (IOException e) {
	        Log.e("Exception", "File write failed: " + e.toString());
	    } 
	}
	
	/**
	 * An empty string leaves the fields unchanged. Otherwise each ";"-separated pair sets the
	 * field whose name it matches, unknown names are ignored, and String.split drops the empty
	 * piece after the trailing ";".
	 */
	private void parseSettings(String _settings)
	{
		if(_settings.equals(""))
		{
			setUiValues();
		}
		else
		{
			String[] settingsList = _settings.split(";");
			
			for(String param: settingsList)
			{
				String nameOfParam = param.split("=")[0];
				
				if(nameOfParam.equals("ListenToSms"))
					ListenToSms = Boolean.parseBoolean(param.split("=")[1]);
				
				else if(nameOfParam.equals("ListenToCalls"))
					ListenToCalls = Boolean.parseBoolean(param.split("=")[1]);
				
				else if(nameOfParam.equals("ListenToMails"))
					ListenToMails = Boolean.parseBoolean(param.split("=")[1]);
				
				else if(nameOfParam.equals("ListenToNotifications"))
					ListenToNotifications = Boolean.parseBoolean(param.split("=")[1]);
			}
			
			// The boxes are refreshed from the fields whether or not any pair matched.
			setUiValues();
		}
	}
	
	public void setUiValues()
	{
		CheckBox listenToSms = (CheckBox)findViewById(R.id.activity_settings_checkBox_sms);
		listenToSms.setChecked(ListenToSms);
		
		CheckBox listenToCalls = (CheckBox)findViewById(R.id.activity_settings_checkBox_calls);
		listenToCalls.setChecked(ListenToCalls);
		
		CheckBox listenToMails = (CheckBox)findViewById(R.id.activity_settings_checkBox_emails);
		listenToMails.setChecked(ListenToMails);
		
		CheckBox listenToNotifications = (CheckBox)findViewById(R.id.activity_settings_checkBox_notifications);
		listenToNotifications.setChecked(ListenToNotifications);
	}
	
	public void getUiValues()
	{
		CheckBox listenToSms = (CheckBox)findViewById(R.id.activity_settings_checkBox_sms);
		ListenToSms = listenToSms.isChecked();
		
		CheckBox listenToCalls = (CheckBox)findViewById(R.id.activity_settings_checkBox_calls);
		ListenToCalls = listenToCalls.isChecked();
		
		CheckBox listenToMails = (CheckBox)findViewById(R.id.activity_settings_checkBox_emails);
		ListenToMails = listenToMails.isChecked();
		
		CheckBox listenToNotifications = (CheckBox)findViewById(R.id.activity_settings_checkBox_notifications);
		ListenToNotifications = listenToNotifications.isChecked();
	}

	/**
	 * Recursively gives every view that is not an EditText a touch listener, replacing any
	 * listener it already had.
	 */
	public void setupUI(View view) 
	{
        //Set up touch listener for non-text box views.
        if(!(view instanceof EditText)) 
        {
                view.setOnTouchListener(new OnTouchListener() {
                       public boolean onTouch(View v, MotionEvent event) {                             
                                // Returning false leaves the touch unconsumed, so the view's
                                // normal touch handling still runs.
                                return false;
                       }

                });
        }

        //Si la vue est un viewGroup, on parcourt sa liste d'éléments afin d'appliquers un acces objet aux attributs.
		if (view instanceof ViewGroup)
		{
			// Depth-first: each child is processed fully before its next sibling.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
	            View innerView = ((ViewGroup) view).getChildAt(i);
	            setupUI(innerView);
			}
		}
	}	
}
