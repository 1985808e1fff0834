/*
 * Holds a parsed server response and offers two ways to fill it. mapXMLResponse reads the stream
 * into a string, builds a DOM and runs one hand-written parser chosen by request type, each
 * filling one field of this instance. parseXML instead builds a new instance with XStream, mapping
 * element names to fields through aliases and allowing only listed classes. toDebugLogString
 * prints the filled parts, and ErrorCodes turns a numeric error id into a named constant. Any part
 * the response does not contain stays null.
 */
package com.elledor.tb32.service;

import android.util.Log;

import com.elledor.tb32.DataManager;
import com.elledor.tb32.TaxiApplication;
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
import java.util.LinkedList;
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

public final class TaxiButtonResponse
{
	private static final String TAG = "Taxi-eng";
	
	/**
	 * These public fields are the response's sections, and whichever path fills them leaves absent
	 * ones null.
	 */
	public Error error;
	public VersionCheck versioncheck;
	public Registration registration;
	public Polling polling;
	public AvailableTaxis availableTaxis;
	/**
	 * This is Integer rather than int, so a response without a <yellow> element leaves it null,
	 * and toDebugLogString prints "null".
	 */
	public Integer yellowCardCount;
	public TaxiCall taxicall;

	public static class AvailableTaxis
	{
		public int remainingtime;
		public List<Taxi> taxis;
	}

	public static class Registration
	{
		public String username;
		public String password;
		public AndroidPushRegistrationData androidPushRegistrationData;
	}

	public static class Polling
	{
		public String status;
		public ArrayList<Job> jobs;
	}

	public static class TaxiCall
	{
		public String requesttoken;
	}

	public static class AndroidPushRegistrationData
	{
		public String xmppserver;
		/**
		 * mapXMLResponse sets this to 0 when the xmpport element is missing or empty.
		 */
		public int xmpport;
		public String xmppservice;
		public String xmppid;
		public String xmpppass;
		public String deviceid;
	}

	public static class Taxi
	{
		public int distance;
		public Date accepted;
		public String phone;
		public String status;
		public String nickid;
		public String nickname;
	}

	public static class Error
	{
		public int errorid;
		public String value;
		public String debugmessage;
	}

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
		 * The constant at index errorid is returned, so the declaration order decides the mapping:
		 * 0 is NO_ERROR, 1 is GENERAL and 17 is TD_PHONENUMBER_ALREADY_REGISTERED. Any id below 0
		 * or at least 18 (LAST_AND_NOT_USED's ordinal) gives null, for example fromInt(18) or
		 * fromInt(-1). Inserting or reordering constants changes which error each id means.
		 */
		public static ErrorCodes fromInt(int errorid)
		{
			if (	errorid>=0
				&&	errorid<LAST_AND_NOT_USED.ordinal())
			{
				return values()[errorid];
			}
			return null;
		}
	}

