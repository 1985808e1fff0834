/*
 * Holds the app's saved state (a first-start flag, a polling token, account data, favourite
 * locations, taxis and Haeufigkeit counters) and turns it into XML and back with XStream. Every
 * read goes through createReader, which limits the accepted types, while writes use a plain
 * XStream. Each nested value class also has string-based parseXML and toXML methods, so a single
 * entry can be passed around as an XML string, for example in an intent extra.
 * makeFavouriteLocation builds a location from a geocoder Address, or returns null when the street
 * or the city is missing.
 */
package com.elledor.tb45;

import android.location.Address;
import android.util.Log;

import com.elledor.tb45.service.TaxiButtonResponse;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class Store {
	public int FirstStartFlag;
	public PollingStatus pollingStatus;
	public UserData userData;
	public List<FavouriteLocation> favorits;	
	public List<Taxi> taxis;
	public List<Haeufigkeit> favcounters;	
	private static final String TAG = "TAXI-Store";

	/**
	 * Reads a whole Store, with public fields filled from the XML element names; if the root
	 * element maps to another type, the cast throws ClassCastException.
	 */
	static Store parseXML(InputStream in) {
		XStream xstream = createReader();
		Store store = (Store) xstream.fromXML(in);
		return store;
	}

	/**
	 * Readers accept only XStream's default safe types plus classes under com.elledor.tb45 and its
	 * subpackages; any other type in the input fails to read.
	 */
	private static XStream createReader() {
		XStream xstream = new XStream(new DomDriver());
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "com.elledor.tb45.**" });
		return xstream;
	}

	/**
	 * XStream writes every field of this object by reflection and uses the field names as element
	 * names, so renaming a field changes the stored format that parseXML must read back.
	 */
	void toXML(OutputStream out) {
		XStream xstream = new XStream(new DomDriver());		
		xstream.toXML(this, out);
		// the serialized store holds the user's password, so it is not logged
		Log.v(TAG, "store written");		
	}
	
	public static final class UserData {
		public String userId;
		public String password;
		public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
		public String lastName;
		public String foreName;
		public String phone;
		public boolean push = true;
		public boolean pushNotification = true;
	}
	public static final class PollingStatus implements Cloneable {
		public String token;
	}

	public static final class Taxi implements Cloneable {
		public String icon;
		public Date lastTour;
		public String nickName;
		public String nickId;
		public String phone;
		

		/**
		 * Object.clone gives a shallow copy, so the copy shares the same Date object for lastTour
		 * with the original.
		 */
		@Override
		public Taxi clone() {
			Taxi result = null;
			try {
				result = (Taxi) super.clone();
			} catch (CloneNotSupportedException e) {
				// cannot happen
			}
			return result;
		}
		
		/**
		 * Expects a string in the form written by toXML, such as the one another screen receives
		 * as an intent extra.
		 */
		public static Taxi parseXML(String input) {
			XStream xstream = createReader();
			return (Taxi)xstream.fromXML(input);			
		}

		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);			
		}			

	}
	/**
	 * Pairs an identifier string with a use count; FavoritenActivity matches the identifier
	 * against street + streetNumber + city of a favourite.
	 */
	public static final class Haeufigkeit implements Cloneable {
		public String identifier;
		public int counter;
		
		@Override
		public Haeufigkeit clone() {
			Haeufigkeit result = null;
			try {
				result = (Haeufigkeit) super.clone();
			} catch (CloneNotSupportedException e) {
				// cannot happen
			}
			return result;
		}
		
		public static Haeufigkeit parseXML(String input) {
			XStream xstream = createReader();
			return (Haeufigkeit)xstream.fromXML(input);			
		}

		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);			
		}			
	}//haeufigkeit

	public static final class FavouriteLocation implements Cloneable {
		public String name;
		public Double longitude;
		public Double latitude;
		public int accuracy;
		public String city;
		public String street;
		public String streetNumber;

		@Override
		public FavouriteLocation clone()
		{
			FavouriteLocation result = null;
			try {
				result = (FavouriteLocation)super.clone();
			} catch (CloneNotSupportedException e) {
				// cannot happen
			}
			return result;
		}
		public static FavouriteLocation parseXML(String input) {
			
			XStream xstream = createReader();
			return (FavouriteLocation)xstream.fromXML(input);			
		}

		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);			
		}	
	}
	
	/**
	 * Example: thoroughfare "Hauptstrasse", feature name "12" and locality "Berlin" give street
	 * "Hauptstrasse", number "12" and city "Berlin". name stays null and accuracy stays 0.
	 */
	public static FavouriteLocation makeFavouriteLocation(Address location) {
		FavouriteLocation result = new FavouriteLocation();
		result.latitude = location.getLatitude();
		result.longitude = location.getLongitude();

		final String street = location.getThoroughfare();
		final String streetNumber = location.getFeatureName();
		if (street != null) {
			result.street = street;
			// Geocoders can return the street itself as the feature name; in that case, or when it
			// is null, the number becomes "" and not null.
			if (streetNumber != null && !streetNumber.equals(street))
				result.streetNumber = streetNumber;
			else
				result.streetNumber = "";
		} else {
			return null;
		}
		// The city falls back from locality to sub-admin area, and is null only when both are
		// missing, in which case no location is returned.
		if (location.getLocality() != null) {
			result.city = location.getLocality();
		} else if (location.getSubAdminArea() != null) {
			result.city = location.getSubAdminArea();
		} else {
			return null;
		}
		return result;
	}
}
