/*
 * Holds the app's persisted data (favourite pickup locations with their usage counters, taxis, a
 * polling token, user data and a first-start flag) and converts it to and from XML with XStream.
 * Reading goes through createReader, whose type permissions limit what the XML may instantiate,
 * while writing uses an XStream with no permissions set. The nested location, counter and taxi
 * classes each have their own XML round trip and a shallow clone, so single records can travel as
 * strings, as in activity result extras. makeFavouriteLocation turns a geocoder Address into a
 * location record, or null when street or city is missing.
 */
package com.elledor.tb54;

import android.location.Address;
import android.util.Log;

import com.elledor.tb54.service.TaxiButtonResponse;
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
	
	private static final String TAG = "TAXI-Store";

	/**
	 * Reader that rejects every type first, then allows only null, primitives, String, Date, any
	 * List and classes under com.elledor.tb54. XML naming any other class fails on read. Every
	 * parseXML here uses it. Writing uses a plain XStream, since serializing needs no permissions.
	 */
	private static XStream createReader() {
		XStream xstream = new XStream(new DomDriver());
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { String.class, Date.class });
		xstream.allowTypeHierarchy(List.class);
		xstream.allowTypesByWildcard(new String[] { "com.elledor.tb54.**" });
		return xstream;
	}

	/**
	 * Restores a whole Store from the stream. A root element that maps to another allowed type
	 * fails the cast with ClassCastException, and XML naming a type outside the reader's
	 * permissions makes XStream throw.
	 */
	static Store parseXML(InputStream is) {
		
		XStream xstream = createReader();

		Store store = (Store) xstream.fromXML(is);
		
		return store;
	}
	
	/**
	 * Writes this Store with all its lists and nested records, in the form parseXML reads back.
	 * XStream uses field names as element names by default, so renaming a field changes what
	 * earlier saved XML maps to.
	 */
	void toXML(OutputStream os) {
		XStream xstream = new XStream(new DomDriver());
		
		xstream.toXML(this, os);
	}
	
	/**
	 * Returns null unless the address has a thoroughfare and also a locality or a sub-admin area,
	 * with locality preferred when both exist. Example: thoroughfare "A Street", feature name "5",
	 * no locality, sub-admin area "B District" gives street "A Street", number "5", city "B
	 * District".
	 */
	public static FavouriteLocation makeFavouriteLocation(Address address) {
		
		FavouriteLocation loc = new FavouriteLocation();
		
		loc.latitude = address.getLatitude();
		loc.longitude = address.getLongitude();
		
		if (address.getThoroughfare() != null) {
			loc.street = address.getThoroughfare();
			
			// strasse und strasszennummer sind oft gleich (dann keine SNR vorgeben!)
			if (address.getFeatureName() != null && ! address.getFeatureName().equals(address.getThoroughfare()))
				loc.streetNumber = address.getFeatureName();
			else 
				loc.streetNumber = "";
			
			// name stays null and accuracy stays 0 here; the caller sets the name later.
			if (address.getLocality() != null) loc.city = address.getLocality();
			else if (address.getSubAdminArea() != null) loc.city =  address.getSubAdminArea();
			else loc = null;
		} else loc = null;
		
		return loc;
	}
	
	public static final class PollingStatus implements Cloneable {
		public String token;
	}
	
	public static final class UserData {
		public String phone;
		public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
		public String userId;
		public String foreName;
		public String lastName;
		public String password;
		/** default ist push==true */
		public boolean push = true;
		/** default ist on. */
		public boolean pushNotification = true;
	}

	public List<FavouriteLocation> favorits;
	/**
	 * FavoritenActivity pairs these with favorits by position, so counter i belongs to favourite
	 * i. It also matches them by identifier, and deleting a favourite removes the counter at the
	 * same index.
	 */
	public List<Haeufigkeit> favcounters;
	public List<Taxi> taxis;
	public PollingStatus pollingStatus;
	public UserData userData;
	public int FirstStartFlag;

	
	public static final class FavouriteLocation implements Cloneable {
		
		public String name;
		public String street;
		public String streetNumber;
		public String city;
		public Double latitude;
		public Double longitude;
		public int accuracy;
		
	    /**
	     * Shallow copy. The String and Double fields are immutable, so changing a field on the
	     * copy leaves the original as it was.
	     */
	    public FavouriteLocation clone() {
	        try { return (FavouriteLocation) super.clone(); }
	        catch (CloneNotSupportedException e) { return null; } // Can never happen
	    }
	    /**
	     * Uses the restricted reader, so the string must be a FavouriteLocation's toXML output;
	     * any other root type fails the cast.
	     */
	    public static FavouriteLocation parseXML(String xml) {
			XStream x = createReader();
			
			return (FavouriteLocation) x.fromXML(xml);
	    }
	    
	    /**
	     * AbholortActivity returns this string under RESULT_LOCATION.
	     */
	    public String toXML() {
			XStream x = new XStream(new DomDriver());
			
			return x.toXML(this);
	    }
	}
	
	public static final class Haeufigkeit implements Cloneable {
		
		public int counter;
		/**
		 * FavoritenActivity compares this with street + streetNumber + city of a favourite,
		 * concatenated without separators.
		 */
		public String identifier; 
		
	    public Haeufigkeit clone() {
	        try { return (Haeufigkeit) super.clone(); }
	        catch (CloneNotSupportedException e) { return null; } // Can never happen
	    }
	    public static Haeufigkeit parseXML(String xml) {
			XStream x = createReader();
			
			return (Haeufigkeit) x.fromXML(xml);
	    }
	    
	    public String toXML() {
			XStream x = new XStream(new DomDriver());
			
			return x.toXML(this);
	    }
	}
	
	public static final class Taxi implements Cloneable {
		public String icon;
		public String nickName;
		public String nickId;
		public String phone;
		public Date lastTour;
		
	    /**
	     * Shallow copy, so the mutable lastTour Date object is shared with the original.
	     */
	    public Taxi clone() {
	        try { return (Taxi) super.clone(); }
	        catch (CloneNotSupportedException e) { return null; } // Can never happen
	    }
		    
	    /**
	     * BeschwerenActivity uses this to read the taxi passed in its PARAM_TAXI extra.
	     */
	    public static Taxi parseXML(String xml) {
			XStream x = createReader();
			
			return (Taxi) x.fromXML(xml);
	    }
	    
	    public String toXML() {
			XStream x = new XStream(new DomDriver());
			
			return x.toXML(this);
	    }
		
	}

}
