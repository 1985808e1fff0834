package com.elledor.tb34.service;

import android.util.Log;

import com.elledor.tb34.DataManager;
import com.elledor.tb34.TaxiApplication;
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
import java.util.Collection;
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
 * Ergebnis ganz allgemin für den Mobill Request<br>
 * <br>
 * <br>
 * Enthält alle XML Nodes unter einem &#60response&#62 Knoten<br>
 */
public final class TaxiButtonResponse {
	/**
	 * <b>Optional:</b> If the request was a successful taxi call request , the response includes the request token.<br>
	 * This token is used for all the following calls to identify the Taxibutton session.
	 */
	public static class TaxiCall {
		public String requesttoken;// The request token
	}

	/**
	 * <b>Optional:</b> If the request was a successful registration request , the response includes the Taxibutton username and the
	 * Taxibutton password.<br>
	 */
	public static class Registration {
		public String username;// The assigned Taxibutton username
		public String password;// The asscoiated Taxibutton password
		public AndroidPushRegistrationData androidPushRegistrationData; // Registrierungsdaten für Android Push
	}

	public static class AndroidPushRegistrationData {
		/** The jabber server name */
		public String xmppserver; // Tag:xmppserver
		/** The jabber server port number */
		public int xmpport; // Tag:xmpport
		public String xmppservice; // Tag:xmppservice
		/** The jabber user password */
		public String xmpppass; // Tag:xmpppass
		/** <b>Optional:</b> The jabber device identifier */
		public String deviceid;// Tag:deviceid
		/** The jabber user jid */
		public String xmppid; // Tag:xmppid
	}

	/**
	 * <b>Optional:</b> A detailed list of all taxis, that received the associted taxi call request.
	 */
	public static class AvailableTaxis {
		/** The timespan the polling request should stop */
		public int remainingtime;// remainingtime
		public List<Taxi> taxis;// <taxi>
	}

	public static class Taxi {
		public Date accepted;// accepted
		public String nickid;// id
		public String nickname;// name
		public String phone;// phone
		/** The distance to requester */
		public int distance; // distance
		public String status;
	}

	/**
	 * <b>Optional:</b> If a request could not be processed successfully, the error details included in the response.
	 */
	public static class Error {
		// The log message identifier
		public int errorid;
		// The value of the requested field that caused the error
		public String value;
		// The debug message
		public String debugmessage;
	}

	/**
	 * fromInt maps the server's errorid to ordinal(), so the order of the constants must stay as
	 * it is. New codes go just before LAST_AND_NOT_USED.
	 */
	public enum ErrorCodes {
		/**
		 * NO ERROR occured - everything is FINE<br>
		 * This means also that response.error==null
		 */
		NO_ERROR,// 0

		/**
		 * General error
		 */
		GENERAL,// 1
		/**
		 * No more registrations allowed
		 */
		NO_MORE_REGISTRATIONS_ALLOWED, // 2

		/**
		 * Missing mandatory request parameter
		 */
		MISSING_REQUEST_PARAM, // 3

		/**
		 * Invalid request parameter
		 */
		INVALID_REQUEST_PARAM, // 4

		/**
		 * Country does not support Taxibutton
		 */
		COUNTRY_NOT_SUPPORTED, // 5

		/**
		 * User was locked to to too less acceptance
		 */
		USER_LOCKED, // 6

		/**
		 * login failed
		 */
		LOGIN_FAILED, // 7

		/**
		 * A customer's maximum acceptance was reached
		 */
		MAX_CUSTOMER_ACCEPTANCE_REACHED, // 8

		/**
		 * Customer acceptance for username not confirmed
		 */
		CUSTOMER_ACCEPTANCE_PENDING,// 9

		/**
		 * To many unanswered taxi requests
		 */
		TO_MANY_UNANSWERED_REQUESTS, // 10

		/**
		 * No taxis in taxi pickup range available
		 */
		NO_TAXIS_IN_RANGE, // 11

		/**
		 * Taxibutton call aborted because of timeout or explicit abort
		 */
		TIMEOUT_OR_ABORTED, // 12

		/**
		 * No taxi requested
		 */
		NO_TAXI_REQUESTED, // 13

