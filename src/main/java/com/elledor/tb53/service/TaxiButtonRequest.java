package com.elledor.tb53.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * Request types sent to the server. Each subclass's public fields become child elements named
 * after the field, and getURL gives only the endpoint name.
 */
public final class TaxiButtonRequest {

   
    public static abstract class RequestBase implements Cloneable
    {
        public abstract String getURL();
        
        /**
         * Final, so every request goes through the same converter. The root element is always
         * "request", whatever the subclass is.
         */
        public final String toXML()
        {
            return doConvertClassToXMLRequest(this);
        }
        
        @Override
        public RequestBase clone()
        {
            RequestBase clonedClass = null;

            // The copy is shallow, and its fields are Strings and ints. The catch never runs
            // because RequestBase implements Cloneable, so null is never returned.
            try { clonedClass = (RequestBase)super.clone(); }
            catch (CloneNotSupportedException ignore) {}
            return clonedClass;
        }
    }

    /**
     * Request parameters for "newuser"
     */
    public static class Register extends RequestBase {
    	/** "deviceid"
    	 * The uniq device ID of the android device
    	 */
    	public String deviceid;
    	
    	/**
    	 *  "devicetype"
    	 * Allways 2 
    	 */
    	public int devicetype = DEVICE_TYP_ANDROID;
    	
    	/**
    	 * "pushtoken"
    	 * Push token
    	 */
    	public String pushtoken;
    	
    	/**
    	 * "version"
    	 * The version of the App
    	 */
    	public String version;
    	
    	/**
    	 * "bundleid"
    	 * Unique ID of the App
    	 */
    	public String bundleid;
    	
    	/**
    	 * "salutation"
    	 * The salutation of the user
    	 */
    	public String salutation;
    	
    	/**
    	 * "firstname"
    	 * Users firstname
    	 */
    	public String firstname;
    	
    	/**
    	 * "lastname"
    	 * Users lastname
    	 */
    	public String lastname;
    	
    	/**
    	 * "email"
    	 * Users e-mail address
    	 */
    	public String email;
    	
    	/** "phone"
    	 * Users mobile phone number
    	 */
    	public String phone;
    	
    	/**
    	 *  "update"
    	 */
    	public String update;
    	
    	/** "system"
    	 * Android version
    	 */
    	public String system;
    	
    	/**
    	 * Only the endpoint name is returned, without a host.
    	 */
    	@Override
        public String getURL() {
            return "newuser";
        }
    }
    
	
    /**
     * Request parameters for "order"
     */
    public static class TaxiEvaluate extends RequestBase {
    	public String username;
    	public String password;
    	/** 
    	 * registration push token
    	 */
    	public String pushtoken;
    	public String version;
    	public String bundleid;
    	public String preferred;
    	public String latitude;
    	public String longitude;
    	/**
    	 * 		Target adress street
    	 */
    	public String street;
    	/**
    	 * 		Target adress zip
    	 */
    	public String zip;
    	/**
    	 * 		Target adress city
    	 */
    	public String city;
    	/**
    	 * number of passengers
    	 */
    	public String passengers;
    	public String pickuptime;
        @Override
        public String getURL() {
            return "order";
        }
    }
    
	/**
     * Request parameters for "jobs"
     */
    public static class GetTaxis extends RequestBase {
    	public String username;
    	public String password;
    	/** 
    	 * registration push token
    	 */
    	public String pushtoken;
    	public String version;
    	public String bundleid;
        @Override
        public String getURL() {
            return "jobs";
        }
    }
    
    /**
     * Request parameters for "tb_calltaxi.xml"
     */
    public static class CallTaxi extends RequestBase {
    	public String nickid;
    	public String password;
    	public String userid;
        @Override
        public String getURL() {
            return "tb_calltaxi.xml";
        }
    }
    
	/**
     * Request parameters for "tb_misuse.xml"
     */
    public static class Misuse extends RequestBase {
    	/**
    	 * The values are not consecutive, so send and compare only these constants.
    	 */
    	public static final int REASON_Absent  = 1;
    	public static final int REASON_NotLikeDesired  = 4;
    	public static final int REASON_Other  = 10;
    	
    	public String nickid;
    	public String password;
    	public String userid;
    	/**
    	 * Reason for the complaint, see the REASON_ constants
    	 */
    	public int reason;
    	/**
    	 * optional text
    	 */
    	public String text;
        @Override
        public String getURL() {
            return "tb_misuse.xml";
        }
    }
    
    /**
     * Request parameters for "tb_setfavorite.xml"
     */
    public static class SetFavorite extends RequestBase {
    	public String nickid;
    	public String password;
    	public String userid;
        @Override
        public String getURL() {
            return "tb_setfavorite.xml";
        }
    }
  

    /**
     * A new XStream is built on every call. Aliasing the runtime class to "request" keeps the
     * fully qualified class name out of the root element, e.g. Register gives
     * <request><deviceid>…</deviceid>…</request>.
     */
    private static String doConvertClassToXMLRequest(Object rc) {
        XStream xstream = new XStream(new DomDriver());
        xstream.alias("request", rc.getClass());
        String result = xstream.toXML(rc);
        Log.i("doConvert", rc.getClass().getSimpleName());
        return result;
    }
    
    /**
     * "devicetype"
     * Allways "2"
     */
    private static final int DEVICE_TYP_ANDROID = 2;
}
