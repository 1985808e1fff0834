/*
 * Holds the server's reply and fills it in one of two ways. parseXML maps a whole response
 * document onto a new instance with XStream; it admits only the listed container classes and uses
 * aliases for tags that differ from field names. mapXMLResponse instead reads the stream into a
 * string and parses it with DOM. Depending on the request type, it then has parseRegistration,
 * parseTaxiCall or parsePolling set one field of the existing instance through
 * GetTextOfXMLElement. toDebugLogString prints the fields for logging, ErrorCodes turns a numeric
 * error id into a name, and PushMessage wraps the raw text of a push message.
 */
package com.elledor.tb83.service;

import android.util.Log;

import com.elledor.tb83.DataManager;
import com.elledor.tb83.TaxiApplication;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * TaxiButtonResponse.
 */
public final class TaxiButtonResponse {
	private static final String TAG = "Taxi-eng";

	// ############################
	// XMLResponse Result Container Classes
	// ############################

	public static class Error {

		/**
		 * Numeric code that ErrorCodes.fromInt converts by ordinal position.
		 */
		public int errorid;
		public String value;// Short error message
		public String debugmessage;// Detailed error message for debugging
	}

	public static class VersionCheck {

		public boolean mandatory = false;// if true, application must be upgraded
		public String currentversion = null;
		public String url = null;

	}

	/**
	 * Connection data for the XMPP push channel. TaxiPushClient passes xmppserver, xmpport and
	 * xmppservice to its connection configuration and logs in with xmppid and xmpppass.
	 */
	public static class AndroidPushRegistrationData {

		public String deviceid;
		public String xmppserver;
		public int xmpport;
		public String xmppservice;

		public String xmppid;
		public String xmpppass;

	}

	public static class Registration {

		public String username;
		public String password;
		public AndroidPushRegistrationData androidPushRegistrationData;
	}

	public static class Taxi {

		public String nickid;
		public String nickname;
		public String phone;
		public int distance;
		public Date accepted;
		public String status;

	}

	public static class AvailableTaxis {

		public List<Taxi> taxis;
		public int remainingtime;

	}

	public static class TaxiCall {

		public String requesttoken;
	}

	public static class Job {

		public String jobstatus;
		public String message;
		/**
		 * Stays null, not empty, when parsePolling finds no provider element inside the job.
		 */
		public ArrayList<Provider> providers;
	}

	public static class Provider {

		public String icon;
		public String name;
		public String longitude;
		public String latitude;
		public String phone;
		public String pickuptime;
	}

	public static class Polling {

		public String status;
		/**
		 * Stays null, not empty, when the parsed document contains no job element.
		 */
		public ArrayList<Job> jobs;
	}

	
	public static class PushMessage {

		private String actionlockey;
		private String badge;
		private String generateddate;
		public String lockey;
		public String locargs;
		private String payload;
		private String project;
		private String sound;
		public String message;

		/**
		 * Wraps the received text without parsing it. Only message is set; lockey, locargs and the
		 * private fields remain null.
		 */
		public static PushMessage parseXML(String xml) {
			// the raw message is kept as it is
			XStream stream = new XStream(new DomDriver());

			stream.alias("AndroidMessage", PushMessage.class);

			PushMessage result = new PushMessage();


			Log.d(TAG, "PushMessage: " + xml);
			result.message = xml;

			return result;
			 
		}

	}
	
	/**
	 * Server error ids are matched by ordinal, so the order of the constants is the mapping:
	 * NO_ERROR is 0, GENERAL is 1 and TD_PHONENUMBER_ALREADY_REGISTERED is 17. Inserting or
	 * reordering constants changes which name every later id gets.
	 */
	public enum ErrorCodes {
		
		NO_ERROR
		
		,GENERAL
		,NO_MORE_REGISTRATIONS_ALLOWED
		,MISSING_REQUEST_PARAM
		,INVALID_REQUEST_PARAM
		,COUNTRY_NOT_SUPPORTED
		,USER_LOCKED
		,LOGIN_FAILED
		,MAX_CUSTOMER_ACCEPTANCE_REACHED
		,CUSTOMER_ACCEPTANCE_PENDING
		,TO_MANY_UNANSWERED_REQUESTS
		,NO_TAXIS_IN_RANGE
		,TIMEOUT_OR_ABORTED
		,NO_TAXI_REQUESTED
		,TAXI_INFORMATION_FAILED
		,PUSH_REGISTRATION_FAILED
		,COMPLAINT_ALREADY_EXIST
		,TD_PHONENUMBER_ALREADY_REGISTERED
		
		, LAST_AND_NOT_USED;