		/**
		 * Could not receive taxi information from DB
		 */
		TAXI_INFORMATION_FAILED, // 14

		/**
		 * Push registration data could not be retrieved - mobile push not activated
		 */
		PUSH_REGISTRATION_FAILED, // 15

		/**
		 * A complaint already exist for this user
		 */
		COMPLAINT_ALREADY_EXIST,// 16

		/**
		 * TaxiDirekt phone number already registered for other user
		 */
		TD_PHONENUMBER_ALREADY_REGISTERED,// 17

		/**
		 * Zum Prüfen auf Grenzen
		 */
		LAST_AND_NOT_USED;
		/**
		 * Example: 11 gives NO_TAXIS_IN_RANGE. 18 or more, or a negative value, gives null, so
		 * callers must handle null.
		 */
		public static ErrorCodes fromInt(int ord) {
			ErrorCodes ret = null;
			if (ord >= 0 && ord < LAST_AND_NOT_USED.ordinal()) {
				ret = ErrorCodes.values()[ord];
			}
			return ret;
		}
	}

	/**
	 * <b>Optional:</b> Versionsinformationen
	 */
	public static class VersionCheck {
		public String currentversion; // "currentversion
		public String url;// "url"
		public boolean mandatory;// "mandatory"
	}

	public static class Provider {
		public String latitude;
		public String longitude;
		public String phone;
		public String icon;
		public String name;
		public String pickuptime;
		public Provider() {
		}
	}

	public static class Job {
		public ArrayList<Provider> providers;
		public String jobstatus;
		public String message; // Friendly message

		public Job() {
		}
	}

	public static class Polling {
		public ArrayList<Job> jobs;
		public String status;

		public Polling() {
		}
	}

	/** Anzahl gelber Karten (Tag: yellow) */
	public Integer yellowCardCount;
	public VersionCheck versioncheck;
	public AvailableTaxis availableTaxis;
	public Polling polling;

	public Registration registration;
	/** Wird nach einer abgesetzten Bestellung gefüllt */
	public TaxiCall taxicall;
	/** Wird gefüllt falls ein fehler auftritt */
	public Error error;
	/**
	 * Static so the static helpers and the nested PushMessage can log with it.
	 */
	private final static String TAG = "Taxi-eng";

	public TaxiButtonResponse() {
	}

	/**
	 * Erzeugt die internen Darstellungslassen
	 * 
	 * @param is
	 *            new ByteArrayInputStream(request.getBytes("UTF-8"))
	 * @return Basisobject welches später evtl über iNstanceOf ausgewertet wird
	 * @see com.thoughtworks.xstream.XStream
	 */
	public static TaxiButtonResponse parseXML(InputStream is) {
		// Maps the whole <response> document onto the public fields through the aliases below.
		XStream xstream = new XStream(new DomDriver());

		// NONE clears all earlier permissions, so it must come first. Otherwise it would wipe the
		// permissions added after it.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		// Needed to build the List and ArrayList fields. Any new class reachable from the response
		// must be added to allowTypes, or fromXML refuses it.
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypes(new Class[] { String.class, Date.class, TaxiButtonResponse.class, VersionCheck.class,
				AvailableTaxis.class, Taxi.class, Registration.class, AndroidPushRegistrationData.class, TaxiCall.class,
				Error.class, Polling.class, Job.class, Provider.class });

		xstream.alias("response", TaxiButtonResponse.class);

		xstream.alias("versioncheck", VersionCheck.class);
		// Together with the aliasField below, this maps <gettaxi> under <response> onto
		// availableTaxis.
		xstream.alias("gettaxi", AvailableTaxis.class);
		xstream.alias("taxi", Taxi.class);
		xstream.alias("androidPushRegistrationData", AndroidPushRegistrationData.class);

		xstream.aliasField("gettaxi", TaxiButtonResponse.class, "availableTaxis");
		xstream.aliasField("yellow", TaxiButtonResponse.class, "yellowCardCount");

		// Elements that match no field or alias make fromXML throw, so every new server tag needs
		// a field or an alias here.
		return (TaxiButtonResponse) xstream.fromXML(is);
	}

