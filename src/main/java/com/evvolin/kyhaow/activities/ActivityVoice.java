/*
 * Takes the next queued event from EventsHolder, announces it aloud through TextToSpeechService
 * and, for SMS-type and call events while the screen is on, starts voice recognition to get a
 * spoken answer. checkForEventToSay reads each event as a list of type, sender and message,
 * dispatches on the type string, and removes the event once its handler has run; an empty queue
 * closes the activity. The handler stores the event's details in fields that onActivityResult
 * later reads to read the message aloud or to accept or reject the call. onActivityResult then
 * clears those fields and checks the queue again, so events are handled one at a time in a loop.
 */
package com.evvolin.kyhaow.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.evvolin.kyhaow.EventsHolder;
import com.evvolin.kyhaow.Manager;
import com.evvolin.kyhaow.R;
import com.evvolin.kyhaow.TextToSpeechService;
import com.evvolin.kyhaow.VoiceRecognition;

import java.util.ArrayList;

public class ActivityVoice extends Activity {

    /**
     * Built again on each checkForEventToSay; its onResult codes 1 and 2 are treated as yes and
     * no, and any other value as not understood.
     */
    private VoiceRecognition VoiceR;
    private TextToSpeechService TTSService;
    /**
     * Details of the event being handled, set by the handler methods and read by onActivityResult;
     * mMessage stays null for calls, and all three are reset before the next event is taken.
     */
    private String mType = null, mSender = null, mMessage = null;
    /**
     * Only recognition results carrying this request code together with RESULT_OK are acted on.
     */
    private static final int REQUEST_CODE = 1234;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.voice_activity);
        // May finish the activity at once if no event is queued.
        checkForEventToSay();
    }

    /**
     * Positions 0, 1 and 2 of the event are type, sender and message. Both the SMS and the
     * hangouts type strings go to smsRecu, and any type that matches none of the strings goes to
     * notificationRecue.
     */
    public void checkForEventToSay() {
        TTSService = TextToSpeechService.getInstance(this,null);
        VoiceR = new VoiceRecognition(this);

        ArrayList<String> event = EventsHolder.getInstance().getNextEvent();
        if (event != null) {
            String typeEvent = event.get(0);
            String senderEvent = event.get(1);
            String messageEvent = event.get(2);
            if (typeEvent.equals(getResources().getString(R.string.phoneReceiver_type_call)))
                appelRecu(senderEvent);
            else if (typeEvent.equals(getResources().getString(R.string.sms_receiver_type_sms)) || typeEvent.equals(getResources().getString(R.string.notificationReceiver_type_hangouts)))
                smsRecu(senderEvent, messageEvent);
            else if (typeEvent.equals(getResources().getString(R.string.notificationReceiver_type_email)))
                emailRecu(senderEvent);
            else
                notificationRecue(typeEvent, senderEvent, messageEvent);
            // Runs even when the handler has already called goBackToMainScreen, since finish()
            // does not stop this method.
            EventsHolder.getInstance().removeEvent();
        }
        else
        {
            // Nothing queued: close the voice screen.
            goBackToMainScreen();
        }
    }

    /**
     * Announces the sender between the two halves of the email message, waits for speech to end,
     * then closes; no answer is asked for and mMessage is left as it was.
     */
    private void emailRecu(String _sender) {
        mType = getResources().getString(R.string.notificationReceiver_type_email);
        mSender = _sender;
        TTSService.say(getResources().getString(R.string.activity_voice_email_received_1) + mSender + getResources().getString(R.string.activity_voice_email_received_2));
        waitForSpeakerToFinish();
        goBackToMainScreen();
    }

    /**
     * Stores all three values but speaks only the type, then closes without recognition.
     */
    private void notificationRecue(String _type, String _sender, String _msg) {
        mType = _type;
        mSender = _sender;
        mMessage = _msg;
        TTSService.say(getResources().getString(R.string.activity_voice_notification_received) + _type);
        waitForSpeakerToFinish();
        goBackToMainScreen();
    }

    /**
     * The sender number is turned into a contact name when one matches, otherwise it is kept as
     * is. With the screen on, the full prompt is spoken and recognition starts; with it off, only
     * the first half plus the sender is spoken and the activity is left open without asking for an
     * answer.
     */
    public void smsRecu(String _sender, String _msg) {
        mType = getResources().getString(R.string.sms_receiver_type_sms);
        mSender = findMatchingContact(_sender);
        mMessage = _msg;

        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isScreenOn()) {
            TTSService.say(getResources().getString(R.string.activity_voice_sms_received_1) + mSender + getResources().getString(R.string.activity_voice_sms_received_2));
            waitForSpeakerToFinish();
            // Started only after the wait loop, so recognition begins once the prompt has been
            // spoken.
            VoiceR.startVoiceRecognitionActivity(this);
        } else {
            TTSService.say(getResources().getString(R.string.activity_voice_sms_received_1) + mSender);
            waitForSpeakerToFinish();
        }
    }

    /**
     * Annonce un appel reçu et, si l'écran est allumé, attend la réponse vocale
     */
    public void appelRecu(String _caller) {
        mType = getResources().getString(R.string.phoneReceiver_type_call);
        // A number with no matching contact is announced as the number itself.
        mSender = findMatchingContact(_caller);
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isScreenOn()) {
            TTSService.say(getResources().getString(R.string.activity_voice_call_received_screenOn_1) + mSender + getResources().getString(R.string.activity_voice_call_received_screenOn_2));
            waitForSpeakerToFinish();
            // The answer comes back through onActivityResult, where any mType other than the SMS
            // type is handled as a call.
            VoiceR.startVoiceRecognitionActivity(this);
        } else {
            TTSService.say(getResources().getString(R.string.activity_voice_call_received_screenOff) + mSender);
            waitForSpeakerToFinish();
        }
    }

    /**
     * Chooses between the SMS and call branches by mType. For SMS, a yes reads the sender and then
     * the message and marks it read, and a no speaks a refusal. For a call, a yes switches to
     * speaker and answers, and a no rejects. Any other answer speaks the not-understood text and
     * passes the same details back to Manager.startVoiceActivity. A result with another request
     * code or a non-OK result speaks nothing but still clears the fields and moves on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mType.equals(getString(R.string.sms_receiver_type_sms))) {
            if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
                int reponseUtilisateur = VoiceR.onResult(requestCode, resultCode, data);
                if (reponseUtilisateur == 1) {
                    TTSService.say(mSender + getResources().getString(R.string.activity_voice_read_sms_positive_answer));
                    TTSService.say(mMessage);
                    // mSender may hold a contact name here; markSmsAsRead finds the message by its
                    // body.
                    markSmsAsRead(mSender, mMessage);
                } else if (reponseUtilisateur == 2) {
                    TTSService.say(getResources().getString(R.string.activity_voice_read_sms_negative_answer));
                } else {
                    TTSService.say(getResources().getString(R.string.activity_voice_read_sms_unknown_answer));
                    Manager.getInstance().startVoiceActivity(mType, mSender, mMessage);
                }
            }
        } else {
            if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
                int reponseUtilisateur = VoiceR.onResult(requestCode, resultCode, data);
                if (reponseUtilisateur == 1) {
                    activateSpeakers();
                    acceptCall(this);
                } else if (reponseUtilisateur == 2) {
                    rejectCall(this);
                } else {
                    TTSService.say(getResources().getString(R.string.activity_voice_read_sms_unknown_answer));
                    Manager.getInstance().startVoiceActivity(mType, mSender, " ");
                }
            }
        }
        // Cleared before the queue is checked so the next handler starts from empty fields;
        // checkForEventToSay closes the screen if nothing is left.
        mType = null;
        mSender = null;
        mMessage = null;
        checkForEventToSay();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Puts audio in in-call mode with speakerphone on, so that the call answered right after it
     * plays through the speaker.
     */
    public void activateSpeakers() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * Sends a headset hook key release as an ordered broadcast, delivered only to receivers
     * holding CALL_PRIVILEGED. A short press answers a ringing call; rejectCall sends a long press
     * of the same key, which rejects it.
     */
    public static void acceptCall(Context context) {
        Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
    }

    /**
     * Sends only a key-down event flagged as a long press, with no matching key-up.
     */
    private void rejectCall(Context context) {
        Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonDown
                .putExtra(
                        Intent.EXTRA_KEY_EVENT,
                        KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK), KeyEvent.FLAG_LONG_PRESS));

        context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");
    }


    /**
     * Spins on the calling thread, polling isSpeaking until it reports false; if isSpeaking is
     * already false, it returns at once.
     */
    public void waitForSpeakerToFinish() {
        while (TTSService.isSpeaking()) ;
    }

    /**
     * Ends the activity with the slide-to-bottom transition; the super onBackPressed is called
     * after finish().
     */
    public void goBackToMainScreen() {
        finish();
        overridePendingTransition(R.anim.incoming_from_top, R.anim.outgoing_to_bottom);
        super.onBackPressed();
    }

    /**
     * Looks the number up through PhoneLookup and returns the display name of the first row. If
     * there is no match, the cursor is null or the query throws a RuntimeException, it returns the
     * number unchanged; if there is no content resolver, it returns an empty string.
     */
    private String findMatchingContact(String _number) {
        // Uri.encode escapes characters such as '+' and spaces so the whole number forms a single
        // path segment.
        Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(_number));
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            return "";
        }
        // The cursor is closed on every way out.
        try (Cursor phonesCursor = cr
                    .query(phoneUri,
                            new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
                            null, null, null)) {

            if (phonesCursor != null) {
                if (phonesCursor.getCount() > 0) {
                    if (phonesCursor.moveToFirst()) {
                        return phonesCursor.getString(0);
                    }
                }
            }
        } catch (RuntimeException e) {
        }
        return _number;
    }

    /**
     * Does the provider update on a new thread so the caller does not wait through the
     * three-second delay.
     */
    private void markSmsAsRead(String from, String body) {
        Thread markSmsAsReadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Wait three seconds before building the values
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e){
                    // On interruption the delay is cut short, but the update below still runs.
                    Log.w("test", "Exception while sleeping markSmsAsReadThread: " + e.getMessage());
                }
                // Marks every row in the SMS inbox whose body equals the spoken text.
                Uri sms = Uri.parse("content://sms/inbox");
                ContentValues values = new ContentValues();
                values.put("read", true);
                // The sender may be a contact's name by now, so the message is found by its body.
                getContentResolver().update(sms, values, "body=?", new String[] { body });
            }
        });
        markSmsAsReadThread.start();
    }
}
