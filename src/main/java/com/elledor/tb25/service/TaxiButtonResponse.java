/*
 * Turns server XML responses into one TaxiButtonResponse object whose public fields hold the
 * results of registration, taxi calls, polling, version checks, taxi lists and errors. Two
 * separate routes fill it. mapXMLResponse reads a stream into a string, parses it with DOM and,
 * depending on the request type, fills polling, taxicall or registration on this instance. The
 * static parseXML builds a fresh instance with XStream, limited to a fixed allow-list of nested
 * types. GetTextOfXMLElement is the shared text helper for the DOM route, and toDebugLogString
 * renders the error, version, registration and taxi-list fields for logging, with passwords
 * masked.
 */
package com.elledor.tb25.service;

import android.util.Log;

import com.elledor.tb25.DataManager;
import com.elledor.tb25.TaxiApplication;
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
 * The access-class for the Taxi Response-XML
 */
@SuppressWarnings("UnusedDeclaration")
public final class TaxiButtonResponse
{
    /**
     * Constant order matters: each ordinal is the numeric errorid the server sends, as the
     * trailing numbers show, so inserting or reordering a constant shifts every mapping after it.
     * LAST_AND_NOT_USED only marks the upper bound.
     */
    public enum ErrorCodes
    {
        NO_ERROR, //0
        GENERAL,//1
        NO_MORE_REGISTRATIONS_ALLOWED,//2
        MISSING_REQUEST_PARAM,//3
        INVALID_REQUEST_PARAM,//4
        COUNTRY_NOT_SUPPORTED,//5
        USER_LOCKED,//6
        LOGIN_FAILED,//7
        MAX_CUSTOMER_ACCEPTANCE_REACHED,//8
        CUSTOMER_ACCEPTANCE_PENDING,//9
        TO_MANY_UNANSWERED_REQUESTS,//10
        NO_TAXIS_IN_RANGE,//11
        TIMEOUT_OR_ABORTED,//12
        NO_TAXI_REQUESTED,//13
        TAXI_INFORMATION_FAILED,//14
        PUSH_REGISTRATION_FAILED,//15
        COMPLAINT_ALREADY_EXIST,//16
        @SuppressWarnings({"EnumeratedConstantNamingConvention"})
        TD_PHONENUMBER_ALREADY_REGISTERED,//17


        LAST_AND_NOT_USED;
        /**
         * Maps a server errorid to its constant by ordinal and returns null outside 0 up to, but
         * not including, the ordinal of LAST_AND_NOT_USED (18). For example, 11 gives
         * NO_TAXIS_IN_RANGE, while 18 and -1 both give null, so callers must handle null.
         */
        public static ErrorCodes fromInt(int errorid)
        {
            return errorid < 0 || errorid >= LAST_AND_NOT_USED.ordinal() ? null : ErrorCodes.values()[errorid];
        }


    }

    /**
     * One provider entry inside a polled job. The DOM route stores every field as raw text, so
     * latitude, longitude and pickuptime are not converted to numbers or times here.
     */
    public static class Provider
    {
        public String icon;
        public String name;
        public String phone;
        public String latitude;
        public String longitude;
        public String pickuptime;
    }

    /**
     * providers stays null, not empty, when a job element has no provider descendants.
     */
    public static class Job
    {
        public String jobstatus;
        public String message;
        public ArrayList<Provider> providers;
    }

    /**
     * Filled by parsePolling. jobs stays null when the document has no job elements at all.
     */
    public static class Polling
    {
        public String status;
        public ArrayList<Job> jobs;

    }

    public static class TaxiCall
    {
        public String requesttoken;
    }

    public static class Registration
    {
        public String password;
        public String username;
        public AndroidPushRegistrationData androidPushRegistrationData;
    }

    /**
     * Filled only by the XStream route, where the gettaxi element is aliased both to this class
     * and to the availableTaxis field.
     */
    public static class AvailableTaxis
    {
        public int remainingtime;
        public List<Taxi> taxis;
    }

