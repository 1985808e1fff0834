package com.elledor.tb44.service;

import android.util.Log;

import com.elledor.tb44.DataManager;
import com.elledor.tb44.TaxiApplication;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Response-Klasse
 */
public final class TaxiButtonResponse {

	private static final String TAG = "Taxi-eng";

	public enum ErrorCodes {
		// welche keine aenderung am body benoetigen
		NO_ERROR, // kein fehler
		GENERAL, // allgemeiner fehler
		NO_MORE_REGISTRATIONS_ALLOWED, // es sind keine weitern Benutzer erlaubt
		// welche Aenderungen am Body benoetigen
		MISSING_REQUEST_PARAM, // Parameter wird benoetigt aber fehlt
		INVALID_REQUEST_PARAM, // Parameter ist falschen wert
		COUNTRY_NOT_SUPPORTED, // Land wird nicht untersuetzt
		USER_LOCKED, // Benutzer darf die App nicht mehr nutzen
		LOGIN_FAILED, // username/password nicht korrekt
		MAX_CUSTOMER_ACCEPTANCE_REACHED, // es wurde das maximale kontigent zur
											// Rueckmeldung ueschritten
		CUSTOMER_ACCEPTANCE_PENDING, // es wartet noch auf des erst request(em)
										// auf rueckmeldung
		TO_MANY_UNANSWERED_REQUESTS, // zuviele gesendete anfragen haben keine
										// antwort bekommen
		NO_TAXIS_IN_RANGE, // es ist keine taxi in reichweite
		TIMEOUT_OR_ABORTED, // es trat ein timeout auf oder user hat abgebrochen
		NO_TAXI_REQUESTED, // es wurde kein Taxi bestellt
		TAXI_INFORMATION_FAILED, // Taxiinformationen konnten nicht abgerufen
									// werden
		PUSH_REGISTRATION_FAILED, // fehler in der push verbindung
		COMPLAINT_ALREADY_EXIST, // Bemaengelung bereits durchgefuehrt
		TD_PHONENUMBER_ALREADY_REGISTERED, // td phonenumber der Firma ist schon
											// in der Datenbank vorhanden
		// end of list
		LAST_AND_NOT_USED;

		/**
		 * Maps a server errorid to a constant by ordinal, so the declaration order is the wire
		 * code: 0 is NO_ERROR, 7 is LOGIN_FAILED, 17 is TD_PHONENUMBER_ALREADY_REGISTERED.
		 * Negative values and 18 or above give null, so new constants belong right before
		 * LAST_AND_NOT_USED.
		 */
		public static ErrorCodes fromInt(int value) {
			if (value < 0 || value >= LAST_AND_NOT_USED.ordinal())
				return null;
			return values()[value];
		}
	};

	public static class Error {
		/** Typ des Fehlers */
		public int errorid;
		/** Detailinformation zum Fehler */
		public String value;
		/** Fehlertext fuer Debug-Ausgabe */
		public String debugmessage;
	}

	public static class VersionCheck {
		/** Aktuelle Version */
		public String currentversion;
		/** Zeigt an ob das Update Pflicht ist */
		public boolean mandatory;
		/** URL zur Updatemoeglichkeit */
		public String url;
	}

	public static class Taxi {
		/** Status des Fahrers */
		public String status;
		/** ID zur Taxifindung */
		public String nickid;
		/** Tatsächlicher Name zur Fahrersuche */
		public String nickname;
		/** Telefon Nummer des Fahrers */
		public String phone;
		/** Entfernung vom Kunden */
		public int distance;
		/** Zeitpunkt der Annahme des Jobs */
		public Date accepted;
	}

	public static class AvailableTaxis {
		/** Zeit der gültigkeit dieser Daten */
		public int remainingtime;
		/** Liste der Taxiinformationen */
		public List<Taxi> taxis;
	}

	public static class PushMessage {
		/** Text von Server */
		public String message;
		/** localized key von Server */
		public String lockey;
		/** alle argumente von Server */
		public String locargs;
		/** Project ist die absender id */
		private String project;
		/** badge info ala IOS */
		private String badge;
		/** zeitpunkt wann die push notification erstellt wurde */
		private String generateddate;
		/** actions keys vom IOS */
		private String sound;
		private String actionlockey;
		/** die tatsächlichen information */
		private String payload;

		/**
		 * The raw input becomes message unchanged; every other field stays null.
		 */
		public static PushMessage parseXML(String input) {
			XStream xstream = new XStream(new DomDriver());
			xstream.alias("AndroidMessage", PushMessage.class);

			PushMessage target = new PushMessage();
			Log.d(TAG, "PushMessage: " + input);
			target.message = input;
			return target;
		}
	};

