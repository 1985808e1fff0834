/*
 * Defines the request objects the client sends to the server. Each nested subclass of RequestBase
 * holds public fields that XStream writes as child elements of a root element named request, and
 * getURL names the endpoint meant for that request. A caller fills the fields and then calls
 * toXML, which passes the object to the shared converter. Because the alias targets the runtime
 * class, every subclass gets the same root element. clone copies a filled request field by field,
 * so a template can be reused.
 */
package com.elledor.tb56.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public final class TaxiButtonRequest {

    /**
     * Default for Register.devicetype, so each new Register serializes this value unless a caller
     * overwrites the field.
     */
    private final static int DEVICE_TYP_ANDROID = 2;

    /**
     * Every call builds a new XStream. The alias makes the root element "request" instead of the
     * nested class name, and the request class name is written to the info log.
     */
    private static String doConvertClassToXMLRequest(final Object pXMLRequestObject) {
        XStream xstream = new XStream(new DomDriver());
        xstream.alias("request", pXMLRequestObject.getClass());
        String temp = xstream.toXML(pXMLRequestObject);
        Log.i("doConvert", pXMLRequestObject.getClass().getSimpleName());
        return temp;
    }

    //
    // base-class for xml-request:
    //
    public abstract static class RequestBase implements Cloneable {
        /**
         * Each subclass returns a fixed endpoint name; nothing here combines it with a host or
         * base path.
         */
        abstract public String getURL();

        //
        // returns the current object as xml-string:
        //
        final public String toXML() {
            // Passes this rather than a class, so the alias applies to the concrete subclass; a
            // GetTaxis, for example, comes out as a request element with bundleid, username,
            // password, pushtoken and version children.
            return TaxiButtonRequest.doConvertClassToXMLRequest(this);
        }

        @Override
        public RequestBase clone() {
            RequestBase cloned = null;
            try {
                // Object.clone copies field values, so the clone shares the same String instances;
                // since the class is Cloneable the catch is not reached, and null is not returned
                // in practice.
                cloned = (RequestBase) super.clone();
            } catch (CloneNotSupportedException ignored) {
            }
            return cloned;
        }
    }

    //
    // registration-call:
    //
    public static class Register extends RequestBase {
        public String email;
        public String firstname;
        public String bundleid;
        public String lastname;
        public String phone;
        public String salutation;
        public String system;
        public String deviceid;
        public String version;
        public int devicetype = DEVICE_TYP_ANDROID;
        public String pushtoken;
        public String update;

        @Override
        public String getURL() {
            return "newuser";
        }
    }

    public static class GetTaxis extends RequestBase {
        public String bundleid;
        public String username;
        public String password;
        public String pushtoken;
        public String version;

        @Override
        public String getURL() {
            return "jobs";
        }
    }

    public static class TaxiEvaluate extends RequestBase {
        public String bundleid;
        public String username;
        public String password;
        public String pushtoken;
        public String version;
        public String street;
        public String zip;
        public String city;
        public String latitude;
        public String longitude;
        public String passengers;
        public String pickuptime;
        public String preferred;

        @Override
        public String getURL() {
            return "order";
        }
    }

    public static class CallTaxi extends RequestBase {
        public String userid;
        public String password;
        public String nickid;

        @Override
        public String getURL() {
            return "tb_calltaxi.xml";
        }
    }

    public static class Misuse extends RequestBase {
        public String userid;
        public String password;
        public String nickid;
        public int reason;
        public String text;

        /**
         * Values meant for the reason field; the field itself accepts any int.
         */
        public static final int REASON_NotLikeDesired = 4;
        public static final int REASON_Absent = 1;
        public static final int REASON_Other = 10;

        @Override
        public String getURL() {
            return "tb_misuse.xml";
        }
    }

    public static class SetFavorite extends RequestBase {
        public String userid;
        public String password;
        public String nickid;

        @Override
        public String getURL() {
            return "tb_setfavorite.xml";
        }
    }
}
