/*
 * Turns server XML replies into one TaxiButtonResponse object, along two separate paths. parseXML
 * lets XStream bind a whole response document to the public fields and allows only the listed
 * model types. mapXMLResponse reads the stream into a string, parses it with DOM and, depending on
 * the request type, fills registration, taxicall or polling on the instance it is called on.
 * GetTextOfXMLElement is the shared helper through which the DOM parsers pull one text value per
 * tag. toDebugLogString renders the XStream-bound fields for logging, and PushMessage wraps a raw
 * push payload.
 */
package com.elledor.tb116.service;

import android.util.Log;

import com.elledor.tb116.DataManager;
import com.elledor.tb116.TaxiApplication;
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

/** represents a datamodel for responses from the API-calls. */
public final class TaxiButtonResponse {

	/**
	 * Ordinals double as the numeric errorid values decoded by fromInt, so inserting or reordering
	 * constants changes the meaning of every id after the change.
	 */
	public static enum ErrorCodes {
		NO_ERROR, GENERAL, NO_MORE_REGISTRATIONS_ALLOWED, MISSING_REQUEST_PARAM, INVALID_REQUEST_PARAM, COUNTRY_NOT_SUPPORTED, USER_LOCKED, LOGIN_FAILED, MAX_CUSTOMER_ACCEPTANCE_REACHED, CUSTOMER_ACCEPTANCE_PENDING, TO_MANY_UNANSWERED_REQUESTS, NO_TAXIS_IN_RANGE, TIMEOUT_OR_ABORTED, NO_TAXI_REQUESTED, TAXI_INFORMATION_FAILED, PUSH_REGISTRATION_FAILED, COMPLAINT_ALREADY_EXIST, TD_PHONENUMBER_ALREADY_REGISTERED, LAST_AND_NOT_USED;

		/**
		 * Maps 0..17 to the constant with that ordinal. LAST_AND_NOT_USED (18) only marks the
		 * upper bound, so 18, anything higher and any negative value give null; for example,
		 * fromInt(7) is LOGIN_FAILED.
		 */
		public static ErrorCodes fromInt(int value) {
			ErrorCodes code = null;
			if (value >= 0 && value < ErrorCodes.LAST_AND_NOT_USED.ordinal()) {
				code = ErrorCodes.values()[value];
			}
			return code;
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

	public static class AndroidPushRegistrationData {
		public String deviceid;
		public String xmppid;
		public String xmpppass;
		public String xmppserver;
		public String xmppservice;
		/**
		 * Stays 0 when the reply has no xmpport value.
		 */
		public int xmpport;
	}

	public static class Registration {
		public String username;
		public String password;
		/**
		 * Holds the server, port, service and credentials that TaxiPushClient's constructor reads
		 * to connect and log in.
		 */
		public AndroidPushRegistrationData androidPushRegistrationData;
	}

	public static class TaxiCall {
		public String requesttoken;
	}

	public static class Taxi {
		public String nickid;
		public String nickname;
		public String phone;
		public String status;
		public int distance;
		public Date accepted;
	}

	public static class AvailableTaxis {
		public int remainingtime;
		/**
		 * In parseXML this list is bound from the taxi elements inside gettaxi, which relies on
		 * the taxi alias.
		 */
		public List<Taxi> taxis;
	}
	
	public static class Provider {
	    public String icon;
	    public String name;
	    public String phone;
	    public String latitude;
	    public String longitude;
	    public String pickuptime;
	}

	public static class Polling {
	    public String status;
	    /**
	     * Stays null, not an empty list, when the reply contains no job element.
	     */
	    public ArrayList<Job> jobs;
	}

	public static class Job {
	    public String jobstatus;
	    public String message;
	    /**
	     * Stays null when the job has no provider element.
	     */
	    public ArrayList<Provider> providers;
	}

	/**
	 * Filled only by parsePolling, through mapXMLResponse.
	 */
	public Polling polling;

	// Fields..
	public Registration registration;
	public TaxiCall taxicall;
	public AvailableTaxis availableTaxis;
	public Error error;
	public VersionCheck versioncheck;
	/**
	 * Bound from the yellow element in parseXML. Integer rather than int, so a missing element
	 * leaves it null.
	 */
	public Integer yellowCardCount;

    /**
     * Reads status from the first response element, then walks every job element with its
     * providers. getElementsByTagName searches all descendants, so "status" under response
     * resolves to the first status tag anywhere inside it, in document order.
     */
    private void parsePolling(Document xmlDoc) {
        Node thisNode;
        NodeList myList = xmlDoc.getElementsByTagName("response");
        if (myList != null && myList.getLength() > 0) {
            thisNode = myList.item(0);
            Element myElement = (Element) thisNode;
            polling = new Polling();
            polling.status = GetTextOfXMLElement(myElement, "status");
        }
        // This lookup spans the whole document, so job elements are collected wherever they sit,
        // not only directly under response.
        myList = xmlDoc.getElementsByTagName("job");
        if (myList != null && myList.getLength() > 0) {
            polling.jobs = new ArrayList<Job>();
            for (int jobidx = 0; jobidx < myList.getLength(); jobidx++) {
                Job job = new Job();
                thisNode = myList.item(jobidx);
                Element myElement = (Element) thisNode;
                job.jobstatus = GetTextOfXMLElement(myElement, "status");
                job.message = GetTextOfXMLElement(myElement, "message");
                // Scoped to this job element, so each job only receives the providers nested
                // inside it.
                NodeList providerlist = myElement.getElementsByTagName("provider");
                if (providerlist != null && providerlist.getLength() > 0) {
                    job.providers = new ArrayList<Provider>();
                    for (int provIndex = 0; provIndex < providerlist.getLength(); provIndex++) {
                        Provider provider = new Provider();
                        thisNode = providerlist.item(provIndex);
                        myElement = (Element) thisNode;
                        provider.icon = GetTextOfXMLElement(myElement, "icon");
                        provider.name = GetTextOfXMLElement(myElement, "name");
                        provider.phone = GetTextOfXMLElement(myElement, "phone");
                        provider.latitude = GetTextOfXMLElement(myElement, "latitude");
                        provider.longitude = GetTextOfXMLElement(myElement, "longitude");
                        provider.pickuptime = GetTextOfXMLElement(myElement, "pickuptime");
                        job.providers.add(provider);
                    }
                }
                polling.jobs.add(job);
            }
        }
    }

	/**
	 * Reads line by line with the platform default charset and appends "\n" after every line,
	 * including the last: "a\r\nb" becomes "a\nb\n". Closing the reader also closes the given
	 * stream.
	 */
	public static String inputStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder out = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			out.append(line);
			out.append("\n");
		}
		reader.close();
		String result = out.toString();
		Log.d("Taxi-eng", "Response length: " + result.length());
		return result;
	}

