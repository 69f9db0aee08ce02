/*
 * An accessibility service that receives notification state changes from a fixed list of app
 * packages and passes each one to Manager.startVoiceActivity. The call carries a type string and,
 * when the event text allows it, a sender and a message. LoadPrefs fills a static package array
 * and applies it through setServiceInfo, and a reload broadcast runs it again. onServiceConnected
 * applies the same settings with spoken feedback while LoadPrefs uses generic feedback, so the
 * feedback type is whichever of the two ran last.
 */
package com.evvolin.kyhaow.listeners;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.accessibility.AccessibilityEvent;

import com.evvolin.kyhaow.Manager;
import com.evvolin.kyhaow.R;

public class NotificationsReceiver extends AccessibilityService {

    /**
     * Given as notificationTimeout: events of the same type are delivered at most once per this
     * many milliseconds.
     */
    private static final int EVENT_NOTIFICATION_TIMEOUT_MILLIS = 1000;
    /**
     * Static, so it is shared by every instance and is replaced as a whole on each LoadPrefs call.
     */
    private static String[] m_Packages;
    /**
     * Fetched again on every event; when it is null, the event is dropped.
     */
    private Manager mManager;
    SharedPreferences preferences;

    /**
     * Broadcasting "com.evvolin.kyhaow.NotificationReceiver.Reload" rebuilds the package list and
     * reapplies the service info. It is registered in onCreate and unregistered in onDestroy, so
     * the two must stay paired.
     */
    private final BroadcastReceiver reloadprefs = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoadPrefs();
        }
    };

    @Override
    public void onCreate() {
        // The receiver is registered before LoadPrefs, so a reload request can arrive from this
        // point on.
        IntentFilter reloadmessage = new IntentFilter("com.evvolin.kyhaow.NotificationReceiver.Reload");
        registerReceiver(reloadprefs, reloadmessage);
        LoadPrefs();
        super.onCreate();
    }

    /**
     * Always builds the same six-entry package list rather than reading stored settings, then
     * applies it with generic feedback.
     */
    public void LoadPrefs() {
        m_Packages = new String[6];
        m_Packages[0] = "com.google.android.gm";
        m_Packages[1] = "com.google.android.talk";

        m_Packages[2] = "com.twitter.android";
        m_Packages[3] = "com.facebook.orca";

        m_Packages[4] = "com.skype.raider";
        m_Packages[5] = "com.skype.android";

        // When this runs after the service has connected, for instance through the reload
        // broadcast, it replaces the spoken feedback set in onServiceConnected.
        setServiceInfo(AccessibilityServiceInfo.FEEDBACK_GENERIC);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        mManager = Manager.getInstance();
        if(mManager != null)
        {
            String pack = (String) event.getPackageName();
            if (pack.equalsIgnoreCase("com.google.android.gm")) // Gmail
            {
                    // The first text item is used as the sender; the message passed on is a single
                    // space.
                    if(!event.getText().isEmpty()) {
                        String sender = event.getText().get(0).toString();
                        mManager.startVoiceActivity(getResources().getString(R.string.notificationReceiver_type_email), sender, " ");
                    }
                }
            else if (pack.equalsIgnoreCase("com.google.android.talk"))
            // Hangouts
            {
                    if(!event.getText().isEmpty()) {
                        String full_text = event.getText().get(0).toString();
                        // Needs exactly two parts, so "name: hi" gives sender "name" and message
                        // "hi", while "name: meet at 10:30" splits into three parts and is
                        // dropped, as is text with no colon.
                        String[] textEventSplit = full_text.split(":");
                        if (textEventSplit.length == 2) {
                            String sender = textEventSplit[0].trim();
                            String message = textEventSplit[1].trim();
                            mManager.startVoiceActivity(getResources().getString(R.string.notificationReceiver_type_hangouts), sender, message);
                        }
                    }
                } else if (pack.equalsIgnoreCase("com.facebook.orca")) // Facebook                        
                {
                    // Only the type is passed for the remaining branches; sender and message are
                    // empty strings.
                    mManager.startVoiceActivity(getResources().getString(R.string.notificationReceiver_type_facebook), "", "");
                } else if (pack.equalsIgnoreCase("com.twitter.android")) // Twitter                        
                {
                    mManager.startVoiceActivity(getResources().getString(R.string.notificationReceiver_type_twitter), "", "");
                } else if (pack.equalsIgnoreCase("com.skype.raider")) // Skype                        
                {
                    mManager.startVoiceActivity(getResources().getString(R.string.notificationReceiver_type_skype), "", "");
                }
        }
    }

    /**
     * Provides no feedback of its own, so there is nothing to stop.
     */
    @Override
    public void onInterrupt() {

    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private void setServiceInfo(int feedbackType) {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // We are interested in notification state changes only.
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        // We want to provide specific type of feedback.
        info.feedbackType = feedbackType;
        // We want to receive events in a certain interval.
        info.notificationTimeout = EVENT_NOTIFICATION_TIMEOUT_MILLIS;
        // We want to receive accessibility events only from certain packages.
        info.packageNames = m_Packages;
        // Replaces the whole configuration, including the package filter, with this new info.
        setServiceInfo(info);
    }

    @Override
    protected void onServiceConnected() {
        // Runs when the system binds the service and switches feedback to spoken.
        setServiceInfo(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
        super.onServiceConnected();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(reloadprefs);
        super.onDestroy();
    }
}
