/*
 * Tests TextToSpeechService and VoiceRecognition directly, outside the call and SMS flows. Pitch
 * is checked on the engine's mParams bundle, read by reflection. Recognizer results are fed
 * straight into onResult, which returns 1 for yes, 2 for no, and 0 for other words, a cancelled
 * result or another request code.
 */
package com.evvolin.kyhaow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;

import com.evvolin.kyhaow.activities.ActivityMainScreen;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class SpeechTest extends KyhaowTest {

    private static int enginePitch(TextToSpeechService speech) {
        Bundle params = ReflectionHelpers.getField(speech.getTTS(), "mParams");
        // The engine stores pitch multiplied by 100, so 2f is kept as 200.
        return params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH);
    }

    @Test
    public void theServiceSpeaksKeepsItsPitchInRangeAndRebindsAfterRelease() {
        ActivityMainScreen main = launch().get();
        TextToSpeechService speech = TextToSpeechService.getInstance(main, null);

        speech.testVoice();
        assertEquals("This is how Kyhaow sounds.", lastSpoken());
        speech.setPitch(2f);
        assertEquals(200, enginePitch(speech));
        speech.setPitch(0f);
        // A pitch of 0f is not passed on as is; the engine ends up with 110, that is 1.1.
        assertEquals(110, enginePitch(speech));

        TextToSpeech released = speech.getTTS();
        // After arreterTTS shuts the engine down, say builds a new engine instead of failing, so
        // the next utterance lands on a different instance.
        speech.arreterTTS();
        assertTrue(shadowOf(released).isShutdown());
        speech.say("Still here");
        assertNotSame(released, speech.getTTS());
        assertEquals("Still here", lastSpoken());
    }

    private static int answered(VoiceRecognition recognition, int requestCode, int resultCode, String words) {
        return recognition.onResult(requestCode, resultCode, recognized(words));
    }

    @Test
    public void theRecognizerIsAskedAndItsFirstTranscriptClassified() {
        ActivityMainScreen main = launch().get();
        VoiceRecognition recognition = new VoiceRecognition(main);

        // The request goes out through startActivityForResult with the yes-or-no prompt and US
        // English.
        recognition.startVoiceRecognitionActivity(main);
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        assertEquals("Yes or no?", asked.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        assertEquals("en-US", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // Whole phrases are classified, so of course counts as yes and never counts as no; 1234 is
        // the request code onResult accepts.
        assertEquals(1, answered(recognition, 1234, Activity.RESULT_OK, "Yes please"));
        assertEquals(1, answered(recognition, 1234, Activity.RESULT_OK, "Of course"));
        assertEquals(2, answered(recognition, 1234, Activity.RESULT_OK, "No thanks"));
        assertEquals(2, answered(recognition, 1234, Activity.RESULT_OK, "never"));
        assertEquals(0, answered(recognition, 1234, Activity.RESULT_OK, "maybe later"));
        assertEquals(0, answered(recognition, 1234, Activity.RESULT_CANCELED, "yes"));
        // Another request code is ignored even with OK and a yes.
        assertEquals(0, answered(recognition, 4321, Activity.RESULT_OK, "yes"));

        VoiceRecognition.installGoogleVoiceSearch(main);
        assertEquals(Uri.parse("market://details?id=com.google.android.voicesearch"), shadowOf(main).getNextStartedActivity().getData());
    }
}
