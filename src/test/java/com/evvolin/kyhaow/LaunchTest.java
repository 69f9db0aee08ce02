/*
 * Checks what starting and destroying the main screen does to the phone: the ringer, the SMS
 * receiver, the speech engine and which dialogs show. Which dialogs appear depends on two things:
 * the eula_1 key in the default shared preferences, and whether any activity answers
 * ACTION_RECOGNIZE_SPEECH. Titles are read from the shared kyhaow_dialog_title view.
 */
package com.evvolin.kyhaow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.evvolin.kyhaow.activities.ActivityMainScreen;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LaunchTest extends KyhaowTest {

    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    private static List<String> shownDialogTitles() {
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs keeps dismissed dialogs too, so isShowing narrows the list to those
            // still open, in the order they were shown.
            if (dialog.isShowing()) titles.add(((TextView) dialog.findViewById(R.id.kyhaow_dialog_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void launchSilencesThePhoneListensAndShowsTheEula() {
        ActivityMainScreen main = launch().get();

        assertEquals("Start", ((TextView) main.findViewById(R.id.activity_mainScreen_button_start)).getText().toString());
        // With no eula_1 key stored, the EULA dialog is the first one shown.
        assertEquals("Kyhaow v1.0", shownDialogTitles().get(0));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("android.provider.Telephony.SMS_RECEIVED")));
    }

    @Test
    public void theEulaButtonStoresItsKeySoTheNextLaunchShowsNeitherEulaNorWelcome() {
        launch();
        Dialog eula = ShadowDialog.getShownDialogs().get(0);
        eula.findViewById(R.id.kyhaow_dialog_button).performClick();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("eula_1", false));
        assertFalse(eula.isShowing());

        // Clears the record of shown dialogs so the second launch's titles are read on their own.
        ShadowDialog.reset();
        launch();
        // With the key stored and no recognizer, the no-speech dialog is the only one left; the
        // welcome dialog no longer shows either.
        assertEquals(List.of("No speech recognition"), shownDialogTitles());
    }

    @Test
    public void withASpeechRecognizerInstalledNoNoSpeechDialogShows() {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.google.android.voicesearch";
        recognizer.activityInfo.name = "RecognitionActivity";
        // Any activity registered for ACTION_RECOGNIZE_SPEECH counts as a recognizer; the package
        // and class names only label it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        launch();

        // Without the key, the EULA and welcome dialogs both show, in that order.
        assertEquals(List.of("Kyhaow v1.0", "Welcome to Kyhaow"), shownDialogTitles());
    }

    @Test
    public void teardownRestoresTheRingerAndReleasesEverything() {
        ActivityController<ActivityMainScreen> controller = launch();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        TextToSpeech tts = TextToSpeechService.getInstance(null, null).getTTS();
        // destroy() runs pause, stop and destroy, which is where the app undoes what launch set
        // up.
        controller.destroy();

        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("android.provider.Telephony.SMS_RECEIVED")));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        // A ringing call after destroy must start nothing. A second of looper time covers the
        // delay before a voice screen would otherwise start.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(tts).isShutdown());
    }
}
