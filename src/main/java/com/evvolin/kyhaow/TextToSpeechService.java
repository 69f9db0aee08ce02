package com.evvolin.kyhaow;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Singleton around one static TextToSpeech engine. The listener arguments are ignored; this class
 * is always the init listener.
 */
public class TextToSpeechService implements TextToSpeech.OnInitListener {

	private static TextToSpeech TTS;
	private static TextToSpeechService mInstance = null;
    private float Pitch = 1.0f;

    private Context m_Context;

    /** Texts that an engine refused before its onInit; they are spoken once it is ready. */
    private ArrayList<String> m_TextsWaitingForInit = new ArrayList<String>();


	private TextToSpeechService(Context context, TextToSpeech.OnInitListener listener) {
		bindToTTSEngine(context, this);
        m_Context = context;
	}

	public static TextToSpeechService getInstance(Context context, TextToSpeech.OnInitListener listener) {

		if (mInstance == null) {
			mInstance = new TextToSpeechService(context, listener);
		}
		// Rebinds after arreterTTS released the engine, using the new context while m_Context
		// keeps the first one.
		if (mInstance.getTTS() == null){
			mInstance.bindToTTSEngine(context, listener);
		}
		return mInstance;

	}

	public void bindToTTSEngine(Context context, TextToSpeech.OnInitListener listener) {
		TTS = new TextToSpeech(context, this // TextToSpeech.OnInitListener

		);

	}

	public TextToSpeech getTTS() {

		return TTS;

	}

	// retourne true si la langue est disponible
	public boolean checkIfLanguageIsAvailable() {
		if ((TTS.isLanguageAvailable(Locale.getDefault()) == TextToSpeech.LANG_AVAILABLE)
				|| (TTS.isLanguageAvailable(Locale.getDefault()) == TextToSpeech.LANG_COUNTRY_AVAILABLE)
				|| (TTS.isLanguageAvailable(Locale.getDefault()) == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)) {
			return true;
		}
		return false;
	}

	// Callback qui verifie si le TTS n'a pas provoque d'erreur de
	// l'initialisation
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// Language and pitch are applied only once init succeeds; speak calls before that can
			// return ERROR, and their texts are spoken here.
			int result = TTS.setLanguage(Locale.getDefault());
            TTS.setPitch(Pitch);// From 0 to 2
            for (String text : m_TextsWaitingForInit) {
                TTS.speak(text, TextToSpeech.QUEUE_ADD, null);
            }
            m_TextsWaitingForInit.clear();

			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.d("com.evvolin.kyhaow.TextToSpeechService",
						" (line 84): Il faut installer la voix "
								+ Locale.getDefault() + " sur le téléphone");
				Intent installIntent = new Intent();
				installIntent
						.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				installIntent.setPackage("com.google.android.tts");
				installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					m_Context.startActivity(installIntent);
				} catch (ActivityNotFoundException e) {
					// pas de moteur de synthèse à installer
				}
			} else {
				// tts est pret
				if(!checkIfLanguageIsAvailable()){
					Log.d("com.evvolin.kyhaow.TextToSpeechService",
							" (line 89): Langue non disponible");
				}else{
					Log.d("com.evvolin.kyhaow.TextToSpeechService",
							" (line 91): L'initialisation du TTS service s'est bien passée avec la voix "+Locale.getDefault());
				}
			}

		} else {
			Log.e("TTS", "L'initialisation du TTS a échoué.");
		}

	}

    // Fonction pour utiliser le service de TTS (text to speech)
    public void say(String _text) {
        if (TTS == null) {
            // Rebinds with the first context; the new engine is not initialised yet when speak
            // runs right after, so it refuses the text and the text waits for onInit.
            bindToTTSEngine(m_Context, this);
        }
		// QUEUE_ADD appends, so consecutive calls play in order instead of interrupting each
		// other.
		if (TTS.speak(_text, TextToSpeech.QUEUE_ADD, null) == TextToSpeech.ERROR) {
			Log.d("MERde", "ERREUR Dans SPEAK");
			m_TextsWaitingForInit.add(_text);
		}
    }
	
    public boolean isSpeaking(){
        return TTS.isSpeaking();
    }

    public void setPitch(float _value){
    	// Accepted range is above 0 up to 2; anything else, including 0, falls back to 1.1, not
    	// the 1.0 default.
    	if(_value>0f && _value<=2f)
    		Pitch = _value;
    	else
    		Pitch = 1.1f;

        TTS.setPitch(Pitch);
    }

    public void testVoice(){
        say(m_Context.getString(R.string.textToSpeechService_voice_test));
    }

    /**
     * Releases the engine; the next getInstance or say rebinds it. A RuntimeException still clears
     * the reference.
     */
    public void arreterTTS() {
        try {
            if (TTS != null) {
                TTS.stop();
                TTS.shutdown();
                TTS = null;
            }
        }catch (RuntimeException e){
            TTS=null;
        }
    }

}