	/**
	 * Returns null when no elementname tag exists below rootElement. Returns "" when the first
	 * match has no children or its first child has no node value, as with <phone/> or a nested
	 * element. Otherwise returns that child's text, so <phone>0123</phone> gives "0123". Only the
	 * first child node is read, so text split over adjacent text nodes depends on the normalize
	 * call in mapXMLResponse.
	 */
	private String GetTextOfXMLElement(Element rootElement, String elementname) {
		NodeList myList;
		String result = null;
		myList = rootElement.getElementsByTagName(elementname);
		if (myList.getLength() > 0) {
			Element myElement = (Element) myList.item(0);
			NodeList mytextlist = myElement.getChildNodes();
			Node firstChild = mytextlist.item(0);
			String text = firstChild != null ? firstChild.getNodeValue() : null;
			result = text != null ? new String(text) : "";
			Log.i("do convert", "Text from XML-Element:" + elementname + ", length " + result.length());
		}
		return result;
	}

	private void parseTaxiCall(Document xmlDoc) {
		Node thisNode;
		NodeList myList = xmlDoc.getElementsByTagName("response");
		if (myList != null && myList.getLength() > 0) {
			thisNode = myList.item(0);
			Element myElement = (Element) thisNode;
			taxicall = new TaxiCall();
			// The tag name is the constant DataManager.PARAM_REQUESTTOKEN, so the reply's tag must
			// match that constant.
			taxicall.requesttoken = GetTextOfXMLElement(myElement, DataManager.PARAM_REQUESTTOKEN);
			Log.d("Taxi-eng", "Taxicall,Requesttoken: " + taxicall.requesttoken);
		}
	}

