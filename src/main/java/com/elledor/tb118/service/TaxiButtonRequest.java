/*
 * Builds the XML bodies of outgoing requests. Each nested request class holds public fields that
 * toXML serializes with XStream, using "request" as the root element. getURL gives the path
 * segment the body belongs to. The base class also offers clone, which returns a shallow
 * field-by-field copy, so a filled request can be reused with a few fields changed.
 */
package com.elledor.tb118.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public final class TaxiButtonRequest {
	/**
	 * Copied into every Register by its constructor, so each registration reports the device type
	 * as 2.
	 */
	private static final int DEVICE_TYP_ANDROID = 2;

	public static abstract class RequestBase implements Cloneable {
		public final String toXML() {
			// Passing this means the converter sees the concrete subclass, so the alias and the
			// serialized fields come from it, not from RequestBase.
			return doConvertClassToXMLRequest(this);
		}

		@Override
		public RequestBase clone() {
			RequestBase clone = null;
			try {
				// RequestBase implements Cloneable, so super.clone succeeds and the empty catch is
				// not reached for these classes.
				clone = (RequestBase) super.clone();
			} catch (CloneNotSupportedException cnse) {
			}
			return clone;
		}

		public abstract String getURL();
	}

	static private String doConvertClassToXMLRequest(Object requestclass) {
		String output;
		// A new XStream is built on each call and the alias is registered for the runtime class.
		// Any request type therefore gets the root element <request>, with its instance fields as
		// child elements named after the fields.
		XStream xstream = new XStream(new DomDriver());
		xstream.alias("request", requestclass.getClass());
		output = xstream.toXML(requestclass);
		Log.i("doConvert", requestclass.getClass().getSimpleName());
		return output;
	}

	public static class SetFavorite extends RequestBase {
		public String userid;
		public String nickid;
		public String password;

		@Override
		public String getURL() {
			return "tb_setfavorite.xml";
		}
	}

	public static class Misuse extends RequestBase {
		public String userid;
		public String nickid;
		public String password;
		public int reason; // can be one of REASON_*;
		public String text;

		@Override
		public String getURL() {
			return "tb_misuse.xml";
		}
		/**
		 * XStream does not serialize static fields, so these constants never appear in the XML;
		 * only the int value stored in reason does.
		 */
		public static final int REASON_Absent = 1;
		public static final int REASON_NotLikeDesired = 4;
		public static final int REASON_Other = 10;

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
		public String username;
		public String password;

		public String bundleid;
		/** put version of the app here */
		public String version;
		public String pushtoken;

		@Override
		public String getURL() {
			return "jobs";
		}
		
	}

	public static class TaxiEvaluate extends RequestBase {
		public String version;
		public String bundleid;
		public String username;
		public String password;
		public String pickuptime;
		public String passengers;
		public String preferred;
		public String longitude;
		public String latitude;
		public String street;
		public String zip;
		public String city;
		public String pushtoken;

		@Override
		public String getURL() {
			return "order";
		}
	}

	public static class Register extends RequestBase {
		public String phone;
		public String firstname;
		public String lastname;
		public String salutation;
		public String email;
		/**
		 * identifier which type of device is used, 2 = Android
		 */
		public int devicetype;
		/** unique phone identifier */
		public String deviceid;
		public String update;

		public String bundleid;
		/**
		 * put version of the app here
		 */
		public String version;
		/**
		 * operating system of the device
		 */
		public String system;
		public String pushtoken;

		public Register() {
			// Set in the constructor rather than by callers, so a Register created with new always
			// carries devicetype 2 unless a caller overwrites it.
			this.devicetype = DEVICE_TYP_ANDROID; /* initialize device type */
		}

		@Override
		public String getURL() {
			return "newuser";
		}

	}

}
