/*
 * Listens for call-state changes once initializeComponents has registered it with the
 * TelephonyManager taken from the main activity held by Manager. When a call rings, the ringer is
 * silenced and, after a 500 ms delay, Manager is asked to start the voice activity for the caller;
 * any later state change cancels a delay that is still pending. When idle, the ringer stays
 * silent, media volume is raised to at least three quarters of its maximum, and normal mode with
 * speakerphone is set. When off hook, audio switches to in-call mode with speakerphone.
 */
package com.evvolin.kyhaow.listeners;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.evvolin.kyhaow.Manager;
import com.evvolin.kyhaow.R;
import com.evvolin.kyhaow.activities.ActivityMainScreen;

/**
 * Receveur des changements d'état des appels
 */
public class PhoneReceiver extends PhoneStateListener {

    private Manager mManager = null;
    private ActivityMainScreen mMainS = null;
    private AudioManager mAudioManager = null;
    private TelephonyManager mTelManager = null;
    private Handler mHandler = null;

    /**
     * Must run before any call state is handled: until it does, mMainS is null and
     * onCallStateChanged ignores every state. It needs Manager to already hold the main activity.
     */
    public void initializeComponents(){
        mManager = Manager.getInstance();
        mMainS = mManager.getMainActivityHandler();
        mTelManager = (TelephonyManager) mMainS.getSystemService(Context.TELEPHONY_SERVICE);
        mAudioManager = (AudioManager) mMainS.getSystemService(Context.AUDIO_SERVICE);
        // On s'inscrit au listener des appels
        mTelManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
    }


    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if(mMainS != null) {
            if (mHandler != null){
                // A call that stops ringing within 500 ms is not announced.
                mHandler.removeCallbacksAndMessages(null);
                // Set to null so the next state change knows no announcement is pending.
                mHandler = null;
            }
            final String caller;
            switch (state) {
                // State idle == ca attend un appel
                case TelephonyManager.CALL_STATE_IDLE:
                    mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Multiplies before dividing so that integer division does not give zero: with
                    // a maximum of 15, the target is 45 / 4 = 11, so a volume of 8 is raised to 11
                    // and a volume of 12 is left as it is.
                    if (currentVolume < maxVolume * 3 / 4) {
                        // A flags value of 0 changes the volume without showing the volume UI.
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                maxVolume * 3 / 4, 0);
                    }
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    mAudioManager.setSpeakerphoneOn(true);
                    break;

                // Appel reçu, on lance l'activité vocale après un court délai
                case TelephonyManager.CALL_STATE_RINGING:
                    mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    mManager = Manager.getInstance();
                    // Copied into a final local so the delayed Runnable can capture it.
                    caller = incomingNumber;
                    // The new Handler is bound to the looper of the thread delivering this
                    // callback, and the delayed announcement runs there.
                    mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Manager.getInstance().startVoiceActivity(mMainS.getString(R.string.phoneReceiver_type_call), caller, "");
                        }
                    }, 500);
                    break;

                // on a décroché
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                    mAudioManager.setSpeakerphoneOn(true);
                    break;
                default:
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Returns null until initializeComponents has run.
     */
    public TelephonyManager getTelephonyManager() {
        return mTelManager;
    }
}
