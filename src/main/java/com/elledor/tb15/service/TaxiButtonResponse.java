/*
 * Turns XML replies from the TaxiButton web API into objects held in the public fields of a
 * TaxiButtonResponse. Two routes exist: mapXMLResponse reads the stream into a string, parses it
 * with DOM and, based on the request type, fills only registration, taxicall or polling through
 * the private parse methods and GetTextOfXMLElement. The static parseXML instead lets XStream bind
 * the whole document to a new instance under a fixed type allow-list. PushMessage wraps incoming
 * push text, ErrorCodes maps numeric error ids to names, and toDebugLogString dumps the filled
 * fields for logging.
 */
package com.elledor.tb15.service;

import android.util.Log;

import com.elledor.tb15.DataManager;
import com.elledor.tb15.TaxiApplication;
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
 * 
 * Enthï¿½lt die Strukturen der Daten, die von der TaxiButton Web API empfangen werden.
 * 
 *
 */
public final class TaxiButtonResponse {
	private static final String TAG="Taxi-eng";


	/**
	 * Each field stays null until a parse path fills it; mapXMLResponse sets at most one of
	 * polling, registration or taxicall per call, while parseXML can fill any field that has a
	 * matching child element under the response root.
	 */
	public Polling							polling;
	public VersionCheck						versioncheck;
	public Registration						registration;
	public Integer							yellowCardCount;
	public Error							error;
	public AvailableTaxis					availableTaxis;
	public TaxiCall							taxicall;
	
	public static class AndroidPushRegistrationData {
		public AndroidPushRegistrationData() {
			super();
		}
		
		public String xmppserver;
		public int xmpport;
		public String xmppservice;
		public String xmppid;
		public String xmpppass;
		public String deviceid;
	};

	public static class Error {
		
		public Error() {
			super();
		}
		
		public int errorid;
		public String value;
		public String debugmessage;
	};
	
	public static class VersionCheck {
		public VersionCheck() {
			super();
		}
		
		public String currentversion;
		public boolean mandatory;
		public String url;

	};

	public static class Registration {
		public Registration() {
			super();
		}
		public String username;
		public String password;
		public AndroidPushRegistrationData androidPushRegistrationData;
	};

	public static class Taxi  {
		public Taxi() {
			super();
		}
		public String nickid;
		public String nickname;
		public String phone;
		public Date   accepted;
		public String status;
		public int distance;
	};

	public static class AvailableTaxis {
		public AvailableTaxis() {
			super();
		}

		public int remainingtime;
		
		public List<Taxi> taxis;
	};

	public static class TaxiCall {
		public TaxiCall () {
			super();
		}
		
		public String requesttoken;
	};

	public static class Provider {
		public Provider() {
			super();
		}
		
		public String icon;
		public String name;		
		public String phone;		
		public String latitude;
		public String longitude;
		public String pickuptime;
	};

	public static class Job {
		public Job() {
			super();
		}
		
		public String jobstatus;	// <status>progress</status>
		public String message;		// <message>2 Taxen antworten</message>
		public ArrayList<Provider> providers;
	};
	
	public static class Polling {
		public Polling () {
			super();
		}

		public String status;
		public ArrayList<Job> jobs;
	};

	
	/**
	 * Builds polling from the status of the first response element, then adds one Job per job
	 * element in document order, each holding its own Provider list.
	 */
	private void parsePolling(Document xmlresponse) {

		NodeList responseNodes = xmlresponse.getElementsByTagName("response");
		if(responseNodes!=null && responseNodes.getLength()>0)
		{
			Node invoiceNode = responseNodes.item(0);
			Element invoiceElement = (Element) invoiceNode;
			
			polling=new Polling();
			// Retrieve the polling status
			polling.status=GetTextOfXMLElement(invoiceElement,"status");
			
		}			

	
			
		// Jobs
		NodeList invoiceNodes = xmlresponse.getElementsByTagName("job");
		// Jobs are searched across the whole document, not only under the first response element;
		// when there are none, polling.jobs stays null rather than empty.
		if(invoiceNodes!=null && invoiceNodes.getLength()>0)
		{
			// There are jobs
			polling.jobs=new ArrayList<Job>();
			
			for(int counter=0;counter<invoiceNodes.getLength();counter++){
				Job job=new Job();
				
				Node invoiceNode = invoiceNodes.item(counter);
				Element invoiceElement = (Element) invoiceNode;
				
				// Retrieve the Status and Message
				job.jobstatus=GetTextOfXMLElement(invoiceElement,"status");
				job.message=GetTextOfXMLElement(invoiceElement,"message");
						
				// Providers
				NodeList invoiceNodes2 = invoiceElement.getElementsByTagName("provider");
				// A job without provider elements keeps providers as null.
				if(invoiceNodes2!=null && invoiceNodes2.getLength()>0)
				{
					// There are providers
					job.providers=new ArrayList<Provider>();

					for(int counter2=0;counter2<invoiceNodes2.getLength();counter2++){
						Provider provider=new Provider();
						
						Node invoiceNode2 = invoiceNodes2.item(counter2);
						Element invoiceElement2 = (Element) invoiceNode2;
						
						provider.icon		=GetTextOfXMLElement(invoiceElement2,"icon");
						provider.name		=GetTextOfXMLElement(invoiceElement2,"name");
						provider.phone		=GetTextOfXMLElement(invoiceElement2,"phone");
						
						provider.latitude	=GetTextOfXMLElement(invoiceElement2,"latitude");
						provider.longitude	=GetTextOfXMLElement(invoiceElement2,"longitude");
						provider.pickuptime	=GetTextOfXMLElement(invoiceElement2,"pickuptime");
						
						job.providers.add(provider);
					}
				}

				polling.jobs.add(job);
				
			}
			
		}
	}
	
