/*
 * Builds the XML bodies for the app's API calls. Each nested request class holds its parameters as
 * public fields and names its endpoint through getURL. RequestBase.toXML serializes the object
 * with XStream under a root element named request, and getURL supplies the endpoint name that goes
 * with that body.
 */
package com.elledor.tb116.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * Classes representing requests for API-Calls.
 */
public final class TaxiButtonRequest {

	/**
	 * Device type code that every Register request carries unless the caller overwrites
	 * devicetype.
	 */
	private static final int DEVICE_TYP_ANDROID = 2;

	public static class Misuse extends RequestBase {
		public static final int REASON_Absent = 1;
		public static final int REASON_NotLikeDesired = 4;
		public static final int REASON_Other = 10;

		public String nickid;
		public int reason;
		public String userid;
		public String password;
		public String text;

		@Override
		public String getURL() {
			return "tb_misuse.xml";
		}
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

	public static class CallTaxi extends RequestBase {
		public String userid;
		public String nickid;
		public String password;

		@Override
		public String getURL() {
			return "tb_calltaxi.xml";
		}
	}

	public static class GetTaxis extends RequestBase {
		public String bundleid;
		public String username;
		public String password;
		public String pushtoken;
		public String version;

		@Override
		public String getURL() {
			return "jobs";
		}
	}

	public static class TaxiEvaluate extends RequestBase {
	    public String bundleid;
        public String version;
	    public String username;
	    public String password;
	    public String pushtoken;
		public String city;
		public String street;
		public String zip;
		public String passengers;
		public String preferred;
		public String pickuptime;
		public String latitude;
		public String longitude;

		@Override
		public String getURL() {
			return "order";
		}

	}

	public static class Register extends RequestBase {

		// common fields
		public int devicetype = DEVICE_TYP_ANDROID;
		public String bundleid;

		// Registration...
		public String system;
		public String deviceid;
		public String phone;
		public String firstname;
		public String salutation;
		public String lastname;
		public String email;
		public String version;
		public String pushtoken;
		public String update;

		@Override
		public String getURL() {
			return "newuser";
		}
	}

	/** base object for all requests. */
	@SuppressWarnings("CloneableThrowsCloneNotSupportedException")
	public static abstract class RequestBase implements Cloneable {

		/**
		 * Returns the endpoint name for this request, for example "newuser" for Register or "jobs"
		 * for GetTaxis.
		 */
		abstract public String getURL();

		/**
		 * Final, so every subclass goes through the same serializer and gets the same root
		 * element.
		 */
		public final String toXML() {
			return doConvertClassToXMLRequest(this);
		}

		@Override
		public RequestBase clone() {
			RequestBase clone = null;
			try {
				// Object.clone makes a shallow field-by-field copy. Because the fields are Strings
				// and ints, reassigning a field on the copy leaves the original unchanged.
				clone = (RequestBase) super.clone();
			} catch (CloneNotSupportedException e) {
				// should never happen
				return clone;
			}
			return clone;
		}

	}

	private static String doConvertClassToXMLRequest(Object classinstance) {
		// A new XStream is built on every call, so no serializer state is shared between requests.
		XStream xstream = new XStream(new DomDriver());
		// The alias replaces the class name as the root tag. A SetFavorite with nickid "7" becomes
		// <request><nickid>7</nickid>…</request>, and fields that are null are left out.
		xstream.alias("request", classinstance.getClass());
		String result = xstream.toXML(classinstance);
		Log.i("doConvert", classinstance.getClass().getSimpleName());
		return result;
	}

}
