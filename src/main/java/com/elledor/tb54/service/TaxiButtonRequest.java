package com.elledor.tb54.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * Request objects sent to the TaxiButton server, serialized to XML with
 * "request" as root element.
 */
public final class TaxiButtonRequest {
	
		private static final int DEVICE_TYP_ANDROID = 2;
	
		/**
		 * Builds a fresh XStream on every call. The root element is named "request" instead of the
		 * class name, and each public field becomes a child element with the field's name. The
		 * request's class name is also written to the info log.
		 */
		private static String doConvertClassToXMLRequest(Object requestobj){
		
		XStream xstream = new XStream(new DomDriver());
		xstream.alias("request",requestobj.getClass()); // use "request" as root element name	
		String xml = xstream.toXML(requestobj);
		Log.i("doConvert",requestobj.getClass().getSimpleName());
		return xml;
	}
		

	/**
	 * Base for all requests. A subclass declares its parameters as public fields, which toXML
	 * turns into elements, and names its endpoint in getURL.
	 */
	public static abstract class RequestBase implements Cloneable{

		/**
		 * @return the relative URL of the request, e.g. "newuser"
		 */
		public abstract String getURL();
		
		/**
		 * Final, so every request is serialized through the same "request" root alias.
		 */
		public final String toXML(){
			return doConvertClassToXMLRequest(this);
		}
		
		/**
		 * Object.clone gives a shallow copy. In the subclasses here every field is a String or an
		 * int, so the copy shares only immutable values.
		 */
		@Override
		public RequestBase clone(){
			RequestBase copy = null;
			try {
				copy = (RequestBase) super.clone();
			} catch (CloneNotSupportedException e) {
				// never happens
			}
			return copy;
		}
	}

	/**
	 * initial registration of a user at the server
	 */
	public static class Register extends RequestBase{
		public String bundleid;

		public int devicetype = DEVICE_TYP_ANDROID; // 2 for android 

		//devices push token
		public String pushtoken;

		//version string
		public String version;
		
		//unique id of the device
		public String deviceid;
		
		public String system;

		public String firstname;
		public String lastname;
		public String email;
		public String phone;
		public String salutation;
		public String update;
		
		@Override
		public String getURL() {
			return "newuser";
		}
	}
	
	public static class TaxiEvaluate extends RequestBase {
		//the user name used for login to the app
		public String username;
		//password generated from the server for authentication
		public String password;
		//version string
		public String version;
		//the devices push token
		public String pushtoken;
		public String bundleid;
		
		public String latitude;
		public String longitude;
		public String street;
		public String city;
		public String zip;
		
		public String passengers;
		public String preferred;
		public String pickuptime;
		
		@Override
		public String getURL() {
			return "order";
		}
	}
	
	public static class GetTaxis extends RequestBase {
		//the user name used for login to the app
		public String username;
		//password generated from the server for authentication
		public String password;
		//version string
		public String version;
		//the devices push token
		public String pushtoken;
		public String bundleid;
		
		@Override
		public String getURL() {
			return "jobs";
		}
	}
	
	
	public static class CallTaxi extends RequestBase {
		//the user name used for login to the app
		public String userid;
		//password generated from the server for authentication
		public String password;
		//id of the taxi
		public String nickid;
		
		@Override
		public String getURL() {
			return "tb_calltaxi.xml";
		}
	}
	
	public static class Misuse extends RequestBase {
		//the user name used for login to the app
		public String userid;
		//password generated from the server for authentication
		public String password;
		
		//int value for the misuse reason:
		//Reason 1 = Taxi nicht erschienen
		//Reason 4 = Taxi nicht gewünscht
		//Reason 10 = Sonstiges. In diesem Fall ist der Freitext-Block ([text]) erforderlich.
		public int reason;
		
		/**
		 * Free text. It is required when reason is REASON_Other.
		 */
		public String text;
		
		//id of the taxi
		public String nickid;
		
		/**
		 * Values for reason. They match the numbers listed in the note above the field.
		 */
		public static final int REASON_Absent = 1;
		public static final int REASON_NotLikeDesired = 4;
		public static final int REASON_Other = 10;
		
		@Override
		public String getURL() {
			return "tb_misuse.xml";
		}
	}
	
	public static class SetFavorite extends RequestBase {
		//the user name used for login to the app
		public String userid;
		//password generated from the server for authentication
		public String password;
		//id of the taxi
		public String nickid;
		
		@Override
		public String getURL() {
			return "tb_setfavorite.xml";
		}
	}
}
