/*
 * Defines the request messages the client sends to the taxi server, each a class of public fields
 * extending RequestBase. Callers fill the fields, take getURL() as the endpoint name and call
 * toXML(), which hands the object to XStream so that each field becomes a child element under a
 * root element named request. Register is the only class that sets a field at construction, fixing
 * devicetype to the Android value.
 */
package com.elledor.tb22.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public final class TaxiButtonRequest {
	private static final int DEVICE_TYP_ANDROID=2; 
	
	/**
	 * Base class for all requests
	 */
	public static abstract class RequestBase implements Cloneable
	{
		/**
		 * Endpoint name for this request; each subclass returns a fixed string.
		 */
		public abstract String getURL();
		public final String toXML()
		{
			return doConvertClassToXMLRequest(this);
		}
		@Override
		public RequestBase clone() {
			// super.clone() copies every field by reference, so a clone shares any objects with
			// the original; the catch cannot fire because RequestBase implements Cloneable, which
			// is the only way o could stay null.
			RequestBase o = null;
			try {
				o = (RequestBase) super.clone();
			} catch (CloneNotSupportedException e) {
			}
			return o;
		}
	}

	
	/**
	 * Request represents the Registerprocess on the Taxi-Server.
	 */
	public static class Register extends RequestBase
	{
		public String firstname;
		public String lastname;
		public String email;
		public String phone;
		public String pushtoken;
		
		public String bundleid;
		public String version;
		public String deviceid;
		public String system;
		public int devicetype;
		public String update;
		public String salutation;

		public Register()
		{
			// Every Register starts as an Android device; callers can still overwrite the public
			// field.
			devicetype=DEVICE_TYP_ANDROID;
		}
		@Override
		public String getURL()
		{
			return "newuser";
		}
	}
	
	public static class TaxiEvaluate extends RequestBase
	{
		public String pushtoken;
		public String zip;
		public String city;
		public String street;
		public String latitude;
		public String longitude;
		public String pickuptime;
		public String bundleid;
		public String version;
		public String passengers;
		public String preferred;
		public String username;
		public String password;
		
		@Override
		public String getURL()
		{
			return "order";
		}
		
	}

	public static class GetTaxis extends RequestBase
	{
		public String getURL()
		{
			return "jobs";
		}
		public String username;
		public String password;
		public String bundleid;
		public String version;
		public String pushtoken;
	}
	
	public static class CallTaxi extends RequestBase
	{
		public String getURL()
		{
			return "tb_calltaxi.xml";
		}
		public String userid;
		public String nickid;
		public String password;
	}
	
	public static class Misuse extends RequestBase
	{
		public String getURL()
		{
			return "tb_misuse.xml";
		}

		public static final int REASON_Absent = 1;
		public static final int REASON_NotLikeDesired = 4;
		public static final int REASON_Other=10;

		public String userid;
		public String nickid;
		public String password;
		public int reason;
		public String text;
	}

	public static class SetFavorite extends RequestBase  {
		public String getURL()
		{
			return "tb_setfavorite.xml";
		}

		public String userid;
		public String nickid;
		public String password;
	}
	
	
	
	private static String doConvertClassToXMLRequest(Object myRequestClass)
	{
		 // A fresh XStream is built per call; aliasing the runtime class to request makes the root
		 // element request instead of the fully qualified class name, so a Register becomes
		 // <request><firstname>…</firstname>…</request>.
		 XStream xstream = new XStream(new DomDriver());
		 xstream.alias("request", myRequestClass.getClass());
		 String result=xstream.toXML(myRequestClass);
		 // Only the class name and the XML length are logged, not the XML itself.
		 Log.i("doConvert", myRequestClass.getClass().getSimpleName() + " (" + result.length() + " chars)");
		return result;
	}

	
}
