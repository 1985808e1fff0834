/*
 * Holds a server response and offers two ways to fill it. parseXML lets XStream build a whole new
 * instance from the stream, with aliases mapping element names onto fields and a type whitelist
 * limiting what may be created. mapXMLResponse instead reads the stream into a string, parses it
 * with DOM and, depending on the request type, fills only registration, taxicall or polling on
 * this instance through the private parse methods. Those methods pull every value through
 * GetTextOfXMLElement. ErrorCodes turns the numeric error id into an enum, and toDebugLogString
 * renders the fields with passwords masked.
 */
package com.elledor.tb56.service;

import android.util.Log;

import com.elledor.tb56.DataManager;
import com.elledor.tb56.TaxiApplication;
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

    private final static String TAG = "Taxi-eng";

    //
    // new error codes go before LAST_AND_NOT_USED - the enum position
    // is the error id sent by the server
    //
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

        /**
         * no requesttoken -> TC-wasn't able to call taxi
         */
        NO_TAXI_REQUESTED,

        /**
         * getTaxiInformation was unable to collect information about taxi
         */
        TAXI_INFORMATION_FAILED,

        /**
         * push registration process failed
         */
        PUSH_REGISTRATION_FAILED,

        /**
         * this user already has filed a complaint about that taxi
         */
        COMPLAINT_ALREADY_EXIST,

        TD_PHONENUMBER_ALREADY_REGISTERED,

        /**
         * Sentinel marking the end of the valid ids; fromInt uses its ordinal as the exclusive
         * upper bound, so new codes must sit before it to resolve.
         */
        LAST_AND_NOT_USED;

        public static ErrorCodes  fromInt(int errorId) {
            // Ids map by ordinal: 0 is NO_ERROR, 7 is LOGIN_FAILED, 17 is
            // TD_PHONENUMBER_ALREADY_REGISTERED; 18 (the sentinel's own ordinal) and any negative
            // id give null instead of throwing.
            return (errorId>=0 && errorId < ErrorCodes.LAST_AND_NOT_USED.ordinal()) ? ErrorCodes.values()[errorId] : null;
        }
    }

    /**
     * last yellow card count
     */
    public Integer yellowCardCount;

    /**
     * error, versioncheck and availableTaxis are filled only by parseXML; mapXMLResponse never
     * sets them.
     */
    public Error error;
    public VersionCheck versioncheck;
    public Registration registration;
    /**
     * parseXML maps the gettaxi element onto this field through aliasField, so the element name
     * differs from the field name.
     */
    public AvailableTaxis availableTaxis;


    /**
     * mapXMLResponse fills polling and taxicall through parsePolling and parseTaxiCall; parseXML
     * can fill them as well when the stream has elements named after the fields.
     */
    public Polling polling;
    public TaxiCall taxicall;

    /**
     * Connection settings TaxiPushClient uses to open and log into the XMPP session;
     * parseRegistration fills all six fields from elements of the same names.
     */
    public static class AndroidPushRegistrationData { // android push registration data
        public String deviceid; // device ID
        public int xmpport;
        public String xmppid;
        public String xmpppass;
        public String xmppserver; // XMPP server domain
        public String xmppservice;
    }

    public static class PushMessage {
        public String locargs;
        public String lockey;
        public String message;
        private String badge;
        private String actionlockey;
        private String payload;
        private String generateddate;
        private String sound;
        private String project;

        /**
         * Returns a new PushMessage whose message is the raw answer text; no value is read out of
         * the XML, so locargs and lockey stay null.
         */
        public static PushMessage parseXML(String answer) {
            XStream xstream = new XStream(new DomDriver());
            xstream.alias("AndroidMessage", PushMessage.class);
            final PushMessage pushMsg = new PushMessage();

            Log.d(TAG, "PushMessage: " + answer);
            pushMsg.message = answer;
            return pushMsg;
        }
    }

    public static class Error {
        /**
         * Numeric id that ErrorCodes.fromInt resolves; value and debugmessage are kept as plain
         * text.
         */
        public int errorid;
        public String value;
        public String debugmessage;

    }

    public static class VersionCheck {
        @SuppressWarnings("UnusedDeclaration")
        public String currentversion;
        @SuppressWarnings("UnusedDeclaration")
        public boolean mandatory;
        @SuppressWarnings("UnusedDeclaration")
        public String url;

    }

    public static class Registration {
        public AndroidPushRegistrationData androidPushRegistrationData;
        public String username;
        public String password;
    }

    public static class AvailableTaxis {
        public int remainingtime;
        public List<Taxi> taxis;
    }

    public static class Taxi {
        public int distance;
        public String nickid;
        /**
         * Read by XStream's date conversion; Date is on the allowed type list in parseXML, so this
         * field can be created.
         */
        public Date accepted;
        public String nickname;
        public String phone;
        public String status;
    }


    public static class Polling {
        public String status;
        public ArrayList<Job> jobs;
    }

    public static class Job {
        public String jobstatus;
        public String message;

        public ArrayList<Provider> providers;
    }

    public static class Provider {
        public String icon;
        public String latitude;
        public String longitude;
        public String name;
        public String phone;
        public String pickuptime;
    }

    public static class TaxiCall {
        public String requesttoken;
    }

    /**
     * Each line gets a trailing "\n", including the last, so CRLF input comes back with LF
     * endings. An empty stream gives "". The stream is closed and only the body length is logged.
     */
    public static String inputStreamToString(InputStream stream) throws IOException {
        // InputStreamReader without a charset decodes with the platform default, so the response
        // bytes must be in that encoding to come through intact.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder responseString = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            responseString.append(line).append("\n");
        }
        reader.close();
        String _responseString = responseString.toString();
        Log.d(TAG, "response length: " + _responseString.length());
        return _responseString;
    }

    private String GetTextOfXMLElement(final Element pElement, final String pElementName) {
        // getElementsByTagName searches all descendants, not only direct children, so the first
        // match in document order wins even if it sits inside a nested element.
        NodeList myList = pElement.getElementsByTagName(pElementName);
        // Stays null when no element of that name exists; callers treat null as a missing value.
        String myExtractText = null;
        if (myList.getLength() > 0) {
            Element myElement = (Element) myList.item(0);
            NodeList mytextlist = myElement.getChildNodes();
            // Reads only the first child node; that holds the whole text because mapXMLResponse
            // normalizes the document first, merging adjacent text nodes.
            myExtractText = new String(mytextlist.item(0).getNodeValue());
            // Values of password and xmpppass are logged as *** so credentials stay out of the
            // log.
            Log.i("do convert", "Text from XML-Element:" + pElementName + ": "
                    + ("password".equals(pElementName) || "xmpppass".equals(pElementName) ? "***" : myExtractText));
        }
        return myExtractText;
    }


    private void parseTaxiCall(Document doc) {
        // The first response element anywhere in the document serves as the root for the lookup;
        // when there is none, taxicall is left as it was.
        NodeList servletListEle = doc.getElementsByTagName("response");
        if (servletListEle != null && servletListEle.getLength() > 0) {
            Node rootNode = servletListEle.item(0);
            Element rootElement = (Element) rootNode;
            taxicall = new TaxiCall();
            // The element name comes from DataManager.PARAM_REQUESTTOKEN, so that constant must
            // match the name the server uses.
            taxicall.requesttoken = GetTextOfXMLElement(rootElement, DataManager.PARAM_REQUESTTOKEN);
            Log.d(TAG, "Taxicall,Requesttoken: " + taxicall.requesttoken);
        }
    }




