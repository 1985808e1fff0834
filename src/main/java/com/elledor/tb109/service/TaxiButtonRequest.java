package com.elledor.tb109.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * A namespace for request classes. Can be serialized to form TAXI button
 * XML requests. Very hard-bound to the XML schema!
 */
public final class TaxiButtonRequest {

	/**
	 * Sent as the devicetype element of every Register request unless a caller overwrites it.
	 */
	private static final int DEVICE_TYP_ANDROID = 2;

	/**
	 * The request to register a new user.
	 */
	public static class Register extends RequestBase {
		/**
		 * XStream writes each field as a child element with exactly the field's name, so renaming
		 * a field changes the XML sent.
		 */
		public String deviceid;
		public int devicetype = DEVICE_TYP_ANDROID;

		public String firstname;
		public String lastname;
		public String email;

		public String phone;
		public String salutation;

		public String update;

		public String bundleid;
		public String version;
		public String system;

		public String pushtoken;

		@Override
		public String getURL() {
			return "newuser";
		}
	}

	/**
	 * The request to order a taxi.
	 */
	public static class TaxiEvaluate extends RequestBase {
		public String longitude;
		public String latitude;
		public String password;
		public String pickuptime;  // - Zeitpunkt zu dem das Fahrzeug um abgeholt zu werden

		public String preferred;
		public String passengers;

		public String version;
		public String bundleid;

		public String pushtoken;
		public String zip;

		public String city;
		public String street;

		public String username;

		@Override
		public String getURL() {
			return "order";
		}

	}

	/**
	 * The request to get the current jobs.
	 */
	public static class GetTaxis extends RequestBase {
		public String username;
		public String password;

		public String version;
		public String bundleid;

		public String pushtoken;

		@Override
		public String getURL() {
			return "jobs";
		}
	}

	/**
	 * The request call a taxi.
	 */
	public static class CallTaxi extends RequestBase {
		public String userid;
		public String password;

		public String nickid;

		@Override
		public String getURL() {
			return "tb_calltaxi.xml";
		}
	}

	/**
	 * The request to report a misuse for a taxi.
	 */
	public static class Misuse extends RequestBase {
		public String userid;
		public String password;

		public String nickid;

		public static final int REASON_Absent = 1;
		public static final int REASON_NotLikeDesired = 4;
		public static final int REASON_Other = 10;

		/**
		 * Sent as a plain integer. Nothing here limits it to the REASON_ constants.
		 */
		public int reason;
		public String text;

		@Override
		public String getURL() {
			return "tb_misuse.xml";
		}
	}

	/**
	 * The request to set a taxi to favorite.
	 */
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
	 * A new XStream per call. The root element of every subclass is renamed to "request", while
	 * nested elements keep their field names.
	 */
	private static String doConvertClassToXMLRequest(Object request) {
		XStream xs = new XStream(new DomDriver());
		xs.alias("request", request.getClass());
		String result = xs.toXML(request);

		Log.i("doConvert", request.getClass().getSimpleName() + " (" + result.length() + " chars)");
		return result;
	}

	/**
	 * The base class for tb-requests http xml-clients,
	 */
	public static abstract class RequestBase implements Cloneable {

		/**
		 * @return convert the data in this request class to a XML request string
		 */
		public final String toXML() {
			// Passes the runtime subclass, so the "request" alias applies to that class and not to
			// RequestBase.
			return doConvertClassToXMLRequest(this);
		}

		/**
		 * @return the URL for this request
		 */
		public abstract String getURL();

		/**
		 * Shallow copy from Object.clone, so field values are shared with the original.
		 */
		@Override
		public RequestBase clone() {
			RequestBase copy = null;
			try {
				copy = (RequestBase)super.clone();
			}
			catch (CloneNotSupportedException e) {
				// can't happen, this class is Cloneable
			}
			return copy;
		}
	}
}
