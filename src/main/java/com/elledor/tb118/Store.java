/*
 * Holds the app's saved data (taxis, favourite locations, their counters, user settings, a polling
 * token and a first-start flag) as public fields that XStream writes to XML in toXML and reads
 * back in parseXML. Each nested value class offers a shallow clone and its own XML round trip. Its
 * parseXML goes through createReader, which admits only that class, String, Date, nulls and
 * primitives. makeFavouriteLocation turns a geocoder Address into a FavouriteLocation, or null
 * when street or city is missing.
 */
package com.elledor.tb118;

import android.location.Address;
import android.util.Log;

import com.elledor.tb118.service.TaxiButtonResponse;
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

	public List<Taxi> taxis;
	public List<FavouriteLocation> favorits;
	public List<Haeufigkeit> favcounters;

	public UserData userData;
	public PollingStatus pollingStatus;
	
	public int FirstStartFlag;

	/**
	 * Reads a whole Store from the stream. Unlike the nested parse methods, this reader adds no
	 * type permissions. The cast throws ClassCastException if the root object is not a Store.
	 */
	static Store parseXML(InputStream is) {
		XStream xstream = new XStream(new DomDriver());
		Store store = (Store) xstream.fromXML(is);
		return store;
	}
	
	void toXML(OutputStream os) {
		XStream xstream = new XStream(new DomDriver());
		xstream.toXML(this, os);
		Log.v(TAG, "store written");
	}
	
	/**
	 * Starts by denying every type and then permits nulls, primitives, the given type, String and
	 * Date. XML naming any other class makes fromXML throw.
	 */
	private static XStream createReader(Class<?> type) {
		XStream xstream = new XStream(new DomDriver());
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { type, String.class, Date.class });
		return xstream;
	}
	
	/**
	 * Returns null unless the address has a thoroughfare and a city, taken from locality or else
	 * the sub-admin area. Example: thoroughfare "Main St", feature "12", locality null, sub-admin
	 * area "X" gives street "Main St", streetNumber "12", city "X". name stays null and accuracy
	 * stays 0.
	 */
	public static FavouriteLocation makeFavouriteLocation(Address address) {
		FavouriteLocation loc = new Store.FavouriteLocation();
		loc.latitude = address.getLatitude();
		loc.longitude = address.getLongitude();
		
		if (address.getThoroughfare() != null) {
			// 'thoroughfare' is street
			// 'feature' is a more specific location inside this street
			// (often a shop/house or park/museum etc)
			// sadly 'feature' can get null
			loc.street = address.getThoroughfare();
			// When the feature name equals the thoroughfare, it repeats the street rather than
			// naming a house, so the number is left empty.
			if(address.getFeatureName()!=null 
					&& ! 
					address.getFeatureName().equals(address.getThoroughfare())) {
				loc.streetNumber = address.getFeatureName();
			} else {
				loc.streetNumber = "";
			}
			
			// 'locality' is city
			if (address.getLocality() != null) {
				loc.city = address.getLocality();
			} else if (address.getSubAdminArea() != null) {
				loc.city = address.getSubAdminArea();
			} else {
				loc = null;
			}
		} else {
			loc = null;
		}
		return loc;
	}
	
	// the data that is stored per user
	public static final class UserData {
		
		public String userId;
		
		// User Settings
		public String password;
		public String foreName;
		public String lastName;
		public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
		// the phone as entered by the user
		public String phone;
		/**
		 * For objects built with new, both push flags start true, one from its field initializer
		 * and one from the instance initializer.
		 */
		public boolean push = true;
		public boolean pushNotification;

		{
			pushNotification = true;
		}
	}
	
	public static final class PollingStatus implements Cloneable {
		public String token;
	}
	
	public static final class Taxi implements Cloneable {
		public String nickName;
		public String icon;
		public String phone;
		public String nickId;
		public Date lastTour;
		/**
		 * Shallow copy whose fields share the same references. Taxi implements Cloneable, so
		 * super.clone() does not throw and the catch never leaves retval null.
		 */
		public Taxi clone() {
			Taxi retval = null;
			try {
				retval = (Taxi) super.clone();
			} catch (CloneNotSupportedException e) {
				;
			}
			return retval;
		}
		/**
		 * Because createReader(Taxi.class) is used, XML naming any class other than Taxi, String,
		 * Date or primitives is rejected.
		 */
		public static Taxi parseXML(String xml) {
			XStream xstream = createReader(Taxi.class);
			Taxi taxi = (Taxi) xstream.fromXML(xml);
			return taxi;
		}
		/**
		 * Produces the string that parseXML reads back. It is passed between activities as an
		 * intent extra.
		 */
		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
	}
	
	public static final class FavouriteLocation implements Cloneable {
		public int accuracy;
		public Double latitude;
		public Double longitude;
		public String city;
		public String street;
		public String streetNumber;
		public String name;
		
		public FavouriteLocation clone() {
			FavouriteLocation retval = null;
			try {
				retval = (FavouriteLocation) super.clone();
			} catch (CloneNotSupportedException e) {
				;
			}
			return retval;
		}
		
		public static FavouriteLocation parseXML(String xml) {
			XStream xstream = createReader(FavouriteLocation.class);
			FavouriteLocation loc = (FavouriteLocation) xstream.fromXML(xml);
			return loc;
		}
		
		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
	}
	
	public static final class Haeufigkeit implements Cloneable {
		public int counter;
		/**
		 * Matched against street + streetNumber + city of a FavouriteLocation, the same
		 * concatenation FavoritenActivity builds when looking up counter.
		 */
		public String identifier;
		
		public Haeufigkeit clone() {
			Haeufigkeit retval = null;
			try {
				retval = (Haeufigkeit) super.clone();
			} catch (CloneNotSupportedException e) {
				;
			}
			return retval;
		}
		
		public static Haeufigkeit parseXML(String xml) {
			XStream xstream = createReader(Haeufigkeit.class);
			Haeufigkeit loc = (Haeufigkeit) xstream.fromXML(xml);
			return loc;
		}
		
		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
	}
}
