package com.evvolin.kyhaow.models;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationManager;

import com.evvolin.kyhaow.AlertReceiver;

/**
 * Classe qui enclenche une alerte de proximité à la création et l'enlève avec removePositionUpdates
 */
public class Position {

    /**
     * Le manager de localisation
     */
    LocationManager m_LocationManager;

    /**
     * Fournisseur
     */
    String m_Provider;

    /**
     * Alarme lorsqu'on est proche.
     */
    PendingIntent m_PendingIntent;

    /**
     * Constructeur
     * @param _context
     * @param _arrivalLat
     * @param _arrivalLon
     */
    public Position(Context _context, double _arrivalLat, double _arrivalLon) {

        m_LocationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);

        Criteria critere = new Criteria();
        critere.setAccuracy(Criteria.ACCURACY_FINE);
        critere.setPowerRequirement(Criteria.POWER_LOW);

        // Passing true limits the choice to enabled providers. Null means no enabled provider
        // meets the criteria.
        m_Provider = m_LocationManager.getBestProvider(critere, true);

        if(m_Provider == null) {

            // Switch to coarse
            critere.setAccuracy(Criteria.ACCURACY_COARSE);
            // The coarse retry can still return null.
            m_Provider = m_LocationManager.getBestProvider(critere, true);
        }

        Intent intent = new Intent(_context, AlertReceiver.class);
        // Request code 0 and the same Intent give the same PendingIntent on each construction.
        // FLAG_UPDATE_CURRENT refreshes its extras.
        m_PendingIntent = PendingIntent.getBroadcast(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Fires when the device comes within 100 m of the destination. An expiration of -1 means
        // the alert never expires. The app needs location permission, otherwise a
        // SecurityException is thrown.
        m_LocationManager.addProximityAlert(_arrivalLat, _arrivalLon, 100, -1, m_PendingIntent);
    }

    /**
     * Enlever l'alerte de proximité.
     */
    public void removePositionUpdates() {
        // Does nothing if either one was never obtained.
        if(m_LocationManager != null && m_PendingIntent != null) {
            m_LocationManager.removeProximityAlert(m_PendingIntent);
        }
    }

}