		public static ErrorCodes fromInt(int i) {
			final ErrorCodes[] taxierrorcodes = ErrorCodes.values();
			// LAST_AND_NOT_USED only marks the end of the range and is never returned. Its ordinal
			// is 18, so ids 0 to 17 map to a constant, while 18, -1 or 42 give null.
			if (i >= 0 && i < LAST_AND_NOT_USED.ordinal()) {
				return taxierrorcodes[i];
			} else {
				return null;
			}
		}
	}

	// ############################
	// XMLResponse Data
	// ############################

	public Error error;
	public VersionCheck versioncheck;
	public Registration registration;
	public AvailableTaxis availableTaxis;
	public Integer yellowCardCount;
	public TaxiCall taxicall;
	public Polling polling;

	/**
	 * Writes one line per value and writes name==null for each absent section, so a missing part
	 * can be told apart from an empty one. taxicall, polling and each taxi's status are not
	 * included.
	 */
	public String toDebugLogString() {
		final StringBuilder s = new StringBuilder(512);

		s.append("response.yellowCardCount=" + yellowCardCount + "\n");

		if (error == null) {
			s.append("response.error==null\n");
		}
		else {
			// fromInt gives null for ids outside 0 to 17, so an id of 42 prints as error.id=42 -
			// 'null'.
			final ErrorCodes errorid = ErrorCodes.fromInt(error.errorid);
			s.append("error.id=" + error.errorid + " - '" + errorid + "'\n");
			s.append("error.value='" + error.value + "'\n");
			s.append("error.debug='" + error.debugmessage + "'\n");
		}

		if (versioncheck == null) {
			s.append("response.versioncheck==null\n");
		}
		else {
			s.append("versioncheck.currentversion='" + versioncheck.currentversion + "'\n");
			s.append("versioncheck.mandatory='" + versioncheck.mandatory + "'\n");
			s.append("versioncheck.url='" + versioncheck.url + "'\n");
		}

		if (registration == null) {
			s.append("response.registration==null\n");
		}
		else {
			s.append("registration.password='" + registration.password + "'\n");
			s.append("registration.username='" + registration.username + "'\n");

			if (registration.androidPushRegistrationData == null) {
				s.append("androidPushRegistrationData==null\n");
			}
			else {
				s.append("androidPushRegistrationData.deviceid='" + registration.androidPushRegistrationData.deviceid + "'\n");
				s.append("androidPushRegistrationData.xmppid='" + registration.androidPushRegistrationData.xmppid + "'\n");
				s.append("androidPushRegistrationData.xmpport='" + registration.androidPushRegistrationData.xmpport + "'\n");
				s.append("androidPushRegistrationData.xmpppass='" + registration.androidPushRegistrationData.xmpppass + "'\n");
				s.append("androidPushRegistrationData.xmppserver='" + registration.androidPushRegistrationData.xmppserver + "'\n");
				s.append("androidPushRegistrationData.xmppservice='" + registration.androidPushRegistrationData.xmppservice + "'\n");
			}
		}

		if (availableTaxis == null) {
			s.append("response.availableTaxis==null\n");
		}
		else {
			s.append("availableTaxis.remainingtime='" + availableTaxis.remainingtime + "'\n");
			// A null list and an empty list are reported differently. A null entry inside the list
			// is printed as Taxi==null instead of being dereferenced.
			if (availableTaxis.taxis == null) {
				s.append("rsp.availableTaxis.taxis==null\n");
			}
			else {
				final int nrtaxis = availableTaxis.taxis.size();
				if (nrtaxis == 0) {
					s.append("rsp.availableTaxis.taxis.size()=0\n");
				}
				else {
					for (int i = 0; i < nrtaxis; ++i) {
						s.append("Taxi[" + i + "]:\n");
						final Taxi taxi = availableTaxis.taxis.get(i);
						if (taxi == null) {
							s.append("Taxi==null\n");
						}
						else {
							s.append("taxi.nickId='" + taxi.nickid + "'\n");
							s.append("taxi.nickName='" + taxi.nickname + "'\n");
							s.append("taxi.phone='" + taxi.phone + "'\n");
							s.append("taxi.distance='" + taxi.distance + "'\n");
							s.append("taxi.accepted='" + taxi.accepted + "'\n");
						}
					}
				}
			}
		}

		final String result = s.toString();
		return result;
	}

	/**
	 * Reads line by line and appends a newline after each line, including the last. For example,
	 * a\r\nb comes back as a\nb\n, with length 4, and an empty stream gives an empty string.
	 * InputStreamReader uses the platform default charset. Closing the reader also closes the
	 * given stream, so the caller cannot read from it afterwards.
	 */
	public static String inputStreamToString(InputStream is) throws IOException {
		
		final BufferedReader r = new BufferedReader(new InputStreamReader(is));
	    final StringBuilder total = new StringBuilder();
	    String line;
	    
	    while ((line = r.readLine())!= null ) {
	        total.append(line).append("\n");
	    }
	    r.close();
	    final String result = total.toString();
	    Log.d(TAG, "Read " + result.length() + " characters");
	    return result;
	}

