/*
 * Models a backend response and fills it in two independent ways. mapXMLResponse reads the stream
 * into a string, parses it with DOM and, depending on the request type, fills exactly one of
 * registration, taxicall or polling on this instance. The static parseXML instead lets XStream
 * build a whole new instance, restricted by isResponseType to this class, its nested classes and a
 * few basic types. toDebugLogString renders the main fields for logging, with passwords hidden.
 */
package com.elledor.tb30.service;

import android.util.Log;

import com.elledor.tb30.DataManager;
import com.elledor.tb30.TaxiApplication;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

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
 * List of all possible Elements of the Backend Response.
 * 
 */

public final class TaxiButtonResponse {

	private static final String TAG = "Taxi-eng";

	/**
	 * Each field stays null when the matching element is absent; mapXMLResponse only ever sets
	 * registration, taxicall or polling.
	 */
	public VersionCheck versioncheck;
	public Error error;
	public AvailableTaxis availableTaxis;
	/**
	 * Filled from the element yellow through the aliasField call in parseXML.
	 */
	public Integer yellowCardCount;
	public Registration registration;
	public TaxiCall taxicall;
	public Polling polling;
	
	public static class Provider {
		public String icon;
		public String name;
		public String phone;
		public String latitude;
		public String longitude;
		public String pickuptime;
	}

	public static class Job {
		public String jobstatus;
		public String message;
		public ArrayList<Provider> providers;
	}	
	
