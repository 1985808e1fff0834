/*
 * Turns server XML replies into a TaxiButtonResponse in one of two ways. mapXMLResponse reads the
 * stream into a string and parses it with a DOM parser. By the request type it then fills at most
 * one of registration, taxicall or polling on this same instance, looking elements up by tag name.
 * parseXML instead lets XStream bind a whole "response" document to a new instance, limited to an
 * allow-list of this file's types and a few standard ones. toDebugLogString renders the error,
 * versioncheck, registration and available-taxi fields for logging, with passwords masked.
 */
package com.elledor.tb50.service;

import android.util.Log;

import com.elledor.tb50.DataManager;
import com.elledor.tb50.TaxiApplication;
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

public final class TaxiButtonResponse {
	
	/**
	 * Log tag shared by the outer class and PushMessage.
	 */
	private static final String TAG = "Taxi-eng";
	
	/**
	 * parseXML fills these fields by element name, through the aliases it sets up. mapXMLResponse
	 * only sets registration, taxicall and polling.
	 */
	public Error error;
	public VersionCheck versioncheck;
	/**
	 * Integer rather than int, so a reply without a "yellow" element leaves null instead of 0.
	 */
	public Integer yellowCardCount;
	public Registration registration;
	public AvailableTaxis availableTaxis;
	public TaxiCall taxicall;
	public Polling polling;
	
	/**
	 * Reads status from the first "response" element. Then, for every "job" element anywhere in
	 * the document, it builds a Job with its status, message and providers. The status lookup
	 * searches all descendants, so polling.status is the first "status" element in document order
	 * under response, at whatever depth it sits.
	 */
	private void parsePolling(final Document doc) {
		
		final NodeList nList = doc.getElementsByTagName("response");
		
		if (nList != null && nList.getLength() > 0) {
			final Node nNode = nList.item(0);
			
			final Element myrootElement = (Element) nNode;
			polling = new Polling();
			polling.status = GetTextOfXMLElement(myrootElement, "status");
			
		}
		
		final NodeList jobList = doc.getElementsByTagName("job");
		
		if (jobList != null && jobList.getLength() > 0) {
			// jobs stays null, not empty, when the reply has no job element, so callers must check
			// for null.
			polling.jobs = new ArrayList<Job>();
			
			for (int i = 0; i < jobList.getLength(); ++i) {
				
				final Job job = new Job();
				
				final Node nNode = jobList.item(i);
				final Element myrootElement = (Element) nNode;
				
				job.jobstatus = GetTextOfXMLElement(myrootElement, "status");
				job.message = GetTextOfXMLElement(myrootElement, "message");
				
				// Scoped to this job element, so each provider attaches to the job that contains
				// it.
				final NodeList providerList = myrootElement.getElementsByTagName("provider");
				
				if (providerList != null && providerList.getLength() > 0) {
					// As with jobs, providers stays null when a job has no provider element.
					job.providers = new ArrayList<Provider>();
					
					for (int j = 0; j < providerList.getLength(); ++j) {
						
						final Provider provider = new Provider();
						
						final Node provNNode = providerList.item(j);
						final Element provRootElement = (Element) provNNode;
						
						provider.icon = GetTextOfXMLElement(provRootElement, "icon");
						provider.name = GetTextOfXMLElement(provRootElement, "name");
						provider.phone = GetTextOfXMLElement(provRootElement, "phone");
						provider.latitude = GetTextOfXMLElement(provRootElement, "latitude");
						provider.longitude = GetTextOfXMLElement(provRootElement, "longitude");
						provider.pickuptime = GetTextOfXMLElement(provRootElement, "pickuptime");
						job.providers.add(provider);
					}
				}
				
				polling.jobs.add(job);
			}
		}
	}
	
	/**
	 * Returns the first child node's value of the first matching descendant, null when no such
	 * element exists, or "" when the element has no text.
	 */
	private String GetTextOfXMLElement(final Element root, final String elementname) {
		
		// Searches all descendants in document order, not only direct children.
		final NodeList myList = root.getElementsByTagName(elementname);
		if (myList.getLength() > 0) {
			final Element myElement = (Element) myList.item(0);
			
			final NodeList mytextlist = myElement.getChildNodes();
			if (mytextlist.getLength() == 0 || mytextlist.item(0).getNodeValue() == null) {
				return "";
			}
			final String result = new String(mytextlist.item(0).getNodeValue());
			Log.i("do convert", "Text from XML-Element:" + elementname);
			return result;
		}
		return null;
	}
	
