/*
 * Holds the app's persisted data as one object graph that XStream turns into XML and back: user
 * data, a polling token, and lists of taxis, favourite locations and Haeufigkeit counters. Taxi,
 * FavouriteLocation and Haeufigkeit also convert themselves to and from XML strings, so a single
 * entry can travel between activities as an Intent extra. Their parsers go through
 * newRestrictedXStream, while every toXML and the whole-store reader build a plain XStream.
 * makeFavouriteLocation turns a geocoder Address into a FavouriteLocation, or into null when the
 * street or city is missing.
 */
package com.elledor.tb93;

import android.location.Address;
import android.util.Log;

import com.elledor.tb93.service.TaxiButtonResponse;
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
	 * Builds an XStream that rejects every type by default and then admits null, primitive types
	 * and their boxed forms, String, Date and the given classes; fromXML on it throws when the XML
	 * names any other type.
	 */
	private static XStream newRestrictedXStream(Class<?>... types) {
		XStream xstream = new XStream(new DomDriver());
		// Adding NoTypePermission.NONE discards any permission added before it, so it has to come
		// before the allow rules below.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { String.class, Date.class });
		xstream.allowTypes(types);
		return xstream;
	}

	public static final class Taxi implements Cloneable {

		@Override
		public Taxi clone() {
			Taxi taxi = null;

			try {
				// Object.clone makes a shallow copy, so the copy shares the same String and Date
				// objects with the original.
				taxi = (Taxi) super.clone();
			} catch (CloneNotSupportedException e) {
				// should never happen -> swallow silently
			}

			return taxi;
		}

		/**
		 * Expects XML as written by toXML; any class other than Taxi, String, Date or the
		 * primitives in the input is rejected.
		 */
		public static Taxi parseXML(String xml) {
			XStream xstream = newRestrictedXStream(Taxi.class);
			return (Taxi) xstream.fromXML(xml);
		}

		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}

		public String nickName;

		public String phone;

		public String icon;

		public String nickId;

		public Date lastTour;
	}

	public static final class FavouriteLocation implements Cloneable {

		@Override
		public FavouriteLocation clone() {
			FavouriteLocation ret = null;

			try {
				ret = (FavouriteLocation) super.clone();
			} catch (CloneNotSupportedException e) {
				// should never happen -> swallow silently
			}

			return ret;
		}

		public static FavouriteLocation parseXML(String xml) {
			XStream xstream = newRestrictedXStream(FavouriteLocation.class);
			return (FavouriteLocation) xstream.fromXML(xml);
		}

		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}

		public String city, street, streetNumber, name;

		public Double latitude, longitude;

		public int accuracy;

	}

	public static final class UserData {

		public String foreName, lastName, phone, password;

		public String userId;

		/**
		 * Both push flags start true on a freshly constructed UserData.
		 */
		public boolean push = true;
		public boolean pushNotification = true;

		public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
	}

	public static final class PollingStatus implements Cloneable {

		public String token;
	}

	public static final class Haeufigkeit implements Cloneable {

		@Override
		public Haeufigkeit clone() {
			Haeufigkeit ret = null;

			try {
				ret = (Haeufigkeit) super.clone();
			} catch (CloneNotSupportedException e) {
				// should never happen -> swallow silently
			}

			return ret;
		}

		public static Haeufigkeit parseXML(String xml) {
			XStream xstream = newRestrictedXStream(Haeufigkeit.class);
			return (Haeufigkeit) xstream.fromXML(xml);
		}

		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}

		public int counter;

		public String identifier;
	}
	
	public int FirstStartFlag;
	
	public UserData userData;

	public PollingStatus pollingStatus;

	public List<Taxi> taxis;

	public List<FavouriteLocation> favorits;
	
	public List<com.elledor.tb93.Store.Haeufigkeit> favcounters;
	
	/**
	 * Reads the whole store in one call; the stream must hold a Store root as written by toXML.
	 */
	static Store parseXML(InputStream is) {
		XStream xstream = new XStream(new DomDriver());

		Store store = (Store) xstream.fromXML(is);

		return store;
	}

	/**
	 * Writes the whole graph to os, including every nested list and its entries.
	 */
	void toXML(OutputStream os) {
		XStream xstream = new XStream(new DomDriver());

		xstream.toXML(this, os);

		Log.v(TAG, "Store written");
	}
	
	/**
	 * City falls back from the locality to the sub-admin area; with neither, or with no
	 * thoroughfare, the result is null, so callers must check for null.
	 */
	public static FavouriteLocation makeFavouriteLocation(Address a) {
		FavouriteLocation ret = new FavouriteLocation();

		ret.latitude = a.getLatitude();
		ret.longitude = a.getLongitude();

		if (a.getThoroughfare() != null) {
			ret.street = a.getThoroughfare();

			// The feature name counts as a house number only when it differs from the street:
			// thoroughfare "Hauptstrasse" with feature "12" gives "12", while feature
			// "Hauptstrasse" gives "".
			if (a.getFeatureName() != null
					&& !a.getFeatureName().equals(a.getThoroughfare()))
				ret.streetNumber = a.getFeatureName();
			else
				ret.streetNumber = "";
		} else {
			ret = null;
			return ret; // Adresse ohne Strasse wird nicht verwendet
		}

		if (a.getLocality() != null) {
			ret.city = a.getLocality();
		} else if (a.getSubAdminArea() != null) {
			ret.city = a.getSubAdminArea();
		} else {
			ret = null;
		}
		return ret;
	}
}