    public static class Taxi
    {
        public String nickid;
        public String nickname;
        public String phone;
        public String status;
        public int distance;
        public Date accepted;

    }

    public static class AndroidPushRegistrationData
    {
        public String xmppid;
        public String xmpppass;
        public String xmppserver;
        public int xmpport;
        public String xmppservice;
        public String deviceid;
    }

    public static class VersionCheck
    {
        public String currentversion;
        public boolean mandatory;
        public String url;
    }

    /**
     * errorid is translated through ErrorCodes.fromInt when the response is logged.
     */
    public static class Error
    {
        public int errorid;
        public String value;
        public String debugmessage;

    }

    /**
     * Most fields are private and have no accessors here, so only message, lockey and locargs can
     * be read from outside.
     */
    public static class PushMessage
    {
        private String project;
        private String generateddate;
        public String message;
        private String sound;
        private String badge;
        private String payload;
        public String lockey;
        private String actionlockey;
        public String locargs;

        /**
         * Returns a new PushMessage whose message field is the raw input string and whose other
         * fields stay null. The input is also logged at debug level.
         */
        public static PushMessage parseXML(String message)
        {
            final XStream xstream = new XStream(new DomDriver());
            xstream.alias("AndroidMessage", PushMessage.class);
            PushMessage retval = new PushMessage();

            Log.d(TAG, "PushMessage: " + message);
            retval.message = message;

            return retval;
        }
    }

    /**
     * Reads a polling response. The first response element supplies the overall status, and every
     * job element in the document becomes a Job with its providers. Both lists are appended in
     * document order.
     */
    private void parsePolling(Document doc)
    {


        // getElementsByTagName searches all descendants, so status is the first status element
        // anywhere under response in document order. That can be a job's status if response has no
        // earlier status of its own.
        NodeList targetList = doc.getElementsByTagName("response");
        if (targetList != null && targetList.getLength() > 0)
        {

            Node responseNode = targetList.item(0);

            Element innerElement = (Element) responseNode;
            polling = new Polling();
            polling.status = GetTextOfXMLElement(innerElement, "status");

        }

        // Jobs are collected from the whole document, not only from under the response element.
        // They are added to the Polling created above, so this block relies on a response element
        // having been found.
        NodeList targetJobList = doc.getElementsByTagName("job");
        if (targetJobList != null && targetJobList.getLength() > 0)
        {
            polling.jobs = new ArrayList<>();
            for (int jj = 0; jj < targetJobList.getLength(); jj++)
            {
                Job job = new Job();
                Node jobNode = targetJobList.item(jj);

                Element innerJobElement = (Element) jobNode;
                job.jobstatus = GetTextOfXMLElement(innerJobElement, "status");
                job.message = GetTextOfXMLElement(innerJobElement, "message");
                // This search also covers all descendants, so nested provider elements count too.
                // For a job with two provider children, ii runs 0 and 1 and both providers are
                // appended in that order.
                NodeList targetproviderList = innerJobElement.getElementsByTagName("provider");
                if (targetproviderList != null && targetproviderList.getLength() > 0)
                {
                    job.providers = new ArrayList<>();
                    for (int ii = 0; ii < targetproviderList.getLength(); ii++)
                    {
                        Provider provider = new Provider();
                        Node providerNode = targetproviderList.item(ii);
                        Element innerproviderElement = (Element) providerNode;
                        provider.icon = GetTextOfXMLElement(innerproviderElement, "icon");
                        provider.name = GetTextOfXMLElement(innerproviderElement, "name");
                        provider.phone = GetTextOfXMLElement(innerproviderElement, "phone");
                        provider.latitude = GetTextOfXMLElement(innerproviderElement, "latitude");
                        provider.longitude = GetTextOfXMLElement(innerproviderElement, "longitude");
                        provider.pickuptime = GetTextOfXMLElement(innerproviderElement, "pickuptime");
                        job.providers.add(provider);
                    }


                }
                polling.jobs.add(job);

            }

        }
    }

