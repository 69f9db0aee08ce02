/*
 * Drives listening mode from the main screen. Pressing Start opens DestinationDialog, whose field
 * either gets suggestions from PlacesServer on the port of the places.api.base property or gets
 * text the geocoder resolves on its own. Closing the dialog with a destination turns GPS on, arms
 * a proximity alert as a broadcast PendingIntent to AlertReceiver and posts notification 42. The
 * alert firing, or Start pressed again, ends listening. Waits combine real sleeps with main-looper
 * idling, because suggestions and the dialog's timer run on other threads and post their results
 * back to the main thread.
 */
package com.evvolin.kyhaow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evvolin.kyhaow.activities.ActivityMainScreen;
import com.evvolin.kyhaow.models.DestinationDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import places.PlacesServer;

public class ListeningTest extends KyhaowTest {

    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * getLatestDialog returns the most recently shown dialog; the cast fails if Start opened a
     * dialog of another kind.
     */
    private static DestinationDialog pressStart(ActivityMainScreen main) {
        main.findViewById(R.id.activity_mainScreen_button_start).performClick();
        return (DestinationDialog) ShadowDialog.getLatestDialog();
    }

    /** Touches the destination field and types the text, as a driver would, until its suggestions are in. */
    private static AutoCompleteTextView type(DestinationDialog dialog, String text) throws InterruptedException {
        AutoCompleteTextView field = dialog.findViewById(R.id.dialog_autocomplete);
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        field.setText(text);
        // Polls at most 50 times at 100 ms each, about five seconds, until the first row contains
        // the typed text. The row check keeps stale rows from counting, such as new york rows
        // while san francisco is being typed. The text must be lower case, because only the row
        // side is lowered; upper-case text never matches and the full wait runs out.
        for (int waited = 0; waited < 50 && !(field.getAdapter().getCount() > 0 && field.getAdapter().getItem(0).toString().toLowerCase().contains(text)); waited++) {
            Thread.sleep(100);
            // The sleep gives the filter's thread time to answer, and idling then runs what it
            // posted and moves the looper clock on 100 ms.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return field;
    }

    private static void close(DestinationDialog dialog) {
        dialog.findViewById(R.id.dialogue_destination_bouton).performClick();
        // Idling runs the work the button posts to the main looper, so later asserts see the
        // screen after closing.
        ShadowLooper.idleMainLooper();
    }

    /** Start pressed, a destination entered without asking for suggestions (the geocoder resolves the text itself), the dialog closed. */
    private static DestinationDialog listenWithDestination(ActivityMainScreen main, String text) {
        DestinationDialog dialog = pressStart(main);
        AutoCompleteTextView field = dialog.findViewById(R.id.dialog_autocomplete);
        // Passing false as the filter argument sets the text without starting the autocomplete
        // filter, so no suggestion request is sent.
        field.setText(text, false);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        close(dialog);
        return dialog;
    }

    private static PendingIntent proximityAlert(Context context) {
        // FLAG_NO_CREATE returns the existing PendingIntent for this request code and intent, or
        // null. This shows whether the app armed the alert without creating one as a side effect.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlertReceiver.class), PendingIntent.FLAG_NO_CREATE);
    }

    private static String text(ActivityMainScreen main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void startSilencesRaisesTheVolumeAndTheTimerClosesTheDialogWithGpsOff() throws Exception {
        ActivityMainScreen main = launch().get();
        // Ringer and music volume are changed after launch, so the effects of pressing Start show
        // apart from those of launch.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        DestinationDialog dialog = pressStart(main);

        assertTrue(dialog.isShowing());
        ShadowLooper.idleMainLooper(); // lays the dialog out: the pin beside the field is as high as the field
        assertEquals(dialog.findViewById(R.id.dialog_autocomplete).getHeight(), dialog.findViewById(R.id.dialogue_destination_imageview).getHeight());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // Three quarters in integer division; for example, a maximum of 15 gives 11.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 3 / 4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // With no destination entered, the dialog's timer closes it. The loop waits up to 120
        // steps of 100 ms, about 12 seconds of both real and looper time.
        for (int waited = 0; waited < 120 && dialog.isShowing(); waited++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertFalse(dialog.isShowing());
        TextView state = main.findViewById(R.id.activity_mainScreen_button_start_gps_state);
        assertEquals("GPS off", state.getText().toString());
        assertEquals(Color.parseColor("#B22222"), state.getCurrentTextColor());
        // A dialog closed by its timer leaves GPS off and no proximity alert armed.
        assertNull(proximityAlert(main));
    }

    @Test
    public void aTypedDestinationIsSuggestedResolvedAndArmsTheProximityAlert() throws Exception {
        // The server is stopped in finally so its port is free for the next test even when an
        // assertion fails.
        HttpServer places = PlacesServer.start(URI.create(System.getProperty("places.api.base")).getPort());
        try {
            ActivityMainScreen main = launch().get();
            DestinationDialog dialog = pressStart(main);
            AutoCompleteTextView field = type(dialog, "new york");
            ListAdapter rows = field.getAdapter();
            // The server answers new york with two places in this order. Each row's text is read
            // from the list_item_textview_place view of the adapter's row.
            assertEquals(2, rows.getCount());
            assertEquals("Times Square, New York, NY, USA", ((TextView) rows.getView(0, null, null).findViewById(R.id.list_item_textview_place)).getText().toString());
            assertEquals("Central Park, New York, NY, USA", ((TextView) rows.getView(1, null, null).findViewById(R.id.list_item_textview_place)).getText().toString());
            // Done, while rows are shown, takes the first row into the field.
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals("Times Square, New York, NY, USA", field.getText().toString());
            type(dialog, "san francisco");
            dialog.autocomplete("space needle"); // as the filter's worker thread does: the rows shown stay until published
            assertEquals(2, rows.getCount());
            field.showDropDown(); // a tap on the second row takes that one
            ShadowLooper.idleMainLooper();
            field.setListSelection(1);
            // setListSelection marks the second row and performCompletion replaces the text with
            // it.
            field.performCompletion();
            assertEquals("San Francisco International Airport, San Francisco, CA, USA", field.getText().toString());
            close(dialog);

            // A resolved destination switches the screen to listening: GPS on, a Stop label, an
            // animation on the wheel, notification 42 and an armed alert.
            assertEquals("GPS on", text(main, R.id.activity_mainScreen_button_start_gps_state));
            assertEquals("Stop", text(main, R.id.activity_mainScreen_button_start));
            assertNotNull(main.findViewById(R.id.activity_mainScreen_imgView_steering_wheel).getAnimation());
            assertNotNull(shadowOf(notifications).getNotification(42));
            assertNotNull(proximityAlert(main));
        } finally {
            places.stop(0);
        }
    }

    @Test
    public void autocompleteAsksForTheCountryOfTheDevice() throws Exception {
        HttpServer places = PlacesServer.start(URI.create(System.getProperty("places.api.base")).getPort());
        Locale device = Locale.getDefault();
        try {
            // The dialog is built directly so that autocomplete can be called on the test thread.
            DestinationDialog dialog = new DestinationDialog(launch().get(), 1080, 1920);
            // The locale is changed after the dialog is built, so the country is read at each
            // autocomplete call. With pt-PT only the Portuguese place comes back.
            Locale.setDefault(new Locale("pt", "PT"));
            assertEquals(List.of("Lisbon Cathedral, Lisbon, Portugal"), dialog.autocomplete("lisbon"));
            Locale.setDefault(Locale.ENGLISH); // no country: places in any
            assertEquals(3, dialog.autocomplete("union").size());
        } finally {
            // The default locale is JVM-wide, so it is restored even when an assertion fails.
            Locale.setDefault(device);
            places.stop(0);
        }
    }

    @Test
    public void theOkButtonLooksUpTheTypedTextAlsoInPlaceOfAnEarlierDestination() {
        ActivityMainScreen main = launch().get();
        DestinationDialog dialog = pressStart(main);
        ((TextView) dialog.findViewById(R.id.dialog_autocomplete)).setText("Space Needle");
        close(dialog);
        assertEquals("GPS on", text(main, R.id.activity_mainScreen_button_start_gps_state));
        assertNotNull(proximityAlert(main));

        // The destination button reopens the same dialog object, so the field of the dialog
        // returned earlier is edited.
        main.findViewById(R.id.activity_mainScreen_button_start_gps).performClick();
        ((TextView) dialog.findViewById(R.id.dialog_autocomplete)).setText("Eiffel Tower");
        close(dialog);
        // The new text is looked up again rather than the first destination being kept; the
        // latitude is compared exactly.
        assertEquals(48.8584, dialog.getPositionInverse().getLatitude(), 0);
    }

    @Test
    public void withNothingListeningAutocompleteReturnsNull() {
        ActivityMainScreen main = launch().get();
        // Nothing serves the places port in this test, and autocomplete then returns null rather
        // than an empty list.
        assertNull(new DestinationDialog(main, 1080, 1920).autocomplete("new york"));
    }

    @Test
    public void theDestinationButtonReopensTheDialogWithTheLastAddress() {
        ActivityMainScreen main = launch().get();
        DestinationDialog dialog = listenWithDestination(main, "Space Needle");

        main.findViewById(R.id.activity_mainScreen_button_start_gps).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Space Needle", ((TextView) dialog.findViewById(R.id.dialog_autocomplete)).getText().toString());
        close(dialog); // its timer thread would otherwise close it during a later test
    }

    @Test
    public void arrivalSpeaksAndStopsListening() throws Exception {
        ActivityMainScreen main = launch().get();
        listenWithDestination(main, "Space Needle");

        // send merges KEY_PROXIMITY_ENTERING true into the armed intent, as the location service
        // does when the radius is entered.
        proximityAlert(main).send(main, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        ShadowLooper.idleMainLooper();

        assertEquals("You have arrived at your destination.", lastSpoken());
        assertEquals("Start", text(main, R.id.activity_mainScreen_button_start));
    }

    @Test
    public void arrivalAfterTheProcessRestartedStillSpeaks() throws Exception {
        ActivityMainScreen main = launch().get();
        listenWithDestination(main, "Space Needle");
        // A new process: no main screen and no speech engine yet, while the alert stays armed.
        Manager.getInstance().setMainActivityHandler(null);
        // With both static fields cleared, the receiver has to build the service and a new engine
        // itself to speak.
        ReflectionHelpers.setStaticField(TextToSpeechService.class, "mInstance", null);
        ReflectionHelpers.setStaticField(TextToSpeechService.class, "TTS", null);

        proximityAlert(main).send(main, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        ShadowLooper.idleMainLooper();

        assertEquals("You have arrived at your destination.", lastSpoken());
    }

    @Test
    public void pressingStartAgainStopsListening() {
        ActivityMainScreen main = launch().get();
        close(pressStart(main));
        assertNotNull(shadowOf(notifications).getNotification(42));

        // A second press on Start, while listening, ends it.
        main.findViewById(R.id.activity_mainScreen_button_start).performClick();

        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals("Start", text(main, R.id.activity_mainScreen_button_start));
        assertNull(shadowOf(notifications).getNotification(42));
        // INVISIBLE hides the destination button but keeps its space in the layout.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.activity_mainScreen_button_start_gps).getVisibility());
    }
}