	public static TaxiButtonResponse parseXML(InputStream is)
	{
		final XStream stream = new XStream(new DomDriver());
		// setupDefaultSecurity blocks deserialization of arbitrary types, and allowTypes then
		// admits the response containers. A document naming any other class throws instead of
		// instantiating that class.
		XStream.setupDefaultSecurity(stream);
		stream.allowTypes(new Class[] {
				TaxiButtonResponse.class,
				Error.class,
				VersionCheck.class,
				AndroidPushRegistrationData.class,
				Registration.class,
				Taxi.class,
				AvailableTaxis.class,
				TaxiCall.class,
				Job.class,
				Provider.class,
				Polling.class
		});
		// The root tag response maps to this class, so the cast below holds for a document whose
		// root element is response.
		stream.alias("response", TaxiButtonResponse.class);

		stream.alias("versioncheck", VersionCheck.class);

		// gettaxi is registered both as a class alias and, below, as a field alias, so a gettaxi
		// child of response lands in availableTaxis as an AvailableTaxis. taxi elements
		// deserialize as Taxi.
		stream.alias("gettaxi", AvailableTaxis.class);
		stream.alias("taxi", Taxi.class);

		stream.alias("androidPushRegistrationData", AndroidPushRegistrationData.class);
		stream.aliasField("gettaxi", TaxiButtonResponse.class, "availableTaxis");//Explizitly assign gettaxi tag to AvailableTaxis
		stream.aliasField("yellow", TaxiButtonResponse.class, "yellowCardCount");//Explizitly assign yellow tag to yellowCardCount

		// Reads straight from the stream and returns a new object rather than filling this one.
		// Malformed input surfaces as an XStream runtime exception, not as a null result.
		final TaxiButtonResponse return_val = (TaxiButtonResponse) stream.fromXML(is);
		
		return return_val;
	}


	/**
	 * getElementsByTagName searches all descendants, not just direct children, so the first match
	 * in document order wins. Returns null when the tag is absent and "" when it is empty. Reads
	 * only the first child node, which is why the document is normalized before parsing.
	 */
	private String GetTextOfXMLElement(Element element, String elementname)
	{
		final String result;
		final NodeList myList = element.getElementsByTagName(elementname);

		if (myList.getLength() > 0)
		{
			Element myElement = (Element) myList.item(0);

			NodeList mytextlist = myElement.getChildNodes();
			final Node firstchild = mytextlist.item(0);
			result = firstchild == null ? "" : new String(firstchild.getNodeValue());
			Log.i("do convert", "Text from XML-Element:" + elementname);
		}
		else {
			result = null;
		}
		return result;
	}

