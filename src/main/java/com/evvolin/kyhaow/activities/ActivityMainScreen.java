/*
 * Runs the main screen: it starts the fading start-button animation, registers an SMS receiver,
 * saves the ringer mode and then silences it, and waits for the first layout pass to measure the
 * screen and build the dialogs at that size. The start button goes through ActiverEcoute, which
 * toggles on the Listen flag. Starting raises the music volume and opens the destination dialog.
 * That dialog's dismiss listener then switches the screen into its running state and posts a
 * notification. stopListening reverses those steps and restores the saved ringer mode, which
 * onDestroy also restores before it unregisters the listeners and stops speech.
 */
package com.evvolin.kyhaow.activities;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.evvolin.kyhaow.Eula;
import com.evvolin.kyhaow.Manager;
import com.evvolin.kyhaow.PositionInverse;
import com.evvolin.kyhaow.R;
import com.evvolin.kyhaow.TextToSpeechService;
import com.evvolin.kyhaow.VoiceRecognition;
import com.evvolin.kyhaow.listeners.NotificationsReceiver;
import com.evvolin.kyhaow.listeners.PhoneReceiver;
import com.evvolin.kyhaow.listeners.SmsReceiver;
import com.evvolin.kyhaow.models.DestinationDialog;
import com.evvolin.kyhaow.models.KyhaowDialog;

public class ActivityMainScreen extends Activity {
	
	/**
	 * Obtained through getInstance, and stopped and cleared in onDestroy.
	 */
	private TextToSpeechService TTSService;
	private VoiceRecognition VoiceR;
	
	private Animation m_FadingText;
	private Animation m_AnimationVolant;
	
	private ImageView m_ImageViewVolant;
	
	private Button m_BoutonStart;
	private Button m_ButtonDestination;
	private TextView m_TextViewDestinationState;
	
	private NotificationManager m_NotificationManager;
    /**
     * The same id is passed to notify and to cancel, so a later showNotification replaces the
     * shown notification and cancel removes that one.
     */
    private int NOTIFICATION = 42;
    
    /**
     * True from the moment ActiverEcoute opens the destination dialog until stopListening runs; it
     * picks which branch the next button press takes.
     */
    private boolean Listen = false;
    
    /**
     * Both stay 0 until the first global layout callback sets them; every dialog in this class is
     * built after that assignment.
     */
    int m_LargeurEcran = 0;
    int m_HauteurEcran = 0;
    
	private DestinationDialog m_DialogueDestination;
	
	private SmsReceiver m_SmsListener;
	private PhoneReceiver m_PhoneListener;
	private NotificationsReceiver m_NotificationListener;
	
	/**
	 * Ringer mode captured in onCreate before the ringer is silenced; stopListening and onDestroy
	 * put it back.
	 */
	private int m_CurrentAudioProfile;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //On supprime la barre de titre de l'application.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_screen_activity);
        
        Crashlytics.start(this);
        
        m_ImageViewVolant = (ImageView)findViewById(R.id.activity_mainScreen_imgView_steering_wheel);
        
        m_BoutonStart = (Button)findViewById(R.id.activity_mainScreen_button_start);
        m_ButtonDestination = (Button)findViewById(R.id.activity_mainScreen_button_start_gps);
        m_TextViewDestinationState = (TextView)findViewById(R.id.activity_mainScreen_button_start_gps_state);
		
