/*
 * Stand-in for the device's own geocoding backend (android.location.Geocoder, which a phone's
 * platform answers and Robolectric leaves empty): a Robolectric shadow that answers
 * getFromLocation from the address table of the geocoding stand-in (GeocoderServer), nearest
 * address first. Registered by src/test/resources/robolectric.properties (shadows=).
 */
package stubs.geocoder;

import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class DeviceGeocoder {

    @Implementation
    protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults)
            throws IOException {
        List<GeocoderServer.Address> nearest;
        try {
            // Out-of-range coordinates are not refused here, unlike Android's Geocoder, which
            // throws IllegalArgumentException for them.
            nearest = GeocoderServer.start().nearest(latitude, longitude);
        } catch (Exception e) {
            throw new IOException(e);
        }
        List<android.location.Address> found = new ArrayList<android.location.Address>();
        for (GeocoderServer.Address a : nearest.subList(0, Math.min(maxResults, nearest.size()))) {
            // Always Locale.GERMANY here, not the locale the Geocoder was made with as on Android.
            android.location.Address address = new android.location.Address(Locale.GERMANY);
            address.setThoroughfare(a.street);
            address.setFeatureName(a.house);
            address.setPostalCode(a.zip);
            address.setLocality(a.city);
            address.setLatitude(Double.parseDouble(a.lat));
            address.setLongitude(Double.parseDouble(a.lon));
            found.add(address);
        }
        return found;
    }
}
