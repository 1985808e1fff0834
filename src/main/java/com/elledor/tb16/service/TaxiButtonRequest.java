/*
 * Builds the client's outgoing XML requests: each nested request class holds public fields that
 * become child elements, and names its endpoint through getURL. RequestBase.toXML hands the object
 * to one XStream serializer that renames the root element to request, so every request type
 * serializes to the same envelope.
 */
package com.elledor.tb16.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public final class TaxiButtonRequest {
	private static final int DEVICE_TYP_ANDROID = 2;

	public static abstract class RequestBase implements Cloneable {
        public abstract String getURL();

        /**
         * Final so every subclass serializes the same way: the root is always request and each
         * non-null field becomes a child element named after the field. For example, a GetTaxis
         * with only username set yields a request element with one username child.
         */
        public final String toXML() {
            return doConvertClassToXMLRequest(this);
        }

        @Override
        public RequestBase clone() {
        	// Shallow copy via Object.clone, so string fields are shared, which does no harm
        	// because strings are immutable. The exception cannot occur because RequestBase
        	// implements Cloneable.
        	RequestBase rv = null;
            try {
                rv = (RequestBase) super.clone();
            } catch (CloneNotSupportedException e) {
            }

            return rv;
        }
    }

	public static class Register extends RequestBase{
		public String system;
		public String version;
		public String deviceid;
		/**
		 * Defaults to the Android device type code, so callers need not set it.
		 */
		public int devicetype = DEVICE_TYP_ANDROID;
		public String phone;
		public String firstname;
		public String lastname;
		public String email;
		public String salutation;
		public String bundleid;
		public String update;
	    public String pushtoken;
	    
		@Override
	    public String getURL(){ return "newuser";} 
	}
	public static class GetTaxis extends RequestBase{
		public String bundleid;
	    public String username;
	    public String password;
	    public String version;
	    public String pushtoken;
	    
		@Override
	    public String getURL(){ return "jobs";} 
	}

	public static class TaxiEvaluate extends RequestBase{
	    public String username;
	    public String password;
	    public String version;
	    public String bundleid;

	    public String latitude;
	    public String longitude;
	    public String preferred;
	    public String pickuptime;
	    public String passengers;
	    public String pushtoken;
	    
	    public String street;
	    public String zip;
	    public String city;
	    
		@Override
	    public String getURL(){ return "order";} 
	}

	public static class SetFavorite extends RequestBase{
	    public String userid;
	    public String password;
	    public String nickid;
	    
		@Override
	    public String getURL(){ return "tb_setfavorite.xml";} 
	}
	
	public static class Misuse extends RequestBase{
	    /**
	     * Values for the reason field below.
	     */
	    public static final int REASON_Absent = 1;
	    public static final int REASON_NotLikeDesired = 4;
	    public static final int REASON_Other = 10; 
	    
	    public String userid;
	    public String password;
	    public String nickid;
	    public int reason;
	    public String text;
	    
		@Override
	    public String getURL(){ return "tb_misuse.xml";} 
	}
	
	public static class CallTaxi extends RequestBase{
	    public String userid;
	    public String password;
	    public String nickid;
	    
		@Override
	    public String getURL(){ return "tb_calltaxi.xml";} 
	}
	

	/**
	 * Creates a new XStream on every call, so no serializer state is shared between requests.
	 */
	private static String doConvertClassToXMLRequest(Object cls) {
	    XStream xstream = new XStream(new DomDriver());
	    xstream.alias("request", cls.getClass());
	    String strXML = xstream.toXML(cls);
	    Log.i("doConvert", cls.getClass().getSimpleName());
	    return strXML;
	}
}
