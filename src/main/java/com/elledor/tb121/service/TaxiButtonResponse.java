/*
 * Turns server replies into a TaxiButtonResponse along two paths. parseXML lets XStream bind a
 * whole <response> document onto the public fields, limited to a fixed list of allowed types.
 * mapXMLResponse reads the stream as text, parses it with DOM and fills only the section chosen by
 * the request type (registration, taxi call or polling) through GetTextOfXMLElement. Both paths
 * fill the same public fields, which toDebugLogString prints section by section. PushMessage wraps
 * the raw text of a push notification.
 */
package com.elledor.tb121.service;

import android.util.Log;

import com.elledor.tb121.DataManager;
import com.elledor.tb121.TaxiApplication;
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
	 * Each constant's ordinal position is the server's numeric error id, so reordering or
	 * inserting constants changes how every id is read.
	 */
	public enum ErrorCodes {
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
			// Valid ids run from 0 to 17, and LAST_AND_NOT_USED only marks the end and is never
			// returned. For example, fromInt(3) gives MISSING_REQUEST_PARAM, while fromInt(18) or
			// fromInt(-1) gives null.
			ErrorCodes e = (i>=0 && i<LAST_AND_NOT_USED.ordinal()) ? values()[i] : null;
			return e;
		}
	};

	/**
	 * Filled by parsePolling from each <provider> element; every value, including coordinates and
	 * pickup time, stays as text.
	 */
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

	/**
	 * Bound by parseXML from the <gettaxi> element, whose <taxi> children become the taxis list.
	 */
	public static class AvailableTaxis {
		public int remainingtime;
		public List<Taxi> taxis;
	}
	
	public static class Taxi {
		public String status;
		public String nickid;
		public String nickname;
		public String phone;
		public int distance;
		public Date accepted;
	}
	
	public static class AndroidPushRegistrationData {
		public String deviceid;
		public String xmppid;
		public int xmpport;
		public String xmppserver;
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

	/**
	* PushNotification and Response
	* will be filed via asynchrone push Messages
	**/
	public static class PushMessage {
		private String project;
		public String message;
		private String badge;
		private String sound;
		public String lockey;
		public String locargs;
		private String actionlockey;
		private String payload;
		private String generateddate;
		
		/**
		 * Returns a new PushMessage whose message field holds the raw notification text exactly as
		 * given; every other field stays null.
		 */
		public static PushMessage parseXML(String xmlPushNotification) {
			XStream xstream = new XStream(new DomDriver());
			xstream.alias("AndroidMessage", PushMessage.class);
			PushMessage p = new PushMessage();
			Log.d(TAG, "PushMessage: " + xmlPushNotification);
			p.message = xmlPushNotification;
			return p;
		}
	}
	
	/**
	 * Each section stays null unless the chosen parse path finds data for it, and toDebugLogString
	 * then reports that section as "==null".
	 */
	public Error error;
	public VersionCheck versioncheck;
	/**
	 * An Integer rather than an int, so a missing <yellow> element can be told apart from a count
	 * of zero; parseXML maps <yellow> onto this field.
	 */
	public Integer yellowCardCount;
	public Registration registration;
	public AvailableTaxis availableTaxis;
	public TaxiCall taxicall;
	public Polling polling;
	
	/**
	 * Reads the status under the first <response> element. It then reads every <job> anywhere in
	 * the document, in document order, each with its own status, message and a providers list
	 * built from the <provider> elements nested inside it. The jobs list stays null when no <job>
	 * exists, and a job's providers list stays null when the job has no provider.
	 */
	private void parsePolling(Document doc) {
		NodeList mylistpolling = doc.getElementsByTagName("response");
		if (mylistpolling!=null && mylistpolling.getLength()>0) {
			
			Node mynodepolling=mylistpolling.item(0);
			Element myelementpolling = (Element) mynodepolling;
			
			this.polling=new Polling();
			// getElementsByTagName searches at any depth, so this takes the first <status> in
			// document order. If the response has no status of its own before the jobs, that is a
			// job's status.
			this.polling.status = GetTextOfXMLElement(myelementpolling, "status");
		}
		
		NodeList mylistjobs = doc.getElementsByTagName("job");
		if (mylistjobs!=null && mylistjobs.getLength()>0) {
			this.polling.jobs=new ArrayList<Job>();
			for (int i=0; i<mylistjobs.getLength(); i++) {
				Job job=new Job();
			
				Node mynode=mylistjobs.item(i);
				
				Element myelement = (Element) mynode;
				
				
				job.jobstatus = GetTextOfXMLElement(myelement, "status");
				job.message = GetTextOfXMLElement(myelement, "message");
				
				
				// Searching from the job element, not the document, keeps one job's providers out
				// of another job's list.
				NodeList mylistprovider = myelement.getElementsByTagName("provider");			
				if (mylistprovider!=null && mylistprovider.getLength()>0) {
					job.providers=new ArrayList<Provider>();
					
					for (int j=0; j<mylistprovider.getLength(); j++) {
						Provider provider=new Provider();
						
						Node mynode_p=mylistprovider.item(j);
						Element myelement_p = (Element) mynode_p;
						
						provider.icon = GetTextOfXMLElement(myelement_p, "icon");
						provider.name = GetTextOfXMLElement(myelement_p, "name");
						provider.phone = GetTextOfXMLElement(myelement_p, "phone");
						provider.latitude = GetTextOfXMLElement(myelement_p, "latitude");
						provider.longitude = GetTextOfXMLElement(myelement_p, "longitude");
						provider.pickuptime = GetTextOfXMLElement(myelement_p, "pickuptime");
						job.providers.add(provider);
					}
				}
				
				polling.jobs.add(job);
			}
		}
	}
	
	/**
	 * readLine drops each line ending and one "\n" is appended, so "a\r\nb" becomes "a\nb\n", and
	 * the logged length counts the added newlines. Bytes are decoded with the platform default
	 * charset, and closing the reader also closes the stream passed in.
	 */
	public static String inputStreamToString(InputStream in) throws IOException {
	    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
	    StringBuilder stringBuilder = new StringBuilder();

	    String line = null;
	    while ((line = bufferedReader.readLine()) != null) {
	        stringBuilder.append(line).append("\n");
	    }

	    bufferedReader.close();

	    String content = stringBuilder.toString();
	    Log.d(TAG, "length: " + content.length());
	    return content;
	} 
	
	/**
	 * Returns the value of the first child node of the first matching descendant, searching at any
	 * depth. For example, <name>Ann</name> gives "Ann", <name/> gives "", and no <name> at all
	 * gives null, which callers store as the field value. Only the first child node is read, so
	 * text split across several nodes relies on the normalize call in mapXMLResponse.
	 */
	private String GetTextOfXMLElement(Element myelement,String elementname){
		String TextofXMLElement;
		NodeList mylist = myelement.getElementsByTagName(elementname);
		
		if(mylist.getLength()>0) {
			Element myvalue = (Element) mylist.item(0);
			NodeList mytextlist = myvalue.getChildNodes();
			// An empty element such as <x/> has no child node and gives an empty string.
			TextofXMLElement=mytextlist.getLength()>0 ? new String(mytextlist.item(0).getNodeValue()) : "";
			Log.i("do convert", "Text from XML-Element:" + elementname);
		
		} else {
			TextofXMLElement=null;
		}
		
		return TextofXMLElement;
	}
	
	private void parseTaxiCall(Document doc) {
		NodeList mylist = doc.getElementsByTagName("response");
		if (mylist!=null && mylist.getLength()>0) {
		
			Node mynode=mylist.item(0);
			
			Element myelement = (Element) mynode;
			
			this.taxicall=new TaxiCall();
			// The element name comes from DataManager.PARAM_REQUESTTOKEN, and the token is the
			// only value read from a taxi call reply.
			this.taxicall.requesttoken = GetTextOfXMLElement(myelement, DataManager.PARAM_REQUESTTOKEN);
		    Log.d(TAG, "Taxicall,Requesttoken: "+ this.taxicall.requesttoken);
		}
	}

	private void parseRegistration(Document doc) {
		NodeList mylist = doc.getElementsByTagName("response");
		if (mylist!=null && mylist.getLength()>0) {
			Element myelement = (Element) mylist.item(0);
			
			this.registration=new Registration();
			
			this.registration.username = GetTextOfXMLElement(myelement, "username");
			this.registration.password = GetTextOfXMLElement(myelement, "password");
			// The push data object is always created, even when no XMPP elements exist; its
			// strings then stay null and its port stays 0.
			this.registration.androidPushRegistrationData=new AndroidPushRegistrationData();
			this.registration.androidPushRegistrationData.xmppserver = GetTextOfXMLElement(myelement, "xmppserver");
			// A missing or empty port becomes 0. A non-numeric port throws NumberFormatException,
			// which mapXMLResponse does not catch.
			String sxmppport = GetTextOfXMLElement(myelement, "xmpport");
			
			if (sxmppport!=null && sxmppport.length()>0) {
				this.registration.androidPushRegistrationData.xmpport = Integer.parseInt(sxmppport);
			} else {
				this.registration.androidPushRegistrationData.xmpport = 0;
			}
			this.registration.androidPushRegistrationData.xmppservice = GetTextOfXMLElement(myelement, "xmppservice");
			this.registration.androidPushRegistrationData.xmppid = GetTextOfXMLElement(myelement, "xmppid");
			this.registration.androidPushRegistrationData.xmpppass = GetTextOfXMLElement(myelement, "xmpppass");
			this.registration.androidPushRegistrationData.deviceid = GetTextOfXMLElement(myelement, "deviceid");
		}
	}
	
	/**
	 * Fills this instance by type (taxi call, polling or registration), while other
	 * values only parse. Returns null only when reading the stream fails. A parse error is logged,
	 * and this is returned unfilled.
	 */
	public TaxiButtonResponse mapXMLResponse(InputStream is,int type) {
		Document doc; //org.w3c.dom.Document
		
		String xmlstring=null;
		
		try {
			// A read failure is only printed; xmlstring stays null and the method returns null
			// below.
			xmlstring = inputStreamToString(is);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if (xmlstring!=null) {
			Log.d(TAG, "TaxiButtonResponse:mapXMLResponse");
			Log.d(TAG, "Response length: " + xmlstring.length());
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed server response
			try {
				// Rejecting any DOCTYPE keeps entity declarations from being parsed at all. A
				// parser that does not know this feature throws ParserConfigurationException, and
				// the fallback then only stops entity references from being expanded.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				dbf.setExpandEntityReferences(false);
			}
		
			try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				try {
					StringReader strreader=new StringReader(xmlstring);
					InputSource mysource=new InputSource(strreader);
					
					doc = db.parse(mysource);
					strreader.close();
					
					// normalize merges adjacent text nodes, so when GetTextOfXMLElement reads only
					// the first child it sees an element's whole text.
					doc.getDocumentElement().normalize();
					Log.i("parseXML", "Rootelement:" +doc.getDocumentElement().getNodeName());					

					//parse next Datas
					if(type==TaxiApplication.ERequestTypeRegistration) {
						parseRegistration(doc);
					} else if(type==TaxiApplication.ERequestTypeTaxiCall) {
						parseTaxiCall(doc);
					} else if(type==TaxiApplication.ERequestTypePollingTaxi) {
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
		} else {
			return null;
		}
		return this;
	}

	/**
	 * Binds the whole document by element name instead of choosing one section: <response> becomes
	 * this class, <gettaxi> fills availableTaxis and <yellow> fills yellowCardCount. Other
	 * children are matched to fields of the same name.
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

		// NoTypePermission.NONE first clears every permission. Null, the primitive types with
		// their boxed forms (which covers the Integer field) and the listed classes are then added
		// back, so XStream throws on any other type named in the stream.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] {
				TaxiButtonResponse.class,
				Error.class,
				VersionCheck.class,
				Registration.class,
				AndroidPushRegistrationData.class,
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
		
		// The cast relies on the root element being <response>. Exceptions XStream throws for
		// malformed or forbidden content are not caught here and reach the caller.
		TaxiButtonResponse rsp = (TaxiButtonResponse)xstream.fromXML(is);
		
		return rsp;
	}

	/**
	 * Builds multi-line text with one line per field and writes "==null" for each missing section.
	 * An errorid outside 0 to 17 is shown with the name null, because fromInt returns null for it.
	 */
	public String toDebugLogString() {
		StringBuilder sb = new StringBuilder(512);

		sb.append("response.yellowCardCount=" + yellowCardCount +"\n");
		
		if (error == null) sb.append("response.error==null\n");
		else {
			ErrorCodes e = ErrorCodes.fromInt(error.errorid);
			sb.append("error.id=" + error.errorid + " - '" + e + "'\n");
			sb.append("error.value='" + error.value + "'\n");
			sb.append("error.debug='" + error.debugmessage+ "'\n");
		}
		
		if (versioncheck == null) sb.append("response.versioncheck==null\n");
		else {
			sb.append("versioncheck.currentversion='" + versioncheck.currentversion + "'\n");
			sb.append("versioncheck.mandatory='" + versioncheck.mandatory + "'\n");
			sb.append("versioncheck.url='" + versioncheck.url + "'\n");
		}
		
		if (registration == null) sb.append("response.registration==null\n");
		else {
			sb.append("registration.password='" + registration.password + "'\n");
			sb.append("registration.username='" + registration.username + "'\n");
			if(registration.androidPushRegistrationData==null) {
				sb.append("androidPushRegistrationData==null\n");
			} else {
				sb.append("androidPushRegistrationData.deviceid='" + registration.androidPushRegistrationData.deviceid + "'\n");
				sb.append("androidPushRegistrationData.xmppid='" + registration.androidPushRegistrationData.xmppid + "'\n");
				sb.append("androidPushRegistrationData.xmpport='" + registration.androidPushRegistrationData.xmpport + "'\n");
				sb.append("androidPushRegistrationData.xmpppass='" + registration.androidPushRegistrationData.xmpppass + "'\n");
				sb.append("androidPushRegistrationData.xmppserver='" + registration.androidPushRegistrationData.xmppserver + "'\n");
				sb.append("androidPushRegistrationData.xmppservice='" + registration.androidPushRegistrationData.xmppservice+ "'\n");
			}
		}
		
		if (availableTaxis == null) sb.append("response.availableTaxis==null\n");
		else {
			sb.append("availableTaxis.remainingtime='" + availableTaxis.remainingtime + "'\n");
			if (availableTaxis.taxis == null) sb.append("rsp.availableTaxis.taxis==null\n");
			else {
				// An empty list and a missing list get different lines, so the log tells the two
				// cases apart.
				int cnt=availableTaxis.taxis.size();
				if (cnt == 0) sb.append("rsp.availableTaxis.taxis.size()=0\n");
				else {
					for (int i=0;i<cnt;++i) {
						sb.append( "Taxi[" + i + "]:\n");
						Taxi t = availableTaxis.taxis.get(i);
						if (t == null) sb.append("Taxi==null\n");
						else {
							sb.append("taxi.nickId='" + t.nickid + "'\n");
							sb.append("taxi.nickName='" + t.nickname + "'\n");
							sb.append("taxi.phone='" + t.phone + "'\n");
							sb.append("taxi.distance='" + t.distance + "'\n");
							sb.append("taxi.accepted='" + t.accepted + "'\n");
						}
					}
				}
			}
		}
		
		return sb.toString();
	}
}
