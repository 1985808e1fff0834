package com.elledor.tb44.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public final class TaxiButtonRequest {
	/**
	 * Default for Register.devicetype; sent as is unless the caller overwrites the field.
	 */
	private static final int DEVICE_TYP_ANDROID = 2;

	/**
	 * simple classe for requests
	 */
	public static abstract class RequestBase implements Cloneable {

		/**
		 * Relative endpoint name for this request; subclasses return either an .xml file name or a
		 * bare path.
		 */
		public abstract String getURL();
		
		/**
		 * Serializes the runtime subclass under a request root, one child element per field named
		 * as the field, so renaming a public field changes what is sent.
		 */
		public final String toXML() {
			return doConvertClassToXMLRequest(this);
		}
		
		@Override
		public RequestBase clone() {
			RequestBase cloned = null;
			try {
				cloned = (RequestBase) super.clone();
				// basessituation no deep or shallow cloned attributes
			} catch (CloneNotSupportedException e) {
				// can be ignored, because inheritance from clonable,but whatever...
			}
			return cloned;
		}
	};

	/**
	 * A new XStream is built for each call, so the alias set for one request class never carries
	 * over to another.
	 */
	private final static String doConvertClassToXMLRequest(final Object object) {
		XStream xstream = new XStream(new DomDriver());
		xstream.alias("request", object.getClass());
		String retValue = xstream.toXML(object);
		Log.i("doConvert", object.getClass().getSimpleName());
		return retValue;
	}

	public static class SetFavorite extends RequestBase {

		/** Passwort */
		public String password;
		/** Nick-Id des Fahrers */
		public String nickid;
		/** ID des Benutzers */
		public String userid;

		@Override
		public String getURL() {
			return "tb_setfavorite.xml";
		}
	}

	public static class Misuse extends RequestBase {

		/**
		 * Sent unchanged as the int in reason, so these values must keep their numbers.
		 */
		public static final int REASON_Absent = 1;
		public static final int REASON_NotLikeDesired = 4;
		public static final int REASON_Other = 10;

		/** Passwort */
		public String password;
		/** Nick-Id des zu bemängelnden Fahrers */
		public String nickid;
		/** ID des Benutzers */
		public String userid;
		/** Grund der Bemängelung */
		public int reason;
		/** Grund der Bemängelung */
		public String text;
		@Override
		public String getURL() {
			return "tb_misuse.xml";
		}

	}

	public static class CallTaxi extends RequestBase {
		/** Passwort */
		public String password;
		/** Nick-Id des zu bestellenden Fahrers */
		public String nickid;
		/** ID des Benutzers */
		public String userid;
		
		@Override
		public String getURL() {
			return "tb_calltaxi.xml";
		}

	}

	public static class GetTaxis extends RequestBase {

		/** Nutzername */
		public String username;
		/** Passwort */
		public String password;
		/** Version der App */
		public String version;
		/** Zusatzinformation für Push-Protokoll */
		public String pushtoken;
		/** Zusatzinformation für Push-Protokoll */
		public String bundleid;

		@Override
		public String getURL() {
			return "jobs";
		}

	}

	public static class TaxiEvaluate extends RequestBase {

		/** Nutzername */
		public String username;
		/** Passwort */
		public String password;
		/** Ort */
		public String city;
		/** Postleitzahl */
		public String zip;
		/** Strasse */
		public String street;
		/** Breitengrad */
		public String latitude;
		/** Längengrad */
		public String longitude;
		/** Wunsch-Abholzeit */
		public String pickuptime;
		/** Anzahl der Passagiere */
		public String passengers;
		/** Version der App */
		public String version;
		/** Zusatzinformation für Push-Protokoll */
		public String pushtoken;
		/** Zusatzinformation für Push-Protokoll */
		public String bundleid;
		/** Vorzugstaxi */
		public String preferred;

		@Override
		public String getURL() {
			return "order";
		}

	}

	public static class Register extends RequestBase {

		public int devicetype = DEVICE_TYP_ANDROID;
		/** Anrede */
		public String salutation;
		/** Vorname */
		public String firstname;
		/** Nachname */
		public String lastname;
		/** Telefonnummer */
		public String phone;
		/** Email-Adresse */
		public String email;
		/** Unique Id vom Device */
		public String deviceid;
		/** Genutzte OS */
		public String system;
		/** Genutzte Version der App */
		public String version;
		/** Name des Updatest */
		public String update;
		/** Zusatzinformation für Push-Protokoll */
		public String pushtoken;
		/** Zusatzinformation für Push-Protokoll */
		public String bundleid;

		@Override
		public String getURL() {
			return "newuser";
		}
	}
}
