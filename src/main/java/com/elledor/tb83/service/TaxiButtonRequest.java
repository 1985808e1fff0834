/*
 * Defines the request messages sent to the server. Each nested subclass of RequestBase holds its
 * parameters as public fields and gives its URL relative to the server root through getURL. toXML
 * turns any of them into XML with XStream, under a root element named request. A caller fills the
 * fields, then takes getURL and toXML; clone gives a shallow copy of the field values for reuse.
 */
package com.elledor.tb83.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * TaxiButtonRequest.
 */
public final class TaxiButtonRequest {
	
	private  static final int DEVICE_TYP_ANDROID = 2;

	/**
	 * Abstract base class for request ("rq") 
	 */
	public static abstract class RequestBase implements Cloneable
	{

		/**
		 * Return the URL relative to the servers root
		 * 
		 * @return URL
		 */
		public abstract String getURL();

		/**
		 * Serializes the runtime subclass, not RequestBase, so the XML carries that subclass's own
		 * fields as child elements. For example, a GetTaxis becomes a request element with
		 * children such as username and password.
		 */
		public final String toXML() {
			return doConvertClassToXMLRequest(this);
		}

		@Override
		public RequestBase clone() {
			RequestBase ret = null;
			try {
				// Object.clone copies every field one to one, so the copy shares the same String
				// instances. The exception cannot occur because RequestBase implements Cloneable.
				ret = (RequestBase) super.clone();
			}
			catch (CloneNotSupportedException e) {

				// impossible to reach
			}
			return ret;
		}
	}

	public static class Register extends RequestBase
	{

		public int devicetype;
		public String deviceid;
		public String system;
		public String version;
		public String update;
		public String bundleid;
		public String pushtoken;

		public String salutation;
		public String firstname;
		public String lastname;
		public String email;
		public String phone;

		/**
		 * Every Register starts with devicetype set to DEVICE_TYP_ANDROID, so callers only fill in
		 * the device and user details.
		 */
		public Register()
		{
			devicetype = DEVICE_TYP_ANDROID;
		}

		@Override
		public String getURL()
		{
			return "newuser";
		}
	}

	public static class GetTaxis extends RequestBase
	{

		public String username;
		public String password;
		public String version;
		public String bundleid;
		public String pushtoken;

		@Override
		public String getURL()
		{
			return "jobs";
		}
	}

	public static class TaxiEvaluate extends RequestBase
	{

		public String username;
		public String password;
		
		public String pushtoken;
		public String version;
		public String bundleid;

		// additional input for request
		public String latitude, longitude;
		public String zip, city, street;
		public String preferred;
		public String passengers;
		public String pickuptime;

		@Override
		public String getURL()
		{
			return "order";
		}
	}

	public static class Misuse extends RequestBase
	{
		/**
		 * Values meant for the reason field below, which is a plain int and is not checked against
		 * these constants here.
		 */
		public final static int REASON_Absent = 1;
		public final static int REASON_NotLikeDesired = 4;
		public final static int REASON_Other = 10;
		
		public String userid;
		public String nickid;
		public String password;

		public int reason;
		public String text;

		@Override
		public String getURL()
		{
			return "tb_misuse.xml";
		}
	}

	public static class CallTaxi extends RequestBase
	{

		public String userid;
		public String nickid;
		public String password;

		@Override
		public String getURL()
		{
			return "tb_calltaxi.xml";
		}
	}

	public static class SetFavorite extends RequestBase
	{

		public String userid;
		public String password;
		public String nickid;

		@Override
		public String getURL()
		{
			return "tb_setfavorite.xml";
		}
	}
	

	/**
	 * Builds a new XStream on each call and aliases the concrete class to request. The root tag is
	 * therefore the same for every request type instead of XStream's default, the fully qualified
	 * class name.
	 */
	private static String doConvertClassToXMLRequest(Object request)
	{
		XStream stream = new XStream(new DomDriver());
		stream.alias("request", request.getClass());
		String xml = stream.toXML(request);
		Log.i("doConvert", request.getClass().getSimpleName());
		
		return xml;
	}
}
