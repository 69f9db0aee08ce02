/*
 * Stand-in for the platform geocoder under Robolectric, whose own shadow does not answer
 * getFromLocationName on sdk 35. It resolves a name from the same place list as the autocomplete
 * stand-in (PlacesServer): the places whose description holds the name, as Addresses with their
 * latitude and longitude, none when nothing matches. Given to Robolectric by robolectric.properties.
 */
package places;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowPlacesGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        List<Address> addresses = new ArrayList<>();
        // A null name fails here with a NullPointerException, where Geocoder throws
        // IllegalArgumentException.
        for (String[] place : PlacesServer.matching(locationName, null)) {
            if (addresses.size() < maxResults) {
                Address address = new Address(Locale.getDefault());
                address.setLatitude(Double.parseDouble(place[2]));
                address.setLongitude(Double.parseDouble(place[3]));
                addresses.add(address);
            }
        }
        return addresses;
    }
}