	/**
	 * Reads line by line and appends "\n" after each line. Line endings therefore become "\n" and
	 * a trailing newline is always added: "a\r\nb" becomes "a\nb\n". An empty stream gives "". The
	 * reader is closed at the end, which also closes the given stream. Bytes are decoded with the
	 * platform default charset.
	 */
	public static String inputStreamToString(final InputStream inputStream) throws IOException {
		final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		final StringBuilder stringBuilder = new StringBuilder();
		String line = null;
		while ((line = bufferedReader.readLine()) != null) {
			stringBuilder.append(line).append("\n");
		}
		bufferedReader.close();
		final String result = stringBuilder.toString();
		Log.d(TAG, "Response length: " + result.length());
		return result;
	}
	
	/**
	 * Fills registration only when a "response" element exists; otherwise the field keeps its
	 * earlier value. Each string field is null when its element is missing.
	 */
	private void parseRegistration(final Document doc) {
		final NodeList nList = doc.getElementsByTagName("response");
		
		if (nList != null && nList.getLength() > 0) {
			final Node nNode = nList.item(0);
			
			final Element myrootElement = (Element) nNode;
			registration = new Registration();
			registration.username = GetTextOfXMLElement(myrootElement, "username");
			registration.password = GetTextOfXMLElement(myrootElement, "password");
			// Created even when every xmpp element is missing, so after this method
			// androidPushRegistrationData is never null, though its fields may be.
			registration.androidPushRegistrationData = new AndroidPushRegistrationData();
			registration.androidPushRegistrationData.xmppserver = GetTextOfXMLElement(myrootElement, "xmppserver");
			// A missing or empty port yields 0. A non-numeric value throws NumberFormatException,
			// which mapXMLResponse does not catch.
			final String portresult = GetTextOfXMLElement(myrootElement, "xmpport");
			if (portresult != null && portresult.length() > 0) {
				registration.androidPushRegistrationData.xmpport = Integer.parseInt(portresult);
			}
			else {
				registration.androidPushRegistrationData.xmpport = 0;
			}
			registration.androidPushRegistrationData.xmppservice = GetTextOfXMLElement(myrootElement, "xmppservice");
			registration.androidPushRegistrationData.xmppid = GetTextOfXMLElement(myrootElement, "xmppid");
			registration.androidPushRegistrationData.xmpppass = GetTextOfXMLElement(myrootElement, "xmpppass");
			registration.androidPushRegistrationData.deviceid = GetTextOfXMLElement(myrootElement, "deviceid");
		}
	}
	
	/**
	 * The element name comes from DataManager.PARAM_REQUESTTOKEN. requesttoken is null when that
	 * element is absent.
	 */
	private void parseTaxiCall(final Document doc) {
		
		final NodeList nList = doc.getElementsByTagName("response");
		
		if (nList != null && nList.getLength() > 0) {
			final Node nNode = nList.item(0);
			
			final Element myrootElement = (Element) nNode;
			
			taxicall = new TaxiCall();
			taxicall.requesttoken = GetTextOfXMLElement(myrootElement, DataManager.PARAM_REQUESTTOKEN);
			
			Log.d(TAG, "Taxicall,Requesttoken: " + taxicall.requesttoken);
		}
	}
	
