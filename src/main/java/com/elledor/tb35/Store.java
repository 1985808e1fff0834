package com.elledor.tb35;

import android.location.Address;
import android.util.Log;

import com.elledor.tb35.service.TaxiButtonResponse;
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
	 * Builds a reader that rejects every class except null, primitives and the given types. A
	 * document naming any other class makes fromXML throw instead of creating that class.
	 */
	private static XStream createXStream(Class<?>... types) {
		XStream xstream = new XStream(new DomDriver());
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(types);
		return xstream;
	}

	// XML Daten
	public UserData userData;
	public List<Taxi> taxis;
	public List<FavouriteLocation> favorits;
	public List<Haeufigkeit> favcounters;
	public int FirstStartFlag;
	
	public PollingStatus pollingStatus;

	// -----------------------------------------
	// User Data
	// -----------------------------------------
	public static final class UserData {
		
		public String userId;
		public String phone;
		public String password;
		public String foreName;
		public String lastName;
		public boolean push = true;
		public boolean pushNotification = true;
		public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
		
	}
	
	// -----------------------------------------
	// Taxi
	// -----------------------------------------
	public static final class Taxi implements Cloneable {
		
		public String nickId;
		public String nickName;
		public String phone;
		public String icon;
		public Date lastTour;
		
		@Override
		public Taxi clone() {
			// Taxi implements Cloneable, so super.clone never throws here. The copy is shallow:
			// clone and original share the same lastTour Date.
			Taxi clone = null;
			try {
				clone = (Taxi) super.clone();
			} catch (CloneNotSupportedException e) {
				// do nothing
			}
			return clone;
		}
		
		/**
		 * Konvertiert einen XML-String in ein Objekt.
		 * 
		 * @param xml 
		 * 		der XML-String
		 * @return das Objekt
		 */
		public static Taxi parseXML (String xml) {
			// lastTour is a Date, so Date must be on the allow list alongside Taxi and String.
			XStream xstream = createXStream(Taxi.class, String.class, Date.class);
			return (Taxi) xstream.fromXML(xml);
		}
		
		/**
		 * Konvertiert Objekt ins XML-Format.
		 * 
		 * @return XML-String
		 */
		public String toXML () {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
	}
	
	// --------------------------------------------------------------------------------------------
	// Favourite Location
	// --------------------------------------------------------------------------------------------
	public static final class FavouriteLocation implements Cloneable {
		
		public Double latitude;
		public Double longitude;
		public String street;
		public String streetNumber;
		public String city;
		public int accuracy;
		public String name; // Nutzer Name des Favorits, z. B. "Zu Hause"

		@Override
		public FavouriteLocation clone() {
			FavouriteLocation clone = null;
			try {
				clone = (FavouriteLocation) super.clone();
			} catch (CloneNotSupportedException e) {
				// do nothing
			}
			return clone;
			
		}
		
		/**
		 * Konvertiert einen XML-String in ein Objekt.
		 * 
		 * @param xml 
		 * 		der XML-String
		 * @return das Objekt
		 */
		public static FavouriteLocation parseXML (String xml) {
			// latitude and longitude are boxed Doubles, so Double must be allowed. accuracy is an
			// int and is covered by the primitive permission.
			XStream xstream = createXStream(FavouriteLocation.class, String.class, Double.class);
			return (FavouriteLocation) xstream.fromXML(xml);
		}
		
		/**
		 * Konvertiert Objekt ins XML-Format.
		 * 
		 * @return XML-String
		 */
		public String toXML () {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
	}

	// -----------------------------------------
	// Haeufigkeit
	// -----------------------------------------
	public static final class Haeufigkeit implements Cloneable {

		public String identifier;
		public int counter;
		
		@Override
		public Haeufigkeit clone() {
			Haeufigkeit clone = null;
			try {
				clone = (Haeufigkeit) super.clone();
			} catch (CloneNotSupportedException e) {
				// do nothing
			}
			return clone;
		}
		
		/**
		 * Konvertiert einen XML-String in ein Objekt.
		 * 
		 * @param xml 
		 * 		der XML-String
		 * @return das Objekt
		 */
		public static Haeufigkeit parseXML (String xml) {
			// counter is an int, so the primitive permission covers it; only identifier needs
			// String.
			XStream xstream = createXStream(Haeufigkeit.class, String.class);
			return (Haeufigkeit) xstream.fromXML(xml);
		}
		
		/**
		 * Konvertiert Objekt ins XML-Format.
		 * 
		 * @return XML-String
		 */
		public String toXML () {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
	}
	
	// -----------------------------------------
	// Polling Status
	// -----------------------------------------
	public static final class PollingStatus implements Cloneable {
		
		public String token;

	}
		
	/**
	 * Konvertiert einen InputStream in ein Store Objekt.
	 * 
	 * @return das Objekt
	 */
	static Store parseXML (InputStream is) {
		XStream xstream = new XStream(new DomDriver());
		// The cast throws ClassCastException if the root element of the stream is not a Store.
		Store store = (Store) xstream.fromXML(is);
		return store;
	}
	
	/**
	 * Konvertiert Objekt in OutputStream im XML-Format.
	 */
	void toXML (OutputStream os) {
		XStream xstream = new XStream(new DomDriver());
		xstream.toXML(this, os);
		// Only notes the save in the verbose log; the written content is not logged.
		Log.v(TAG,"Store written");
	}
	
	/**
	 * Returns null unless both a street and a city are known; the city comes from the locality,
	 * else the sub-admin area. E.g. thoroughfare "Hauptstr", feature name "12", locality "Ulm"
	 * gives street "Hauptstr", number "12", city "Ulm".
	 */
	public static Store.FavouriteLocation makeFavouriteLocation (Address address) {
		FavouriteLocation loc = new FavouriteLocation();
		
		loc.latitude = address.getLatitude();
		loc.longitude = address.getLongitude();
		
		// street & streetNumber:
		if (address.getThoroughfare() != null) {
			loc.street = address.getThoroughfare();
			
			// A feature name equal to the street name is not taken as a house number. streetNumber
			// is then "" rather than null, so joined strings don't show "null".
			if (address.getFeatureName() != null && !address.getFeatureName().equals(address.getThoroughfare())) {
				loc.streetNumber = address.getFeatureName();
			} else {
				loc.streetNumber = "";
			}

			// city:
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

}
