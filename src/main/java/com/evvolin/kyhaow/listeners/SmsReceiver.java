/*
 * Joins the parts of an incoming SMS broadcast into one text and hands it, with its sender and a
 * type label from the resources, to Manager.getInstance().startVoiceActivity.
 */
package com.evvolin.kyhaow.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.evvolin.kyhaow.Manager;
import com.evvolin.kyhaow.R;

/**
 * Receveur des SMS entrants
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each PDU is one part of the message; the parts come in order and are joined.
        Object[] pdus = (Object[]) intent.getExtras().get("pdus");
        // The format extra tells createFromPdu how the parts are encoded, such as 3gpp.
        String format = intent.getStringExtra("format");
        String sender = null;
        StringBuilder body = new StringBuilder();
        for (Object pdu : pdus) {
            SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu, format);
            // Each part carries the sender, and the one read last is kept.
            sender = message.getOriginatingAddress();
            body.append(message.getMessageBody());
        }
        Manager.getInstance().startVoiceActivity(context.getString(R.string.sms_receiver_type_sms), sender, body.toString());
    }
}