	/**
	 * Fills and returns this instance. It returns null only when the stream could not be read.
	 * SAX, IO and parser-configuration failures are printed and swallowed, so a malformed reply
	 * still returns this with no new field set. An unknown requesttype parses nothing;
	 * ERequestTypeTaxiCall, for example, sets only taxicall.
	 */
	public TaxiButtonResponse mapXMLResponse(final InputStream in, final int requesttype) {
		TaxiButtonResponse responsedoc = null;
		String xmlstring = null;
		try {
			xmlstring = inputStreamToString(in);
		} catch (final IOException e) {
			e.printStackTrace();
		}
		
		if (xmlstring != null) {
			Log.d(TAG, "TaxiButtonResponse:mapXMLResponse");
			Log.d(TAG, "Response length: " + xmlstring.length());
			
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from server data
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (final ParserConfigurationException e) {
				// feature not supported by this parser
			}
			// With expansion off, an entity reference stays an EntityReference node. If it is an
			// element's first child, its node value is null, so GetTextOfXMLElement returns "" for
			// that element.
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db;
			try {
				db = dbf.newDocumentBuilder();
				try {
					final StringReader reader = new StringReader(xmlstring);
					final InputSource inputSource = new InputSource(reader);
					
					final Document doc = db.parse(inputSource);
					reader.close();
					
					// Merges adjacent text nodes across the tree. GetTextOfXMLElement reads only
					// the first child node, and this lets that node hold the whole text.
					doc.getDocumentElement().normalize();
					Log.i("parseXML", "Rootelement:" + doc.getDocumentElement().getNodeName());
					
					// ERequestTypeRegistration = registration, ERequestTypeTaxiCall = taxi call, ERequestTypePollingTaxi = polling
					if (requesttype == TaxiApplication.ERequestTypeRegistration) {
						parseRegistration(doc);
					}
					else if (requesttype == TaxiApplication.ERequestTypeTaxiCall) {
						parseTaxiCall(doc);
					}
					else if (requesttype == TaxiApplication.ERequestTypePollingTaxi) {
						parsePolling(doc);
					}
				} catch (final SAXException e) {
					e.printStackTrace();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			} catch (final ParserConfigurationException e) {
				e.printStackTrace();
			}
			Log.d("parseXML", "parsing XMLData");
			// Also reached after a parse exception, which is why failed parses still return this.
			responsedoc = this;
		}
		
		return responsedoc;
	}
	
	/**
	 * Builds a new instance straight from the stream. The aliases map element names to classes and
	 * fields: "gettaxi" fills availableTaxis and "yellow" fills yellowCardCount.
	 * NoTypePermission.NONE first clears all permissions. Only null, primitives with their
	 * wrappers, and the listed classes are then allowed, and any other type in the XML makes
	 * fromXML throw. A new field of a new type therefore needs its class added to allowTypes.
	 */
	static public TaxiButtonResponse parseXML(final InputStream in) {
		final XStream xstream = new XStream(new DomDriver());
		xstream.alias("response", TaxiButtonResponse.class);
		xstream.alias("versioncheck", VersionCheck.class);
		xstream.alias("gettaxi", AvailableTaxis.class);
		xstream.alias("taxi", Taxi.class);
		xstream.alias("androidPushRegistrationData", AndroidPushRegistrationData.class);
		xstream.aliasField("gettaxi", TaxiButtonResponse.class, "availableTaxis");
		xstream.aliasField("yellow", TaxiButtonResponse.class, "yellowCardCount");
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		// ArrayList and LinkedList are allowed because the List-typed field taxis can be bound to
		// either concrete class.
		xstream.allowTypes(new Class[] {
				TaxiButtonResponse.class,
				Error.class,
				VersionCheck.class,
				Registration.class,
				AvailableTaxis.class,
				Taxi.class,
				AndroidPushRegistrationData.class,
				Polling.class,
				Job.class,
				Provider.class,
				TaxiCall.class,
				String.class,
				Date.class,
				ArrayList.class,
				LinkedList.class
		});
		// Throws ClassCastException when the root element maps to another allowed class; a root
		// element "taxi", for example, yields a Taxi.
		return (TaxiButtonResponse) xstream.fromXML(in);
	}
	
	/**
	 * Each section prints either a "==null" marker or its fields. Passwords appear only as "***"
	 * or "null". polling and taxicall are not included.
	 */
	public String toDebugLogString() {
		final StringBuilder sb = new StringBuilder(512);
		
		sb.append("response.yellowCardCount=" + this.yellowCardCount + '\n');
		
		if (this.error == null) {
			sb.append("response.error==null" + '\n');
		}
		else {
			// errorid is read as an ErrorCodes ordinal: 11 gives NO_TAXIS_IN_RANGE, and an
			// out-of-range id prints the name 'null'.
			final ErrorCodes errorCode = ErrorCodes.fromInt(this.error.errorid);
			sb.append("error.id=" + this.error.errorid + " - '" + errorCode + "'\n");
			sb.append("error.value='" + this.error.value + "'\n");
			sb.append("error.debug='" + this.error.debugmessage + "'\n");
		}
		
		if (this.versioncheck == null) {
			sb.append("response.versioncheck==null" + '\n');
		}
		else {
			sb.append("versioncheck.currentversion='" + this.versioncheck.currentversion + "'\n");
			sb.append("versioncheck.mandatory='" + this.versioncheck.mandatory + "'\n");
			sb.append("versioncheck.url='" + this.versioncheck.url + "'\n");
		}
		
		if (this.registration == null) {
			sb.append("response.registration==null" + '\n');
		}
		else {
			sb.append("registration.password='" + (this.registration.password == null ? "null" : "***") + "'\n");
			sb.append("registration.username='" + this.registration.username + "'\n");
			if (this.registration.androidPushRegistrationData == null) {
				sb.append("androidPushRegistrationData==null" + '\n');
			}
			else {
				sb.append("androidPushRegistrationData.deviceid='"
						+ this.registration.androidPushRegistrationData.deviceid + "'\n");
				sb.append("androidPushRegistrationData.xmppid='" + this.registration.androidPushRegistrationData.xmppid
						+ "'\n");
				sb.append("androidPushRegistrationData.xmpport='"
						+ this.registration.androidPushRegistrationData.xmpport + "'\n");
				sb.append("androidPushRegistrationData.xmpppass='"
						+ (this.registration.androidPushRegistrationData.xmpppass == null ? "null" : "***") + "'\n");
				sb.append("androidPushRegistrationData.xmppserver='"
						+ this.registration.androidPushRegistrationData.xmppserver + "'\n");
				sb.append("androidPushRegistrationData.xmppservice='"
						+ this.registration.androidPushRegistrationData.xmppservice + "'\n");
			}
		}
		
		if (this.availableTaxis == null) {
			sb.append("response.availableTaxis==null" + '\n');
		}
		else {
			sb.append("availableTaxis.remainingtime='" + this.availableTaxis.remainingtime + "'\n");
			if (this.availableTaxis.taxis == null) {
				sb.append("rsp.availableTaxis.taxis==null" + '\n');
			}
			else {
				final int count = this.availableTaxis.taxis.size();
				if (count == 0) {
					sb.append("rsp.availableTaxis.taxis.size()=0\n");
				}
				else {
					// Each entry gets an index header, and a null list entry prints "Taxi==null"
					// instead of failing.
					for (int i = 0; i < count; ++i) {
						sb.append("Taxi[" + i + "]:" + '\n');
						final Taxi t = this.availableTaxis.taxis.get(i);
						if (t == null) {
							sb.append("Taxi==null" + '\n');
						}
						else {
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
	
	/**
	 * parseXML wraps the given text unchanged in message and sets no other field.
	 */
	public static class PushMessage {
		private String payload;
		private String project;
		private String sound;
		private String badge;
		private String generateddate;
		public String message;
		public String locargs;
		public String lockey;
		private String actionlockey;
		
		public static PushMessage parseXML(final String message) {
			final XStream xstream = new XStream(new DomDriver());
			xstream.alias("AndroidMessage", PushMessage.class);
			
			final PushMessage p = new PushMessage();
			Log.d(TAG, "PushMessage: " + message);
			p.message = message;
			return p;
		}
	}
	
	public static class Error {
		public int errorid;
		public String value;
		public String debugmessage;
	}
	
	public static class VersionCheck {
		public String currentversion;
		public boolean mandatory;
		public String url;
	}
	
	public static class Registration {
		public String username;
		public String password;
		public AndroidPushRegistrationData androidPushRegistrationData;
	}
	
	public static class AvailableTaxis {
		public int remainingtime;
		public List<Taxi> taxis;
	}
	
	public static class Polling {
		public String status;
		public ArrayList<Job> jobs;
		
	}
	
	public static class Job {
		public String jobstatus;
		public String message;
		public ArrayList<Provider> providers;
		
	}
	
	public static class TaxiCall {
		public String requesttoken;
	}
	
	public static class Provider {
		public String name;
		public String phone;
		public String latitude;
		public String longitude;
		public String icon;
		public String pickuptime;
	}
	
	public static class Taxi {
		public String nickid;
		public String nickname;
		public String phone;
		public int distance;
		public Date accepted;
		public String status;
	}
	
	public static class AndroidPushRegistrationData {
		public String xmppserver;
		/**
		 * Set to 0 by parseRegistration when the reply has no port.
		 */
		public int xmpport;
		public String xmppservice;
		public String xmppid;
		public String xmpppass;
		public String deviceid;
	}
	
	/**
	 * The server's errorid is the constant's ordinal, so inserting or reordering constants changes
	 * the meaning of every later id. LAST_AND_NOT_USED marks the end of the range for fromInt.
	 */
	public static enum ErrorCodes {
		NO_ERROR,
		GENERAL,
		NO_MORE_REGISTRATIONS_ALLOWED,
		MISSING_REQUEST_PARAM,
		INVALID_REQUEST_PARAM,
		COUNTRY_NOT_SUPPORTED,
		USER_LOCKED,
		LOGIN_FAILED,
		MAX_CUSTOMER_ACCEPTANCE_REACHED,
		CUSTOMER_ACCEPTANCE_PENDING,
		TO_MANY_UNANSWERED_REQUESTS,
		NO_TAXIS_IN_RANGE,
		TIMEOUT_OR_ABORTED,
		NO_TAXI_REQUESTED,
		TAXI_INFORMATION_FAILED,
		PUSH_REGISTRATION_FAILED,
		COMPLAINT_ALREADY_EXIST,
		TD_PHONENUMBER_ALREADY_REGISTERED,
		LAST_AND_NOT_USED;
		
		public static ErrorCodes fromInt(final int ordinal) {
			// Valid ids are 0 to 17. For example, 17 gives TD_PHONENUMBER_ALREADY_REGISTERED,
			// while 18 (LAST_AND_NOT_USED) and -1 give null.
			return ordinal >= 0 && ordinal < LAST_AND_NOT_USED.ordinal() ? ErrorCodes.values()[ordinal] : null;
		}
	}
}