	/**
	 * Liest die XML Antwort per DOM und füllt je nach Requesttyp (ERequestTypeRegistration=Registrierung, ERequestTypeTaxiCall=Taxicall,
	 * ERequestTypePollingTaxi=Polling) diese Instanz
	 * 
	 * @param is
	 * @return diese Instanz, oder null wenn der Stream nicht gelesen oder nicht als XML geparst werden konnte
	 */
	public TaxiButtonResponse mapXMLResponse(InputStream is, int mRequest) {

		String xmlstring = null;
		try {
			// The whole text is read first so it can be logged before parsing. An empty stream
			// gives "", not null, so parsing still runs.
			xmlstring = inputStreamToString(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (xmlstring != null) {
			Log.d(TAG, "TaxiButtonResponse:mapXMLResponse");
			Log.d(TAG, "Response length: " + xmlstring.length());

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keine DTDs bzw. externen Entities aus der Serverantwort verarbeiten
			try {
				// This feature name is specific to Xerces. Parsers that do not know it throw
				// ParserConfigurationException, and in that case entity expansion is turned off
				// instead.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				dbf.setExpandEntityReferences(false);
			}
			DocumentBuilder db;
			try {

				db = dbf.newDocumentBuilder();
				try {
					StringReader reader = new StringReader(xmlstring);
					InputSource inputSource = new InputSource(reader);
					Document doc = db.parse(inputSource);
					reader.close();
					// Merges adjacent text nodes. GetTextOfXMLElement reads only the first child
					// node, so without this it could get just part of a value.
					doc.getDocumentElement().normalize();
					Log.i("parseXML", "Rootelement:" + doc.getDocumentElement().getNodeName());

					if (mRequest == TaxiApplication.ERequestTypeRegistration) {
						// Es war ein Registrierrequest, diese Antwort wird analysiert
						this.parseRegistration(doc);
					} else if (mRequest == TaxiApplication.ERequestTypeTaxiCall) {
						// Taxicall wurde aufgerufen
						this.parseTaxiCall(doc);

					} else if (mRequest == TaxiApplication.ERequestTypePollingTaxi) {
						// Polling wurde durchgeführt
						this.parsePolling(doc);

					}
				} catch (SAXException e) {
					e.printStackTrace();
					return null;
				} catch (IOException e) {
					e.printStackTrace();
				}

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}

			Log.d("parseXML", "parsing XMLData");
			return this;
		}
		return null;
	}

	/**
	 * Haelt die Registrierdaten in dieserInstanz readonly
	 * 
	 * @param doc
	 */
	private void parseRegistration(Document doc) {
		// Tags are searched among all descendants of <response>, so the first <username>,
		// <password> or similar anywhere in the document wins.
		NodeList tags = doc.getElementsByTagName("response");
		if (tags != null) {
			if (tags.getLength() > 0) {
				Node tnode = tags.item(0);
				Element mnode = (Element) tnode;
				this.registration = new Registration();
				this.registration.username = GetTextOfXMLElement(mnode, "username");
				this.registration.password = GetTextOfXMLElement(mnode, "password");
				this.registration.androidPushRegistrationData = new AndroidPushRegistrationData();
				String portresult;
				this.registration.androidPushRegistrationData.xmppserver = GetTextOfXMLElement(mnode, "xmppserver");
				// A missing or empty <xmpport> gives port 0. Non-numeric text throws
				// NumberFormatException, which the catch blocks in mapXMLResponse do not catch.
				portresult = GetTextOfXMLElement(mnode, "xmpport");
				if (portresult != null) {
					this.registration.androidPushRegistrationData.xmpport = Integer.parseInt(portresult);
				} else {
					this.registration.androidPushRegistrationData.xmpport = 0;
				}
				this.registration.androidPushRegistrationData.xmppservice = GetTextOfXMLElement(mnode, "xmppservice");
				this.registration.androidPushRegistrationData.xmppid = GetTextOfXMLElement(mnode, "xmppid");
				this.registration.androidPushRegistrationData.xmpppass = GetTextOfXMLElement(mnode, "xmpppass");
				this.registration.androidPushRegistrationData.deviceid = GetTextOfXMLElement(mnode, "deviceid");
			}
		}
	}

	/**
	 * Closes the given stream. Line breaks are turned into "\n", and one is added after the last
	 * line too. Example: "a\r\nb" becomes "a\nb\n". Uses the default charset, which on Android is
	 * UTF-8.
	 */
	public static String inputStreamToString(InputStream is) throws IOException {
		String line = "";
		StringBuilder total = new StringBuilder();

		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		while ((line = rd.readLine()) != null) {
			total.append(line).append("\n");

		}
		rd.close();
		String result = total.toString();
		Log.d(TAG, "Read response, length: " + result.length());

		return result;
	}

	/**
	 * Returns the value of the first child node of the first matching descendant, at any depth. A
	 * missing element gives null, and so does an empty one: <username></username> gives null, not
	 * "".
	 */
	private String GetTextOfXMLElement(Element element, String elementname) {
		NodeList myList = element.getElementsByTagName(elementname);
		Element myElement;
		Node mytextnode;
		String result;
		if (myList.getLength() > 0) {
			myElement = (Element) myList.item(0);

			NodeList mytextlistnodes = myElement.getChildNodes();
			mytextnode = mytextlistnodes.item(0);

			// leeres Element liefert keinen Textknoten
			if (mytextnode == null) {
				return null;
			}
			result = new String(mytextnode.getNodeValue());
			Log.i("do convert", "Text from XML-Element:" + elementname);
		} else {
			result = null;
		}
		return result;
	}

	private void parseTaxiCall(Document doc) {
		NodeList tags = doc.getElementsByTagName("response");

		if (tags != null) {
			if (tags.getLength() > 0) {
				Node tnode = tags.item(0);
				Element mnode = (Element) tnode;
				this.taxicall = new TaxiCall();
				// The tag name comes from DataManager.PARAM_REQUESTTOKEN. If it is missing,
				// requesttoken stays null.
				this.taxicall.requesttoken = GetTextOfXMLElement(mnode, DataManager.PARAM_REQUESTTOKEN);
				Log.d(TAG, "Taxicall,Requesttoken: " + this.taxicall.requesttoken);
			}
		}

	}

	private void parsePolling(Document doc) {
		NodeList tags = doc.getElementsByTagName("response");
		if (tags != null) {
			if (tags.getLength() > 0) {
				Node tnode = tags.item(0);
				Element mnode = (Element) tnode;
				this.polling = new Polling();
				// Searches all descendants in document order. If <response> has no <status> before
				// its jobs, this picks up the first job's status.
				this.polling.status = GetTextOfXMLElement(mnode, "status");
			}
		}

		// <job> elements are collected from the whole document. Jobs are added to this.polling,
		// which is created above only when a <response> element exists.
		NodeList joblist = doc.getElementsByTagName("job");
		if (joblist != null) {
			if (joblist.getLength() > 0) {
				// Joblist hat Elemente
				this.polling.jobs = new ArrayList<Job>();
				for (int i = 0; i < joblist.getLength(); i++) {
					Job myjob = new Job();
					Node tnode = joblist.item(i);
					Element jobnode = (Element) tnode;
					// Searched inside this job only, but also in its nested providers.
					myjob.jobstatus = GetTextOfXMLElement(jobnode, "status");
					myjob.message = GetTextOfXMLElement(jobnode, "message");

					NodeList providers = jobnode.getElementsByTagName("provider");
					if (providers != null) {
						if (providers.getLength() > 0) {
							// Es gibt Provider
							myjob.providers = new ArrayList<Provider>();
							for (int j = 0; j < providers.getLength(); j++) {
								Provider myprovider = new Provider();
								tnode = providers.item(j);
								Element myprovidernode = (Element) tnode;
								myprovider.icon = GetTextOfXMLElement(myprovidernode, "icon");
								myprovider.name = GetTextOfXMLElement(myprovidernode, "name");
								myprovider.phone = GetTextOfXMLElement(myprovidernode, "phone");
								myprovider.latitude = GetTextOfXMLElement(myprovidernode, "latitude");
								myprovider.longitude = GetTextOfXMLElement(myprovidernode, "longitude");
								myprovider.pickuptime = GetTextOfXMLElement(myprovidernode, "pickuptime");
								myjob.providers.add(myprovider);
							}
						}
					}

					this.polling.jobs.add(myjob);

				}
			}

		}

	}

	/**
	 * Diese Methode wandelt Daten in Lesbare Form für den developer um<br>
	 * Keine Lokalisierung!<br>
	 * 
	 * @return String mit fertig formatierten Daten
	 */
	public String toDebugLogString() {

		StringBuilder result = new StringBuilder(512);

		// Alle Daten werden hin gewandelt

		result.append("response.yellowCardCount=" + this.yellowCardCount + "\n");
		if (this.error == null) {
			result.append("response.error==null\n");
		} else {
			// An unknown errorid prints as 'null' here.
			ErrorCodes enm = ErrorCodes.fromInt(this.error.errorid);

			result.append("error.id=" + this.error.errorid + " - '" + enm + "'\n");
			result.append("error.value='" + this.error.value + "'\n");
			result.append("error.debug='" + this.error.debugmessage + "'\n");
		}
		if (this.versioncheck == null) {
			result.append("response.versioncheck==null\n");
		} else {
			result.append("versioncheck.currentversion='" + this.versioncheck.currentversion + "'\n");
			result.append("versioncheck.mandatory='" + this.versioncheck.mandatory + "'\n");
			result.append("versioncheck.url='" + this.versioncheck.url + "'\n");
		}
		if (this.registration == null) {
			result.append("response.registration==null\n");
		} else {
			result.append("registration.password='" + this.registration.password + "'\n");
			result.append("registration.username='" + this.registration.username + "'\n");
			if (this.registration.androidPushRegistrationData == null) {
				result.append("androidPushRegistrationData==null\n");
			} else {
				result.append("androidPushRegistrationData.deviceid='" + this.registration.androidPushRegistrationData.deviceid + "'\n");
				result.append("androidPushRegistrationData.xmppid='" + this.registration.androidPushRegistrationData.xmppid + "'\n");
				result.append("androidPushRegistrationData.xmpport='" + this.registration.androidPushRegistrationData.xmpport + "'\n");
				result.append("androidPushRegistrationData.xmpppass='" + this.registration.androidPushRegistrationData.xmpppass + "'\n");
				result.append("androidPushRegistrationData.xmppserver='" + this.registration.androidPushRegistrationData.xmppserver
						+ "'\n");
				result.append("androidPushRegistrationData.xmppservice='" + this.registration.androidPushRegistrationData.xmppservice
						+ "'\n");
			}
		}

		if (this.availableTaxis == null) {
			result.append("response.availableTaxis==null\n");
		} else {
			result.append("availableTaxis.remainingtime='" + this.availableTaxis.remainingtime + "'\n");

			if (this.availableTaxis.taxis == null) {
				result.append("rsp.availableTaxis.taxis==null\n");
			} else {
				int size = this.availableTaxis.taxis.size();
				if (size == 0) {
					result.append("rsp.availableTaxis.taxis.size()=0\n");
				} else {
					for (int i = 0; i < size; i++) {
						result.append("Taxi[" + i + "]:" + "\n");
						Taxi taxis = this.availableTaxis.taxis.get(i);
						if (taxis == null) {
							result.append("Taxi==null\n");
						} else {
							result.append("taxi.nickId='" + taxis.nickid + "'\n");
							result.append("taxi.nickName='" + taxis.nickname + "'\n");
							result.append("taxi.phone='" + taxis.phone + "'\n");
							result.append("taxi.distance='" + taxis.distance + "'\n");
							result.append("taxi.accepted='" + taxis.accepted + "'\n");
						}
					}
				}
			}
		}
		return result.toString();
	}

	// Push
	public static class PushMessage {
		private String project;
		private String actionlockey;
		public String locargs;
		public String lockey;
		public String message;
		private String generateddate;
		private String payload;
		private String sound;
		private String badge;

		/**
		 * Keeps the raw text in message. All other fields stay null.
		 */
		public static PushMessage parseXML(String message) {
			XStream xstream = new XStream(new DomDriver());

			xstream.alias("AndroidMessage", PushMessage.class);
			PushMessage result = new PushMessage();
			Log.d(TAG, "PushMessage: " + message);
			result.message = message;

			return result;
		}

	}

}