    /**
     * Reads the whole stream line by line with the platform default charset and joins the lines
     * with \n. As a result, \r\n endings become \n and the result ends with a newline whenever at
     * least one line was read. For example, input "a\r\nb" gives "a\nb\n" (length 4), and an empty
     * stream gives "". Closing the reader closes the stream as well.
     */
    public static String inputStreamToString(InputStream inputStream) throws IOException
    {
        final BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        final StringBuilder result = new StringBuilder();
        while (((line = br.readLine()) != null))
        {
            result.append(line).append("\n");
        }
        br.close();
        final String retval = result.toString();
        Log.d(TAG, "Response length: " + retval.length());
        return retval;
    }

    /**
     * Returns the value of the first child node of the first element named elementname below
     * innerElement. It returns null when no such element exists or the element has no children.
     * For a text-only element such as <status>OK</status>, the result is the text OK. The value is
     * logged, except that any element whose name contains pass, such as password or xmpppass, is
     * logged as *** instead.
     */
    private String GetTextOfXMLElement(Element innerElement, String elementname)
    {
        NodeList mystatusList = innerElement.getElementsByTagName(elementname);
        if (mystatusList.getLength() > 0)
        {
            Element mystatusElement = (Element) mystatusList.item(0);
            mystatusList = mystatusElement.getChildNodes();
            if (mystatusList.getLength() == 0)
            {
                return null;
            }
            final String result = new String(mystatusList.item(0).getNodeValue());
            Log.i("do convert", "Text from XML-Element:" + elementname + ": " + (elementname.contains("pass") ? "***" : result));
            return result;
        }

        return null;
    }

    /**
     * Stores the requesttoken text from the first response element in a new TaxiCall. If there is
     * no response element, taxicall is left unchanged.
     */
    private void parseTaxiCall(Document doc)
    {


        NodeList targetList = doc.getElementsByTagName("response");
        if (targetList != null && targetList.getLength() > 0)
        {


            Node responseNode = targetList.item(0);

            Element innerElement = (Element) responseNode;
            taxicall = new TaxiCall();
            taxicall.requesttoken = GetTextOfXMLElement(innerElement, DataManager.PARAM_REQUESTTOKEN);
            Log.d(TAG, "Taxicall,Requesttoken: " + taxicall.requesttoken);
        }
    }

    /**
     * Fills a new Registration from the first response element, first the credentials and then the
     * push data. Each value is looked up anywhere below response, so the push fields need not sit
     * inside a nested element.
     */
    private void parseRegistration(Document doc)
    {

        NodeList targetList = doc.getElementsByTagName("response");
        if (targetList != null && targetList.getLength() > 0)
        {
            Node responseNode = targetList.item(0);

            Element innerElement = (Element) responseNode;
            registration = new Registration();
            registration.username = GetTextOfXMLElement(innerElement, "username");
            registration.password = GetTextOfXMLElement(innerElement, "password");
            registration.androidPushRegistrationData = new AndroidPushRegistrationData();
            registration.androidPushRegistrationData.xmppserver = GetTextOfXMLElement(innerElement, "xmppserver");
            // A missing or empty xmpport becomes 0. A non-numeric value throws
            // NumberFormatException, which mapXMLResponse does not catch, so it reaches the caller
            // with registration only partly filled.
            String portresult = GetTextOfXMLElement(innerElement, "xmpport");
            if (portresult != null)
            {
                registration.androidPushRegistrationData.xmpport = Integer.parseInt(portresult);
            }
            else
            {
                registration.androidPushRegistrationData.xmpport = 0;
            }
            registration.androidPushRegistrationData.xmppservice = GetTextOfXMLElement(innerElement, "xmppservice");
            registration.androidPushRegistrationData.xmppid = GetTextOfXMLElement(innerElement, "xmppid");
            registration.androidPushRegistrationData.xmpppass = GetTextOfXMLElement(innerElement, "xmpppass");
            registration.androidPushRegistrationData.deviceid = GetTextOfXMLElement(innerElement, "deviceid");

        }
    }


