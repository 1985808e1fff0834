/*
 * Holds a server reply, filled in one of two ways. mapXMLResponse reads the stream into a String,
 * parses it with DOM and, depending on the request type, copies the text of named elements into
 * registration, taxicall or polling on this instance. parseXML instead lets XStream build a whole
 * new instance from a "response" root, accepting only the classes on an allow list.
 * toDebugLogString turns the fields that parseXML fills into log text, and PushMessage wraps the
 * raw text of a push message.
 */
package com.elledor.tb24.service;

import android.util.Log;

import com.elledor.tb24.DataManager;
import com.elledor.tb24.TaxiApplication;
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

public final class TaxiButtonResponse {

    private static final String TAG = "Taxi-eng";

    /**
     * parseXML fills this from the "yellow" element. It stays null when that element is absent.
     */
    public Integer yellowCardCount;
    public Error error;
    public VersionCheck versioncheck;
    public Registration registration;
    public AvailableTaxis availableTaxis;
    public TaxiCall taxicall;
    public Polling polling;




    /**
     * The ordinal of each constant is the numeric id the server sends. Inserting or reordering
     * constants therefore shifts every mapping.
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


        public static ErrorCodes fromInt(int num) {
            // Accepts 0 through 17, because the ordinal of LAST_AND_NOT_USED (18) is excluded. For
            // example, 11 gives NO_TAXIS_IN_RANGE, while -1 or 18 give null.
            if (num >= 0  &&  num < LAST_AND_NOT_USED.ordinal())
                return ErrorCodes.values()[num];
            return null;
        }

    }



    public static class Error {
        public int errorid;
        public String value;
        public String debugmessage;
    }

    public static class VersionCheck {
        public boolean mandatory;
        public String currentversion;
        public String url;
    }

    public static class Registration {
        public String username;
        public String password;
        public AndroidPushRegistrationData androidPushRegistrationData;
    }

    public static class AndroidPushRegistrationData {
        public String deviceid, xmppid, xmppserver, xmppservice, xmpppass;
        /**
         * Stays 0 when the registration reply has no "xmpport" element.
         */
        public int xmpport;
    }

    public static class AvailableTaxis {
        public List<Taxi> taxis;
        public  int remainingtime;
    }

    public static class TaxiCall {
        public String requesttoken;
    }



    public static class Taxi {
        public String nickid;
        public String nickname;
        public String phone;
        public int distance;
        public Date accepted;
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
        public String name;
        public String phone;
        public String latitude;
        public String longitude;
        public String pickuptime;
    }





    /**
     * Fills polling from the first "response" element and all "job" elements found anywhere in the
     * document. The job loop adds to the Polling object created in the first block.
     */
    private void parsePolling(Document doc) {
        NodeList nl;

        nl = doc.getElementsByTagName("response");
        if(nl != null && nl.getLength() > 0) {
            Node n1 = nl.item(0);
            Element e1 = (Element) n1;
            polling = new Polling();
            // getElementsByTagName searches all descendants. The status is therefore the first
            // "status" element in document order, which is a job's status if none appears before
            // the jobs.
            polling.status = GetTextOfXMLElement(e1, "status");
        }

        NodeList jobs = doc.getElementsByTagName("job");
        if(jobs != null && jobs.getLength() > 0){
            // polling.jobs stays null, not empty, when the reply has no job elements.
            polling.jobs = new ArrayList<Job>();
            for(int i = 0; i < jobs.getLength(); i++) {
                Job job = new Job();
                Node n2 = jobs.item(i);
                Element e2 = (Element) n2;
                job.jobstatus = GetTextOfXMLElement(e2, "status");
                job.message = GetTextOfXMLElement(e2, "message");
                // Searches only inside this job, so providers are never mixed between jobs.
                // job.providers stays null when the job has none.
                NodeList providers = e2.getElementsByTagName("provider");
                if(providers != null && providers.getLength() > 0) {
                    job.providers = new ArrayList<Provider>();
                    for(int j = 0; j < providers.getLength(); j++) {
                        Provider p = new Provider();
                        Node n3 = providers.item(j);
                        Element e3 = (Element) n3;
                        p.icon = GetTextOfXMLElement(e3, "icon");
                        p.name = GetTextOfXMLElement(e3, "name");
                        p.phone = GetTextOfXMLElement(e3, "phone");
                        p.latitude = GetTextOfXMLElement(e3, "latitude");
                        p.longitude = GetTextOfXMLElement(e3, "longitude");
                        p.pickuptime = GetTextOfXMLElement(e3, "pickuptime");
                        job.providers.add(p);


                    }

                }

                polling.jobs.add(job);
            }

        }
    }

    /**
     * Rejoins lines with "\n" and adds one after the last line, so line endings are normalized.
     * For example, "a\r\nb" becomes "a\nb\n". Bytes are decoded with the platform default charset.
     */
    public static String inputStreamToString(InputStream stream) throws IOException {
        // Read the input stream line by line
        BufferedReader reader = null;
        reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
            builder.append("\n");
        }
        // Closing the reader also closes the stream passed in.
        reader.close();
        String result = builder.toString();
        Log.d(TAG, "Read response, length: " + result.length());
        return result;

    }


    /**
     * Returns the value of the first child node of the first descendant element with that tag, at
     * any depth. For example, "<status>ok</status>" gives "ok", while "<status/>" or a missing tag
     * gives null.
     */
    private String GetTextOfXMLElement(Element e, String elementname)
    {
        //Iterate over elements with specified tag name
        String result = null;
        NodeList mylist = e.getElementsByTagName(elementname);

        if(mylist.getLength()>0) {
            Element myitem= (Element) mylist.item(0);
            //Now we traverse the childs for Element myitem to get the data we want
            NodeList mytextlist = myitem.getChildNodes();

            //Expect single 'Text' here
            Node mytext = mytextlist.item(0);
            if(mytext != null) {
                result = new String(mytext.getNodeValue());
            }
            Log.i("do convert", "Text from XML-Element:" + elementname);
        }
        return result;
    }

    /**
     * taxicall stays null when there is no "response" element. The token is read from the element
     * named by DataManager.PARAM_REQUESTTOKEN.
     */
    private void parseTaxiCall(Document doc) {
        NodeList nl = doc.getElementsByTagName("response");
        Element e;
        if(nl != null && nl.getLength() > 0){
            Node n1 = nl.item(0);
            e = (Element) n1;
            taxicall = new TaxiCall();
            taxicall.requesttoken = GetTextOfXMLElement(e, DataManager.PARAM_REQUESTTOKEN);
            Log.d(TAG, "Taxicall,Requesttoken: " + taxicall.requesttoken);

        }


    }

    /**
     * Copies login and XMPP push settings from the reply into a new Registration. Every missing
     * element leaves its String field null.
     */
    private void parseRegistration(Document doc) {
        Element e;

        NodeList nl = doc.getElementsByTagName("response");
        if(nl != null && nl.getLength() > 0){
            Node n1 = nl.item(0);
            e = (Element) n1;
            String portresult;
            registration = new Registration();
            registration.username = GetTextOfXMLElement(e, "username");
            registration.password = GetTextOfXMLElement(e, "password");
            registration.androidPushRegistrationData = new AndroidPushRegistrationData();
            registration.androidPushRegistrationData.xmppserver = GetTextOfXMLElement(e, "xmppserver");
            portresult = GetTextOfXMLElement(e, "xmpport");
            if(portresult != null) {
                // A non-numeric port throws NumberFormatException. Only SAX and IO errors are
                // caught in mapXMLResponse, so it propagates to the caller.
                registration.androidPushRegistrationData.xmpport = Integer.parseInt(portresult);
            }else {
                registration.androidPushRegistrationData.xmpport = 0;
            }
            registration.androidPushRegistrationData.xmppservice = GetTextOfXMLElement(e, "xmppservice");
            registration.androidPushRegistrationData.xmppid = GetTextOfXMLElement(e, "xmppid");
            registration.androidPushRegistrationData.xmpppass = GetTextOfXMLElement(e, "xmpppass");
            registration.androidPushRegistrationData.deviceid = GetTextOfXMLElement(e, "deviceid");


        }


    }




    /**
     * requesttype ERequestTypeTaxiCall fills taxicall, ERequestTypePollingTaxi fills polling and
     * ERequestTypeRegistration fills registration. Any other value parses the document but fills
     * nothing. Parse errors are only logged, and this instance is still returned. Null is returned
     * only when the stream could not be read.
     */
    public TaxiButtonResponse mapXMLResponse(InputStream is, int requesttype) {

        Document doc;
        String xmlstring = null;
        try {
            // On an IOException, xmlstring stays null and the method returns null.
            xmlstring = inputStreamToString(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (xmlstring != null) {
            Log.d(TAG, "TaxiButtonResponse:mapXMLResponse");
            Log.d(TAG, "Response length: " + xmlstring.length());

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // reject DOCTYPE declarations so no external entities get resolved
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            DocumentBuilder db = null;
            doc = null;

            try {
                db = dbf.newDocumentBuilder();
                StringReader reader = null;
                InputSource is2 = null;

                try {
                    reader = new StringReader(xmlstring);
                    is2 = new InputSource(reader);
                    // If parsing throws, the exception is caught below and the parse methods never
                    // run, so this instance is returned unchanged.
                    doc = db.parse(is2);
                    reader.close();
                    // normalize text representation
                    doc.getDocumentElement().normalize();
                    Log.i("parseXML", "Rootelement:" + doc.getDocumentElement().getNodeName());
                    // Only the field for the given request type is assigned. Fields filled by
                    // earlier calls on the same instance are kept.
                    if(requesttype == TaxiApplication.ERequestTypeRegistration)
                        parseRegistration(doc);
                    else if(requesttype == TaxiApplication.ERequestTypeTaxiCall)
                        parseTaxiCall(doc);
                    else if(requesttype == TaxiApplication.ERequestTypePollingTaxi)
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
        }

        return null;
    }



    /**
     * Builds a new instance with XStream rather than filling this one. NoTypePermission.NONE
     * clears all permissions, and then only null, primitives and the listed classes may be
     * created. Any other type named in the XML makes fromXML throw.
     */
    public static TaxiButtonResponse parseXML(InputStream is) {
        XStream xstream = new XStream(new DomDriver());
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypes(new Class[] {
                TaxiButtonResponse.class, Error.class, VersionCheck.class, Registration.class,
                AndroidPushRegistrationData.class, AvailableTaxis.class, TaxiCall.class, Taxi.class,
                Polling.class, Job.class, Provider.class,
                String.class, Date.class, ArrayList.class, LinkedList.class
        });
        // Fields without an alias map to elements named as the fields, such as "error",
        // "registration" and "polling".
        xstream.alias("response", TaxiButtonResponse.class);
        xstream.alias("versioncheck", VersionCheck.class);
        xstream.alias("gettaxi", AvailableTaxis.class);
        xstream.alias("taxi", Taxi.class);
        xstream.alias("androidPushRegistrationData", AndroidPushRegistrationData.class);

        // "gettaxi" is both a class alias and a field alias, so a "<gettaxi>" child of
        // "<response>" fills availableTaxis as an AvailableTaxis.
        xstream.aliasField("gettaxi", TaxiButtonResponse.class, "availableTaxis");
        xstream.aliasField("yellow", TaxiButtonResponse.class, "yellowCardCount");

        // XStream exceptions are not caught here and reach the caller.
        TaxiButtonResponse rsp = (TaxiButtonResponse) xstream.fromXML(is);

        return rsp;
    }




    /**
     * Only message is set by parseXML. The private fields and lockey and locargs keep their null
     * defaults.
     */
    public static class PushMessage {
        private String badge;
        private String sound;
        private String project;
        private String payload;
        private String actionlockey;
        private String generateddate;
        public String locargs;
        public String lockey;
        public String message;


        /**
         * Does not parse the text. It returns a PushMessage whose message is the unparsed input,
         * for example the whole "<AndroidMessage>…" text, and logs it in full.
         */
        public static PushMessage parseXML(String xml) {
            XStream xstream = new XStream(new DomDriver());
            xstream.alias("AndroidMessage", PushMessage.class);

            PushMessage p = new PushMessage();
            Log.d(TAG, "PushMessage: " + xml);
            p.message = xml;
            return p;

        }

    }

    /**
     * Prints yellowCardCount, error, versioncheck, registration and availableTaxis, writing
     * "==null" lines for absent parts. taxicall and polling are not printed.
     */
    public String toDebugLogString() {
        StringBuilder sb = new StringBuilder(512);
        //------------------------------
        sb.append( "response.yellowCardCount="+yellowCardCount+"\n");
        if(error==null) {
            sb.append( "response.error==null\n");
        } else {
            // For example, errorid 7 prints "error.id=7 - 'LOGIN_FAILED'". An id outside 0 to 17
            // prints 'null'.
            ErrorCodes errorCode = ErrorCodes.fromInt(error.errorid);
            sb.append( "error.id="+error.errorid+" - '"+errorCode+"'\n");
            sb.append( "error.value='"+error.value+"'\n");
            sb.append( "error.debug='"+error.debugmessage+"'\n");
        }

        //------------------------------
        if(versioncheck==null) {
            sb.append( "response.versioncheck==null\n");
        } else {
            sb.append( "versioncheck.currentversion='"+versioncheck.currentversion+"'\n");
            sb.append( "versioncheck.mandatory='"+versioncheck.mandatory+"'\n");
            sb.append( "versioncheck.url='"+versioncheck.url+"'\n");
        }

        //------------------------------
        if(registration==null) {
            sb.append( "response.registration==null\n");
        } else {
            // The stored password and xmpppass are written out as they are, so this text contains
            // credentials.
            sb.append( "registration.password='"+registration.password+"'\n");
            sb.append( "registration.username='"+registration.username+"'\n");
            if(registration.androidPushRegistrationData==null) {
                sb.append( "androidPushRegistrationData==null\n");
            } else {
                sb.append( "androidPushRegistrationData.deviceid='"+registration.androidPushRegistrationData.deviceid+"'\n");
                sb.append( "androidPushRegistrationData.xmppid='"+registration.androidPushRegistrationData.xmppid+"'\n");
                sb.append( "androidPushRegistrationData.xmpport='"+registration.androidPushRegistrationData.xmpport+"'\n");
                sb.append( "androidPushRegistrationData.xmpppass='"+registration.androidPushRegistrationData.xmpppass+"'\n");
                sb.append( "androidPushRegistrationData.xmppserver='"+registration.androidPushRegistrationData.xmppserver+"'\n");
                sb.append( "androidPushRegistrationData.xmppservice='"+registration.androidPushRegistrationData.xmppservice+"'\n");
            }
        }

        //------------------------------
        if(availableTaxis==null) {
            sb.append( "response.availableTaxis==null\n");
        } else {
            sb.append( "availableTaxis.remainingtime='"+availableTaxis.remainingtime+"'\n");
            if(availableTaxis.taxis==null) {
                sb.append( "rsp.availableTaxis.taxis==null\n");
            } else {
                final int count = availableTaxis.taxis.size();
                // An empty list prints a size line, and null entries print "Taxi==null", so each
                // case can be told apart in the log.
                if(count==0) {
                    sb.append( "rsp.availableTaxis.taxis.size()=0\n");
                } else {
                    for(int i=0; i < count; ++i) {
                        sb.append( "Taxi["+i+"]:\n");
                        Taxi t = availableTaxis.taxis.get(i);
                        if(t==null) {
                            sb.append( "Taxi==null\n");
                        } else {
                            sb.append( "taxi.nickId='"+t.nickid+"'\n");
                            sb.append( "taxi.nickName='"+t.nickname+"'\n");
                            sb.append( "taxi.phone='"+t.phone+"'\n");
                            sb.append( "taxi.distance='"+t.distance+"'\n");
                            sb.append( "taxi.accepted='"+t.accepted+"'\n");
                        }
                    }


                }
            }
        }

        return sb.toString();
    }


}
