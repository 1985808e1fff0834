/*
 * Holds the app's saved state (user data, known taxis, favourite locations with their usage
 * counters, a polling token and a start flag) and reads or writes it as a whole through XStream
 * XML. The nested value classes each offer a shallow clone and their own XML round trip, so single
 * objects can be passed as strings between activities. Their readers are built by createReader,
 * which admits only the target class, String, Date, null and primitives. makeFavouriteLocation
 * turns a geocoder Address into a FavouriteLocation, or gives null when street or city is missing.
 */
package com.elledor.tb81;

import android.location.Address;
import android.util.Log;

import com.elledor.tb81.service.TaxiButtonResponse;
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
	 * Starts from NoTypePermission.NONE, which denies every type, and then opens only null,
	 * primitives and the three listed classes, so fromXML rejects XML that names any other class.
	 */
	private static XStream createReader(final Class<?> type)
	{
		final XStream xstream = new XStream(new DomDriver());
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { type, String.class, Date.class });
		return xstream;
	}
	
	/**
	 * Reads a complete Store in the format written by toXML; the cast fails with a
	 * ClassCastException if the XML's root is some other type.
	 */
	static Store parseXML(final InputStream is)
	{
		final XStream xstream = new XStream(new DomDriver());

		final Store store = (Store) xstream.fromXML(is);

		return store;
	}
	
	/**
	 * Serialises the whole object graph, including the nested lists and userData, to the given
	 * stream.
	 */
	void toXML(final OutputStream os)
	{
		final XStream xstream = new XStream(new DomDriver());
		
		xstream.toXML(this, os);
		
		// Den Inhalt nicht loggen, er enthaelt Zugangsdaten
		Log.v(TAG, "Store written");
	}
	
	/**
	 * Erzeugt ein FavouriteLocation Objekt 
	 * aus einem Google Address Objekt
	 * 
	 * @return Wenn keine ausreichenden Informationen vorliegen, kommt null zurück.
	 */
	public static FavouriteLocation makeFavouriteLocation(Address address)
	{
		// Coordinates are always copied, but a street (thoroughfare) and a city are both required.
		// Example: thoroughfare "Hauptstr", feature name "12", no locality, sub-admin area "Kreis
		// X" gives street "Hauptstr", number "12", city "Kreis X". name and accuracy keep their
		// defaults.
		FavouriteLocation loc = new FavouriteLocation();
        
        
        loc.latitude = address.getLatitude();
        loc.longitude = address.getLongitude();
        
        // Pflichtfelder
        if(address.getThoroughfare() != null)
        {
        	loc.street = address.getThoroughfare();
        	
        	// The feature name counts as the house number only when it differs from the street;
        	// "Hauptstr"/"Hauptstr" gives an empty number rather than null.
        	if(address.getFeatureName() != null && !address.getFeatureName().equals(address.getThoroughfare()) )
        		loc.streetNumber = address.getFeatureName();
        	else
        		loc.streetNumber = "";
        	
        	// Locality is preferred, and the sub-admin area is the only fallback; with neither,
        	// the partly filled object is dropped.
        	if(address.getLocality() != null)
        	{
        		loc.city = address.getLocality();
        	} else
        	{
        		if(address.getSubAdminArea() != null)
        			loc.city = address.getSubAdminArea();
        		else
        			loc = null;
        	}
        } else
        	loc = null;
        
        return loc;
	}
	
	/**
	 * Enthaelt eine gespeicherte Position
	 */
	public final static class FavouriteLocation implements Cloneable
	{
		/**
		 * Degrees, held as boxed Doubles; AbholortActivity unboxes them when multiplying by
		 * 1000000, so a null value there would throw.
		 */
		public Double longitude;
		public Double latitude;
		public String city;
		public String street;
		public String streetNumber;
		public String name;
		public int accuracy;
		
		/**
		 * Shallow copy, so the String fields are shared. Because the class implements Cloneable,
		 * super.clone cannot throw here, and the null fallback is not reached.
		 */
		@Override
		public FavouriteLocation clone()
		{
			FavouriteLocation clone = null;
			
			try
			{
				clone = (FavouriteLocation) super.clone();
			} catch (CloneNotSupportedException e)
			{
			}
			
			return clone;
		}
		
		/**
		 * Reverses toXML through the restricted reader; XML that names any type beyond this class,
		 * String or Date is rejected.
		 */
		public static FavouriteLocation parseXML(String xml)
		{
			final XStream xstream = createReader(FavouriteLocation.class);
			
			FavouriteLocation clone = (FavouriteLocation)xstream.fromXML(xml);
			
			return clone;
		}
		
		/**
		 * AbholortActivity puts this string in its result extra, and parseXML reads it back.
		 */
		public String  toXML()
		{
			final XStream xstream = new XStream(new DomDriver());
			
			String result = xstream.toXML(this);
			
			return result;
		}
	}
	
	public final static class PollingStatus implements Cloneable
	{
		public String token;
	}
	
	/**
	 * Passed between activities as an XML string; BeschwerenActivity rebuilds it from its "taxi"
	 * extra and sends nickId with a misuse report.
	 */
	public final static class Taxi implements Cloneable
	{
		public String icon;
		public String nickId;
		public String nickName;
		public Date lastTour;
		public String phone;
		
		@Override
		public Taxi clone()
		{
			Taxi clone = null;
			
			try
			{
				clone = (Taxi) super.clone();
			} catch (CloneNotSupportedException e)
			{
				
			}
			return clone;			
		}
		
		public static Taxi parseXML(String xml)
		{
			final XStream xstream = createReader(Taxi.class);
			
			Taxi clone = (Taxi)xstream.fromXML(xml);
			
			return clone;
		}
		
		public String toXML()
		{
			final XStream xstream = new XStream(new DomDriver());
			
			String result = xstream.toXML(this);
			
			return result;
		}
	}
	
	/**
	 * A usage counter tied to a favourite. FavoritenActivity matches identifier against street +
	 * streetNumber + city, and also pairs counters with favourites by list index.
	 */
	public final static class Haeufigkeit implements Cloneable
	{
		public int counter;
		public String identifier;
		
		
		@Override
		public Haeufigkeit clone()
		{
			Haeufigkeit clone = null;
			
			try
			{
				clone = (Haeufigkeit) super.clone();
			} catch (CloneNotSupportedException e)
			{
			}
			
			return clone;
		}
		
		public static Haeufigkeit parseXML(String xml)
		{
			final XStream xstream = createReader(Haeufigkeit.class);
			
			Haeufigkeit clone = (Haeufigkeit)xstream.fromXML(xml);
			
			return clone;
		}
		
		public String toXML()
		{
			final XStream xstream = new XStream(new DomDriver());
			
			String result = xstream.toXML(this);
			
			return result;
		}
	}
	
	/**
	 * The two push flags start as true on a newly constructed instance.
	 */
	public final static class UserData
	{
		public String userId;
		public String password;
		public String foreName;
		public String lastName;
		public String phone;
		public boolean push = true;
		public boolean pushNotification = true;
		public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
	}
	
	public UserData userData;
	public List<Taxi> taxis;
	/**
	 * FavoritenActivity treats favorits and favcounters as parallel lists: entry i of one is shown
	 * with, and deleted together with, entry i of the other.
	 */
	public List<FavouriteLocation> favorits;
	public List<Haeufigkeit> favcounters;
	public PollingStatus pollingStatus;
	public int FirstStartFlag;
}