    /**
     * Fills fields of this instance from the stream according to requestType and returns this, or
     * returns null when the stream could not be read. Parser errors are printed and swallowed, so
     * a malformed document still returns this with no new fields set. A request type other than
     * registration, taxi call or polling still parses the XML but sets nothing.
     */
    public TaxiButtonResponse mapXMLResponse(InputStream inputStream, int requestType)
    {
        String mystring = null;
        try
        {
            mystring = inputStreamToString(inputStream);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        if (mystring != null)
        {
            Log.d(TAG, "TaxiButtonResponse:mapXMLResponse");
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            DocumentBuilder db;
            try
            {
                db = dbf.newDocumentBuilder();
                try
                {
                    final StringReader stringReader = new StringReader(mystring);
                    final InputSource is = new InputSource(stringReader);

                    final Document doc = db.parse(is);
                    stringReader.close();


                    // normalize merges adjacent text nodes, which lets GetTextOfXMLElement read a
                    // whole value from a single first child node.
                    doc.getDocumentElement().normalize();
                    final String rootelement = doc.getDocumentElement().getNodeName();
                    Log.i("parseXML", "Rootelement:" + rootelement);
                    if (requestType == TaxiApplication.ERequestTypeRegistration)
                    {
                        parseRegistration(doc);
                    }
                    else if (requestType == TaxiApplication.ERequestTypeTaxiCall)
                    {
                        parseTaxiCall(doc);
                    }
                    else if (requestType == TaxiApplication.ERequestTypePollingTaxi)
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
            return this;
        }
        // Reached only when inputStreamToString threw IOException.
        return null;
    }


    // XStream Initialisation
    public static TaxiButtonResponse parseXML(java.io.InputStream is)
    {
        // Builds a new instance from XML using XStream. The root element must be response, and
        // child elements match fields by name, except the aliased gettaxi and yellow. A fresh
        // XStream is configured on each call.
        final XStream xstream = new XStream(new DomDriver());
        xstream.alias("response", TaxiButtonResponse.class);
        xstream.alias("versioncheck", VersionCheck.class);
        xstream.alias("gettaxi", AvailableTaxis.class);
        xstream.alias("taxi", Taxi.class);
        xstream.alias("androidPushRegistrationData", AndroidPushRegistrationData.class);
        // gettaxi is both a class alias and a field alias: inside response it fills the
        // availableTaxis field and its content is read as an AvailableTaxis. Likewise, a yellow
        // element fills yellowCardCount.
        xstream.aliasField("gettaxi", TaxiButtonResponse.class, "availableTaxis");
        xstream.aliasField("yellow",  TaxiButtonResponse.class, "yellowCardCount");
        // NONE comes first because it clears any earlier permissions. The grants that follow then
        // allow only null, primitive types and the listed classes, and any other type named in the
        // XML is rejected with an exception.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        // ArrayList is listed because the list fields, such as providers, jobs and taxis, are
        // built as ArrayList. The remaining classes cover every nested type reachable from
        // response.
        xstream.allowTypes(new Class[]{
                TaxiButtonResponse.class,
                VersionCheck.class,
                AvailableTaxis.class,
                Taxi.class,
                AndroidPushRegistrationData.class,
                Registration.class,
                Error.class,
                Polling.class,
                Job.class,
                Provider.class,
                TaxiCall.class,
                String.class,
                Date.class,
                ArrayList.class
        });
        // Another aliased root, such as versioncheck, produces a different object, and this cast
        // then throws ClassCastException.
        return (TaxiButtonResponse) xstream.fromXML(is);
    }

    /**
     * Shared by the static and instance logging calls in this class.
     */
    private static final String TAG = "Taxi-eng";

    /*
    a more detailed log-string for development-configuration
     */
    public String toDebugLogString()
    {
        // Covers yellowCardCount, error, versioncheck, registration and availableTaxis, but not
        // polling or taxicall. 512 is only the builder's initial capacity.
        final StringBuilder sb = new StringBuilder(512);
        sb.append("response.yellowCardCount=" + yellowCardCount + "\n");
        if (error == null)
        {
            sb.append("response.error==null\n");
        }
        else
        {
            // An errorid outside the known range yields null here and prints as 'null'. For
            // example, 42 prints error.id=42 - 'null'.
            final ErrorCodes errorCode = ErrorCodes.fromInt(error.errorid);
            sb.append("error.id=" + error.errorid + " - '" + errorCode + "'\n");
            sb.append("error.value='" + error.value + "'\n");
            sb.append("error.debug='" + error.debugmessage + "'\n");
        }
        if (versioncheck == null)
        {
            sb.append("response.versioncheck==null\n");
        }
        else
        {
            sb.append("versioncheck.currentversion='" + versioncheck.currentversion + "'\n");
            sb.append("versioncheck.mandatory='" + versioncheck.mandatory + "'\n");
            sb.append("versioncheck.url='" + versioncheck.url + "'\n");
        }
        if (registration == null)
        {
            sb.append("response.registration==null\n");
        }
        else
        {
            // passwords are masked in the log output
            sb.append("registration.password='" + (registration.password == null ? null : "***") + "'\n");
            sb.append("registration.username='" + registration.username + "'\n");
            if (registration.androidPushRegistrationData == null)
            {
                sb.append("androidPushRegistrationData==null\n");
            }
            else
            {
                sb.append("androidPushRegistrationData.deviceid='" + registration.androidPushRegistrationData.deviceid + "'\n");
                sb.append("androidPushRegistrationData.xmppid='" + registration.androidPushRegistrationData.xmppid + "'\n");
                sb.append("androidPushRegistrationData.xmpport='" + registration.androidPushRegistrationData.xmpport + "'\n");
                // Uses the same masking as the password above: a null xmpppass prints null and any
                // other value prints ***, so the log shows only whether a value was sent.
                sb.append("androidPushRegistrationData.xmpppass='" + (registration.androidPushRegistrationData.xmpppass == null ? null : "***") + "'\n");
                sb.append("androidPushRegistrationData.xmppserver='" + registration.androidPushRegistrationData.xmppserver + "'\n");
                sb.append("androidPushRegistrationData.xmppservice='" + registration.androidPushRegistrationData.xmppservice + "'\n");
            }
        }

        if (availableTaxis == null)
        {
            sb.append("response.availableTaxis==null\n");
        }
        else
        {
            sb.append("availableTaxis.remainingtime='" + availableTaxis.remainingtime + "'\n");
            if (availableTaxis.taxis == null)
            {
                sb.append("rsp.availableTaxis.taxis==null\n");
            }
            else
            {
                // Null and empty lists are logged differently so the two cases can be told apart.
                final int count = availableTaxis.taxis.size();
                if (count == 0)
                {
                    sb.append("rsp.availableTaxis.taxis.size()=0\n");
                }
                else
                {
                    for (int ii = 0; ii < count; ii++)
                    {
                        sb.append("Taxi[" + ii + "]:\n");
                        final Taxi taxi = availableTaxis.taxis.get(ii);
                        if (taxi == null)
                        {
                            sb.append("Taxi==null\n");
                        }
                        else
                        {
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

    /**
     * Set by the DOM route in mapXMLResponse, one field per request type. XStream can also fill
     * them from elements with these field names.
     */
    public Polling polling;
    public TaxiCall taxicall;
    public Registration registration;

    /**
     * Set by the static parseXML route. yellowCardCount is an Integer, so it stays null when no
     * yellow element is present.
     */
    public Error error;
    public AvailableTaxis availableTaxis;
    public Integer yellowCardCount;
    public VersionCheck versioncheck;

}