	/**
	 * Reads the inputstream line by line into a string
	 * @param is
	 * @return 
	 * @throws IOException
	 */
	public static String inputStreamToString(InputStream is) throws IOException {
		// Every line is re-terminated with a single newline, so line endings are normalised and a
		// trailing newline is always present; for example "a\r\nb" becomes "a\nb\n", four
		// characters. The reader uses the platform default charset, and readLine strips the
		// original terminators.
		String line = "";
		StringBuilder total = new StringBuilder();
		
		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		// Read response until the end
		while ((line = rd.readLine()) != null) { 
			total.append(line);
			total.append("\n");
		}
		
		// Close it
		rd.close();
		
		// Convert the total to string
		String strTotal=total.toString();
		Log.d(TAG, "read "+strTotal.length()+" chars");
		return strTotal;
	}

	
	/**
	 * Retrieves a Text Value from an xml element
	 * @param parent
	 * @param elementname
	 * @return
	 */
	private String GetTextOfXMLElement(Element parent, String elementname) {
		
		Element textelement;
		NodeList mytextlist;
		NodeList myList;
		String resultstring;
		
		// Try to find the node
		myList=parent.getElementsByTagName(elementname);
		
		// Returns null only when no element with that name exists. Otherwise it returns the value
		// of the first child node of the first match, or an empty string if that match is empty.
		if(myList.getLength()>0)
		{
			// getElementsByTagName matches descendants at any depth, so the first match in
			// document order is taken even if it sits inside a nested element.
			textelement=(Element)myList.item(0);
			
			// Only the first child's value is read; the normalize call in mapXMLResponse merges
			// adjacent text nodes, so one text child normally carries the whole value.
			mytextlist=textelement.getChildNodes();
			if(mytextlist.getLength()>0)
				resultstring=new String(mytextlist.item(0).getNodeValue());
			else
				resultstring="";
			
			Log.i("do convert","Text from XML-Element:"+elementname);
		}
		else {
			resultstring=null;
		}
		
		
		return resultstring;
		
	}

	
	private void parseTaxiCall(Document dom) {
		Element invoiceElement;
		NodeList invoiceNodes2 = dom.getElementsByTagName("response");
		if(invoiceNodes2!=null && invoiceNodes2.getLength()>0)
		{
			Node invoiceNode = invoiceNodes2.item(0);
			invoiceElement = (Element) invoiceNode;
			
			// The token element name comes from DataManager.PARAM_REQUESTTOKEN; if it is absent,
			// requesttoken is null but taxicall is still created.
			taxicall=new TaxiCall();
			// Retrieve the request token
			taxicall.requesttoken=GetTextOfXMLElement(invoiceElement, DataManager.PARAM_REQUESTTOKEN);
			Log.d(TAG,"Taxicall,Requesttoken: "+taxicall.requesttoken);
		}			
	}
	private void parseRegistration(Document dom) 
	{
		Element invoiceElement;
		NodeList invoiceNodes2 = dom.getElementsByTagName("response");
		if(invoiceNodes2!=null && invoiceNodes2.getLength()>0)
		{
			Node invoiceNode = invoiceNodes2.item(0);
			invoiceElement = (Element) invoiceNode;
			
			// Credentials and push data are read from the first response element; each absent
			// element leaves its field null.
			registration=new Registration();
			// Retrieve the user credentials
			registration.username=GetTextOfXMLElement(invoiceElement,"username");
			registration.password=GetTextOfXMLElement(invoiceElement,"password");
			
			registration.androidPushRegistrationData=new AndroidPushRegistrationData();
			
			registration.androidPushRegistrationData.xmppserver=GetTextOfXMLElement(invoiceElement,"xmppserver");
			String portresult=GetTextOfXMLElement(invoiceElement,"xmpport");
			// A missing port element yields 0. A present but non-numeric value, including the
			// empty string returned for an empty element, makes parseInt throw
			// NumberFormatException, which mapXMLResponse does not catch.
			if(portresult!=null)
				registration.androidPushRegistrationData.xmpport=Integer.parseInt(portresult);
			else
				registration.androidPushRegistrationData.xmpport=0;
			registration.androidPushRegistrationData.xmppservice=GetTextOfXMLElement(invoiceElement,"xmppservice");
			registration.androidPushRegistrationData.xmppid=GetTextOfXMLElement(invoiceElement,"xmppid");
			registration.androidPushRegistrationData.xmpppass=GetTextOfXMLElement(invoiceElement,"xmpppass");
			registration.androidPushRegistrationData.deviceid=GetTextOfXMLElement(invoiceElement, "deviceid");
			
		}			
	}
	
