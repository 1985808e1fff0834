/*
 * Turns the taxi server's XML replies into Java objects held in the public fields of
 * TaxiButtonResponse. There are two paths: mapXMLResponse reads the stream into a string, parses
 * it with DOM and, depending on the request command, fills registration, taxicall or polling on
 * the instance it is called on. The static parseXML instead lets XStream bind a response element
 * directly onto a new instance, restricted to a fixed list of types. ErrorCodes turns a numeric
 * error id into a name, and toDebugLogString dumps the filled fields for logging.
 */
package com.elledor.tb22.service;

import android.util.Log;

import com.elledor.tb22.DataManager;
import com.elledor.tb22.TaxiApplication;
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
	 * error, yellowCardCount, versioncheck and availableTaxis are filled only through parseXML;
	 * mapXMLResponse sets just registration, taxicall or polling.
	 */
	public Error error;
	/**
	 * Bound from the yellow element through parseXML's field alias; being an Integer, it stays
	 * null when that element is absent.
	 */
	public Integer yellowCardCount; 
	public VersionCheck versioncheck;
	public Registration registration;
	public Polling polling;
	/**
	 * Bound from the gettaxi element through parseXML's field alias.
	 */
	public AvailableTaxis availableTaxis;
	public TaxiCall taxicall;
	
	// Push Message and XMPP-Handling
	public static class AndroidPushRegistrationData {
		public String xmppserver;
		public int xmpport;
		public String xmppservice;
		public String xmppid;
		public String xmpppass;
		public String deviceid;
	}
	
	
	public static class Registration {
		public String username;
		public String password;
		public AndroidPushRegistrationData androidPushRegistrationData;
	}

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
	
	public static class Taxi {
		public int distance;
		public String phone;
		public String nickid;
		public String nickname;
		public Date accepted;
		public String status;
		
	}
	
	public static class AvailableTaxis {
		public int remainingtime;
		/**
		 * Bound by parseXML from a taxis element whose entries are taxi elements, using the taxi
		 * alias.
		 */
		public List<Taxi> taxis;
	}
	
	public static class TaxiCall {
		public String requesttoken;
	}
	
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
	
	public static class PushMessage {
		private String sound;
		private String payload;
		private String badge;
		public String message;
		public String lockey;
		public String locargs;
		private String actionlockey;
		private String generateddate;
		private String project;
		
		/**
		 * No XML is parsed here: the raw text is logged and stored whole in message, and the other
		 * fields of the returned object keep their defaults.
		 */
		static public PushMessage parseXML(String myXMLData) {
			XStream xstream = new XStream(new DomDriver());
			 xstream.alias("AndroidMessage", PushMessage.class);
			 PushMessage rsp = new PushMessage();
			 Log.d(TAG, "PushMessage: "+myXMLData);
			 rsp.message=myXMLData;
			return rsp;
		}
	
	}
	
	
	// XML-Mapper Methods
	/**
	 * Returns the Text (TEXT_NODE) from a XML-Element
	 * @param myElement XML-Element
	 * @param elementname node to which the String is returned 
	 * @return String 
	 */
	private String GetTextOfXMLElement(final Element myElement,
			final String elementname) {
		String result = null;
		// getElementsByTagName searches all descendants, not only direct children, so the first
		// match in document order wins; looking up status on a response that contains jobs can
		// return a nested job's status if that comes first.
		NodeList myList = myElement.getElementsByTagName(elementname);
		if (myList.getLength() > 0) {
			Element myElement2 = (Element) myList.item(0);
			NodeList mytextlist = myElement2.getChildNodes();
			// an empty element has no text node
			if (mytextlist.item(0) != null) {
				// Only the first child node's value is taken, so this relies on normalize() in
				// mapXMLResponse having merged adjacent text nodes into one; an element with no
				// children leaves result null.
				result = new String(mytextlist.item(0).getNodeValue());
			}
			Log.i("do convert", "Text from XML-Element:" + elementname + ": "
					+ result);

		}

		return result;

	}
	
	/**
	 * Reads the whole stream with the platform default charset, rebuilding it line by line; every
	 * line, including the last, gets a trailing \n, so "a\r\nb" becomes "a\nb\n".
	 */
	public static String inputStreamToString(InputStream is) throws IOException {
	    String line = "";
	    StringBuilder total = new StringBuilder();
	    
	    // Wrap a BufferedReader around the InputStream
	    BufferedReader rd = new BufferedReader(new InputStreamReader(is));

	    // Read response until the end
	    while ((line = rd.readLine()) != null) { 
	        total.append(line);
	        total.append("\n"); //inserted new line because use of bufferreader
	    }
	    // Closing the reader also closes the stream that was passed in.
	    rd.close();
	    // Return full string
	    String result=total.toString();
	    Log.d(TAG, result);
	    return result;
	}
	
	/**
	 * Returns this object whenever the stream could be read, even if parsing failed. It returns
	 * null only when reading threw. Command ERequestTypeRegistration fills registration,
	 * ERequestTypeTaxiCall fills taxicall and ERequestTypePollingTaxi fills polling. Any other
	 * command parses but fills nothing. SAX and IO errors are printed and swallowed.
	 */
	public TaxiButtonResponse mapXMLResponse (InputStream rsp, int command) {
		TaxiButtonResponse result = null;
		String mycontent=null;
		try {
			mycontent = inputStreamToString(rsp);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mycontent != null) {
			Log.d(TAG, "TaxiButtonResponse:mapXMLResponse");
			Log.d(TAG, mycontent);
			// A new factory is made on each call, and the DOCTYPE feature is set before
			// newDocumentBuilder so the builder it creates inherits it.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// refuse DOCTYPE declarations so no external entities get resolved
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder db = null;
			try {
				db = dbf.newDocumentBuilder();
				StringReader mystringReader = new StringReader(mycontent);
				InputSource rspInputSource=new InputSource(mystringReader);
				org.w3c.dom.Document dom;
				try {
					dom = db.parse(rspInputSource);
					mystringReader.close();
					// normalize() merges adjacent text nodes so that GetTextOfXMLElement sees each
					// element's text as one first child.
					dom.getDocumentElement().normalize();
					Log.i("parseXML", "Rootelement:"+dom.getDocumentElement().getNodeName());
					
					// Fields are only ever assigned here, never cleared, so on a reused instance
					// the values from an earlier call survive unless this parse overwrites them.
					if (command==TaxiApplication.ERequestTypeRegistration) {parseRegistration(dom);}
					if (command==TaxiApplication.ERequestTypeTaxiCall) {parseTaxiCall(dom);}
					if (command==TaxiApplication.ERequestTypePollingTaxi) {parsePolling(dom);}
					
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			Log.d("parseXML", "parsing XMLData");
			// Reached even after a SAX, IO or configuration error, so a caller cannot tell a
			// failed parse from a successful one by the return value.
			result = this;
		}
		return result;
	}

	/**
	 * Reads the first response element and builds a fresh Registration from its descendant
	 * elements; absent elements give null fields. A missing xmpport gives port 0, while a
	 * non-numeric one throws NumberFormatException, which mapXMLResponse does not catch.
	 */
	private void parseRegistration(org.w3c.dom.Document dom)
	{
		NodeList itemlist = dom.getElementsByTagName("response");
		if (itemlist!=null) {
			if (itemlist.getLength()>0) {
				Node node = itemlist.item(0);
				Element myrsp = (Element) node;
				registration = new Registration ();
				registration.username=this.GetTextOfXMLElement(myrsp, "username");
				registration.password=this.GetTextOfXMLElement(myrsp, "password");
				registration.androidPushRegistrationData =  new AndroidPushRegistrationData ();
				registration.androidPushRegistrationData.xmppserver=this.GetTextOfXMLElement(myrsp, "xmppserver");
				String portresult=this.GetTextOfXMLElement(myrsp, "xmpport");
				if (portresult!=null) {
					registration.androidPushRegistrationData.xmpport=Integer.parseInt(portresult);
				} else
				{
					registration.androidPushRegistrationData.xmpport=0;
				}
				registration.androidPushRegistrationData.xmppservice=this.GetTextOfXMLElement(myrsp, "xmppservice");
				registration.androidPushRegistrationData.xmppid=this.GetTextOfXMLElement(myrsp, "xmppid");
				registration.androidPushRegistrationData.xmpppass=this.GetTextOfXMLElement(myrsp, "xmpppass");
				registration.androidPushRegistrationData.deviceid=this.GetTextOfXMLElement(myrsp, "deviceid");				
			}
			
		}
			
		
	}

	
	/**
	 * Takes the request token from the element named by DataManager.PARAM_REQUESTTOKEN under the
	 * first response; when there is no response element, taxicall is left as it was.
	 */
	private void parseTaxiCall (org.w3c.dom.Document dom)
	{
		NodeList itemlist = dom.getElementsByTagName("response");
		if (itemlist!=null) {
			if (itemlist.getLength()>0) {
				Node node = itemlist.item(0);
				Element myrsp = (Element) node;
				taxicall = new TaxiCall ();
				taxicall.requesttoken=this.GetTextOfXMLElement(myrsp, DataManager.PARAM_REQUESTTOKEN);	
				Log.d(TAG, "Taxicall,Requesttoken: "+taxicall.requesttoken);
			}
			
		}
			
		
	}
	
	
	/**
	 * Works in two passes: status from the first response element, then every job element becomes
	 * a Job holding its provider children. polling.jobs is created only when at least one job
	 * exists, so it stays null rather than empty otherwise.
	 */
	private void parsePolling (org.w3c.dom.Document dom)
	{
		NodeList itemlist = dom.getElementsByTagName("response");
		if (itemlist!=null) {
			if (itemlist.getLength()>0) {
				Node node = itemlist.item(0);
				Element myrsp = (Element) node;
				polling = new Polling ();
				polling.status=this.GetTextOfXMLElement(myrsp, "status");

			}
		}
		//parse Job
		 itemlist = dom.getElementsByTagName("job");
		if (itemlist!=null) {
			if (itemlist.getLength()>0) {
				polling.jobs = new ArrayList<Job>();
				for (int i=0; i<itemlist.getLength(); i++)
				{
					Job myjob = new Job();
					Node node = itemlist.item(i);
					Element myrsp = (Element) node;
					// These lookups are limited to this job's subtree, but they still reach nested
					// elements inside it.
					myjob.jobstatus=this.GetTextOfXMLElement(myrsp, "status");
					myjob.message = this.GetTextOfXMLElement(myrsp, "message");
					// Providers are searched within this job only; two jobs with one provider each
					// give two Jobs, each with a one-element list.
					NodeList providerlist = myrsp.getElementsByTagName("provider");
					if (providerlist!=null) {
						if (providerlist.getLength()>0) {
							myjob.providers = new ArrayList<Provider>();
							for (int j=0; j<providerlist.getLength(); j++)
							{
								Node providernode = providerlist.item(j);
								Element myrsp2 = (Element) providernode;
								Provider myprovider = new Provider();
								myprovider.icon=this.GetTextOfXMLElement(myrsp2, "icon");
								myprovider.name=this.GetTextOfXMLElement(myrsp2, "name");
								myprovider.phone = this.GetTextOfXMLElement(myrsp2, "phone");
								myprovider.latitude = this.GetTextOfXMLElement(myrsp2, "latitude");
								myprovider.longitude = this.GetTextOfXMLElement(myrsp2, "longitude");
								myprovider.pickuptime = this.GetTextOfXMLElement(myrsp2, "pickuptime");
								myjob.providers.add(myprovider);
							}
							
						}
					}
					polling.jobs.add(myjob);
							
				}
				
			}
		}
			
	
	}
	
	/**
	 * Binds a response document straight onto a new TaxiButtonResponse by field name; the aliases
	 * map element names such as gettaxi and taxi onto the nested classes and rename the two fields
	 * whose XML names differ.
	 */
	public static TaxiButtonResponse parseXML(InputStream rsp) {
		XStream xstream = new XStream(new DomDriver());
		xstream.alias("response", TaxiButtonResponse.class);
		xstream.alias("versioncheck", VersionCheck.class);
		xstream.alias("gettaxi", AvailableTaxis.class);
		xstream.alias("taxi", Taxi.class);
		xstream.alias("androidPushRegistrationData", AndroidPushRegistrationData.class);
		xstream.aliasField("gettaxi", TaxiButtonResponse.class, "availableTaxis");
		xstream.aliasField("yellow", TaxiButtonResponse.class, "yellowCardCount");
		// NoTypePermission.NONE drops every permission, after which null, primitives and the
		// listed classes are allowed back; any other type named in the XML makes fromXML throw
		// instead of creating it.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] {
				TaxiButtonResponse.class,
				Error.class,
				VersionCheck.class,
				Registration.class,
				AndroidPushRegistrationData.class,
				Polling.class,
				Job.class,
				Provider.class,
				AvailableTaxis.class,
				Taxi.class,
				TaxiCall.class,
				String.class,
				Date.class,
				ArrayList.class
		});
		return (TaxiButtonResponse) xstream.fromXML(rsp);
	}
	
	
	
	/**
	 * Ordinal order is significant: fromInt maps a server error id straight to the constant at
	 * that position, so inserting or reordering constants changes every mapping.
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

		public static ErrorCodes fromInt(int i) {
			ErrorCodes result = null;
			// Valid ids run from 0 to one below LAST_AND_NOT_USED's ordinal, which is 0 to 17; 3
			// gives MISSING_REQUEST_PARAM, while 18 or -1 give null.
			if ((i>=0)&&(i<ErrorCodes.LAST_AND_NOT_USED.ordinal()))
				result=values()[i];
			return result;
		}
	}
	
	/**
	 * Builds a multi-line text dump of error, versioncheck, registration and availableTaxis,
	 * writing an explicit null line for each missing part; polling and taxicall are not included.
	 * An error id outside the enum prints null as its name.
	 */
	public String toDebugLogString ()
	{
		// 512 is only the starting capacity; the builder grows as needed.
		final StringBuilder sb = new StringBuilder(512);
		sb.append("response.yellowCardCount="+yellowCardCount+"\n");
		if (error == null) {
			sb.append("response.error==null\n");
		} else {
			final ErrorCodes errcode = ErrorCodes.fromInt(error.errorid);
			sb.append("error.id="+error.errorid+" - '"+errcode+"'\n");
			sb.append("error.value='"+error.value+"'\n");
			sb.append("error.debug='"+error.debugmessage+"'\n");
		}
		if (versioncheck == null) {
			sb.append("response.versioncheck==null\n");
		} else {
			sb.append("versioncheck.currentversion='"+versioncheck.currentversion+"'\n");
			sb.append("versioncheck.mandatory='"+versioncheck.mandatory+"'\n");
			sb.append("versioncheck.url='"+versioncheck.url+"'\n");
		}
		if (registration ==null) {
			sb.append("response.registration==null\n");
		} else {
			sb.append("registration.password='"+registration.password+"'\n");
			sb.append("registration.username='"+registration.username+"'\n");
			if (registration.androidPushRegistrationData==null) {
				sb.append("androidPushRegistrationData==null\n");
			} else {
				sb.append("androidPushRegistrationData.deviceid='"+registration.androidPushRegistrationData.deviceid+"'\n");
				sb.append("androidPushRegistrationData.xmppid='"+registration.androidPushRegistrationData.xmppid+"'\n");
				sb.append("androidPushRegistrationData.xmpport='"+registration.androidPushRegistrationData.xmpport+"'\n");
				sb.append("androidPushRegistrationData.xmpppass='"+registration.androidPushRegistrationData.xmpppass+"'\n");
				sb.append("androidPushRegistrationData.xmppserver='"+registration.androidPushRegistrationData.xmppserver+"'\n");
				sb.append("androidPushRegistrationData.xmppservice='"+registration.androidPushRegistrationData.xmppservice+"'\n");
			}
		} 
		if (availableTaxis ==null) {
			sb.append("response.availableTaxis==null\n");
		} else {
			sb.append("availableTaxis.remainingtime='"+availableTaxis.remainingtime+"'\n");
			if (availableTaxis.taxis==null) {
				sb.append("rsp.availableTaxis.taxis==null\n");
			} else {
				final int count = availableTaxis.taxis.size();
				if (count==0) {
					sb.append("rsp.availableTaxis.taxis.size()=0\n");
				} else {
					// Each taxi is headed by its list index, and a null entry is reported instead
					// of being dereferenced.
					for (int i=0; i<count; i++)
					{
						sb.append("Taxi["+i+"]:\n");
						final Taxi t = availableTaxis.taxis.get(i);
						if (t==null) {
							sb.append("Taxi==null\n");
						} else {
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