	public static class AndroidPushRegistrationData {
		/** ID des Jabber-Servers */
		public String xmppserver;
		/** Port des Jabber-Servers */
		public int xmpport;
		/** Service des Jabber-Servers */
		public String xmppservice;
		/** ID fuer den Jabber-Service */
		public String xmppid;
		/** Passwort fuer den Jabber-Service */
		public String xmpppass;
		/** ID des Devices */
		public String deviceid;
	}

	public static class Registration {
		/** Nutzername */
		public String username;
		/** Passwort */
		public String password;
		public AndroidPushRegistrationData androidPushRegistrationData;
	}

	public static class TaxiCall {
		/**
		 * RequestToken fuer SessionManagement
		 */
		public String requesttoken;
	}

	public static class Job {
		/** Status des Jobs */
		public String jobstatus;
		public String message;
		public ArrayList<Provider> providers;
	};

	public static class Polling {
		/** Status des Polling zeitbedingte aktualisierung */
		public String status;
		/** Liste der Jobs */
		public ArrayList<Job> jobs;

	}

	public static class Provider {
		public String icon;
		public String name;
		public String phone;
		public String latitude;
		public String longitude;
		public String pickuptime;
	};

	public Error error;
	public VersionCheck versioncheck;
	public Registration registration;
	public AvailableTaxis availableTaxis;
	public TaxiCall taxicall;
	/**
	 * Integer rather than int, so an absent yellow element stays null instead of 0.
	 */
	public Integer yellowCardCount;
	public Polling polling;

	private void parsePolling(Document doc) {

		NodeList rootList = doc.getElementsByTagName("response");
		if (rootList != null && rootList.getLength() > 0) {

			Node nNode = rootList.item(0);

			Element rootElement = (Element) nNode;

			polling = new Polling();

			polling.status = GetTextOfXMLElement(rootElement, "status");

		}
		// Collects job elements from anywhere in the document. The provider lookup below likewise
		// matches at any depth under each job.
		NodeList jobList = doc.getElementsByTagName("job");
		if (jobList != null && jobList.getLength() > 0) {
			polling.jobs = new ArrayList<Job>();
			for (int i = 0; i < jobList.getLength(); i++) {
				Job job = new Job();

				Node nNode = jobList.item(i);

				Element rootElement = (Element) nNode;

				job.jobstatus = GetTextOfXMLElement(rootElement, "status");
				job.message = GetTextOfXMLElement(rootElement, "message");
				NodeList providerList = rootElement
						.getElementsByTagName("provider");
				if (providerList != null && providerList.getLength() > 0) {
					job.providers = new ArrayList<Provider>();
					for (int j = 0; j < providerList.getLength(); j++) {
						Provider provider = new Provider();

						nNode = providerList.item(j);

						Element providerElement = (Element) nNode;
						provider.icon = GetTextOfXMLElement(providerElement,
								"icon");
						provider.name = GetTextOfXMLElement(providerElement,
								"name");
						provider.phone = GetTextOfXMLElement(providerElement,
								"phone");
						provider.latitude = GetTextOfXMLElement(providerElement,
								"latitude");
						provider.longitude = GetTextOfXMLElement(
								providerElement, "longitude");
						provider.pickuptime = GetTextOfXMLElement(
								providerElement, "pickuptime");

						job.providers.add(provider);
					}
				}
				polling.jobs.add(job);
			}
		}
	}

