/*
 * Holds the service's answer to a request and offers two ways to fill it. mapXMLResponse reads the
 * stream into a string and parses it with DOM. Then, based on the request type, it calls
 * parseRegistration, parseTaxiCall or parsePolling, each of which sets one instance field through
 * GetTextOfXMLElement. parseXML instead lets XStream build a new instance, with aliases mapping
 * element names to the nested classes and a type allow-list limiting what may be created. Fields
 * the chosen path does not touch stay null, and toDebugLogString prints the filled ones, marking
 * absent sections with ==null.
 */
package com.elledor.tb28.service;

import android.util.Log;

import com.elledor.tb28.DataManager;
import com.elledor.tb28.TaxiApplication;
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

public final class TaxiButtonResponse
{

	private static final String TAG = "Taxi-eng";


	/**
	 * Top-level sections of a response. Only those present in the XML, or chosen by the request
	 * type in mapXMLResponse, become non-null.
	 */
	public VersionCheck versioncheck;
	public AvailableTaxis availableTaxis;
	public TaxiCall taxicall;
	public Polling polling;
	public Error error;
	public Registration registration;
	/**
	 * Boxed so that a missing <yellow> element in parseXML leaves null instead of 0.
	 */
	public Integer yellowCardCount;

	public static class VersionCheck
	{
		public String currentversion;
		public boolean mandatory;
		public String url;
	}

	public static class AvailableTaxis
	{
		public List<Taxi> taxis;
		public int remainingtime;
	}




	public static class TaxiCall
	{
		public String requesttoken;
	}

	public static class Job
	{
		public String jobstatus;
		public String message;
		public ArrayList<Provider> providers;
	}

	public static class Polling
	{
		public String status;
		public ArrayList<Job> jobs;
	}

	public static class Provider
	{
		public String icon;
		public String name;
		public String phone;
		public String latitude;
		public String longitude;
		public String pickuptime;
	}

	public static class Registration
	{
		public AndroidPushRegistrationData androidPushRegistrationData;
		public String username;
		public String password;
	}

	public static class Error
	{
		public int errorid;
		public String value;
		public String debugmessage;
	}

	public static class PushMessage
	{
		public String lockey;
		public String locargs;
		public String message;
		private String project;
		private String payload;
		private String badge;
		private String sound;
		private String generateddate;
		private String actionlockey;

		/**
		 * Returns a new PushMessage whose message holds the raw input text unchanged. All other
		 * fields stay null.
		 */
		public static PushMessage parseXML (final String xmlData)
		{
			final XStream xstream = new XStream (new DomDriver());
			xstream.alias ("AndroidMessage", PushMessage.class);
			final PushMessage message = new PushMessage();
			Log.d ("Taxi-eng", "PushMessage: " + xmlData);
			message.message = xmlData;

			return message;

		}
	}

	public static class AndroidPushRegistrationData
	{
		public String xmppid;
		public String xmppserver;
		public String xmppservice;
		/**
		 * Set to 0 when parseRegistration finds no xmpport element.
		 */
		public int xmpport;
		public String xmpppass;

		public String deviceid;
	}


	/**
	 * Each constant's ordinal is the numeric errorid, so constants must not be reordered or
	 * inserted in the middle. LAST_AND_NOT_USED only marks the end of the range.
	 */
	public enum ErrorCodes
	{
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

		/**
		 * Maps 0 to 17 to the matching constant. Anything else maps to null, including 18 (the
		 * ordinal of LAST_AND_NOT_USED) and negatives. Example: 7 gives LOGIN_FAILED, 11 gives
		 * NO_TAXIS_IN_RANGE.
		 */
		public static ErrorCodes fromInt (final int value)
		{
			ErrorCodes val = null;

			if (value >= 0 && value < LAST_AND_NOT_USED.ordinal())
				val = ErrorCodes.values()[value];

			return val;
		}
	}



	public static class Taxi
	{
		public String nickid;
		public String nickname;
		public String phone;
		public int distance;
		public Date accepted;

		public String status;
	}



