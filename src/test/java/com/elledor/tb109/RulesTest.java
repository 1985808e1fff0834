/*
 * Tests the pieces that the start and registration rest on. These are the `Store` XML round trip,
 * and loading the config through `parseWhiteLabelJSON` from a real HTTP server on the loopback.
 * They also cover how a saved form merges with the server's form and the saved request token. The
 * last two cover error-id lookup and ISO time conversion. The config and token cases act on static
 * `DataManager` fields, so later assertions in the same test see what earlier calls left there.
 */
package com.elledor.tb109;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elledor.tb109.service.TaxiButtonResponse;
import com.elledor.tb109.service.TaxiButtonResponse.ErrorCodes;
import com.elledor.tb109.utils.DateConversion;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the start and registration jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void storeComesBackWhole() {
        Store store = new Store();
        // Covers an int flag, nested objects, a list of favourites with a double, and a list of
        // taxis with a date.
        store.FirstStartFlag = 1;
        store.userData = new Store.UserData();
        store.userData.userId = "k1";
        store.userData.androidPushRegistrationData = new TaxiButtonResponse.AndroidPushRegistrationData();
        store.userData.androidPushRegistrationData.xmpport = 5222;
        Store.FavouriteLocation fav = new Store.FavouriteLocation();
        fav.street = "Georgstra\u00dfe";
        fav.latitude = 52.37;
        store.favorits = new ArrayList<Store.FavouriteLocation>();
        store.favorits.add(fav);
        Store.Taxi taxi = new Store.Taxi();
        // 1335859200000 ms is 2012-05-01 08:00 UTC.
        taxi.lastTour = new Date(1335859200000L);
        store.taxis = new ArrayList<Store.Taxi>();
        store.taxis.add(taxi);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.toXML(out);

        // Parsed back from exactly the bytes `toXML` wrote.
        Store back = Store.parseXML(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(1, back.FirstStartFlag);
        assertEquals("k1", back.userData.userId);
        assertEquals(5222, back.userData.androidPushRegistrationData.xmpport);
        assertEquals("Georgstra\u00dfe", back.favorits.get(0).street);
        assertEquals(52.37, back.favorits.get(0).latitude, 0);
        // Dates compare to the millisecond, so no precision is lost on the way.
        assertEquals(taxi.lastTour, back.taxis.get(0).lastTour);
    }

    /** Serves the given config JSON on the loopback and parses it as MainActivity does. */
    private static boolean parseConfig(String json, String savedForm) throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers any path with the same JSON body and status 200.
        http.createContext("/", ex -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        http.start();
        try {
            // The parser fetches from `strConfigUrl`, so it is pointed at the port actually bound.
            DataManager.strConfigUrl = "http://localhost:" + http.getAddress().getPort() + "/config.json";
            // `savedForm` plays the form stored on the device before this load.
            return new DataManager().parseWhiteLabelJSON(savedForm);
        } finally {
            // Stopped in `finally`, so a failing parse does not leave the port bound; 0 means no
            // wait for open exchanges.
            http.stop(0);
        }
    }

    /**
     * One select row with one option and no answer.
     */
    private static final String FORM = "[[\"select\",{\"label\":\"Fahrzeug\",\"name\":\"vehicle\",\"options\":[{\"label\":\"egal\",\"value\":\"any\"}]}]]";

    @Test
    public void configWithRadarInfoAndFormSetsThemAndWithoutKeepsThePrevious() throws Exception {
        assertTrue(parseConfig("{\"status\":\"active\",\"geoservice\":\"osm\",\"radar\":{\"maxtaxis\":9},"
                + "\"info\":{\"infostring\":\"3 Taxis\",\"infostringspeed\":\"1.5\",\"radarinterval\":\"30\"},\"form\":" + FORM + "}", ""));
        assertEquals("active", DataManager.strStatus);
        // The given `osm` is not kept; the field reads `yahoo`.
        assertEquals("yahoo", DataManager.strGeoservice);
        assertEquals(9, DataManager.iMaxtaxis);
        // A radar block without `maxtaxis`' counterpart sets the minimum to 0.
        assertEquals(0, DataManager.iMintaxis);
        assertEquals("3 Taxis", DataManager.strInfostring);
        // The interval arrives as the string "30" and is stored as the float 30.
        assertEquals(30f, DataManager.fRadarinterval, 0);
        JSONArray form = DataManager.jarrMoreOptions;
        assertEquals("vehicle", form.getJSONArray(0).getJSONObject(1).getString("name"));

        // An inactive config with a message leaves the earlier radar and info values in place.
        assertTrue(parseConfig("{\"status\":\"inactive\",\"message\":\"Pause\"}", ""));
        assertEquals("Pause", DataManager.strMessage);
        assertEquals(9, DataManager.iMaxtaxis);
        assertEquals("3 Taxis", DataManager.strInfostring);
        assertTrue(parseConfig("{\"status\":\"active\",\"info\":{\"infostring\":\"2 Taxis\"}}", ""));
        // The non-numeric interval `oft` is ignored and 30 remains, while the info string still
        // updates to `2 Taxis`.
        assertTrue(parseConfig("{\"status\":\"active\",\"info\":{\"infostring\":\"2 Taxis\",\"radarinterval\":\"oft\"}}", ""));
        assertEquals("2 Taxis", DataManager.strInfostring);
        assertEquals(30f, DataManager.fRadarinterval, 0);
        // A config without `form` keeps the very same array instance, not a copy.
        assertSame(form, DataManager.jarrMoreOptions);

        // Truncated JSON makes the parse return false.
        assertFalse("cut off: a load failure", parseConfig("{\"status\":\"act", ""));
    }

    @Test
    public void savedFormIsKeptOnlyWhileItMatchesTheServerForm() throws Exception {
        // The same form, saved with `any` as its answer.
        String answered = FORM.replace("\"name\":\"vehicle\"", "\"name\":\"vehicle\",\"answer\":\"any\"");
        parseConfig("{\"status\":\"active\",\"form\":" + FORM + "}", answered);
        // The server form equals the saved one apart from the answer, so the saved answer is kept.
        assertEquals("any", DataManager.jarrMoreOptions.getJSONArray(0).getJSONObject(1).getString("answer"));

        // Only a label changes, from `egal` to `beliebig`, yet the forms no longer match and the
        // answer is dropped.
        parseConfig("{\"status\":\"active\",\"form\":" + FORM.replace("egal", "beliebig") + "}", answered);
        assertTrue(DataManager.jarrMoreOptions.getJSONArray(0).getJSONObject(1).isNull("answer"));
    }

    @Test
    public void requestTokenIsKeptUntilDeleted() {
        TaxiApplication app = (TaxiApplication) RuntimeEnvironment.getApplication();
        DataManager.saveRequestToken(app, "tok1");
        DataManager.saveRequestTimeAndCity(app, "1335859200000", "Hannover");
        // Clears the in-memory token, so the lookup below has to read the stored copy.
        DataManager.token = null;
        app.datamanager.lookForRequestToken(app);
        assertEquals("tok1", DataManager.token);
        assertEquals("1335859200000", DataManager.savedTime);
        assertEquals("Hannover", DataManager.savedCity);

        // Deleting clears the token together with the saved time and city.
        DataManager.deleteRequestToken(app);
        app.datamanager.lookForRequestToken(app);
        assertNull(DataManager.token);
        assertNull(DataManager.savedTime);
        assertNull(DataManager.savedCity);
    }

    @Test
    public void errorIdsOutsideTheListAreUnknown() {
        // `fromInt` maps ordinals 0 up to one below `LAST_AND_NOT_USED`; -1 and the sentinel's own
        // ordinal give null.
        assertNull(ErrorCodes.fromInt(-1));
        assertEquals(ErrorCodes.NO_ERROR, ErrorCodes.fromInt(0));
        assertEquals(ErrorCodes.TD_PHONENUMBER_ALREADY_REGISTERED, ErrorCodes.fromInt(ErrorCodes.LAST_AND_NOT_USED.ordinal() - 1));
        assertNull(ErrorCodes.fromInt(ErrorCodes.LAST_AND_NOT_USED.ordinal()));
    }

    @Test
    public void isoTimeHasANumericOffsetWithoutColon() throws Exception {
        // 10:00 at +0200 is 08:00 UTC, which is 1335859200000 ms.
        assertEquals(1335859200000L, DateConversion.convertFromIsoTimeString("2012-05-01T10:00:00+0200").getTime());
        // Cut to whole seconds, since the ISO text carries no milliseconds and the round trip
        // would otherwise differ.
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        assertEquals(now, DateConversion.convertFromIsoTimeString(DateConversion.convertToIsoTimeString(now)));
        try {
            // An offset written with a colon is refused with a `ParseException`.
            DateConversion.convertFromIsoTimeString("2012-05-01T10:00:00+02:00");
            fail();
        } catch (ParseException expected) {
        }
    }
}
