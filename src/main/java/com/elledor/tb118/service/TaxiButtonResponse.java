/*
 * Turns server XML into this object's public fields by two routes. parseXML lets XStream build a
 * whole new instance, mapping element names through aliases and rejecting any class outside an
 * explicit allow list. mapXMLResponse reads the stream into a string and parses it with DOM.
 * Depending on the request type, it then fills only registration, taxicall or polling on the
 * existing instance, using GetTextOfXMLElement to pull the first matching descendant's text.
 * ErrorCodes turns the numeric errorid into a name, which toDebugLogString uses when it dumps the
 * fields for logging.
 */
package com.elledor.tb118.service;

import android.util.Log;

import com.elledor.tb118.DataManager;
import com.elledor.tb118.TaxiApplication;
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

/**
 * deserialize the result from an TaxiButtonRequest to Java-Objects
 * @see TaxiButtonRequest
 */
public final class TaxiButtonResponse {

	/**
	 * Mapping Objects for Response from XML-Serialization
	 * */
	public VersionCheck versioncheck;
	/**
	 * Filled only by the XStream route; mapXMLResponse never sets it.
	 */
	public Error error = null;
	/**
	 * Read from the XML element <yellow>, because parseXML maps that name onto this field.
	 */
	public Integer yellowCardCount;
	public Registration registration = null;

	/**
	 * Read from the element <gettaxi> through the field alias in parseXML.
	 */
	public AvailableTaxis availableTaxis;
	/**
	 * Filled by parsePolling on the DOM route.
	 */
	public Polling polling;
	/**
	 * Filled by parseTaxiCall on the DOM route.
	 */
	public TaxiCall taxicall;

	public static class Polling {
		public String status;
		public ArrayList<Job> jobs;

	}

	public static class Job {
		public String jobstatus;
		public String message;
		public ArrayList<Provider> providers;
	}

	public static class Provider {
		public String icon;
		public String name;
		public String phone;
		public String latitude;
		public String longitude;
		public String pickuptime;
	}

	/** response to one TaxiCall Request */
	public static class TaxiCall {
		public String requesttoken;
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

	public static class Taxi {
		public String nickid;
		public String nickname;
		public String phone;
		public int distance;
		public String status;
		public Date accepted;
	}

	public static class AndroidPushRegistrationData {
		public String deviceid;

		public int xmpport;
		public String xmppserver;
		public String xmppservice;
		public String xmppid;
		public String xmpppass;
	}

	public static class VersionCheck {
		public String currentversion;
		public boolean mandatory;
		public String url;
	}

	public static class Error {
		/** possible values :ErrorCodes.*/
		public int errorid;
		public String value;
		public String debugmessage;
	}

	public static class PushMessage {

		/**
		 * <message>              
		 *   <AndroidMessage> 
		 *     <message>
		 *       msg text
		 *     </message>
		 *  </AndroidMessage>
     *</message>   
		*     	
		*/
		public String message;

		/**
		 * further fields of the AndroidMessage element, not used
		 */
		private String payload;
		public String lockey;
		public String locargs;
		private String badge;
		private String sound;
		private String actionlockey;
		private String generateddate;
		private String project;


		public static PushMessage parseXML(String response) {
			XStream xstream = new XStream(new DomDriver());
			xstream.alias("AndroidMessage", PushMessage.class);

			// The result carries the raw input text unchanged in message; lockey, locargs and the
			// private fields stay null.
			PushMessage msg = new PushMessage();
			msg.message = response;
			Log.d("Taxi-eng", "PushMessage: " + response);
			return msg;
		}

	}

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
		/**
		 * DUMMY, needed for enum operator fromInt to know how many valid op cases exist
		 */
		LAST_AND_NOT_USED;

		
		/**
		 * tries to convert the passed in integer to an approbiate ErrorCodes enum value.
		 * @param ordinal
		 * @return null, if no ErrorCode was found for this integer, otherwise the enum
		 */
		static public ErrorCodes fromInt(int ordinal){
			ErrorCodes retval = null;
			// Only ordinals 0 through 17 map to a constant, and LAST_AND_NOT_USED (18) marks the
			// bound. For example, 7 gives LOGIN_FAILED, while 18, 25 or -1 give null.
			if(ordinal >= 0 && ordinal < LAST_AND_NOT_USED.ordinal()){
				retval = ErrorCodes.values()[ordinal]; 
			}
			return retval;
		}
	}

