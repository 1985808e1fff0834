/*
 * Builds the XML bodies of outgoing requests. Each nested subclass of RequestBase is a plain
 * holder of public fields that names its endpoint through getURL. toXML hands the object to
 * XStream, which writes each non-null field as a child element under a root element named
 * "request". clone gives a shallow copy, so a caller can change fields on the copy without
 * touching a prepared template.
 */
package com.elledor.tb24.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public final class TaxiButtonRequest {

	private static final int DEVICE_TYP_ANDROID = 2;
	
	/**
	 * Subclasses only add public fields and a getURL value. Serialization, copying and the root
	 * element name all come from this base class.
	 */
	public abstract static class RequestBase implements Cloneable {

		public abstract String getURL();
		
	    /**
	     * Final, so every subclass is written the same way. The element names come from the Java
	     * field names, so renaming a field changes what is sent.
	     */
	    public final String toXML() {
	    	return doConvertClassToXMLRequest(this);
	    }
	    
	    @Override
	    public RequestBase clone() {
            try {
                // Works because RequestBase implements Cloneable. The copy shares the same String
                // references, which is harmless because Strings are immutable.
                return (RequestBase)super.clone();
            }
            catch (CloneNotSupportedException e) {
                return null;
            }
	    }
	}
	
	public static class TaxiEvaluate extends RequestBase {
		@Override
		public String getURL() {
			return "order";
		}
		
		public String username, password, bundleid, pushtoken, version;
		public String street, city, zip, preferred, passengers, pickuptime, latitude, longitude;
	}
	
	public static class GetTaxis extends RequestBase {

		@Override
		public String getURL() {
			return "jobs";
		}
		
		public String bundleid, username, version, password, pushtoken;
	}
	
	
	public static class CallTaxi extends RequestBase {
		@Override
		public String getURL() {
			return "tb_calltaxi.xml";
		}
		
		public String nickid;
		public String userid;
		public String password;
	}
	
	public static class Misuse extends RequestBase {

		public final static int REASON_Absent=1;
		public final static int REASON_NotLikeDesired=4;
		public final static int REASON_Other=10;
		
		@Override
		public String getURL() {
			return "tb_misuse.xml";
		}
		
		public String userid;
        public String password;
        public String nickid;
        public String text;
        /**
         * Written as a number. The REASON_ constants above give the values defined here (1, 4 and
         * 10), but nothing checks that reason is one of them.
         */
        public int reason;
	}
	
	public static class SetFavorite extends RequestBase {

		@Override
		public String getURL() {
			return "tb_setfavorite.xml";
		}
		
		public String userid;
        public String password;
        public String nickid;
	}
	

	public static class Register extends RequestBase {
		@Override
		public String getURL() {
			return "newuser";
		}
		
		public String firstname, lastname, email, phone, salutation, system, update, bundleid, pushtoken, 
					  deviceid, version;
        /**
         * Each new Register carries devicetype 2 unless the caller overwrites it, so Android
         * requests get the right device type without extra code.
         */
        public int devicetype = DEVICE_TYP_ANDROID;
	}
	
    private static String doConvertClassToXMLRequest(Object obj) {
    	
    	// A new XStream is built on each call. The alias applies to the concrete subclass, so a
    	// CallTaxi or a Register is written as "<request>…</request>" rather than under its class
    	// name.
    	XStream xstream = new XStream(new DomDriver());
    	xstream.alias("request", obj.getClass());
    	String xml = xstream.toXML(obj);
    	// Only the class name and the length are logged, so field values such as passwords stay
    	// out of the log.
    	Log.i("doConvert",obj.getClass().getSimpleName() + " (" + xml.length() + " chars)");
    	return xml;
    }
}
