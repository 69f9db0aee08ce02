/*
 * Feeds fake notification events to the accessibility service and checks what the app speaks,
 * which texts it drops, and how a reload broadcast changes the service's settings. The spoken
 * checks launch the app first through the shared base class.
 */
package com.evvolin.kyhaow.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.evvolin.kyhaow.KyhaowTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public class NotificationsReceiverTest extends KyhaowTest {

    /**
     * Builds a notification-state event with a single text item and passes it straight to the
     * service, as the accessibility framework would.
     */
    private static void notify(NotificationsReceiver service, String packageName, String text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(packageName);
        event.getText().add(text);
        service.onAccessibilityEvent(event);
    }

    @Test
    public void appNotificationsAreAnnounced() {
        launch();
        NotificationsReceiver service = Robolectric.setupService(NotificationsReceiver.class);

        notify(service, "com.google.android.gm", "Alice");
        startedVoice();
        assertEquals("Email from Alice.", lastSpoken());

        // A Hangouts text is expected to be split at its colon: the sender line is spoken first,
        // then the message once the prompt is answered yes.
        notify(service, "com.google.android.talk", "Sam: hi");
        answer(startedVoice(), "yes");
        assertEquals("hi", lastSpoken());
        assertEquals("Sam says:", spoken().get(spoken().size() - 2));

        // An empty text from a package with no special handling still gets a generic announcement
        // that names the app.
        notify(service, "com.twitter.android", "");
        startedVoice();
        assertEquals("Notification from Twitter", lastSpoken());
    }

    @Test
    public void aHangoutsTextWithoutExactlyOneColonIsDropped() {
        launch();
        NotificationsReceiver service = Robolectric.setupService(NotificationsReceiver.class);

        notify(service, "com.google.android.talk", "Sam says hi");
        // Two colons also count as a bad split, so neither of these notifications starts any
        // activity.
        notify(service, "com.google.android.talk", "Sam: at 10:30");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theReloadBroadcastReappliesTheServiceInfo() {
        NotificationsReceiver service = Robolectric.setupService(NotificationsReceiver.class);
        service.onServiceConnected();
        AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
        assertEquals(AccessibilityServiceInfo.FEEDBACK_SPOKEN, info.feedbackType);

        app.sendBroadcast(new Intent("com.evvolin.kyhaow.NotificationReceiver.Reload"));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // field is read again.
        ShadowLooper.idleMainLooper();

        info = ReflectionHelpers.getField(service, "mInfo");
        assertEquals(AccessibilityServiceInfo.FEEDBACK_GENERIC, info.feedbackType);
        assertEquals(6, info.packageNames.length);
    }
}