	/**
	 * xmpport defaults to 0 when absent or empty. A non-numeric value makes Integer.parseInt throw
	 * NumberFormatException, and mapXMLResponse does not catch it.
	 */
	private void parseRegistration(Document xmlDoc) {
		Node thisNode;
		NodeList myList = xmlDoc.getElementsByTagName("response");
		if (myList != null && myList.getLength() > 0) {
			thisNode = myList.item(0);
			Element myElement = (Element) thisNode;
			registration = new Registration();
			registration.username = GetTextOfXMLElement(myElement, "username");
			registration.password = GetTextOfXMLElement(myElement, "password");
			// Created whenever a response element exists, even if every xmpp tag is absent, in
			// which case its String fields stay null.
			registration.androidPushRegistrationData = new AndroidPushRegistrationData();
			registration.androidPushRegistrationData.xmppserver = GetTextOfXMLElement(myElement, "xmppserver");
			String portresult = GetTextOfXMLElement(myElement, "xmpport");
			// Both a missing tag (null) and an empty tag ("") lead to port 0.
			if (portresult != null && portresult.length() > 0) {
				registration.androidPushRegistrationData.xmpport = Integer.parseInt(portresult);
			} else {
				registration.androidPushRegistrationData.xmpport = 0;
			}
			registration.androidPushRegistrationData.xmppservice = GetTextOfXMLElement(myElement, "xmppservice");
			registration.androidPushRegistrationData.xmppid = GetTextOfXMLElement(myElement, "xmppid");
			registration.androidPushRegistrationData.xmpppass = GetTextOfXMLElement(myElement, "xmpppass");
			registration.androidPushRegistrationData.deviceid = GetTextOfXMLElement(myElement, "deviceid");
		}
	}

