/*
 * Holds the client-side view of taxi service responses and builds it from XML in two separate
 * ways. mapXMLResponse reads the stream into a string and parses it with DOM. Depending on the
 * request type, it fills registration, taxicall or polling on this instance through hand-written
 * tag lookups. parseXML instead lets XStream map a <response> document onto a new instance,
 * limited to the listed types. The nested classes are plain field holders for both ways,
 * ErrorCodes turns a numeric error id into a name, and toDebugLogString renders the filled fields
 * for logging.
 */
package com.elledor.tb45.service;

import android.util.Log;

import com.elledor.tb45.DataManager;
import com.elledor.tb45.TaxiApplication;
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
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class TaxiButtonResponse {

    /**
     * Only parseXML can fill this field. The DOM path of mapXMLResponse never sets error,
     * availableTaxis, versioncheck or yellowCardCount.
     */
    public Error error;

    public Registration registration;

    public TaxiCall taxicall;
    /**
     * Mapped from a <yellow> element by parseXML. It is an Integer, so it stays null when that
     * element is absent.
     */
    public Integer yellowCardCount;

    public AvailableTaxis availableTaxis;

    public Polling polling;

    public VersionCheck versioncheck;

    private static final String TAG = "Taxi-eng";


    /**
     * Fills polling from the first <response> element, and adds one Job per <job> element found
     * anywhere in the document. The jobs list is created only when at least one job exists, so a
     * response without jobs leaves polling.jobs null rather than empty.
     */
    private void parsePolling( Document doc){       
    	NodeList root_element = doc.getElementsByTagName("response");
    	
    	if (root_element!=null && root_element.getLength()>0){
    		Element root=(Element) root_element.item(0);
    		this.polling = new Polling();
    		// The first <status> below the root in document order wins. That status can come from
    		// inside a job if the response-level tag comes after it.
    		this.polling.status = GetTextOfXMLElement(root,"status");
    	}    	
    	NodeList jobs = doc.getElementsByTagName("job");
        
        if (jobs!=null && jobs.getLength()>0){
        	this.polling.jobs = new ArrayList<Job>();
        	for (int i=0;i<jobs.getLength();i++){
        		Job job = new Job();
        		Element je=(Element)jobs.item(i);
        		
        		// Looked up only inside this job, e.g.
        		// <job><status>2</status><message>ok</message></job> gives jobstatus "2" and
        		// message "ok".
        		job.jobstatus=GetTextOfXMLElement(je, "status");
        		job.message=GetTextOfXMLElement(je, "message");
        		
        		// Searching from the job element covers only that job's subtree, so providers
        		// never mix between jobs. providers stays null when the job has none.
        		NodeList providers = je.getElementsByTagName("provider");
        		if (providers!=null && providers.getLength()>0){
        			job.providers=new ArrayList<Provider>();
        			for (int j=0;j<providers.getLength();j++){
        				Provider p = new Provider();
        				Element pe=(Element)providers.item(j);	
        				
        				p.icon=GetTextOfXMLElement(pe,"icon");
        				p.name=GetTextOfXMLElement(pe,"name");
        				p.phone=GetTextOfXMLElement(pe,"phone");
        				p.latitude=GetTextOfXMLElement(pe,"latitude");
        				p.longitude=GetTextOfXMLElement(pe,"longitude");
        				p.pickuptime=GetTextOfXMLElement(pe,"pickuptime");
        				job.providers.add(p);
        			}
        		}        		
        		this.polling.jobs.add(job);
        	}
        	
        }   
        
       	    	
    }
    
    /**
     * Reads the whole stream line by line with the platform default charset and rejoins the lines
     * with "\n". "\r\n" endings become "\n" and every line, the last included, ends with "\n":
     * "a\r\nb" yields "a\nb\n", length 4. An empty stream yields "". Closing the reader also
     * closes is.
     */
    public static String inputStreamToString(InputStream is) throws IOException {
    	  String line = "";
    	  StringBuilder total = new StringBuilder();
    	  
    	  BufferedReader rd = new BufferedReader(new InputStreamReader(is));

    	  while ((line = rd.readLine()) != null) { 
    	    total.append(line).append("\n"); 
    	  }
    	  
    	  rd.close();
    	  String myString = total.toString();         
            Log.d(TAG, "Response length: " + myString.length());
          return myString;  
    }
    
    /**
     * Returns null when no element of that name exists below p_myElement, at any depth. Otherwise
     * the first match in document order is taken and the value of its first child is returned,
     * e.g. <phone>123</phone> gives "123". If that element has no text child, as in <phone/>, "" is
     * returned.
     */
    private String GetTextOfXMLElement(Element p_myElement, String p_myName){

        NodeList myList = p_myElement.getElementsByTagName(p_myName);

        String myReturn = null;
        
        if (myList.getLength()>0) {             
            Element myElement = (Element)myList.item(0);           
            NodeList mytextlist = myElement.getChildNodes();
            
            myReturn = "";
            if (mytextlist.getLength()>0 && mytextlist.item(0).getNodeValue()!=null) {
                myReturn = new String(mytextlist.item(0).getNodeValue());
            }
            Log.i("do convert", "Text from XML-Element:" + p_myName);
        }

        return myReturn;

    }
    
    /**
     * Creates taxicall only when a <response> element exists. requesttoken is then the text of the
     * first descendant named by DataManager.PARAM_REQUESTTOKEN, or null if there is none.
     */
    private void parseTaxiCall(Document doc)
    {
        NodeList root_element = doc.getElementsByTagName("response");
        
        if (root_element!=null && root_element.getLength()>0)
        {

            Element root = (Element)root_element.item(0);
            this.taxicall = new TaxiCall();
            this.taxicall.requesttoken = GetTextOfXMLElement(root,DataManager.PARAM_REQUESTTOKEN);
            Log.d(TAG, "Taxicall,Requesttoken: " + this.taxicall.requesttoken);
        }
        
    }
    
    /**
     * Creates registration and its push data together from the first <response> element. Each
     * string field is null when its tag is missing and "" when the tag is empty.
     */
    private void parseRegistration(Document doc)
    {
        NodeList registration_element = doc.getElementsByTagName("response");
        Element registration;
        if (registration_element!=null && registration_element.getLength()>0)
        {

            registration=(Element)registration_element.item(0);

            this.registration = new Registration();

            this.registration.username = GetTextOfXMLElement(registration, "username");
            this.registration.password = GetTextOfXMLElement(registration, "password");
            this.registration.androidPushRegistrationData=new AndroidPushRegistrationData();
            this.registration.androidPushRegistrationData.xmppserver=GetTextOfXMLElement(registration,"xmppserver");
            
            // The tag is spelled xmpport. A missing or empty tag yields port 0, and a non-numeric
            // value throws NumberFormatException, which mapXMLResponse does not catch.
            String portresult = GetTextOfXMLElement(registration, "xmpport");
            if (portresult != null && portresult.length() > 0)
            {
                this.registration.androidPushRegistrationData.xmpport = Integer.parseInt(portresult);
            }
            else
            {
                this.registration.androidPushRegistrationData.xmpport = 0;
            }
            this.registration.androidPushRegistrationData.xmppservice=GetTextOfXMLElement(registration,"xmppservice");
            this.registration.androidPushRegistrationData.xmppid=GetTextOfXMLElement(registration,"xmppid");
            this.registration.androidPushRegistrationData.xmpppass=GetTextOfXMLElement(registration,"xmpppass");
            this.registration.androidPushRegistrationData.deviceid=GetTextOfXMLElement(registration,"deviceid");

        }
    }
    
    /**
     * Returns null only when reading the stream throws. Otherwise it returns this, even when the
     * XML is malformed (the SAXException is only printed) or requesttype matches none of the three
     * branches. A non-null result therefore does not show that anything was parsed. Fields filled
     * by earlier calls on the same instance are not cleared.
     */
    public TaxiButtonResponse mapXMLResponse(InputStream is, int requesttype)
    {
        TaxiButtonResponse taxiButtonResponse = null;
        String xmlstring = null;

        try
        {
            xmlstring = inputStreamToString(is);
        }
        catch (IOException e2)
        {
            e2.printStackTrace();
        }
 
        if (xmlstring != null)
        {        
            Log.d(TAG, "TaxiButtonResponse:mapXMLResponse");
            Log.d(TAG, "Response length: " + xmlstring.length());
            // The factory is set up before newDocumentBuilder, because a builder takes the factory
            // settings it has when it is created.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations so no external entities get resolved
            try
            {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (ParserConfigurationException e)
            {
                // Reached when the underlying parser does not know this feature; entity references
                // are then left unexpanded instead.
                dbf.setExpandEntityReferences(false);
            }
            try
            {
                DocumentBuilder db = dbf.newDocumentBuilder();
                try
                {
                    StringReader reader = new StringReader(xmlstring);
                    InputSource inputSource = new InputSource(reader);
                    Document doc = db.parse(inputSource);
                    reader.close();
       
                    // Merges adjacent text nodes, so GetTextOfXMLElement, which reads only the
                    // first child, sees an element's full text rather than a fragment.
                    doc.getDocumentElement().normalize();; 
                      
                    Log.i("parseXML", "Rootelement:" + doc.getDocumentElement().getNodeName());
                    
                    // request types: ERequestTypeRegistration = registration, ERequestTypeTaxiCall = taxi call, ERequestTypePollingTaxi = polling
                    if (requesttype == TaxiApplication.ERequestTypeRegistration)
                    {
                        parseRegistration(doc);
                    }
                    else if (requesttype == TaxiApplication.ERequestTypeTaxiCall)
                    {
                        parseTaxiCall(doc);
                    }
                    else if (requesttype == TaxiApplication.ERequestTypePollingTaxi)
                    {
                        parsePolling(doc);
                    }

                }
                catch (SAXException e)
                {
                    // A document that is not well-formed ends here, and no field of this instance
                    // is changed by this call.
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            catch (ParserConfigurationException e)
            {
                e.printStackTrace();
            }

            
            Log.d("parseXML", "parsing XMLData");
            
            taxiButtonResponse = this;
        }

        return taxiButtonResponse;
    }
    
    /**
     * Maps a <response> document straight onto a new TaxiButtonResponse through XStream, matching
     * element names to field names. For example, <yellow>3</yellow> sets yellowCardCount to 3, and
     * <gettaxi> with <taxi> children fills availableTaxis. Unlike mapXMLResponse, exceptions from
     * XStream are not caught here and reach the caller.
     */
    public static TaxiButtonResponse parseXML(InputStream is) {
        XStream xstream = new XStream(new DomDriver());
        xstream.alias("response", TaxiButtonResponse.class);
        xstream.alias("versioncheck", VersionCheck.class);
        xstream.alias("gettaxi", AvailableTaxis.class);
        xstream.alias("taxi", Taxi.class);
        xstream.alias("androidPushRegistrationData", AndroidPushRegistrationData.class);
        xstream.aliasField("gettaxi", TaxiButtonResponse.class, "availableTaxis");
        xstream.aliasField("yellow", TaxiButtonResponse.class, "yellowCardCount");

        // NONE first clears every type permission. The next lines then allow null, primitive
        // types, any Collection type and exactly the listed classes. A document that names any
        // other type makes fromXML throw instead of creating that object.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypes(new Class[] {
                String.class, Date.class,
                TaxiButtonResponse.class, Error.class, Registration.class,
                AndroidPushRegistrationData.class, TaxiCall.class, AvailableTaxis.class,
                Taxi.class, Polling.class, Job.class, Provider.class, VersionCheck.class
        });

        return (TaxiButtonResponse) xstream.fromXML(is);
    }


    public static class Polling {

        public ArrayList<Job> jobs;

        public String status;
               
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


    public static class TaxiCall {

        public String requesttoken;

    }

    public static class Registration {

         public AndroidPushRegistrationData androidPushRegistrationData;

        public String username;

        public String password;

    }

    public static class AndroidPushRegistrationData {

        public String xmppserver;

        /**
         * Stays 0 when the registration response had no usable port. TaxiPushClient passes it to
         * the connection configuration unchanged.
         */
        public int xmpport;

        public String xmppservice;

        public String xmppid;

        public String xmpppass;

        public String deviceid;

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

    public static class VersionCheck {

        public String currentversion;

        public boolean mandatory;

        public String url;

    }

    /**
     * errorid is turned into a name through ErrorCodes.fromInt when logging.
     */
    public static class Error {
        public String value;

        public int errorid;

        public String debugmessage;

    }

    /**
     * The ordinal of each constant is the numeric error id, so inserting or reordering constants
     * changes how every id is read. LAST_AND_NOT_USED only marks the end of the valid range.
     */
    public static enum ErrorCodes {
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
         * Maps an id to its constant by ordinal and returns null outside 0 to 17. fromInt(7) gives
         * LOGIN_FAILED, while fromInt(18), the ordinal of LAST_AND_NOT_USED, and fromInt(-1) both
         * give null.
         */
        public static ErrorCodes fromInt(int i) {
            if (i < 0 || i >= LAST_AND_NOT_USED.ordinal())
                return null;
            return values()[i];
        }
    }

    public static class PushMessage {
        private String badge;
        private String payload;

        public String message;
        public String lockey;
        public String locargs;

        private String actionlockey;
        private String sound;
        private String project;
        private String generateddate;

        /**
         * Returns a new PushMessage whose message field is p_xmlString unchanged; no other field
         * is set.
         */
        public static PushMessage parseXML(String p_xmlString) {
            XStream xstream = new XStream(new DomDriver());
            xstream.alias("AndroidMessage", PushMessage.class);

            PushMessage message = new PushMessage();
            Log.d(TAG, "PushMessage: " + p_xmlString);
            
            message.message = p_xmlString;

            return message;
        }
    }


    /**
     * Builds multi-line text with one name='value' line per field. Each absent section prints a
     * "==null" line instead of failing. An error id outside the ErrorCodes range prints as, e.g.,
     * "error.id=42 - 'null'".
     */
    public String toDebugLogString() {
        StringBuilder b = new StringBuilder(512);

        b.append("response.yellowCardCount=" + this.yellowCardCount + "\n");

        if (this.error == null)
            b.append("response.error==null\n");
        else {
            TaxiButtonResponse.ErrorCodes errorCode = TaxiButtonResponse.ErrorCodes
                    .fromInt(this.error.errorid);
            b.append("error.id=" + this.error.errorid + " - '" + errorCode + "'\n");
            b.append("error.value='" + this.error.value + "'\n");
            b.append("error.debug='" + this.error.debugmessage + "'\n");
        }

        if (this.versioncheck == null)
            b.append("response.versioncheck==null\n");
        else {
            b.append("versioncheck.currentversion='" + this.versioncheck.currentversion + "'\n");
            b.append("versioncheck.mandatory='" + this.versioncheck.mandatory + "'\n");
            b.append("versioncheck.url='" + this.versioncheck.url + "'\n");
        }

        if (this.registration == null)
            b.append("response.registration==null\n");
        else {
            b.append("registration.password='" + this.registration.password + "'\n");
            b.append("registration.username='" + this.registration.username + "'\n");

            // Registrations from mapXMLResponse always carry push data, but objects mapped by
            // parseXML may lack it.
            if (this.registration.androidPushRegistrationData == null)
                b.append("androidPushRegistrationData==null\n");
            else {

                b.append("androidPushRegistrationData.deviceid='"
                        + this.registration.androidPushRegistrationData.deviceid + "'\n");
                b.append("androidPushRegistrationData.xmppid='"
                        + this.registration.androidPushRegistrationData.xmppid + "'\n");
                b.append("androidPushRegistrationData.xmpport='"
                        + this.registration.androidPushRegistrationData.xmpport + "'\n");
                b.append("androidPushRegistrationData.xmpppass='"
                        + this.registration.androidPushRegistrationData.xmpppass + "'\n");
                b.append("androidPushRegistrationData.xmppserver='"
                        + this.registration.androidPushRegistrationData.xmppserver + "'\n");
                b.append("androidPushRegistrationData.xmppservice='"
                        + this.registration.androidPushRegistrationData.xmppservice + "'\n");

            }
        }

        if (this.availableTaxis == null)
            b.append("response.availableTaxis==null\n");
        else {
            b.append("availableTaxis.remainingtime='" + this.availableTaxis.remainingtime + "'\n");

            if (this.availableTaxis.taxis == null)
                b.append("rsp.availableTaxis.taxis==null\n");
            else {
                // A null list and an empty list are logged differently, so the log tells the two
                // apart.
                int taxiCount = this.availableTaxis.taxis.size();
                if (taxiCount == 0)
                    b.append("rsp.availableTaxis.taxis.size()=0\n");
                else {
                    for (int i = 0; i < taxiCount; i++) {
                        b.append("Taxi[" + i + "]:\n");

                        Taxi t = this.availableTaxis.taxis.get(i);
                        if (t == null)
                            b.append("Taxi==null\n");
                        else {

                            b.append("taxi.nickId='" + t.nickid + "'\n");
                            b.append("taxi.nickName='" + t.nickname + "'\n");
                            b.append("taxi.phone='" + t.phone + "'\n");
                            b.append("taxi.distance='" + t.distance + "'\n");
                            b.append("taxi.accepted='" + t.accepted + "'\n");
                        }
                    }
                }
            }
        }

        return b.toString();
    }
}
