/*
 * Follows incoming events through to speech. An SMS broadcast built from raw PDUs, or a phone
 * state change, leads to ActivityVoice asking yes or no, and the recognizer's answer decides what
 * is read, marked or pressed. Each test launches the main screen first, since the receiver and
 * listeners are registered at launch. Outcomes are read from the speech engine's spoken list, the
 * content resolver's updates and the media button broadcasts.
 */
package com.evvolin.kyhaow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.evvolin.kyhaow.activities.ActivityMainScreen;
import com.evvolin.kyhaow.activities.ActivityVoice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VoiceTest extends KyhaowTest {

    /** A 3GPP SMS-DELIVER PDU as the radio hands it on: sender in semi-octets, text in UCS-2. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Semi-octets need an even digit count, so an odd number is padded with F: 5550123 becomes
        // 5550123F.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        pdu.write(0);
        pdu.write(0x04);
        // The address length counts digits before padding, so 5550123 gives 7.
        pdu.write(from.length());
        pdu.write(0x81);
        // Each pair is written with its digits swapped, so 55 50 12 3F become the bytes 0x55,
        // 0x05, 0x21, 0xF3.
        for (int i = 0; i < digits.length(); i += 2) pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        byte[] header = {0, 0x08, 0x62, 0x21, 0x61, (byte) 0x80, 0, 0, 0};
        // UTF_16BE writes no byte order mark, two bytes per character: hello gives 10.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(header, 0, header.length);
        // The length goes into a single byte, so one part holds at most 127 characters.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    private ActivityVoice receiveSms(String from, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) pdus[i] = pdu(from, parts[i]);
        // All parts travel in one broadcast, in order, so SmsReceiver can join them; format 3gpp
        // tells createFromPdu how to read them.
        app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp"), null);
        // Idling delivers the broadcast, and the voice screen is then built from the start the
        // receiver caused.
        ShadowLooper.idleMainLooper();
        return startedVoice();
    }

    @Test
    public void anSmsIsAnnouncedAndOnYesReadAloudAndMarkedRead() throws Exception {
        launch();
        ActivityVoice voice = receiveSms("5550123", "Running late, ", "see you at 8");

        assertEquals("New message from 5550123. Do you want me to read it?", lastSpoken());
        answer(voice, "yes");

        List<String> spoken = spoken();
        // On yes, the sender line is spoken before the joined text, so it is second to last.
        assertEquals("5550123 says:", spoken.get(spoken.size() - 2));
        assertEquals("Running late, see you at 8", lastSpoken());
        ShadowContentResolver resolver = shadowOf(voice.getContentResolver());
        // The mark-as-read update arrives off the main thread, so the test polls up to 50 times at
        // 100 ms.
        for (int waited = 0; resolver.getUpdateStatements().isEmpty() && waited < 50; waited++) Thread.sleep(100);
        ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
        assertEquals("content://sms/inbox", update.getUri().toString());
        assertEquals(Boolean.TRUE, update.getContentValues().getAsBoolean("read"));
        // The message is selected by its body, passed as the first selection argument.
        assertEquals("Running late, see you at 8", update.getSelectionArgs()[0]);
    }

    /** The phone's contacts, holding Alice at 5550123. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns a name only when the last path segment is 5550123, otherwise an empty cursor.
         * The row has one value, so the projection must have exactly one column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getLastPathSegment().equals("5550123")) cursor.addRow(new Object[] {"Alice"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aContactIsNamedAnUnclearAnswerAsksAgainAndNoIsNotRead() {
        // Registers the provider under the contacts authority, so the lookup of the sender finds
        // the name.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        launch();
        ActivityVoice voice = receiveSms("5550123", "hello");
        assertEquals("New message from Alice. Do you want me to read it?", lastSpoken());
        // An answer that is neither yes nor no brings an apology and the question again.
        answer(voice, "banana");

        List<String> spoken = spoken();
        assertEquals("Sorry, I did not understand. Please answer yes or no.", spoken.get(spoken.size() - 2));
        assertEquals("New message from Alice. Do you want me to read it?", lastSpoken());
        answer(voice, "no");
        assertEquals("OK, I will not read it.", lastSpoken());
    }

    @Test
    public void withTheScreenOffAnSmsIsAnnouncedWithoutAsking() {
        launch();
        // With the device not interactive, the SMS is announced without the question and no voice
        // screen starts.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        receiveSms("5550123", "hello");

        assertEquals("New message from 5550123", lastSpoken());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static KeyEvent lastMediaButton(Context context) {
        // The answer and reject key events go out as broadcasts; the last one sent is read.
        List<Intent> sent = shadowOf((android.app.Application) context.getApplicationContext()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    }

    @Test
    public void aCallIsAnnouncedThenAcceptedOnSpeakerOrRejected() {
        ActivityMainScreen main = launch().get();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        // Ringing silences the ringer at once, but the voice screen starts only after a delay,
        // covered by idling 500 ms.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ActivityVoice voice = startedVoice();
        assertEquals("Call from 5550100. Do you want to answer?", lastSpoken());
        answer(voice, "yes");
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(KeyEvent.ACTION_UP, lastMediaButton(main).getAction()); // a short press answers

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Off hook switches audio to in-call mode; idle brings back normal mode with music at
        // least three quarters up.
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) >= audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 3 / 4);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        answer(startedVoice(), "no");
        assertTrue(lastMediaButton(main).isLongPress()); // a long press rejects
    }

    @Test
    public void onlyARepeatOfTheLastQueuedEventIsDropped() {
        EventsHolder events = EventsHolder.getInstance();
        // A repeat is dropped only when it equals the event queued just before it. The second A is
        // dropped, but the A after B is kept, so three remain.
        events.addEvent("sms", "A", "hi");
        events.addEvent("sms", "A", "hi");
        events.addEvent("sms", "B", "hi");
        events.addEvent("sms", "A", "hi");
        int count = 0;
        for (; events.getNextEvent() != null; count++) events.removeEvent();
        assertEquals(3, count);
    }
}
