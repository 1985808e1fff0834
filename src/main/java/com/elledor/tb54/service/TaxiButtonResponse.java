package com.elledor.tb54.service;

import android.util.Log;

import com.elledor.tb54.DataManager;
import com.elledor.tb54.TaxiApplication;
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
 * Filled in one of two ways. The static parseXML maps a whole "response" document with XStream.
 * mapXMLResponse reads selected elements with DOM into the fields of this instance.
 */
public final class TaxiButtonResponse {

	//----------------------------------------------------------------------------------------------
	//fields parsed from 'gettaxi' response
	//----------------------------------------------------------------------------------------------

	
	/**
	 * Can be null
	 */
	public VersionCheck versioncheck;
	
	/**
	 * Can be null
	 */
	public Registration registration;
	
	/**
	 * Can be null
	 */
	public Error error;
	
	/**
	 * can be null
	 */
	public AvailableTaxis availableTaxis;
	
	/**
	 * can be null
	 */
	public TaxiCall taxicall;
	
	/**
	 * optional key "yellow" in the response
	 *  
	 *  can be null
	 */
	public Integer yellowCardCount;
    
    //----------------------------------------------------------------------------------------------
	//polling parse results
	//----------------------------------------------------------------------------------------------
	public Polling polling;
	
	
    private static final String TAG = "Taxi-eng";

    /**
     * Parses the polling response: the overall status and the jobs with their providers.
     */
    private void parsePolling(Document doc){

    	// polling is created only when a "response" element exists. jobs stays null when the
    	// document has no "job" element.
    	NodeList nl = doc.getElementsByTagName("response");
 		if (nl!=null && nl.getLength()>0){
 			Node rootnode = nl.item(0);
 			Element rootelement = (Element) rootnode;
 			polling = new Polling();
 			// Tag lookup searches all descendants, so this returns the first "status" in document
 			// order, not necessarily a direct child of the root.
 			polling.status = GetTextOfXMLElement(rootelement,"status");
 		}
 		
 		nl = doc.getElementsByTagName("job");
 		if (nl!=null && nl.getLength()>0){
 			polling.jobs = new ArrayList<TaxiButtonResponse.Job>();
 			
 			for (int s=0; s<nl.getLength(); s++){
 				Job job = new Job();
 				Node jobnode = nl.item(s);
 				Element jobelement = (Element) jobnode;
 				
 				job.jobstatus = GetTextOfXMLElement(jobelement,"status");
 				job.message = GetTextOfXMLElement(jobelement,"message");
 				
 				
 				// Searched from the job element, so only providers nested inside this job are
 				// collected.
 				NodeList providerlist = jobelement.getElementsByTagName("provider");
				 if (providerlist!=null && providerlist.getLength()>0){
					 job.providers = new ArrayList<TaxiButtonResponse.Provider>();
					 for (int p=0; p<providerlist.getLength(); p++){
						 Provider prov = new Provider();
						 Node provnode = providerlist.item(p);
						 Element provelement = (Element) provnode;
						 prov.icon= GetTextOfXMLElement(provelement,"icon");
						 prov.name= GetTextOfXMLElement(provelement,"name");
						 prov.phone= GetTextOfXMLElement(provelement,"phone");
						 prov.latitude= GetTextOfXMLElement(provelement,"latitude");
						 prov.longitude= GetTextOfXMLElement(provelement,"longitude");
						 prov.pickuptime= GetTextOfXMLElement(provelement,"pickuptime");
						 job.providers.add(prov);
					 }
				 }
 				polling.jobs.add(job);
 			}
 		}	

    }
   