private void parseRegistration(Document doc) {
    NodeList servletListEle = doc.getElementsByTagName("response");
    if (servletListEle != null && servletListEle.getLength() > 0) {
        Node rootNode = servletListEle.item(0);
        Element rootElement = (Element) rootNode;
        // A fresh Registration replaces any earlier one on each call, so values missing from this
        // response end up null instead of keeping old ones.
        registration = new Registration();
        registration.username = GetTextOfXMLElement(rootElement, "username");
        registration.password = GetTextOfXMLElement(rootElement, "password");
        registration.androidPushRegistrationData = new AndroidPushRegistrationData();
        registration.androidPushRegistrationData.xmppserver = GetTextOfXMLElement(rootElement, "xmppserver");
        final  String portresult =  GetTextOfXMLElement(rootElement, "xmpport");
        // A missing xmpport gives port 0 and text such as "1234" becomes 1234. Non-numeric text
        // throws NumberFormatException, which is not among the exceptions mapXMLResponse catches.
        if (portresult != null)
            registration.androidPushRegistrationData.xmpport = Integer.parseInt(portresult);
        else
            registration.androidPushRegistrationData.xmpport = 0;
        registration.androidPushRegistrationData.xmppservice = GetTextOfXMLElement(rootElement, "xmppservice");
        registration.androidPushRegistrationData.xmppid = GetTextOfXMLElement(rootElement, "xmppid");
        registration.androidPushRegistrationData.xmpppass = GetTextOfXMLElement(rootElement, "xmpppass");
        registration.androidPushRegistrationData.deviceid = GetTextOfXMLElement(rootElement, "deviceid");
    }
}


    /**
     * ERequestTypeRegistration parses registration, ERequestTypeTaxiCall a taxi call and
     * ERequestTypePollingTaxi polling; any other requesttype parses the
     * XML but fills nothing. Fields are set on this instance, so values from an earlier call
     * survive. Returns null only when the stream could not be read. After a parse error it still
     * returns this.
     */
    @SuppressWarnings("deprecation")
    public TaxiButtonResponse mapXMLResponse(final InputStream pxmlinstream,
                                             int requesttype) {
        String answer = null;
        try {
            // An IOException leaves answer null, which makes the method return null below.
            answer = inputStreamToString(pxmlinstream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (answer != null) {
            Log.d(TAG, "TaxiButtonResponse:mapXMLResponse");
            Log.d(TAG, "answer length: " + answer.length());
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // refuse DOCTYPE declarations to keep external entities out
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
            DocumentBuilder db;
            try {
                db = dbf.newDocumentBuilder();
                Document doc;
                try {
                    StringReader reader = new StringReader(answer);
                    InputSource inputSource = new InputSource(reader);
                    doc = db.parse(inputSource);
                    reader.close();
                    // Merges adjacent text nodes; GetTextOfXMLElement depends on this because it
                    // reads only the first child of an element.
                    doc.getDocumentElement().normalize();

                    Log.i("parseXML", "Rootelement:" + doc.getDocumentElement().getNodeName());
                    // The request type is compared against TaxiApplication constants; each branch
                    // replaces only its own field and leaves the others untouched.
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
            Log.d("parseXML", "parsing XMLData");
            return this;
        } else
            return null;
    }

    private void parsePolling(final Document pDom) {
        {//scope 1
        // Sets polling.status from the first status element under response; because the search
        // reaches into descendants, a job's status is returned if it comes first in document
        // order.
        NodeList pollingDataList = pDom.getElementsByTagName("response");
        if (pollingDataList != null && pollingDataList.getLength() > 0) {
            Node regNode = pollingDataList.item(0);
            Element elem = (Element) regNode;
            polling = new Polling();
            polling.status = GetTextOfXMLElement(elem, "status");
        }
        }// end of scope 1

        {//scope 2
        // Jobs are collected from the whole document, not only from under response; with no job
        // elements polling.jobs stays null rather than empty.
        NodeList jobDataList = pDom.getElementsByTagName("job");
        if (jobDataList != null && jobDataList.getLength() > 0) {
            // Relies on scope 1 having created polling, which requires a response element in the
            // document.
            polling.jobs = new ArrayList<Job>();
            for (int i = 0; i < jobDataList.getLength(); i++) {
                Job job = new Job();
                Node jobNode = jobDataList.item(i);
                Element jobNodeElement = (Element) jobNode;
                job.jobstatus = GetTextOfXMLElement(jobNodeElement, "status");
                job.message = GetTextOfXMLElement(jobNodeElement, "message");
                // Providers are looked up within the current job only; two jobs where only the
                // first has one provider give jobs[0].providers of size 1 and jobs[1].providers
                // null.
                NodeList providerList = jobNodeElement.getElementsByTagName("provider");
                if (providerList != null && providerList.getLength() > 0) {
                    job.providers = new ArrayList<Provider>();
                    for (int j = 0; j < providerList.getLength(); j++) {
                        Provider provider = new Provider();
                        Node providerNode = providerList.item(j);
                        Element providerNodeElement = (Element) providerNode;
                        provider.icon = GetTextOfXMLElement(providerNodeElement, "icon");
                        provider.name = GetTextOfXMLElement(providerNodeElement, "name");
                        provider.phone = GetTextOfXMLElement(providerNodeElement, "phone");
                        provider.latitude = GetTextOfXMLElement(providerNodeElement, "latitude");
                        provider.longitude = GetTextOfXMLElement(providerNodeElement, "longitude");
                        provider.pickuptime = GetTextOfXMLElement(providerNodeElement, "pickuptime");
                        job.providers.add(provider);
                    }
                }
                polling.jobs.add(job);
            }
        }
        }
    }

    public static TaxiButtonResponse parseXML(final InputStream pxmlinstream) {
        XStream xstream = new XStream(new DomDriver());
        // The root element response maps to this class; other elements match fields by name unless
        // aliased below.
        xstream.alias("response", TaxiButtonResponse.class);
        xstream.alias("versioncheck", VersionCheck.class);
        xstream.alias("gettaxi", AvailableTaxis.class);
        xstream.alias("taxi", Taxi.class);
        xstream.alias("androidPushRegistrationData", AndroidPushRegistrationData.class);
        xstream.aliasField("gettaxi", TaxiButtonResponse.class, "availableTaxis");
        // The yellow element fills yellowCardCount.
        xstream.aliasField("yellow", TaxiButtonResponse.class, "yellowCardCount");

        // NONE clears all permissions first, so only null, primitives and the types listed below
        // may be created; any other type named in the stream makes XStream throw instead of
        // instantiating it.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypes(new Class[]{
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

        // XStream reports malformed input and forbidden types with unchecked exceptions, which
        // this method lets through to the caller.
        return (TaxiButtonResponse) xstream.fromXML(pxmlinstream);
    }

    /**
     * Covers yellowCardCount, error, versioncheck, registration and availableTaxis; polling and
     * taxicall are not written. A missing section shows up as its own ==null line.
     */
    public String toDebugLogString() {
        final StringBuilder sb = new StringBuilder(512);
        sb.append("response.yellowCardCount=" + yellowCardCount + "\n");

        if (error == null)
            sb.append("response.error==null\n");
        else {
            // The resolved name follows the number, so errorid 7 prints "error.id=7 -
            // 'LOGIN_FAILED'" and an unknown 42 prints "error.id=42 - 'null'".
            final ErrorCodes errorCode = ErrorCodes.fromInt(error.errorid);
            sb.append("error.id=" + error.errorid +  " - '" + errorCode + "'\n");
            sb.append("error.value='" + error.value + "'\n");
            sb.append("error.debug='" + error.debugmessage + "'\n");
        }

        if (versioncheck == null)
            sb.append("response.versioncheck==null\n");
        else {
            sb.append("versioncheck.currentversion='" + versioncheck.currentversion + "'\n");
            sb.append("versioncheck.mandatory='" + versioncheck.mandatory + "'\n");
            sb.append("versioncheck.url='" + versioncheck.url + "'\n");
        }

        if (registration == null)
            sb.append("response.registration==null\n");
        else {
            // passwords are masked, this string ends up in the log
            sb.append("registration.password='" + (registration.password == null ? null : "***") + "'\n");
            sb.append("registration.username='" + registration.username + "'\n");
            if (registration.androidPushRegistrationData == null)
                sb.append("androidPushRegistrationData==null\n");
            else {
                sb.append("androidPushRegistrationData.deviceid='" + registration.androidPushRegistrationData.deviceid + "'\n");
                sb.append("androidPushRegistrationData.xmppid='" + registration.androidPushRegistrationData.xmppid + "'\n");
                sb.append("androidPushRegistrationData.xmpport='" + registration.androidPushRegistrationData.xmpport + "'\n");
                sb.append("androidPushRegistrationData.xmpppass='" + (registration.androidPushRegistrationData.xmpppass == null ? null : "***") + "'\n");
                sb.append("androidPushRegistrationData.xmppserver='" + registration.androidPushRegistrationData.xmppserver + "'\n");
                sb.append("androidPushRegistrationData.xmppservice='" + registration.androidPushRegistrationData.xmppservice + "'\n");
            }
        }

        if (availableTaxis == null)
            sb.append("response.availableTaxis==null\n");
        else {
            sb.append("availableTaxis.remainingtime='" + availableTaxis.remainingtime + "'\n");
            if (availableTaxis.taxis == null)
                sb.append("rsp.availableTaxis.taxis==null\n");
            else {
                // A null list and an empty list get different lines, so the log tells a missing
                // list apart from an empty one.
                final int nTaxis = availableTaxis.taxis.size();
                if (nTaxis == 0)
                    sb.append("rsp.availableTaxis.taxis.size()=0\n");
                else {
                    for (int i = 0; i < nTaxis; i++) {
                        sb.append("Taxi[" + i + "]:\n");
                        final Taxi t = availableTaxis.taxis.get(i);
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
