/*
 * Holds the app's saved data (user account, polling token, favourite pickup locations,
 * per-location use counters and taxis) and converts it to and from XML with XStream. The whole
 * Store is read from and written to streams. Each single-item class turns itself into an XML
 * string and back, so activities can pass items as text in Intent extras. Parsing of single items
 * goes through createRestrictedParser, which accepts only the item's own class and the field types
 * listed for it. makeFavouriteLocation turns a geocoder Address into a FavouriteLocation, or null
 * when street or city is missing.
 */
package com.elledor.tb25;

import android.location.Address;
import android.util.Log;

import com.elledor.tb25.service.TaxiButtonResponse;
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
	
	public static final class PollingStatus implements Cloneable{
		public String token;
	}
	
	public static final class UserData{
		public String userId;
		public String password;
		public String lastName; //Nachname
		public String foreName; //Vorname
		public String phone; 	//Telefonnummer
		public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
		public boolean push = true;
		public boolean pushNotification = true;
	}
		
	/**
	 * A pickup place. Latitude and longitude are boxed Doubles, so they can be null; that is why
	 * parseXML must allow Double.
	 */
	public static final class FavouriteLocation implements Cloneable{
		public String city;			//City / ort
		public String street;		//Name der Straße
		public String streetNumber; //Hausnummer
		public Double longitude;
		public Double latitude;
		public int accuracy;
		public String name; 
		
		/**
		 * Object.clone makes a shallow field copy, and the fields are Strings, Doubles and an int.
		 * Since the class implements Cloneable, Object.clone does not throw here, so the catch is
		 * not reached and ret is the copy.
		 */
		public FavouriteLocation clone() {
			FavouriteLocation ret = null;
			try{
				ret = (FavouriteLocation) super.clone();
			}
			catch (CloneNotSupportedException e) {
				// TODO: handle exception
			}
			return ret;
		}
		public static FavouriteLocation parseXML(String xml){
			// Only FavouriteLocation, String, Double, null and primitives (such as the int
			// accuracy) may appear in the XML. Any other type makes XStream throw instead of
			// building the object.
			XStream parser = createRestrictedParser(FavouriteLocation.class, String.class, Double.class);
			FavouriteLocation ret = (FavouriteLocation) parser.fromXML(xml);
			return ret;
		}		
		/**
		 * Produces the XML that parseXML reads back, using XStream's default element names taken
		 * from the class.
		 */
		public String toXML(){
			XStream parser = new XStream(new DomDriver());
			String ret = parser.toXML(this);
			return ret;
		}
	}
	
	public static final class Taxi implements Cloneable {
		
		/*
		Nickname, und der Name, welchen wir bekamen.
		*/
		public String nickName;
		/*
		Nickname-Id (also die Nickname + ID)
		*/
		public String nickId;
		/*
		URL zum zugehörigen Taxiicon
		*/
		public String icon;
		/*
		letzte Tour
		*/
		public Date lastTour;
		public String phone;
		
		public Taxi clone() {
			Taxi ret = null;
			try{
				ret = (Taxi) super.clone();
			}
			catch (CloneNotSupportedException e) {
				// TODO: handle exception
			}
			return ret;
		}
		public static Taxi parseXML(String xml){
			// lastTour is a Date, so Date must be allowed next to String for a Taxi to parse.
			XStream parser = createRestrictedParser(Taxi.class, String.class, Date.class);
			Taxi ret = (Taxi) parser.fromXML(xml);
			return ret;
		}		
		public String toXML(){
			XStream parser = new XStream(new DomDriver());
			String ret = parser.toXML(this);
			return ret;
		}
	}
	
	/**
	 * Counts how often a location was used. For example, street "Hauptstraße", number "12" and
	 * city "Berlin" give the identifier "Hauptstraße12Berlin", with no separators.
	 */
	public static final class Haeufigkeit implements Cloneable{
		public String identifier;	//= loc.street+loc.streetNumber+loc.city
		public int counter;
				
		public Haeufigkeit clone() {
			Haeufigkeit ret = null;
			try{
				ret = (Haeufigkeit) super.clone();
			}
			catch (CloneNotSupportedException e) {
				// TODO: handle exception
			}
			return ret;
		}
		public static Haeufigkeit parseXML(String xml){
			// counter is a primitive int, already covered by the primitives permission, so String
			// is the only extra type needed.
			XStream parser = createRestrictedParser(Haeufigkeit.class, String.class);
			Haeufigkeit ret = (Haeufigkeit) parser.fromXML(xml);
			return ret;
		}		
		public String toXML(){
			XStream parser = new XStream(new DomDriver());
			String ret = parser.toXML(this);
			return ret;
		}
	}
	
	public int FirstStartFlag;
	
	public UserData userData;
	public PollingStatus pollingStatus;
	/**
	 * Either list can be null when nothing was stored; FavoritenActivity checks for that before
	 * reading.
	 */
	public List<FavouriteLocation> favorits;
	public List<Haeufigkeit> favcounters;
	public List<Taxi> taxis;
	
	//----------------------------------------------------------------------------------------------
	
	private static final String TAG = "TAXI-Store";
	
	/**
	 * NONE comes first so that only the grants added after it apply: null values, primitives and
	 * exactly the classes passed in.
	 */
	private static XStream createRestrictedParser(Class<?>... types) {
		XStream parser = new XStream(new DomDriver());
		parser.addPermission(NoTypePermission.NONE);
		parser.addPermission(NullPermission.NULL);
		parser.addPermission(PrimitiveTypePermission.PRIMITIVES);
		parser.allowTypes(types);
		return parser;
	}
	
	/**
	 * Reads a whole Store as written by toXML(OutputStream). If the root element is another type,
	 * the cast throws ClassCastException.
	 */
	static Store parseXML(InputStream is) {
		XStream parser = new XStream(new DomDriver());
		Store ret = (Store) parser.fromXML(is);
		return ret;
	}
	
	/**
	 * Serializes once to the stream and notes the write in the verbose log.
	 */
	void toXML(OutputStream os) {
		XStream parser = new XStream(new DomDriver());
		parser.toXML(this, os);
		Log.v(TAG, "Store written");
	}
	
	/**
	 * Latitude and longitude are filled in before the street and city checks, but they are lost
	 * whenever the method returns null.
	 */
	public static FavouriteLocation makeFavouriteLocation(Address a){
		/*
		 * City                 : ${Address.Locality}, oder falls nicht vorhanden ${Address.SubAdminArea}.
		 * Street name          : ${Address.thoroughfare}
		 * Street number        : ${Address.FeatureName}, falls verschieden vom Straßennamen, sonst leer
		 * 
		 * Orte ohne Straßennamen oder Ort -> null, also nicht als Favorit speichern.
		*/
		FavouriteLocation ret = new Store.FavouriteLocation();
		ret.latitude = a.getLatitude();
		ret.longitude = a.getLongitude();
		if (a.getThoroughfare() != null) {
			ret.street = a.getThoroughfare();
			// Example: thoroughfare "Hauptstraße" with feature name "12" gives streetNumber "12".
			// A feature name equal to "Hauptstraße" (or null) gives "".
			if ((a.getFeatureName() != null) && !(a.getFeatureName().equals(a.getThoroughfare()))) 
				ret.streetNumber = a.getFeatureName();
			else 
				ret.streetNumber = "";
			if (a.getLocality() != null) 
				ret.city = a.getLocality();
			else if (a.getSubAdminArea() != null)
				ret.city = a.getSubAdminArea();
			else
				ret = null;
		}
		else
			ret = null;
		return ret;
	}
	
}
