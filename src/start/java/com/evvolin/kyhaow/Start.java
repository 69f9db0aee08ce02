/*
 * Finds the launcher activity through the package manager instead of naming a class, so it starts
 * whatever the manifest marks as MAIN/LAUNCHER. It then prints the screen's class, the
 * places.api.base property, the start button's label and the title of every dialog shown.
 */
package com.evvolin.kyhaow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, its host here, as the launcher does: the MAIN/LAUNCHER intent
 * of the package, its activity created, resumed and laid out. Prints what the screen then shows.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.evvolin.kyhaow");
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Screen: " + launcher.getSimpleName() + ", places at " + System.getProperty("places.api.base"));
        System.out.println("Start button: " + ((TextView) screen.findViewById(R.id.activity_mainScreen_button_start)).getText());
        // getShownDialogs also lists dialogs already dismissed. A dialog without a
        // kyhaow_dialog_title view makes the cast line throw NullPointerException.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(R.id.kyhaow_dialog_title)).getText());
        }
    }
}