	public static class Polling {
		public String status;
		public ArrayList<Job> jobs;
	}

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
		public Date accepted;
		public String status;
	}

	public static class AndroidPushRegistrationData {
		public String deviceid;
		public String xmppid;
		public String xmppserver;
		public int xmpport;
		public String xmppservice;
		public String xmpppass;
	}

	public static class VersionCheck {
		public String currentversion;
		public boolean mandatory;
		public String url;
	}

	public static class Error {
		public int errorid;
		public String value;
		public String debugmessage;
	}
	
	public static class PushMessage {		

		private String project;
		private String payload;

		private String badge;
		private String actionlockey;
		private String generateddate;
		private String sound;
		public String lockey;
		public String message;

		public String locargs;
		
		// The raw message text is stored as-is; no XML mapping is applied.
		public static PushMessage parseXML(String msg) {
			XStream xstream = new XStream(new DomDriver());
			xstream.alias("AndroidMessage", PushMessage.class);
			PushMessage p = new PushMessage ();
			Log.d(TAG, "PushMessage: "+msg);
			p.message = msg;
			return p;
		}	
	}

	/**
	 * Numeric error ids map to constants by ordinal, so reordering or inserting constants changes
	 * the meaning of every later id.
	 */
	public enum ErrorCodes {
		NO_ERROR, GENERAL, NO_MORE_REGISTRATIONS_ALLOWED, MISSING_REQUEST_PARAM, INVALID_REQUEST_PARAM, COUNTRY_NOT_SUPPORTED, USER_LOCKED, LOGIN_FAILED, MAX_CUSTOMER_ACCEPTANCE_REACHED, CUSTOMER_ACCEPTANCE_PENDING, TO_MANY_UNANSWERED_REQUESTS, NO_TAXIS_IN_RANGE, TIMEOUT_OR_ABORTED, NO_TAXI_REQUESTED, TAXI_INFORMATION_FAILED, PUSH_REGISTRATION_FAILED, COMPLAINT_ALREADY_EXIST, TD_PHONENUMBER_ALREADY_REGISTERED, LAST_AND_NOT_USED;

		/**
		 * Ids 0 to 17 return a constant, for example 7 gives LOGIN_FAILED; 18, the sentinel
		 * LAST_AND_NOT_USED, and negative ids return null.
		 */
		public static ErrorCodes fromInt(int x) {
			return (x >= 0 && x < LAST_AND_NOT_USED.ordinal()) ? values()[x] : null;
		}
	}
	
	/**
	 * Reads the status from the first response element, then every job element anywhere in the
	 * document, each with its nested providers.
	 */
	private void parsePolling(Document doc) {
		NodeList nl = null;

		nl = doc.getElementsByTagName("response");
		if (nl != null && nl.getLength() > 0) {
			Node firstNode = nl.item(0);
			Element firstelement = (Element) firstNode;
			this.polling = new Polling();
			// The lookup searches at any depth, so this takes the first status element in document
			// order below response.
			this.polling.status = GetTextOfXMLElement(firstelement, "status");
		}

		// This block writes into the Polling created above, so it depends on the response element
		// having been found first; jobs stays null when there are no job elements.
		nl = doc.getElementsByTagName("job");
		if (nl != null && nl.getLength() > 0) {
			this.polling.jobs = new ArrayList<Job>();
			for (int i = 0; i < nl.getLength(); i++) {
				Job job = new Job();
				Node n = nl.item(i);
				Element e = (Element) n;
				job.jobstatus = GetTextOfXMLElement(e, "status");
				job.message= GetTextOfXMLElement(e, "message");
				
				//provider
				NodeList nlp= e.getElementsByTagName("provider");
				if (nlp != null && nlp.getLength() > 0) {
					job.providers= new ArrayList<Provider>();
					for (int j = 0; j < nlp.getLength(); j++) {	
						Provider provider= new Provider();
						Node np = nlp.item(j);
						Element ep = (Element) np;
						provider.icon=  GetTextOfXMLElement(ep, "icon");
						provider.name=  GetTextOfXMLElement(ep, "name");
						provider.phone=  GetTextOfXMLElement(ep, "phone");
						provider.latitude=  GetTextOfXMLElement(ep, "latitude");
						provider.longitude=  GetTextOfXMLElement(ep, "longitude");
						provider.pickuptime=  GetTextOfXMLElement(ep, "pickuptime");
						job.providers.add(provider);
					}
				}
				this.polling.jobs.add(job);			
			}
		}
	}
	
	/**
	 * Lines are re-joined with a newline, so CRLF endings become a single newline, and a trailing
	 * newline is added even if the input had none. The reader uses the platform default charset
	 * and closes the stream, and an empty stream gives an empty string.
	 */
	public static String inputStreamToString(InputStream is) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuilder rc = new StringBuilder();
		String line = null;
		while ((line = in.readLine()) != null) {
			rc.append(line).append("\n");
		}
		in.close();
		String xml = rc.toString();
		Log.d(TAG, "Read response, length: "+xml.length());
		return xml;
	}
	
	/**
	 * Returns the value of the first child node of the first descendant named elementname, at any
	 * depth and in document order. Returns null if no such element exists and "" if the matched
	 * element is empty.
	 */
	private String GetTextOfXMLElement(Element element ,String elementname){
		String result = null;
		NodeList myList = element.getElementsByTagName(elementname);
		if (myList.getLength() > 0) {
			Element myElement = (Element) myList.item(0);
			NodeList mytextlist = myElement.getChildNodes();			
			// Only the first child is read: for a name element containing Bob that is the text
			// node Bob, while an element first child has a null node value and yields "".
			result= (mytextlist.getLength() > 0 && mytextlist.item(0).getNodeValue() != null) ? mytextlist.item(0).getNodeValue() : "";
			Log.i("do convert","Text from XML-Element:"+elementname);
		}
		return result;
	}
	
	/**
	 * The token element name comes from DataManager.PARAM_REQUESTTOKEN; taxicall stays null when
	 * there is no response element.
	 */
	private void parseTaxiCall(Document doc) {
		NodeList nl = null;

		nl = doc.getElementsByTagName("response");
		if (nl != null && nl.getLength() > 0) {
				Node firstNode = nl.item(0);
				Element firstelement = (Element) firstNode;
				this.taxicall= new TaxiCall();
				this.taxicall.requesttoken= GetTextOfXMLElement(firstelement,DataManager.PARAM_REQUESTTOKEN);
				Log.d(TAG, "Taxicall,Requesttoken: "+this.taxicall.requesttoken);
			}
		}
	
	private void parseRegistration(Document doc) {
		NodeList nl = null;
		nl = doc.getElementsByTagName("response");
		if (nl != null && nl.getLength() > 0) {
			Node firstNode = nl.item(0);
			Element firstelement = (Element) firstNode;
			this.registration = new Registration();
			this.registration.username= GetTextOfXMLElement(firstelement,"username");
			this.registration.password= GetTextOfXMLElement(firstelement,"password");
			
			// Created unconditionally, so absent push elements leave its strings null and the port
			// at 0.
			this.registration.androidPushRegistrationData= new AndroidPushRegistrationData();
			this.registration.androidPushRegistrationData.xmppserver= GetTextOfXMLElement(firstelement,"xmppserver");
			// A missing or empty port becomes 0. A non-numeric port throws NumberFormatException,
			// which mapXMLResponse does not catch.
			String portresult=
			GetTextOfXMLElement(firstelement,"xmpport");
			if (portresult!=null && portresult.length()>0){
				this.registration.androidPushRegistrationData.xmpport= Integer.parseInt(portresult);
			}
			else {
				this.registration.androidPushRegistrationData.xmpport=0;
			}
			this.registration.androidPushRegistrationData.xmppservice= GetTextOfXMLElement(firstelement,"xmppservice");
			this.registration.androidPushRegistrationData.xmppid= GetTextOfXMLElement(firstelement,"xmppid");
			this.registration.androidPushRegistrationData.xmpppass= GetTextOfXMLElement(firstelement,"xmpppass");
			this.registration.androidPushRegistrationData.deviceid= GetTextOfXMLElement(firstelement,"deviceid");			
		}
	}

	/**
	 * Method to parse the XML Datastream and convert into a JAVA TaxiButtonResponse-Object with all the Child-Objects
	 * This Method uses direct dom-parse to convert the xmldata
	 * 
	 * @param data  InputStream with XMLData
	 * @param requestType  requesttype (ERequestTypeRegistration = registration,
	 *                     ERequestTypeTaxiCall = taxicall, ERequestTypePollingTaxi = polling)
	 * @return this TaxiButtonResponse (Parent-Object) with filled Child-Objects, or null if the stream could not be read
	 * 
	 */
	public TaxiButtonResponse mapXMLResponse(InputStream data, int requestType) {
		String xmlStr = null;
		try {
			// The whole stream is buffered into a string first, so its length can be logged and it
			// can be parsed from a StringReader.
			xmlStr = inputStreamToString(data);
		} catch (IOException e1) {
			e1.printStackTrace();
		}	
		TaxiButtonResponse parsedXML = null;
		// A stream that failed to read leaves xmlStr null, which is the only case that returns
		// null.
		if (xmlStr != null) {
			Log.d(TAG, "TaxiButtonResponse:mapXMLResponse");	
			Log.d(TAG, "Response length: "+xmlStr.length());	
			DocumentBuilderFactory dom = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			try {
				builder = dom.newDocumentBuilder();
				Document myXMLdoc = null;
				try {
					StringReader reader= new StringReader(xmlStr);
					InputSource is=new InputSource(reader);
					myXMLdoc = builder.parse(is);
					reader.close();
					// Normalising merges adjacent text nodes, so reading only the first child node
					// in GetTextOfXMLElement sees the complete text.
					myXMLdoc.getDocumentElement().normalize();
					Log.i("parseXML", "Rootelement:" + myXMLdoc
							.getDocumentElement().getNodeName());
					
					// Registration
					if (requestType == TaxiApplication.ERequestTypeRegistration) {
						parseRegistration(myXMLdoc);
					}
					// Taxicall
					else if (requestType == TaxiApplication.ERequestTypeTaxiCall){
						parseTaxiCall(myXMLdoc);
					}
					// Polling
					else if (requestType == TaxiApplication.ERequestTypePollingTaxi){	
						parsePolling(myXMLdoc);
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
			// This instance is returned even after a parser or IO exception was caught, in which
			// case its fields are left as they were.
			parsedXML = this;
		}
		return parsedXML;	
	}
	

	/**
	 * Method to parse the XML Datastream and convert into a JAVA TaxiButtonResponse-Object
	 * 
	 * @param responsefromserver InputStream with XMLData
	 * @return TaxiButtonResponse (Parent-Object) with filled all Child-Objects
	 */
	public static TaxiButtonResponse parseXML(InputStream responsefromserver) {
		// Overriding wrapMapper routes every element-to-class lookup through isResponseType, so a
		// class name outside the allowed set makes fromXML throw CannotResolveClassException
		// instead of instantiating it.
		XStream xstream = new XStream(new DomDriver()) {
			@Override
			protected MapperWrapper wrapMapper(MapperWrapper next) {
				return new MapperWrapper(next) {
					@Override
					public Class realClass(String elementName) {
						Class type = super.realClass(elementName);
						if (!isResponseType(type)) {
							throw new CannotResolveClassException(elementName);
						}
						return type;
					}
				};
			}
		};

		// reponse parsing is very weired if items are the keys of the 
		// related Map Objects (gettaxi <> taxi).
		// Therefore all nicknames must be declared here.
		xstream.alias("response", TaxiButtonResponse.class);
		xstream.alias("versioncheck", VersionCheck.class);
		// gettaxi is declared both as the class alias for AvailableTaxis and as the field name for
		// availableTaxis, so the element resolves the same way in either role.
		xstream.alias("gettaxi", AvailableTaxis.class);
		xstream.alias("taxi", Taxi.class);
		xstream.alias("androidPushRegistrationData",AndroidPushRegistrationData.class);

		xstream.aliasField("gettaxi", 	TaxiButtonResponse.class, "availableTaxis");
		xstream.aliasField("yellow", 	TaxiButtonResponse.class, "yellowCardCount");

		// The cast assumes the root element is response; resolution exceptions thrown by the
		// mapper propagate to the caller.
		TaxiButtonResponse ret = (TaxiButtonResponse) xstream.fromXML(responsefromserver);
		return ret;
	}

	/**
	 * Allows primitives, String, Integer, Boolean, Date, ArrayList, Mapper.Null, this class and
	 * any class declared directly inside it; for example Taxi passes because its declaring class
	 * is TaxiButtonResponse, while java.util.HashMap is rejected. Declared List fields such as
	 * taxis are materialised as ArrayList, which is why that class is listed.
	 */
	private static boolean isResponseType(Class type) {
		if (type == null) {
			return false;
		}
		if (type.isPrimitive() || type == String.class || type == Integer.class
				|| type == Boolean.class || type == Date.class
				|| type == ArrayList.class || type == Mapper.Null.class) {
			return true;
		}
		return type == TaxiButtonResponse.class
				|| type.getDeclaringClass() == TaxiButtonResponse.class;
	}

	/**
	 * Builds one line per value, covering yellowCardCount, error, versioncheck, registration and
	 * availableTaxis; polling and taxicall are not included. Passwords are written as <hidden>.
	 */
	public String toDebugLogString() {
		StringBuilder out = new StringBuilder(512);
		final TaxiButtonResponse rsp = this;
		out.append("response.yellowCardCount=" + rsp.yellowCardCount + "\n");
		if (rsp.error == null) {
			out.append("response.error==null\n");
		} else {
			final ErrorCodes ec = ErrorCodes.fromInt(rsp.error.errorid);
			// The id is printed next to its enum name, for example 7 gives error.id=7 -
			// 'LOGIN_FAILED', and an id out of range prints null.
			out.append("error.id=" + rsp.error.errorid + " - '" + ec + "'\n");
			out.append("error.value='" + rsp.error.value + "'\n");
			out.append("error.debug='" + rsp.error.debugmessage + "'\n");
		}
		if (rsp.versioncheck == null) {
			out.append("response.versioncheck==null\n");
		} else {
			out.append("versioncheck.currentversion='"+ rsp.versioncheck.currentversion + "'\n");
			out.append("versioncheck.mandatory='" + rsp.versioncheck.mandatory + "'\n");
			out.append("versioncheck.url='" + rsp.versioncheck.url + "'\n");
		}
		if (rsp.registration == null) {
			out.append("response.registration==null\n");
		} else {
			out.append("registration.password='<hidden>'\n");
			out.append("registration.username='" + rsp.registration.username + "'\n");

			if (rsp.registration.androidPushRegistrationData == null) {
				out.append("androidPushRegistrationData==null\n");
			} else {
				out.append("androidPushRegistrationData.deviceid='"
						+ rsp.registration.androidPushRegistrationData.deviceid
						+ "'\n");
				out.append("androidPushRegistrationData.xmppid='"
						+ rsp.registration.androidPushRegistrationData.xmppid
						+ "'\n");
				out.append("androidPushRegistrationData.xmpport='"
						+ rsp.registration.androidPushRegistrationData.xmpport
						+ "'\n");
				out.append("androidPushRegistrationData.xmpppass='<hidden>'\n");
				out.append("androidPushRegistrationData.xmppserver='"
						+ rsp.registration.androidPushRegistrationData.xmppserver
						+ "'\n");
				out.append("androidPushRegistrationData.xmppservice='"
						+ rsp.registration.androidPushRegistrationData.xmppservice
						+ "'\n");
			}
		}
		if (rsp.availableTaxis == null) {
			out.append("response.availableTaxis==null\n");
		} else {
			out.append("availableTaxis.remainingtime='"
					+ rsp.availableTaxis.remainingtime + "'\n");
			if (rsp.availableTaxis.taxis == null) {
				out.append("rsp.availableTaxis.taxis==null\n");
			} else {
				final int size = rsp.availableTaxis.taxis.size();
				if (size == 0) {
					out.append("rsp.availableTaxis.taxis.size()=0\n");
				} else {
					for (int i = 0; i < size; ++i) {
						out.append("Taxi[" + i + "]:\n");
						Taxi t = rsp.availableTaxis.taxis.get(i);
						if (t == null) {
							out.append("Taxi==null\n");
						} else {
							out.append("taxi.nickId='" + t.nickid + "'\n");
							out.append("taxi.nickName='" + t.nickname + "'\n");
							out.append("taxi.phone='" + t.phone + "'\n");
							out.append("taxi.distance='" + t.distance + "'\n");
							out.append("taxi.accepted='" + t.accepted + "'\n");
						}
					}
				}
			}
		}
		return out.toString();
	}
}
