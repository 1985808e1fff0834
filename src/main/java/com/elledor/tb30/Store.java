/*
 * Keeps the app's data between process runs: taxis, favourite locations with their counters, user
 * data, a polling token and a first-start flag, all stored as XML through XStream. The whole Store
 * is read by parseXML and written by toXML, and each nested data class can also be turned into an
 * XML string on its own so it can be passed between screens. Every parse goes through
 * createXStream, which allows only null, primitives and the listed classes. Writing uses a plain
 * XStream, since its type permissions apply only when reading. makeFavouriteLocation turns a
 * geocoder Address into a FavouriteLocation, or into null when street or city is missing.
 */
package com.elledor.tb30;

import android.location.Address;

import com.elledor.tb30.service.TaxiButtonResponse;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

/**
 * Speichert alle zwischen Prozesslaeufen zu erhaltenenen Daten.
 */
public class Store {

    private static final String TAG = "TAXI-Store";

    /**
     * Starts from NoTypePermission.NONE, so nothing may be read until null, primitives and the
     * given classes are added back. Any other class named in the XML makes fromXML throw, so
     * callers must list every class the XML holds, String included.
     */
    private static XStream createXStream(Class<?>... types) {
        XStream xstream = new XStream(new DomDriver());
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypes(types);
        return xstream;
    }
	
    /**
     * Pairs an identifier with a use counter; FavoritenActivity looks counters up by an identifier
     * built as street + streetNumber + city.
     */
    public static final class Haeufigkeit implements Cloneable{
    	public String identifier; 
    	public int counter;
    	
    	/**
    	 * Shallow copy through Object.clone; because the class implements Cloneable, the catch is
    	 * not entered and the null return is not reached.
    	 */
    	@Override
    	public Haeufigkeit clone() {
    		try {
    			return (Haeufigkeit)super.clone();
    		} catch ( CloneNotSupportedException e ) {
    		}
    		
    		return null;
    	}
    	/**
    	 * Only Haeufigkeit and String are allowed, which matches the class's own fields plus
    	 * primitives.
    	 */
    	public static Haeufigkeit parseXML(String xml) {
    		XStream xstream = createXStream(Haeufigkeit.class, String.class);

    		return (Haeufigkeit)xstream.fromXML(xml);
    	}
    	public String toXML() {
    		XStream xstream = new XStream(new DomDriver());

    		return xstream.toXML(this);
    	}
    }

    /**
     * A place with coordinates and address parts; latitude and longitude are boxed Doubles, so
     * they can be null in a parsed object.
     */
    public static final class FavouriteLocation implements Cloneable {
        public Double latitude;
        public Double longitude;
        public String city;
        public String street;
        public String streetNumber;
        public String name;
        public int accuracy;
        
        
        @Override
        public FavouriteLocation clone() {
            try {
                return (FavouriteLocation) super.clone();
            } catch ( CloneNotSupportedException e ) {
            }
            
            return null;
        }
        
        public static FavouriteLocation parseXML(String xml) {
        	XStream xstream = createXStream(FavouriteLocation.class, String.class);

            return (FavouriteLocation)xstream.fromXML(xml);
        }
        
        public String toXML() {
            XStream xstream = new XStream(new DomDriver());

            return xstream.toXML(this);
        }
    }
    
    /**
     * The result is null unless the address has a thoroughfare and also a locality or, failing
     * that, a sub-admin area. For example, thoroughfare "Hauptstraße" with feature name "12" gives
     * streetNumber "12", while feature name "Hauptstraße" or null gives "".
     */
    public static FavouriteLocation makeFavouriteLocation(Address addr) {
    	FavouriteLocation loc = new FavouriteLocation();
    
    	loc.latitude = addr.getLatitude();
    	loc.longitude = addr.getLongitude();
    	
    	if ( addr.getThoroughfare() != null ) {
    		loc.street = addr.getThoroughfare();
    	
	    	if ( addr.getFeatureName() != null && !(addr.getFeatureName().equals(addr.getThoroughfare()))) {
	    		loc.streetNumber = addr.getFeatureName();
	    	}
	    	else {
	    		loc.streetNumber = "";
	    	}
    	}
    	else {
    		// Setting loc to null here makes the city step below skip, so a missing street alone
    		// is enough for a null result.
    		loc = null;
    	}
    	
    	if ( loc != null ) {
	    	if ( addr.getLocality() != null ) {
	    		loc.city = addr.getLocality();
	    	}
	    	else if ( addr.getSubAdminArea() != null ) {
	    		loc.city = addr.getSubAdminArea();
	    	}
	    	else {
	    		loc = null;
	    	}
    	}
    	
    	return loc;
    }
    
    public static final class Taxi implements Cloneable {
        public String icon;
        public String nickId;
        public String nickName;
        public String phone;
        public Date lastTour;
        
        @Override
        public Taxi clone() {
            try {
                return (Taxi) super.clone();
            } catch ( CloneNotSupportedException e ) {
            }
            
            return null;
        }
        
        public static Taxi parseXML(String xml) {
        	// Date is allowed as well because lastTour is a Date.
        	XStream xstream = createXStream(Taxi.class, String.class, Date.class);

            return (Taxi)xstream.fromXML(xml);
        }
        
        public String toXML() {
            XStream xstream = new XStream(new DomDriver());

            return xstream.toXML(this);
        }
    }

    public static final class UserData {
        public String foreName;
        public String lastName;
        public String phone;
        public String password;
        public String userId;
        public boolean push = true;
        public boolean pushNotification = true;
        public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
    }

    public static final class PollingStatus implements Cloneable {
        public String token;
    }

    /**
     * FavoritenActivity reads favcounters by the same index as favorits, so it expects the two
     * lists to line up entry for entry.
     */
    public List<Taxi> taxis;
    public List<FavouriteLocation> favorits;
    public List<Haeufigkeit> favcounters;
    public UserData userData;
    public PollingStatus pollingStatus;
    public int FirstStartFlag;
    
    /**
     * allowTypeHierarchy(List.class) lets any List implementation named in the XML, such as
     * ArrayList, pass the permission check for the three list fields.
     */
    static Store parseXML(InputStream is) {
        XStream xstream = createXStream(Store.class, Taxi.class, FavouriteLocation.class, Haeufigkeit.class,
                UserData.class, PollingStatus.class, TaxiButtonResponse.AndroidPushRegistrationData.class,
                String.class, Date.class);
        xstream.allowTypeHierarchy(List.class);
        Store store = (Store) xstream.fromXML(is);
        return store;
    }
    
    /**
     * Writes the XML to the given stream; the stream is left open for the caller to close.
     */
    void toXML(OutputStream os) {
        XStream xstream = new XStream(new DomDriver());

        xstream.toXML(this, os);
    }
}