	public static String inputStreamToString(InputStream in) throws IOException {
		// No charset is passed, so the bytes are decoded with the platform default charset.
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
		StringBuilder stringBuilder = new StringBuilder();

		String line = null;
		while ((line = bufferedReader.readLine()) != null) {
			// Each line gets a "\n" appended, so CRLF line ends become LF and a last line without
			// a line end gains one.
			stringBuilder.append(line).append("\n");
		}

		// Closing the reader also closes the stream passed in, so callers must not reuse it.
		bufferedReader.close();
		String result = stringBuilder.toString();
		Log.d(TAG, "Response length: " + result.length());

		return result;
	}

	/**
	 * reads the status of the response element and all job elements with
	 * their provider elements into polling
	 */
	private void parsePolling(Document doc) {
		String xpathinput = "response";
		// getElementsByTagName searches the whole document, and only the first <response> element
		// is used.
		NodeList responselist = doc.getElementsByTagName(xpathinput);
		if (responselist != null && responselist.getLength() > 0) {
			Node responsenode = responselist.item(0);
			Element responselement = (Element) responsenode;
			polling = new Polling();
			// The helper returns the first <status> descendant in document order. If the
			// response's own status is missing or comes after the jobs, this picks up a job's
			// status instead.
			polling.status = GetTextOfXMLElement(responselement, "status");
		}
		xpathinput = "job";
		NodeList joblist = doc.getElementsByTagName(xpathinput);

		// run through all job - nodes
		if (joblist != null && joblist.getLength() > 0) {
			// jobs stays null when the document has no <job> element, so readers must check for
			// null rather than for an empty list.
			polling.jobs = new ArrayList<Job>();
			for (int i = 0; i < joblist.getLength(); i++) {
				Job job = new Job();
				Node jobnode = joblist.item(i);
				Element job_element = (Element) jobnode;
				job.jobstatus = GetTextOfXMLElement(job_element, "status");
				job.message = GetTextOfXMLElement(job_element, "message");

				// The search is scoped to this job element, so each job gets only the providers
				// nested inside it.
				NodeList providerlist = job_element.getElementsByTagName("provider");
				if (providerlist != null && providerlist.getLength() > 0) {
					job.providers = new ArrayList<Provider>();
					// run through all provider items
					for (int j = 0; j < providerlist.getLength(); j++) {
						Provider provider = new Provider();
						Node providernode = providerlist.item(j);
						Element provider_element = (Element) providernode;
						provider.icon = GetTextOfXMLElement(provider_element, "icon");
						provider.name = GetTextOfXMLElement(provider_element, "name");
						provider.phone = GetTextOfXMLElement(provider_element, "phone");
						provider.latitude = GetTextOfXMLElement(provider_element, "latitude");
						provider.longitude = GetTextOfXMLElement(provider_element, "longitude");
						provider.pickuptime = GetTextOfXMLElement(provider_element, "pickuptime");
						job.providers.add(provider);
					}
				}
				polling.jobs.add(job);
			}

		}
	}

	private String GetTextOfXMLElement(Element myfield, String elementname) {
		String myreturn = null;
		// Searches all descendants, not just direct children, and uses the first match.
		NodeList myList = myfield.getElementsByTagName(elementname);
		if (myList.getLength() > 0) {
			Element element = (Element) myList.item(0);
			NodeList mytextlist = element.getChildNodes();
			Node firsttext = mytextlist.item(0);
			// For <name>Max</name> the result is "Max", and for an empty <name/> it is "". The
			// method returns null only when no such element exists at all.
			myreturn = firsttext == null ? "" : new String(firsttext.getNodeValue());
			Log.i("do convert", "Text from XML-Element:" + elementname);
		}
		return myreturn;

	}

	private static final String TAG = "Taxi-eng";

