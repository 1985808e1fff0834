/*
 * Builds XML request bodies: each nested subclass of RequestBase carries public fields, toXML
 * passes the object to doConvertClassToXMLRequest, which serializes it with XStream under the root
 * element request, and getURL returns a fixed string that identifies the kind of request. Because
 * XStream uses field names as element names, renaming or adding a public field changes the XML
 * that is produced.
 */
package com.elledor.tb30.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public final class TaxiButtonRequest {

	/**
	 * Static, so XStream does not write it itself; it only seeds the per-instance devicetype field
	 * of Register, which is serialized.
	 */
	private static final int DEVICE_TYP_ANDROID = 2;

	/**
	 * Subclasses hold only Strings and ints, so the shallow copy from Object.clone gives an
	 * independent request whose String references are shared but immutable.
	 */
	public static abstract class RequestBase implements Cloneable {

		public final String toXML() {
			return doConvertClassToXMLRequest(this);
		}

		@Override
		public RequestBase clone() {
			RequestBase cloned = null;
			try {
				// Cloneable is implemented on this class, so Object.clone does not throw here; if
				// it did, null would be returned.
				cloned = (RequestBase) super.clone();
			} catch (CloneNotSupportedException ex) {
				// can never happen.
			}
			return cloned;
		}

		public abstract String getURL();
	}

	// ========================================================================
	public static class Register extends RequestBase {
		/**
		 * Initialised from the constant, so every new Register sends the value 2 unless a caller
		 * overwrites it.
		 */
		public int devicetype = DEVICE_TYP_ANDROID;

		public String deviceid;
		public String version;
		public String salutation;
		public String firstname;
		public String lastname;
		public String phone;
		public String email;
		public String update;
		
		public String bundleid;
		public String system;
		public String pushtoken;

		@Override
		public String getURL() {
			return "newuser";
		}
	}

	// ========================================================================
	public static class TaxiEvaluate extends RequestBase {
		public String longitude;
		public String latitude;
		public String street;
		public String city;
		public String zip;
		public String passengers;
		public String preferred;
		public String pickuptime;

		public String username;
		public String password;
		public String bundleid;
		public String pushtoken;
		public String version;

		@Override
		public String getURL() {
			return "order";
		}
	}

	// =========================================================================
	public static class GetTaxis extends RequestBase {
		public String username;
		public String password;
		public String bundleid;
		public String pushtoken;
		public String version;

		@Override
		public String getURL() {
			return "jobs";
		}
	}

	// ========================================================================
	public static class CallTaxi extends RequestBase {
		public String userid;
		public String password;
		public String nickid;

		@Override
		public String getURL() {
			return "tb_calltaxi.xml";
		}
	}

	// ========================================================================
	public static class Misuse extends RequestBase {
		/**
		 * Reason codes meant for the reason field; only these three values are defined here.
		 */
		public static final int REASON_Absent = 1;
		public static final int REASON_NotLikeDesired = 4;
		public static final int REASON_Other = 10;

		public String userid;
		public String password;
		public String nickid;
		public int reason;
		public String text;

		@Override
		public String getURL() {
			return "tb_misuse.xml";
		}
	}

	// ========================================================================
	public static class SetFavorite extends RequestBase {
		public String userid;
		public String password;
		public String nickid;

		@Override
		public String getURL() {
			return "tb_setfavorite.xml";
		}
	}

	/**
	 * A new XStream is built on each call. The alias makes the root element request instead of the
	 * fully qualified class name, and the logged line names the concrete subclass that was
	 * converted.
	 */
	private static String doConvertClassToXMLRequest(Object request) {
		XStream xstream = new XStream(new DomDriver());
		xstream.alias("request", request.getClass());
		String myXML = xstream.toXML(request);
		Log.i("doConvert", request.getClass().getSimpleName());
		return myXML;
	}
}
