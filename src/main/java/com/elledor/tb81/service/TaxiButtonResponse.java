/*
 * Maps the taxi service's XML responses onto public model fields, along two separate paths.
 * mapXMLResponse buffers the stream into a string and parses it with DOM. Then, by request type,
 * it runs exactly one of parseRegistration, parseTaxiCall or parsePolling, each filling its own
 * field of this instance through GetTextOfXMLElement. The static parseXML instead lets XStream
 * build a new instance from the element and field names, restricted to an explicit list of types.
 * ErrorCodes turns a numeric errorid into a name, and toDebugLogString writes the filled fields as
 * text with secrets masked.
 */
package com.elledor.tb81.service;

import android.util.Log;

import com.elledor.tb81.DataManager;
import com.elledor.tb81.TaxiApplication;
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

public final class TaxiButtonResponse {

	private static final String	TAG	= "Taxi-eng";

	public Error				error;
	public VersionCheck			versioncheck;
	public Registration			registration;
	/**
	 * parseXML fills this from an element named gettaxi, by way of the field alias.
	 */
	public AvailableTaxis		availableTaxis;
	public TaxiCall 			taxicall;
	public Polling				polling;
	/**
	 * Integer rather than int, so a response without the yellow element leaves it null, and
	 * toDebugLogString prints null.
	 */
	public Integer				yellowCardCount;

	public static class Error {
		public int		errorid;
		public String	value;
		public String	debugmessage;
	}

	public static class VersionCheck {
		public String	currentversion;
		public boolean	mandatory;
		public String	url;
	}

	public static class Registration {
		public String						username;
		public String						password;
		public AndroidPushRegistrationData	androidPushRegistrationData;
	}

	public static class AndroidPushRegistrationData {
		public String	xmppserver;
		public int		xmpport;
		public String	xmppservice;
		public String	xmppid;
		public String	xmpppass;
		public String	deviceid;
	}

	public static class AvailableTaxis {
		public int			remainingtime;
		public List<Taxi>	taxis;
	}

	public static class TaxiCall {
		public String	requesttoken;
	}

	public static class Taxi {
		public String	nickid;
		public String	nickname;
		public String	phone;
		public int		distance;
		public String	status;
		public Date		accepted;
	}

	public static class Polling {
		public String status;	
		public ArrayList<Job> jobs;
	}

	public static class Job {
		public String message;
		public String jobstatus;
		public ArrayList<Provider> providers;
	}

	public static class Provider {
		public String name;
		public String icon;
		public String phone;
		public String pickuptime;
		public String longitude;
		public String latitude;
	}

	public enum ErrorCodes 
	{
		NO_ERROR, 							// Kein Fehler
		GENERAL, 							// Genereller Fehler
		NO_MORE_REGISTRATIONS_ALLOWED, 		// Anzahl der Registrierung ausgeschöpft
		MISSING_REQUEST_PARAM, 				// Pflichtparameter nicht vorhanden

		INVALID_REQUEST_PARAM, 				// Parameter falsch formatiert
		COUNTRY_NOT_SUPPORTED, 				// Land wird nicht unterstützt
		USER_LOCKED, 						// Benutzer gesperrt
		LOGIN_FAILED, 						// Login war nicht erfolgreich

		MAX_CUSTOMER_ACCEPTANCE_REACHED, 	// Max anzahl unbestaetigter Aufträge erreicht
		CUSTOMER_ACCEPTANCE_PENDING, 		// Kunde muss zuerst Abnahme seiner Fahrt bestaetigen
		TO_MANY_UNANSWERED_REQUESTS, 
		NO_TAXIS_IN_RANGE, 					// Kein Taxi verfuegbar

		TIMEOUT_OR_ABORTED, 				// Der Auftrag wurde abgebrochen
		NO_TAXI_REQUESTED, 					// Kein Taxi wurde abgefordert
		TAXI_INFORMATION_FAILED, 			// Taxifahrer liefert falsche Daten
		PUSH_REGISTRATION_FAILED, 			// Push Registrierung war nicht erfolgreich

		COMPLAINT_ALREADY_EXIST, 
		TD_PHONENUMBER_ALREADY_REGISTERED, 	// Telefonnummer bereits vorhanden
		
		LAST_AND_NOT_USED;					// DUMMY - nicht verwenden!!
		
		public static ErrorCodes fromInt(int i) {
			// The constants are matched by position, so their order is the wire format and
			// inserting one shifts every later id. Ids 0 to 17 map, for example 11 gives
			// NO_TAXIS_IN_RANGE; 18 (the position of LAST_AND_NOT_USED), anything larger and any
			// negative id give null.
			if (i >= 0 && i < ErrorCodes.LAST_AND_NOT_USED.ordinal()) {
				return ErrorCodes.values()[i];
			}

			return null;
		}
	}


