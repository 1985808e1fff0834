/*
 * Turns taxi button server XML into a mutable data model through two separate routes.
 * mapXMLResponse reads the stream into a string, builds a DOM and, chosen by the request type,
 * fills registration, taxicall or polling in place through hand-written walkers that all read
 * values with GetTextOfXMLElement. parseXML instead has XStream build a whole new instance from
 * the stream, limited to the listed model classes. The nested classes are plain public-field
 * holders used by both routes, and toDebugLogString renders several of them for logging. Because
 * mapXMLResponse only assigns the part it parses, calling it again on the same object keeps parts
 * filled earlier.
 */
package com.elledor.tb109.service;

import android.util.Log;

import com.elledor.tb109.DataManager;
import com.elledor.tb109.TaxiApplication;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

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

/**
 * The data model for a taxi button server response.
 */
public final class TaxiButtonResponse {
	/**
	 * Tag which is used for error and debug logging.
	 */
	private final static String TAG = "Taxi-eng";

	/**
	 * Takes status from the first response element, then collects every job element in the whole
	 * document, in document order, into polling.jobs. jobs stays null when the document has no job
	 * element.
	 */
	private void parsePolling(Document doc) {
		NodeList nodes = doc.getElementsByTagName("response");
		if (nodes != null && nodes.getLength() > 0) {
			Node node = nodes.item(0);
			Element myElement = (Element)node;
			polling = new Polling();
			// GetTextOfXMLElement searches all descendants, so this takes the first status element
			// under response in document order, not only a direct child.
			polling.status = this.GetTextOfXMLElement(myElement,"status");
		}
		NodeList jobnodes =  doc.getElementsByTagName("job");

		if (jobnodes != null &&jobnodes.getLength()>0){
			polling.jobs=new ArrayList<Job>();
			for (int i=0;i<jobnodes.getLength();i++) {
				Job job = new Job();
				Node jobnode = jobnodes.item(i);
				Element jobElement = (Element)jobnode;
				job.jobstatus=GetTextOfXMLElement(jobElement,"status");
				job.message=GetTextOfXMLElement(jobElement, "message");

				// The provider lookup is scoped to this job element, so each job gets only its own
				// providers; providers stays null for a job without any.
				NodeList providernodes= jobElement.getElementsByTagName("provider");
				if (providernodes != null &&providernodes.getLength()>0){
					job.providers=new ArrayList<Provider>();
					for (int j=0;j<providernodes.getLength();j++) {
						Provider provider = new Provider();
						Node providernode = providernodes.item(j);
						Element providerElement =(Element)providernode;
						provider.icon=GetTextOfXMLElement(providerElement, "icon");
						provider.name=GetTextOfXMLElement(providerElement, "name");
						provider.phone=GetTextOfXMLElement(providerElement, "phone");
						provider.latitude=GetTextOfXMLElement(providerElement, "latitude");
						provider.longitude=GetTextOfXMLElement(providerElement, "longitude");
						provider.pickuptime=GetTextOfXMLElement(providerElement, "pickuptime");
						job.providers.add(provider);
					}
				}
				polling.jobs.add(job);
			}
		}
	}