	public static class VersionCheck
	{
		public String currentversion;
		public boolean mandatory;
		public String url;
	}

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
		public ArrayList<Provider> providers;
	}

	public static class PushMessage
	{
		private String project;
		private String badge;
		private String sound;
		private String payload;
		private String actionlockey;
		private String generateddate;
		public String lockey;
		public String locargs;
		public String message;

		/**
		 * The returned PushMessage holds the raw text unchanged in message, and its other fields
		 * stay null.
		 */
		public static PushMessage parseXML(String xml)
		{
			XStream xstream = new XStream(new DomDriver());
			xstream.alias("AndroidMessage", PushMessage.class);
			PushMessage pushmess = new PushMessage();
			Log.d(TAG,"PushMessage: "+xml);
			pushmess.message=xml;
			return pushmess;
		}
	}

	private void parsePolling(Document doc)
	{

		// polling is created only when a <response> element exists. Its status is the first
		// <status> found anywhere under it, searching in document order.
		NodeList nodes = doc.getElementsByTagName("response");
		if (nodes != null && nodes.getLength() > 0)
		{
			Node nd = nodes.item(0);
			Element el = (Element) nd;
			polling = new Polling();
			polling.status = GetTextOfXMLElement(el, "status");
		}

		// Jobs are collected from every <job> in the whole document. They are added to the polling
		// object created from <response> above.
		nodes = doc.getElementsByTagName("job");
		if (nodes != null && nodes.getLength() > 0)
		{
			polling.jobs = new ArrayList<Job>();
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Job job = new Job();
				Node node = nodes.item(i);
				Element el = (Element) node;
				job.jobstatus = GetTextOfXMLElement(el, "status");
				job.message = GetTextOfXMLElement(el, "message");

				// Providers are searched at any depth under this job. A job with no <provider>
				// keeps providers null, not an empty list.
				NodeList providernodes = el.getElementsByTagName("provider");
				if (providernodes != null && providernodes.getLength() > 0)
				{
					job.providers = new ArrayList<Provider>();
					for (int j = 0; j < providernodes.getLength(); j++)
					{
						Provider provider = new Provider();
						Node providernode = providernodes.item(j);
						Element providerel = (Element) providernode;
						provider.icon = (GetTextOfXMLElement(providerel, "icon"));
						provider.name = (GetTextOfXMLElement(providerel, "name"));
						provider.phone = (GetTextOfXMLElement(providerel, "phone"));
						provider.latitude = (GetTextOfXMLElement(providerel, "latitude"));
						provider.longitude = (GetTextOfXMLElement(providerel, "longitude"));
						provider.pickuptime = (GetTextOfXMLElement(providerel, "pickuptime"));
						job.providers.add(provider);
					}
				}
				polling.jobs.add(job);
			}
		}
	}

	/**
	 * Reads line by line with the platform's default charset and appends "\n" after each line. CR
	 * LF endings therefore become LF, and a last line without a newline gains one; for example
	 * "a\r\nb" becomes "a\nb\n". Closing the reader also closes the given stream.
	 */
	public static String inputStreamToString(final InputStream inputStream) throws IOException
	{
		final BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		final StringBuilder sb = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null)
		{
			sb.append(line);
			sb.append("\n");
		}
		br.close();
		String s = sb.toString();
		Log.d(TAG, "read " + s.length() + " chars");
		return s;
	}

	/**
	 * Returns the first child node's value of the first descendant with this name, at any depth,
	 * or null if there is no such element. An element without a text first child, such as <x/>,
	 * gives "".
	 */
	final private String GetTextOfXMLElement(Element element, String elementname)
	{
		String str = null;
		NodeList mynodelist = element.getElementsByTagName(elementname);
		if (mynodelist.getLength() > 0)
		{
			Element pushelement = (Element) mynodelist.item(0);
			NodeList mytextlist = pushelement.getChildNodes();
			if (mytextlist.getLength() > 0 && mytextlist.item(0).getNodeValue() != null)
				str = new String(mytextlist.item(0).getNodeValue());
			else
				str = "";
			Log.i("do convert", "Text from XML-Element:" + elementname);
		}
		return str;
	}

	private void parseTaxiCall(Document doc)
	{

		// Only the request token is read, and taxicall stays null when the document has no
		// <response> element.
		NodeList nodes = doc.getElementsByTagName("response");
		if (nodes != null && nodes.getLength() > 0)
		{
			Node nd = nodes.item(0);
			Element el = (Element) nd;
			taxicall = new TaxiCall();
			taxicall.requesttoken = GetTextOfXMLElement(el, DataManager.PARAM_REQUESTTOKEN);
			Log.d(TAG, "Taxicall,Requesttoken: " + taxicall.requesttoken);
		}
	}

	private void parseRegistration(Document doc)
	{
		NodeList nodes = doc.getElementsByTagName("response");
		if (nodes != null && nodes.getLength() > 0)
		{
			Node nd = nodes.item(0);
			Element el = (Element) nd;
			registration = new Registration();
			registration.username = GetTextOfXMLElement(el, "username");
			registration.password = GetTextOfXMLElement(el, "password");
			// Once a <response> exists, androidPushRegistrationData is always created, and
			// elements missing from the response leave its string fields null.
			registration.androidPushRegistrationData = new AndroidPushRegistrationData();
			registration.androidPushRegistrationData.xmppserver = GetTextOfXMLElement(el,
					"xmppserver");
			// A missing or empty xmpport gives 0. Non-numeric text throws NumberFormatException,
			// which mapXMLResponse does not catch.
			String portresult = GetTextOfXMLElement(el, "xmpport");
			if (portresult != null && portresult.length() > 0)
				registration.androidPushRegistrationData.xmpport = Integer.parseInt(portresult);
			else
				registration.androidPushRegistrationData.xmpport = 0;
			registration.androidPushRegistrationData.xmppservice = GetTextOfXMLElement(el,
					"xmppservice");
			registration.androidPushRegistrationData.xmppid = GetTextOfXMLElement(el, "xmppid");
			registration.androidPushRegistrationData.xmpppass = GetTextOfXMLElement(el, "xmpppass");
			registration.androidPushRegistrationData.deviceid = GetTextOfXMLElement(el, "deviceid");
		}

	}

	/**
	 * requesttype picks the parser: ERequestTypeRegistration registration, ERequestTypeTaxiCall
	 * taxi call, ERequestTypePollingTaxi polling. Any other value parses without mapping anything.
	 * Returns this instance, with fields filled in place, or null if
	 * reading the stream failed. SAX and IO errors are only printed, so the fields stay as they
	 * were.
	 */
	public TaxiButtonResponse mapXMLResponse(InputStream inputStream, int requesttype)
	{
		String xml = null;
		try
		{
			// The whole body is buffered first so it can be logged by length and then parsed from
			// a StringReader.
			xml = inputStreamToString(inputStream);
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}

		if (xml != null)
		{
			Log.d(TAG, "TaxiButtonResponse:mapXMLResponse");
			Log.d(TAG, "response length " + xml.length());
			
			// A fresh factory is made per call, so the DOCTYPE feature set below applies only to
			// this parse.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try
			{
				// reject DOCTYPE declarations so no external entities get resolved
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e)
			{
				// feature not supported by this parser
			}
			try
			{
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc;
				try
				{
					StringReader sr = new StringReader(xml);
					InputSource is = new InputSource(sr);
					doc = db.parse(is);
					sr.close();
					// normalize merges adjacent text nodes. This matters because
					// GetTextOfXMLElement reads only an element's first child node, so text split
					// across nodes would otherwise come back cut short.
					doc.getDocumentElement().normalize();

					Log.i("parseXML","Rootelement:" + doc.getDocumentElement().getNodeName());

					if (requesttype == TaxiApplication.ERequestTypeRegistration)
						parseRegistration(doc);
					else if (requesttype == TaxiApplication.ERequestTypeTaxiCall)
						parseTaxiCall(doc);
					else if (requesttype == TaxiApplication.ERequestTypePollingTaxi)
						parsePolling(doc);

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
			return this;
		}
		else
		{
			return null;
		}

	}

	public static TaxiButtonResponse parseXML(InputStream inputStream)
	{
		// This builds a new response instead of filling this one. Permissions start from none and
		// then allow only null, primitives and the listed classes. An element that names any other
		// type makes fromXML throw instead of creating that type. An element with no matching
		// field also throws, because unknown elements are not ignored. None of these exceptions
		// are caught here.
		XStream xstream = new XStream(new DomDriver());
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] {
				TaxiButtonResponse.class, Error.class, VersionCheck.class, Registration.class,
				AndroidPushRegistrationData.class, Polling.class, Job.class, Provider.class,
				AvailableTaxis.class, Taxi.class, TaxiCall.class,
				String.class, Integer.class, Date.class, ArrayList.class, LinkedList.class });
		xstream.alias("response", TaxiButtonResponse.class);
		xstream.alias("versioncheck", VersionCheck.class);
		xstream.alias("gettaxi", AvailableTaxis.class);
		xstream.alias("taxi", Taxi.class);
		xstream.alias("androidPushRegistrationData",AndroidPushRegistrationData.class);
		// These field aliases let <gettaxi> and <yellow> fill fields whose Java names differ.
		// polling, taxicall, error and registration are matched by their own names.
		xstream.aliasField("gettaxi", TaxiButtonResponse.class, "availableTaxis");
		xstream.aliasField("yellow", TaxiButtonResponse.class, "yellowCardCount");

		TaxiButtonResponse response = (TaxiButtonResponse) xstream.fromXML(inputStream);
		return response;
	}
	
	public String toDebugLogString()
	{
		StringBuilder sb = new StringBuilder(512);
		sb.append("response.yellowCardCount=" + yellowCardCount + "\n");
		if (error == null)
			sb.append("response.error==null\n");
		else
		{
			// An id outside the known range prints as 'null' after the number.
			ErrorCodes errorGeneralCode=ErrorCodes.fromInt(error.errorid);
			
			sb.append("error.id=" + error.errorid + " - '"+errorGeneralCode+"'\n");
			sb.append("error.value='" + error.value + "'\n");
			sb.append("error.debug='" + error.debugmessage + "'\n");
		}
		if (versioncheck == null)
			sb.append("response.versioncheck==null\n");
		else
		{
			sb.append("versioncheck.currentversion='" + versioncheck.currentversion+"'\n");
			sb.append("versioncheck.mandatory='" + versioncheck.mandatory+"'\n");
			sb.append("versioncheck.url='" + versioncheck.url+"'\n");
		}
		if (registration == null)
			sb.append("response.registration==null\n");
		else
		{
			sb.append("registration.password='" + registration.password+"'\n");
			sb.append("registration.username='" + registration.username+"'\n");
			if (registration.androidPushRegistrationData==null)
				sb.append("androidPushRegistrationData==null\n");
			else
			{
				sb.append("androidPushRegistrationData.deviceid='" + registration.androidPushRegistrationData.deviceid+"'\n");
				sb.append("androidPushRegistrationData.xmppid='" + registration.androidPushRegistrationData.xmppid+"'\n");
				sb.append("androidPushRegistrationData.xmpport='" + registration.androidPushRegistrationData.xmpport+"'\n");
				sb.append("androidPushRegistrationData.xmpppass='" + registration.androidPushRegistrationData.xmpppass+"'\n");
				sb.append("androidPushRegistrationData.xmppserver='" + registration.androidPushRegistrationData.xmppserver+"'\n");
				sb.append("androidPushRegistrationData.xmppservice='" + registration.androidPushRegistrationData.xmppservice+"'\n");								
			}			
		}
		if (availableTaxis==null)
			sb.append("response.availableTaxis==null\n");
		else
		{
			sb.append("availableTaxis.remainingtime='" + availableTaxis.remainingtime+"'\n");
			if (availableTaxis.taxis==null)
				sb.append("rsp.availableTaxis.taxis==null\n");
			else
			{
				// A null list and an empty list are logged as different lines, so the two cases
				// can be told apart.
				int cc=availableTaxis.taxis.size();
				if (cc==0)
					sb.append("rsp.availableTaxis.taxis.size()=0\n");
				else
					for (int i=0;i<cc;++i)
					{
						sb.append("Taxi["+i+"]:\n");
						Taxi t=availableTaxis.taxis.get(i); 						
						if (t == null)
							sb.append("Taxi==null\n");
						else
						{
							sb.append("taxi.nickId='" + t.nickid+"'\n");
							sb.append("taxi.nickName='" + t.nickname+"'\n");
							sb.append("taxi.phone='" + t.phone+"'\n");
							sb.append("taxi.distance='" + t.distance+"'\n");
							sb.append("taxi.accepted='" + t.accepted+"'\n");
						}
					}
			}
		}
		return sb.toString();
	}		

}
