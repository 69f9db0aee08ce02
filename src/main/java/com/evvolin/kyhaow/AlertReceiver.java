package com.evvolin.kyhaow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvolin.kyhaow.activities.ActivityMainScreen;

public class AlertReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra defaults to true, so an intent without "entering" counts as an arrival.
        boolean entrer = intent.getBooleanExtra("entering",true);

        if(entrer==true){
            // The null arguments are used only if no instance exists yet or its engine was
            // released.
            TextToSpeechService tts = TextToSpeechService.getInstance(null, null);

            tts.say(context.getString(R.string.alertReceiver_arrived_at_destination));
            ActivityMainScreen m = Manager.getInstance().getMainActivityHandler();
            m.stopListening();
        }
    }

}
