/*
 * Holds one backend response and fills it in one of two ways. The static parseXML deserializes a
 * whole <response> document through XStream, accepting only a whitelist of types. The instance
 * method mapXMLResponse reads the stream into a string and parses it with DOM. It then fills
 * registration, taxicall or polling on this instance, depending on the request type, and returns
 * the instance. The DOM parsers all read values through GetTextOfXMLElement. toDebugLogString
 * renders yellowCardCount, error, versioncheck, registration and availableTaxis as text, and
 * ErrorCodes turns a numeric error id into a name by ordinal.
 */
package com.elledor.tb93.service;

import android.util.Log;

import com.elledor.tb93.DataManager;
import com.elledor.tb93.TaxiApplication;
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
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Response-Class for backend
 *
 * you can handle the filling of data on two ways
 *
 *  - parseXML() with XStream
 *
 * or
 *
 *  - mapXMLResponse() with DOM
 */
public final class TaxiButtonResponse {

    private static final String TAG = "Taxi-eng";


    /**
     * parseXML fills these fields by element name, with two aliases: <yellow> maps to
     * yellowCardCount and <gettaxi> to availableTaxis. mapXMLResponse fills only registration,
     * taxicall or polling.
     */
    public Integer yellowCardCount;
    /**
     * Inside this class, the unqualified name Error means the nested class below, not
     * java.lang.Error.
     */
    public Error error;
    public VersionCheck versioncheck;
    public Registration registration;
    public AvailableTaxis availableTaxis;
    public Polling polling;
    public TaxiCall taxicall;

    static public class VersionCheck {
        public String currentversion;
        public String url;
        public boolean mandatory;
    }

    static public class Error {
        public int errorid;
        public String value;
        public String debugmessage;
    }

    static public class AvailableTaxis {
        public int remainingtime;
        public List<Taxi> taxis;
    }

    static public class Registration {
        public String username;
        public String password;
        public AndroidPushRegistrationData androidPushRegistrationData;
    }

    static public class AndroidPushRegistrationData {
        public String xmppserver;
        public int xmpport;
        public String xmppservice;
        public String xmppid;
        public String xmpppass;
        public String deviceid;
    }

    static public class Taxi {
        public String nickid;
        public String nickname;
        public String phone;
        public int distance;
        public Date accepted;
        public String status;
    }

    /** all ErrorCodes with id's from backend **/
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

