/*
 * Turns the server's XML replies into one mutable response object whose public fields hold the
 * sections the server sent. There are two paths: the static parseXML lets XStream bind the whole
 * document onto the nested classes and accepts only the listed types, while mapXMLResponse reads
 * the stream into a string, builds a DOM and, depending on the request type, fills only
 * registration, taxicall or polling by hand through GetTextOfXMLElement. Fields that a path does
 * not touch stay null. toDebugLogString renders the filled sections for logging, and ErrorCodes
 * maps the numeric error id to a name.
 */
package com.elledor.tb16.service;

import android.util.Log;

import com.elledor.tb16.DataManager;
import com.elledor.tb16.TaxiApplication;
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
    private static final String TAG = "Taxi-eng";
    
    /**
     * Null when the reply carried no error section; errorid maps to a name through
     * ErrorCodes.fromInt.
     */
    public Error error;
    public VersionCheck versioncheck;		
    public AvailableTaxis availableTaxis;
    /**
     * Boxed so that an absent yellow element stays null rather than reading as zero.
     */
    public Integer yellowCardCount;
    public TaxiCall taxicall;
    public Registration registration;
    public Polling polling;  
    
    /**
     * Connection settings for the XMPP push channel, read by the TaxiPushClient constructor.
     */
    public static class AndroidPushRegistrationData {
        public String xmppserver;
        /**
         * Zero when the registration reply had no xmpport element.
         */
        public int xmpport;
        public String xmppservice;
        public String xmppid ;
        public String xmpppass ;
        public String deviceid ;
    }


    public static class Taxi {
        public String nickid;
        public String status;
        public String nickname;
        public int distance;
        public String phone;
        public Date accepted;
    }
    
    public static class AvailableTaxis {
    	public List<Taxi> taxis;
        public int remainingtime;
    }

    public static class Registration {
        public String username;
        public String password;
        public AndroidPushRegistrationData androidPushRegistrationData;
    } 

    public static class TaxiCall {
        public String requesttoken;
    }

    public static class Provider {
	    public String icon;
	    public String latitude;
	    public String longitude;
	    public String phone;
	    public String name;
	    public String pickuptime;
    }

    public static class Job {
        public ArrayList<Provider> providers;
        public String jobstatus;
   	 public String message;
    }
    
    public static class Polling {
        public String status;
        public ArrayList<Job> jobs;
    }

    public static class Error {
        public int errorid;
        public String value;
        public String debugmessage;
    }

    public static class VersionCheck {
        public boolean mandatory;
        public String url;
        public String currentversion;
    }

    public static class PushMessage {
        private String actionlockey;
        private String payload;
        private String badge;
        private String sound;
        public String lockey;
        public String locargs;
        public String message;
        private String generateddate;
        private String project;

        /**
         * Only wraps the raw text: the whole input is stored unparsed in message and every other
         * field stays null, so callers read message as the full XML string.
         */
        public static PushMessage parseXML(String xmlString) {
            XStream xstream = new XStream(new DomDriver());
            xstream.alias("AndroidMessage", PushMessage.class);

            PushMessage rv = new PushMessage();
            Log.d(TAG,"PushMessage: " + xmlString);

            rv.message = xmlString;

            return rv;
        }
    }

