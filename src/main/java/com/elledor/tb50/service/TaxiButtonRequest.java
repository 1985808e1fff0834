/*
 * Builds the XML bodies of the app's server requests. Each nested RequestBase subclass holds
 * public fields for one request and names its endpoint through getURL. toXML turns the instance
 * into XML through one shared XStream helper. The root element is always aliased to "request" and
 * the field names become the child element names, so renaming or adding a field changes what the
 * server receives.
 */
package com.elledor.tb50.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public final class TaxiButtonRequest {
	
	/**
	 * Default for Register.devicetype, so every new registration names its device type without the
	 * caller setting it.
	 */
	private static final int DEVICE_TYP_ANDROID = 2;
	
	/**
	 * Serializes any request with XStream, renaming the root element to "request" so all
	 * subclasses share one root name. The request type is logged at info level before the result is returned.
	 */
	private static String doConvertClassToXMLRequest(final Object instance)
	{
		// A fresh XStream with a DomDriver is built on each call, so no serializer state carries
		// over between requests.
		final XStream xstream = new XStream(new DomDriver());
		xstream.alias("request", instance.getClass());
		final String xml = xstream.toXML(instance);
		Log.i("doConvert", instance.getClass().getSimpleName());
		return xml;
		
	}
	
	/**
	 * Base for all request bodies. getURL returns only a relative endpoint name, such as "order"
	 * or "tb_calltaxi.xml", never a full address.
	 */
	public static abstract class RequestBase implements Cloneable {
		
		public abstract String getURL();
		
		/**
		 * Final, so every subclass is serialized the same way, with the shared "request" root and
		 * its own public fields as children.
		 */
		public final String toXML() {
			return TaxiButtonRequest.doConvertClassToXMLRequest(this);
		}
		
		@Override
		public RequestBase clone() {
			try {
				// Object.clone makes a shallow field copy. The String fields are immutable and
				// devicetype and reason are primitives, so a field set on the copy never shows on
				// the original.
				final RequestBase copy = (RequestBase) super.clone();
				return copy;
			} catch (final CloneNotSupportedException e) {
			}
			return null;
		}
		
	}
	
	public static class Register extends RequestBase {
		public String firstname;
		public String lastname;
		public String salutation;
		public String phone;
		public String update;
		public String bundleid;
		public String version;
		public String system;
		public String email;
		public String deviceid;
		/**
		 * Set by the field initializer on each new Register, so the value is serialized unless a
		 * caller overwrites it.
		 */
		public int devicetype = DEVICE_TYP_ANDROID;
		public String pushtoken;
		
		@Override
		public String getURL() {
			return "newuser";
		}
	}
	
	public static class TaxiEvaluate extends RequestBase {
		public String street;
		public String city;
		public String zip;
		public String longitude;
		public String latitude;
		public String pickuptime;
		public String passengers;
		public String preferred;
		public String password;
		public String username;
		public String bundleid;
		public String version;
		public String pushtoken;
		
		@Override
		public String getURL() {
			return "order";
		}
	}
	
	public static class CallTaxi extends RequestBase {
		public String nickid;
		public String userid;
		public String password;
		
		@Override
		public String getURL() {
			return "tb_calltaxi.xml";
		}
	}
	
	public static class GetTaxis extends RequestBase {
		public String username;
		public String password;
		public String bundleid;
		public String version;
		public String pushtoken;
		@Override
		public String getURL() {
			return "jobs";
		}
	}
	
	public static class Misuse extends RequestBase {
		public String nickid;
		public String userid;
		public String password;
		/**
		 * Sent as a plain int. The REASON_ constants below are the values this class names.
		 */
		public int reason;
		public String text;
		
		@Override
		public String getURL() {
			return "tb_misuse.xml";
		}
		
		public static final int REASON_Absent = 1;
		public static final int REASON_NotLikeDesired = 4;
		public static final int REASON_Other = 10;
	}
	
	public static class SetFavorite extends RequestBase {
		public String nickid;
		public String userid;
		public String password;
		
		@Override
		public String getURL() {
			return "tb_setfavorite.xml";
		}
	}
	
}