	/**
	 * Reads the whole stream line by line with the platform default charset and ends every line
	 * with \n, so "a\r\nb" becomes "a\nb\n". Closing the reader also closes the given stream.
	 */
	public static String inputStreamToString(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = "";
		while ((line = br.readLine()) != null) {
			sb.append(line).append("\n");
		}
		br.close();
		String s = sb.toString();
		Log.d(TAG, "Response length: " + s.length());
		return s;
	}

	/**
	 * Returns the first child node's value of the first element with that tag anywhere below
	 * element, not only among direct children, or null if there is no such tag or it has no child node.
	 */
	private String GetTextOfXMLElement(Element element, String elementname) 
	{
		String result = null;
		NodeList myList = element.getElementsByTagName(elementname);
		if(myList.getLength() > 0){
			Element myElement = (Element) myList.item(0);
			NodeList mytextlist = myElement.getChildNodes();
			// An element's getNodeValue is null, so if the first child is a nested element rather
			// than text, the result stays null.
			if (mytextlist.getLength() > 0 && mytextlist.item(0).getNodeValue() != null)
				result = new String(mytextlist.item(0).getNodeValue());
			Log.i("do convert", "Text from XML-Element:" + elementname);
		}
		return result;
	}	

	/**
	 * The status comes from the first status element below the first response. The jobs come from
	 * every job element in the document, each with its own providers.
	 */
	private void parsePolling(Document doc)
	{
		NodeList responselist = doc.getElementsByTagName("response");
		if(responselist != null && (responselist.getLength() > 0))
		{
			Node myNode = responselist.item(0);
			Element responseelement = (Element) myNode;
			polling = new Polling();
			// GetTextOfXMLElement searches all descendants, so if the response has no status of
			// its own, this picks up the first job's status.
			polling.status = GetTextOfXMLElement(responseelement, "status");
		}
		NodeList taxiscallednodelist = doc.getElementsByTagName("job");
		// polling is created only in the response branch above, so this branch needs a response
		// element to be present.
		if(taxiscallednodelist != null && (taxiscallednodelist.getLength() > 0))
		{
			polling.jobs = new ArrayList<Job>();

			for (int j = 0 ; j < taxiscallednodelist.getLength() ;j++)
			{
				Job job = new Job();		
				Node myNode = taxiscallednodelist.item(j);
				Element taxicallelement = (Element) myNode;
				// Both lookups search only below this job, but they also reach inside its
				// providers.
				job.jobstatus = GetTextOfXMLElement(taxicallelement, "status");
				job.message = GetTextOfXMLElement(taxicallelement, "message");
				// Providers are looked up per job element, so each job keeps only its own. A job
				// without any leaves providers null.
				NodeList providerlist = taxicallelement.getElementsByTagName("provider");
				if(providerlist != null && (providerlist.getLength() > 0))
				{
					job.providers = new ArrayList<Provider>();

					for (int i = 0 ; i < providerlist.getLength() ;i++)
					{
						Provider provider = new Provider();		
						myNode = providerlist.item(i);
						Element pElement = (Element) myNode;

						provider.icon = GetTextOfXMLElement(pElement,"icon");
						provider.name = GetTextOfXMLElement(pElement,"name");
						provider.phone = GetTextOfXMLElement(pElement,"phone");
						provider.latitude = GetTextOfXMLElement(pElement,"latitude");
						provider.longitude = GetTextOfXMLElement(pElement,"longitude");
						provider.pickuptime = GetTextOfXMLElement(pElement,"pickuptime");

						job.providers.add(provider);

					}
				}
				polling.jobs.add(job);

			}
			
		}
	}

	/**
	 * Reads only the request token, from the element named by DataManager.PARAM_REQUESTTOKEN under
	 * the first response.
	 */
	private void parseTaxiCall(Document doc)
	{
		NodeList myList = doc.getElementsByTagName("response");
		if(myList != null && (myList.getLength() > 0))
		{
			Node myNode = myList.item(0);
			Element myElement = (Element) myNode;
			taxicall = new TaxiCall();
			taxicall.requesttoken = GetTextOfXMLElement(myElement, DataManager.PARAM_REQUESTTOKEN);
			Log.d(TAG, "Taxicall,Requesttoken: " + taxicall.requesttoken);		
		}
	}
	