public static enum ErrorCodes{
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
        LAST_AND_NOT_USED
        ;
        /**
         * Accepts 0 to 17, the ordinals below the LAST_AND_NOT_USED sentinel, so the sentinel
         * itself is never returned. For example, 7 gives LOGIN_FAILED, while 18 or -1 give null.
         */
        public static ErrorCodes fromInt(int i) {
        	ErrorCodes rv = (i>=0 && i < ErrorCodes.LAST_AND_NOT_USED.ordinal() ? ErrorCodes.values()[i] : null);
        	return rv;
        }

	}

    /**
     * Fills polling from a polling reply. Its status comes from the first status element anywhere
     * below the root, in document order. Each job element then becomes a Job with its own status,
     * message and providers. jobs and providers stay null, not empty, when no job or provider
     * element exists.
     */
    private void parsePolling(Document doc) {
		NodeList rootList = doc.getElementsByTagName("response");
        if (rootList != null && rootList.getLength() > 0) {
            Node rootNode = rootList.item(0);
            {
                Element firstPersonElement = (Element) rootNode;
                polling = new Polling(); 
                polling.status= GetTextOfXMLElement(firstPersonElement, "status");
            }
        }
		NodeList jobList = doc.getElementsByTagName("job");
		if (jobList!= null && jobList.getLength()>0){
			Job j;
			polling.jobs = new ArrayList<TaxiButtonResponse.Job>();  
			for (int i=0;i<jobList.getLength(); i++){
				j = new Job();
				Node node = jobList.item(i);
				Element element = (Element) node;
				j.jobstatus= GetTextOfXMLElement(element, "status");
				j.message= GetTextOfXMLElement(element, "message");
				
				// Searches only below this job, so providers are not mixed across jobs; node and
				// element are reused for each provider only after the job's own fields have been
				// read.
				NodeList providerList = element.getElementsByTagName("provider");
				if (providerList != null && providerList.getLength()>0){ 
					Provider p;
					ArrayList<Provider> providers = new ArrayList<TaxiButtonResponse.Provider>();
					j.providers = providers; 
					for (int cP=0;cP<providerList.getLength(); cP++){
						p = new Provider();
						node = providerList.item(cP);
						element = (Element) node;
						p.icon = GetTextOfXMLElement(element, "icon");
						p.name = GetTextOfXMLElement(element, "name");
						p.phone = GetTextOfXMLElement(element, "phone");
						p.latitude = GetTextOfXMLElement(element, "latitude");
						p.longitude = GetTextOfXMLElement(element, "longitude");
						p.pickuptime = GetTextOfXMLElement(element, "pickuptime");
						providers.add(p);
					}
				}
				polling.jobs.add(j);
			}
		}
	    
	}
    /**
     * Reads line by line with the platform default charset and appends a newline after every line,
     * so the result ends with a newline even when the input did not. An empty stream gives an
     * empty string. Closing the reader also closes the given stream.
     */
    public static String inputStreamToString(InputStream is) throws IOException {
	    String line = "";
	    StringBuilder total = new StringBuilder();
	    
	    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
	
	    while ((line = rd.readLine()) != null) { 
	        total.append(line + "\n"); 
	    }
	    rd.close();
	    
	    String rv = total.toString();
	    Log.d(TAG, "read " + rv.length() + " chars");
	    return rv;
	}

    /**
     * Returns null when no element of that name exists below element at any depth, an empty string
     * when the first match has no children, and otherwise the value of its first child node. For
     * example, a status element holding ok gives ok, and an empty status element gives an empty
     * string.
     */
    private String GetTextOfXMLElement(Element element, String elementname){
    	String rv = null;
		NodeList myList = element.getElementsByTagName(elementname);
		if (myList.getLength()>0)
		{
			Element myElement = (Element) myList.item(0);
	        NodeList mytextlist = myElement.getChildNodes();
	        if (mytextlist.item(0) != null) {
		        rv = new String(mytextlist.item(0).getNodeValue());
	        } else {
		        rv = "";
	        }
	    	Log.i("do convert", "Text from XML-Element:"+elementname);
		}
		return rv;
    }
    /**
     * Creates taxicall only when a response element exists, taking its token from the first
     * element named by DataManager.PARAM_REQUESTTOKEN below it; the token is null if that element
     * is absent.
     */
    private void parseTaxiCall(Document doc) {
		NodeList rootList = doc.getElementsByTagName("response");
        if (rootList != null && rootList.getLength() > 0) {
            Node rootNode = rootList.item(0);
            {
                Element firstPersonElement = (Element) rootNode;
                taxicall = new TaxiCall(); 
                taxicall.requesttoken= GetTextOfXMLElement(firstPersonElement, DataManager.PARAM_REQUESTTOKEN);
                Log.d(TAG,"Taxicall,Requesttoken: " +taxicall.requesttoken);
            }
        }
    }
	/**
	 * Fills registration and its push data from the first response element; each missing text
	 * element leaves its field null, except xmpport.
	 */
	private void parseRegistration(Document doc) {
        NodeList rootList = doc.getElementsByTagName("response");
        if (rootList != null && rootList.getLength() > 0) {
            Node rootNode = rootList.item(0);
            {
                Element firstPersonElement = (Element) rootNode;
                registration = new Registration(); 
                registration.username= GetTextOfXMLElement(firstPersonElement, "username");
                registration.password= GetTextOfXMLElement(firstPersonElement, "password");
                registration.androidPushRegistrationData = new AndroidPushRegistrationData();
                registration.androidPushRegistrationData.xmppserver = GetTextOfXMLElement(firstPersonElement, "xmppserver");
                
        		// A missing port becomes 0. A non-numeric one throws NumberFormatException, which
        		// mapXMLResponse does not catch, so it reaches the caller.
        		String portresult = GetTextOfXMLElement(firstPersonElement, "xmpport"); 
 		        if (portresult != null){
 		        	registration.androidPushRegistrationData.xmpport = Integer.parseInt(portresult);
 		        }else {
 		        	registration.androidPushRegistrationData.xmpport = 0;
 		        }
 		        registration.androidPushRegistrationData.xmppservice = GetTextOfXMLElement(firstPersonElement, "xmppservice");
 		       registration.androidPushRegistrationData.xmppid = GetTextOfXMLElement(firstPersonElement, "xmppid");
		        registration.androidPushRegistrationData.xmpppass = GetTextOfXMLElement(firstPersonElement, "xmpppass");
		        registration.androidPushRegistrationData.deviceid = GetTextOfXMLElement(firstPersonElement, "deviceid");
            }
        }
		
	}
	/**
	 * Returns this, not a new object, once the stream was read, even if parsing then failed with a
	 * SAX or IO error that only gets printed; it returns null only when reading the stream failed.
	 * Requesttyp picks which parser runs, and any other value leaves all fields as they were, so
	 * repeated calls on one instance keep earlier results.
	 */
	public TaxiButtonResponse mapXMLResponse(InputStream is, int Requesttyp ){
		TaxiButtonResponse rv = null;
		String xmlstring = null;
		try {
			xmlstring = inputStreamToString(is);
		} catch (IOException e) {
			e.printStackTrace();
		}	
		if (xmlstring != null){
			Log.d(TAG, "TaxiButtonResponse:mapXMLResponse");
			Log.d(TAG, "response length: " + xmlstring.length());
 
	
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// reject DOCTYPE declarations so no external entities get resolved
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// Fallback for a parser that lacks the feature: DOCTYPEs are then accepted, but
				// entity references are not expanded.
				dbf.setExpandEntityReferences(false);
			}
	        try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				 try {
					StringReader sr = new StringReader(xmlstring);
				    InputSource is2 = new InputSource(sr);
					Document doc = db.parse(is2);
					sr.close();
					// Normalizing merges adjacent text nodes, so GetTextOfXMLElement finds a whole
					// plain-text value in one first child.
					doc.getDocumentElement().normalize();
				    Log.i("parseXML", "Rootelement:" + doc.getDocumentElement().getNodeName());
				    // request types: ERequestTypeRegistration, ERequestTypeTaxiCall, ERequestTypePollingTaxi
				    if (Requesttyp == TaxiApplication.ERequestTypeRegistration){
				    	parseRegistration(doc);
				    }else if (Requesttyp == TaxiApplication.ERequestTypeTaxiCall){
				    	parseTaxiCall(doc);
				    }else if (Requesttyp == TaxiApplication.ERequestTypePollingTaxi){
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
			rv = this;
		}
		
		return rv;		
	}
    

    /**
     * Binds the whole reply with XStream, matching element names to fields. The aliases rename the
     * root to response and map the gettaxi and yellow elements onto availableTaxis and
     * yellowCardCount; for example, a yellow element holding 3 sets yellowCardCount to 3. Sections
     * absent from the XML stay null.
     */
    public static TaxiButtonResponse parseXML(InputStream inputstream) {
        XStream xstream = new XStream(new DomDriver());

        xstream.alias("response", TaxiButtonResponse.class);
        xstream.alias("versioncheck", VersionCheck.class);
        xstream.alias("gettaxi", AvailableTaxis.class);
        xstream.alias("taxi", Taxi.class);
        xstream.alias("androidPushRegistrationData", AndroidPushRegistrationData.class);

        xstream.aliasField("gettaxi", TaxiButtonResponse.class, "availableTaxis");
        xstream.aliasField("yellow", TaxiButtonResponse.class, "yellowCardCount");

        // NONE first clears all permissions, so only null, primitive values and the classes listed
        // below may be created; any other type named in the XML makes fromXML throw instead of
        // being instantiated.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypes(new Class[] {
                TaxiButtonResponse.class,
                Error.class,
                VersionCheck.class,
                AvailableTaxis.class,
                Taxi.class,
                Registration.class,
                AndroidPushRegistrationData.class,
                TaxiCall.class,
                Polling.class,
                Job.class,
                Provider.class,
                String.class,
                Date.class,
                List.class,
                ArrayList.class
        });
       
        // Conversion errors from XStream are not caught here and reach the caller.
        TaxiButtonResponse rsp = (TaxiButtonResponse) xstream.fromXML(inputstream);
        return rsp;
    }

    /**
     * Writes one line per field, and a ==null line for each missing section, so a log shows which
     * parts the reply contained. An error id outside the ErrorCodes range prints as null.
     */
    public String toDebugLogString() {
        StringBuilder sb = new StringBuilder(512);

        sb.append("response.yellowCardCount=").append(yellowCardCount).append("\n");

        if(error == null) {
            sb.append("response.error==null").append("\n");
        } else {
            ErrorCodes errorCode = ErrorCodes.fromInt(error.errorid);
            sb.append("error.id=").append(error.errorid).append(" - '").append(errorCode).append("'\n");
            sb.append("error.value='").append(error.value).append("'\n");
            sb.append("error.debug='").append(error.debugmessage).append("'\n");
        }

        if(versioncheck == null) {
            sb.append("response.versioncheck==null").append("\n");
        } else {
            sb.append("versioncheck.currentversion='").append(versioncheck.currentversion).append("'\n");
            sb.append("versioncheck.mandatory='").append(versioncheck.mandatory).append("'\n");
            sb.append("versioncheck.url='").append(versioncheck.url).append("'\n");
        }

        if(registration == null) {
            sb.append("response.registration==null").append("\n");
        } else {
            sb.append("registration.password='").append(registration.password).append("'\n");
            sb.append("registration.username='").append(registration.username).append("'\n");

            if(registration.androidPushRegistrationData == null) {
                sb.append("androidPushRegistrationData==null").append("\n");
            } else {
                sb.append("androidPushRegistrationData.deviceid='").append(registration.androidPushRegistrationData.deviceid).append("'\n");
                sb.append("androidPushRegistrationData.xmppid='").append(registration.androidPushRegistrationData.xmppid).append("'\n");
                sb.append("androidPushRegistrationData.xmpport='").append(registration.androidPushRegistrationData.xmpport).append("'\n");
                sb.append("androidPushRegistrationData.xmpppass='").append(registration.androidPushRegistrationData.xmpppass).append("'\n");
                sb.append("androidPushRegistrationData.xmppserver='").append(registration.androidPushRegistrationData.xmppserver).append("'\n");
                sb.append("androidPushRegistrationData.xmppservice='").append(registration.androidPushRegistrationData.xmppservice).append("'\n");
            }
        }

        if(availableTaxis == null) {
            sb.append("response.availableTaxis==null").append("\n");
        } else {
            sb.append("availableTaxis.remainingtime='").append(availableTaxis.remainingtime).append("'\n");

            if(availableTaxis.taxis == null) {
                sb.append("rsp.availableTaxis.taxis==null").append("\n");
            } else {
                int count = availableTaxis.taxis.size();
                if(count == 0) {
                    sb.append("rsp.availableTaxis.taxis.size()=0").append("\n");
                } else {
                    // Each taxi is printed under its index, and a null entry still gets its index
                    // line.
                    for(int i = 0; i < count; i++) {
                        sb.append("Taxi[").append(i).append("]:").append("\n");

                        Taxi t = availableTaxis.taxis.get(i);
                        if(t == null) {
                            sb.append("Taxi==null").append("\n");
                        } else {
                            sb.append("taxi.nickId='").append(t.nickid).append("'\n");
                            sb.append("taxi.nickName='").append(t.nickname).append("'\n");
                            sb.append("taxi.phone='").append(t.phone).append("'\n");
                            sb.append("taxi.distance='").append(t.distance).append("'\n");
                            sb.append("taxi.accepted='").append(t.accepted).append("'\n");
                        }
                    }
                }
            }
        }

        return sb.toString();
    }
}
