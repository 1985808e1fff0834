/*
 * Holds the app's persisted data (user account details, known taxis, favourite locations,
 * per-location usage counters, a polling token and a first-start flag) and converts it to and from
 * XML with XStream. The whole Store is read from and written to a stream as one document through
 * the package-private parseXML and toXML. Each nested record class can also be turned into a
 * single XML string and parsed back, which is how values such as a chosen location or a taxi
 * travel between activities in intent extras. makeFavouriteLocation turns a geocoder Address into
 * a favourite, or into null when street or city is missing.
 */
package com.elledor.tb56;

import android.location.Address;
import android.util.Log;

import com.elledor.tb56.service.TaxiButtonResponse;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

/**
 * Universeller Datenspeicher
 */
public class Store {
	private static final String TAG = "TAXI-Store";
	
	/**
	 * Builds a reader that applies XStream's default security setup and then adds only the given
	 * class to the allowed types, so each nested parseXML accepts just its own type; the
	 * whole-store parseXML below uses a plain XStream instead.
	 */
	private static XStream createReader(Class<?> type) {
		XStream xstream = new XStream(new DomDriver());
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypes(new Class[] { type });
		return xstream;
	}
	
	/*
	 * INSTANCE VARIABLES AND METHODS
	 */
	
	/**
	 * Benutzerdaten
	 */
	public static final class UserData {
		public String foreName;      //Vorname
		public String lastName;      //Nachname
		public String phone; //Telefon
		public boolean push = true; //Push-Gerät und aktiviert
		public boolean pushNotification = true;
		public String userId;	//UserID (Registrierung)
		public String password;	//Passwort
		public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
	}
	/**
	 * May be null until the account data has been set.
	 */
	public UserData userData;
	
	/**
	 * Liste mit den bekannten Taxis des Benutzers
	 */
	public static final class Taxi implements Cloneable {
		public String nickId;
		public String nickName;
		public String icon;
		public String phone; //Telefon
		public Date lastTour; // wann war er zuletzt da
		
		public static Taxi parseXML(String xml) {
			XStream xstream = createReader(Taxi.class);
			Taxi data = (Taxi) xstream.fromXML(xml);
			return data;
		}
		
		/**
		 * Writing needs no type permissions, so a plain XStream is enough; the output can be read
		 * back by parseXML above.
		 */
		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
		
		/**
		 * Because the class implements Cloneable, Object.clone succeeds and returns a shallow
		 * copy, so the clone shares the same Date object in lastTour.
		 */
		public Taxi clone()
		{
			Taxi newT=null;
			try {
				newT=(Taxi) super.clone();
			} catch (CloneNotSupportedException e) {
			}
			return newT;
		}
	}
	/**
	 * May be null; readers such as FavoritenActivity check these lists before using them.
	 */
	public List<Taxi> taxis;
	
	/**
	 * Liste mit Favoriten
	 */
	public static final class FavouriteLocation implements Cloneable {
		public String name;         //Name für Favorit
		public String street;        //Straße
		public String streetNumber;  //Hausnummer
		public String city; 
		public int accuracy;
		public Double latitude;    //Breitengrad
		public Double longitude;   //Längengrad
		
		public static FavouriteLocation parseXML(String xml) {
			XStream xstream = createReader(FavouriteLocation.class);
			return (FavouriteLocation) xstream.fromXML(xml);
		}
		
		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
		
		public FavouriteLocation clone()
		{
			FavouriteLocation newF=null;
			try {
				newF=(FavouriteLocation) super.clone();
			} catch (CloneNotSupportedException e) {
			}
			return newF;
		}
	}
	
	public List<FavouriteLocation> favorits;
	
	public static final class Haeufigkeit implements Cloneable {
		
		public String identifier;
		public int counter;
		
		public static Haeufigkeit parseXML(String xml) {
			XStream xstream = createReader(Haeufigkeit.class);
			return (Haeufigkeit) xstream.fromXML(xml);
		}		
		public String toXML() {
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}		
		public Haeufigkeit clone()
		{
			Haeufigkeit newF=null;
			try {
				newF=(Haeufigkeit) super.clone();
			} catch (CloneNotSupportedException e) {
			}
			return newF;
		}
	}
	/**
	 * Usage counters for favourites; FavoritenActivity matches an entry to a favourite when
	 * identifier equals street + streetNumber + city of that favourite.
	 */
	public List<Haeufigkeit> favcounters;
	
	public static final class PollingStatus implements Cloneable {
		public String token;      //Poll-Request
	}
	public PollingStatus pollingStatus;
	
	/**
	 * Temporaere Flagvariablen
	 */
	public int FirstStartFlag;
	
	/**
	 * Reads one complete XML document from the stream and casts its root to Store; unlike the
	 * nested parsers, no allowed types are added here.
	 */
	static Store parseXML(InputStream in) {
		XStream xstream = new XStream(new DomDriver());
		Store s = (Store) xstream.fromXML(in);
		return s;
	}
	
	/**
	 * The caller owns the stream; it is neither flushed nor closed here. The verbose log only
	 * notes that the store was written, not its contents.
	 */
	void toXML(OutputStream out) {
		XStream xstream = new XStream(new DomDriver());
		xstream.toXML(this, out);
		Log.v(TAG,"Store written");
	}
	
	/**
	 * Example: thoroughfare "Hauptstraße", feature name "12", no locality, sub-admin area "Kreis
	 * A" gives street "Hauptstraße", streetNumber "12", city "Kreis A". A feature name equal to
	 * the thoroughfare yields an empty streetNumber. If there is no thoroughfare, or neither
	 * locality nor sub-admin area, the result is null and the coordinates already copied are
	 * discarded.
	 */
	public static FavouriteLocation makeFavouriteLocation(Address a) {
		FavouriteLocation fvl = new FavouriteLocation();
		fvl.latitude = a.getLatitude();
		fvl.longitude= a.getLongitude();
		if (a.getThoroughfare()!=null) {
			fvl.street=a.getThoroughfare();
			if (a.getFeatureName()!=null && !a.getFeatureName().equals(a.getThoroughfare()))
				fvl.streetNumber= a.getFeatureName();
			else
				fvl.streetNumber="";
			if (a.getLocality()!=null)
				fvl.city=a.getLocality();
			else
				if (a.getSubAdminArea() != null) {
					fvl.city= a.getSubAdminArea();
				} else				
					fvl = null;
		} else
			fvl = null;		
		return fvl;
	}
}
