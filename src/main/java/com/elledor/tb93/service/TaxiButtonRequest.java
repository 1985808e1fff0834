/*
 * Builds the XML bodies for requests to the backend. Each nested request class holds the public
 * fields of one call and names its endpoint through getURL. Each serializes itself through toXML,
 * which hands the object to one shared XStream converter. The root element is always written as
 * "request", whichever subclass is converted. clone gives a shallow copy of a request, so one
 * prepared request can be reused with a few fields changed.
 */
package com.elledor.tb93.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * provides classes for request to the TaxiButton-backend
 */
public final class TaxiButtonRequest {

    /** constant android devicetyp according to tb-backend */
    private static final int DEVICE_TYP_ANDROID = 2;

    /** XML-Converter */
    private static String doConvertClassToXMLRequest(Object obj) {

        // A new XStream instance is built on every call, so no converter state is carried between
        // requests. The alias makes any request class serialize as a <request> root element, with
        // child elements named after its public fields. XStream leaves out fields that are null.
        XStream xstream = new XStream(new DomDriver());
        xstream.alias("request", obj.getClass());
        String mystring = xstream.toXML(obj);
        // Only the simple class name is logged, not the generated XML.
        Log.i("doConvert", obj.getClass().getSimpleName());
        return mystring;
    }

    /**
     * getURL returns only the endpoint name, never a full address. toXML is final, so every
     * subclass is serialized through the same converter and root alias.
     */
    static public abstract class RequestBase implements Cloneable {
        public abstract String getURL();

        public final String toXML() {
            return doConvertClassToXMLRequest(this);
        }

        @Override
        public RequestBase clone() {
            // Object.clone copies each field value, so String fields of the copy point to the same
            // objects. The class implements Cloneable, so the exception is not expected, and null
            // is returned only if it is thrown anyway.
            try {
                return (RequestBase) super.clone();
            } catch (CloneNotSupportedException cns) {
            }
            return null;
        }
    }

    static public class Register extends RequestBase {
        public String pushtoken;
        public String email;
        public String salutation;
        public String firstname;
        public String lastname;
        public String phone;
        /**
         * Preset to 2, so every Register sends devicetype 2 unless a caller overwrites it.
         */
        public int devicetype = DEVICE_TYP_ANDROID;
        public String version;
        public String system;
        public String deviceid;
        public String bundleid;
        public String update;

        @Override
        public String getURL() {
            return "newuser";
        }
    }

    static public class TaxiEvaluate extends RequestBase {
        public String username;
        public String password;
        public String pushtoken;
        public String zip;
        public String city;
        public String street;
        public String passengers;
        public String latitude;
        public String longitude;
        public String preferred;
        public String pickuptime;
        public String version;
        public String bundleid;

        @Override
        public String getURL() {
            return "order";
        }
    }

    static public class GetTaxis extends RequestBase {
        public String version;
        public String username;
        public String password;
        public String pushtoken;
        public String bundleid;

        @Override
        public String getURL() {
            return "jobs";
        }
    }

    static public class CallTaxi extends RequestBase {
        public String userid;
        public String password;
        public String nickid;

        @Override
        public String getURL() {
            // Register, TaxiEvaluate and GetTaxis return bare names, but this class and the two
            // after it return names ending in ".xml".
            return "tb_calltaxi.xml";
        }
    }

    static public class Misuse extends RequestBase {

        /**
         * The reason codes are not contiguous: 1, 4 and 10. The chosen value goes into the int
         * field reason and is sent as it is.
         */
        public static final int REASON_Absent = 1;
        public static final int REASON_NotLikeDesired = 4;
        public static final int REASON_Other = 10;

        public String userid;
        public String password;
        public String nickid;
        public int reason;
        public String text;

        @Override
        public String getURL() {
            return "tb_misuse.xml";
        }
    }

    static public class SetFavorite extends RequestBase {
        public String userid;
        public String password;
        public String nickid;

        @Override
        public String getURL() {
            return "tb_setfavorite.xml";
        }
    }


}
