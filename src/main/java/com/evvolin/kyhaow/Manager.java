package com.evvolin.kyhaow;

import android.content.Intent;

import com.evvolin.kyhaow.activities.ActivityMainScreen;
import com.evvolin.kyhaow.activities.ActivityVoice;

public class Manager {
    // Instance statique pour garantir qu'on garde la même instance et non pas créer une nouvelle instance.
    private static Manager mInstance = null;
    private ActivityMainScreen mMainScreen = null;

    // Constructeur privé car classe appelée statiquement. Si pas prive, on pourrait faire une nouvelle instance -> pas garanti : contrainte de "singleton"
    private Manager(){}

    // Cree une instance si besoin et la renvoie
    public static Manager getInstance(){
        if(mInstance==null){
            mInstance = new Manager();
        }
        return mInstance;
    }

    /**
     * Must be set before startVoiceActivity or AlertReceiver run, since both use it without a null
     * check.
     */
    public void setMainActivityHandler(ActivityMainScreen m){
        mMainScreen = m;
    }
    public ActivityMainScreen getMainActivityHandler(){
        return mMainScreen;
    }
    /**
     * The event is queued before ActivityVoice is started, so it is already in EventsHolder by
     * then.
     */
    public void startVoiceActivity(String _type,String _sender,String _msg){ // TODO faire une structure pour simplifier ca
        EventsHolder.getInstance().addEvent(_type,_sender,_msg);

        Intent intent = new Intent(mMainScreen, ActivityVoice.class);
        mMainScreen.startActivity(intent);
        // Called right after startActivity so the slide animation applies to this transition.
        mMainScreen.overridePendingTransition(R.anim.incoming_from_bottom, R.anim.outgoing_to_top);
    }
}
