/*
 * Builds the XML bodies of outgoing requests. Each nested request class pairs public fields, which
 * become child elements of a <request> root, with getURL, which returns the name that request goes
 * to. toXML passes the object to one shared XStream conversion, and clone gives a field-by-field
 * copy, so a filled request can be reused as a template.
 */
package com.elledor.tb3.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public final class TaxiButtonRequest {

	static public abstract class RequestBase implements Cloneable {

		public abstract String getURL();
		public final String toXML ()
		{
			return TaxiButtonRequest.doConvertClassToXMLRequest (this);
		}

		@Override
		public RequestBase clone ()
		{
			// Object.clone copies every field shallowly; all subclasses here hold only Strings and
			// ints, so the copy shares nothing that can change.
			RequestBase res = null;
			try {
				res = (RequestBase) super.clone();
			} catch (CloneNotSupportedException e) {
				// impossible
			}
			return res;
		}
	}

	static public class Register extends RequestBase {

		/**
		 * Set from the class constant at construction, so every Register is serialized with it
		 * unless a caller overwrites the field.
		 */
		public int devicetype = DEVICE_TYP_ANDROID; //android -> 2
		public String salutation;
		public String lastname;
		public String firstname;
		public String email;
		public String phone;
		public String version;
		public String update;
		public String system;
		public String bundleid;
		public String pushtoken;
		public String deviceid;

		@Override
		public String getURL() {
			return "newuser";
		}
	}

	static public class TaxiEvaluate extends RequestBase {

		public String version;
		public String bundleid;
		public String username;
		public String password;
		public String longitude;
		public String latitude;
		public String city;
		public String street;
		public String zip;
		public String passengers;
		public String preferred;
		public String pickuptime;
		public String pushtoken;

		@Override
		public String getURL() {
			return "order";
		}
	}

	static public class GetTaxis extends RequestBase {

		public String version;
		public String bundleid;
		public String username;
		public String password;
		public String pushtoken;

		@Override
		public String getURL() {
			return "jobs";
		}
	}

	static public class CallTaxi extends RequestBase {

		public String userid;
		public String password;
		public String nickid;

		@Override
		public String getURL() {
			return "tb_calltaxi.xml";
		}
	}

	static public class Misuse extends RequestBase {

		/**
		 * The reason field takes one of these values and is serialized as a plain number.
		 */
		static final public int REASON_Absent = 1;
		static final public int REASON_NotLikeDesired = 4;
		static final public int REASON_Other = 10;
		public String userid;
		public String password;
		public String nickid;
		public String text;
		public int reason;

		@Override
		public String getURL() {
			return "tb_misuse.xml";
		}
	}

	static public class SetFavorite extends RequestBase {

		public String userid;
		public String password;
		public String nickid;

		@Override
		public String getURL() {
			return "tb_setfavorite.xml";
		}
	}

	private static final int DEVICE_TYP_ANDROID = 2;

	private static String doConvertClassToXMLRequest(Object obj) {
		// A new XStream is built on each call. Aliasing the runtime class to "request" makes the
		// root element <request> whatever the subclass is, and each field becomes a child named
		// after it, e.g. a Register gives <request><devicetype>2</devicetype>…</request>.
		XStream xstream = new XStream(new DomDriver());
		xstream.alias("request", obj.getClass());
		String rc = xstream.toXML(obj);
		Log.i("doConvert",obj.getClass().getSimpleName());
		return rc;
	}
}