	/**
	 * Username, password and the XMPP settings are all read from below the first response. Any
	 * missing element leaves its field null.
	 */
	private void parseRegistration(Document doc)
	{
		NodeList myList = doc.getElementsByTagName("response");
		if(myList != null && (myList.getLength() > 0))
		{
			Node myNode = myList.item(0);
			Element myElement = (Element) myNode;
			registration = new Registration();
			registration.username = GetTextOfXMLElement(myElement, "username");
			registration.password = GetTextOfXMLElement(myElement, "password");
			registration.androidPushRegistrationData = new AndroidPushRegistrationData();
			registration.androidPushRegistrationData.xmppserver = GetTextOfXMLElement(myElement, "xmppserver");

			// parseInt throws NumberFormatException on non-numeric text. mapXMLResponse does not
			// catch it, so it reaches the caller.
			String portresult = GetTextOfXMLElement(myElement, "xmpport");
			if (portresult != null) {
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
	 * Fills fields of this instance and returns this. It returns null only when the stream could
	 * not be read. Parse errors are logged, and this is still returned with the target field left
	 * null. Request types ERequestTypeTaxiCall, ERequestTypePollingTaxi and
	 * ERequestTypeRegistration are handled; any other value parses but fills nothing.
	 */
	public TaxiButtonResponse mapXMLResponse(InputStream inputstream, int requesttype)
	{
		// Stays null only if reading the stream fails, which makes the method return null.
		String xml = null;
		try {
			xml = inputStreamToString(inputstream);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
			if(xml != null)
			{
				Log.d(TAG, "TaxiButtonResponse:mapXMLResponse");
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db;
				try {
					db = dbf.newDocumentBuilder();
					try {
						StringReader sr = new StringReader(xml);
						InputSource is = new InputSource(sr);				
						Document doc = db.parse(is);
						sr.close();
						// Merges adjacent text nodes, so the single first child read by
						// GetTextOfXMLElement holds an element's full text.
						doc.getDocumentElement().normalize();
						Log.i("parseXML", "Rootelement:" + doc.getDocumentElement().getNodeName());
						// ERequestTypeRegistration = registration, ERequestTypeTaxiCall = taxi call,
						// ERequestTypePollingTaxi = polling
						if(requesttype == TaxiApplication.ERequestTypeRegistration)
							parseRegistration(doc);
						else if (requesttype == TaxiApplication.ERequestTypeTaxiCall)
							parseTaxiCall(doc);
						else if (requesttype == TaxiApplication.ERequestTypePollingTaxi)
							parsePolling(doc);

					} catch (SAXException e) {
						// Parse failures are only printed. The method still returns this, with the
						// target field left null.
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}



				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
				Log.d("parseXML", "parsing XMLData");
				
			}else{ 
				return null;
			}
		return this;

	}
	
	
	/**
	 * Builds a new instance with XStream instead of DOM. Element names map to fields, aliases give
	 * short names for the root and nested classes, and gettaxi and yellow are renamed to
	 * availableTaxis and yellowCardCount. XStream errors are unchecked and pass to the caller.
	 */
	public static TaxiButtonResponse parseXML (final InputStream inputstream)
	{
		final XStream xstream = new XStream (new DomDriver());

		xstream.alias ("response", TaxiButtonResponse.class);
		xstream.alias ("versioncheck", VersionCheck.class);
		xstream.alias ("gettaxi", AvailableTaxis.class);
		xstream.alias ("taxi", Taxi.class);
		xstream.alias ("androidPushRegistrationData", AndroidPushRegistrationData.class);
		xstream.aliasField ("gettaxi", TaxiButtonResponse.class, "availableTaxis");
		xstream.aliasField ("yellow", TaxiButtonResponse.class, "yellowCardCount");

		// NoTypePermission.NONE first clears all permissions. The following calls then admit null,
		// primitives and only the listed classes, so XML naming any other type makes fromXML
		// throw.
		xstream.addPermission (NoTypePermission.NONE);
		xstream.addPermission (NullPermission.NULL);
		xstream.addPermission (PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes (new Class[] {
			TaxiButtonResponse.class,
			VersionCheck.class,
			AvailableTaxis.class,
			Taxi.class,
			TaxiCall.class,
			Job.class,
			Polling.class,
			Provider.class,
			Registration.class,
			Error.class,
			AndroidPushRegistrationData.class,
			String.class,
			Integer.class,
			Date.class,
			ArrayList.class
		});
	

		final TaxiButtonResponse response = (TaxiButtonResponse) xstream.fromXML (inputstream);
		return response;
	}

	/**
	 * Writes a multi-line dump of yellowCardCount, error, versioncheck, registration and
	 * availableTaxis. Each absent part gets an ==null line instead of being dereferenced.
	 */
	public String toDebugLogString()
	{
		final StringBuilder strBld = new StringBuilder (512);

		strBld.append ("response.yellowCardCount=" + this.yellowCardCount + "\n");

		if (this.error == null)
		{
			strBld.append ("response.error==null\n");
		} else
		{
			// fromInt turns unknown ids into null. For example, errorid 7 prints error.id=7 -
			// 'LOGIN_FAILED', while 42 prints 'null'.
			final ErrorCodes errCode = ErrorCodes.fromInt (this.error.errorid);
			strBld.append ("error.id=" + this.error.errorid + " - '" + errCode + "'\n");
			strBld.append ("error.value='" + this.error.value + "'\n");
			strBld.append ("error.debug='" + this.error.debugmessage + "'\n");
		}

		if (this.versioncheck == null)
		{
			strBld.append ("response.versioncheck==null\n");
		} else
		{
			strBld.append ("versioncheck.currentversion='" + this.versioncheck.currentversion + "'\n");
			strBld.append ("versioncheck.mandatory='" + this.versioncheck.mandatory + "'\n");
			strBld.append ("versioncheck.url='" + this.versioncheck.url + "'\n");
		}

		if (this.registration == null)
		{
			strBld.append ("response.registration==null\n");
		} else
		{
			strBld.append ("registration.password='" + this.registration.password + "'\n");
			strBld.append ("registration.username='" + this.registration.username + "'\n");

			if (this.registration.androidPushRegistrationData == null)
			{
				strBld.append ("androidPushRegistrationData==null\n");
			} else
			{
				strBld.append ("androidPushRegistrationData.deviceid='" + this.registration.androidPushRegistrationData.deviceid + "'\n");
				strBld.append ("androidPushRegistrationData.xmppid='" + this.registration.androidPushRegistrationData.xmppid + "'\n");
				strBld.append ("androidPushRegistrationData.xmpport='" + this.registration.androidPushRegistrationData.xmpport + "'\n");
				strBld.append ("androidPushRegistrationData.xmpppass='" + this.registration.androidPushRegistrationData.xmpppass + "'\n");
				strBld.append ("androidPushRegistrationData.xmppserver='" + this.registration.androidPushRegistrationData.xmppserver + "'\n");
				strBld.append ("androidPushRegistrationData.xmppservice='" + this.registration.androidPushRegistrationData.xmppservice + "'\n");
			}
		}

		if (this.availableTaxis == null)
		{
			strBld.append ("response.availableTaxis==null\n");
		} else
		{
			strBld.append ("availableTaxis.remainingtime='" + this.availableTaxis.remainingtime + "'\n");

			if (this.availableTaxis.taxis == null)
			{
				strBld.append ("rsp.availableTaxis.taxis==null\n");
			} else
			{
				final int count = this.availableTaxis.taxis.size();

				// An empty list gets its own line so it can be told apart from a null list.
				if (count == 0)
				{
					strBld.append ("rsp.availableTaxis.taxis.size()=0\n");
				} else
				{
					for (int i = 0; i < count; i++)
					{
						strBld.append ("Taxi[" + i + "]:\n");
						final Taxi taxi = this.availableTaxis.taxis.get (i);

						// Null entries in the list are reported instead of dereferenced.
						if (taxi == null)
						{
							strBld.append ("Taxi==null\n");
						} else
						{
							strBld.append ("taxi.nickId='" + taxi.nickid + "'\n");
							strBld.append ("taxi.nickName='" + taxi.nickname + "'\n");
							strBld.append ("taxi.phone='" + taxi.phone + "'\n");
							strBld.append ("taxi.distance='" + taxi.distance + "'\n");
							strBld.append ("taxi.accepted='" + taxi.accepted + "'\n");
						}
					}
				}
			}
		}

		return (strBld.toString());
	}
}