	/**
	 * Fills polling from the first response element, whose status is the first status tag found
	 * anywhere below it in document order. Then every job element in the document becomes a Job,
	 * added to that Polling. Its status and message come from the job's own descendants, with one
	 * Provider per provider element inside it, in document order. Example: two jobs, the first
	 * holding two providers, give jobs of size 2, with providers of size 2 and null.
	 */
	private void parsePolling(Document doc)
	{
		NodeList taxicalllist = doc.getElementsByTagName("response");

		if (taxicalllist != null && taxicalllist.getLength() > 0)
		{
			Node lastnode = taxicalllist.item(0);
			Element e = (Element) lastnode;

			polling = new Polling();
			polling.status = GetTextOfXMLElement(e, "status");
		}

		// checks elements for each job, to create taxibutton job objects
		taxicalllist = doc.getElementsByTagName("job");
		if (taxicalllist != null && taxicalllist.getLength() > 0) {

			polling.jobs = new ArrayList<Job>();
			for (int i = 0; i < taxicalllist.getLength(); i++)
			{
				Job foundjob = new Job();

				Node lastnode = taxicalllist.item(i);
				Element e = (Element) lastnode;

				foundjob.jobstatus = GetTextOfXMLElement(e, "status");
				foundjob.message = GetTextOfXMLElement(e, "message");

				// search for provider for the current job object
				final NodeList providerlist = e.getElementsByTagName("provider");
				if (providerlist != null && providerlist.getLength() > 0)
				{
					foundjob.providers = new ArrayList<Provider>();
					for (int j = 0; j < providerlist.getLength(); j++)
					{
						Provider foundprovider = new Provider();

						Node lastprovidernode = providerlist.item(j);
						Element tmpe = (Element) lastprovidernode;

						foundprovider.icon = GetTextOfXMLElement(tmpe, "icon");
						foundprovider.name = GetTextOfXMLElement(tmpe, "name");
						foundprovider.phone = GetTextOfXMLElement(tmpe, "phone");
						foundprovider.latitude = GetTextOfXMLElement(tmpe, "latitude");
						foundprovider.longitude = GetTextOfXMLElement(tmpe, "longitude");
						foundprovider.pickuptime = GetTextOfXMLElement(tmpe, "pickuptime");

						foundjob.providers.add(foundprovider);
					}
				}
				polling.jobs.add(foundjob);
			}

		}
	}

	
	/**
	 * Sets taxicall only when a response element exists. requesttoken is the text of the first tag
	 * named by DataManager.PARAM_REQUESTTOKEN: null when that tag is absent and empty when it has
	 * no text.
	 */
	private void parseTaxiCall(Document doc)
	{
		NodeList taxicalllist = doc.getElementsByTagName("response");

		if (taxicalllist != null && taxicalllist.getLength() > 0)
		{
			Node lastnode = taxicalllist.item(0);
			Element e = (Element) lastnode;

			taxicall = new TaxiCall();
			taxicall.requesttoken = this.GetTextOfXMLElement(e, DataManager.PARAM_REQUESTTOKEN);
			Log.d(TAG, "Taxicall,Requesttoken: " + taxicall.requesttoken);
		}
	}

	
	/**
	 * When a response element exists, registration and its androidPushRegistrationData are both
	 * created. A reply without push tags therefore still yields a non-null data object whose
	 * string fields are null.
	 */
	private void parseRegistration(Document doc)
	{
		final NodeList regiserlist = doc.getElementsByTagName("response");

		if (regiserlist != null && regiserlist.getLength() > 0)
		{
			final Node lastnode = regiserlist.item(0);
			final Element e = (Element) lastnode;

			registration = new Registration();
			registration.username = GetTextOfXMLElement(e, "username");
			registration.password = GetTextOfXMLElement(e, "password");
			
			registration.androidPushRegistrationData = new AndroidPushRegistrationData();
			registration.androidPushRegistrationData.xmppserver = GetTextOfXMLElement(e, "xmppserver");
			// A missing or empty xmpport gives port 0. A non-numeric value throws
			// NumberFormatException, which mapXMLResponse does not catch, so it reaches the caller.
			final String portresult = GetTextOfXMLElement(e, "xmpport");
			if (portresult != null && !portresult.equals("")) {
				registration.androidPushRegistrationData.xmpport = Integer.parseInt(portresult);
			}
			else {
				registration.androidPushRegistrationData.xmpport = 0;
			}
			registration.androidPushRegistrationData.xmppservice = GetTextOfXMLElement(e, "xmppservice");
			registration.androidPushRegistrationData.xmppid = GetTextOfXMLElement(e, "xmppid");
			registration.androidPushRegistrationData.xmpppass = GetTextOfXMLElement(e, "xmpppass");
			registration.androidPushRegistrationData.deviceid = GetTextOfXMLElement(e, "deviceid");
		}
	}
	
	/**
	 * Parses the XML response into this object.
	 * 
	 * @param response
	 *            XML response as InputStream
	 * @param requesttype
	 *            ERequestTypeRegistration, ERequestTypeTaxiCall or ERequestTypePollingTaxi
	 * @return this, or null if the response could not be read
	 */
	public TaxiButtonResponse mapXMLResponse(InputStream response, int requesttype)
	{
		// Fills this object and returns it. null is returned only when the stream could not be
		// read. Parse errors are logged and this is still returned with the fields unset. A
		// requesttype other than ERequestTypeRegistration, ERequestTypeTaxiCall or
		// ERequestTypePollingTaxi parses nothing but still returns this.
		TaxiButtonResponse result = null;
		String XMLTaxiLogData = null;
		try {
			XMLTaxiLogData = inputStreamToString(response);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (XMLTaxiLogData != null)
		{
			 
			Log.d(TAG, "TaxiButtonResponse:mapXMLResponse");
			Log.d(TAG, "Response length: " + XMLTaxiLogData.length());
			

			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				final DocumentBuilder db;
				db = dbf.newDocumentBuilder();
				// external entities are never resolved
				db.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						// An empty InputSource makes every external entity reference expand to
						// nothing, so parsing continues without opening the referenced resource.
						return new InputSource(new StringReader(""));
					}
				});
				try {
					final StringReader sr = new StringReader(XMLTaxiLogData);
					final InputSource ips = new InputSource(sr);
					// Parses the string copy, not the stream, because inputStreamToString has
					// already consumed and closed the stream.
					final Document doc = db.parse(ips);
					sr.close();
					doc.getDocumentElement().normalize();
					Log.i("parseXML", "Rootelement:" + doc.getDocumentElement().getNodeName());

					// Each branch sets only its own field. Since the results go into this object,
					// fields set by an earlier call on the same instance keep their earlier
					// values.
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
			result = this;
		}

		return result;
	}
}