	/**
	 * Reads line by line and appends "\n" after each line, so "a\r\nb" becomes "a\nb\n": line ends
	 * are normalised and a trailing newline is always added. Bytes are decoded with the platform
	 * default charset, and closing the reader also closes the given stream.
	 */
	public static String inputStreamToString(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null) {
		sb.append(line);
			sb.append("\n");
		}
		br.close();
		String result = sb.toString();
		Log.d(TAG,"Read response, length: " + result.length());
		return result;
	}

	/**
	 * Returns null when no element of that name exists at any depth below myElement. Returns ""
	 * when the first match has no children or its first child has no node value, such as a nested
	 * element. Otherwise returns the first child's value untrimmed: <name>Taxi</name> gives
	 * "Taxi", <name/> gives "" and a missing name gives null.
	 */
	private String GetTextOfXMLElement(Element myElement, String elementname) {
		String parsedtext;
		NodeList myList = myElement.getElementsByTagName(elementname);
		if (myList.getLength() > 0) {
			myElement = (Element)myList.item(0);
			NodeList textlist=myElement.getChildNodes();
			// Only the first child node is read, so text that follows a nested element or a
			// comment inside the element is ignored.
			parsedtext= (textlist.getLength() > 0 && textlist.item(0).getNodeValue() != null) ? textlist.item(0).getNodeValue() : "";
			Log.i("do convert","Text from XML-Element:"+elementname);
		}
		else {
			parsedtext=null;
		}
		return parsedtext;
	}

	/**
	 * taxicall is created only when a response element exists; its requesttoken is null when the
	 * element named by DataManager.PARAM_REQUESTTOKEN is missing.
	 */
	private void parseTaxiCall(Document doc) {
		NodeList nodes = doc.getElementsByTagName("response");
		if (nodes != null && nodes.getLength() > 0) {
			Node node = nodes.item(0);
			Element myElement = (Element)node;
			taxicall = new TaxiCall();
			taxicall.requesttoken= this.GetTextOfXMLElement(myElement,DataManager.PARAM_REQUESTTOKEN);
			Log.d(TAG,"Taxicall,Requesttoken: "+taxicall.requesttoken);
		}
	}

	/**
	 * xmpport becomes 0 when the element is absent or empty. A non-numeric value throws
	 * NumberFormatException, which mapXMLResponse does not catch.
	 */
	private void parseRegistration(Document doc) {
		NodeList nodes = doc.getElementsByTagName("response");
		if (nodes != null && nodes.getLength() > 0) {
			Node node = nodes.item(0);
			Element myElement = (Element)node;
			registration = new Registration();
			registration.username= this.GetTextOfXMLElement(myElement,"username");
			registration.password= this.GetTextOfXMLElement(myElement,"password");
			registration.androidPushRegistrationData =new AndroidPushRegistrationData();
			registration.androidPushRegistrationData.xmppserver=this.GetTextOfXMLElement(myElement,"xmppserver");
			String portresult=this.GetTextOfXMLElement(myElement,"xmpport");
			if (portresult != null && portresult.length() > 0) {
				registration.androidPushRegistrationData.xmpport = Integer.parseInt(portresult);
			}
			else {
				registration.androidPushRegistrationData.xmpport = 0;
			}
			registration.androidPushRegistrationData.xmppservice=this.GetTextOfXMLElement(myElement,"xmppservice");
			registration.androidPushRegistrationData.xmppid=this.GetTextOfXMLElement(myElement,"xmppid");
			registration.androidPushRegistrationData.xmpppass=this.GetTextOfXMLElement(myElement,"xmpppass");
			registration.androidPushRegistrationData.deviceid=this.GetTextOfXMLElement(myElement,"deviceid");
		}
	}

	/**
	 * Fills this instance and returns it. Returns null only when the stream cannot be read. Parse
	 * errors are logged and this is still returned with its fields unchanged. ERequestTypeRegistration
	 * parses a registration, ERequestTypeTaxiCall a taxi call and ERequestTypePollingTaxi polling.
	 * Any other value parses the document but fills nothing.
	 */
	public TaxiButtonResponse mapXMLResponse(InputStream is ,int requesttype) {
		// result becomes this as soon as the stream has been read, so a null return means only
		// that reading failed.
		TaxiButtonResponse result = null;
		String xmlstring = null;

		try {
			xmlstring = inputStreamToString(is);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (xmlstring != null) {
			Log.d(TAG,"TaxiButtonResponse:mapXMLResponse");
			Log.d(TAG,"Response length: " + xmlstring.length());
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities where the parser supports it
			try {
				// Both features sit in one try, so if the first is rejected the second is never
				// attempted and parsing goes on without either.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder db;
			try {
				db = dbf.newDocumentBuilder();
				try {
					StringReader stringreader =new StringReader(xmlstring);
					InputSource myinputsource = new InputSource(stringreader);
					// Malformed XML throws SAXException here, which is caught below, so no model
					// field is assigned for that call.
					Document doc = db.parse(myinputsource);
					stringreader.close();
					// normalize() merges adjacent text nodes, so the first-child read in
					// GetTextOfXMLElement sees an element's whole text instead of one fragment.
					doc.getDocumentElement().normalize();
					Log.i("parseXML","Rootelement:" + doc.getDocumentElement().getNodeName());
					// The TaxiApplication constants select exactly one parser; for any other value
					// the document is parsed but no field changes.
					if (requesttype== TaxiApplication.ERequestTypeRegistration) {
						this.parseRegistration(doc);
					} else if (requesttype == TaxiApplication.ERequestTypeTaxiCall) {
						this.parseTaxiCall(doc);
					} else if (requesttype == TaxiApplication.ERequestTypePollingTaxi) {
						this.parsePolling(doc);
					}
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
			}
			Log.d("parseXML","parsing XMLData");
			result = this;
		}
		return result;
	}

	/**
	 * Builds a new instance instead of filling this one, so it does not mix with mapXMLResponse
	 * results. Elements not aliased here are matched by Java field name, for example <error> to
	 * error and <registration> to registration.
	 */
	public static TaxiButtonResponse parseXML(InputStream is) {
		XStream xstream = new XStream(new DomDriver());
		xstream.alias("response", TaxiButtonResponse.class);
		xstream.alias("versioncheck", VersionCheck.class);
		xstream.alias("gettaxi", AvailableTaxis.class);
		xstream.alias("taxi", Taxi.class);
		xstream.alias("androidPushRegistrationData", AndroidPushRegistrationData.class);
		// The class alias at "gettaxi" names the type; this field alias is also needed so the
		// <gettaxi> element binds to the availableTaxis field. Likewise <yellow> fills
		// yellowCardCount.
		xstream.aliasField("gettaxi", TaxiButtonResponse.class, "availableTaxis");
		xstream.aliasField("yellow", TaxiButtonResponse.class, "yellowCardCount");
		// After the default security setup, XStream refuses to instantiate model classes that are
		// not in the list below, so any new nested model class must be added there.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypes(new Class[] {
				TaxiButtonResponse.class,
				Error.class,
				Registration.class,
				AvailableTaxis.class,
				VersionCheck.class,
				Taxi.class,
				AndroidPushRegistrationData.class,
				TaxiCall.class,
				Polling.class,
				Job.class,
				Provider.class
		});
		// XStream's unchecked exceptions reach the caller, unlike mapXMLResponse, which catches
		// its parse errors. A root element that maps to another allowed class, such as <taxi>,
		// makes this cast fail.
		return (TaxiButtonResponse) xstream.fromXML(is);
	}

	/**
	 * The root element.
	 */
	public Error error;
	public Registration registration;
	/**
	 * Among the shown methods, availableTaxis, versioncheck and yellowCardCount are set only by
	 * parseXML. yellowCardCount is an Integer, so it stays null when <yellow> is absent instead of
	 * reading as 0.
	 */
	public AvailableTaxis availableTaxis;
	public VersionCheck versioncheck;
	public Integer yellowCardCount;

	public TaxiCall taxicall;
	public Polling polling;

	public static class PushMessage {
		public String message;
		public String lockey;
		public String locargs;
		private String actionlockey;
		private String payload;
		private String sound;
		private String badge;
		private String generateddate;
		private String project;

		/**
		 * Keeps the raw push content unchanged in message; lockey, locargs and the private fields
		 * stay null.
		 */
		public static PushMessage parseXML(String pushcontent) {
			XStream xstream = new XStream(new DomDriver());
			xstream.alias("AndroidMessage", PushMessage.class);
			PushMessage myPushMessage = new PushMessage();
			Log.d(TAG,"PushMessage: " + pushcontent);
			myPushMessage.message=pushcontent;
			return myPushMessage;
		}
	}

	/**
	 * Error codes.
	 */
	public enum ErrorCodes {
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
		
		// this value must be the last in the list
		LAST_AND_NOT_USED;

		/**
		 * Maps the server's integer to a constant by ordinal, so constant order is the wire
		 * numbering: 7 gives LOGIN_FAILED, 17 gives TD_PHONENUMBER_ALREADY_REGISTERED, and 18 or
		 * -1 gives null. Inserting a constant mid-list would shift every later code.
		 */
		public static ErrorCodes fromInt(int value) {
			if (value >= 0 && value < LAST_AND_NOT_USED.ordinal()) {
				return values()[value];
			}
			else {
				return null;
			}
		}
	}

	/**
	 * Error description data model.
	 */
	public static class Error {
		/**
		 * Holds the raw server number; ErrorCodes.fromInt turns it into a constant, giving null
		 * for numbers out of range.
		 */
		public int errorid; /*ErrorCodes*/
		public String value;
		public String debugmessage;
	}

	/**
	 * Registration data model.
	 */
	public static class Registration {
		public String username;
		public String password;
		public AndroidPushRegistrationData androidPushRegistrationData;
	}

	/**
	 * TaxiCall data model.
	 */
	public static class TaxiCall {
		public String requesttoken;
	}

	/**
	 * Polling data model.
	 */
	public static class Polling {
		public String status;
		/**
		 * Stays null, not empty, when the polled document has no job element.
		 */
		public ArrayList<Job> jobs;
	}

	/**
	 * Taxi data model.
	 */
	public static class Taxi {
		public String nickid;
		public String nickname;
		public String phone;
		public int distance;
		public String status;
		public Date accepted;
	}

	/**
	 * AvailableTaxis data model.
	 */
	public static class AvailableTaxis {
		public int remainingtime;
		public List<Taxi> taxis;
	}


	/**
	 * Version Check data model.
	 */
	public static class VersionCheck {
		public String currentversion;
		public boolean mandatory;
		public String url;
	}

	/**
	 * PushRegistration data model.
	 */
	public static class AndroidPushRegistrationData {
		public String xmppserver;
		/**
		 * A primitive int, so 0 stands for a missing or empty xmpport in parseRegistration.
		 */
		public int xmpport;
		public String xmppservice;
		public String deviceid;
		public String xmppid;
		public String xmpppass;
	}

	/**
	 * Polling response
	 */
	public static class Job {
		public String jobstatus;
		public String message;
		public ArrayList<Provider> providers;
	}

	/**
	 * Provider class in polling
	 */
	public static class Provider {
		public String icon;
		public String name;
		public String phone;
		public String latitude;
		public String longitude;
		public String pickuptime;
	}

	/**
	 * Covers yellowCardCount, error, versioncheck, registration and availableTaxis, writing a
	 * "==null" line for each absent part; taxicall and polling are not included.
	 */
	public String toDebugLogString() {
		StringBuilder sb=new StringBuilder(512);
		sb.append("response.yellowCardCount=" + this.yellowCardCount + "\n");

		if (this.error == null) {
			sb.append("response.error==null\n");
		}
		else {
			// An unknown errorid gives a null code, which the concatenation prints as 'null' next
			// to the number.
			ErrorCodes code=ErrorCodes.fromInt(error.errorid);
			sb.append("error.id=" + this.error.errorid + " - '" + code + "'\n");
			sb.append("error.value='" + this.error.value + "'\n");
			sb.append("error.debug='" + this.error.debugmessage + "'\n");
		}

		if (this.versioncheck == null) {
			sb.append("response.versioncheck==null\n");
		}
		else {
			sb.append("versioncheck.currentversion='" + this.versioncheck.currentversion + "'\n");
			sb.append("versioncheck.mandatory='" + this.versioncheck.mandatory + "'\n");
			sb.append("versioncheck.url='" + this.versioncheck.url + "'\n");

		}

		if (this.registration == null) {
			sb.append("response.registration==null\n");
		}
		else {
			sb.append("registration.password='" + this.registration.password + "'\n");
			sb.append("registration.username='" + this.registration.username + "'\n");

			if (this.registration.androidPushRegistrationData == null) {
				sb.append("androidPushRegistrationData==null\n");
			}
			else {
				sb.append("androidPushRegistrationData.deviceid='" + this.registration.androidPushRegistrationData.deviceid + "'\n");
				sb.append("androidPushRegistrationData.xmppid='" + this.registration.androidPushRegistrationData.xmppid + "'\n");
				sb.append("androidPushRegistrationData.xmpport='" + this.registration.androidPushRegistrationData.xmpport + "'\n");
				sb.append("androidPushRegistrationData.xmpppass='" + this.registration.androidPushRegistrationData.xmpppass + "'\n");
				sb.append("androidPushRegistrationData.xmppserver='" + this.registration.androidPushRegistrationData.xmppserver + "'\n");
				sb.append("androidPushRegistrationData.xmppservice='" + this.registration.androidPushRegistrationData.xmppservice + "'\n");
			}
		}


		if (this.availableTaxis == null) {
			sb.append("response.availableTaxis==null\n");
		}
		else {
			sb.append("availableTaxis.remainingtime='" + this.availableTaxis.remainingtime + "'\n");
			if (this.availableTaxis.taxis == null) {
				sb.append("rsp.availableTaxis.taxis==null\n");
			}
			else {
				int tc = this.availableTaxis.taxis.size();
				if (tc == 0) {
					sb.append("rsp.availableTaxis.taxis.size()=0\n");
				}
				else {
					for (int t = 0; t < tc; t++) {
						sb.append("Taxi[" + t + "]:\n");
						TaxiButtonResponse.Taxi taxi = this.availableTaxis.taxis.get(t);
						// A null entry in the list gets its own marker line and is skipped, so the
						// loop keeps going through the later taxis.
						if (taxi == null) {
							sb.append("Taxi==null\n");
							continue;
						}

						sb.append("taxi.nickId='" + taxi.nickid + "'\n");
						sb.append("taxi.nickName='" + taxi.nickname + "'\n");
						sb.append("taxi.phone='" + taxi.phone + "'\n");
						sb.append("taxi.distance='" + taxi.distance + "'\n");
						sb.append("taxi.accepted='" + taxi.accepted + "'\n");
					}
				}
			}
		}

		return sb.toString();
	}

}
