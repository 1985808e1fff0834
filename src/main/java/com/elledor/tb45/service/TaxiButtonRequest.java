/*
 * Turns request objects into XML bodies for the taxi service. Each nested subclass of RequestBase
 * holds public fields for one call and names its target through getURL. toXML hands the object to
 * the shared XStream conversion, which writes a <request> root with one child element per instance
 * field. Callers fill the fields, may clone a filled object, then call toXML and getURL.
 */
package com.elledor.tb45.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public final class TaxiButtonRequest {

    /**
     * Static, so XStream does not write it. It only reaches the XML as the default value of the
     * devicetype field of Register.
     */
    private static final int DEVICE_TYP_ANDROID = 2;

    /**
     * A new XStream is built on every call, so no mapping state is shared between requests.
     * Aliasing the runtime class to "request" makes the root <request> instead of the fully
     * qualified class name. Fields become child elements named exactly as the Java fields, e.g.
     * CallTaxi gives
     * <request><userid>…</userid><password>…</password><nickid>…</nickid></request>. Renaming a
     * field therefore changes what is sent.
     */
    private static String doConvertClassToXMLRequest(Object p_myPocoRequest) {

        String myXMLRequest = null;

        XStream xstream = new XStream(new DomDriver());
        xstream.alias("request", p_myPocoRequest.getClass());

        myXMLRequest = xstream.toXML(p_myPocoRequest);

        Log.i("doConvert", p_myPocoRequest.getClass().getSimpleName());
        return myXMLRequest;
    }

    public abstract static class RequestBase implements Cloneable {

        /**
         * Returns only a relative name such as "order" or "tb_calltaxi.xml", with no scheme or
         * host.
         */
        public abstract String getURL();

        public final String toXML() {
            return doConvertClassToXMLRequest(this);
        }

        /**
         * RequestBase implements Cloneable, so super.clone() does not throw and the empty catch is
         * not reached. The copy is shallow: it has the same concrete subclass and shares the
         * String values, which cannot change because Strings are immutable.
         */
        @Override
        public RequestBase clone() {
            RequestBase request = null;
            try {
                request = (RequestBase) super.clone();
            } catch (CloneNotSupportedException e) {
            }
            return request;
        }

    }


    public static class Register extends RequestBase {
        public String update;

        public String lastname;

        public String firstname;

        public String salutation;

        public String pushtoken;

        public String email;

        public String phone;

        public String system;

        public String version;

        public String bundleid;

        public String deviceid;

        /**
         * Defaults to 2, so every Register is sent with devicetype 2 unless a caller overwrites
         * it.
         */
        public int devicetype = DEVICE_TYP_ANDROID;

        @Override
        public String getURL() {
            return "newuser";
        }
    }

    public static class TaxiEvaluate extends RequestBase {

        public String pickuptime;

        public String longitude;

        public String latitude;

        public String street;

        public String passengers;

        public String city;

        public String zip;

        public String preferred;

        public String username;

        public String password;

        public String bundleid;

        public String version;

        public String pushtoken;
        
        @Override
        public String getURL() {
            return "order";
        }
    }

    public static class GetTaxis extends RequestBase {
        public String version;

        public String username;

        public String password;

        public String bundleid;

        public String pushtoken;

        @Override
        public String getURL() {
            return "jobs";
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
         /**
          * Static, so not written to the XML. These are values a caller can put into reason.
          */
         public static final int REASON_Absent = 1;
         public static final int REASON_Other = 10;
         public static final int REASON_NotLikeDesired = 4;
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
