/*
 * Builds the request bodies the client sends to the server. Each nested request class holds public
 * fields for one service call and returns its target through getURL. toXML turns any of them into
 * an XML string whose root element is request. Serialization goes through the shared helper
 * doConvertClassToXMLRequest, which runs XStream on the object's runtime class, so a subclass's
 * fields become child elements without any per-class code. clone gives a field-by-field copy of
 * any request.
 */
package com.elledor.tb119.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

//********************************************************************************************************
// Basic Element for all Request Objects
//********************************************************************************************************

public final class TaxiButtonRequest
{
	/**
	 * Device type code written into every Register request by default; devicetype is a public
	 * field, so a caller can still assign another value.
	 */
	private static  final int DEVICE_TYP_ANDROID=2;

	/**
	 * Common base for all requests: subclasses only declare fields and getURL, while serialization
	 * and copying come from here.
	 */
	public static abstract class RequestBase implements Cloneable
	{
		@Override
		public RequestBase clone()
		{
			RequestBase ret=null;
			try
			{
				// Object.clone copies each field as it is; the request classes here hold only
				// Strings and ints, so the copy shares the same immutable strings and can be
				// changed without touching the original.
				ret=(RequestBase) super.clone();
			}
			catch (CloneNotSupportedException e)
			{
			}
			return ret;
		}

		public final String toXML()
		{
			// Declared final so every subclass serializes the same way; the XML reflects the
			// runtime subclass, not RequestBase.
			return doConvertClassToXMLRequest(this);
		}

		/**
		 * Each subclass returns a fixed target name for its call; the values differ in form, some
		 * ending in .xml and some bare, and are returned unchanged.
		 */
		public abstract String getURL();
	}
	
	//********************************************************************************************************
	// Helper-Function: Do Convet from the derivered Class-Object to XML-String
	//********************************************************************************************************

	private static String doConvertClassToXMLRequest(Object p_Object)
	{
		// A new XStream is built on each call, so the alias set below never carries over from one
		// request type to another.
		XStream xstream = new XStream(new DomDriver());
		// Aliasing the runtime class to request makes the root element <request> rather than the
		// fully qualified class name. For example, a CallTaxi with userid "42" and its other
		// fields null gives <request><userid>42</userid></request>, since XStream writes field
		// names as element names, omits null fields and skips static fields.
		xstream.alias("request", p_Object.getClass());
		String sReturn = xstream.toXML(p_Object);
		
		// Logs only the class name, not the XML it produced.
		Log.i("doConvert", p_Object.getClass().getSimpleName());
		return sReturn;
	}

	//********************************************************************************************************
	// "CallTaxi"-Für Aufruf tb_calltaxi
	//********************************************************************************************************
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

	//********************************************************************************************************
	// "Register"-Daten für den newuser Aufruf
	//********************************************************************************************************
	public static class Register extends RequestBase
	{
		public String system;
		public String salutation;
		public String firstname;
		public String lastname;
		public String phone;
		public String email;
		public String deviceid;
		/**
		 * Preset to DEVICE_TYP_ANDROID (2), so every Register writes a devicetype element even if
		 * the caller sets nothing else.
		 */
		public int devicetype=DEVICE_TYP_ANDROID; //Android
		public String version;
		public String pushtoken;
		public String bundleid;
		public String update;
			
		@Override
		public String getURL()
		{
			return "newuser";
		}
		
	}
	

	//********************************************************************************************************
	// "TaxiEvaluate"-Daten für den order Aufruf
	//********************************************************************************************************
	public static class TaxiEvaluate extends RequestBase
	{
		public String username;
		public String password;
		public String preferred;
		public String passengers;
		public String pickuptime;
		
		public String zip;
		public String city;
		public String street;
		
		public String longitude;
		public String latitude;
		public String version;
		public String pushtoken;
		public String bundleid;

		
		@Override
		public String getURL()
		{
			return "order";
		}		

		
	}
	

	//********************************************************************************************************
	// "GetTaxis"-Daten für den jobs Aufruf
	//********************************************************************************************************
	public static class GetTaxis extends RequestBase
	{
		public String username;
		public String password;
		public String version;
		public String pushtoken;
		public String bundleid;

		@Override
		public String getURL()
		{
			return "jobs";
		}		
	}
	
	//********************************************************************************************************
	// "Misuse"-Daten für den tb_misuse Aufruf
	//********************************************************************************************************

	public static class Misuse extends RequestBase
	{
		/**
		 * XStream does not write static constants, so only the instance field reason carries the
		 * chosen code into the XML.
		 */
		static public final int REASON_Absent=1;
		static public final int REASON_NotLikeDesired=4;
		static public final int REASON_Other=10;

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
	
	//********************************************************************************************************
	// "SetFavorite"-Daten für den tb_setfavorite Aufruf
	//********************************************************************************************************
	public static class SetFavorite extends RequestBase
	{
		public String userid;
		public String nickid;
		public String password;

		@Override
		public String getURL()
		{
			return "tb_setfavorite.xml";
		}	
	}
	
}
