/*
 * Lets a test fix the address LocationHelper reports. setAddress stores a one-entry list, and
 * every getFromLocation returns it.
 */
package com.belsavo;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

// The host's address lookup under Robolectric: every Geocoder answers with the address the host set.
@Implements(Geocoder.class)
public class HostGeocoder {
    /**
     * volatile because the test thread writes it while LocationHelper's executor thread reads it.
     * It stays empty until set, and the coordinates then serve as the address.
     */
    private static volatile List<Address> addresses = Collections.emptyList();

    static void setAddress(double latitude, double longitude, String line) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setAddressLine(0, line);
        addresses = Collections.singletonList(address);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return addresses;
    }
}
