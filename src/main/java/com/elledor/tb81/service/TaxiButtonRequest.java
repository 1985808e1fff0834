/*
 * Request bodies for the taxi service: each concrete subclass of RequestBase holds the values of
 * one request as public fields and names its endpoint through getURL. toXML passes the object to
 * doConvertClassToXMLRequest, which turns every field into a child element of a single root
 * element called request. The caller sends that XML to the endpoint returned by getURL, so the two
 * methods are used as a pair on the same instance.
 */
package com.elledor.tb81.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public final class TaxiButtonRequest {

	private static final int DEVICE_TYP_ANDROID = 2;

	public abstract static class RequestBase implements Cloneable {
		
		public abstract String getURL();	
		
		public final String toXML() {
			return doConvertClassToXMLRequest(this);
		}
		
		@Override
		public RequestBase clone() {
			RequestBase requestBase = null;

			try {
				// Object.clone makes a shallow copy: the copy refers to the same String values,
				// and fields can then be reassigned on it without touching the source.
				requestBase = (RequestBase) super.clone();
			} catch (CloneNotSupportedException e) {
			}

			return requestBase;
		}
	}

	public static class Register extends RequestBase {
		public String	firstname;
		public String	lastname;
		public String	phone;
		public String	email;
		public String	deviceid;
		/**
		 * Every Register starts with devicetype 2 (DEVICE_TYP_ANDROID), so callers only set the
		 * remaining fields.
		 */
		public int		devicetype	= DEVICE_TYP_ANDROID;
		public String	version;
		public String	system;
		public String	update;
		public String	pushtoken;
		public String	bundleid;
		public String	salutation;

		@Override
		public String getURL() {
			return "newuser";
		}
	}

	public static class TaxiEvaluate extends RequestBase {
		public String	username;
		public String	password;
		public String	version;
		public String	pushtoken;
		public String	bundleid;
		public String	longitude;
		public String	latitude;
		public String	street;
		public String	zip;
		public String	city;
		public String	passengers;
		public String	pickuptime;
		public String	preferred;

		@Override
		public String getURL() {
			return "order";
		}
	}

	public static class GetTaxis extends RequestBase {
		public String	username;
		public String	password;
		public String	version;
		public String	pushtoken;
		public String	bundleid;

		@Override
		public String getURL() {
			return "jobs";
		}
	}

	public static class CallTaxi extends RequestBase {
		public String	userid;
		public String	password;
		public String	nickid;

		@Override
		public String getURL() {
			return "tb_calltaxi.xml";
		}
	}

	public static class Misuse extends RequestBase {
		static final public int REASON_Absent = 1;
		static final public int REASON_NotLikeDesired = 4;
		static final public int REASON_Other = 10;

		public String	userid;
		public String	password;
		public String	nickid;
		public int		reason;
		public String	text;

		@Override
		public String getURL() {
			return "tb_misuse.xml";
		}
	}

	public static class SetFavorite extends RequestBase {
		public String	userid;
		public String	password;
		public String	nickid;

		@Override
		public String getURL() {
			return "tb_setfavorite.xml";
		}
	}

	private static String doConvertClassToXMLRequest(Object o) {
		// A new XStream is built on each call. Without the alias, the root element would carry a
		// name taken from the nested class, so every request type would get a different root. With
		// it, a Register with firstname "A" becomes <request><firstname>A</firstname>…</request>,
		// and an int field such as devicetype is written as its decimal text.
		XStream xstream = new XStream(new DomDriver());
		xstream.alias("request", o.getClass());
		String ret = xstream.toXML(o);
		Log.i("doConvert", o.getClass().getSimpleName());
		return ret;
	}

}