        /**
         * Ids map to constants by declaration order, so inserting or reordering constants changes
         * which backend id means what.
         */
        public static ErrorCodes fromInt(int enumid) {
            ErrorCodes[] as = ErrorCodes.values();
            // Valid ids are 0 to 17, one less than the ordinal of LAST_AND_NOT_USED. For example,
            // 7 gives LOGIN_FAILED, while 18 or -1 gives null.
            if (enumid < 0 || enumid >= LAST_AND_NOT_USED.ordinal()) return null;
            return as[enumid];
        }
    }

    /**
     * Only message is filled by parseXML below. The private fields are never set in this class.
     */
    static public class PushMessage {
        public String message;
        public String lockey;
        public String locargs;
        private String badge;
        private String payload;
        private String project;
        private String generateddate;
        private String sound;
        private String actionlockey;

        /// the body is taken over as message text
        public static PushMessage parseXML(String xmlbody) {
            XStream xstream = new XStream(new DomDriver());
            xstream.alias("AndroidMessage", PushMessage.class);
            PushMessage pm;
            pm = new PushMessage();
            Log.d(TAG, "PushMessage: " + xmlbody);
            // The body is stored as received, without parsing, whether it is XML or not. lockey
            // and locargs stay null.
            pm.message = xmlbody;
            return pm;
        }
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
        public String latitude;//dec
        public String longitude;//dec
        public String pickuptime;
    }

    public static class Polling {
        public String status;
        public ArrayList<Job> jobs;
    }

    public static class TaxiCall {
        public String requesttoken;
    }

    /**
     * Fills polling from the document: the status comes from the first <response> element, and the
     * job list from every <job> element anywhere in the document. The job loop adds to the Polling
     * object created in the first block, so it needs a <response> element to be present.
     */
    private void parsePolling(Document doc) {
            /// read from xml parser..
            NodeList nlResponse = doc.getElementsByTagName("response");
            if (nlResponse != null && nlResponse.getLength() > 0) {
                Element responses = (Element) nlResponse.item(0);
                polling = new Polling();
                // The search covers all descendants in document order. If a job's <status> comes
                // before a response-level one, the job's value is taken here.
                polling.status = GetTextOfXMLElement(responses, "status");
            }

            // When the document has no <job> elements, polling.jobs stays null rather than
            // becoming an empty list.
            NodeList nlJobs = doc.getElementsByTagName("job");
            if (nlJobs != null && nlJobs.getLength() > 0) {
                polling.jobs = new ArrayList<Job>();
                for (int i = 0; i < nlJobs.getLength(); i++) {
                    Job job = new Job();
                    Element jobs = (Element) nlJobs.item(i);
                    job.jobstatus = GetTextOfXMLElement(jobs, "status");
                    job.message = GetTextOfXMLElement(jobs, "message");
                    // Providers are searched only under the current job, and job.providers stays
                    // null when it has none.
                    NodeList nlProviders = jobs.getElementsByTagName("provider");
                    if (nlProviders != null && nlProviders.getLength() > 0) {
                        job.providers = new ArrayList<Provider>();
                        for (int j = 0; j < nlProviders.getLength(); j++) {
                            Provider provider = new Provider();
                            Element providers = (Element) nlProviders.item(j);
                            provider.icon = GetTextOfXMLElement(providers, "icon");
                            provider.name = GetTextOfXMLElement(providers, "name");
                            provider.phone = GetTextOfXMLElement(providers, "phone");
                            provider.latitude = GetTextOfXMLElement(providers, "latitude");
                            provider.longitude = GetTextOfXMLElement(providers, "longitude");
                            provider.pickuptime = GetTextOfXMLElement(providers, "pickuptime");
                            job.providers.add(provider);
                        }
                    }
                    polling.jobs.add(job);
                }
            }

    }


    /**
     * Reads line by line and appends "\n" after each line. Any line ending becomes "\n", and a
     * trailing newline is added even when the input had none. An empty stream gives "".
     * InputStreamReader has no charset given, so the platform default charset decodes the bytes.
     * Closing the reader also closes the stream passed in.
     */
    public static String inputStreamToString(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
            sb.append(line).append("\n");
        reader.close();
        String test = sb.toString();
        Log.d(TAG, "test length=" + test.length());
        return test;
    }

    /**
     * Returns null when no matching element exists, and otherwise uses the first match among all
     * descendants. A matched element without child nodes gives "", and otherwise only its first
     * child's value is returned.
     */
    private String GetTextOfXMLElement(Element elemt, String elementname) {
        String xmlvalue = null;
        NodeList nlElement = elemt.getElementsByTagName(elementname);
        if (nlElement.getLength() > 0) {
            Element element = (Element) nlElement.item(0);
            // After normalize() in mapXMLResponse, plain text content is a single text node. Text
            // mixed with CDATA or child elements yields only its first part.
            NodeList txtt1 = element.getChildNodes();
            if (txtt1.getLength() > 0)
                xmlvalue = new String(txtt1.item(0).getNodeValue());
            else
                xmlvalue = "";
            // Only the length is logged, not the value.
            Log.i("do convert", "Text from XML-Element:" + elementname + " length=" + xmlvalue.length());
        }
        return xmlvalue;
    }


    /**
     * The token element's name comes from DataManager.PARAM_REQUESTTOKEN. Without a <response>
     * element, taxicall stays null. With one, requesttoken is null when the token element is
     * missing.
     */
    private void parseTaxiCall(Document doc) {

        /// read from xml parser..
        NodeList nlResponse = doc.getElementsByTagName("response");
        if (nlResponse != null && nlResponse.getLength() > 0) {
            Element responses = (Element) nlResponse.item(0);
            taxicall = new TaxiCall();
            taxicall.requesttoken = GetTextOfXMLElement(responses, DataManager.PARAM_REQUESTTOKEN);
            Log.d(TAG, "Taxicall,Requesttoken: " + taxicall.requesttoken);
        }

    }

    /**
     * When a <response> element exists, registration and its push data are always created. Each
     * missing element leaves its field null, except the port, which becomes 0.
     */
    private void parseRegistration(Document doc) {

        /// read from xml parser..
        NodeList nlResponse = doc.getElementsByTagName("response");
        if (nlResponse != null && nlResponse.getLength() > 0) {
            Element responses = (Element) nlResponse.item(0);
            registration = new Registration();
            registration.username = GetTextOfXMLElement(responses, "username");
            registration.password = GetTextOfXMLElement(responses, "password");
            registration.androidPushRegistrationData = new AndroidPushRegistrationData();
            registration.androidPushRegistrationData.xmppserver
                    = GetTextOfXMLElement(responses, "xmppserver");

            // A missing or empty port becomes 0. A non-numeric value throws NumberFormatException,
            // which mapXMLResponse does not catch.
            String stringint = GetTextOfXMLElement(responses, "xmpport");
            if (stringint != null && !stringint.equals(""))
                registration.androidPushRegistrationData.xmpport = Integer.parseInt(stringint);
            else
                registration.androidPushRegistrationData.xmpport = 0;

            registration.androidPushRegistrationData.xmppservice
                    = GetTextOfXMLElement(responses, "xmppservice");
            registration.androidPushRegistrationData.xmppid = GetTextOfXMLElement(responses, "xmppid");
            registration.androidPushRegistrationData.xmpppass
                    = GetTextOfXMLElement(responses, "xmpppass");
            registration.androidPushRegistrationData.deviceid
                    = GetTextOfXMLElement(responses, "deviceid");
        }

    }

    /** parse inputstream-data with DOM from backend */
    public TaxiButtonResponse mapXMLResponse(InputStream is, int requesttype) {
        // Returns null only when reading the stream throws IOException. After a SAX, IO or parser
        // configuration error, the trace is printed and this instance is still returned, with
        // fields unchanged. A request type other than the three handled below is parsed, but
        // nothing is filled.
        TaxiButtonResponse response = null;
        String xmlstring = null;
        try {
            xmlstring = inputStreamToString(is);
        } catch (IOException ioe1) {
            ioe1.printStackTrace();
        }

        if (xmlstring != null) {
            Log.d(TAG, "TaxiButtonResponse:mapXMLResponse");
            Log.d(TAG, "xmlstring length=" + xmlstring.length());
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // no doctype and no external entities from the backend data
            try {
                // If the parser does not support this feature, setFeature throws
                // ParserConfigurationException. The fallback then only turns off expansion of
                // entity references.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                dbf.setExpandEntityReferences(false);
            }
            DocumentBuilder db = null;
            try {
                db = dbf.newDocumentBuilder();

                try {
                    StringReader reader = new StringReader(xmlstring);
                    InputSource is2 = new InputSource(reader);
                    Document doc = db.parse(is2);
                    reader.close();
                    // normalize merges adjacent text nodes, so GetTextOfXMLElement can read a
                    // plain text value from the first child.
                    doc.getDocumentElement().normalize();
                    Log.i("parseXML", "Rootelement:" + doc.getDocumentElement().getNodeName());
                    // request types: registration, taxi call, polling
                    if (requesttype == TaxiApplication.ERequestTypeRegistration)
                        parseRegistration(doc);
                    else if (requesttype == TaxiApplication.ERequestTypeTaxiCall)
                        parseTaxiCall(doc);
                    else if (requesttype == TaxiApplication.ERequestTypePollingTaxi)
                        parsePolling(doc);
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }


            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }

            // This is reached whether parsing succeeded or not, so a non-null return does not mean
            // any field was filled.
            response = this;
            Log.d("parseXML", "parsing XMLData");
        }

        return response;
    }


    /** XML-Parser for Response
     * @param is InputStream from request
     * @return return Response-Class mapped
     */
    public static TaxiButtonResponse parseXML(InputStream is) {
        // Fields without an alias, such as error, versioncheck, registration, polling and
        // taxicall, are matched by their own element names. The root element must be <response>.
        // XStream throws on an element it cannot map, and nothing here catches it.
        XStream xstream = new XStream(new DomDriver());
        xstream.alias("response", TaxiButtonResponse.class);
        xstream.alias("versioncheck", VersionCheck.class);
        xstream.alias("gettaxi", AvailableTaxis.class);
        xstream.alias("taxi", Taxi.class);
        xstream.alias("androidPushRegistrationData", AndroidPushRegistrationData.class);
        // Together with the class alias above, a <gettaxi> child of <response> is read as an
        // AvailableTaxis into availableTaxis.
        xstream.aliasField("gettaxi", TaxiButtonResponse.class, "availableTaxis");
        xstream.aliasField("yellow", TaxiButtonResponse.class, "yellowCardCount");
        // NoTypePermission.NONE first clears every permission. After that, only null, primitives
        // and their wrappers (which covers the Integer yellowCardCount), and the listed classes
        // are allowed. Any other type named in the input is rejected by XStream with an exception.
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
                Polling.class,
                Job.class,
                Provider.class,
                TaxiCall.class,
                String.class,
                Date.class,
                ArrayList.class,
                java.util.LinkedList.class
        });
        TaxiButtonResponse tbr = (TaxiButtonResponse) xstream.fromXML(is);
        return tbr;
    }

    /**
     * Polling and taxicall are not included. Each section that is null is written as one "==null"
     * line. The error id is shown with its ErrorCodes name, for example "error.id=7 -
     * 'LOGIN_FAILED'", or 'null' when the id is out of range.
     */
    public String toDebugLogString() {
        StringBuilder sb = new StringBuilder(512);
        // yellowCardCount;
        sb.append("response.yellowCardCount=" + yellowCardCount + "\n");
        // error;
        if (error == null) {
            sb.append("response.error==null" + "\n");
        } else {
            ErrorCodes ec = ErrorCodes.fromInt(error.errorid);
            sb.append("error.id=" + error.errorid + " - '" + ec + "'" + "\n");
            sb.append("error.value='" + error.value + "'\n");
            sb.append("error.debug='" + error.debugmessage + "'\n");
        }
        // versioncheck;
        if (versioncheck == null) {
            sb.append("response.versioncheck==null\n");
        } else {
            sb.append("versioncheck.currentversion='" + versioncheck.currentversion + "'\n");
            sb.append("versioncheck.mandatory='" + versioncheck.mandatory + "'\n");
            sb.append("versioncheck.url='" + versioncheck.url + "'\n");
        }
        // registration;
        if (registration == null) {
            sb.append("response.registration==null\n");
        } else {
            sb.append("registration.password='" + registration.password + "'\n");
            sb.append("registration.username='" + registration.username + "'\n");
            if (registration.androidPushRegistrationData == null) {
                sb.append("androidPushRegistrationData==null\n");
            } else {
                sb.append("androidPushRegistrationData.deviceid='" + registration.androidPushRegistrationData.deviceid + "'\n");
                sb.append("androidPushRegistrationData.xmppid='" + registration.androidPushRegistrationData.xmppid + "'\n");
                sb.append("androidPushRegistrationData.xmpport='" + registration.androidPushRegistrationData.xmpport + "'\n");
                sb.append("androidPushRegistrationData.xmpppass='" + registration.androidPushRegistrationData.xmpppass + "'\n");
                sb.append("androidPushRegistrationData.xmppserver='" + registration.androidPushRegistrationData.xmppserver + "'\n");
                sb.append("androidPushRegistrationData.xmppservice='" + registration.androidPushRegistrationData.xmppservice + "'\n");
            }
        }
        // availableTaxis;
        if (availableTaxis == null) {
            sb.append("response.availableTaxis==null\n");
        } else {
            sb.append("availableTaxis.remainingtime='" + availableTaxis.remainingtime + "'\n");
            // A null taxi list and an empty one give different lines. Each taxi's status field is
            // not written.
            if (availableTaxis.taxis == null) {
                sb.append("rsp.availableTaxis.taxis==null\n");
            } else {
                int nrecs = availableTaxis.taxis.size();
                if (nrecs == 0) {
                    sb.append("rsp.availableTaxis.taxis.size()=0\n");
                } else {
                    for (int i = 0; i < nrecs; i++) {
                        sb.append("Taxi[" + i + "]:\n");
                        Taxi t = availableTaxis.taxis.get(i);
                        if (t == null) {
                            sb.append("Taxi==null\n");
                        } else {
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
