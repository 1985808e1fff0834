package com.elledor.tb15.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * 
 * Enthï¿½lt die Strukturen der Objekte, die an die TaxiButton Web API geschickt werden.
 * 
 *
 */
public final class TaxiButtonRequest {

	private static final int DEVICE_TYP_ANDROID = 2;
	
	
	/*
	 * Base class for all requests
	 */
	public static abstract class RequestBase implements Cloneable {
		
		/**
		 * Endpoint name for this request type; each subclass returns a fixed value.
		 */
		public abstract String getURL();
		
		/**
		 * Final, so every request is serialized the same way.
		 */
		public final String toXML() {
			return doConvertClassToXMLRequest(this);
		}
		
		/**
		 * Shallow copy: the public String fields are shared with the original. RequestBase
		 * implements Cloneable, so the exception is never thrown and the result is never null.
		 */
		public RequestBase clone() {
			Object result = null;
			try {
				result = super.clone();
			} catch (CloneNotSupportedException e) {};
			
			return (RequestBase)result;
			
		}
		
	};

	
	/*
	 * Creates a new user
	 */
	public static class Register extends RequestBase {

		@Override
		public String getURL() {
			return "newuser";
		}

		/**
		 * Set to 2 at construction, so a Register carries it in its XML unless it is overwritten.
		 */
		public int devicetype = DEVICE_TYP_ANDROID;

		// Register param
		public String update;
		
		// User data
		public String firstname;
		public String lastname;
		public String salutation;
		public String email; 
		public String phone; 
		
		// System data
		public String system;
		public String deviceid;
		public String bundleid;
		public String pushtoken;
		public String version;

		
	};
	
	/*
	 * Requests a TaxiCall
	 */
	public static class TaxiEvaluate extends RequestBase{
		
		@Override
		public String getURL() {
			return "order";
		}
		
		// basic data
		public String bundleid;
		public String pushtoken;
		public String version;
		
		// User data
		public String username;
		public String password;

		// Params for the evaluation
		public String street;
		public String zip;
		public String city;
		public String latitude;
		public String longitude;
		public String pickuptime;
		public String preferred;
		public String passengers;

		
	};

	/*
	 * Requests the list of jobs
	 */
	public static class GetTaxis extends RequestBase{
		
		@Override
		public String getURL() {
			return "jobs";
		}

		
		public String bundleid;
		public String pushtoken;
		public String version;
		
		// User data
		public String username;
		public String password;

	};

	public static class CallTaxi extends RequestBase{
		
		@Override
		public String getURL() {
			return "tb_calltaxi.xml";
		}
		
		public String nickid;
		public String userid;
		public String password;
		

	};


	public static class SetFavorite extends RequestBase{
		
		
		@Override
		public String getURL() {
			return "tb_setfavorite.xml";
		}

		public String userid;
		
		public String nickid; // The id of the taxi
		public String password;

	};

	public static class Misuse extends RequestBase {

		@Override
		public String getURL() {
			return "tb_misuse.xml";
		}
		
		
		public int reason;
		
		/**
		 * The only reason codes defined here are 1, 4 and 10. The field is a plain int, so other
		 * values are not rejected.
		 */
		public static final int REASON_Absent = 1;
		public static final int REASON_NotLikeDesired = 4;
		public static final int REASON_Other = 10;
		
		public String text;
		
		public String userid;
		
		public String nickid; // The id of the taxi
		public String password;

	};


	/**
	 * Konvertiert die angegebene Request-Klasse in eine XML-Representation
	 * 
	 * @param requestobject
	 * @return String
	 */
	private static String doConvertClassToXMLRequest(Object requestobject) {

		String xmlrequest;
		
		
    	// XStream writes every field of the object as a child element. Methods such as getURL are
    	// not fields, so they do not appear.
    	XStream xstream = new XStream(new DomDriver());
		
		// Create XML Alias mapping to the name of the request class
		xstream.alias("request", requestobject.getClass() );
		
		// Convert Class to XML
		xmlrequest = xstream.toXML(requestobject);

 		Log.i("doConvert",requestobject.getClass().getSimpleName());
		
		
		return xmlrequest;
	}

}
