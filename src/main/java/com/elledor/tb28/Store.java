/*
 * Holds the app's persisted state and moves it to and from XML with XStream. The state is user
 * data, a first-start flag, the taxi list, favourite locations with their Haeufigkeit counters and
 * a polling token. Reading goes through newReadingXStream, which denies every type outside a short
 * allowlist, while writing uses a plain XStream with no permissions set. Taxi, FavouriteLocation
 * and Haeufigkeit each offer their own XML round trip and a shallow clone. makeFavouriteLocation
 * turns a geocoder Address into a FavouriteLocation, or into null when the street or city is
 * missing.
 */
package com.elledor.tb28;

import android.location.Address;

import com.elledor.tb28.service.TaxiButtonResponse;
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

public class Store {
	
	private static final String TAG = "TAXI-Store";
	
	public UserData userData;	
	public int FirstStartFlag;
	public List<Taxi> taxis;		// Protokoll
	public List<FavouriteLocation> favorits;
	public List<Haeufigkeit> favcounters;
	public PollingStatus pollingStatus;
	
	/**
	 * Denies every type by default, then allows null, primitives, String, Date, ArrayList,
	 * LinkedList and anything under com.elledor.tb28. XML naming any other type makes fromXML throw
	 * instead of building it.
	 */
	private static XStream newReadingXStream() {
		XStream xstream = new XStream(new DomDriver());
		// NONE has to come first, because adding it clears any permissions registered before it.
		// The allow rules that follow then open the specific types.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { String.class, Date.class, ArrayList.class, LinkedList.class });
		// The double star matches this package and all its subpackages, so the nested Store types
		// and the service types such as TaxiButtonResponse's classes can be read.
		xstream.allowTypesByWildcard(new String[] { "com.elledor.tb28.**" });
		return xstream;
	}
	
	static Store parseXML(InputStream is) {
		XStream xstream = newReadingXStream();
		
		// fromXML throws on malformed XML or on a denied type. The cast throws if the root element
		// is some other allowed type.
		Store store = (Store) xstream.fromXML(is);		
		
		return store;
	}
	
	void toXML(OutputStream os) {
		// Writing has no type restrictions. The class names it emits are checked against the
		// allowlist only when the XML is read back.
		XStream xstream = new XStream(new DomDriver());
		xstream.toXML(this, os);
	}
	
	/**
	 * Returns null unless the address has a thoroughfare and either a locality or a sub-admin
	 * area. A feature name becomes the street number only when it differs from the thoroughfare.
	 * For example, thoroughfare Hauptstrasse with feature name Hauptstrasse gives an empty number,
	 * while feature name 12 gives 12.
	 */
	public static FavouriteLocation makeFavouriteLocation(Address address) {
		
		FavouriteLocation loc = new FavouriteLocation();
		loc.latitude = address.getLatitude();
		loc.longitude = address.getLongitude();	
		
		if (address.getThoroughfare() != null) {
			loc.street = address.getThoroughfare();
			if ((address.getFeatureName() != null) && !address.getFeatureName().equals(address.getThoroughfare()))
				loc.streetNumber = address.getFeatureName();
			else
				loc.streetNumber = "";
			
		} else 
			loc = null;	
		
		if (loc != null) {
			// Locality is preferred for the city, with the sub-admin area as the fallback.
			if (address.getLocality() != null) {
				loc.city = address.getLocality();
			} else if (address.getSubAdminArea() != null)
				loc.city = address.getSubAdminArea();
			else 
				loc = null;	
		}
		
		return loc;
	}	
	
	public final static class Taxi implements Cloneable {
		public String nickId;
		public String nickName;
		public String phone;
		public Date lastTour;
		public String icon;
		
		/**
		 * Shallow copy that shares the String and Date objects. Because the class implements
		 * Cloneable, super.clone does not throw, so null is not returned.
		 */
		public Taxi clone()  {
			Taxi taxi = null;
			try {
				taxi = (Taxi) super.clone();
			} catch (CloneNotSupportedException e) {}
			
			return taxi;		
		}
		/**
		 * Uses the same restricted reader as Store, so a Taxi string received in an Intent extra
		 * is checked against the allowlist.
		 */
		public static Taxi parseXML(String s) {
			XStream xstream = newReadingXStream();		
			return (Taxi) xstream.fromXML(s);				
		}
		
		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);						
		}
		
	};
	
	public final static class FavouriteLocation implements Cloneable {
		public String street;
		public String streetNumber;
		public String city;
		public Double longitude;
		public Double latitude;
		public int accuracy;
		public String name;

		/**
		 * Shallow copy; the Double and String fields are shared with the original.
		 */
		public FavouriteLocation clone()  {
			FavouriteLocation loc = null;
			try {
				loc = (FavouriteLocation) super.clone();
			} catch (CloneNotSupportedException e) {}
			
			return loc;		
		}	
		
		public static FavouriteLocation parseXML(String s) {
			XStream xstream = newReadingXStream();		
			return (FavouriteLocation) xstream.fromXML(s);				
		}
		
		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);						
		}
	}
	
		
	/**
	 * Has no clone or XML helpers of its own and is serialised only as part of Store.
	 */
	public final static class UserData {
		public String userId;			
		public String foreName;
		public String lastName;	
		public String password;
		public String phone;
		
		public boolean push = true;
		public boolean pushNotification = true;
		public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
	}
	
	
	public final static class PollingStatus implements Cloneable {
		
		public String token;
		
	}
	/**
	 * A usage counter keyed by identifier. FavoritenActivity matches it against street +
	 * streetNumber + city, and also reads the list by index alongside favorits.
	 */
	public final static class Haeufigkeit implements Cloneable {
		public String identifier;
		public int counter;		
	
	public Haeufigkeit clone()  {
		Haeufigkeit haeufigkeit = null;
		try {
			haeufigkeit = (Haeufigkeit) super.clone();
		} catch (CloneNotSupportedException e) {}
		
		return haeufigkeit;		
	}	
	
	public static Haeufigkeit parseXML(String s) {
		XStream xstream = newReadingXStream();		
		return (Haeufigkeit) xstream.fromXML(s);				
	}
	
	public String toXML() {
		XStream xstream = new XStream(new DomDriver());
		return xstream.toXML(this);						
	}
}
}