	/**
	 * Decodes with the platform default charset and appends "\n" after every line. For example,
	 * "a\r\nb" becomes "a\nb\n", and an empty stream gives "". Closing the reader also closes the
	 * stream.
	 */
	public static String inputStreamToString(java.io.InputStream is) throws IOException {
    	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;	
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();		
		String receivedString = sb.toString();
		Log.d(TAG, "received " + receivedString.length() + " characters");	
    	return receivedString;	
	 }
    /**
     * Returns null when no element with that name exists below element, and "" when the first match
     * has no text. Otherwise it returns the
     * value of the first child node of the first match. Because the document is normalized first,
     * adjacent text nodes are merged into that one child.
     */
    private String GetTextOfXMLElement(Element element, String elementname){
    	
        String resultstring = null;
    	
        
		NodeList myList=element.getElementsByTagName(elementname);
		if (myList.getLength() > 0){

			// if there is only one element like <error>blahblah</error>, then
			// there will be one entry in the myList
			// We then want to get the data from Element error		
			Element myElement = (Element) myList.item(0);
			
			// Get the first child node of the element.
			// We want the text node of Xml tag <error>blahblah</error>
			// i.e. the text data blahblah
			NodeList mytextlist=myElement.getChildNodes();
			
			// Here, mytextlist has only one item elementname=blahblah.
			// We then want to get the node value which is the first item of the mytextlist			
			if (mytextlist.item(0) != null && mytextlist.item(0).getNodeValue() != null) {
				resultstring = new String(mytextlist.item(0).getNodeValue());
			} else {
				resultstring = "";
			}

			Log.i("do convert", "Text from XML-Element:"+elementname);
		}			
		return resultstring;
    }
    
    private void parseTaxiCall(Document doc){
		NodeList nl = doc.getElementsByTagName("response");
 		if (nl!=null && nl.getLength()>0) {
 			Node rootnode = nl.item(0);
 			Element rootelement = (Element) rootnode;
 			taxicall = new TaxiCall();
 			taxicall.requesttoken = GetTextOfXMLElement(rootelement,DataManager.PARAM_REQUESTTOKEN);
 			Log.d(TAG,"Taxicall,Requesttoken: "+taxicall.requesttoken);
 		}
 		
    }
	private void parseRegistration(Document doc){
 		NodeList nl = doc.getElementsByTagName("response");
 		if (nl!=null && nl.getLength()>0) {
 			Node rootnode = nl.item(0);
 			Element rootelement = (Element) rootnode;
 			registration = new Registration();
 			registration.username = GetTextOfXMLElement(rootelement,"username");
 			registration.password = GetTextOfXMLElement(rootelement,"password");
 			registration.androidPushRegistrationData = new AndroidPushRegistrationData();
 			registration.androidPushRegistrationData.xmppserver= GetTextOfXMLElement(rootelement,"xmppserver");
 			// A missing or empty port becomes 0. A non-numeric value throws NumberFormatException, which
 			// mapXMLResponse does not catch.
 			String portresult =  GetTextOfXMLElement(rootelement,"xmpport");
 			if(portresult != null && portresult.length() > 0){
 			registration.androidPushRegistrationData.xmpport = Integer.parseInt(portresult);
 			 }
 			else{
	 			registration.androidPushRegistrationData.xmpport = 0;
 			}
 			registration.androidPushRegistrationData.xmppservice = GetTextOfXMLElement(rootelement,"xmppservice");
 			registration.androidPushRegistrationData.xmppid = GetTextOfXMLElement(rootelement,"xmppid");
 			registration.androidPushRegistrationData.xmpppass = GetTextOfXMLElement(rootelement,"xmpppass");
 			registration.androidPushRegistrationData.deviceid = GetTextOfXMLElement(rootelement,"deviceid");
 		}
 		
		
	}
    
