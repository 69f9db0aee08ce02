/*
 * Turns a place name into coordinates with the platform Geocoder, keeping the first match.
 * getLatitude and getLongitude return 0 until a lookup has succeeded.
 */
package com.evvolin.kyhaow;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

public class PositionInverse {

	Geocoder m_AddressProvider;
	Address m_ActualAddress;
	String m_StringAdress;

	public PositionInverse(Context _a) {
		m_AddressProvider = new Geocoder(_a);
		m_StringAdress = "";
	}

	/*
	 * Fonction qui utilise le Geocoder pour convertir une adresse en
	 * latitude et longitude
	 */
	public void setAddressName(String _adress) {

		try {
			List<Address> adressesPossibles = m_AddressProvider.getFromLocationName(_adress, 1);

			// If there is no match or an IOException, the previous address and its name stay
			// unchanged, so the getters keep returning the last successful lookup.
			if (adressesPossibles != null && adressesPossibles.size() > 0) {
				m_ActualAddress = adressesPossibles.get(0);
				m_StringAdress = _adress;
			}
		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	public String getAddress() {
		return m_StringAdress;
	}

	public double getLatitude() {
		return (m_ActualAddress == null) ? 0 : m_ActualAddress.getLatitude();
	}

	public double getLongitude() {
		return (m_ActualAddress == null) ? 0 : m_ActualAddress.getLongitude();
	}

}
