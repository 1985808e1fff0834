package com.elledor.tb3;

import android.location.Address;
import android.util.Log;

import com.elledor.tb3.service.TaxiButtonResponse;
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

/**
 * 
 * Internal storage for taxis and managed addresses
 * 
 */
public class Store {
	/**
	 * Log tag for store messages.
	 */
	private static final String TAG = "TAXI-Store";

	/**
	 * @return XStream instance that only reads the application's own data types
	 */
	private static XStream newReader() {
		XStream xstream = new XStream(new DomDriver());
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { String.class, Date.class, ArrayList.class, LinkedList.class });
		xstream.allowTypesByWildcard(new String[] { "com.elledor.tb3.**" });
		return xstream;
	}

	/**
	 * Persistent registered taxis
	 */
	public List<Taxi> taxis;
	/**
	 * Persistent list of favourites
	 */
	public List<FavouriteLocation> favorits;
	public List<Haeufigkeit> favcounters;
	
	/**
	 * Persistent user's data like phone number, password and optional registration data for push-notification.
	 */
	public UserData userData;
	
	/**
	 * Persistent polling status
	 */
	public PollingStatus pollingStatus;
	
	public int FirstStartFlag;
	
	/**
	 * Persisted with the store; implements Cloneable but has no clone override of its own.
	 */
	public static final class PollingStatus implements Cloneable {
		public String token;
	}

	/**
	 * A registered taxi.
	 */
	public static final class Taxi implements Cloneable {
		public String nickName;
		public String phone;
		public String icon;
		public String nickId;
		public Date lastTour;

		/**
		 * Shallow copy, so lastTour is the same Date object in both copies. The catch cannot fire
		 * because the class implements Cloneable.
		 */
		@Override
		public Taxi clone() {
			Taxi returnValue = null;

			try {
				returnValue = (Taxi) super.clone();
			} catch (CloneNotSupportedException e) {
			}
			return returnValue;
		}

		/**
		 * returns a new Taxi hydrated from XML
		 * 
		 * @param xml
		 * @return new Taxi object
		 */
		public static Taxi parseXML(String xml) {
			XStream xstream = newReader();

			return (Taxi) xstream.fromXML(xml);
		}

		/**
		 * @return XML representation of current taxi
		 */
		public String toXML() {
			XStream xstream = new XStream(new DomDriver());

			return xstream.toXML(this);
		}
	}

	/**
	 * A named half-address that has been explicitly declared by user.
	 */
	public static final class FavouriteLocation implements Cloneable {
		/**
		 * Boxed, so these can be null when the XML has no value for them.
		 */
		public Double latitude;
		public Double longitude;
		public int accuracy;
		public String city;
		public String street;
		public String streetNumber;
		/**
		 * may be null if user declined to name a favourite address
		 */
		public String name;

		/**
		 * returns a new FavouriteLocation hydrated from XML
		 * 
		 * @param xml
		 * @return new FavouriteLocation object
		 */
		public static FavouriteLocation parseXML(String xml) {
			XStream xstream = newReader();

			return (FavouriteLocation) xstream.fromXML(xml);
		}

		/**
		 * @return XML representation of current FavouriteLocation
		 */
		public String toXML() {
			XStream xstream = new XStream(new DomDriver());

			return xstream.toXML(this);
		}

		/**
		 * Shallow copy; the catch cannot fire because the class implements Cloneable.
		 */
		@Override
		public FavouriteLocation clone() {
			FavouriteLocation returnValue = null;

			try {
				returnValue = (FavouriteLocation) super.clone();
			} catch (CloneNotSupportedException e) {
			}
			return returnValue;
		}
	}

	/**
	 * data structure to store user data
	 */
	public static final class UserData {
		/**
		 * user's password
		 */
		public String password;
		/**
		 * user's mobile phone number
		 */
		public String phone;
		/**
		 * push registration data
		 */
		public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
		public String userId;
		/**
		 * last name of the user
		 */
		public String lastName;
		/**
		 * first name of the user
		 */
		public String foreName;

		public boolean push = true;
		
		public boolean pushNotification = true;
	}

	public static final class Haeufigkeit implements Cloneable {
		public String identifier;
	    public int counter;
		
	    /**
	     * Shallow copy; the catch cannot fire because the class implements Cloneable.
	     */
	    @Override
		public Haeufigkeit clone(){
			Haeufigkeit returnValue = null;
			try {
	       returnValue = (Haeufigkeit) super.clone();
	    } catch (CloneNotSupportedException e) {
	    }
	     return returnValue;
		}
	   
		/**
		 * returns a new Haeufigkeit hydrated from XML
		 * 
		 * @param xml
		 * @return new Haeufigkeit object
		 */
		public static Haeufigkeit parseXML(String xml) {
			XStream xstream = newReader();

			return (Haeufigkeit) xstream.fromXML(xml);
		}

		/**
		 * @return XML representation of current Haeufigkeit
		 */
		public String toXML() {
			XStream xstream = new XStream(new DomDriver());

			return xstream.toXML(this);
		}
    }

	/**
	 * Parse a XML stream in the internal store entity.
	 * 
	 * @param inputStream
	 *            inputStream with xml
	 * @return Store object
	 */
	static Store parseXML(InputStream inputStream) {
		XStream xstream = newReader();

		Store returnValue = (Store) xstream.fromXML(inputStream);

		return returnValue;
	}

	/**
	 * Write this internal store to a XML stream
	 * 
	 * @param outputStream
	 *            output stream to get XML data
	 */
	void toXML(OutputStream outputStream) {
		XStream xstream = new XStream(new DomDriver());

		xstream.toXML(this, outputStream);
		
		Log.v(TAG, "Store written");
		
	}

	/**
	 * Returns null unless the address has a thoroughfare and either a locality or a sub-admin
	 * area. City prefers locality over sub-admin area. streetNumber is "" when the feature name is
	 * absent or merely repeats the street.
	 */
	public static FavouriteLocation makeFavouriteLocation(Address address) {
		FavouriteLocation tmp = new FavouriteLocation();
		FavouriteLocation returnValue;

		tmp.latitude = address.getLatitude();
		tmp.longitude = address.getLongitude();

		if ((address.getThoroughfare() != null)) {
			tmp.street = address.getThoroughfare();
			if ((address.getFeatureName() != null)
					&& !address.getFeatureName().equals(address.getThoroughfare())) {
				tmp.streetNumber = address.getFeatureName();
			} else {
				tmp.streetNumber = "";
			}
			if (address.getLocality() != null) {
				tmp.city = address.getLocality();
			} else {
				if (address.getSubAdminArea() != null) {
					tmp.city = address.getSubAdminArea();
				} else {
					tmp = null;
				}
			}
			returnValue = tmp;
		} else {
			returnValue = null;
		}

		return returnValue;

	}

}