	/**
	 * Fills this instance and returns it. Null is returned only when the stream could not be read.
	 * On a parse error the error is logged and this is still returned, with its fields as they
	 * were. ERequestTypeRegistration is registration, ERequestTypeTaxiCall is taxi call and
	 * ERequestTypePollingTaxi is polling; any other requesttype only logs. Fields from an earlier
	 * call are not cleared.
	 */
	public TaxiButtonResponse mapXMLResponse(InputStream is, int requesttype) {

		String xmlstring = null;
		try {
			// The whole body is read into memory first, so DOM parsing works on a string and the
			// stream is already closed by the time parsing starts.
			xmlstring = inputStreamToString(is);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (xmlstring != null) {
			Log.d(TAG, "TaxiButtonResponse:mapXMLResponse");
			Log.d(TAG, "length: " + xmlstring.length());
	        // DOM parse
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        // Features must be set on the factory before newDocumentBuilder, because a builder
	        // takes its configuration at creation.
	        try {
	        	// do not resolve external entities of the received document
	        	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (ParserConfigurationException e) {
	        	// parser does not support these features
	        }
	        
			try {
				DocumentBuilder db = dbf.newDocumentBuilder();
					try {
						StringReader rdr = new StringReader(xmlstring);
						InputSource is1 = new InputSource(rdr);
						Document doc = db.parse(is1);
						
						rdr.close();
						// normalize merges adjacent text nodes. This matters because
						// GetTextOfXMLElement reads only the first child node, so a value split
						// into several text nodes is read whole.
						doc.getDocumentElement().normalize();
						Log.i("parseXML", "Rootelement:" + doc.getDocumentElement().getNodeName());
						
						// Each branch writes only its own field (registration, taxicall or
						// polling). The other fields keep whatever an earlier call left in them.
						if (requesttype == TaxiApplication.ERequestTypeRegistration) {
							parseRegistration(doc);
						}
						else if (requesttype == TaxiApplication.ERequestTypeTaxiCall) {
							parseTaxiCall(doc);
						}
						else if (requesttype == TaxiApplication.ERequestTypePollingTaxi) {
							parsePolling(doc);
						}
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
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
	 * Reads from the first <response> element, taking each value from the first matching element
	 * at any depth. Missing elements give null and empty ones "", and a missing or empty xmpport
	 * gives 0.
	 */
	private void parseRegistration(Document doc) {
		NodeList nList = doc.getElementsByTagName("response");
		if (nList != null) {
			if (nList.getLength() > 0) {
			Node nNode = nList.item(0);
			// getElementsByTagName returns only elements, so this cast holds. The lookups below
			// search every depth under the first response element, in document order.
			Element eElement = (Element) nNode;
			// A new Registration replaces any earlier one, so a value missing from this response
			// becomes null rather than keeping an old value.
			registration = new Registration();
			registration.username = GetTextOfXMLElement(eElement, "username");
			registration.password = GetTextOfXMLElement(eElement, "password");
			registration.androidPushRegistrationData = new AndroidPushRegistrationData();
			registration.androidPushRegistrationData.xmppserver = GetTextOfXMLElement(eElement, "xmppserver");
			String portresult = GetTextOfXMLElement(eElement, "xmpport");
			if (portresult != null && portresult.length() > 0) {
				// For example, "5222" gives 5222. Text that is not a plain decimal int, including
				// surrounding spaces, throws NumberFormatException. Only SAX, IO and
				// parser-configuration exceptions are caught in mapXMLResponse, so this exception
				// reaches its caller.
				registration.androidPushRegistrationData.xmpport = Integer.parseInt(portresult);
			} else {
				registration.androidPushRegistrationData.xmpport = 0;
			}
			registration.androidPushRegistrationData.xmppservice = GetTextOfXMLElement(eElement, "xmppservice");
			registration.androidPushRegistrationData.xmppid = GetTextOfXMLElement(eElement, "xmppid");
			registration.androidPushRegistrationData.xmpppass = GetTextOfXMLElement(eElement, "xmpppass");
			registration.androidPushRegistrationData.deviceid = GetTextOfXMLElement(eElement, "deviceid");
			}
		}
	}
	
	private void parseTaxiCall(Document doc) {
		NodeList nList = doc.getElementsByTagName("response");
		if (nList != null) {
			if (nList.getLength() > 0) {
			Node nNode = nList.item(0);
			Element eElement = (Element) nNode;
			taxicall = new TaxiCall();
			// The element name comes from DataManager.PARAM_REQUESTTOKEN. If that element is
			// absent, taxicall is still created, with a null requesttoken.
			taxicall.requesttoken = GetTextOfXMLElement(eElement, DataManager.PARAM_REQUESTTOKEN);
			Log.d(TAG, "Taxicall,Requesttoken: " + taxicall.requesttoken);
			}
		}
	}

	private void parsePolling(Document doc) {
		NodeList nList = doc.getElementsByTagName("response");
		if (nList != null) {
			if (nList.getLength() > 0) {
			Node nNode = nList.item(0);
			Element eElement = (Element) nNode;
			polling = new Polling();
			// The search for status runs at any depth. If the response carries no status of its
			// own before the first job, this picks up that job's status instead.
			polling.status = GetTextOfXMLElement(eElement, "status");
			}
		}
		// Jobs are searched in the whole document, not just under response, and are added in
		// document order.
		NodeList nList2 = doc.getElementsByTagName("job");
		if (nList2 != null) {
			if (nList2.getLength() > 0) {
			// The list is created only when at least one job exists. With no job elements,
			// polling.jobs stays null rather than empty.
			polling.jobs = new ArrayList<Job>();
			for (int i = 0; i < nList2.getLength(); i++) {
				Job job = new Job();
				Node nNode = nList2.item(i);
				Element eElement = (Element) nNode;
				// The same depth rule applies here: a job without its own status takes the first
				// status found inside its providers.
				job.jobstatus = GetTextOfXMLElement(eElement, "status");
				job.message = GetTextOfXMLElement(eElement, "message");
				// Providers are looked up only inside this job. job.providers stays null when the
				// job has none.
				NodeList nList3 = eElement.getElementsByTagName("provider");
				if (nList3 != null) {
					if (nList3.getLength() > 0) {
						job.providers = new ArrayList<Provider>();
		                for (int j = 0; j < nList3.getLength(); j++) {
		                	Provider provider = new Provider();
		                	Node nNode2 = nList3.item(j);
		                	Element eElement2 = (Element) nNode2;
		                	provider.icon = GetTextOfXMLElement(eElement2, "icon");
		                	provider.name = GetTextOfXMLElement(eElement2, "name");
		                	provider.phone = GetTextOfXMLElement(eElement2, "phone");
		                	provider.latitude = GetTextOfXMLElement(eElement2, "latitude");
		                	provider.longitude = GetTextOfXMLElement(eElement2, "longitude");
		                	provider.pickuptime = GetTextOfXMLElement(eElement2, "pickuptime");
		                	job.providers.add(provider);
		                }
					}
				}
				polling.jobs.add(job);
			}
			}
		}
	}
	
	public static String inputStreamToString(InputStream is) throws IOException {
	  // InputStreamReader without a charset uses the platform default encoding. br.close also
	  // closes the given stream.
	  BufferedReader br = new BufferedReader(new InputStreamReader(is));
	  StringBuilder sb = new StringBuilder();
	  String line;
	  while ((line = br.readLine()) != null) {
	    sb.append(line);
	    // readLine drops each line ending and one "\n" is put back, so "a\r\nb" becomes "a\nb\n".
	    // Any non-empty result therefore ends with a newline.
	    sb.append("\n");
	  }
	  br.close();
	  String ret = sb.toString();
	  Log.d(TAG, "read length: " + ret.length());
	  return ret;
	}	

	/**
	 * Returns the value of the first child of the first matching descendant, "" if that element
	 * is empty, or null if no such element exists. Text split across several child nodes yields
	 * only the first part.
	 */
	private String GetTextOfXMLElement(Element eElement, String elementname) {
		String result = null;
        NodeList element = eElement.getElementsByTagName(elementname);
        if (element.getLength() > 0) {
                Element e1= (Element) element.item(0);
                NodeList mytextlist = e1.getChildNodes();
                if (mytextlist.item(0) != null) {
                        result = new String(mytextlist.item(0).getNodeValue());
                } else {
                        result = "";
                }
                Log.i("do convert", "Text from XML-Element:" + elementname);
        }
        return result;		
	}

	public static TaxiButtonResponse parseXML(InputStream is) {
		XStream xstream = new XStream(new DomDriver());
		// make shorter name
		xstream.alias("response", TaxiButtonResponse.class);
		xstream.alias("versioncheck", VersionCheck.class);
		xstream.alias("gettaxi", AvailableTaxis.class);
		xstream.alias("taxi", Taxi.class);
		xstream.alias("androidPushRegistrationData", AndroidPushRegistrationData.class);
		// aliasField maps elements whose names differ from the Java fields: gettaxi fills
		// availableTaxis, and yellow fills yellowCardCount.
		xstream.aliasField("gettaxi", TaxiButtonResponse.class, "availableTaxis");
		xstream.aliasField("yellow", TaxiButtonResponse.class, "yellowCardCount");
		// only the response model types may be created from the document
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] {
				TaxiButtonResponse.class,
				Error.class,
				VersionCheck.class,
				Registration.class,
				AndroidPushRegistrationData.class,
				AvailableTaxis.class,
				TaxiCall.class,
				Taxi.class,
				Polling.class,
				Job.class,
				Provider.class,
				String.class,
				Integer.class,
				Date.class,
				ArrayList.class
		});
		// Unlike mapXMLResponse, this returns a fresh object that was never filled by a DOM parse.
		return (TaxiButtonResponse) xstream.fromXML(is);
	}

	public static class PushMessage {
		public String	lockey;
		public String	locargs;
		public String	message;
		@SuppressWarnings("unused")
		private String	payload;
		@SuppressWarnings("unused")
		private String	badge;
		@SuppressWarnings("unused")
		private String	sound;
		@SuppressWarnings("unused")
		private String	actionlockey;
		@SuppressWarnings("unused")
		private String	project;
		@SuppressWarnings("unused")
		private String	generateddate;


		// TODO: parse the received xml pushmessage
		public static PushMessage parseXML(String message) {
			XStream xstream = new XStream(new DomDriver());
			xstream.alias("AndroidMessage", PushMessage.class);

			PushMessage pm = new PushMessage();
			Log.d(TAG, "PushMessage: " + message);

			// The returned object carries the received text unparsed in message, and its other
			// fields stay null.
			pm.message = message;
			
			return pm;
		}
	}

	public String toDebugLogString() {

		// 512 is only the starting capacity; the builder grows as needed.
		StringBuilder sb = new StringBuilder(512);

		// Only error, versioncheck, registration and availableTaxis are written out below, along
		// with this count. taxicall and polling are not.
		sb.append("response.yellowCardCount=" + this.yellowCardCount + "\n");

		if (this.error == null) {
			sb.append("response.error==null\n");
		} else {
			// fromInt gives null for ids outside the enum, so an errorid of 42 prints as
			// "error.id=42 - 'null'".
			ErrorCodes eid = ErrorCodes.fromInt(this.error.errorid);
			sb.append("error.id=" + this.error.errorid + " - '" + eid + "'\n");
			sb.append("error.value='" + this.error.value + "'\n");
			sb.append("error.debug='" + this.error.debugmessage + "'\n");
		}

		if (this.versioncheck == null) {
			sb.append("response.versioncheck==null\n");
		} else {
			sb.append("versioncheck.currentversion='" + this.versioncheck.currentversion + "'\n");
			sb.append("versioncheck.mandatory='" + this.versioncheck.mandatory + "'\n");
			sb.append("versioncheck.url='" + this.versioncheck.url + "'\n");
		}

		if (this.registration == null) {
			sb.append("response.registration==null\n");
		} else {
			// Both passwords are always printed as *** whatever their value, so this text can be
			// logged.
			sb.append("registration.password='***'\n");
			sb.append("registration.username='" + this.registration.username + "'\n");
			if (this.registration.androidPushRegistrationData == null) {
				sb.append("androidPushRegistrationData==null\n");
			} else {
				sb.append("androidPushRegistrationData.deviceid='" + this.registration.androidPushRegistrationData.deviceid + "'\n");
				sb.append("androidPushRegistrationData.xmppid='" + this.registration.androidPushRegistrationData.xmppid + "'\n");
				sb.append("androidPushRegistrationData.xmpport='" + this.registration.androidPushRegistrationData.xmpport + "'\n");
				sb.append("androidPushRegistrationData.xmpppass='***'\n");
				sb.append("androidPushRegistrationData.xmppserver='" + this.registration.androidPushRegistrationData.xmppserver + "'\n");
				sb.append("androidPushRegistrationData.xmppservice='" + this.registration.androidPushRegistrationData.xmppservice + "'\n");
			}
		}

		if (this.availableTaxis == null) {
			sb.append("response.availableTaxis==null\n");
		} else {
			sb.append("availableTaxis.remainingtime='" + this.availableTaxis.remainingtime + "'\n");
			// availableTaxis.taxis

			if (this.availableTaxis.taxis == null) {
				sb.append("rsp.availableTaxis.taxis==null\n");
			} else {
				final int numTaxis = this.availableTaxis.taxis.size();

				if (numTaxis == 0) {
					sb.append("rsp.availableTaxis.taxis.size()=0\n");
				} else {
					for (int i = 0; i < numTaxis; ++i) {
						sb.append("Taxi[" + i + "]:\n");

						Taxi t = this.availableTaxis.taxis.get(i);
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