    /**
     * Maps the xml read from the stream onto this TaxiButtonResponse
     * @param is: stream with the xml representation of the response
     * @param requesttype: ERequestTypeTaxiCall = taxi call, ERequestTypePollingTaxi = polling,
     *        ERequestTypeRegistration = registration
     * @return this, or null if the stream could not be read
     */
	public TaxiButtonResponse mapXMLResponse(InputStream is, int requesttype)
	{
		String xmlstring=null;
		try {
			// inputStreamToString never returns null, so xmlstring stays null only when reading
			// threw an IOException.
			xmlstring=inputStreamToString(is);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		
		if(xmlstring!=null) {
			Log.d(TAG,"TaxiButtonResponse:mapXMLResponse");
			Log.d(TAG,"response length: "+xmlstring.length());
			
			// Parsing of XML
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Asks the parser to reject documents that carry a DOCTYPE declaration; a parser
				// lacking this feature throws here, the exception is ignored, and parsing
				// continues with the default settings.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// parser does not support the feature
			}
			try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				try {
					StringReader sr = new StringReader(xmlstring);
					InputSource is2 = new InputSource(sr);
					Document dom = db.parse(is2);
					
					sr.close();
					
					// Normalising merges adjacent text nodes, which GetTextOfXMLElement relies on
					// because it reads only the first child node.
					dom.getDocumentElement().normalize();
					Log.i("parseXML", "Rootelement:" + dom.getDocumentElement().getNodeName());
					
					// The requesttype values are ERequestTypeTaxiCall, ERequestTypePollingTaxi and
					// ERequestTypeRegistration. Any other value parses the document but fills nothing.
					if(requesttype==TaxiApplication.ERequestTypeRegistration) {
						parseRegistration(dom);
					}
					else if(requesttype==TaxiApplication.ERequestTypeTaxiCall) {
						parseTaxiCall(dom);
					}
					else if(requesttype==TaxiApplication.ERequestTypePollingTaxi) {
						parsePolling(dom);
					}
					
				} 
				catch (SAXException e) {
					e.printStackTrace();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
	
				
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			
			Log.d("parseXML", "parsing XMLData");

			// this is returned whenever the stream was read, even if parsing threw and was only
			// logged, so callers must check the fields for null.
			return this;
		
		}
		else {
			return null;
		}
			

	}
	
	public static TaxiButtonResponse parseXML(InputStream xmlstringstream) {
        	
        	XStream xstream = new XStream(new DomDriver());
    		// All types are first denied, then null, primitive values and the listed classes are
    		// allowed; an element resolving to any other type makes fromXML throw, and that
    		// exception is not caught here.
    		xstream.addPermission(NoTypePermission.NONE);
    		xstream.addPermission(NullPermission.NULL);
    		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
    		xstream.allowTypes(new Class[] {
    				TaxiButtonResponse.class,
    				Polling.class,
    				Job.class,
    				Provider.class,
    				VersionCheck.class,
    				Registration.class,
    				AndroidPushRegistrationData.class,
    				Error.class,
    				AvailableTaxis.class,
    				Taxi.class,
    				TaxiCall.class,
    				String.class,
    				Date.class,
    				ArrayList.class
    		});
    		// Element names map to classes or fields; unaliased fields such as polling,
    		// registration and error bind by their own field names, while gettaxi and yellow are
    		// renamed onto availableTaxis and yellowCardCount.
    		xstream.alias("response", TaxiButtonResponse.class);

    		xstream.alias("versioncheck", VersionCheck.class);
    		xstream.alias("gettaxi", AvailableTaxis.class);
    		xstream.alias("taxi", Taxi.class);
    		xstream.alias("androidPushRegistrationData", AndroidPushRegistrationData.class);
        	
        	//Namenskonvertierung
    		xstream.aliasField("gettaxi", TaxiButtonResponse.class, "availableTaxis");
    		xstream.aliasField("yellow", TaxiButtonResponse.class, "yellowCardCount");
    		
    		Object result = xstream.fromXML(xmlstringstream);
    		
    		return (TaxiButtonResponse)result;
		
	}


	public static class PushMessage {
		
		private String payload;

		private String sound;
		private String generateddate;
		private String badge;
		public String message;
		public String locargs;
		public String lockey;
		
		private String project;
		private String actionlockey;
		
		
		public static PushMessage parseXML(String xmlstring) {
			XStream xstream = new XStream(new DomDriver());
    		xstream.alias("AndroidMessage", PushMessage.class);
    		
    		// The result carries the raw input string in message; the other fields keep their
    		// defaults.
    		Object result=new PushMessage();
    		
    		{
    			Log.d(TAG,"PushMessage: "+xmlstring);
    			((PushMessage)result).message=xmlstring;
    		}
    		
    		return (PushMessage)result;
		}
		
		
	};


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
		 * Indexes into values() by position, so the declaration order above must match the
		 * server's numeric ids. With LAST_AND_NOT_USED at ordinal 18, ids 0 to 17 map to names
		 * (for example 7 gives LOGIN_FAILED), while 18, larger values and negatives give null.
		 */
		public static ErrorCodes fromInt(int n)
		{
			int max=ErrorCodes.LAST_AND_NOT_USED.ordinal();
			if(n>=0 && n<max)
			{
				return ErrorCodes.values()[n];
			}
			return null;
		}
	}
	
