/*
 * Gives each Robolectric test the application, an empty event queue and helpers for the speech
 * round trip. The helpers launch the main screen, build ActivityVoice from the last recorded
 * start, answer the recognizer and read what the engine said. They must follow the app's order:
 * answer needs a pending startActivityForResult from that activity, and startedVoice needs a start
 * already recorded.
 */
package com.evvolin.kyhaow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.speech.RecognizerIntent;

import com.evvolin.kyhaow.activities.ActivityMainScreen;
import com.evvolin.kyhaow.activities.ActivityVoice;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the tests share: the app started as Android starts it, and the phone's side of speech. */
@RunWith(RobolectricTestRunner.class)
public abstract class KyhaowTest {

    protected final Application app = RuntimeEnvironment.getApplication();

    /**
     * EventsHolder is reached through a static getInstance, so events queued in one test would
     * still be queued in the next unless drained here. getNextEvent returns null once the queue is
     * empty.
     */
    @Before
    public void emptyEventQueue() {
        while (EventsHolder.getInstance().getNextEvent() != null) EventsHolder.getInstance().removeEvent();
    }

    /** The main screen started from the launcher's MAIN/LAUNCHER intent, created, resumed and laid out. */
    protected ActivityController<ActivityMainScreen> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(ActivityMainScreen.class, launch).setup();
    }

    /** Starts ActivityVoice from the intent the app last started, as Android would. */
    protected ActivityVoice startedVoice() {
        // getNextStartedActivity pops the oldest recorded start, so the voice screen is built from
        // the intent the app made, extras included.
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityVoice.class, started).setup().get();
    }

    /** What the speech recognizer hands back when it heard these words. */
    protected static Intent recognized(String words) {
        return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words)));
    }

    /** Answers the speech recognizer the activity asked with these words. */
    protected static void answer(Activity asking, String words) {
        // The oldest pending request is taken and its result delivered back with the same request
        // code.
        Intent request = shadowOf(asking).getNextStartedActivityForResult().intent;
        shadowOf(asking).receiveResult(request, Activity.RESULT_OK, recognized(words));
    }

    protected static List<String> spoken() {
        return shadowOf(TextToSpeechService.getInstance(null, null).getTTS()).getSpokenTextList();
    }

    protected static String lastSpoken() {
        List<String> spoken = spoken();
        // Throws IndexOutOfBoundsException when nothing has been spoken yet.
        return spoken.get(spoken.size() - 1);
    }
}
