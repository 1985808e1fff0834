/*
 * Turns server XML replies into a TaxiButtonResponse by two separate routes. mapXMLResponse reads
 * the stream into a string and parses it with a DOM builder. Depending on the request type, it
 * fills registration, taxicall or polling on the instance it is called on, using hand-written
 * readers built on GetTextOfXMLElement. The static parseXML instead lets XStream bind the whole
 * reply to a fresh object, restricted to an explicit list of allowed classes. Of the shown code,
 * only parseXML sets versioncheck, availableTaxis, yellowCardCount and error. toDebugLogString
 * dumps the filled parts for logging, and ErrorCodes maps numeric error ids to names.
 */
package com.elledor.tb53.service;

import android.util.Log;

import com.elledor.tb53.DataManager;
import com.elledor.tb53.TaxiApplication;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class TaxiButtonResponse {
    /**
     * Set by parseRegistration when mapXMLResponse handles ERequestTypeRegistration, or bound by
     * parseXML; stays null if neither found matching data.
     */
    public Registration      registration;
    /**
     * versioncheck, availableTaxis, yellowCardCount and error are only ever set by the XStream
     * route in parseXML; mapXMLResponse never touches them.
     */
    public VersionCheck      versioncheck;
    public AvailableTaxis    availableTaxis;
    /**
     * Set by parseTaxiCall for ERequestTypeTaxiCall, or bound by parseXML from a taxicall element.
     */
    public TaxiCall      	 taxicall;
    public Integer           yellowCardCount;
    public Error             error;  
    /**
     * Set by parsePolling for ERequestTypePollingTaxi; holds the reply status and, when job
     * elements exist, one Job per element.
     */
    public Polling			 polling;

    /**
     * Result from parsing a registration response
     */
	public static class Registration {
		public String username;
		public String password;
		/**
		 * Built from the same flat response element as username and password, so each XMPP value
		 * is found anywhere below it, not in a nested block.
		 */
		public AndroidPushRegistrationData androidPushRegistrationData;
	}
	public static class TaxiCall {
		/**
		 * Text of the element named by DataManager.PARAM_REQUESTTOKEN; null when the reply has
		 * none, "" when it is empty.
		 */
		public String requesttoken;
	}
	/**
     * Available taxis of a response
     */
	public static class AvailableTaxis {
        public int          remainingtime;
        public List<Taxi>   taxis;
    }
    
    /**
     * Single taxi entry of AvailableTaxis
     */
    public static class Taxi {
        public String       phone;
        public String       nickid;
        public String       nickname;
        public int          distance;
        public String       status;
        public Date         accepted;
    }
    
    
    /**
     * Result from parsing a polling response
     */
    public static class Polling {
    	public String status; 
        /**
         * Null when the document contains no job element at all; otherwise jobs in document order.
         */
        public ArrayList<Job> jobs;
    }
    
    public static class Job {
    	public String jobstatus;
    	public String message;
    	/**
    	 * Null, not an empty list, when a job has no provider descendants.
    	 */
    	public ArrayList<Provider> providers;
    }
    
    public static class Provider {
    	public String icon;
    	public String name;
    	public String phone;
    	/**
    	 * Coordinates and pickuptime stay raw text; nothing in this class converts them.
    	 */
    	public String latitude;
    	public String longitude;
    	public String pickuptime;
    }

    /**
     * Version check data of a response
     */
    public static class VersionCheck {
        public String   currentversion;
        public String   url;
        public boolean  mandatory;
    }
    
    /**
     * Error data of a response
     */
    public static class Error {
        public int    errorid;
        public String value;
        public String debugmessage;
    }
    
    /**
     * Result from the registration request
     */
    public static class AndroidPushRegistrationData {
        public String    deviceid;
        public String    xmppserver;
        /**
         * 0 when the reply omits the port or leaves it empty.
         */
        public int       xmpport;
        public String    xmppservice;
        public String    xmppid;
        public String    xmpppass;
    }
    
    /**
     * Push message
     */
    public static class PushMessage {
        public String   message;
        public String   lockey;
        public String   locargs;
        private String payload;
        private String sound;
        private String badge;
        private String actionlockey;
        private String generateddate;
        private String project;

        /**
         * Returns a new PushMessage whose message is the raw XML string exactly as received;
         * lockey, locargs and the private fields stay null.
         */
        public static PushMessage parseXML(String xml)
        {
            XStream xstream = new XStream(new DomDriver());
            xstream.alias("AndroidMessage", PushMessage.class);
            PushMessage rc = new PushMessage();
            Log.d(TAG, "PushMessage: " + xml);

            rc.message = xml;
            return rc;
        }
    }
    
    /**
     * Error codes of a response; the ordinal is the error id
     */
    public static enum ErrorCodes {
    	NO_ERROR,
    	GENERAL,
        NO_MORE_REGISTRATIONS_ALLOWED, MISSING_REQUEST_PARAM, INVALID_REQUEST_PARAM,
        COUNTRY_NOT_SUPPORTED, USER_LOCKED, LOGIN_FAILED, MAX_CUSTOMER_ACCEPTANCE_REACHED,
        CUSTOMER_ACCEPTANCE_PENDING, TO_MANY_UNANSWERED_REQUESTS, NO_TAXIS_IN_RANGE,
        TIMEOUT_OR_ABORTED, NO_TAXI_REQUESTED, TAXI_INFORMATION_FAILED, PUSH_REGISTRATION_FAILED,
        COMPLAINT_ALREADY_EXIST, TD_PHONENUMBER_ALREADY_REGISTERED, LAST_AND_NOT_USED;
        
        /**
         * Maps an error id to its constant by ordinal and returns null for negatives and for ids
         * at or above the sentinel LAST_AND_NOT_USED. Example: 11 gives NO_TAXIS_IN_RANGE, 17
         * gives TD_PHONENUMBER_ALREADY_REGISTERED, and 18 or -1 give null.
         */
        public static ErrorCodes fromInt(int intVal)
        {
            return ((intVal < 0) || 
                    (intVal >= ErrorCodes.LAST_AND_NOT_USED.ordinal()) ?
                            null : ErrorCodes.values()[intVal]);
        }
    }
    
    /**
     * Reads a polling reply in two passes: the status from the first response element, then every
     * job element in the document, each with its status, message and provider descendants.
     */
    private void parsePolling(Document doc)
    {
    	NodeList elementList =  doc.getElementsByTagName("response");

        if ((elementList != null) && (elementList.getLength() > 0))
    	{
    		Node rsp = elementList.item(0);
    		Element rspElement = (Element)rsp;
    		// A new Polling replaces any earlier one whenever a response element is present.
    		polling  = new Polling();
    		
    		// Because the lookup searches all descendants, this is the first status element under
    		// response in document order.
    		polling.status             = GetTextOfXMLElement(rspElement, "status"                  );
    	} 
    	// Jobs are looked up on the whole document, not only under the response element found
    	// above.
    	NodeList jobList = doc.getElementsByTagName("job");
        if ((jobList != null) && (jobList.getLength() > 0))
    	{	
        	// A fresh list on each call, so jobs from a previous poll are not kept.
        	polling.jobs = new ArrayList<Job>();
        	for (int i=0; i<jobList.getLength(); ++i) {
        		Job job = new Job();
	    		Node jobRsp = jobList.item(i);
	    		Element jobElement = (Element)jobRsp;		
	    		job.jobstatus             = GetTextOfXMLElement(jobElement, "status"                  );
	    		job.message = GetTextOfXMLElement(jobElement, "message");
	    		// All provider descendants of this job count, including ones nested deeper inside
	    		// it.
	    		NodeList providerList =  jobElement.getElementsByTagName("provider");
	    		if ((providerList != null) && (providerList.getLength() > 0)) {
	    			job.providers = new ArrayList<Provider>();
	    			for (int j=0; j<providerList.getLength(); ++j) {
	    	    		Provider provider = new Provider();
	    	    		Node providerRsp = providerList.item(j);
	    	    		Element providerElement = (Element)providerRsp;		
	    	    		provider.icon            = GetTextOfXMLElement(providerElement, "icon"                  );
	    	    		provider.name            = GetTextOfXMLElement(providerElement, "name"                  );
	    	    		provider.phone           = GetTextOfXMLElement(providerElement, "phone"                  );
	    	    		provider.latitude        = GetTextOfXMLElement(providerElement, "latitude"                  );
	    	    		provider.longitude       = GetTextOfXMLElement(providerElement, "longitude"                  );
	    	    		provider.pickuptime      = GetTextOfXMLElement(providerElement, "pickuptime"                  );
	    	    		job.providers.add(provider);
	    	    	}
	    		}
	    		polling.jobs.add(job);
	    	}
    	} 
    }
    
   /**
    * Reads the whole stream line by line with the platform default charset and rejoins the lines
    * with a newline, so a\r\nb becomes a\nb\n with a trailing newline. Closing the reader also
    * closes the passed stream.
    */
   public static String inputStreamToString(InputStream in) throws IOException{

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
        StringBuilder stringBuilder = new StringBuilder();

        String line = null;
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line).append("\n");
        }
        bufferedReader.close();
        String result = stringBuilder.toString();
        Log.d(TAG, "Read response, length: " + result.length());
        return result;
    }
    
    /**
     * Returns the text of the first descendant with this name, "" when it is empty, or null when
     * there is none. Only the first child node is read, so this relies on the document having been
     * normalized beforehand.
     */
    private String GetTextOfXMLElement(Element elem, String elementname)
    {
    	String result = null;
    	NodeList myList = elem.getElementsByTagName(elementname);
    	
    	if (myList.getLength() > 0)
    	{
    		// Only the first match in document order counts; later elements with the same name are
    		// ignored.
    		Element myElement = (Element)myList.item(0);
    		NodeList mytextlist = myElement.getChildNodes();
    		// An element with no children, such as an empty <name/>, has no first child and so
    		// yields "".
    		Node firstChild = mytextlist.item(0);
    		if ((firstChild != null) && (firstChild.getNodeValue() != null))
    			result = new String(firstChild.getNodeValue());
    		else
    			result = "";
    		Log.i("do convert", "Text from XML-Element:" + elementname);
    	}
    	return result;
    }
   
    /**
     * Reads the request token from the first response element; taxicall is left as it was if there
     * is none.
     */
    private void parseTaxiCall(Document doc)
    {
    	NodeList elementList =  doc.getElementsByTagName("response");

        if ((elementList != null) && (elementList.getLength() > 0))
    	{
    		Node rsp = elementList.item(0);
    		Element rspElement = (Element)rsp;		
    		
    		taxicall = new TaxiCall();
    		taxicall.requesttoken = GetTextOfXMLElement(rspElement, DataManager.PARAM_REQUESTTOKEN);
    		Log.d(TAG, "Taxicall,Requesttoken: " + taxicall.requesttoken);
    	}   	
    }
    
    
    /**
     * Reads username, password and the push connection data into a fresh Registration that
     * replaces any earlier one. All of them are read as descendants of the first response element.
     */
    private void parseRegistration(Document doc)
    {
    	NodeList elementList =  doc.getElementsByTagName("response");

        if ((elementList != null) && (elementList.getLength() > 0))
    	{
    		Node rsp = elementList.item(0);
    		Element rspElement = (Element)rsp;		
    		
    		registration = new Registration();
    		registration.username = GetTextOfXMLElement(rspElement, "username");
    		registration.password = GetTextOfXMLElement(rspElement, "password");
    		
    		registration.androidPushRegistrationData = new AndroidPushRegistrationData();
    		registration.androidPushRegistrationData.xmppserver =  GetTextOfXMLElement(rspElement, "xmppserver");
    		// A missing or empty port becomes 0. Non-numeric text throws NumberFormatException, which
    		// mapXMLResponse does not catch, so it reaches the caller.
    		String portresult = GetTextOfXMLElement(rspElement, "xmpport");
    		if (portresult != null && portresult.length() > 0)
    			registration.androidPushRegistrationData.xmpport   =  Integer.parseInt(portresult);
    		else
    			registration.androidPushRegistrationData.xmpport = 0;
    		registration.androidPushRegistrationData.xmppservice =  GetTextOfXMLElement(rspElement, "xmppservice");
    		registration.androidPushRegistrationData.xmppid	  =  GetTextOfXMLElement(rspElement, "xmppid");
    		registration.androidPushRegistrationData.xmpppass	  =  GetTextOfXMLElement(rspElement, "xmpppass");
    		registration.androidPushRegistrationData.deviceid =  GetTextOfXMLElement(rspElement, "deviceid");
    	}
    }
    
    /**
     * Returns this, filled in place, whenever the stream could be read, even if parsing failed.
     * Returns null only when reading threw IOException. requesttype values other than
     * ERequestTypeTaxiCall, ERequestTypePollingTaxi and ERequestTypeRegistration are parsed but fill nothing.
     */
    public TaxiButtonResponse mapXMLResponse(InputStream is, int requesttype)
    {
    	// Starts null so that a failed read returns null; it is set to this only once the string
    	// exists.
    	TaxiButtonResponse rc = null;
    	String xmlstring = null;
    	
    	try {
			// The whole body is buffered as a string first, so it can be logged by length and then
			// parsed from a StringReader.
			xmlstring = inputStreamToString(is);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    	if (xmlstring != null) {
	    	Log.d(TAG, "TaxiButtonResponse:mapXMLResponse");
	    	Log.d(TAG, "Response length: " + xmlstring.length());
	    	
	    	// A default factory is not namespace-aware, so the tag lookups below match element
	    	// names exactly as written.
	    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    	try {
	    		DocumentBuilder db = dbf.newDocumentBuilder();
	    		// never load external entities referenced by the response
	    		db.setEntityResolver(new EntityResolver() {
	    			@Override
	    			public InputSource resolveEntity(String publicId, String systemId) {
	    				// Every external entity resolves to an empty input, so a DOCTYPE reference
	    				// never causes anything to be loaded.
	    				return new InputSource(new StringReader(""));
	    			}
	    		});
	    		InputSource inputSource;
	    		try {
	    			StringReader reader = new StringReader(xmlstring);
	    			inputSource          = new InputSource(reader);
	    			Document doc = db.parse(inputSource);
	    			reader.close();
	    			// Must run before the parse methods, since they read only the first child node
	    			// of each element.
	    			doc.getDocumentElement().normalize();
	    			Log.i("parseXML","Rootelement:" + doc.getDocumentElement().getNodeName());
	    			// request types: ERequestTypeRegistration = registration, ERequestTypeTaxiCall = taxi call, ERequestTypePollingTaxi = polling
	    			if (requesttype == TaxiApplication.ERequestTypeRegistration) 
	    			{
	    				parseRegistration(doc);
	    			} else if (requesttype == TaxiApplication.ERequestTypeTaxiCall)
	    			{
	    				parseTaxiCall(doc);
	    			} else if (requesttype == TaxiApplication.ERequestTypePollingTaxi)
	    			{
	    				parsePolling(doc);
	    			}
	    		} catch (SAXException e)
	    		{
	    			// Fields left over from earlier calls on this same instance stay as they were
	    			// after a failure.
	    			e.printStackTrace();
	    		} catch (IOException e) {	
	    			e.printStackTrace();
	    		}
	    	} catch (ParserConfigurationException e) {
	    		e.printStackTrace();
	    	}
	    	Log.d("parseXML", "parsing XMLData");
	    	// Returned even when the request type matched no parser, so a non-null result alone
	    	// does not show that anything was filled.
	    	rc = this;
	    }
	    return rc;
   }
   
   
        
    /**
     * Binds a whole reply onto a new object with XStream. Element names are aliased to the nested
     * classes, a gettaxi element fills availableTaxis and yellow fills yellowCardCount.
     */
    public static TaxiButtonResponse parseXML(InputStream is)
    {
        XStream xstream = new XStream(new DomDriver());
        xstream.alias("response", TaxiButtonResponse.class);
        xstream.alias("versioncheck", VersionCheck.class);
        xstream.alias("gettaxi", AvailableTaxis.class);
        xstream.alias("taxi", Taxi.class);
        xstream.alias("androidPushRegistrationData", AndroidPushRegistrationData.class);
        xstream.aliasField("gettaxi", TaxiButtonResponse.class, "availableTaxis");
        xstream.aliasField("yellow", TaxiButtonResponse.class, "yellowCardCount");

        // Permissions are reset to none, and then only null, primitives and the listed classes are
        // allowed, so any other class named in the XML makes fromXML throw instead of creating it.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypes(new Class[] {
                TaxiButtonResponse.class, Registration.class, VersionCheck.class,
                AvailableTaxis.class, Taxi.class, TaxiCall.class, Error.class,
                Polling.class, Job.class, Provider.class, AndroidPushRegistrationData.class,
                String.class, Integer.class, Date.class, ArrayList.class });

        // The cast expects response as the root; another allowed root, such as taxi, yields a
        // different object and the cast throws ClassCastException.
        return (TaxiButtonResponse)xstream.fromXML(is);
    }
    
    /**
     * returns a multi-line dump of the relevant data in a human-readable form for debugging
     */
    public String toDebugLogString()
    {
        // Sections print in a fixed order: yellow card count, error, version check, registration
        // with push data, then available taxis; taxicall and polling are not printed.
        StringBuilder sa = new StringBuilder(512);
        
        sa.append("response.yellowCardCount=" + this.yellowCardCount + "\n");
        
        if (this.error == null)
        {
            sa.append("response.error==null\n");
        }
        else
        {
            // Ids outside 0 to 17 print as 'null' because fromInt returns null for them.
            ErrorCodes errCode = ErrorCodes.fromInt(this.error.errorid);
            
            sa.append("error.id=" + this.error.errorid + " - '" + errCode + "'\n");
            sa.append("error.value='" + this.error.value + "'\n");
            sa.append("error.debug='" + this.error.debugmessage + "'\n");
        }
        
        if (this.versioncheck == null)
        {
            sa.append("response.versioncheck==null\n");
        }
        else
        {
            sa.append("versioncheck.currentversion='" + this.versioncheck.currentversion + "'\n");
            sa.append("versioncheck.mandatory='" + this.versioncheck.mandatory + "'\n");
            sa.append("versioncheck.url='" + this.versioncheck.url + "'\n");
        }
        
        if (this.registration == null)
        {
            sa.append("response.registration==null\n");
        }
        else
        {
            sa.append("registration.password='" + this.registration.password + "'\n");
            sa.append("registration.username='" + this.registration.username + "'\n");
            if (this.registration.androidPushRegistrationData == null)
            {
                sa.append("androidPushRegistrationData==null\n");
            }
            else
            {
                sa.append("androidPushRegistrationData.deviceid='"+this.registration.androidPushRegistrationData.deviceid+"'\n");
                sa.append("androidPushRegistrationData.xmppid='"+this.registration.androidPushRegistrationData.xmppid+"'\n");
                sa.append("androidPushRegistrationData.xmpport='"+this.registration.androidPushRegistrationData.xmpport+"'\n");
                sa.append("androidPushRegistrationData.xmpppass='"+this.registration.androidPushRegistrationData.xmpppass+"'\n");
                sa.append("androidPushRegistrationData.xmppserver='"+this.registration.androidPushRegistrationData.xmppserver+"'\n");
                sa.append("androidPushRegistrationData.xmppservice='"+this.registration.androidPushRegistrationData.xmppservice+"'\n");
            }
        }
        
        if (this.availableTaxis == null)
        {
            sa.append("response.availableTaxis==null\n");
        }
        else
        {
            sa.append("availableTaxis.remainingtime='" + this.availableTaxis.remainingtime + "'\n");
            
            if (this.availableTaxis.taxis == null)
            {
                sa.append("rsp.availableTaxis.taxis==null\n");
            }
            else
            {
                // Each taxi gets an index header, and null entries print Taxi==null rather than
                // failing.
                int iTaxis = this.availableTaxis.taxis.size();
                if (iTaxis == 0)
                {
                    sa.append("rsp.availableTaxis.taxis.size()=0\n");
                }
                else
                {
                    for (int i=0; i<iTaxis; i++)
                    {
                        sa.append("Taxi[" + i + "]:\n");
                        Taxi t = this.availableTaxis.taxis.get(i);
                        if (t == null)
                        {
                            sa.append("Taxi==null\n");
                        }
                        else
                        {
                            sa.append("taxi.nickId='" + t.nickid + "'\n");
                            sa.append("taxi.nickName='" + t.nickname + "'\n");
                            sa.append("taxi.phone='" + t.phone + "'\n");
                            sa.append("taxi.distance='" + t.distance + "'\n");
                            sa.append("taxi.accepted='" + t.accepted + "'\n");
                        }
                    }
                }
            }
            
        }
        
        return sa.toString();
    }
    
    
    private static final String TAG = "Taxi-eng";
}
