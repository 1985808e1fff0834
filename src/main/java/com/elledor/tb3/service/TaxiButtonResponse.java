/*
 * Turns server replies into a TaxiButtonResponse in two ways. mapXMLResponse buffers the stream,
 * builds a DOM and, chosen by request type, fills registration, taxicall or polling through the
 * parse helpers, all of which read text through GetTextOfXMLElement. parseXML instead lets XStream
 * bind the whole <response> to a new instance, limited to a listed set of types. The response
 * fields are the shared state: each parser fills only its own part and leaves the rest null, and
 * toDebugLogString reports the parts that XStream binds. A stream can feed only one of the two
 * paths, because both consume it.
 */
package com.elledor.tb3.service;

import android.util.Log;

import com.elledor.tb3.DataManager;
import com.elledor.tb3.TaxiApplication;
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
		 * Maps a server errorid to its constant by ordinal, so declaration order is the mapping
		 * and must not change. Valid ids are 0 to 17: fromInt(7) gives LOGIN_FAILED, while -1 and
		 * 18, the sentinel's own ordinal, give null, which toDebugLogString prints as 'null'.
		 */
		public static ErrorCodes fromInt (final int ordinal)
		{
			final ErrorCodes res = (ordinal >= 0) && (ordinal < LAST_AND_NOT_USED.ordinal()) ? values ()[ordinal] : null;
			return res;
		}
	}
	/**
	 * Filled only by parseXML; errorid is decoded with ErrorCodes.fromInt.
	 */
	public static class Error {

		public int errorid;
		public String value;
		public String debugmessage;
	}

	public static class VersionCheck {

		public String currentversion;
		public boolean mandatory;
		public String url;
	}

	public static class AndroidPushRegistrationData {

		public String deviceid;
		public String xmppid;
		/**
		 * Stays 0 when parseRegistration finds no port text.
		 */
		public int xmpport;
		public String xmpppass;
		public String xmppserver;
		public String xmppservice;
	}

	public static class Registration {

		public AndroidPushRegistrationData androidPushRegistrationData;
		public String username;
		public String password;
	}

	public static class Taxi {

		public String nickid;
		public String nickname;
		public String status;
		public String phone;
		public Date accepted;
		public int distance;
	}

	public static class AvailableTaxis {

		public int remainingtime;
		public List<Taxi> taxis;
	}

	public static class PushMessage {

		public String message;
		public String lockey;
		public String locargs;
		private String payload;
		private String actionlockey;
		private String badge;
		private String sound;
		private String project;
		private String generateddate;

		/**
		 * Wraps the input without parsing it: message holds the whole string and every other field
		 * stays null.
		 */
		public static PushMessage parseXML(String xml) {
			XStream xStream = new XStream(new DomDriver());
			xStream.alias("AndroidMessage", PushMessage.class);
			PushMessage pm = new PushMessage();
			Log.d("Taxi-eng", "PushMessage: " + xml);
			pm.message = xml;
			return pm;
		}
	}

	private static final String TAG="Taxi-eng";
	/**
	 * Each of these stays null until a parser fills it. mapXMLResponse sets at most one of
	 * taxicall, registration and polling per call, while parseXML can set any field present in the
	 * XML.
	 */
	public TaxiCall taxicall;
	public Registration registration;
	public AvailableTaxis availableTaxis;
	public Error error;
	/**
	 * Filled from a <yellow> element by parseXML; being an Integer, it stays null when that
	 * element is absent instead of becoming 0.
	 */
	public Integer yellowCardCount;
	public VersionCheck versioncheck;
	public Polling polling;

	static public class TaxiCall{
		public String requesttoken;
	}
	static public class Polling {
		public String status;
		public ArrayList<Job> jobs;
	}
	static public class Job {
		public String jobstatus;
		public String message;
		public ArrayList<Provider> providers;
	}
	static public class Provider {
		public String icon;
		public String name;
		public String phone;
		public String latitude;
		public String longitude;
		public String pickuptime;
	}
	  /**
	   * Builds polling from the first <response>. Each <job> in the document becomes a Job with
	   * its own status and message, plus one Provider for each <provider> under that job. A job
	   * without providers keeps providers null rather than an empty list, and with no <job>
	   * element jobs stays null.
	   */
	  private void parsePolling(Document doc) {
		  
			  //<response>     
			  NodeList myPollingNodelist= doc.getElementsByTagName("response");
			  if ((myPollingNodelist!=null)&&(myPollingNodelist.getLength()>0)){
				  Node mynode=myPollingNodelist.item(0);
				  Element myresponse=(Element) mynode;
				  polling = new Polling();
				  // The lookup searches all descendants in document order, so a <status> inside a
				  // job that comes before the response's own status would be the one taken.
				  polling.status = this.GetTextOfXMLElement(myresponse, "status");
			  }
			  //<job>
			  NodeList myJobsnodelist= doc.getElementsByTagName("job");
			  if ((myJobsnodelist!=null)&&(myJobsnodelist.getLength()>0)){
				  // The list is only created once at least one job exists.
				  polling.jobs = new ArrayList<Job>();
				  for (int i=0; i<myJobsnodelist.getLength();i++) {
					  Job mPjob = new Job();
					  Node myjobnode=myJobsnodelist.item(i);
					  Element myjob=(Element) myjobnode;
					  mPjob.jobstatus = this.GetTextOfXMLElement(myjob, "status");
					  mPjob.message = this.GetTextOfXMLElement(myjob, "message");
					  NodeList mProviderNodelist= myjob.getElementsByTagName("provider");
					  if ((mProviderNodelist!=null)&&(mProviderNodelist.getLength()>0)){
						  mPjob.providers = new ArrayList<TaxiButtonResponse.Provider>();
						  for (int j=0; j<mProviderNodelist.getLength();j++) {
							Provider provider = new Provider();
								Node myProvidernode=mProviderNodelist.item(j);
								Element myProvider=(Element) myProvidernode;
								provider.icon = this.GetTextOfXMLElement(myProvider, "icon");
								provider.name = this.GetTextOfXMLElement(myProvider, "name");
								provider.phone = this.GetTextOfXMLElement(myProvider, "phone");
								provider.latitude = this.GetTextOfXMLElement(myProvider, "latitude");
								provider.longitude = this.GetTextOfXMLElement(myProvider, "longitude");
								provider.pickuptime = this.GetTextOfXMLElement(myProvider, "pickuptime");
								mPjob.providers.add(provider);
							}
					  }
					  polling.jobs.add(mPjob);
				  }
			  }
			    
	  }
	  
	  /**
	   * Reads line by line with the platform default charset and appends \n after every line, so
	   * line ends become \n and a final newline is always added: "a\r\nb" gives "a\nb\n". Closing
	   * the reader also closes the stream, so it cannot be read again.
	   */
	  public static String inputStreamToString(InputStream in) throws IOException {
		    
		    StringBuilder out = new StringBuilder();
		    String line;
		    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		    while ((line = reader.readLine()) != null) {
		        out.append(line);
		        out.append("\n");
		     }
		    reader.close();    
		    
		    String result = out.toString();
		    Log.d(TAG, "Read response, length: " + result.length());
		    return result;
		}
	/**
	 * Returns the value of the first child node of the first descendant with this name, "" when
	 * that element is empty, or null when no such element exists.
	 */
	private String GetTextOfXMLElement(Element root,String elementname){
		String myResult = null;
		NodeList myList=   root.getElementsByTagName(elementname);
		if (myList.getLength()>0){
			// getElementsByTagName searches every descendant, not only direct children, so a
			// nested element with the same name can be the one picked.
			Element myElement= (Element) myList.item(0);
			
			NodeList mytextlist = myElement.getChildNodes();
			// Only the first child is read. After normalize() adjacent text is one node, but if
			// the first child is an element or a comment, its node value is null and the result is
			// "".
			Node myFirstChild = mytextlist.item(0);
			myResult = (myFirstChild != null && myFirstChild.getNodeValue() != null) ? myFirstChild.getNodeValue() : "";
			Log.i("do convert","Text from XML-Element:" + elementname);			
		}
		return myResult;

	}

	/**
	 * Reads the token named by DataManager.PARAM_REQUESTTOKEN from the first <response>. taxicall
	 * is created whenever a response element exists, so a missing token gives a TaxiCall whose
	 * requesttoken is null.
	 */
	private void parseTaxiCall(Document doc) {
		  NodeList mynodeList= doc.getElementsByTagName("response");
		  if ((mynodeList!=null)&&(mynodeList.getLength()>0)){
			  Node mynode=mynodeList.item(0);
			  Element mtaxicall=(Element) mynode;
			  taxicall = new TaxiCall();
			  taxicall.requesttoken = this.GetTextOfXMLElement(mtaxicall, DataManager.PARAM_REQUESTTOKEN);
			  Log.d(TAG,"Taxicall,Requesttoken: " + taxicall.requesttoken);
		  }

	}

	/**
	 * Takes credentials and push connection data from the first <response>. Missing elements leave
	 * their fields null, and androidPushRegistrationData is created whenever a response element
	 * exists.
	 */
	private void parseRegistration(Document doc) {
		  
			  NodeList mynodeList= doc.getElementsByTagName("response");
			  if ((mynodeList!=null)&&(mynodeList.getLength()>0)){
				  Node mynode=mynodeList.item(0);
				  Element mRegistration=(Element) mynode;
				  registration = new Registration();
				  registration.username = this.GetTextOfXMLElement(mRegistration, "username");
				  registration.password = this.GetTextOfXMLElement(mRegistration, "password");
				  registration.androidPushRegistrationData= new AndroidPushRegistrationData();
				  registration.androidPushRegistrationData.xmppserver= this.GetTextOfXMLElement(mRegistration, "xmppserver");
				  // A missing or empty xmpport gives 0. A non-numeric value throws
				  // NumberFormatException, which is not among the exceptions mapXMLResponse catches.
				  String  portresult= this.GetTextOfXMLElement(mRegistration, "xmpport");
				  if (portresult != null && portresult.length() > 0)
					  registration.androidPushRegistrationData.xmpport=   Integer.parseInt(portresult);
				  else
					  registration.androidPushRegistrationData.xmpport=0;
				  registration.androidPushRegistrationData.xmppservice= this.GetTextOfXMLElement(mRegistration, "xmppservice");
				  registration.androidPushRegistrationData.xmppid= this.GetTextOfXMLElement(mRegistration, "xmppid");
				  registration.androidPushRegistrationData.xmpppass= this.GetTextOfXMLElement(mRegistration, "xmpppass");
				  registration.androidPushRegistrationData.deviceid= this.GetTextOfXMLElement(mRegistration, "deviceid");
			  }
		  

	}
	  /**
	   * Buffers the stream, parses it to a DOM and fills this instance by requesttype:
	   * ERequestTypeRegistration registration, ERequestTypeTaxiCall taxi call,
	   * ERequestTypePollingTaxi polling. Any other value parses but sets nothing.
	   */
	  public TaxiButtonResponse mapXMLResponse (InputStream is,int requesttype) {
		 
		  // Stays null only if reading fails, and that is the single case in which the method
		  // returns null instead of this.
		  String mystringresult=null;
		  try {
			mystringresult = inputStreamToString(is);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	if (mystringresult!=null){
		Log.d("Taxi-eng", "TaxiButtonResponse:mapXMLResponse");
		  Log.d("Taxi-eng", "Response length: " + mystringresult.length());
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    // refuse DOCTYPE declarations so no external entities get resolved
		    try {
		      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    } catch (ParserConfigurationException e) {
		      // Runs when the parser rejects that feature; DOCTYPE is then allowed, but entity
		      // references are no longer expanded.
		      dbf.setExpandEntityReferences(false);
		    }
		    try {
		      DocumentBuilder db = dbf.newDocumentBuilder();
		      try {
				StringReader stringReader = new StringReader (mystringresult);
			      InputSource newsource = new InputSource(stringReader);
			      Document doc = db.parse(newsource);
			      stringReader.close();
			      // normalize merges adjacent text nodes, so GetTextOfXMLElement sees each value
			      // as one first child.
			      doc.getDocumentElement().normalize();
			      Log.i("parseXML","Rootelement:" + doc.getDocumentElement().getNodeName());

			      // Any other requesttype parses the document but fills nothing.
			      if (requesttype==TaxiApplication.ERequestTypeRegistration)
			    	  parseRegistration(doc);
			      else if (requesttype==TaxiApplication.ERequestTypeTaxiCall)
			    	  parseTaxiCall(doc);
			      else if (requesttype==TaxiApplication.ERequestTypePollingTaxi)
			    	  parsePolling(doc);

				} catch (SAXException e) {
					// Parse errors are only printed. The dispatch above has not run, so this call
					// fills no field, yet the method still returns this.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					}
		    } catch (ParserConfigurationException e) {
		      e.printStackTrace();
		    }
		    Log.d("parseXML","parsing XMLData");

	}
			// Returns this even when parsing failed; null only signals that the stream could not
			// be read.
			TaxiButtonResponse rsp = mystringresult != null ? this : null;
			return rsp;
		  }
		  
  /**
   * Binds the whole document to a new TaxiButtonResponse with XStream. Elements map to fields by
   * name, and aliases cover names that differ: <gettaxi> fills availableTaxis and <yellow> fills
   * yellowCardCount. XStream exceptions are not caught here and reach the caller.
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
		// NONE first clears every permission, then null, primitives and the listed classes are
		// allowed; any other type named in the XML makes fromXML throw instead of creating it.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] {
				TaxiButtonResponse.class,
				Error.class,
				VersionCheck.class,
				AndroidPushRegistrationData.class,
				Registration.class,
				Taxi.class,
				AvailableTaxis.class,
				TaxiCall.class,
				Polling.class,
				Job.class,
				Provider.class,
				String.class,
				Integer.class,
				Date.class,
				ArrayList.class
		});
		TaxiButtonResponse response = (TaxiButtonResponse)xstream.fromXML(is);
		return response;
	}

	/**
	 * Writes yellowCardCount, error, versioncheck, registration and availableTaxis one value per
	 * line and prints '==null' for absent parts; taxicall and polling are not included.
	 */
	public String toDebugLogString()
	{
		final StringBuilder sb = new StringBuilder (512);

		sb.append ("response.yellowCardCount=" + yellowCardCount + "\n");

		if (error == null)
		{
			sb.append ("response.error==null\n");
		}
		else
		{
			// An errorid outside 0 to 17 shows as 'null' after the number.
			ErrorCodes errorCode = ErrorCodes.fromInt (error.errorid);
			sb.append ("error.id=" + error.errorid + " - '" + errorCode + "'\n");
			sb.append ("error.value='" + error.value + "'\n");
			sb.append ("error.debug='" + error.debugmessage + "'\n");
		}

		if (versioncheck == null)
		{
			sb.append ("response.versioncheck==null\n");
		}
		else
		{
			sb.append ("versioncheck.currentversion='" + versioncheck.currentversion + "'\n");
			sb.append ("versioncheck.mandatory='" + versioncheck.mandatory + "'\n");
			sb.append ("versioncheck.url='" + versioncheck.url + "'\n");
		}

		if (registration == null)
		{
			sb.append ("response.registration==null\n");
		}
		else
		{
			sb.append ("registration.password='" + registration.password + "'\n");
			sb.append ("registration.username='" + registration.username + "'\n");

			if (registration.androidPushRegistrationData == null)
			{
				sb.append ("androidPushRegistrationData==null\n");
			}
			else
			{
				sb.append ("androidPushRegistrationData.deviceid='" + registration.androidPushRegistrationData.deviceid + "'\n");
				sb.append ("androidPushRegistrationData.xmppid='" + registration.androidPushRegistrationData.xmppid + "'\n");
				sb.append ("androidPushRegistrationData.xmpport='" + registration.androidPushRegistrationData.xmpport + "'\n");
				sb.append ("androidPushRegistrationData.xmpppass='" + registration.androidPushRegistrationData.xmpppass + "'\n");
				sb.append ("androidPushRegistrationData.xmppserver='" + registration.androidPushRegistrationData.xmppserver + "'\n");
				sb.append ("androidPushRegistrationData.xmppservice='" + registration.androidPushRegistrationData.xmppservice + "'\n");
			}
		}

		if (availableTaxis == null)
		{
			sb.append ("response.availableTaxis==null\n");
		}
		else
		{
			sb.append ("availableTaxis.remainingtime='" + availableTaxis.remainingtime + "'\n");

			if (availableTaxis.taxis == null)
			{
				sb.append ("rsp.availableTaxis.taxis==null\n");
			}
			else
			{
				// A null list and an empty list are reported differently, and a null entry is
				// reported as Taxi==null instead of being skipped.
				int n = availableTaxis.taxis.size();
				if (n == 0)
				{
					sb.append ("rsp.availableTaxis.taxis.size()=0\n");
				}
				else
				{
					for (int i=0; i<n; ++i)
					{
						sb.append ("Taxi[" + i + "]:\n");
						Taxi t = availableTaxis.taxis.get (i);
						if (t == null)
						{
							sb.append ("Taxi==null\n");
						}
						else
						{
							sb.append ("taxi.nickId='" + t.nickid + "'\n");
							sb.append ("taxi.nickName='" + t.nickname + "'\n");
							sb.append ("taxi.phone='" + t.phone + "'\n");
							sb.append ("taxi.distance='" + t.distance + "'\n");
							sb.append ("taxi.accepted='" + t.accepted + "'\n");
						}
					}
				}
			}
		}

		return sb.toString();
	}
}
