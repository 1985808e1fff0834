/*
 * Holds the request types sent to the taxi service and turns each one into XML. Each nested class
 * is a set of public fields plus getURL, which returns that request's endpoint name.
 * RequestBase.toXML passes the instance to a shared XStream serializer. clone gives a
 * field-by-field copy of any request.
 */
package com.elledor.tb32.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public final class TaxiButtonRequest
{
	/**
	 * This is the default for Register.devicetype, so a Register left unchanged serializes that
	 * field as 2.
	 */
	private final static int DEVICE_TYP_ANDROID = 2;

	/**
	 * Serializes any request with XStream. The root element is always "request", whatever the
	 * subclass, and each public field becomes a child element named after the field. Only the
	 * request class name is logged at info level.
	 */
	private static String doConvertClassToXMLRequest(final Object objectAsRequest)
	{
		// A new XStream is built on every call, so the "request" alias set for one subclass never
		// carries over to the next.
		final XStream xstream = new XStream(new DomDriver());
		xstream.alias("request", objectAsRequest.getClass());
		final String TheXMLRequest = xstream.toXML(objectAsRequest);
		Log.i("doConvert", objectAsRequest.getClass().getSimpleName());
		return TheXMLRequest;
	}

	public abstract static class RequestBase implements Cloneable
	{
		/** returns url for specific request */
		public abstract String getURL();
		
		public final String toXML()
		{
			String data =doConvertClassToXMLRequest(this);
			return data;
		}
		
		@Override
		public RequestBase clone()
		{
			RequestBase o = null;
			try
			{
				// Object.clone copies field values only, so a copy shares its String references
				// with the original.
				o = (RequestBase)super.clone();
			}
			catch (CloneNotSupportedException e)
			{
				// cannot happen, RequestBase implements Cloneable
			}
			return o;
		}		
	}

	public static class Register extends RequestBase
	{
		public int devicetype=DEVICE_TYP_ANDROID;
		public String deviceid;
		
		/**
		 * toXML leaves out any of these fields that is still null, so the XML gets no element for
		 * it.
		 */
		public String salutation, firstname, lastname, phone, email,pushtoken;
		public String system,version,update, bundleid;
		
		@Override public String getURL() {return "newuser";}
	}

	public static class CallTaxi extends RequestBase
	{
		public String userid;
		public String nickid;
		public String password;
		@Override
		public String getURL() { return "tb_calltaxi.xml"; }
	}

	public static class Misuse extends RequestBase
	{
		/**
		 * Static fields are not serialized, so these constants never appear in the XML; only the
		 * instance field reason does.
		 */
		public final static int REASON_Absent = 1;
		public final static int REASON_NotLikeDesired = 4;
		public final static int REASON_Other = 10;
		
		
		public String userid;	
		public String nickid;
		public String password;
		public String text;
		public int reason;	// 1=Abwesend, 4=Gewünschter Fahrer war nicht da, 10=Sonstiges
		@Override
		public String getURL() { return "tb_misuse.xml"; }
	}

	public static class SetFavorite extends RequestBase
	{
		public String userid;	
		public String nickid;
		public String password;
		@Override
		public String getURL() { return "tb_setfavorite.xml"; }
	}

	public static class TaxiEvaluate extends RequestBase
	{
		public String username;
		public String password;
		public String pushtoken;
		public String version;
		
		public String bundleid;
		
		public String latitude;
		public String longitude;
		public String pickuptime;
		public String passengers;
		public String preferred;
		public String street,zip,city;
		
		@Override public String getURL()
		{
			return "order";
		}
	}
	
	public static class GetTaxis extends RequestBase
	{
		public String username;
		public String password;
		public String pushtoken;
		
		public String bundleid;
		
		public String version;
		@Override public String getURL()
		{
			return "jobs";
		}
	}	
	
}
