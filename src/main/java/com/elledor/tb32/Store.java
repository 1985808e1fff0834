/*
 * Keeps the app's persisted state as public fields: registration data, the polling token,
 * favourite locations with their use counters, and known taxis. parseXML reads a whole Store back
 * from a stream through a reader that admits only listed types, and toXML writes one out with a
 * plain XStream. FavouriteLocation, Haeufigkeit and Taxi can each also be turned to and from an
 * XML string on their own, which the activities use to pass a single record through an Intent
 * extra. makeFavouriteLocation builds a FavouriteLocation from a geocoded Address, or returns null
 * when no street or city is found.
 */
package com.elledor.tb32;

import android.location.Address;
import android.util.Log;

import com.elledor.tb32.service.TaxiButtonResponse;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Stuff that gets persisted to disk */
public class Store {
	private static final String TAG = "TAXI-" + Store.class.getSimpleName();
	// registration data
	public UserData userData;
	public PollingStatus pollingStatus;
	public int FirstStartFlag;
	/**
	 * Favourites shown by the favourites list; each one is paired with a favcounters entry by the
	 * key street + streetNumber + city.
	 */
	public List<FavouriteLocation> favorits;
	/**
	 * Use counters, matched to favourites by comparing identifier with that concatenated key.
	 */
	public List<Haeufigkeit> favcounters;
	public List<Taxi> taxis;
	
	public Store() {
		super();
	}

	/**
	 * Every parseXML goes through this reader. It starts by allowing no types, then admits null,
	 * primitives, any Collection or Map, String, Date and every class under com.elledor.tb32 and its
	 * subpackages. A persisted field of any other type will fail to load until its type is allowed
	 * here.
	 */
	private static XStream createReader() {
		// DomDriver reads the whole document into a DOM tree before objects are built.
		XStream xstream = new XStream(new DomDriver());
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypes(new Class[] { String.class, Date.class });
		xstream.allowTypesByWildcard(new String[] { "com.elledor.tb32.**" });
		return xstream;
	}

	public static final class UserData {
		public String userId;
		public String foreName;
		public String lastName;
		public String phone;
		public String password;
		public boolean push = true;
		public boolean pushNotification = true;
		public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData; 
	}
	
	public static final class PollingStatus implements Cloneable {
		public String token;
	}
	
	public static final class FavouriteLocation implements Cloneable {
		public int accuracy;
		public Double latitude;
		public Double longitude;
		public String street;
		public String streetNumber;
		public String city;
		public String name;
		
		/** Shallow clone */
		@Override
		public FavouriteLocation clone() {
			try {
				// Object.clone copies each field; the fields here are primitives or immutable
				// Double and String values, so the copy shares no mutable state with the original.
				return (FavouriteLocation) super.clone();
			} catch (CloneNotSupportedException e) {
				// Not reached in practice, because the class implements Cloneable.
				return null;
			}
		}
		
		/**
		 * Input whose root is a different allowed type makes the cast throw ClassCastException.
		 */
		public static FavouriteLocation parseXML(String XML) {
			// parse in
			XStream xstream = createReader();
			FavouriteLocation fav =  (FavouriteLocation) xstream.fromXML(XML);
			return fav;
		}
		
		public String toXML() {
			// Default XStream naming puts the class's full name on the root element, and parseXML
			// uses that name to choose the class.
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
	}
	public static final class Haeufigkeit implements Cloneable {
		public int counter;
		public String identifier;
		
		/** Shallow clone */
		@Override
		public Haeufigkeit clone() {
			try {
				return (Haeufigkeit) super.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
		
		public static Haeufigkeit parseXML(String XML) {
			// parse in
			XStream xstream = createReader();
			Haeufigkeit fav =  (Haeufigkeit) xstream.fromXML(XML);
			return fav;
		}
		
		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
	}
	
	public static final class Taxi implements Cloneable {
		public String icon;
		public String nickId;
		public String nickName;
		public String phone;
		public Date lastTour;

		/** Shallow clone */
		@Override
		public Taxi clone() {
			try {
				// The copy shares the same Date object for lastTour, so changing that Date through
				// one copy shows in the other.
				return (Taxi) super.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
		
		public static Taxi parseXML(String XML) {
			// parse in
			XStream xstream = createReader();
			Taxi fav =  (Taxi) xstream.fromXML(XML);
			return fav;
		}
		
		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
	}

	/** Create store from XML */
	static Store parseXML(InputStream is) {
		// parse in
		XStream xstream = createReader();

		// The caller opens and closes the stream; this method only reads from it.
		Store store = (Store) xstream.fromXML(is);

		return store;
	}

	/** Store ourself to XML */
	void toXML(OutputStream os) {
		XStream xstream = new XStream(new DomDriver());
		xstream.toXML(this, os);
		// the XML holds the user's password, so it is not logged
		Log.v(TAG, "Store written as XML");
	}
	
	/**
	 * Latitude and longitude are always copied; the result is null unless the address has a
	 * thoroughfare and either a locality or a sub-admin area.
	 */
	public static FavouriteLocation makeFavouriteLocation(Address address) {
		FavouriteLocation fav = new FavouriteLocation();
		fav.latitude = address.getLatitude();
		fav.longitude = address.getLongitude();
		if (address.getThoroughfare() != null) {
			fav.street = address.getThoroughfare();
			// A feature name equal to the thoroughfare carries no house number: thoroughfare "Elm
			// Street" with feature name "12" gives streetNumber "12", while feature name "Elm
			// Street" gives "".
			if (address.getFeatureName() != null && address.getFeatureName().equals(address.getThoroughfare())==false) {
				fav.streetNumber = address.getFeatureName();
			}
			else 
			{
				fav.streetNumber = "";
			}
			// The city falls back from locality to sub-admin area; with neither, the whole result
			// is dropped.
			if (address.getLocality() != null) {
				fav.city = address.getLocality();
			} else if (address.getSubAdminArea() != null) {
				fav.city = address.getSubAdminArea();
			} else {
				fav = null;
			}
		} else {
			fav = null;
		}
		return fav;
	}
}
