package com.elledor.tb34;

import android.location.Address;
import android.util.Log;

import com.elledor.tb34.service.TaxiButtonResponse;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

/**
 * Diese Klasse ist für das <b>Speichern und Laden</b> der Anwendungsdaten aus <b>einer XML-Datei</b> da.
 */
public class Store {
  private static final String TAG = "TAXI-Store";
  
  /**
   * Builds an XStream that starts from no allowed types and then allows null, primitives with
   * their boxed types, and exactly the given classes. Any other class named in the XML makes
   * fromXML throw instead of creating it.
   */
  private static XStream newXStream(Class<?>... types) {
    XStream xstream = new XStream(new DomDriver());
    xstream.addPermission(NoTypePermission.NONE);
    xstream.addPermission(NullPermission.NULL);
    xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
    // Every class that can appear in the XML must be listed here. For example, Taxi needs Date for
    // lastTour.
    xstream.allowTypes(types);
    return xstream;
  }
  
  /**
   * Hier werden die Daten des <b>aktuellen Anwenders</b> gespeichert
   */
  public static final class UserData {
    public String userId;
    public String password;
    public boolean push = true;
    public boolean pushNotification = true;
    public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
    public String phone;
    public String foreName;
    public String lastName;
  }
  
  /**
   * Die Klasse beschreibt den <b>aktuellen Status</b> des <i>Pollings</i>.
   */
  public static final class PollingStatus implements Cloneable {
    public String token;
  }
  
  /**
   * Ein gespeichertes Taxi.
   */
  public static final class Taxi implements Cloneable {
    public String nickId;
    
    public String nickName;
    
    public String icon;
    
    public String phone;
    
    public Date lastTour;
    
    /**
     * Shallow copy: the clone shares the same lastTour Date object with the original. The catch
     * cannot run, because the class implements Cloneable.
     */
    @Override
    public Taxi clone() {
      try {
        return (Taxi) super.clone();
      } catch (CloneNotSupportedException e) {
        return null;
      }
    }
    
    public static Taxi parseXML(String xml) {
      XStream xstream = newXStream(Taxi.class, String.class, Date.class);
      return (Taxi) xstream.fromXML(xml);
    }
    
    public String toXML() {
      XStream xstream = new XStream(new DomDriver());
      return xstream.toXML(this);
    }
    
  }
  
  /**
   * Diese Klasse ist für die Speicherung von <b>Favoriten</b> zuständig.
   */
  public static final class FavouriteLocation implements Cloneable {
    public String name;
    public Double latitude;
    public Double longitude;
    public int accuracy;
    public String city;
    public String street;
    public String streetNumber;
    
    @Override
    public FavouriteLocation clone() {
      try {
        return (FavouriteLocation) super.clone();
      } catch (CloneNotSupportedException e) {
        return null;
      }
    }
    
    /**
     * The Double and int fields are covered by the primitive permission, so only the class itself
     * and String are listed.
     */
    public static FavouriteLocation parseXML(String xml) {
      XStream xstream = newXStream(FavouriteLocation.class, String.class);
      return (FavouriteLocation) xstream.fromXML(xml);
    }
    
    public String toXML() {
      XStream xstream = new XStream(new DomDriver());
      return xstream.toXML(this);
    }
    
  }
  
  /**
   * Zählt, wie oft ein Favorit gerufen wurde.
   */
  public static final class Haeufigkeit implements Cloneable {
    public String identifier;
    public int counter;
    
    @Override
    public Haeufigkeit clone() {
      try {
        return (Haeufigkeit) super.clone();
      } catch (CloneNotSupportedException e) {
        return null;
      }
    }
    
    public static Haeufigkeit parseXML(String xml) {
      XStream xstream = newXStream(Haeufigkeit.class, String.class);
      return (Haeufigkeit) xstream.fromXML(xml);
    }
    
    public String toXML() {
      XStream xstream = new XStream(new DomDriver());
      return xstream.toXML(this);
    }
    
  }

  public int FirstStartFlag;

  /**
   * Aktueller Polling-Status
   */
  public PollingStatus pollingStatus;

  /**
   * Liste der gespeicherten Taxis
   */
  public List<Taxi> taxis;

  /**
   * Liste der <b>Favoriten</b>
   */
  public List<FavouriteLocation> favorits;
  
  /**
   * Zähler der <b>Favoriten</b>
   */
  public List<Haeufigkeit> favcounters;

  /**
   * Aktuelle Anwenderdaten
   */
  public UserData userData;
  
  /**
   * Lese die Daten aus <b>einer XML-Datei</b>
   * 
   * @param is Datenstrom der XML-Datei
   * @return Store 
   */
  static Store parseXML(InputStream is) {
    // Exceptions from XStream for unreadable XML are not caught here; they reach the caller.
    XStream xstream = new XStream(new DomDriver());
    Store store = (Store) xstream.fromXML(is);
    return store;
  }
  
  /**
   * Schreibe die Daten in <b>eine XML-Datei</b>
   * 
   * @param os Datenstrom der XMLdatei
   */
  void toXML(OutputStream os) {
    XStream xstream = new XStream(new DomDriver());
    xstream.toXML(this, os);
    // The object graph is serialized a second time, only to write its length to the verbose log.
    String xml = xstream.toXML(this);
    Log.v(TAG, "Store written, " + xml.length() + " characters");
  }
  
  /**
   * Erzeuge einen Favoriten aus einer Adresse.
   * 
   * @param address Die Adresse
   * @return fl Der Favorit, oder null, wenn Straße oder Stadt fehlen
   */
  public static FavouriteLocation makeFavouriteLocation(Address address) {
    // Returns null unless both a street and a city can be taken from the address. The city falls
    // back from the locality to the sub admin area.
    FavouriteLocation fl = new FavouriteLocation();
    fl.latitude = address.getLatitude();
    fl.longitude = address.getLongitude();
    if (address.getThoroughfare() != null) {
      fl.street = address.getThoroughfare();
      // A feature name that equals the street is not used as a house number. Feature "12" on
      // "Hauptstraße" gives number "12". Feature "Hauptstraße" gives "".
      if (address.getFeatureName() != null && !address.getFeatureName().equals(address.getThoroughfare())) {
        fl.streetNumber = address.getFeatureName();
      } else {
        fl.streetNumber = "";
      }
      if (address.getLocality() != null) {
        fl.city = address.getLocality();
      } else if (address.getSubAdminArea() != null) {
        fl.city = address.getSubAdminArea();
      } else {
        fl = null;
      }
    } else {
      fl = null;
    }
    return fl;
  }
  
}
