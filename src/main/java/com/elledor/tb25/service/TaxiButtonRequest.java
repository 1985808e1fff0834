/*
 * Builds the XML bodies of the client's requests. Each nested RequestBase subclass is a set of
 * public fields plus a fixed string returned by getURL. Calling toXML on an instance passes it to
 * doConvertClassToXMLRequest, which serializes it with XStream under a root element named request.
 * Field names become the XML tag names, so renaming a field changes what is sent. clone gives a
 * shallow field-by-field copy of any request.
 */
package com.elledor.tb25.service;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * Creates the XML request strings.
 * Each of the request classes defines the xml-tags for request-generation.
 */
public final class TaxiButtonRequest
{

    @SuppressWarnings({"UnusedDeclaration"})
    public abstract static class RequestBase implements Cloneable
    {
        // Being final, every subclass serializes the same way. The runtime class, not RequestBase,
        // is aliased, so a Register instance yields a request root element holding Register's own
        // fields as child elements.
        public final String toXML()
        {
            return TaxiButtonRequest.doConvertClassToXMLRequest(this);
        }

        public abstract String getURL();

        // Object.clone copies field values, so String fields are shared between the original and
        // the copy. RequestBase implements Cloneable, so super.clone does not throw here and
        // retval comes back non-null.
        @Override
        public RequestBase clone()
        {
            RequestBase retval = null;
            try
            {
                retval = (RequestBase) super.clone();
            }
            catch (CloneNotSupportedException ce)
            {
            }

            return retval;
        }
    }

    /**
     * Besides devicetype, every field stays null until the caller assigns it.
     */
    public static class Register extends RequestBase
    {
        public String firstname;
        public String lastname;
        public String salutation;
        public String phone;
        public String email;
        public int devicetype;
        public String deviceid; //device-id, with iPhone the UDID
        public String pushtoken; //pushtoken for iPhone
        public String bundleid;  //bundle-id
        public String update;    //true/false.. if "true" overwrites the old account-data
        public String version;   //version-number
        public String system;    //the current operating system

        public Register()
        {
            // Every Register starts with the Android device type, value 2; the field is public, so
            // a caller can still overwrite it before toXML.
            devicetype = TaxiButtonRequest.DEVICE_TYP_ANDROID; //Android
        }

        @Override
        public String getURL()
        {
            return "newuser";
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public static class TaxiEvaluate extends RequestBase
    {
        public String username;      //registered User-Name
        public String password;      //registered User-Password
        public String longitude;     //longitude of taxi position GPS
        public String latitude;      //latitude of taxi position GPS
        public String city;          //name of city, optional
        public String street;        //name of street, optional
        public String preferred;     //alpha-2 code of preferred Language, optional
        public String pushtoken;     //pushtoken for iPhone
        public String passengers;    //number of passengers
        public String zip;           //ZIP code, optional
        public String pickuptime;    //pickup time in ISO format
        public String bundleid;
        public String version;
        public TaxiEvaluate()
        {
        super();
        }

        @Override
        public String getURL()
        {
        return "order";
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public static class GetTaxis extends RequestBase
    {
        public String username;
        public String password;
        public String pushtoken; //pushtoken for iPhone
        public String bundleid;
        public String version;   //Version-Code
        public GetTaxis()
        {
        super();
        }

        @Override
        public String getURL()
        {
        return "jobs";
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public static class CallTaxi extends RequestBase
    {
        public String password;
        public String userid;
        public String nickid;
        public CallTaxi()
        {
        super();
        }

        @Override
        public String getURL()
        {
        return "tb_calltaxi.xml";
        }
    }

    /**
     * reason should hold one of the REASON_ constants below (1, 4 or 10). As an int it is always
     * written to the XML, as 0 if never set.
     */
    public static class Misuse extends RequestBase
    {
            public String password;
            public String userid;
            public String nickid;
            public int reason;
            public String text;

            //values for reason
            public static final int REASON_Absent = 1;
            public static final int REASON_NotLikeDesired = 4;
            public static final int REASON_Other = 10;

            public Misuse()
            {
            super();
            }

            @Override
            public String getURL()
            {
            return "tb_misuse.xml";
            }

    }


    public static class SetFavorite extends RequestBase
    {
        public String password;
        public String userid;
        public String nickid;


        public SetFavorite()
        {
            super();
        }

        @Override
        public String getURL()
        {
            return "tb_setfavorite.xml";
        }

    }

    /**
     * Builds a fresh XStream on each call and aliases the object's own class to request. Only the
     * simple class name is logged, not the field values, so passwords in a request do not reach
     * the log here.
     */
    private static String doConvertClassToXMLRequest(Object objc)
    {
        final XStream xstream = new XStream(new DomDriver());
        xstream.alias("request", objc.getClass());
        final String xml = xstream.toXML(objc);
        Log.i("doConvert", objc.getClass().getSimpleName());

        return xml;
    }

    /**
     * Private, so the Register constructor is the only place that writes this value into a
     * request.
     */
    private static final int DEVICE_TYP_ANDROID = 2;
}
