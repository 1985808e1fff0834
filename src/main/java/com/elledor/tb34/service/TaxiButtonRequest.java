package com.elledor.tb34.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * Request Obejekte für den Taxibutton Request<br>
 * 
 * @see TaxiButtonRequest.CallTaxi
 * @see TaxiButtonRequest.GetTaxis
 * @see TaxiButtonRequest.Register
 * @see TaxiButtonRequest.TaxiEvaluate
 * @see TaxiButtonRequest.SetFavorite
 * @see TaxiButtonRequest.Misuse
 */
public final class TaxiButtonRequest {

	/**
	 * Sent as Register.devicetype, so every registration identifies the device as Android.
	 */
	private static final int DEVICE_TYP_ANDROID = 2;

	/**
	 * Subclasses are turned into XML by their public field names, so renaming a field changes the
	 * element the server receives. getURL gives the path or file name for the request.
	 */
	public static abstract class RequestBase implements Cloneable {
		/**
		 * @return die Url welche über die Requestklasse von TaxiButton gekappselt wird
		 */
		public abstract String getURL();

		/**
		 * flache Kopie über {@link Object#clone()}<br>
		 * evtl. überschreiben wenn referenztypen in der implementierenden klasse verwendet werden
		 * 
		 * @return null wenn Cloneable nicht implementiert
		 * @see Cloneable
		 */
		@Override
		public RequestBase clone() {
			// Stays null only if super.clone() throws, which cannot happen here because
			// RequestBase implements Cloneable.
			RequestBase rb = null;
			try {
				// Shallow copy is enough while subclasses hold only Strings and ints, because
				// those are immutable.
				rb = (RequestBase) super.clone();
			} catch (CloneNotSupportedException e) {
				// nimmer > passiert
			}
			return rb;
		}

		/**
		 * final, so every request type is serialized the same way, with <request> as root.
		 */
		public final String toXML() {
			return doConvertClassToXMLRequest(this);
		}
	}

	public static class GetTaxis extends RequestBase {
		public String username; // User id
		public String password; // Login password
		public String version;// app version
		public String bundleid;
		public String pushtoken;

		@Override
		public String getURL() {
			return "jobs";
		}
	}

	public static class Register extends RequestBase {
		/**
		 * Preset so callers never need to set the device type themselves.
		 */
		public int devicetype = DEVICE_TYP_ANDROID;
		public String salutation; // Salutation (MR/MRS)
		public String bundleid;
		public String firstname;// Firstname of the person to register
		public String lastname; // Lastname of the person to register
		public String deviceid; // mobile device id
		public String email;
		public String phone; // phone number of the person to register
		public String pushtoken;// optional Parameter
		public String version;
		public String system; // optional D:aktuelle Betriebssystemversion
		public String update;// Updateflag

		@Override
		public String getURL() {
			return "newuser";
		}
	}

	/**
	 * Bestellt ein taxi
	 */
	public static class TaxiEvaluate extends RequestBase {
		public String bundleid;
		public String pickuptime; // The pickup time (optional)
		public String username; // Username
		public String city; // City (optional)
		public String zip; // ZIP code (optional)
		public String password; // Login password
		public String longitude; // Longitude (optional)
		public String version;
		public String latitude; // Latitude (optional)
		public String pushtoken;
		public String passengers; // The number of persons (f.e. taxibus) (optional)
		public String street; // Street and number (optional)
		public String preferred; // The preferred taxi id (optional)

		@Override
		public String getURL() {
			return "order";
		}
	}

	public static class CallTaxi extends RequestBase {
		public String nickid; // The provider's nickid
		public String userid; // Username (login)
		public String password; // Login password

		@Override
		public String getURL() {
			return "tb_calltaxi.xml";
		}
	}

	public static class Misuse extends RequestBase {
		/**
		 * These values are placed unchanged in reason, so the numbers must not change.
		 */
		public final static int REASON_Absent = 1;// Taxi absent/did not arrive
		public final static int REASON_NotLikeDesired = 4;// Customer wanted someone else
		public final static int REASON_Other = 10;
		public String nickid; // The provider's nickid
		public String userid; // Username (login)
		public int reason; // The reason of misuse (1=Absent, 4=NotLikeDesired, 10=Other)
		public String password; // Login password
		public String text; // The text of the complaint (optional)

		@Override
		public String getURL() {
			return "tb_misuse.xml";
		}
	}

	public static class SetFavorite extends RequestBase {
		public String nickid; // The id of the preferred taxi(provider's nickid)
		public String userid; // Username (login)
		public String password; // Login password

		@Override
		public String getURL() {
			return "tb_setfavorite.xml";
		}
	}

	/**
	 * Konvertiert ein interne Datenklasse mittels {@link XStream} in die XML<br>
	 * Repräsentation
	 * 
	 * @param bean
	 *            Klasse welche konvertiert werden soll
	 * @return gesamter XML Request
	 * @see com.thoughtworks.xstream.XStream
	 */
	private static String doConvertClassToXMLRequest(Object bean) {
		// Without the alias, XStream would name the root element after the fully qualified class
		// name instead of <request>.
		XStream xstream = new XStream(new DomDriver());
		xstream.alias("request", bean.getClass());

		String xml = xstream.toXML(bean);
		Log.i("doConvert", bean.getClass().getSimpleName());

		return xml;
	}
}
