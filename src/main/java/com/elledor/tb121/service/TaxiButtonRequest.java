/*
 * Describes each outgoing request as a plain object whose public fields are serialized to XML, and
 * each subclass names its target endpoint or file through getURL. A caller fills the fields, reads
 * getURL for the address and calls toXML. toXML hands the object to one shared XStream conversion
 * that renames the root element to "request", so every request type uses the same root tag.
 */
package com.elledor.tb121.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public final class TaxiButtonRequest {
	
	public static abstract class RequestBase implements Cloneable {

		/**
		 * Object.clone copies each field, so the copy shares the same String references as the
		 * original. Because RequestBase implements Cloneable, the catch branch is not expected to
		 * run and copy is not expected to be null.
		 */
		public RequestBase clone() {
			RequestBase copy=null;
			try {
				copy = (RequestBase) super.clone();
			} catch (CloneNotSupportedException e) {
			}
			return copy;
		}
		
		public abstract String getURL();
		
		/**
		 * Final so that every subclass serializes the same way, with each of its public fields
		 * becoming a child element named after the field.
		 */
		public final String toXML() {
			return doConvertClassToXMLRequest(this);
		}
	}

	public static class Register extends RequestBase {
		@Override
		public String getURL() {
			return "newuser";
		}
		
		/**
		 * Preset to 2, the Android device type, so a Register request carries it even when the
		 * caller never sets it.
		 */
		public int devicetype=DEVICE_TYP_ANDROID;
		public String system; //Modell
		public String version;
		public String bundleid;
		public String deviceid;
		public String salutation;
		public String firstname;
		public String lastname;
		public String email;
		public String phone;
		public String update;
		public String pushtoken;
	}
	
	public static class TaxiEvaluate extends RequestBase {
		@Override
		public String getURL() {
			return "order";
		}
		
		public String version;
		public String bundleid;
		public String username;
		public String password;
		public String latitude;
		public String longitude;
		public String city;
		public String zip;
		public String street;
		public String pickuptime;	
		public String passengers;
		public String preferred;
		public String pushtoken;
	}
	
	public static class GetTaxis extends RequestBase {
		@Override
		public String getURL() {
			return "jobs";
		}
		
		public String version;
		public String bundleid;
		public String username;
		public String password;
		public String pushtoken;
	}
	
	public static class CallTaxi extends RequestBase {
		@Override
		public String getURL() {
			return "tb_calltaxi.xml";
		}
		
		public String userid;
		public String password;
		public String nickid;
	}
	
	public static class Misuse extends RequestBase {
		@Override
		public String getURL() {
			return "tb_misuse.xml";
		}
		
		public final static int REASON_Absent=1;
		public final static int REASON_NotLikeDesired=4;
		public final static int REASON_Other=10;
		
		public int reason;
		public String text;
		public String userid;
		public String password;
		public String nickid;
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
	
	private final static int DEVICE_TYP_ANDROID=2;

	/**
	 * A new XStream is built on each call, and the alias is set for the object's runtime class. A
	 * Register therefore becomes <request>…</request> with children such as
	 * <devicetype>2</devicetype>, not a root named after the class. Only the simple class name is
	 * logged, never the content.
	 */
	private static String  doConvertClassToXMLRequest(Object requestobject){
		XStream xstream = new XStream(new DomDriver());
		xstream.alias("request", requestobject.getClass());
		   
		String requeststring=xstream.toXML(requestobject);
		Log.i("doConvert", requestobject.getClass().getSimpleName());
		
		return requeststring;
	}
}
