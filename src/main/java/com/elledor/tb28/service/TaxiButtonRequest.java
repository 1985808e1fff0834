/*
 * Builds the XML request bodies the app sends to the TaxiButton service. Each concrete request
 * extends RequestBase, keeps its values in public fields, and names its endpoint through getURL.
 * toXML hands the object to doConvertClassToXMLRequest, where XStream writes every field as a
 * child element under a <request> root. Callers fill the fields, then use getURL and toXML
 * together to send one request.
 */
package com.elledor.tb28.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * data transfer objects for all TaxiButton requests
 * xml can be created using
 * RequestBase.toXML();
 * 
 * <XML CONSTANTS>
 * <request>			- startingtag
 * </request>		- endingtag
 */
public final class TaxiButtonRequest
{
	/**
	 * Default for Register.devicetype, so a new Register serializes as <devicetype>2</devicetype>
	 * unless the caller changes it.
	 */
	private final static int DEVICE_TYP_ANDROID = 2;


	public abstract static class RequestBase implements Cloneable
	{
		/**
		 * Final, so every subclass serializes the same way. The runtime class of this, not
		 * RequestBase, is the class that gets aliased to <request>.
		 */
		public final String toXML()
		{
			return doConvertClassToXMLRequest (this);
		}


		public abstract String getURL();

		/**
		 * Shallow copy: the clone shares field references with the original. Because RequestBase
		 * implements Cloneable, Object.clone succeeds for every subclass.
		 */
		@Override
		public RequestBase clone()
		{
			RequestBase objCopy = null;

			try
			{
				objCopy = (RequestBase) super.clone();
			} catch (final CloneNotSupportedException e)
			{
			}

			return (objCopy);
		}
	}

	
	public static class Register extends RequestBase
	{
		public String firstname;
		public String lastname;
		public String salutation;
		public String phone;
		public String email;
		
		public String version;
		public String system;
		public String update;
		public String pushtoken;
		public String bundleid;
		public String deviceid;
		
		/**2 - android */
		public int devicetype = DEVICE_TYP_ANDROID;


		@Override
		public String getURL()
		{
			return "newuser";
		}
	}
	
	public static class TaxiEvaluate extends RequestBase
	{
		public String username;
		
		public String pickuptime;
		public String version;
		public String street;
		public String city;
		public String zip;
		public String latitude;
		public String longitude;
		public String passengers;


		public String pushtoken;
		public String bundleid;


		public String password;
		public String preferred;
		@Override
		public String getURL()
		{
			return "order";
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
		public String nickid;
		public String password;
		@Override
		public String getURL()
		{
			return "tb_setfavorite.xml";
		}
	}

	public static class Misuse extends RequestBase
	{
		/**
		 * Values for reason. The XML carries the plain number, so REASON_NotLikeDesired is sent as
		 * <reason>4</reason>.
		 */
		public final static int REASON_NotLikeDesired = 4;
		public final static int REASON_Absent = 1;
		public final static int REASON_Other = 10;

		public String userid;
		public String nickid;
		public String password;
		/**see above*/
		public int reason;
		public String text;
		
		@Override
		public String getURL()
		{
			return "tb_misuse.xml";
		}
	}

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


	// /////////////////////////////////////////////////////////////////////////////////////////////////
	// very simple XML Conversion classes start here
	// /////////////////////////////////////////////////////////////////////////////////////////////////
	private static String doConvertClassToXMLRequest (final Object reqobject)
	{

		// A new XStream per call keeps the alias set for one request class out of the next
		// conversion.
		final XStream xstream = new XStream (new DomDriver());

		// Without this alias the root element would be derived from the class name. With it, every
		// request type shares the same <request> root.
		xstream.alias ("request", reqobject.getClass());

		final String strXML = xstream.toXML (reqobject);
	
		Log.i ("doConvert", reqobject.getClass().getSimpleName());

		return strXML;
	}

}
