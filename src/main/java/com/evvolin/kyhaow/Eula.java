/*
 * Shows a dialog once per app version. show reads the package's versionCode, builds a preferences
 * key from it and checks that key in the default shared preferences; if it is not set, a dialog
 * shows the updates text followed by the EULA text, and its button sets the key and dismisses the
 * dialog. The screen width and height given to the constructor are only passed on to the dialog.
 */
package com.evvolin.kyhaow;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;

import com.evvolin.kyhaow.models.KyhaowDialog;

public class Eula {
    /**
     * In show this prefix is joined with the versionCode, so version code 12 gives the key
     * "eula_12"; that key is read and written in the default shared preferences.
     */
    private String EULA_PREFIX = "eula_";

    private Activity m_Activity; //Contexte
    private int m_LargeurEcran;
    private int m_HauteurEcran;

    public Eula(Activity context, int _width, int _height) {
        m_Activity = context;
        m_LargeurEcran = _width;
        m_HauteurEcran = _height;
    }

    /**
     * Returns null if the package manager cannot find this package name; the exception is only
     * printed.
     */
    private PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            pi = m_Activity.getPackageManager().getPackageInfo(m_Activity.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    public void show() {
        PackageInfo versionInfo = getPackageInfo();

        // the eulaKey changes every time you increment the version number in
        // the AndroidManifest.xml
        final String eulaKey = EULA_PREFIX + versionInfo.versionCode;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_Activity);
        boolean hasBeenShown = prefs.getBoolean(eulaKey, false);
        if (hasBeenShown == false) {

            // Show the Eula
            String title = m_Activity.getString(R.string.app_name) + " v" + versionInfo.versionName;

            //Includes the updates as well so users know what changed.
            String message = m_Activity.getString(R.string.updates) + "\n\n" + m_Activity.getString(R.string.eula);
            final KyhaowDialog k = new KyhaowDialog(m_Activity,m_LargeurEcran,m_HauteurEcran);
            k.setTitle(title);
            k.setText(message);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Mark this version as read.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(eulaKey, true);
                    // commit writes the flag synchronously and returns whether it succeeded, but
                    // that result is ignored here.
                    editor.commit();
                    k.dismiss();
                }
            };
            k.setButtonOnClickListener(listener);
            k.show();

        }
    }
}
