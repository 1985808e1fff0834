/*
 * Holds the app's saved data (favourite locations, a use counter per location, taxis, user data, a
 * polling token and a first-start flag) and converts it to and from XML with XStream. Each nested
 * record class can write itself as an XML string and read itself back, so screens can pass records
 * to each other as strings in intents. The whole store is read from an input stream and written to
 * an output stream in one piece. makeFavouriteLocation builds a favourite from a geocoder Address,
 * and returns null when the street or the city cannot be found.
 */
package com.elledor.tb44;

import android.location.Address;
import android.util.Log;

import com.elledor.tb44.service.TaxiButtonResponse;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class Store
{
  private static final String TAG="TAXI-Store";

  /**
   * Builds the reader that the record parseXML methods use. It first revokes every type, then
   * permits only null, primitives, String, Date and the given class, so a record's XML is accepted
   * only when it contains those types.
   */
  private static XStream newXStreamFor(final Class<?> type)
  {
    XStream xstream = new XStream(new DomDriver());
    xstream.addPermission(NoTypePermission.NONE);
    xstream.addPermission(NullPermission.NULL);
    xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
    xstream.allowTypes(new Class[] { String.class, Date.class, type });
    return xstream;
  }

  public static final class Taxi implements Cloneable
  {
    public String nickId;
    public String nickName;
    public String phone;
    public String icon;
    public Date lastTour;

    /**
     * Shallow copy made by Object.clone, so the copy and the original share the same Date object
     * in lastTour. The class implements Cloneable, so super.clone() returns normally.
     */
    @Override
    public Taxi clone()
    {
      Taxi ret = null;
      try
      {
        ret = (Taxi) super.clone();
      }
      catch(CloneNotSupportedException e)
      {
      }
      return ret;
    }

    /**
     * Reads the form written by toXML; both sides use XStream without aliases, so the element
     * names match.
     */
    public static Taxi parseXML(final String source)
    {
      XStream xstream = newXStreamFor(Taxi.class);
      final Taxi ret = (Taxi) xstream.fromXML(source);
      return ret;
    }

    public String toXML()
    {
      XStream xstream = new XStream(new DomDriver());
      String ret = xstream.toXML(this);
      return ret;
    }

  }

  public static final class Haeufigkeit implements Cloneable
  {
    /**
     * The favourites screen matches this against street + streetNumber + city of a location, for
     * example "Hauptstraße12Köln". counter is the number it shows for that location.
     */
    public String identifier;
    public int counter;

    @Override
    public Haeufigkeit clone()
    {
      Haeufigkeit ret = null;
      try
      {
        ret = (Haeufigkeit) super.clone();
      }
      catch(CloneNotSupportedException e)
      {
      }
      return ret;
    }

    public static Haeufigkeit parseXML(final String source)
    {
      XStream xstream = newXStreamFor(Haeufigkeit.class);
      final Haeufigkeit ret = (Haeufigkeit) xstream.fromXML(source);
      return ret;
    }

    public String toXML()
    {
      XStream xstream = new XStream(new DomDriver());
      String ret = xstream.toXML(this);
      return ret;
    }
  }

  public static final class PollingStatus implements Cloneable
  {
    public String token;
  }

  public static final class FavouriteLocation implements Cloneable
  {
    /**
     * Boxed degrees, so either value can be null on an instance that was never filled in;
     * makeFavouriteLocation and the map screen always set both.
     */
    public Double latitude;
    public Double longitude;
    public int accuracy;
    public String city;
    public String street;
    public String streetNumber;
    public String name;

    @Override
    public FavouriteLocation clone()
    {
      FavouriteLocation ret = null;
      try
      {
        ret = (FavouriteLocation) super.clone();
      }
      catch(CloneNotSupportedException e)
      {
      }
      return ret;
    }

    public static FavouriteLocation parseXML(String source)
    {
      XStream xstream = newXStreamFor(FavouriteLocation.class);
      final FavouriteLocation ret = (FavouriteLocation) xstream.fromXML(source);
      return ret;
    }

    public String toXML()
    {
      XStream xstream = new XStream(new DomDriver());
      String ret = xstream.toXML(this);
      return ret;
    }
  }

  public static final class UserData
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


  /**
   * Any of these lists or objects may be null when the store's XML had no entry for it; the
   * favourites screen checks favorits and favcounters for null before reading them.
   */
  public List<FavouriteLocation> favorits;

  public List<Haeufigkeit> favcounters;

  public List<Taxi> taxis;

  public UserData userData;

  public PollingStatus pollingStatus;

  public int FirstStartFlag;


  /**
   * Reads the whole store as written by toXML; both methods use a default XStream with no aliases.
   */
  static Store parseXML(InputStream is)
  {
    XStream xstream = new XStream(new DomDriver());
    Store store = (Store) xstream.fromXML(is);
    return store;
  }

  void toXML(OutputStream os)
  {
    XStream xstream = new XStream(new DomDriver());
    xstream.toXML(this, os);
    // Notes the save in the verbose log without its contents.
    Log.v(TAG, "Store written");
  }

  /**
   * For an Address with thoroughfare "Hauptstraße", feature name "12" and locality "Köln", this
   * returns street "Hauptstraße", streetNumber "12" and city "Köln". Latitude and longitude are
   * copied before the checks, but the result is null whenever a check fails.
   */
  public static FavouriteLocation makeFavouriteLocation(final Address addr)
  {
    FavouriteLocation loc = new FavouriteLocation();
    loc.latitude = addr.getLatitude();
    loc.longitude = addr.getLongitude();

    if(addr.getThoroughfare() != null)
    {
      loc.street = addr.getThoroughfare();
      // A geocoder may give the street name again as the feature name; in that case no house
      // number is stored, and it becomes "" rather than null.
      if(addr.getFeatureName() != null && !addr.getFeatureName().equals(addr.getThoroughfare()))
        loc.streetNumber = addr.getFeatureName();
      else
        loc.streetNumber = "";

      // When no locality is given, the sub-admin area stands in as the city; when neither is
      // given, the whole location is dropped.
      if(addr.getLocality() != null)
        loc.city = addr.getLocality();
      else if(addr.getSubAdminArea() != null)
        loc.city = addr.getSubAdminArea();
      else
        loc = null;
    }
    else
      loc = null;

    return loc;
  }
}