		m_FadingText = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fading_text);
		m_BoutonStart.startAnimation(m_FadingText);
		
		TTSService = TextToSpeechService.getInstance(this, null);
		VoiceR = new VoiceRecognition(this);
		
		// Hands this activity to the Manager singleton.
		Manager.getInstance().setMainActivityHandler(this);
		
		m_SmsListener = new SmsReceiver();
        //On s'initialise un intent-filter sur les SMS et on indique l'action que l'on souhaite écouter.
        IntentFilter filtreSms = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");        
        // For the ordered SMS_RECEIVED broadcast, a higher priority places this receiver earlier
        // among the registered receivers.
        filtreSms.setPriority(1000);
        //On associe le filtre avec notre récepteur de SMS.
        registerReceiver(m_SmsListener, filtreSms);
        
        m_NotificationListener = new NotificationsReceiver();
         
       
        m_NotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// While this activity has focus, the hardware volume keys adjust the music stream, which
		// is the stream ActiverEcoute raises.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Saved before the next line changes it; otherwise the silent mode would be what gets
		// restored later.
		m_CurrentAudioProfile = audioManager.getRingerMode();
		audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT); //Enleve les sons.
		
        // Registering may call onCallStateChanged(IDLE) at once, which silences the ringer: the
        // profile above must be saved before.
        m_PhoneListener = new PhoneReceiver();
        m_PhoneListener.initializeComponents();
		
        //Permet de récupérer la taille de l'écran de facon à adapter l'apparence du Kyhaow à toutes résolutions.
        RelativeLayout layoutPrincipal = (RelativeLayout)findViewById(R.id.main_layout);
        ViewTreeObserver vto = layoutPrincipal.getViewTreeObserver();      
        // A ViewTreeObserver that is no longer alive throws if a listener is added, so
        // registration is skipped in that case.
        if (vto.isAlive())
        {        	
            vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {     	            
                @Override
                public void onGlobalLayout()
                {
                	// Display.getSize only exists from API 13 (HONEYCOMB_MR2), so older devices
                	// read the size through the deprecated getWidth and getHeight.
                	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
                	{
                    	Display display = getWindowManager().getDefaultDisplay();
                    	m_LargeurEcran = display.getWidth();  // Ancien getWidth() ici
                    	m_HauteurEcran = display.getHeight();  // Ancien getHeight() ici
                	}
                	else
                	{	                	    
                        Display display = getWindowManager().getDefaultDisplay(); 
                        Point size = new Point();
                        display.getSize(size);
                        m_LargeurEcran = size.x;
                        m_HauteurEcran = size.y;	                        
                	}
                	
                	//On initialise le type de police que l'on souhaite pour le titre de l'application.
        			Typeface custom_font = Typeface.createFromAsset(getAssets(), "Neou-Bold.ttf");
                	m_BoutonStart.setTypeface(custom_font);
            		m_ButtonDestination.setTypeface(custom_font);
                	              
                	//Supprime les listeners selon la version d'Android (ce qui conditionne le nom de la méthode utilisée).
                	removeOnGlobalLayoutListener(layoutPrincipal,this);
                	
                	//Affichage de la boite de dialogue concernant la licence et la politique de confidentialité.
                	Eula eulaDialog = new Eula(ActivityMainScreen.this, m_LargeurEcran, m_HauteurEcran);
            		eulaDialog.show();
            		
            		//On vérifie si l'appareil Android supporte bien la reconnaissance vocale. 
            		checkGoogleRecognitionEngine();
            		
            		//Est elle exécutée une première fois ? Si oui, on met un dialogue informatif à disposition.
            		firstTimeAppIsOpened();
            		
            		//On initialise le dialogue concernant la destination, c'est à dire la récupération de l'adresse cible.
                	m_DialogueDestination = new DestinationDialog(ActivityMainScreen.this, m_LargeurEcran, m_HauteurEcran);
                	// The listener fires on every dismissal of the dialog, whether or not a
                	// destination was chosen.
                	m_DialogueDestination.setOnDismissListener(new OnDismissListener()
                	{
                		   public void onDismiss(DialogInterface dialog) 
                		   {
                			   //La boite de dialogue est fermée, on peut faire nos vérifications.
                			   try
                			   {
               					PositionInverse infosPosition = ((DestinationDialog)dialog).getPositionInverse();               					
               					// A null position, or one where either coordinate is exactly 0,
               					// counts as no destination; e.g. latitude 48.85 with longitude 0
               					// shows the "off" text in red.
               					if(infosPosition != null && infosPosition.getLatitude() != 0 && infosPosition.getLongitude() != 0)
               					{
               						m_TextViewDestinationState.setText(getResources().getString(R.string.activity_mainScreen_start_gps_on));
               						m_TextViewDestinationState.setTextColor(Color.parseColor("#228B22"));
               					}
               					else
               					{
               						m_TextViewDestinationState.setText(getResources().getString(R.string.activity_mainScreen_start_gps_off));
               						m_TextViewDestinationState.setTextColor(Color.parseColor("#B22222"));
               					}
               					
               					// Both branches lead into the running state: the start button
               					// becomes a stop button, and the destination controls and the
               					// notification appear.
               					m_BoutonStart.clearAnimation();
								m_BoutonStart.setText(R.string.activity_mainScreen_stop);
						
               					//On fait apparaitre les infos liés à la destination sur l'interface.
               					m_ButtonDestination.setVisibility(Button.VISIBLE);
               					m_TextViewDestinationState.setVisibility(TextView.VISIBLE);
               					
               					m_AnimationVolant = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_ccw);
               					m_ImageViewVolant.startAnimation(m_AnimationVolant);
               					
               					showNotification();
               					               					
                			   }
                			   catch(IllegalStateException e)
                			   {
                				e.printStackTrace();
                			   }                				   
                		   }
                	});                	
                }
            });            
        }
       
        TTSService = TextToSpeechService.getInstance(this, null);
        
    }
    
    /**
     * Below API 16 only the older removeGlobalOnLayoutListener name exists; the annotation
     * silences the deprecation warning that this call raises.
     */
    @SuppressWarnings( "deprecation" )
    public static void removeOnGlobalLayoutListener( View v, OnGlobalLayoutListener listener )
    {
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
        {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
        else
        {
            // API Level 16 et ultérieur
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }
    
    public void checkGoogleRecognitionEngine()
    {
    	// The warning dialog appears only when checkGoogleVoiceSearch returns 1; any other value
    	// shows nothing.
    	if(VoiceR.checkGoogleVoiceSearch(this) == 1)
    	{
    		KyhaowDialog k = new KyhaowDialog(this, m_LargeurEcran, m_HauteurEcran);
    		k.setTitle(getResources().getString(R.string.activity_mainScreen_dialog_no_speech__title));
        	k.setText(getResources().getString(R.string.activity_mainScreen_dialog_no_speech));
        	k.show();
    	}
    }
    
    public void firstTimeAppIsOpened()
    {
    	// The flag defaults to false when the preference file or key is missing, so a fresh
    	// install takes the branch below.
    	Boolean firstTime = getSharedPreferences("hasRunBefore", Context.MODE_PRIVATE).getBoolean("hasRun", false);

		if(!firstTime)
	    {
		    SharedPreferences settings = getSharedPreferences("hasRunBefore", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("hasRun", true);
			// The flag is stored before the dialog is shown, so the dialog appears on a single
			// launch until the app data is cleared.
			edit.commit();
	
			KyhaowDialog k = new KyhaowDialog(this, m_LargeurEcran, m_HauteurEcran);
			k.setTitle(getResources().getString(R.string.activity_mainScreen_dialog_first_time_title));
	    	k.setText(getResources().getString(R.string.activity_mainScreen_dialog_first_time_message));
	    	k.show();
		}
    }
    
    public void openDestinationDialog(View v)
    {
    	// m_DialogueDestination is null until the first layout callback has created it.
    	m_DialogueDestination.showDialog();
    }
    
    /**
     * Posts the ongoing-service notification through the deprecated Notification constructor and
     * setLatestEventInfo; tapping it launches ActivityMainScreen.
     */
    private void showNotification() 
    {
        // Le texte à afficher dans la notification.
        CharSequence text = getText(R.string.local_service_started);
        
        //Gestion de la notification.
        Notification notification = new Notification(R.drawable.status_icon, text, System.currentTimeMillis());

        //On dit à la notification quelle activité lancer en priorité.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ActivityMainScreen.class), 0);

        //On donne à la notification quelques précisions (son nom, etc).
        notification.setLatestEventInfo(this, getText(R.string.local_service_label), text, contentIntent);

        m_NotificationManager.notify(NOTIFICATION, notification);
    }
    
    /**
     * Toggles listening; the == test on the class means only a plain Button passes, not a Button
     * subclass.
     */
    public void ActiverEcoute(View view)
    {
    	if(view.getClass() == Button.class)    	
    	{
    		if(Listen)
    		{
    			stopListening();
    		}
    		else
    		{
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// The ringer is silenced again here, since stopListening restored the saved mode.
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    			
				int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);				

				// Integer arithmetic: with a maximum of 15, the target is 15*3/4 = 11, so a volume
				// of 8 is raised to 11 while a volume of 12 is left alone.
				if(currentVolume < maxVolume * 3 / 4)
				{
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * 3 / 4, 0);
				}
	    	
	    		// The running-state UI is applied only once this dialog is dismissed, through the
	    		// dismiss listener set up in onCreate.
	    		m_DialogueDestination.showDialog();
	    		m_BoutonStart.clearAnimation();
	    		m_BoutonStart.setText("");
	    		Listen = true;
    		}
    	}
    }
    
    /**
     * Undoes the running state: reverse wheel spin, saved ringer mode restored, fading start text,
     * notification removed, dialog reset then killed, destination controls hidden.
     */
    public void stopListening()
    {
    	m_AnimationVolant = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_cw);
    	m_ImageViewVolant.startAnimation(m_AnimationVolant);
    	
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setRingerMode(m_CurrentAudioProfile);
		
		m_FadingText = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fading_text);
		m_BoutonStart.setText(R.string.activity_mainScreen_start);
		m_BoutonStart.startAnimation(m_FadingText);
	
		m_NotificationManager.cancel(NOTIFICATION);
		
		m_DialogueDestination.reset();
		m_DialogueDestination.kill();
		
		//On masque les infos liés à la destination sur l'interface.
		m_ButtonDestination.setVisibility(Button.INVISIBLE);
		m_TextViewDestinationState.setVisibility(TextView.INVISIBLE);
		
		Listen = false;
    }
	
    @Override
    protected void onPause() {
            super.onPause();
    }

    @Override
    protected void onResume() {               
            super.onResume();
    }
    
    @Override
    protected void onDestroy() {    	 
    	super.onDestroy();
    	
		// The ringer mode saved in onCreate is restored even if listening was never stopped.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		audioManager.setRingerMode(m_CurrentAudioProfile);
    	
    	m_DialogueDestination.kill();
    	m_NotificationManager.cancel(NOTIFICATION);    

    	m_NotificationListener = null;
    	
    	if(m_SmsListener != null) unregisterReceiver(m_SmsListener);
    	m_SmsListener = null;
    	// Registering with LISTEN_NONE stops all phone state callbacks to this listener.
    	if(m_PhoneListener != null) m_PhoneListener.getTelephonyManager().listen(m_PhoneListener, PhoneStateListener.LISTEN_NONE);
    	m_PhoneListener = null;
    	
    	if(TTSService != null)
        {
        	// Calls arreterTTS on the speech service before dropping the reference.
        	TTSService.arreterTTS();
        	TTSService = null;
        }
    	
    	VoiceR = null;
    }
    
    
}
