/*
 * Holds the app's persistent data as one object graph (favourite pickup locations, per-location
 * call counters, known taxis, a polling token, user account data and a first-start flag) and
 * converts it to and from XML with XStream. Store.parseXML reads a whole store from a stream, and
 * toXML writes it back and then logs a second copy without the passwords. Each nested record
 * serialises itself to an XML string, so activities can pass a single location or taxi through
 * Intent extras. They read such a string back through a reader that accepts only its own type,
 * String, primitives and null. makeFavouriteLocation turns a geocoder Address into a favourite, or
 * into null when the street or city is missing.
 */
package com.elledor.tb16;

import android.location.Address;
import android.util.Log;

import com.elledor.tb16.service.TaxiButtonResponse;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class Store {
	
	//******************************************************************************************
	//		Statische Daten
	//******************************************************************************************
	
	private static final String TAG = "TAXI-Store";
	
	/**
	 * Builds an XStream that first denies every type and then admits null, primitives and exactly
	 * the classes passed in, so fromXML throws on XML that names any other class. Each record's
	 * parseXML passes its own class plus the field types it needs; Taxi, for example, adds Date
	 * for lastTour.
	 */
	private static XStream createReader(Class<?>... types) {
		XStream xstream = new XStream(new DomDriver());
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(types);
		return xstream;
	}
	
	
	
	//******************************************************************************************
	//		Struktur der Daten im Store
	//******************************************************************************************
	public static final class FavouriteLocation implements Cloneable {
    	public String name;
    	public Double  latitude, longitude;

    	public String  city;
    	public String  street;
    	public String  streetNumber;
    	
    	public int  accuracy;
    	
		/**
		 * Shallow copy through Object.clone: the Strings and boxed coordinates are shared, which
		 * is harmless because they are immutable. The catch leaves copy at null, so a failing
		 * super.clone yields null instead of an exception.
		 */
		public FavouriteLocation clone() {
			FavouriteLocation copy = null;
			try {
				copy = (FavouriteLocation) super.clone();
			} catch (CloneNotSupportedException e) {
			}
	    	return copy;
		}
	    
		/**
		 * Meant for strings produced by toXML, such as the RESULT_LOCATION extra that the pickup
		 * map screen returns.
		 */
		public static FavouriteLocation parseXML (String xml)
		{
			XStream xstream = createReader(FavouriteLocation.class, String.class);
		    
			FavouriteLocation l = (FavouriteLocation) xstream.fromXML(xml);
			
			return l;
		}
	    /**
	     * Writing uses an XStream without a whitelist; only the parseXML side restricts types.
	     */
	    public String toXML ()
	    {
	    	XStream xstream = new XStream(new DomDriver());
			
	    	return  xstream.toXML (this);
	    }
	}
	public static final class Haeufigkeit implements Cloneable {
    	public int      counter;
    	public String  identifier;

		public Haeufigkeit clone() {
			Haeufigkeit copy = null;
			try {
				copy = (Haeufigkeit) super.clone();
			} catch (CloneNotSupportedException e) {
			}
	    	return copy;
		}
	    
		public static Haeufigkeit parseXML (String xml)
		{
			XStream xstream = createReader(Haeufigkeit.class, String.class);
		    
			Haeufigkeit l = (Haeufigkeit) xstream.fromXML(xml);
			
			return l;
		}
	    public String toXML ()
	    {
	    	XStream xstream = new XStream(new DomDriver());
			
			return  xstream.toXML (this);
	    }
	}
	public static final class Taxi implements Cloneable {
    	public String    phone;
    	public Date    lastTour;
    	public String  nickId;
    	public String  nickName;
    	public String  icon;
    	
		/**
		 * Shallow copy: original and copy share the same Date instance for lastTour, so changing
		 * that Date through one of them changes both.
		 */
		public Taxi clone() {
			Taxi copy = null;
			try {
				copy = (Taxi) super.clone();
			} catch (CloneNotSupportedException e) {
			}
	    	return copy;
		}
	    
		public static Taxi parseXML (String xml)
		{
			XStream xstream = createReader(Taxi.class, String.class, Date.class);
		    
			Taxi l = (Taxi) xstream.fromXML(xml);
			
			return l;
		}
	    public String toXML ()
	    {
	    	XStream xstream = new XStream(new DomDriver());
			
			return  xstream.toXML (this);
	    }
	}
	public static final class PollingStatus implements Cloneable {
    	public String    token;
	}
	public static final class UserData {
		public String userId;
		public String password;
		public String phone;
	    public String lastName;
	    public String foreName;
	    public boolean push = true;
	    public boolean pushNotification = true;
	    public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
	}
	
    //******************************************************************************************
    //		Daten im Store
    //******************************************************************************************
	public List<FavouriteLocation>  favorits;
	/**
	 * The favourites screen matches these to favourites by position, in parallel with favorits,
	 * and also by an identifier built from street, streetNumber and city.
	 */
	public List<Haeufigkeit>  favcounters;
	public List<Taxi>       taxis;
	public PollingStatus    pollingStatus;
	public UserData         userData;
	public int          FirstStartFlag;
	
    //******************************************************************************************
    //		Öffentliche Methoden zum laden / speichern im XML-Format
    //******************************************************************************************
    static Store parseXML (InputStream is)
    {
    	XStream xstream = new XStream(new DomDriver());
    	// Rebuilds the entire store graph, nested lists included, from the stream; a malformed
    	// document makes fromXML throw.
    	Store store = (Store) xstream.fromXML(is);
		return store;
    }
	void toXML (OutputStream os)
	{
		XStream xstream = new XStream(new DomDriver());
    	// The full data, passwords included, goes to the stream first, because the omitField calls
    	// configure this instance only after the write; moving them above this call would strip
    	// those fields from the saved data as well.
    	xstream.toXML(this, os);
    	// The second serialisation only feeds the verbose log and leaves out the passwords.
    	xstream.omitField(UserData.class, "password");
    	xstream.omitField(TaxiButtonResponse.AndroidPushRegistrationData.class, "xmpppass");
    	String strDebug = xstream.toXML(this);
    	Log.v(TAG, strDebug);
	}

	   
    //******************************************************************************************
    //		MSC
    //******************************************************************************************
	public static FavouriteLocation makeFavouriteLocation(Address addr) {
		// name stays null and accuracy stays 0; only the coordinates, street, streetNumber and
		// city are filled.
		FavouriteLocation l = new FavouriteLocation();
		boolean ok = true;
		l.latitude  = addr.getLatitude();
		l.longitude = addr.getLongitude();
		
		if (addr.getThoroughfare() != null) {
			l.street = addr.getThoroughfare();
			// featureName counts as the house number only when it differs from the street:
			// thoroughfare "Hauptstraße" with feature "12" gives streetNumber "12", while a
			// feature of "Hauptstraße" gives "".
			if ((addr.getFeatureName() != null) &&
					!(addr.getFeatureName().equals(addr.getThoroughfare()))) {
				l.streetNumber = addr.getFeatureName();
			} else {
				l.streetNumber = "";
			}
		} else {				
			ok = false;
		}
		// The city falls back to subAdminArea when there is no locality; with neither, ok turns
		// false.
		if (addr.getLocality()!=null) {
			l.city = addr.getLocality();
		} else if (addr.getSubAdminArea()!=null) {
			l.city = addr.getSubAdminArea();
		} else {				
			ok = false;
		}
		
		// Any missing part discards the whole result instead of returning a partial location.
		if (!ok) {
			return null;
		} else {
			return l;
		}
	}
}
