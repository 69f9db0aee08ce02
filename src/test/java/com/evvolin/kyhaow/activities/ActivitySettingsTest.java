/*
 * Checks the settings screen that the accessibility service names, how it saves and how it reads
 * the settings file back. The file holds Key=value pairs, each ended by a semicolon. Saving writes
 * all four flags, starts ActivityMainScreen with each flag as a boolean extra and finishes;
 * reopening reads the file to set the check boxes.
 */
package com.evvolin.kyhaow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;

import com.evvolin.kyhaow.KyhaowTest;
import com.evvolin.kyhaow.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ActivitySettingsTest extends KyhaowTest {

    /** The settings screen as the system's accessibility settings open it: the one the service's config names. */
    private Activity openFromAccessibilitySettings() throws Exception {
        Intent service = new Intent("android.accessibilityservice.AccessibilityService").setPackage(app.getPackageName());
        // GET_META_DATA brings the service's meta-data along, which AccessibilityServiceInfo
        // parses for the settings activity name. get(0) expects the package to declare one such
        // service.
        ResolveInfo resolved = app.getPackageManager().queryIntentServices(service, PackageManager.GET_META_DATA).get(0);
        String settings = new AccessibilityServiceInfo(resolved, app).getSettingsActivityName();
        // Loading the class by name makes the test follow whatever the config names and fail if
        // the class does not exist.
        return Robolectric.buildActivity(Class.forName(settings).asSubclass(Activity.class)).setup().get();
    }

    private static boolean checked(Activity settings, int id) {
        return ((CheckBox) settings.findViewById(id)).isChecked();
    }

    @Test
    public void savedFlagsAreWrittenSentBackAndShownAgain() throws Exception {
        Activity settings = openFromAccessibilitySettings();
        // Before anything is saved, the calls box starts checked.
        assertTrue(checked(settings, R.id.activity_settings_checkBox_calls));
        ((CheckBox) settings.findViewById(R.id.activity_settings_checkBox_calls)).setChecked(false);
        settings.findViewById(R.id.activity_settings_button_save_changes).performClick();

        // The file order is fixed, SMS, calls, mails, notifications, with a semicolon after every
        // pair including the last.
        assertEquals("ListenToSms=true;ListenToCalls=false;ListenToMails=true;ListenToNotifications=true;",
                new String(Files.readAllBytes(app.getFileStreamPath("settings").toPath()), StandardCharsets.UTF_8));
        // The getBooleanExtra defaults are the opposite of the expected values, so a missing extra
        // fails the check.
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivityMainScreen.class.getName(), back.getComponent().getClassName());
        assertFalse(back.getBooleanExtra("ListenToCalls", true));
        assertTrue(back.getBooleanExtra("ListenToSms", false));
        assertTrue(settings.isFinishing());

        // A new instance rereads the file, showing the saved false persists.
        Activity reopened = openFromAccessibilitySettings();
        assertFalse(checked(reopened, R.id.activity_settings_checkBox_calls));
        assertTrue(checked(reopened, R.id.activity_settings_checkBox_sms));
    }

    @Test
    public void anUnknownKeyIsSkippedAndAnyValueButTrueIsFalse() throws Exception {
        try (FileOutputStream file = app.openFileOutput("settings", Context.MODE_PRIVATE)) {
            // Volume is an unknown key and is skipped. TRUE counts as true, so case is ignored,
            // while yes counts as false. Notifications, left out of the file, stays checked.
            file.write("Volume=11;ListenToMails=yes;ListenToSms=TRUE;".getBytes(StandardCharsets.UTF_8));
        }
        Activity settings = openFromAccessibilitySettings();

        assertFalse(checked(settings, R.id.activity_settings_checkBox_emails));
        assertTrue(checked(settings, R.id.activity_settings_checkBox_sms));
        assertTrue(checked(settings, R.id.activity_settings_checkBox_notifications));
    }
}
