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
            // The application's context binds the engine if no instance exists yet (a new
            // process) or its engine was released; a receiver's own context may not bind.
            TextToSpeechService tts = TextToSpeechService.getInstance(context.getApplicationContext(), null);

            tts.say(context.getString(R.string.alertReceiver_arrived_at_destination));
            ActivityMainScreen m = Manager.getInstance().getMainActivityHandler();
            // A new process has no main screen to stop.
            if(m != null) m.stopListening();
        }
    }

}
