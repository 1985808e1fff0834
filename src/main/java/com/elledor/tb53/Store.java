package com.elledor.tb53;

import android.location.Address;
import android.util.Log;

import com.elledor.tb53.service.TaxiButtonResponse;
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
 * Container class to store needed data for application or user.
 */
public class Store
{
  private final static String TAG = "TAXI-Store";
  
  public UserData userData;
  public List<FavouriteLocation> favorits;
  public List<Haeufigkeit>       favcounters;
  public List<Taxi>              taxis;
  
  public int FirstStartFlag;
  
  public PollingStatus           pollingStatus;
  
  /**
   * Builds an XStream reader that admits only null, primitives, String, Date and the given
   * classes. A document naming any other type fails to parse instead of creating an object of that
   * type.
   */
  private static XStream createReader(Class<?>... types) {
    XStream xstream = new XStream(new DomDriver());
    // NONE is added first because it drops any permissions already registered. After it, only the
    // rules added below admit types.
    xstream.addPermission(NoTypePermission.NONE);
    xstream.addPermission(NullPermission.NULL);
    xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
    xstream.allowTypes(new Class[] { String.class, Date.class });
    xstream.allowTypes(types);
    return xstream;
  }
  
  
  /**
   * Container to store user data.
   */
  public final static class UserData {
    public String foreName;
    public String lastName;
    public String phone;
    public String password;
    public String userId;
    
    /** Single flag to enable or disable all push-messages. */
    public boolean push = true;
    
    /** Flag to disable taxi result notification-bar messages. */ 
    public boolean pushNotification = true;
    
    /** Registration data of the push service. */
    public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
  }
  
  /**
   * Container to store data required to manipulate favourites.
   */
  public final static class FavouriteLocation implements Cloneable {
    public String name;
    public String city;
    public String street;
    public String streetNumber;
    public Double latitude;
    public Double longitude;
    public int accuracy;
    
    /**
     * Clones object and all its fields.
     * @return new clone-copy of object.
     */
    @Override
    public FavouriteLocation clone() {
      FavouriteLocation loc = null;
      
      // super.clone makes a shallow copy. The String and Double fields are immutable, so one copy
      // cannot change them for the other.
      try {
        loc = (FavouriteLocation)super.clone();
      } catch (CloneNotSupportedException e) {
        /* Cannot happen */
      }
      
      return loc;
    }
    
    // extras for data elements
    public static FavouriteLocation parseXML(String xml) {
      // Expects XML written by toXML of this class. Any type outside the allowed set makes fromXML
      // fail.
      XStream xstream = createReader(FavouriteLocation.class);
      FavouriteLocation item = (FavouriteLocation)xstream.fromXML(xml);
      return item;
    }

    /**
     * Writing needs no type permissions, so a plain XStream is used here.
     */
    public String toXML() {
      XStream xstream = new XStream(new DomDriver());
      String xml = xstream.toXML(this);
      return xml;
    }
  };
  
  /**
   * Container to store data required to manipulate Counters.
   */
  public final static class Haeufigkeit implements Cloneable {
    public int counter;
    public String identifier;
    
    /**
     * Clones object and all its fields.
     * @return new clone-copy of object.
     */
    @Override
    public Haeufigkeit clone() {
      Haeufigkeit haeufigkeit = null;
      
      try {
        haeufigkeit = (Haeufigkeit)super.clone();
      } catch (CloneNotSupportedException e) {
        /* Cannot happen */
      }
      
      return haeufigkeit;
    }
    
    public static Haeufigkeit parseXML(String xml) {
      XStream xstream = createReader(Haeufigkeit.class);
      Haeufigkeit item = (Haeufigkeit)xstream.fromXML(xml);
      return item;
    }
    public String toXML() {
      XStream xstream = new XStream(new DomDriver());
      String xml = xstream.toXML(this);
      return xml;
    }
    
  };
  
  
  /**
   * Container with last status of taxi-result.
   * */
  public static final class PollingStatus implements Cloneable {
    public String token;
  }
  
  /**
   * Container to store data from taxi call result.
   */
  public final static class Taxi implements Cloneable {
    public String nickId;
    public String nickName;
    public String phone;
    public String icon;
    public Date   lastTour;

    /**
     * Clones object and all its fields.
     * @return new clone-copy of object.
     */
    @Override
    public Taxi clone() {
      Taxi taxi = null;
      
      try {
        taxi = (Taxi)super.clone();
      } catch (CloneNotSupportedException e) {
        /* Cannot happen */
      }
      
      return taxi;
    }

    public static Taxi parseXML(String xml) {
      XStream xstream = createReader(Taxi.class);
      Taxi taxi = (Taxi) xstream.fromXML(xml);
      return taxi;
    }

    public String toXML() {
      XStream xstream = new XStream(new DomDriver());
      String xml = xstream.toXML(this);
      return xml;
    }
  }
  
  /**
   * Parses a java-object containing application data from file.
   * @param is Source-Stream to parse.
   * @return Parsed <code>Store</code> object.
   */
  static Store parseXML(InputStream is) {
    XStream xstream = createReader(Store.class, UserData.class, FavouriteLocation.class,
        Haeufigkeit.class, Taxi.class, PollingStatus.class,
        TaxiButtonResponse.AndroidPushRegistrationData.class);
    xstream.allowTypesByWildcard(new String[] { "com.elledor.tb53.**" });
    xstream.allowTypeHierarchy(List.class);
    Store store = (Store)xstream.fromXML(is);
    return store;
  }


  /**
   * Marshalls this object to file allocated to streams-object.
   * @param os <code>OutputStream</code> used to store file.
   */
  void toXML(OutputStream os) {
    XStream xstream = new XStream(new DomDriver());
    xstream.toXML(this, os);

    // the store contains user credentials, so its content is not logged
    Log.v(TAG, "Store written"); 
  }
  
  /**
   * Make <code>FavouriteLocation</code> object from <code>Address</code> object.
   * @param address <code>Address</code> parameter to convert.
   * @return <code>FavouriteLocation</code> containing data from <code>Address</code>.
   * If address does not contain enough data <code>null</code> will be returned.
   */
  public static FavouriteLocation makeFavouriteLocation(Address address) {
    // Latitude and longitude are always copied. The result is still null unless the address has a
    // thoroughfare and either a locality or a sub-admin area.
    FavouriteLocation loc = new FavouriteLocation();
    
    loc.latitude = address.getLatitude();
    loc.longitude = address.getLongitude();

    // we need 'street' and 'city'
    if (address.getThoroughfare() != null) { 
      loc.street = address.getThoroughfare();
      
      // The feature name counts as the house number only when it differs from the thoroughfare.
      // Otherwise the street name would appear twice.
      if (address.getFeatureName() != null && !address.getFeatureName().equals(address.getThoroughfare())) {
        loc.streetNumber = address.getFeatureName();
      } else {
        loc.streetNumber = "";
      }
      
      // Locality is preferred. The sub-admin area is the fallback when no town name is reported.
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