	private void parseTaxiCall(Document doc) {

		// save results into structure
		String xpathinput = "response";
		NodeList responselist = doc.getElementsByTagName(xpathinput);
		if (responselist != null && responselist.getLength() > 0) {
			Node tmpnode = responselist.item(0);

			Element tmp_element = (Element) tmpnode;
			taxicall = new TaxiCall();
			// The element name comes from DataManager.PARAM_REQUESTTOKEN, so it must match the
			// server's element name; otherwise requesttoken stays null.
			taxicall.requesttoken = GetTextOfXMLElement(tmp_element, DataManager.PARAM_REQUESTTOKEN);
			Log.d(TAG, "Taxicall,Requesttoken: " + taxicall.requesttoken);
		}
	}

	private void parseRegistration(Document doc) {

		// save results into structure
		String xpathinput = "response";
		NodeList responselist = doc.getElementsByTagName(xpathinput);
		if (responselist != null && responselist.getLength() > 0) {
			Node tmpnode = responselist.item(0);

			Element tmp_element = (Element) tmpnode;
			registration = new TaxiButtonResponse.Registration();
			registration.username = GetTextOfXMLElement(tmp_element, "username");
			registration.password = GetTextOfXMLElement(tmp_element, "password");
			// The push data object is created even when the XMPP elements are missing; in that
			// case its string fields stay null and xmpport becomes 0.
			registration.androidPushRegistrationData = new AndroidPushRegistrationData();
			registration.androidPushRegistrationData.xmppserver = GetTextOfXMLElement(tmp_element, "xmppserver");

			String xmpportResult = GetTextOfXMLElement(tmp_element, "xmpport");

			// A missing or empty port becomes 0. A non-numeric value throws NumberFormatException,
			// which mapXMLResponse does not catch.
			if (xmpportResult != null && xmpportResult.length() > 0) {
				registration.androidPushRegistrationData.xmpport = Integer.parseInt(xmpportResult);
			} else {
				registration.androidPushRegistrationData.xmpport = 0;
			}

			registration.androidPushRegistrationData.xmppservice = GetTextOfXMLElement(tmp_element, "xmppservice");
			registration.androidPushRegistrationData.xmppid = GetTextOfXMLElement(tmp_element, "xmppid");
			registration.androidPushRegistrationData.xmpppass = GetTextOfXMLElement(tmp_element, "xmpppass");
			// deviceid is read from the same <response> element as the credentials, not from a
			// nested element.
			registration.androidPushRegistrationData.deviceid = GetTextOfXMLElement(tmp_element, "deviceid");

		}
	}

