/*
 * Holds the app's saved state (favourite locations, known taxis, user data, a polling token, a
 * start flag and per-favourite use counters) and turns it to and from XML with XStream. Every
 * parse method here reads through newReader, which limits the types the XML may create. Writing
 * uses a plain XStream, so the element names written are the class and field names that are read
 * back. Taxi, FavouriteLocation and Haeufigkeit can each be cloned and turned into an XML string
 * on their own, which lets the activities pass them in intent extras. makeFavouriteLocation turns
 * a geocoder Address into a location, or null when street or city is missing.
 */
package com.elledor.tb15;

import android.location.Address;

import com.elledor.tb15.service.TaxiButtonResponse;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class Store {

	private static final String TAG = "TAXI-Store";
	
	/**
	 * Shown row by row by FavoritenActivity's list adapter, which pairs each entry with the
	 * favcounters element at the same index.
	 */
	public List<FavouriteLocation> favorits;
	public List<Taxi> taxis;
	public UserData userData;
	public PollingStatus pollingStatus;
	public int FirstStartFlag;
	/**
	 * Anzahl der Male, die auf Favoriten zugegriffen wurd
	 */
	public List<Haeufigkeit> favcounters;
	
	

	/**
	 * Reader for every XML parse in this file. NoTypePermission.NONE drops any permission added
	 * before it, so it must come first. Afterwards only null, primitives, String, Date, ArrayList,
	 * LinkedList and classes under com.elledor.tb15 can be built from the input.
	 */
	private static XStream newReader() {
		XStream xstream  = new XStream(new DomDriver());
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { String.class, Date.class, ArrayList.class, LinkedList.class });
		xstream.allowTypesByWildcard(new String[] { "com.elledor.tb15.**" });
		return xstream;
	}

	/**
	 * Reads a whole Store through the restricted reader; if the root element is another allowed
	 * type, the cast throws ClassCastException. Parse errors are not caught here.
	 */
	static Store parseXML(InputStream is) {
		XStream xstream  = newReader();
		Store s = (Store) xstream.fromXML(is);
		return s;
	}
	
	/**
	 * Paired with parseXML and writes the whole object graph, nested lists included. A default
	 * XStream is enough because XStream's type permissions only apply when reading.
	 */
	void toXML(OutputStream os) {
		XStream xstream  = new XStream(new DomDriver());
		xstream.toXML(this,os);
	}
	
	/**
	 * Returns null unless the address has a thoroughfare and also a locality or sub-admin area;
	 * name and accuracy stay unset.
	 */
	public static FavouriteLocation makeFavouriteLocation(Address address) {
		FavouriteLocation tmp = new FavouriteLocation();
		tmp.latitude = address.getLatitude();
		tmp.longitude = address.getLongitude();
		if (address.getThoroughfare() != null) {
			tmp.street = address.getThoroughfare();
			// The feature name counts as the street number only when it differs from the
			// thoroughfare, so a street name is not shown twice: feature "12" on "Hauptstraße"
			// gives "12", and feature "Hauptstraße" gives "".
			if (address.getFeatureName() != null && !address.getFeatureName().equals(address.getThoroughfare())) 
				tmp.streetNumber = address.getFeatureName();
			else 
				tmp.streetNumber = "";
			// Locality is preferred, and the sub-admin area is the fallback for the city.
			if (address.getLocality() != null)
				tmp.city = address.getLocality();
			else if (address.getSubAdminArea() != null)
				tmp.city = address.getSubAdminArea();
			else 
				tmp = null;
		} else  
			tmp = null;
		return tmp;
	}
	
	/**
	 * clone is shallow, so a copy shares the same lastTour Date object.
	 */
	public static final class Taxi implements Cloneable {
		public String phone;
		public String nickId;
		public Date lastTour;
		public String nickName;
		public String icon;
		
		@Override
		public Taxi clone() {
			Taxi tmp = null;
			try {
				tmp = (Taxi) super.clone();
			} catch ( CloneNotSupportedException e ) {}
			return tmp;
		}
		
		/**
		 * Inverse of toXML; BeschwerenActivity reads its taxi from an intent extra this way.
		 */
		public static Taxi parseXML( String xml) {
			XStream xstream  = newReader();
			Taxi t = (Taxi) xstream.fromXML(xml);
			return t;
		}
		public String toXML() {
			XStream xstream  = new XStream(new DomDriver());
			String tmp = xstream.toXML(this);
			return tmp;
		}
		
	};
	
	public static final class UserData {
		public String userId;
		public String lastName;
		public String foreName;
		public String phone;
		public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
		public boolean push=true;
		public boolean pushNotification=true;
		public String password;
		
	};
	
	public static final class PollingStatus implements Cloneable {
		public String token;
	};
	
	public static final class FavouriteLocation implements Cloneable {
		public String street;
		public String streetNumber;
		public String name;
		public String city;
		/**
		 * Degrees, boxed so they can be null; AbholortActivity scales them by 1E6 into GeoPoint
		 * microdegrees.
		 */
		public Double latitude;
		public Double longitude;
		public int accuracy;
		
		@Override
		public FavouriteLocation clone() {
			FavouriteLocation tmp = null;
			try {
				tmp = (FavouriteLocation) super.clone();
			} catch ( CloneNotSupportedException e ) {}
			return tmp;
		}
		
		public static FavouriteLocation parseXML( String xml) {
			XStream xstream  = newReader();
			FavouriteLocation t = (FavouriteLocation) xstream.fromXML(xml);
			return t;
		}
		public String toXML() {
			XStream xstream  = new XStream(new DomDriver());
			String tmp = xstream.toXML(this);
			return tmp;
		}
	}
	
	/**
	 * Use count for one favourite, matched by identifier; FavoritenActivity builds that identifier
	 * as street + streetNumber + city.
	 */
	public static final class Haeufigkeit implements Cloneable {
		public String identifier;
		public int counter;
		@Override
		public Haeufigkeit clone() {
			Haeufigkeit tmp = null;
			try {
				tmp = (Haeufigkeit) super.clone();
			} catch ( CloneNotSupportedException e ) {}
			return tmp;
		}
		
		public static Haeufigkeit parseXML( String xml) {
			XStream xstream  = newReader();
			Haeufigkeit t = (Haeufigkeit) xstream.fromXML(xml);
			return t;
		}
		public String toXML() {
			XStream xstream  = new XStream(new DomDriver());
			String tmp = xstream.toXML(this);
			return tmp;
		}
	}
	
}
