/*
 * Holds the app's saved data (favourite locations, their usage counters, user data, polling status
 * and taxis) and turns it into XML and back with XStream. The whole object is read from an input
 * stream and written to an output stream. Each record type can also go to and from an XML string
 * on its own, so one record can travel as a string, for example in an intent extra.
 * makeFavouriteLocation builds a favourite from a geocoder Address, or gives null when street or
 * city is missing.
 */
package com.elledor.tb50;

import android.location.Address;
import android.util.Log;

import com.elledor.tb50.service.TaxiButtonResponse;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class Store
{
	private static final String TAG = "TAXI-Store";

	/**
	 * Builds a reader that first denies every type, then allows null, the primitives and the given
	 * classes. XStream throws when the XML names any other type, so each parseXML below must list
	 * every type its fields use.
	 */
	private static XStream newXStream(Class<?>... types)
	{
		XStream xs = new XStream(new DomDriver());
		xs.addPermission(NoTypePermission.NONE);
		xs.addPermission(NullPermission.NULL);
		xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xs.allowTypes(types);
		return xs;
	}
	public static final class PollingStatus implements Cloneable
	{
		public String token;
	}
	
	public static final class Taxi implements Cloneable
	{
		public String nickName;
		public String nickId;
		public String icon;
		public Date lastTour;
		public String phone;
		/**
		 * Shallow copy: the Strings and the Date are shared with the original. The null branch is
		 * never reached, because the class implements Cloneable.
		 */
		public Taxi clone()
		{
			try {
				return (Taxi)super.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
		
		/**
		 * Expects XML as written by toXML; Date must be allowed because of lastTour.
		 */
		public static Taxi parseXML(String xml) {
			XStream xs = newXStream(Taxi.class, String.class, Date.class);
			return (Taxi)xs.fromXML(xml);
		}
		/**
		 * The XML names this class, which lets parseXML read it back into a Taxi.
		 */
		public String toXML() {
			XStream xs = new XStream(new DomDriver());
			return xs.toXML(this);
		}
	}
	public static final class Haeufigkeit implements Cloneable
	{
		public String identifier;
		public int counter;
		
		
		public Haeufigkeit clone() {
			try {
				return (Haeufigkeit)super.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
		
		public static Haeufigkeit parseXML(String xml) {
			// counter is an int, which the primitive permission already covers, so only the class
			// and String are listed.
			XStream xs = newXStream(Haeufigkeit.class, String.class);
			return (Haeufigkeit)xs.fromXML(xml);
		}
		public String toXML() {
			XStream xs = new XStream(new DomDriver());
			return xs.toXML(this);
		}
	}
	public static final class FavouriteLocation implements Cloneable
	{
		public Double longitude;
		public Double latitude;
		public String name;
		public String city;
		public String street;
		public String streetNumber;
		
		public int accuracy;
		
		public FavouriteLocation clone() {
			try {
				return (FavouriteLocation) super.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
		
		public static FavouriteLocation parseXML(String xml) {
			// Double is listed because the coordinates are boxed; accuracy is an int and needs no
			// entry.
			XStream xs = newXStream(FavouriteLocation.class, String.class, Double.class);
			return (FavouriteLocation)xs.fromXML(xml);
		}
		public String toXML() {
			XStream xs = new XStream(new DomDriver());
			return xs.toXML(this);
		}
	}
	
	/**
	 * Has no parse or write helpers of its own; it is only written and read as part of the whole
	 * store.
	 */
	public static final class UserData
	{
		public String foreName;
		public String lastName;
		public String phone;
		public String password;
		public String userId;
		public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
		public boolean push = true;
		public boolean pushNotification = true;
	}
	
	public int FirstStartFlag;
	
	public List<Haeufigkeit> favcounters;
	public List<FavouriteLocation> favorits;
	public UserData userData;
	public PollingStatus pollingStatus;
	public List<Taxi> taxis;
	
	/**
	 * Reads the whole store. Nested records are built from the class names written into the XML.
	 */
	static Store parseXML( InputStream is)
	{
		XStream xs = new XStream(new DomDriver());
		Store store = (Store)xs.fromXML( is);
		return store;
	}
	/**
	 * Serializes the store to the stream; the verbose log only notes that it was written.
	 */
	void toXML( OutputStream os)
	{
		XStream xs = new XStream(new DomDriver());
		xs.toXML( this, os);
		Log.v(TAG, "Store written");
	}
	/**
	 * Gives null unless the address has a thoroughfare and either a locality or a sub-admin area.
	 * The coordinates are autoboxed into the Double fields, and name is left unset.
	 */
	public static FavouriteLocation makeFavouriteLocation( Address address)
	{
		FavouriteLocation favLocation = new FavouriteLocation();
		favLocation.latitude = address.getLatitude();
		favLocation.longitude = address.getLongitude();
		if ( address.getThoroughfare() != null) {
			favLocation.street = address.getThoroughfare();
			// The feature name counts as the house number only when it differs from the street.
			// Feature name "12" with thoroughfare "Hauptstraße" gives "12"; when the two are the
			// same the number is "".
			if ( address.getFeatureName() != null && !address.getFeatureName().equals(address.getThoroughfare()))
				favLocation.streetNumber = address.getFeatureName();
			else
				favLocation.streetNumber = "";
			// For the city, locality is tried first, then the sub-admin area.
			if ( address.getLocality() != null)
				favLocation.city = address.getLocality();
			else if ( address.getSubAdminArea() != null)
				favLocation.city = address.getSubAdminArea();
			else
				favLocation = null;
		} else {
			favLocation = null;
		}
		return favLocation;
	}
}
