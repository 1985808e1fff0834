/*
 * Holds and decodes the server's XML replies. There are two decoding paths. parseXML maps a whole
 * response document onto a new instance with XStream, limited to an allow-list of types.
 * mapXMLResponse reads the stream into a string, builds a DOM and fills only the registration,
 * taxicall or polling field of the existing instance, depending on the request type. That DOM path
 * finds values by tag name through GetTextOfXMLElement, so element names matter more than exact
 * nesting; ErrorCodes turns the numeric errorid into a named code, and toDebugLogString renders
 * the XStream-filled fields for logging.
 */
package com.elledor.tb119.service;

import android.util.Log;

import com.elledor.tb119.DataManager;
import com.elledor.tb119.TaxiApplication;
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

//********************************************************************************************************
// All Response Data
//********************************************************************************************************
public final class TaxiButtonResponse
{

	//********************************************************************************************************
	// Error Codes
	//********************************************************************************************************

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
		/**
		 * Sentinel that only marks the end of the range; fromInt never returns it.
		 */
		LAST_AND_NOT_USED;
		
		/**
		 * Maps a number by declaration order, so inserting or reordering constants changes what
		 * each number means. Valid input runs from 0 to one less than LAST_AND_NOT_USED's ordinal:
		 * fromInt(7) gives LOGIN_FAILED, while 18 or -1 gives null, which callers must handle.
		 */
		public static ErrorCodes fromInt(int wert)
		{
			ErrorCodes ret=null;
			if(wert>=0 && wert<LAST_AND_NOT_USED.ordinal())
			{
				ret=ErrorCodes.values()[wert];
			}
			return ret;
		}
		
	}

	//********************************************************************************************************
	// Yellow-Card 
	//********************************************************************************************************
	public Integer yellowCardCount;
	
	//********************************************************************************************************
	// Basic-Data for Taxi
	//********************************************************************************************************
	static public class Taxi
	{
		public String nickid;
		public String nickname;
		public String phone;
		public int distance;
		public Date accepted;
		public String status;
		
	}

	//********************************************************************************************************
	// Basic-Data for available Taxis
	//********************************************************************************************************

	public static class AvailableTaxis
	{
		public int remainingtime;
		public List<Taxi> taxis;
	}
	
	//********************************************************************************************************
	// Push Handling-Daten
	//********************************************************************************************************

	public static class AndroidPushRegistrationData
	{
		public String deviceid;
		/**
		 * Port number; parseRegistration sets it to 0 when the reply carries no xmpport element.
		 */
		public int xmpport;
		public String xmppservice;
		public String xmppserver;
		public String xmpppass;
		public String xmppid;
	}
	
	//********************************************************************************************************
	// Basic-Data for VersionCheck
	//********************************************************************************************************

	public static class VersionCheck
	{
		public String currentversion;
		public String url;
		public boolean mandatory;
	}
	
	//********************************************************************************************************
	// Basic-Data for Errorr
	//********************************************************************************************************

	public static class Error
	{
		/**
		 * Raw numeric code as sent by the server; ErrorCodes.fromInt translates it and yields null
		 * for values outside the enum's range.
		 */
		public int errorid;
		public String value;
		public String debugmessage;
	}
	
	//********************************************************************************************************
	// Basic-Data for TaxiObjects
	//********************************************************************************************************

	public AvailableTaxis availableTaxis;
	/**
	 * versioncheck and error, like availableTaxis above, are filled only by parseXML;
	 * mapXMLResponse never sets them.
	 */
	public VersionCheck versioncheck;
	public Error error;
	
	//********************************************************************************************************
	// Registrations Data
	//********************************************************************************************************

	public static class Registration
	{
		public String username;
		public String password;
		public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
	}
	/**
	 * Set either by parseXML or by parseRegistration. The DOM path reads username, password and
	 * the push fields as elements found anywhere under response, not only inside an
	 * androidPushRegistrationData element.
	 */
	public Registration registration;

	//********************************************************************************************************
	// Taxicall Data
	//********************************************************************************************************	

	public static class TaxiCall
	{
		/**
		 * Left null when the reply lacks the token element, though the TaxiCall object itself is
		 * still created.
		 */
		public String requesttoken;
	}
	public TaxiCall taxicall;
	
	//********************************************************************************************************
	// Polling Data
	//********************************************************************************************************	
	public static class Provider
	{
		public String icon;
		public String name;
		public String phone;
		public String latitude;
		public String longitude;
		public String pickuptime;
	}

	public static class Job
	{
		public String jobstatus;
		public String message;
		/**
		 * Null rather than empty when a job contains no provider element.
		 */
		public ArrayList<Provider> providers;
	}
	
	public static class Polling
	{
		public String status;
		/**
		 * Null rather than empty when the document contains no job element.
		 */
		public ArrayList<Job> jobs;
	}
	
	public Polling polling;
	

	//********************************************************************************************************
	// Daten für Push-Nachricht (Minimale Version)
	//********************************************************************************************************

	public static class PushMessage
	{
		private String badge;
		private String generateddate;
		private String sound;
		public String message;
		public String lockey;
		public String locargs;
		private String project;
		private String payload;
		private String actionlockey;
		
		/**
		 * Wraps the raw text as it is: message holds the whole input string, lockey and locargs
		 * stay null, and no XML is decoded into the fields.
		 */
		static public PushMessage parseXML(String p_Message)
		{
			XStream xstream = new XStream(new DomDriver());
			xstream.alias("AndroidMessage", PushMessage.class);
			PushMessage p=new PushMessage();
			Log.d(TAG,"PushMessage: "+p_Message);
			p.message=p_Message;
			return p;
		}
	}
	
	// convert InputStream to String
	public static String inputStreamToString(InputStream is) throws IOException
	{
		String line = "";
		// The reader below decodes bytes with the platform default charset, since no charset is
		// given.
		StringBuilder total = new StringBuilder();

		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		// Read response until the end
		while ((line = rd.readLine()) != null)
		{
			// Every line, including the last, gets a "\n", so line breaks of any style (\r\n, \r
			// or \n) come out as "\n" and a non-empty result always ends with one.
			total.append(line);
			total.append("\n");
		}

		// Return full string
		rd.close();
		// Closing the reader above also closes the given stream, so the caller cannot read from it
		// afterwards.
		String ret = total.toString();
		Log.d(TAG,ret);
		return ret;
	}
	
	//********************************************************************************************************
	// Helper-Funktion Text of XML-Element
	//********************************************************************************************************
	private String GetTextOfXMLElement(Element p_Element, String p_Elementname)
	{
		// Returns the text of the first element with the given name found at any depth below
		// p_Element, in document order, or null if there is none or it is empty. Because the search is deep, a
		// lookup on the response element can pick up a nested job's element of the same name if no
		// earlier one exists.
		String result=null;

		NodeList myList = p_Element.getElementsByTagName(p_Elementname);
		if (myList.getLength() > 0)
		{
			Element myElement = (Element) myList.item(0);
			NodeList mytextlist = myElement.getChildNodes();
			if (mytextlist.getLength() > 0)
			{
				// Takes only the first child node's value; once the document is normalized, that
				// is the element's full text when its content is plain text. new String copies the
				// value into a separate String object.
				result = new String(mytextlist.item(0).getNodeValue());
			}
			Log.i("do convert", "Text from XML-Element:"+p_Elementname+": " +result);
		}
		return result;
	}
	
	//********************************************************************************************************
	// Parsen von XML Polling
	//********************************************************************************************************

	private void parsePolling(Document p_Document)
	{
		
		NodeList myList = p_Document.getElementsByTagName("response");
		if (myList != null && myList.getLength() > 0)
		{
			Node myNode = myList.item(0);
			Element myElement = (Element) myNode;
			// A fresh Polling replaces the old one whenever a response element exists, so jobs
			// from an earlier call do not carry over.
			polling=new Polling();
			polling.status=GetTextOfXMLElement(myElement,"status");
		}
		

		// Jobs are collected from the whole document in document order, and each becomes one entry
		// in polling.jobs. For example, two job elements, the first with two providers and the
		// second with none, give a list of size 2 whose first entry has two providers and whose
		// second has providers null.
		NodeList myJobList = p_Document.getElementsByTagName("job");
		if (myJobList != null && myJobList.getLength() > 0)
		{
			// Writes into the Polling object created from the response element above; jobs is left
			// null when there is no job element.
			polling.jobs=new ArrayList<Job>();
			for(int i=0;i<myJobList.getLength();i++)
			{
				Job job= new Job();
				
				Node myJobNode= myJobList.item(i);
				Element myJobElement = (Element) myJobNode;
				
				// Searched below this job element only, so each job gets its own status and
				// message rather than the response-level ones.
				job.jobstatus=GetTextOfXMLElement(myJobElement,"status");
				job.message=GetTextOfXMLElement(myJobElement,"message");

				//********************************************************************** 
				
				NodeList providers=myJobElement.getElementsByTagName("provider");
				if (providers != null && providers.getLength() > 0)
				{
					job.providers=new ArrayList<Provider>();
					for(int j=0;j<providers.getLength();j++)
					{
						Provider provider= new Provider();
						Node myProviderNode= providers.item(j);
						Element myProviderElement = (Element) myProviderNode;
				
						// Each value is searched below this provider only; a missing element
						// leaves that field null.
						provider.icon=GetTextOfXMLElement(myProviderElement,"icon");
						provider.name=GetTextOfXMLElement(myProviderElement,"name");
						provider.phone=GetTextOfXMLElement(myProviderElement,"phone");
						provider.latitude=GetTextOfXMLElement(myProviderElement,"latitude");
						provider.longitude=GetTextOfXMLElement(myProviderElement,"longitude");
						provider.pickuptime=GetTextOfXMLElement(myProviderElement,"pickuptime");

						job.providers.add(provider);
						
					}
				}
				
				//**********************************************************************
				polling.jobs.add(job);
				
			}
		}
	}
	
	//********************************************************************************************************
	// Parsen von XML Daten für Taxicall
	//********************************************************************************************************

	private void parseTaxiCall(Document p_Document)
	{
		NodeList myList = p_Document.getElementsByTagName("response");
		if (myList != null && myList.getLength() > 0)
		{
			Node myNode = myList.item(0);
			Element myElement = (Element) myNode;
			taxicall = new TaxiCall();
			// The element name comes from DataManager.PARAM_REQUESTTOKEN, so the reply has to use
			// that same name for the token to be found.
			taxicall.requesttoken=GetTextOfXMLElement(myElement,DataManager.PARAM_REQUESTTOKEN);
			Log.d(TAG,"Taxicall,Requesttoken: "+taxicall.requesttoken);
		}
	}
	
	//********************************************************************************************************
	// Parsen von XML Daten für Registration
	//********************************************************************************************************

	private void parseRegistration(Document p_Document)
	{
		NodeList myList = p_Document.getElementsByTagName("response");
		if (myList != null && myList.getLength() > 0)
		{
			Node myNode = myList.item(0);
			Element myElement = (Element) myNode;
			registration = new Registration();
			registration.username=GetTextOfXMLElement(myElement,"username");
			registration.password=GetTextOfXMLElement(myElement,"password");
			
			
			// The push data object is created even when none of its elements is present, so
			// callers get null fields rather than a null object.
			registration.androidPushRegistrationData=new TaxiButtonResponse.AndroidPushRegistrationData();
			registration.androidPushRegistrationData.xmppserver=GetTextOfXMLElement(myElement,"xmppserver");
			String portresult=GetTextOfXMLElement(myElement,"xmpport");
			// A missing xmpport gives 0 in the else branch. Present text is parsed as a decimal
			// int, so "1234" gives 1234, while non-numeric text throws NumberFormatException,
			// which mapXMLResponse does not catch.
			if(portresult!= null)
			{
				registration.androidPushRegistrationData.xmpport=Integer.parseInt(portresult);
			}
			else
			{
				registration.androidPushRegistrationData.xmpport=0;
			}
			registration.androidPushRegistrationData.xmppservice=GetTextOfXMLElement(myElement,"xmppservice");
			registration.androidPushRegistrationData.xmppid=GetTextOfXMLElement(myElement,"xmppid");
			registration.androidPushRegistrationData.xmpppass=GetTextOfXMLElement(myElement,"xmpppass");
			registration.androidPushRegistrationData.deviceid=GetTextOfXMLElement(myElement,"deviceid");
		}
	}
	
	
	//********************************************************************************************************
	// Parsen von XML OHNE XStream! (3=Registration, 1=Taxicall, 2=Polling)
	//********************************************************************************************************
	
	
	public TaxiButtonResponse mapXMLResponse(InputStream p_InData,int p_RequestType)
	{

		// Fills fields of this instance from the stream, chosen by request type: registration,
		// taxi call or polling. Any other type parses the XML but sets nothing. The result is this
		// whenever the stream could be read, even if parsing failed, so a non-null result does not
		// mean any field was set. The result is null only when reading the stream threw.
		TaxiButtonResponse resp = null;
		String xmlString=null;
		
		try
		{
			// The whole body is read into memory first, so it can be logged and then parsed from a
			// string.
			xmlString=inputStreamToString(p_InData);
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		// xmlString stays null only when reading threw; the method then returns null without
		// touching any field.
		if (xmlString != null)
		{
			Log.d(TAG, "TaxiButtonResponse:mapXMLResponse");
			Log.d(TAG,xmlString);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Keine DOCTYPE-Deklarationen (externe Entities) zulassen, sofern der Parser das unterstützt
			try
			{
				// Asks the parser to reject any DOCTYPE declaration. A parser without this feature
				// throws ParserConfigurationException, which is ignored, so parsing still goes
				// ahead with only the setting below.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e)
			{
			}
			// Asks the parser to keep entity references unexpanded in the resulting tree.
			dbf.setExpandEntityReferences(false);
			try
			{
				DocumentBuilder db = dbf.newDocumentBuilder();
				try
				{
					StringReader sr = new StringReader(xmlString);
					InputSource is = new InputSource(sr);

					// Malformed XML or a rejected DOCTYPE raises SAXException, caught below, so no
					// field is changed and the method still returns this.
					Document doc = db.parse(is);
					sr.close();
					// Merges adjacent text nodes, so GetTextOfXMLElement, which reads only an
					// element's first child node, sees the whole text rather than a fragment.
					doc.getDocumentElement().normalize();
					Log.i("parseXML", "Rootelement:" + doc.getDocumentElement().getNodeName());
	
					if (p_RequestType == TaxiApplication.ERequestTypeRegistration)
					{
						parseRegistration(doc);
					}
					else if(p_RequestType==TaxiApplication.ERequestTypeTaxiCall)
					{
						parseTaxiCall(doc);
					}
					else if(p_RequestType==TaxiApplication.ERequestTypePollingTaxi)
					{
						parsePolling(doc);
					}
				}
				catch (SAXException e)
				{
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
			// Returning this rather than a new object means repeated calls on one instance keep
			// fields from different request types side by side, for example registration from one
			// call and taxicall from another.
			resp=this;
		}
		
		return resp;
	}
	
	//********************************************************************************************************
	// Parsen von XML
	//********************************************************************************************************
	public static TaxiButtonResponse parseXML(InputStream p_InData)
	{
		// Unlike mapXMLResponse, this builds a new TaxiButtonResponse from the stream, and it
		// expects the root element to be response.
		XStream xstream = new XStream(new DomDriver());

		xstream.alias("response", TaxiButtonResponse.class);
		xstream.alias("versioncheck", TaxiButtonResponse.VersionCheck.class);
		xstream.alias("gettaxi", TaxiButtonResponse.AvailableTaxis.class);
		xstream.alias("taxi", TaxiButtonResponse.Taxi.class);
		
		xstream.alias("androidPushRegistrationData", TaxiButtonResponse.AndroidPushRegistrationData.class);
		
		// Maps the gettaxi element to availableTaxis and yellow to yellowCardCount; all other
		// elements must match field names exactly, so <error><errorid>7</errorid></error> sets
		// error.errorid to 7.
		xstream.aliasField("gettaxi", TaxiButtonResponse.class, "availableTaxis");
		xstream.aliasField("yellow", TaxiButtonResponse.class, "yellowCardCount");
		
		// Clears all type permissions first, then re-admits null, primitives and the classes
		// listed below; a type outside this set in the input makes fromXML throw an XStream
		// exception instead of creating that object.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] {
			TaxiButtonResponse.class,
			TaxiButtonResponse.VersionCheck.class,
			TaxiButtonResponse.AvailableTaxis.class,
			TaxiButtonResponse.Taxi.class,
			TaxiButtonResponse.AndroidPushRegistrationData.class,
			TaxiButtonResponse.Error.class,
			TaxiButtonResponse.Registration.class,
			TaxiButtonResponse.TaxiCall.class,
			TaxiButtonResponse.Polling.class,
			TaxiButtonResponse.Job.class,
			TaxiButtonResponse.Provider.class,
			String.class,
			Integer.class,
			Date.class,
			ArrayList.class
		});
		

		// XStream parse and permission failures propagate as unchecked exceptions; a root element
		// aliased to another class, such as versioncheck, would fail this cast.
		return (TaxiButtonResponse) xstream.fromXML(p_InData);

	}
	
	

	
	
	//********************************************************************************************************
	// DebugHelper
	//********************************************************************************************************

	public String toDebugLogString()
	{
		// 512 is only the initial capacity; the builder grows as needed.
		StringBuilder builder = new StringBuilder(512);
		builder.append("response.yellowCardCount=" + yellowCardCount + "\n");
		if(error==null)
		{
			builder.append("response.error==null\n");
		}
		else
		{
			// code is null for an errorid outside the enum range and is then printed as 'null'.
			final ErrorCodes code= ErrorCodes.fromInt(error.errorid);
			
			builder.append("error.id=" + error.errorid+" - '"+code+"'\n");
			builder.append("error.value='" + error.value + "'\n");
			builder.append("error.debug='" + error.debugmessage + "'\n");
		}
		
		if(versioncheck==null)
		{
			builder.append("response.versioncheck==null\n");
		}
		else
		{
			builder.append("versioncheck.currentversion='" + versioncheck.currentversion + "'\n");
			builder.append("versioncheck.mandatory='" + versioncheck.mandatory + "'\n");
			builder.append("versioncheck.url='" + versioncheck.url + "'\n");
		}
		
		if(registration==null)
		{
			builder.append("response.registration==null\n");
		}
		else
		{
			builder.append("registration.password='" + registration.password + "'\n");
			builder.append("registration.username='" + registration.username + "'\n");
			if(registration.androidPushRegistrationData==null)
			{
				builder.append("androidPushRegistrationData==null\n");
			}
			else
			{
				builder.append("androidPushRegistrationData.deviceid='" + registration.androidPushRegistrationData.deviceid + "'\n");
				builder.append("androidPushRegistrationData.xmppid='" + registration.androidPushRegistrationData.xmppid + "'\n");
				builder.append("androidPushRegistrationData.xmpport='" + registration.androidPushRegistrationData.xmpport + "'\n");
				builder.append("androidPushRegistrationData.xmpppass='" + registration.androidPushRegistrationData.xmpppass + "'\n");
				builder.append("androidPushRegistrationData.xmppserver='" + registration.androidPushRegistrationData.xmppserver + "'\n");
				builder.append("androidPushRegistrationData.xmppservice='" + registration.androidPushRegistrationData.xmppservice + "'\n");
			}
		}		
		
		if(availableTaxis==null)
		{
			builder.append("response.availableTaxis==null\n");
		}
		else
		{
			builder.append("availableTaxis.remainingtime='" + availableTaxis.remainingtime + "'\n");
			if(availableTaxis.taxis==null)
			{
				builder.append("rsp.availableTaxis.taxis==null\n");
			}
			else
			{
				// A null list and an empty list are logged differently, so the two cases can be
				// told apart in the output.
				int num=availableTaxis.taxis.size();
				if(num==0)
				{
					builder.append("rsp.availableTaxis.taxis.size()=0\n");
				}
				else
				{
					for(int i=0;i<num;i++)
					{
						builder.append("Taxi["+i+"]:\n");
						Taxi taxi=availableTaxis.taxis.get(i);
						if(taxi==null)
						{
							builder.append("Taxi==null\n");
						}
						else
						{
							builder.append("taxi.nickId='" + taxi.nickid + "'\n");
							builder.append("taxi.nickName='" + taxi.nickname + "'\n");
							builder.append("taxi.phone='" + taxi.phone + "'\n");
							builder.append("taxi.distance='" + taxi.distance + "'\n");
							builder.append("taxi.accepted='" + taxi.accepted + "'\n");
						}
					}
				}
			}
		}
		return builder.toString();
	}

	private static final String TAG="Taxi-eng";
	
	
}
