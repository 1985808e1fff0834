/*
 * Holds the app's persisted data as public fields and converts it to and from XML with XStream. A
 * Store carries the user data, favourite locations, a polling token, known taxis and per-location
 * usage counters. parseXML and toXML read and write the whole Store on streams. Taxi,
 * FavouriteLocation and Haeufigkeit can also be turned into single XML strings, and each reads its
 * own string back through createReader. makeFavouriteLocation turns an Android Address into a
 * FavouriteLocation, or gives null when street or city is missing.
 */
package com.elledor.tb24;

import android.location.Address;
import android.util.Log;

import com.elledor.tb24.service.TaxiButtonResponse;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class Store {
    
    private static final String TAG = "TAXI-Store"; //$NON-NLS-1$

    /**
     * Builds an XStream on XStream's default security settings and adds the given classes to the
     * types it may create, so each parseXML below can read back its own class.
     */
    private static XStream createReader(Class<?>... types) {
        XStream xs = new XStream(new DomDriver());
        XStream.setupDefaultSecurity(xs);
        xs.allowTypes(types);
        return xs;
    }
    
    public static final class UserData {
        public String userId;
        public String phone;
        public String password;
        public String foreName;
        public String lastName;
        public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
        /**
         * A UserData made with new starts with both push switches on.
         */
        public boolean push = true;
        public boolean pushNotification = true;
    }

    public static final class Taxi implements Cloneable {
        public String nickId;
        public String nickName;
        public String icon;
        public String phone;
        public Date lastTour;

        /**
         * Object.clone makes a shallow copy, so the copy shares the same lastTour Date object as
         * the original.
         */
        @Override
        public Taxi clone() {
            Taxi erg = null;
            try {
                erg = (Taxi) super.clone();
            } catch (CloneNotSupportedException ex) {
            }
            return erg;
        }

        /**
         * Reads a string produced by toXML; the cast throws ClassCastException if the root element
         * names another type.
         */
        public static Taxi parseXML(String xmlString) {
            XStream xs = createReader(Taxi.class);
            return (Taxi) xs.fromXML(xmlString);
        }

        public String toXML() {
            XStream xs = new XStream(new DomDriver());
            return xs.toXML(this);
        }
    }

    public static final class FavouriteLocation implements Cloneable {
        public String name;
        public Double latitude;
        public Double longitude;
        public String street;
        public String streetNumber;
        public String city;
        public int accuracy;

        @Override
        public FavouriteLocation clone() {
            FavouriteLocation erg = null;
            try {
                erg = (FavouriteLocation) super.clone();
            } catch (CloneNotSupportedException ex) {
            }
            return erg;
        }

        public static FavouriteLocation parseXML(String xmlString) {
            XStream xs = createReader(FavouriteLocation.class);
            return (FavouriteLocation) xs.fromXML(xmlString);
        }

        public String toXML() {
            XStream xs = new XStream(new DomDriver());
            return xs.toXML(this);
        }
    }
    


/**
 * Holds only the token and has no XML helpers of its own, so it is read and written only as part
 * of the whole Store.
 */
public static final class PollingStatus implements Cloneable {
          public String token;
      }
     /**
      * Counter paired with an identifier; FavoritenActivity builds that identifier as street +
      * streetNumber + city of a favourite.
      */
     public static final class Haeufigkeit implements Cloneable {
           public String identifier;
           public int    counter;
       
           @Override
           public Haeufigkeit clone() {
               Haeufigkeit erg = null;
               try {
                   erg = (Haeufigkeit) super.clone();
               } catch (CloneNotSupportedException ex) {
               }
               return erg;
           }
       
           public static Haeufigkeit parseXML(String xmlString) {
               XStream xs = createReader(Haeufigkeit.class);
               return (Haeufigkeit) xs.fromXML(xmlString);
           }
       
           public String toXML() {
               XStream xs = new XStream(new DomDriver());
               return xs.toXML(this);
           }
       }
  // persistent data
    public UserData            userData;
    public List<FavouriteLocation> favorits;
    public PollingStatus       pollingStatus;
    public List<Taxi>        taxis;
    /**
     * FavoritenActivity matches these to favourites by identifier when building entry text, and by
     * list index in its adapter.
     */
    public List<Haeufigkeit>    favcounters;
    public int FirstStartFlag;
    
    
    /**
     * Reads a whole Store written by toXML from the stream; a root element of another type makes
     * the cast throw ClassCastException.
     */
    static Store parseXML(InputStream input) {
        XStream xs = new XStream(new DomDriver());
        @SuppressWarnings("CastToConcreteClass") Store erg = (Store) xs.fromXML(input);
        return erg;
    }

    /**
     * Writes the store to the stream, then logs at verbose level that it was written.
     */
    void toXML(OutputStream output) {
        XStream xs = new XStream(new DomDriver());
        xs.toXML(this, output);
        Log.v(TAG, "Store written"); //$NON-NLS-1$
    }

    /**
     * Copies the coordinates first; the street and city rules below decide whether the result is
     * kept at all.
     */
    public static Store.FavouriteLocation makeFavouriteLocation(Address address) {
        boolean infoComplete = true;
        Store.FavouriteLocation currentLocation = new Store.FavouriteLocation();
        currentLocation.latitude = address.getLatitude();
        currentLocation.longitude = address.getLongitude();
        if (address.getThoroughfare() != null) {
            currentLocation.street = address.getThoroughfare();
            // The feature name counts as a house number only when it differs from the street: with
            // thoroughfare "Hauptstraße" and feature "12", streetNumber is "12". If the feature is
            // also "Hauptstraße", or null, streetNumber is "".
            if ((address.getFeatureName() != null) && (!address.getFeatureName().equals(address.getThoroughfare()))) {
                currentLocation.streetNumber = address.getFeatureName();
            } else {
                currentLocation.streetNumber = ""; //$NON-NLS-1$
            }
        } else {
            infoComplete = false;
        }
        if (address.getLocality() != null) {
            currentLocation.city = address.getLocality();
        } else if (address.getSubAdminArea() != null) {
            currentLocation.city = address.getSubAdminArea();
        } else {
            infoComplete = false;
        }
        // Coordinates alone are not enough: a missing street, or neither locality nor sub-admin
        // area, gives null.
        if (infoComplete)
            return currentLocation;
        else
            return null;
    }
}