	public String toDebugLogString()
	{			
		// The 512 is only an initial capacity; the builder grows as needed.
		final StringBuilder sb=new StringBuilder(512);
		
		sb.append("response.yellowCardCount="+yellowCardCount+ "\n");

		if(error==null)
			sb.append("response.error==null"+ "\n");
		else
		{

			// An unknown errorid makes fromInt return null, which prints as 'null' next to the
			// number.
			final ErrorCodes errorCode=ErrorCodes.fromInt(error.errorid);
			
			sb.append("error.id="+error.errorid+" - '"+errorCode+"'\n");
			sb.append("error.value='"+error.value+"'\n");
			sb.append("error.debug='"+error.debugmessage+"'\n");
		}

		if(versioncheck==null)
			sb.append("response.versioncheck==null"+ "\n");
		else
		{
			sb.append("versioncheck.currentversion='"+versioncheck.currentversion+"'\n");
			sb.append("versioncheck.mandatory='"+versioncheck.mandatory+"'\n");
			sb.append("versioncheck.url='"+versioncheck.url+"'\n");
		}
		
		if(registration==null)
			sb.append("response.registration==null"+ "\n");
		else
		{
			sb.append("registration.password='"+registration.password+"'\n");
			sb.append("registration.username='"+registration.username+"'\n");
			
			if(registration.androidPushRegistrationData==null)
			{
				sb.append("androidPushRegistrationData==null"+ "\n");
			}
			else
			{
				sb.append("androidPushRegistrationData.deviceid='"+registration.androidPushRegistrationData.deviceid+"'\n");
				sb.append("androidPushRegistrationData.xmppid='"+registration.androidPushRegistrationData.xmppid+"'\n");
				sb.append("androidPushRegistrationData.xmpport='"+registration.androidPushRegistrationData.xmpport+"'\n");
				sb.append("androidPushRegistrationData.xmpppass='"+registration.androidPushRegistrationData.xmpppass+"'\n");
				sb.append("androidPushRegistrationData.xmppserver='"+registration.androidPushRegistrationData.xmppserver+"'\n");
				sb.append("androidPushRegistrationData.xmppservice='"+registration.androidPushRegistrationData.xmppservice+"'\n");
			}
		}
		
		if(availableTaxis==null)
			sb.append("response.availableTaxis==null"+ "\n");
		else
		{
			sb.append("availableTaxis.remainingtime='"+availableTaxis.remainingtime+"'\n");
			if(availableTaxis.taxis==null) {
				sb.append("rsp.availableTaxis.taxis==null"+"\n");
			}
			else {
				// A null taxi entry is reported in place so the indexes stay aligned with the
				// list.
				final int n=availableTaxis.taxis.size();
				if(n==0)
					sb.append("rsp.availableTaxis.taxis.size()=0"+"\n");
				else {
					for(int i=0;i<n;i++)
					{
						sb.append("Taxi["+i+"]:\n");
						final TaxiButtonResponse.Taxi t=availableTaxis.taxis.get(i);
						if(t==null) {
							sb.append("Taxi==null"+"\n");
						}
						else
						{
							sb.append("taxi.nickId='"+t.nickid+"'\n");
							sb.append("taxi.nickName='"+t.nickname+"'\n");
							sb.append("taxi.phone='"+t.phone+"'\n");
							sb.append("taxi.distance='"+t.distance+"'\n");
							sb.append("taxi.accepted='"+t.accepted+"'\n");
						}
					}
				}
			}
		}
		
		return sb.toString();
	}
}
