package com.elledor.tb116;

import android.location.Address;
import android.util.Log;

import com.elledor.tb116.service.TaxiButtonResponse;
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
	
	public PollingStatus pollingStatus;
	public List<Taxi> taxis;
	public UserData userData;
	public int FirstStartFlag;
	public List<FavouriteLocation> favorits;
	public List<Haeufigkeit> favcounters;

	/**
	 * Starts from "no types allowed" and then admits only null, primitives and the given classes.
	 * fromXML throws for any other type in the input, so a new non-primitive field also needs its
	 * class added to the call site.
	 */
	private static XStream createReader(Class<?>... types) {
		XStream xstream = new XStream(new DomDriver());
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(types);
		return xstream;
	}
	
	public static final class FavouriteLocation implements Cloneable {

		public FavouriteLocation clone() {
			FavouriteLocation ret = null;
			try {
				ret = (FavouriteLocation) super.clone();
			} catch (CloneNotSupportedException e) {
				// never happens
			}
			return ret;
		}

		/** Parse and create a new FavouriteLocation from a xml string. */
		public static FavouriteLocation parseXML(String str) {
			// String and Double cover the boxed fields. The int accuracy passes under the
			// primitives permission.
			XStream xstream = createReader(FavouriteLocation.class, String.class, Double.class);
			return (FavouriteLocation) xstream.fromXML(str);
		}

		/* Voluntary name of this location. */
		public String name;

		/* Longitudinal co-ordinates of this location. */
		public Double longitude;

		/* Latitudinal co-ordinates of this location. */
		public Double latitude;

		public int accuracy;

		/* Human-readable components of the location. */
		public String street;
		public String streetNumber;
		public String city;

		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
	}
	
	// Klasse um bei der Liste der Favoriten die Häufigkeit der Benutzung zu Speichern.
	public static final class Haeufigkeit implements Cloneable {

		public Haeufigkeit clone() {
			Haeufigkeit ret = null;
			try {
				ret = (Haeufigkeit) super.clone();
			} catch (CloneNotSupportedException e) {
				// never happens
			}
			return ret;
		}

		/** Parse and create a new Haeufigkeit from a xml string. */
		public static Haeufigkeit parseXML(String str) {
			// The int counter passes under the primitives permission, so only String is listed.
			XStream xstream = createReader(Haeufigkeit.class, String.class);
			return (Haeufigkeit) xstream.fromXML(str);
		}

		/* Identifikationmerkmal: aus Strasse Hausnummer und Stadt */
		public String identifier;

		/* Anzahl, wie oft in den Favoriten gerufen nach diesem Standort. */
		public int counter;

		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
	}
	
	
	public static final class PollingStatus implements Cloneable{
		/* Poll token. */
		public String token;
		
	}

	public static final class Taxi implements Cloneable {

		/**
		 * This is a shallow copy, so the clone and the original share the same lastTour Date
		 * instance.
		 */
		public Taxi clone() {
			Taxi ret = null;
			try {
				ret = (Taxi) super.clone();
			} catch (CloneNotSupportedException e) {
				// never happens
			}
			return ret;
		}

		/** Parse and create a new Taxi from a xml string. */
		public static Taxi parseXML(String str) {
			// Date is listed for lastTour.
			XStream xstream = createReader(Taxi.class, String.class, Date.class);
			return (Taxi) xstream.fromXML(str);
		}

		public String nickName;

		public String nickId;

		/* An icon that represents the taxi. */
		public String icon;

		/* The date and time of the last tour with this taxi. */
		public Date lastTour;

		/* The phone number on which this taxi is reachable at. */
		public String phone;

		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
	}

	public static final class UserData {

		public String lastName;

		public String foreName;

		public String phone;

		public String userId;

		public String password;

		public boolean push = true;

		public boolean pushNotification = true;
		
		public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
	}

	static Store parseXML(InputStream is) {
		XStream xstream = new XStream(new DomDriver());
		return (Store) xstream.fromXML(is);
	}

	void toXML(OutputStream os) {
		XStream xstream = new XStream(new DomDriver());
		xstream.toXML(this, os);
		// The serialized store contains the user's password, so it is not logged.
		Log.v(TAG, "Store written");
	}

	/**
	 * Returns null unless the address has a thoroughfare and a city, taken from the locality or
	 * else the sub-admin area. Callers must handle null even when coordinates are known.
	 */
	public static FavouriteLocation makeFavouriteLocation(Address address) {
		FavouriteLocation ret = new FavouriteLocation();
		ret.latitude = address.getLatitude();
		ret.longitude = address.getLongitude();
		if (address.getThoroughfare() != null) {
			ret.street = address.getThoroughfare();
			// The street number is left empty when the feature name is absent or only repeats the
			// street name.
			if (address.getFeatureName() != null
					&& !address.getFeatureName().equals(address.getThoroughfare())) {
				ret.streetNumber = address.getFeatureName();
			} else {
				ret.streetNumber = "";
			}
				if (address.getLocality() != null) {
					ret.city = address.getLocality();
				} else if (address.getSubAdminArea() != null) {
					ret.city = address.getSubAdminArea();
				} else {
					// Dropping the object also discards the coordinates already set above.
					ret=null;
				}
		}else{
			ret=null;
		}
		return ret;

	}
}
