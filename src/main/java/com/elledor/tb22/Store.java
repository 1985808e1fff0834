/*
 * Holds the app's saved state (user data, favourite locations, polling status, per-location call
 * counters, a first-start flag and known taxis) and moves it to and from XML with XStream.
 * parseXML reads a whole Store through a reader that rejects every type except an explicit allow
 * list, while toXML writes with an unrestricted XStream, so every type that toXML can emit must
 * also be allowed in parseXML. The nested value classes each offer clone, parseXML and toXML so
 * that a single object can travel as a string, for example in an Intent extra.
 * makeFavouriteLocation turns a geocoder Address into a FavouriteLocation, or returns null when
 * the street or the city cannot be found.
 */
package com.elledor.tb22;

import android.location.Address;
import android.util.Log;

import com.elledor.tb22.service.TaxiButtonResponse;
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

	public UserData userData;
	public List<FavouriteLocation> favorits;
	public PollingStatus pollingStatus;
	/**
	 * Call counters for favourites, matched to a location by an identifier string such as street +
	 * streetNumber + city.
	 */
	public List<Haeufigkeit> favcounters;
	public int FirstStartFlag;
	public List<Taxi> taxis;
	
	private static final String TAG = "TAXI-Store";

	/**
	 * NoTypePermission.NONE is added first so that nothing can be deserialized. The later
	 * permissions then admit null, primitives and the given classes only. A type that appears in
	 * the XML but is not allowed makes fromXML throw.
	 */
	private static XStream createReader(Class<?>... types) {
		XStream xstream = new XStream(new DomDriver());
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(types);
		return xstream;
	}

	static Store parseXML (InputStream is) {
		// Every class reachable from the Store fields is listed, including the push registration
		// type inside UserData and the String, Date and list classes used by the fields.
		XStream xstream = createReader(Store.class, UserData.class, FavouriteLocation.class, PollingStatus.class,
				Haeufigkeit.class, Taxi.class, TaxiButtonResponse.AndroidPushRegistrationData.class,
				String.class, Date.class, java.util.ArrayList.class);
		// The "**" wildcard also covers subpackages and nested classes, so any type under
		// com.elledor.tb22 is accepted as well.
		xstream.allowTypesByWildcard(new String[] { "com.elledor.tb22.**" });
		// Exceptions from XStream are not caught here and reach the caller. A root element that is
		// not a Store fails at this cast.
		Store store = (Store) xstream.fromXML(is);
		return store;
	}
	/**
	 * A new field whose type falls outside the parseXML allow list is still written here, but the
	 * saved file then fails to load.
	 */
	void toXML (OutputStream os) {
		XStream xstream = new XStream(new DomDriver());
		xstream.toXML(this, os);
		
		Log.v(TAG, "store written");
	}
	
	/**
	 * For example, thoroughfare "Hauptstr." with feature name "5" gives street "Hauptstr." and
	 * streetNumber "5". If the feature name equals the thoroughfare, streetNumber becomes "". name
	 * and accuracy keep their defaults.
	 */
	public static FavouriteLocation makeFavouriteLocation(Address address) {

		FavouriteLocation loc = new FavouriteLocation();
		loc.latitude = address.getLatitude();
		loc.longitude = address.getLongitude();
		if (address.getThoroughfare() != null)
		{
			loc.street = address.getThoroughfare();
			if (address.getFeatureName() != null && !address.getFeatureName().equals(address.getThoroughfare()))
				loc.streetNumber = address.getFeatureName();
			else loc.streetNumber = ""; // prevent null strings for persistent storage
		} else loc = null;
		// The else chain binds to the inner ifs, so the city comes from the locality, else from
		// the sub-admin area, else the result is null.
		if (loc != null)
			if (address.getLocality() != null)
				loc.city = address.getLocality();
			else if (address.getSubAdminArea() != null)
				loc.city = address.getSubAdminArea();
			else loc = null;
		
		return loc;
	
	}

	
	public static final class Taxi implements Cloneable {
		public String icon;
		public Date lastTour;
		public String nickName;
		public String nickId;
		public String phone;
		
		/**
		 * The class implements Cloneable, so Object.clone succeeds with a shallow copy, and both
		 * copies share the same lastTour Date.
		 */
		public Taxi clone() {
			Taxi taxi = null;
			try {
				taxi = (Taxi)( super.clone() );
			} catch (CloneNotSupportedException e) {
			}
			return taxi;
		}

		/**
		 * Only Taxi, String and Date (plus null and primitives) are accepted, so the string must
		 * be what Taxi.toXML produced.
		 */
		public static Taxi parseXML (String src) {
			XStream xstream = createReader(Taxi.class, String.class, Date.class);
			Taxi taxi = (Taxi) xstream.fromXML(src);
			return taxi;
		}
		
		public String toXML () {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
	}
	
	public static final class FavouriteLocation implements Cloneable {
		public String name;
		public String street;
		public String streetNumber;
		public String city;
		public Double latitude;
		public Double longitude;
		public int accuracy;
		
		public FavouriteLocation clone() {
			FavouriteLocation loc = null;
			try {
				loc = (FavouriteLocation)( super.clone() );
			} catch (CloneNotSupportedException e) {
			}
			return loc;
		}

		public static FavouriteLocation parseXML (String src) {
			// The Double coordinates are accepted through the primitive permission, which also
			// covers boxed types.
			XStream xstream = createReader(FavouriteLocation.class, String.class);
			FavouriteLocation loc = (FavouriteLocation) xstream.fromXML(src);
			return loc;
		}
		
		public String toXML () {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
	}
	
	
	/**
	 * A counter for one location, keyed by identifier.
	 */
	public static final class Haeufigkeit implements Cloneable {
		
		public int counter;
		public String identifier;
		
		public Haeufigkeit clone() {
			Haeufigkeit haeufigkeit = null;
			try {
				haeufigkeit = (Haeufigkeit)( super.clone() );
			} catch (CloneNotSupportedException e) {
			}
			return haeufigkeit;
		}

		public static Haeufigkeit parseXML (String src) {
			XStream xstream = createReader(Haeufigkeit.class, String.class);
			Haeufigkeit haeufigkeit = (Haeufigkeit) xstream.fromXML(src);
			return haeufigkeit;
		}
		
		public String toXML () {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
		
		
	}

	
	public static final class PollingStatus implements Cloneable {
		public String token;
	}

	public static final class UserData {
		// --- values regarding the user himself
		public String foreName; 
		public String lastName; 
		public String phone; 
		public String userId; 
		public String password;
		// --- values regarding the android device
		public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData; 
		public boolean push = true;
		// --- other
		public boolean pushNotification = true;
	}

}
