/*
 * Holds the app's saved state (favourite locations, taxis, use counters, a polling token, a
 * first-start flag and user data) and turns it into XML and back with XStream. The whole Store is
 * read from one stream and written to one stream, while FavouriteLocation, Taxi and Haeufigkeit
 * each also round-trip alone as XML strings, which the activities pass as intent extras.
 * makeFavouriteLocation builds a location from an Android geocoder Address.
 */
package com.elledor.tb119;

import android.location.Address;

import com.elledor.tb119.service.TaxiButtonResponse;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class Store {
	
	private static final String TAG = "TAXI-Store";
	
	/**
	 * Reader for the per-type parseXML methods: after setupDefaultSecurity only the given class is
	 * allowed, so XML of another type is rejected by XStream rather than returned.
	 */
	private static XStream createReader(Class<?> type) {
		XStream x = new XStream(new DomDriver());
		XStream.setupDefaultSecurity(x);
		x.allowTypes(new Class[] { type });
		return x;
	}
	
	public static final class PollingStatus implements Cloneable{
		
		public String token;
	}
	
	public static final class UserData {
		public String foreName;
		public String lastName;
		public String userId;
		public String password;
		public String phone;
		public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
		public boolean push = true;
		public boolean pushNotification = true;
	}
	
	public static final class FavouriteLocation implements Cloneable {
		public Double latitude;
		public Double longitude;
		public String city;
		public String street;
		public String streetNumber;
		public int accuracy;
		public String name;

		/**
		 * Shallow copy through Object.clone, which works because the class implements Cloneable;
		 * its Double and String fields are immutable, so the copy can be changed on its own.
		 */
		@Override
		public FavouriteLocation clone() {
			FavouriteLocation copy = null;
			try {
				copy = (FavouriteLocation) super.clone();
			} catch (CloneNotSupportedException e) {
			}
			return copy;
		}
		
		public static FavouriteLocation parseXML (String xmlString)	{
			XStream x = createReader(FavouriteLocation.class);
			FavouriteLocation fl = (FavouriteLocation) x.fromXML(xmlString);
			return fl;
		}
		
		public String toXML () {
			XStream x = new XStream(new DomDriver());
			String xml = x.toXML(this);
			return xml;
		}
	}
	
	public static final class Taxi  implements Cloneable {
		public String nickId;
		public String nickName;
		public String phone;
		public String icon;
		public Date lastTour;
		
		/**
		 * Shallow copy: lastTour refers to the same Date object as the original's, so changing
		 * that Date through one instance shows in the other.
		 */
		@Override
		public Taxi clone() {
			Taxi copy = null;
			try {
				copy = (Taxi) super.clone();
			} catch (CloneNotSupportedException e) {
			}
			return copy;
		}
		
		public static Taxi parseXML (String xmlString)	{
			XStream x = createReader(Taxi.class);
			Taxi fl = (Taxi) x.fromXML(xmlString);
			return fl;
		}
		
		public String toXML () {
			XStream x = new XStream(new DomDriver());
			String xml = x.toXML(this);
			return xml;
		}
	}
	public static final class Haeufigkeit  implements Cloneable {
		public String identifier;
		public int counter;
		
		@Override
		public Haeufigkeit clone() {
			Haeufigkeit copy = null;
			try {
				copy = (Haeufigkeit) super.clone();
			} catch (CloneNotSupportedException e) {
			}
			return copy;
		}
		
		public static Haeufigkeit parseXML (String xmlString)	{
			XStream x = createReader(Haeufigkeit.class);
			Haeufigkeit fl = (Haeufigkeit) x.fromXML(xmlString);
			return fl;
		}
		
		public String toXML () {
			XStream x = new XStream(new DomDriver());
			String xml = x.toXML(this);
			return xml;
		}
	}
	
	
	/**
	 * Lists may be null after reading XML that lacks them; FavoritenActivity checks favorits and
	 * favcounters for null.
	 */
	public List<FavouriteLocation> favorits;
	public List<Taxi> taxis;
	public List<Haeufigkeit> favcounters;
	public PollingStatus pollingStatus;
	public int FirstStartFlag;
	public UserData userData;
	
	static Store parseXML (InputStream is) {
		XStream x = new XStream(new DomDriver());
		Store s = (Store) x.fromXML(is);
		return s;
	}
	
	void toXML (OutputStream os) {
		XStream x = new XStream(new DomDriver());
		x.toXML(this, os);
	}
	
	/**
	 * Returns null unless the address has a thoroughfare and a locality or, failing that, a
	 * sub-admin area for the city. featureName becomes the street number only when it differs from
	 * the thoroughfare, e.g. thoroughfare Main Street with featureName 12 gives number 12, but
	 * featureName Main Street gives an empty number.
	 */
	public static FavouriteLocation makeFavouriteLocation (Address address) {
		
		FavouriteLocation loc = new FavouriteLocation();
		
		loc .latitude = (Double) address.getLatitude();
		loc .longitude = (Double) address.getLongitude();
		
		if (address.getThoroughfare() != null) {
			loc .street = address.getThoroughfare();
			if (address.getFeatureName() != null &&  !address.getFeatureName().equals(address.getThoroughfare())) 
				loc .streetNumber = address.getFeatureName();
			else {
				loc .streetNumber = "";
			}
			if (address.getLocality() != null) {
				loc .city = address.getLocality();
			}
			else if (address.getSubAdminArea() != null) {
				loc .city = address.getSubAdminArea();
			} else {
				loc = null;
			}
		} else {
			loc = null;
		}
		return loc;
	}
}
