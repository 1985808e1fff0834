/*
 * Holds the app's saved state (favourite places, taxis, a polling token, user data, per-place
 * usage counters and a start flag) and converts it to and from XML with XStream. Each nested value
 * class can copy itself and can write and read its own XML. Single values are read through
 * createReader, while parseXML(InputStream) reads the whole Store and toXML(OutputStream) writes
 * it. makeFavouriteLocation turns a geocoder Address into a FavouriteLocation, or into null when
 * the street or city is missing.
 */
package com.elledor.tb109;

import android.location.Address;

import com.elledor.tb109.service.TaxiButtonResponse;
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
	public List<FavouriteLocation> favorits;
	public List<Taxi> taxis;
	public PollingStatus pollingStatus;
	public UserData userData;
	public List<Haeufigkeit> favcounters;
	public int FirstStartFlag;

	public static final class PollingStatus implements Cloneable {
		public String token;
	};

	public static final class Taxi implements Cloneable {
		public String nickName;
		public String nickId;
		public String phone;
		public String icon;
		public java.util.Date lastTour;

		/**
		 * Makes a shallow copy through Object.clone, so the Date lastTour is shared with the
		 * original. The class implements Cloneable, so the catch is not reached and the result is
		 * not null.
		 */
		public Taxi clone() {
			Taxi result = null;
			try {
				result = (Taxi) super.clone();
			} catch (CloneNotSupportedException exc) {
			}
			return result;
		}

		/**
		 * Reads XML written by toXML. The reader accepts only Taxi, String, Date, null and
		 * primitives, so XML naming any other type makes XStream throw instead of building it.
		 */
		public static Taxi parseXML(String xml) {
			XStream stream = createReader(Taxi.class);
			return (Taxi) stream.fromXML(xml);
		}

		public String toXML() {
			XStream stream = new XStream(new DomDriver());
			return stream.toXML(this);
		}

	};

	public static final class Haeufigkeit implements Cloneable {
		public String identifier;
		public int counter;

		public Haeufigkeit clone() {
			Haeufigkeit result = null;
			try {
				result = (Haeufigkeit) super.clone();
			} catch (CloneNotSupportedException exc) {
			}
			return result;
		}

		public static Haeufigkeit parseXML(String xml) {
			XStream stream = createReader(Haeufigkeit.class);
			return (Haeufigkeit) stream.fromXML(xml);
		}

		public String toXML() {
			XStream stream = new XStream(new DomDriver());
			return stream.toXML(this);
		}
	};

	public static final class FavouriteLocation implements Cloneable {
		public String name;
		public String street;
		public String streetNumber;
		public String city;
		public Double latitude;
		public Double longitude;
		public int accuracy;

		public FavouriteLocation clone() {
			FavouriteLocation result = null;
			try {
				result = (FavouriteLocation) super.clone();
			} catch (CloneNotSupportedException exc) {
			}
			return result;
		}

		public static FavouriteLocation parseXML(String xml) {
			XStream stream = createReader(FavouriteLocation.class);
			return (FavouriteLocation) stream.fromXML(xml);
		}

		public String toXML() {
			XStream stream = new XStream(new DomDriver());
			return stream.toXML(this);
		}
	};

	public static final class UserData {
		public String foreName;
		public String lastName;
		public String phone;
		public String password;
		public String userId;
		public boolean push = true;
		public boolean pushNotification = true;
		public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
	};

	/**
	 * Adding NoTypePermission.NONE first clears every permission, so all types are denied. Null,
	 * primitives with their wrapper types (such as FavouriteLocation's Double), the given class,
	 * String and Date are then allowed back.
	 */
	private static XStream createReader(Class<?> type) {
		XStream stream = new XStream(new DomDriver());
		stream.addPermission(NoTypePermission.NONE);
		stream.addPermission(NullPermission.NULL);
		stream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		stream.allowTypes(new Class[] { type, String.class, Date.class });
		return stream;
	}

	/**
	 * Unlike createReader, this XStream keeps XStream's default permissions and allows the app's
	 * own classes, which the stored file is made of.
	 */
	static Store parseXML(InputStream stream) {
		XStream xml = new XStream(new DomDriver());
		xml.allowTypesByWildcard(new String[] { "com.elledor.tb109.**" });
		return (Store) xml.fromXML(stream);
	}

	/**
	 * Writes the whole store with its nested lists and objects, in the format that
	 * parseXML(InputStream) reads back.
	 */
	void toXML(OutputStream stream) {
		XStream xml = new XStream(new DomDriver());
		xml.toXML(this, stream);
	}

	/**
	 * Example: thoroughfare Hauptstrasse, feature name 12 and locality Köln give street
	 * Hauptstrasse, number 12 and city Köln. If the feature name is null or equals the street
	 * name, the number becomes an empty string. Name and accuracy stay unset.
	 */
	public static FavouriteLocation makeFavouriteLocation(Address source) {
		FavouriteLocation result = new Store.FavouriteLocation();
		result.latitude = source.getLatitude();
		result.longitude = source.getLongitude();
		if (source.getThoroughfare() != null) {
			result.street = source.getThoroughfare();
			if (source.getFeatureName() != null
					&& !source.getFeatureName().equals(source.getThoroughfare())) {
				result.streetNumber = source.getFeatureName();
			} else {
				result.streetNumber = "";
			}
			if (source.getLocality() != null) {
				result.city = source.getLocality();
			} else if (source.getSubAdminArea() != null) {
				result.city = source.getSubAdminArea();
			} else {
				result = null;
			}
		} else {
			result = null;
		}
		return result;
	}

};
