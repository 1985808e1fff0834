/*
 * Holds the app's persisted state as one object graph and converts it to and from XML with
 * XStream. A Store bundles polling status, user data, favourite locations, their usage counters
 * and taxis. parseXML rebuilds a whole Store from a stream and toXML writes it back, while each
 * nested entity class can also round-trip alone as an XML string, so single objects can be passed
 * between screens as text. makeFavouriteLocation turns a geocoder Address into a
 * FavouriteLocation, or into null when the street or city is missing.
 */
package com.elledor.tb121;

import android.location.Address;

import com.elledor.tb121.service.TaxiButtonResponse;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class Store {

    public PollingStatus pollingStatus;
    public UserData userData;
    public List<FavouriteLocation> favorits;
    public List<Haeufigkeit> favcounters;
    public List<Taxi> taxis;
    public int FirstStartFlag;

    /**
     * XStream rebuilds the object only from what the XML describes, so the stream must hold a
     * document written by toXML; a root element of another type makes the cast fail with
     * ClassCastException.
     */
    static Store parseXML(InputStream is) {
        XStream xstream = new XStream(new DomDriver());
        Store store = (Store) xstream.fromXML(is);

        return store;
    }

    /**
     * Serialises this Store, including all nested lists, into os in the form that parseXML reads
     * back.
     */
    void toXML(OutputStream os) {
        XStream xstream = new XStream(new DomDriver());
        xstream.toXML(this, os);
    }


    /**
     * Returns null unless the address has a thoroughfare and a city, taken from the locality or,
     * as a fallback, the sub-admin area. The feature name becomes the street number only when it
     * differs from the thoroughfare: feature 12 on Main Street gives streetNumber 12, while a
     * feature name equal to Main Street gives an empty string. The coordinates are always copied
     * and autoboxed into Double, but they are lost whenever null is returned.
     */
    public static FavouriteLocation makeFavouriteLocation(Address addy) {
        FavouriteLocation loc = new FavouriteLocation();
        loc.latitude = addy.getLatitude();
        loc.longitude = addy.getLongitude();
        if (addy.getThoroughfare() != null) {
            loc.street = addy.getThoroughfare();
            if (addy.getFeatureName() != null
                    && !addy.getFeatureName().equals(addy.getThoroughfare()))
                loc.streetNumber = addy.getFeatureName();
            else
                loc.streetNumber = "";
            if (addy.getLocality() != null) {
                loc.city = addy.getLocality();
            } else if (addy.getSubAdminArea() != null) {
                loc.city = addy.getSubAdminArea();
            } else {
                loc = null;
            }
        } else {
            loc = null;
        }
        return loc;
    }

    public static final class PollingStatus implements Cloneable {
        // PollingStatus contains state information related to the polling of
        // taxis.
        public String token;

        public PollingStatus() {
        }
    }

    public static final class UserData {
        // Data about the User Specific information
        public boolean push = true;
        public boolean pushNotification = true;

        public String userId;
        public String phone;
        public String foreName;
        public String lastName;
        public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
        public String password;

        public UserData() {
        }
    }

    public static final class Taxi implements Cloneable {
        // Taxi describes one taxi cab
        public Date lastTour;
        public String phone;
        public String nickId;
        public String nickName;
        public String icon;

        public Taxi() {
        }

        /**
         * Cloneable is implemented, so super.clone does not throw and the empty catch is never
         * reached. The copy is shallow, so lastTour refers to the same Date as the original.
         */
        @Override
        public Taxi clone() {
            Taxi newTaxi = null;
            try {
                newTaxi = (Taxi) super.clone();
            } catch (CloneNotSupportedException e) {
            }
            return newTaxi;
        }

        /**
         * Reads a Taxi back from the string produced by toXML; this is the form in which a taxi
         * travels in intent extras.
         */
        public static Taxi parseXML(String xml) {
            XStream xstream = new XStream(new DomDriver());
            Taxi t = (Taxi) xstream.fromXML(xml);
            return t;
        }

        public String toXML() {
            XStream xstream = new XStream(new DomDriver());
            return xstream.toXML(this);
        }
    }

    public static final class Haeufigkeit implements Cloneable {
        // Haeufigkeit describes the usage frequency of a favourite location
        public int counter;
        /**
         * Links a counter to a favourite location by text. The favourites screen compares this
         * value with street, streetNumber and city concatenated in that order.
         */
        public String identifier;

        public Haeufigkeit() {
        }

        @Override
        public Haeufigkeit clone() {
            Haeufigkeit newHaefigkeit = null;
            try {
                newHaefigkeit = (Haeufigkeit) super.clone();
            } catch (CloneNotSupportedException e) {
            }
            return newHaefigkeit;
        }

        public static Haeufigkeit parseXML(String xml) {
            XStream xstream = new XStream(new DomDriver());
            Haeufigkeit h = (Haeufigkeit) xstream.fromXML(xml);
            return h;
        }

        public String toXML() {
            XStream xstream = new XStream(new DomDriver());
            return xstream.toXML(this);
        }
    }

    public static final class FavouriteLocation implements Cloneable {
        // FavouriteLocation stores information about a favourite location
        public String name;
        public String city;
        public String street;
        public String streetNumber;
        public Double latitude;
        public Double longitude;
        public int accuracy;


        public FavouriteLocation() {
        }

        @Override
        public FavouriteLocation clone() {
            FavouriteLocation newFavouriteLocation = null;
            try {
                newFavouriteLocation = (FavouriteLocation) super.clone();
            } catch (CloneNotSupportedException e) {
            }
            return newFavouriteLocation;
        }

        public static FavouriteLocation parseXML(String xml) {
            XStream xstream = new XStream(new DomDriver());
            FavouriteLocation t = (FavouriteLocation) xstream.fromXML(xml);
            return t;
        }

        public String toXML() {
            XStream xstream = new XStream(new DomDriver());
            return xstream.toXML(this);
        }
    }
}