	/**
	 * Parses into this instance and returns it. Null is returned only when the stream could not be
	 * read. Parse and configuration failures are printed and still return this. A requesttype
	 * other than registration, taxi call or polling fills nothing.
	 */
	public TaxiButtonResponse mapXMLResponse(InputStream is, int requesttype) {
		String xmlstring = null;

		try {
			// The whole stream is read into memory first, because the DOM parser then reads from a
			// StringReader over this string.
			xmlstring = inputStreamToString(is);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if (xmlstring != null) {
			Log.d(TAG, "TaxiButtonResponse:mapXMLResponse");
			Log.d(TAG, "Response length: " + xmlstring.length());
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations so that no external entities get resolved
			try {
				// This feature name is specific to the Xerces parser. If the platform's parser
				// does not support it, the catch falls back to only switching off entity
				// expansion.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				dbf.setExpandEntityReferences(false);
			}
			DocumentBuilder db;
			try {
				db = dbf.newDocumentBuilder();
				try {
					StringReader sr = new StringReader(xmlstring);
					InputSource is2 = new InputSource(sr);
					Document doc = db.parse(is2);
					sr.close();
					/*
					 * Ab hier parse das XML-Dokument in die Objekte
					 */
					doc.getDocumentElement().normalize();

					Log.i("parseXML", "Rootelement:" + doc.getDocumentElement().getNodeName());
					// Only these three request types parse anything. Any other value leaves every
					// field unchanged, and the method still returns this.
					if (requesttype == TaxiApplication.ERequestTypeRegistration) {
						parseRegistration(doc);
					} else if (requesttype == TaxiApplication.ERequestTypeTaxiCall) {
						parseTaxiCall(doc);
					} else if (requesttype == TaxiApplication.ERequestTypePollingTaxi) {
						parsePolling(doc);
					}
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			Log.d("parseXML", "parsing XMLData");
		} else {
			return null;
		}
		return this;
	}

	public static TaxiButtonResponse parseXML(InputStream is) {
		XStream xstream = new XStream(new DomDriver());
		xstream.alias("response", TaxiButtonResponse.class);
		xstream.alias("versioncheck", VersionCheck.class);
		// gettaxi is registered both as a class alias and as a field alias. A <gettaxi> inside
		// <response> therefore fills availableTaxis as an AvailableTaxis object.
		xstream.alias("gettaxi", AvailableTaxis.class);
		xstream.alias("taxi", Taxi.class);
		xstream.alias("androidPushRegistrationData", AndroidPushRegistrationData.class);
		xstream.aliasField("gettaxi", TaxiButtonResponse.class, "availableTaxis");
		xstream.aliasField("yellow", TaxiButtonResponse.class, "yellowCardCount");
		// Permissions start from nothing, then allow null, primitives and the classes listed
		// below. XML that names any other type makes XStream throw a ForbiddenClassException
		// instead of creating the object.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { TaxiButtonResponse.class, VersionCheck.class, Error.class,
				Registration.class, AndroidPushRegistrationData.class, AvailableTaxis.class, Taxi.class,
				Polling.class, Job.class, Provider.class, TaxiCall.class, String.class, Date.class,
				ArrayList.class });
		// Returns a new object, so this route never merges into an instance that mapXMLResponse
		// has filled, or the other way round.
		return (TaxiButtonResponse) xstream.fromXML(is);
	}

	public String toDebugLogString() {
		StringBuilder sb = new StringBuilder(512);
		sb.append("response.yellowCardCount=" + yellowCardCount + "\n");

		if (error == null) {
			sb.append("response.error==null\n");
		} else {
			// An unknown id prints as null: errorid 99 gives "error.id=99 - 'null'".
			ErrorCodes errcode = ErrorCodes.fromInt(error.errorid);
			sb.append("error.id=" + error.errorid + " - '" + errcode + "'\n");
			sb.append("error.value='" + error.value + "'\n");
			sb.append("error.debug='" + error.debugmessage + "'\n");
		}

		if (versioncheck == null) {
			sb.append("response.versioncheck==null\n");
		} else {
			sb.append("versioncheck.currentversion='" + versioncheck.currentversion + "'\n");
			sb.append("versioncheck.mandatory='" + versioncheck.mandatory + "'\n");
			sb.append("versioncheck.url='" + versioncheck.url + "'\n");
		}

		if (registration == null) {
			sb.append("response.registration==null\n");
		} else {
			// Prints the registration credentials as plain text into the debug string.
			sb.append("registration.password='" + registration.password + "'\n");
			sb.append("registration.username='" + registration.username + "'\n");

			if (registration.androidPushRegistrationData == null) {
				sb.append("androidPushRegistrationData==null\n");
			} else {
				sb.append("androidPushRegistrationData.deviceid='" + registration.androidPushRegistrationData.deviceid + "'\n");
				sb.append("androidPushRegistrationData.xmppid='" + registration.androidPushRegistrationData.xmppid + "'\n");
				sb.append("androidPushRegistrationData.xmpport='" + registration.androidPushRegistrationData.xmpport + "'\n");
				sb.append("androidPushRegistrationData.xmpppass='" + registration.androidPushRegistrationData.xmpppass + "'\n");
				sb.append("androidPushRegistrationData.xmppserver='" + registration.androidPushRegistrationData.xmppserver + "'\n");
				sb.append("androidPushRegistrationData.xmppservice='" + registration.androidPushRegistrationData.xmppservice + "'\n");
			}
		}

		if (availableTaxis == null) {
			sb.append("response.availableTaxis==null\n");
		} else {
			sb.append("availableTaxis.remainingtime='" + availableTaxis.remainingtime + "'\n");
			if (availableTaxis.taxis == null) {
				sb.append("rsp.availableTaxis.taxis==null\n");
			} else {
				int cnt = availableTaxis.taxis.size();
				if (cnt == 0) {
					sb.append("rsp.availableTaxis.taxis.size()=0\n");
				} else {
					// Each taxi is printed under its index, so a list of two gives "Taxi[0]:" and
					// "Taxi[1]:" blocks; a null entry prints "Taxi==null".
					for (int i = 0; i < cnt; i++) {
						sb.append("Taxi[" + i + "]:\n");
						TaxiButtonResponse.Taxi t = availableTaxis.taxis.get(i);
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