    /**
     * Returns null only when the stream could not be read. Otherwise it returns this even if
     * parsing failed, with fields left as they were. A requesttype other than registration, taxi call or polling parses the
     * document but fills nothing.
     */
    public TaxiButtonResponse mapXMLResponse(InputStream responseInputStream, int requesttype) {
		String xmlstring = null;
		try {
			xmlstring = inputStreamToString(responseInputStream);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (xmlstring != null) {
			Log.d("Taxi-eng", "TaxiButtonResponse:mapXMLResponse");
			Log.d("Taxi-eng", "Response length: " + xmlstring.length());
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// reject DOCTYPE declarations where the parser supports it
			try {
				// This feature name belongs to Apache-based parsers. A parser that does not know
				// it throws ParserConfigurationException, and the fallback then only keeps entity
				// references unexpanded.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e1) {
				dbf.setExpandEntityReferences(false);
			}
			DocumentBuilder db = null;
			Document doc = null;
			try {
				db = dbf.newDocumentBuilder();
				try {
					StringReader reader = new StringReader(xmlstring);
					InputSource inputSource = new InputSource(reader);
					doc = db.parse(inputSource);
					reader.close();
					// Merges adjacent text nodes, so GetTextOfXMLElement, which reads only the
					// first child, sees the full text of each element.
					doc.getDocumentElement().normalize();
					String rootname = doc.getDocumentElement().getNodeName();
					Log.i("parseXML", "Rootelement:" + rootname);
					// The request type alone decides which field group is filled; the values are
					// constants from TaxiApplication.
					if (requesttype == TaxiApplication.ERequestTypeRegistration) {
						parseRegistration(doc);
					} else if (requesttype == TaxiApplication.ERequestTypeTaxiCall) {
						parseTaxiCall(doc);
					} else if (requesttype == TaxiApplication.ERequestTypePollingTaxi) {
					    parsePolling(doc);
					}
					} catch (SAXException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
			}
			Log.d("parseXML", "parsing XMLData");
			return this;
		}
		return null;
	}

	/**
	 * Binds the whole stream onto a new TaxiButtonResponse; element names must match field names
	 * or the aliases below. Permissions start from no allowed type, then add null, primitives, any
	 * List and the listed classes, so an element needing any other type makes fromXML throw, as
	 * does an unknown element name. Example: <response><yellow>2</yellow></response> yields
	 * yellowCardCount 2 with all other fields null.
	 */
	public static TaxiButtonResponse parseXML(InputStream strm) {
		XStream xstream = new XStream(new DomDriver());
		xstream.alias("response", TaxiButtonResponse.class);
		xstream.alias("versioncheck", VersionCheck.class);
		xstream.alias("gettaxi", AvailableTaxis.class);
		xstream.alias("taxi", Taxi.class);
		xstream.alias("androidPushRegistrationData", TaxiButtonResponse.AndroidPushRegistrationData.class);
		xstream.aliasField("gettaxi", TaxiButtonResponse.class, "availableTaxis");
		xstream.aliasField("yellow", TaxiButtonResponse.class, "yellowCardCount");
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypeHierarchy(List.class);
		xstream.allowTypes(new Class[] { TaxiButtonResponse.class, VersionCheck.class, AvailableTaxis.class,
				Taxi.class, AndroidPushRegistrationData.class, Registration.class, TaxiCall.class, Error.class,
				Polling.class, Job.class, Provider.class, String.class, Date.class, Integer.class });
		TaxiButtonResponse response = (TaxiButtonResponse) xstream.fromXML(strm);
		return response;
	}

	/** converts this object to a loggable string. */
	public String toDebugLogString() {
		StringBuilder sb = new StringBuilder(512);

		sb.append("response.yellowCardCount="+this.yellowCardCount+"\n");

		if (error == null) {
			sb.append("response.error==null\n");
		} else {
			// fromInt yields null for ids outside 0..17, which then prints as 'null' next to the
			// number.
			final ErrorCodes errorCode = ErrorCodes.fromInt(error.errorid);
			sb.append("error.id=" + error.errorid +" - '"+errorCode+"'\n");
			sb.append("error.value='" + error.value+"'\n");
			sb.append("error.debug='" + error.debugmessage+"'\n");
		}

		if (versioncheck == null) {
			sb.append("response.versioncheck==null\n");
		} else {
			sb.append("versioncheck.currentversion='" + versioncheck.currentversion+"'\n");
			sb.append("versioncheck.mandatory='" + versioncheck.mandatory+"'\n");
			sb.append("versioncheck.url='" + versioncheck.url+"'\n");
		}

		if (registration == null) {
			sb.append("response.registration==null\n");
		} else {
			// Passwords are written as *** so credentials do not reach the log; polling and
			// taxicall are not included in the output at all.
			sb.append("registration.password='***'\n");
			sb.append("registration.username='" + registration.username+"'\n");

		if (registration.androidPushRegistrationData==null) {
			sb.append("androidPushRegistrationData==null\n");
		} else {
			sb.append("androidPushRegistrationData.deviceid='" + registration.androidPushRegistrationData.deviceid+"'\n");
			sb.append("androidPushRegistrationData.xmppid='" + registration.androidPushRegistrationData.xmppid+"'\n");
			sb.append("androidPushRegistrationData.xmpport='" + registration.androidPushRegistrationData.xmpport+"'\n");
			sb.append("androidPushRegistrationData.xmpppass='***'\n");
			sb.append("androidPushRegistrationData.xmppserver='" + registration.androidPushRegistrationData.xmppserver+"'\n");
			sb.append("androidPushRegistrationData.xmppservice='" + registration.androidPushRegistrationData.xmppservice+"'\n");
		}
		}

		if (availableTaxis == null) {
			sb.append("response.availableTaxis==null\n");
		} else {
			sb.append("availableTaxis.remainingtime='" + availableTaxis.remainingtime+"'\n");
			if (availableTaxis.taxis==null) {
				sb.append("rsp.availableTaxis.taxis==null\n");	
			} else {
				int count = availableTaxis.taxis.size();
				if (count==0) {
					sb.append("rsp.availableTaxis.taxis.size()=0\n");
				} else {
					for (int i = 0; i < count; i++) {
						sb.append("Taxi["+i+"]:\n");
						final Taxi t = availableTaxis.taxis.get(i);
						if (t == null)
							sb.append("Taxi==null\n");
						else {
							sb.append("taxi.nickId='" + t.nickid+"'\n");
							sb.append("taxi.nickName='" + t.nickname+"'\n");
							sb.append("taxi.phone='" + t.phone+"'\n");
							sb.append("taxi.distance='" + t.distance+"'\n");
							sb.append("taxi.accepted='" + t.accepted+"'\n");
						}
					}
				}
			}
		}
		
		return sb.toString();
	}

	public static class PushMessage {
		private String payload;
		private String sound;
		private String badge;
		private String actionlockey;
		public String lockey;
		private String project;
		private String generateddate;
		public String locargs;
		public String message;

		/**
		 * Stores the raw string unparsed in message; all other fields of the returned object stay
		 * null.
		 */
		public static PushMessage parseXML(String message) {
			XStream xstream = new XStream(new DomDriver());
			xstream.alias("AndroidMessage", PushMessage.class);
			PushMessage msg = new PushMessage();
			Log.d("Taxi-eng", "PushMessage: " + message);
			msg.message = message;
			return msg;
		}
	}
}