	/**
	 * Decodes with the platform default charset and rewrites line ends as '\n', adding one after
	 * the last line too; an empty stream gives an empty string. Closing the reader also closes the
	 * stream.
	 */
	public static String inputStreamToString(final InputStream is)
			throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));

		StringBuilder total = new StringBuilder();

		String line;
		while ((line = reader.readLine()) != null) {
			total.append(line).append('\n');
		}
		reader.close();

		final String result = total.toString();
		Log.d(TAG, "length: " + result.length());

		return result;
	}

	/**
	 * Searches all descendants, not just direct children, and takes the first match in document
	 * order. Returns null when no element of that name exists, "" when the element is empty.
	 */
	private String GetTextOfXMLElement(Element element, String elementname) {
		String result = null;
		NodeList myList = element.getElementsByTagName(elementname);
		if (myList.getLength() > 0) {
			Element myElement = (Element) myList.item(0);
			NodeList mytextlist = myElement.getChildNodes();
			Node firstNode = mytextlist.item(0);
			result = (firstNode != null && firstNode.getNodeValue() != null)
					? new String(firstNode.getNodeValue()) : "";
			Log.i("do convert", "Text from XML-Element:" + elementname);
		}
		return result;
	}

	private void parseTaxiCall(Document doc) {
		NodeList rootList = doc.getElementsByTagName("response");
		if (rootList != null && rootList.getLength() > 0) {

			Node nNode = rootList.item(0);

			Element rootElement = (Element) nNode;

			taxicall = new TaxiCall();

			taxicall.requesttoken = GetTextOfXMLElement(rootElement,
					DataManager.PARAM_REQUESTTOKEN);
			Log.d(TAG, "Taxicall,Requesttoken: " + taxicall.requesttoken);

		}
	}

	private void parseRegistration(Document doc) {

		NodeList rootList = doc.getElementsByTagName("response");
		if (rootList != null && rootList.getLength() > 0) {

			Node nNode = rootList.item(0);

			Element rootElement = (Element) nNode;

			registration = new Registration();

			registration.username = GetTextOfXMLElement(rootElement, "username");
			registration.password = GetTextOfXMLElement(rootElement, "password");

			// push-Registration
			registration.androidPushRegistrationData = new AndroidPushRegistrationData();
			registration.androidPushRegistrationData.xmppserver = GetTextOfXMLElement(
					rootElement, "xmppserver");
			// A missing or empty port becomes 0. A non-numeric value throws NumberFormatException,
			// which propagates out of mapXMLResponse.
			String portresult = GetTextOfXMLElement(rootElement, "xmpport");
			if (portresult != null && portresult.length() > 0)
				registration.androidPushRegistrationData.xmpport = Integer
						.parseInt(portresult);
			else
				registration.androidPushRegistrationData.xmpport = 0;
			registration.androidPushRegistrationData.xmppservice = GetTextOfXMLElement(
					rootElement, "xmppservice");
			registration.androidPushRegistrationData.xmppid = GetTextOfXMLElement(
					rootElement, "xmppid");
			registration.androidPushRegistrationData.xmpppass = GetTextOfXMLElement(
					rootElement, "xmpppass");
			registration.androidPushRegistrationData.deviceid = GetTextOfXMLElement(
					rootElement, "deviceid");
		}
	}

	/**
	 * Fills fields of this instance and returns it; no new object is created. Returns null only if
	 * reading the stream fails. Parse errors are only logged, and this is still returned with its
	 * fields left as they were.
	 */
	public TaxiButtonResponse mapXMLResponse(InputStream inp, final int requestType) {
		TaxiButtonResponse result = null;
		String tmp = null;
		try {
			// The whole body is read into a string first, before parsing.
			tmp = inputStreamToString(inp);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (tmp != null) {
			Log.d(TAG, "TaxiButtonResponse:mapXMLResponse");
			Log.d(TAG, "length: " + tmp.length());
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// server responses must not pull in external entities
			dbf.setExpandEntityReferences(false);
			try {
				// Where the parser supports it, any document with a DOCTYPE is rejected. The
				// feature must be set before newDocumentBuilder because it applies only to
				// builders created afterwards.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder db = null;

			try {
				db = dbf.newDocumentBuilder();
				try {
					final StringReader stringReader = new StringReader(tmp);
					final InputSource is = new InputSource(stringReader);
					final Document doc = db.parse(is);
					stringReader.close();
					// Merges adjacent text nodes. GetTextOfXMLElement reads only the first child
					// node, so without this a value split across nodes would come back cut short.
					doc.getDocumentElement().normalize();
					Log.i("parseXML",
							"Rootelement:" + doc.getDocumentElement().getNodeName());

					// requestType picks the section to read: ERequestTypeRegistration registration,
					// ERequestTypeTaxiCall taxi call, ERequestTypePollingTaxi polling. Any other value
					// parses the document but sets no field.
					if (requestType == TaxiApplication.ERequestTypeRegistration)
						parseRegistration(doc);
					else if (requestType == TaxiApplication.ERequestTypeTaxiCall)
						parseTaxiCall(doc);
					else if (requestType == TaxiApplication.ERequestTypePollingTaxi)
						parsePolling(doc);

				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();

				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			Log.d("parseXML", "parsing XMLData");

			result = this;
		}
		return result;
	}

	/**
	 * Separate XStream mapping that builds a new instance. All types are denied first, then nulls,
	 * primitives and the listed classes are allowed. A class named in the XML that is not listed
	 * makes fromXML throw.
	 */
	public static TaxiButtonResponse parseXML(final InputStream is) {

		XStream xstream = new XStream(new DomDriver());
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { TaxiButtonResponse.class, Error.class,
				VersionCheck.class, Registration.class,
				AndroidPushRegistrationData.class, AvailableTaxis.class,
				Taxi.class, TaxiCall.class, Polling.class, Job.class,
				Provider.class, String.class, Date.class, ArrayList.class,
				LinkedList.class });
		xstream.alias("response", TaxiButtonResponse.class);
		xstream.alias("versioncheck", VersionCheck.class);
		xstream.alias("gettaxi", AvailableTaxis.class);
		xstream.alias("taxi", Taxi.class);
		xstream.alias("androidPushRegistrationData",
				AndroidPushRegistrationData.class);
		// Maps the element names gettaxi and yellow onto these fields; other fields use their Java
		// names as element names.
		xstream.aliasField("gettaxi", TaxiButtonResponse.class, "availableTaxis");
		xstream.aliasField("yellow", TaxiButtonResponse.class, "yellowCardCount");
		TaxiButtonResponse result = (TaxiButtonResponse) xstream.fromXML(is);
		return result;
	}

	/**
	 * Builds a multi-line dump for logging. A null section prints a '==null' line in place of its
	 * fields, and an unknown errorid prints as 'null'.
	 */
	public String toDebugLogString() {

		final StringBuilder sb = new StringBuilder(512);

		sb.append("response.yellowCardCount=" + this.yellowCardCount + "\n");

		if (error == null) {
			sb.append("response.error==null\n");
		} else {
			final ErrorCodes errorCode = TaxiButtonResponse.ErrorCodes
					.fromInt(this.error.errorid);
			sb.append("error.id=" + this.error.errorid + " - '" + errorCode
					+ "'\n");
			sb.append("error.value='" + this.error.value + "'\n");
			sb.append("error.debug='" + this.error.debugmessage + "'\n");
		}

		if (versioncheck == null) {
			sb.append("response.versioncheck==null\n");
		} else {
			sb.append("versioncheck.currentversion='" + this.versioncheck.currentversion + "'\n");
			sb.append("versioncheck.mandatory='" + this.versioncheck.mandatory + "'\n");
			sb.append("versioncheck.url='" + this.versioncheck.url + "'\n");
		}

		if (registration == null) {
			sb.append("response.registration==null\n");
		} else {
			sb.append("registration.password='" + this.registration.password + "'\n");
			sb.append("registration.username='" + this.registration.username + "'\n");

			if (registration.androidPushRegistrationData == null) {
				sb.append("androidPushRegistrationData==null\n");
			} else {
				sb.append("androidPushRegistrationData.deviceid='"
						+ this.registration.androidPushRegistrationData.deviceid + "'\n");
				sb.append("androidPushRegistrationData.xmppid='"
						+ this.registration.androidPushRegistrationData.xmppid + "'\n");
				sb.append("androidPushRegistrationData.xmpport='"
						+ this.registration.androidPushRegistrationData.xmpport + "'\n");
				sb.append("androidPushRegistrationData.xmpppass='"
						+ this.registration.androidPushRegistrationData.xmpppass + "'\n");
				sb.append("androidPushRegistrationData.xmppserver='"
						+ this.registration.androidPushRegistrationData.xmppserver + "'\n");
				sb.append("androidPushRegistrationData.xmppservice='"
						+ this.registration.androidPushRegistrationData.xmppservice + "'\n");
			}
		}

		if (this.availableTaxis == null) {
			sb.append("response.availableTaxis==null\n");
		} else {
			sb.append("availableTaxis.remainingtime='" + this.availableTaxis.remainingtime + "'\n");
			if (this.availableTaxis.taxis == null) {
				sb.append("rsp.availableTaxis.taxis==null\n");
			} else {
				final int count = this.availableTaxis.taxis.size();
				if (count == 0) {
					sb.append("rsp.availableTaxis.taxis.size()=0\n");
				} else {
					for (int i = 0; i < count; i++) {
						sb.append("Taxi[" + i + "]:\n");
						final TaxiButtonResponse.Taxi t = this.availableTaxis.taxis.get(i);
						if (t == null) {
							sb.append("Taxi==null\n");
						} else {
							sb.append("taxi.nickId='" + t.nickid + "'\n");
							sb.append("taxi.nickName='" + t.nickname + "'\n");
							sb.append("taxi.phone='" + t.phone + "'\n");
							sb.append("taxi.distance='" + t.distance + "'\n");
							sb.append("taxi.accepted='" + t.accepted + "'\n");
						}
					}
				}
			}
		}

		return sb.toString();
	}
}
