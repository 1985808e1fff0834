/*
 * Holds the app's saved data (lists of taxis, favourite locations and per-location counters, the
 * user's data and a polling token) and turns it and its entries to and from XML with XStream. The
 * whole store is read with parseXML(InputStream) and written with toXML(OutputStream). Single
 * entries, passed between screens as strings, are written by each class's toXML and read back by
 * its parseXML, which uses a reader limited to that entry's own types. makeFavouriteLocation
 * builds a favourite from a geocoder Address, or returns null when the street or city can't be
 * found.
 */
package com.elledor.tb83;

import android.location.Address;
import android.util.Log;

import com.elledor.tb83.service.TaxiButtonResponse;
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
	 * Builds an XStream reader that refuses every type, then allows null, primitives and their
	 * wrappers, and the classes passed in; XML naming any other class makes fromXML throw. NONE
	 * must be added first, because adding it clears the permissions already granted.
	 */
	private static XStream createReader(Class<?>... types) {
		XStream xstream = new XStream(new DomDriver());
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(types);
		return xstream;
	}

	/**
	 * A taxi entry; clone is Object's shallow copy, so the clone shares the original's lastTour
	 * Date object.
	 */
	public static final class Taxi implements Cloneable {
		public String nickId;
		public String nickName;
		public String phone;
		public String icon;
		public Date lastTour;

		@Override
		public Taxi clone() {
			Taxi clone = null;
			try {
				clone = (Taxi) super.clone();
			} catch (CloneNotSupportedException e) {
				// doesn't happen as Taxi is Cloneable
			}
			return clone;
		}

		/**
		 * Reads one Taxi from XML; beyond nulls and primitives only Taxi, String and Date may
		 * appear in it.
		 */
		public static Taxi parseXML(String xml) {
			XStream xstream = createReader(Taxi.class, String.class, Date.class);
			return (Taxi) xstream.fromXML(xml);
		}

		/**
		 * The XML names the class at its root, which is what lets parseXML map it back to a Taxi.
		 */
		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
	}

	/**
	 * A location entry. latitude and longitude are boxed Doubles, so they may be null; accuracy is
	 * a plain int and defaults to 0.
	 */
	public static final class FavouriteLocation implements Cloneable {
		public String name;
		public String street;
		public String streetNumber;
		public String city;
		public Double latitude, longitude;
		public int accuracy;

		@Override
		public FavouriteLocation clone() {
			FavouriteLocation clone = null;
			try {
				clone = (FavouriteLocation) super.clone();
			} catch (CloneNotSupportedException e) {
				// doesn't happen as FavouriteLocation is Cloneable
			}
			return clone;
		}

		/**
		 * Allows FavouriteLocation and String by name; the Double and int fields are covered by
		 * the primitive and wrapper permission in createReader.
		 */
		public static FavouriteLocation parseXML(String xml) {
			XStream xstream = createReader(FavouriteLocation.class, String.class);
			return (FavouriteLocation) xstream.fromXML(xml);
		}

		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
	}

	/**
	 * A usage counter tied to a location by identifier; FavoritenActivity matches it against
	 * street + streetNumber + city.
	 */
	public static final class Haeufigkeit implements Cloneable {
		public String identifier;
		public int counter;

		@Override
		public Haeufigkeit clone() {
			Haeufigkeit clone = null;
			try {
				clone = (Haeufigkeit) super.clone();
			} catch (CloneNotSupportedException e) {
				// doesn't happen as Haeufigkeit is Cloneable
			}
			return clone;
		}

		public static Haeufigkeit parseXML(String xml) {
			XStream xstream = createReader(Haeufigkeit.class, String.class);
			return (Haeufigkeit) xstream.fromXML(xml);
		}

		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
	}

	public static final class UserData {
		public String userId;
		public String password;
		public String foreName;
		public String lastName;
		public String phone;
		public boolean push = true;
		public boolean pushNotification = true;
		public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
	}

	public static final class PollingStatus implements Cloneable {
		public String token;
	}

	public List<Taxi> taxis;
	public List<FavouriteLocation> favorits;
	public List<Haeufigkeit> favcounters;
	public UserData userData;
	public PollingStatus pollingStatus;
	public int FirstStartFlag;

	/**
	 * Uses an XStream with no allowed-type list; if the root element maps to another class, the
	 * cast throws ClassCastException.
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
	 * Returns null unless the address has a thoroughfare and either a locality or a sub-admin
	 * area. Example: thoroughfare "Elm Road", feature name "12", locality null, sub-admin area
	 * "Westshire" gives street "Elm Road", number "12", city "Westshire". A feature name equal to
	 * the street gives an empty streetNumber instead.
	 */
	public static FavouriteLocation makeFavouriteLocation(Address a) {
		FavouriteLocation l = new FavouriteLocation();
		l.latitude = a.getLatitude();
		l.longitude = a.getLongitude();
		if (a.getThoroughfare() != null) {
			l.street = a.getThoroughfare();
		} else {
			// something is missing...
			l = null;
		}
		if (l != null) {
			if (a.getFeatureName() != null
					&& !a.getFeatureName().equals(a.getThoroughfare())) {
				l.streetNumber = a.getFeatureName();
			} else {
				l.streetNumber = "";
			}
			// Locality is preferred; the sub-admin area stands in as the city only when locality
			// is absent.
			if (a.getLocality() != null) {
				l.city = a.getLocality();
			} else if (a.getSubAdminArea() != null) {
				l.city = a.getSubAdminArea();
			} else {
				// something is missing...
				l = null;
			}
		}
		return l;
	}
}