    /**
     * requesttype ERequestTypeRegistration fills registration, ERequestTypeTaxiCall fills taxicall and ERequestTypePollingTaxi fills polling; any other value
     * parses but sets nothing. The result is null only when the stream could not be read.
     * Otherwise this instance is returned, even after a parse error, with the affected fields left
     * null.
     */
    public TaxiButtonResponse mapXMLResponse(InputStream responseAsStream, int requesttype){
    	TaxiButtonResponse tbresponse = null;
		String xmlstring = null;
		try {
			xmlstring = inputStreamToString(responseAsStream);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    	
		if (xmlstring != null){
        
	    	Log.d(TAG,"TaxiButtonResponse:mapXMLResponse");
			Log.d(TAG,"response length: "+xmlstring.length());
	    	
			Document doc =null;
		
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setExpandEntityReferences(false);
			try {
				// Either call can throw on a parser that lacks the feature. If the first one
				// throws, the second is skipped and only setExpandEntityReferences applies.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				Log.d(TAG, "external entity features not supported");
			}
			try {
				DocumentBuilder db = dbf.newDocumentBuilder();
		
				
				try {
					StringReader sr=new StringReader(xmlstring);
					InputSource is=new InputSource(sr);
					doc = db.parse(is);
					sr.close();
							
					// normalize text representation
					doc.getDocumentElement().normalize();
					Log.i("parseXML","Rootelement:" +doc.getDocumentElement().getNodeName());
					
					if (requesttype == TaxiApplication.ERequestTypeRegistration){
						parseRegistration(doc);
					}else if(requesttype == TaxiApplication.ERequestTypeTaxiCall){
						parseTaxiCall(doc);
					}else if(requesttype == TaxiApplication.ERequestTypePollingTaxi){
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
			tbresponse = this;
		}
		return tbresponse;
    }



	/**
	 * Element names map to field names. Fields without an alias, such as registration and error,
	 * are matched by name, and XStream takes the field's declared type. An element with no
	 * matching field, or a type outside the allowed list, makes fromXML throw.
	 */
	public static TaxiButtonResponse parseXML(InputStream responseAsStream) {

		XStream x = new XStream(new DomDriver());
		x.alias("response",TaxiButtonResponse.class);
		x.alias("versioncheck",VersionCheck.class);
		x.alias("gettaxi",AvailableTaxis.class);
		x.alias("taxi",Taxi.class);
		x.alias("androidPushRegistrationData",AndroidPushRegistrationData.class);
		//gettaxi is child of root, mapped to the field availableTaxis
		x.aliasField("gettaxi", TaxiButtonResponse.class, "availableTaxis");
		// yellowCardCount is an Integer, so it stays null when the response has no "yellow"
		// element.
		x.aliasField("yellow", TaxiButtonResponse.class, "yellowCardCount");
		// restrict the types that may be created from the response
		x.addPermission(NoTypePermission.NONE);
		x.addPermission(NullPermission.NULL);
		x.addPermission(PrimitiveTypePermission.PRIMITIVES);
		x.allowTypes(new Class[] {
				TaxiButtonResponse.class,
				VersionCheck.class,
				Registration.class,
				AndroidPushRegistrationData.class,
				Error.class,
				AvailableTaxis.class,
				Taxi.class,
				TaxiCall.class,
				Polling.class,
				Job.class,
				Provider.class,
				String.class,
				Date.class,
				ArrayList.class,
				java.util.LinkedList.class
		});

		TaxiButtonResponse tb_response=(TaxiButtonResponse) x.fromXML(responseAsStream);
		
		return tb_response;
	}

	public String toDebugLogString()
	{
		StringBuilder sb = new StringBuilder(512);
		
		sb.append("response.yellowCardCount=" + this.yellowCardCount + "\n");

		if (this.error == null) {
			sb.append("response.error==null\n");
		} else {
			// fromInt gives null for unknown ids, which is then printed as "null".
			ErrorCodes errorcode = ErrorCodes.fromInt(this.error.errorid);
			sb.append("error.id=" + error.errorid + " - '" + errorcode + "'\n");
			sb.append("error.value='" + error.value + "'\n");
			sb.append("error.debug='" + error.debugmessage + "'\n");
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
			sb.append("registration.password='" + this.registration.password + "'\n");
			sb.append("registration.username='" + this.registration.username + "'\n");
			
			if (this.registration.androidPushRegistrationData == null) {
				sb.append("androidPushRegistrationData==null\n");
			} else {
				sb.append("androidPushRegistrationData.deviceid='" + this.registration.androidPushRegistrationData.deviceid + "'\n");
				sb.append("androidPushRegistrationData.xmppid='" + this.registration.androidPushRegistrationData.xmppid + "'\n");
				sb.append("androidPushRegistrationData.xmpport='" + this.registration.androidPushRegistrationData.xmpport + "'\n");
				sb.append("androidPushRegistrationData.xmpppass='" + this.registration.androidPushRegistrationData.xmpppass + "'\n");
				sb.append("androidPushRegistrationData.xmppserver='" + this.registration.androidPushRegistrationData.xmppserver + "'\n");
				sb.append("androidPushRegistrationData.xmppservice='" + this.registration.androidPushRegistrationData.xmppservice + "'\n");				
			}
		}
		
		if (this.availableTaxis == null) {
			sb.append("response.availableTaxis==null\n");
		} else {
			sb.append("availableTaxis.remainingtime='" + this.availableTaxis.remainingtime + "'\n");
			if (this.availableTaxis.taxis == null) {
				sb.append("rsp.availableTaxis.taxis==null\n");
			} else {
				int s = this.availableTaxis.taxis.size();
				if (s == 0) {
					sb.append("rsp.availableTaxis.taxis.size()=0\n");
				} else {
					for(int i = 0; i < s; i++) {
						sb.append("Taxi["+i+"]:\n");
						Taxi taxi = this.availableTaxis.taxis.get(i);
						if (taxi == null) {
							sb.append("Taxi==null\n");
						} else {
							sb.append("taxi.nickId='" + taxi.nickid + "'\n");
							sb.append("taxi.nickName='" + taxi.nickname + "'\n");
							sb.append("taxi.phone='" + taxi.phone + "'\n");
							sb.append("taxi.distance='" + taxi.distance + "'\n");
							sb.append("taxi.accepted='" + taxi.accepted + "'\n");
						}
					}
				}
			}
		}		
		
		return sb.toString();
	}


	public static class VersionCheck {
		public String currentversion;
		public boolean mandatory;
		public String url;
	}
	
	public static class Registration {

		public String username;
		public String password;
		
		public AndroidPushRegistrationData androidPushRegistrationData;
	}
	
	// credentials for the XMPP push connection
	public static class AndroidPushRegistrationData {
		public String xmppid;
		public String xmppserver;
		public int xmpport;
		public String xmppservice;
		public String xmpppass;
		public String deviceid;
	}
	
	public static class Error {
		public int errorid;
		public String value;
		public String debugmessage;
	}
	
	/**
	 * Result of a 'gettaxi' call to a TaxiButton Service Server
	 */
	static public class AvailableTaxis {
	
		public List<Taxi> taxis;
		public int remainingtime;
		
	}
	
	public static class Taxi {
		
		public String nickid;
		public int distance;
		public String phone;
		public String nickname;
		public String status;
		public Date accepted;
	}
	
	public static class TaxiCall{
		//token returned from the server when calling a taxi
		public String requesttoken;
	}
	
	public static class Polling
	{
		//current job status of the polling request
		public String status;
		
		public ArrayList<Job> jobs;

	}
	
	public static class Job
	{
		//status of the current job response
		public String jobstatus;
		
		public String message;
		//information on the taxis offering the job
		public ArrayList<Provider> providers;
		
	}
	
	public static class Provider
	{
		//the taxi's icon
		public String icon;
		
		//the taxi driver's name
		public String name;
		
		//the taxi driver's phone
		public String phone;
		
		//the taxi latitude
		public String latitude;
		
		//the taxi longitude
		public String longitude;
		
		//the taxi pickup time
		public String pickuptime;

	}
	
	/**
	 * The ordinal is the server's error id. Keep the order as is and add new codes before
	 * LAST_AND_NOT_USED.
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
		LAST_AND_NOT_USED; // must always be the last value

		public static ErrorCodes fromInt(int v)
		{
			// Valid ids are 0 to 17. For example, 3 gives MISSING_REQUEST_PARAM, while 18 or -1
			// gives null.
			if (v >= 0 && v < ErrorCodes.LAST_AND_NOT_USED.ordinal()) {
				ErrorCodes[] all = ErrorCodes.values();
				return all[v];
			} else {
				return null;
			}
		}
	}
	
    
    static public class PushMessage
    {
    	public String message; // the raw push message text
    	
    	
    	private String project;
    	private String badge;
    	private String payload;
    	private String actionlockey;
    	public String lockey;
    	public String locargs;
    	private String sound;
    	
    	
    	private String generateddate;
    	
    	static public PushMessage parseXML(String responseAsXMLString)
		{
			XStream x = new XStream(new DomDriver());		
    		
    		x.alias("AndroidMessage",PushMessage.class);
    		
			// Only message is set, to the raw text. All other fields stay null.
			PushMessage result = new PushMessage();
			Log.d(TAG,"PushMessage: "+responseAsXMLString);
			
			result.message = responseAsXMLString;
			
			return result;
		}
    }

}
