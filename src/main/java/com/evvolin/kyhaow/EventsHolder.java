/*
 * Keeps one process-wide first-in, first-out queue of events, each a list of three strings: type,
 * sender, message. addEvent appends at the tail, getNextEvent reads the head without removing it,
 * and removeEvent drops the head, so a consumer reads and then removes.
 */
package com.evvolin.kyhaow;

import java.util.ArrayList;

public class EventsHolder {
    private static EventsHolder m_Instance = null;
    private ArrayList<ArrayList<String>> m_TabEvents = new ArrayList<ArrayList<String>>();

    // Singleton : constructeur privé
    private EventsHolder(){}

    public static EventsHolder getInstance(){
        if(m_Instance == null){
            m_Instance = new EventsHolder();
        }
        return m_Instance;
    }

    public void addEvent(String _type,String _sender,String _message){
        ArrayList<String> event = new ArrayList<String>();
        event.add(_type);
        event.add(_sender);
        event.add(_message);

        // Only consecutive duplicates are skipped: adding A then A stores one entry, but A, B, A
        // stores three.
        if(m_TabEvents.size()<=0 || !m_TabEvents.get(m_TabEvents.size()-1).equals(event)){
            m_TabEvents.add(event);
        }
    }

    public void removeEvent(){
        if(!m_TabEvents.isEmpty()){
            m_TabEvents.remove(0);
        }

    }

    // Renvoie le prochain evenement, si null il n'y a plus d'evenements
    public ArrayList<String> getNextEvent(){
        return (!m_TabEvents.isEmpty() ? m_TabEvents.get(0) : null);
    }

}
