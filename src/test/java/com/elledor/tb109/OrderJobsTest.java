/*
 * Drives the overview map, the order form with its time and options screens, geocoding and the
 * polling screen, against the TaxiServer from StandIns. Before each test a GPS fix is placed where
 * reverse geocoding gives GEORGSTRASSE_10, DataManager's pickup time is cleared, and a user
 * registers; started activities are then drained. The helpers at the end chain as the user does:
 * overview() waits for the street, orderForm() opens the form from its OK button, and order()
 * sends it and returns the polling screen's intent. DataManager.token and the shared preferences
 * carry an order's state between these screens, and the tests check them after each outcome.
 */
package com.elledor.tb109;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elledor.tb109.activities.AboutActivity;
import com.elledor.tb109.activities.FavoritenActivity;
import com.elledor.tb109.activities.HelpActivity;
import com.elledor.tb109.activities.MainActivity;
import com.elledor.tb109.activities.MoreOptionsActivity;
import com.elledor.tb109.activities.OverviewActivity;
import com.elledor.tb109.activities.ProfileActivity;
import com.elledor.tb109.activities.RegistrationActivity;
import com.elledor.tb109.activities.SplashActivity;
import com.elledor.tb109.activities.TaxiRufenActivity;
import com.elledor.tb109.activities.TaxiWaehlenActivity;
import com.elledor.tb109.dialogs.TimeDialog;
import com.elledor.tb109.service.TaxiButtonResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.taxiserver.TaxiServer;

/**
 * The overview map, ordering a taxi and choosing it by polling, as the app joins them, against the
 * taxi server and geocoder stand-ins. Each test starts the app as a user does and
 * registers through RegistrationActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

    /**
     * The overview shows street and number on one line and postcode and city on the next.
     */
    private static final String GEORGSTRASSE_10 = "Georgstra\u00dfe 10\n30159 Hannover";

    private TaxiServer server;
    private TaxiApplication app;

    @Before
    public void startAndRegister() {
        // The test server; one test switches its config status to make orders fail.
        server = StandIns.server();
        app = (TaxiApplication) RuntimeEnvironment.getApplication();
        StandIns.startService(shadowOf(app).getNextStartedService());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.37412);
        fix.setLongitude(9.73761);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // These DataManager fields are static, so a pickup time from an earlier test is cleared
        // first.
        DataManager.dateTime = null;
        DataManager.strTime = null;
        Robolectric.buildActivity(MainActivity.class).setup(); // reads appdata and the config
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) reg.findViewById(R.id.reg_name)).setText("Muster");
        ((EditText) reg.findViewById(R.id.reg_vorname)).setText("Erika");
        ((EditText) reg.findViewById(R.id.reg_telnr)).setText("0511 654321");
        reg.findViewById(R.id.reg_savebutton).performClick();
        // Registration is done once the server has handed out a user id.
        StandIns.waitFor(() -> app.getStore().userData != null && app.getStore().userData.userId != null);
        // Takes every queued started activity, so later steps read only the intents they cause
        // themselves.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    @Test
    public void overviewShowsTheStreetAtThePositionAndItsButtonsLeadOn() {
        OverviewActivity overview = overview();
        // The first overview shows the hint dialog titled "Abholort wählen".
        assertEquals("Abholort w\u00e4hlen", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        int dialogs = ShadowDialog.getShownDialogs().size();
        // A second overview opens no further dialog.
        overview();
        assertEquals("the first-start hint shows once", dialogs, ShadowDialog.getShownDialogs().size());

        assertEquals(TaxiRufenActivity.class.getName(), next(overview, R.id.abholort_ok_btn).getComponent().getClassName());
        assertEquals(FavoritenActivity.class.getName(), next(overview, R.id.abholort_fav_hinzufuegen_btn).getComponent().getClassName());
        assertEquals(HelpActivity.class.getName(), next(overview, R.id.abholort_help).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), next(overview, R.id.abholort_impressum).getComponent().getClassName());
        assertEquals(ProfileActivity.class.getName(), next(overview, R.id.abholort_profil).getComponent().getClassName());
        // This button places the call directly with ACTION_CALL and does not open the dialer.
        Intent call = next(overview, R.id.button1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:040 0000 1000", call.getDataString());
        assertEquals(TaxiRufenActivity.class.getName(), next(overview, R.id.BtnManuellEingabe).getComponent().getClassName());
        assertEquals("manual entry starts with an empty address", "", TaxiApplication.currentLocation.street);

        // "More options" shows the second button bar, which holds the position button.
        overview.findViewById(R.id.abholort_mehroptionen).performClick();
        assertEquals(View.VISIBLE, overview.findViewById(R.id.abholort_buttonbar2).getVisibility());
        overview.findViewById(R.id.abholort_aktuelle_pos_btn).performClick();
        assertEquals("Ihr Standort wurde ermittelt.", ShadowToast.getTextOfLatestToast());
        // After the position button, the street line shows the address at the fix again.
        StandIns.waitFor(() -> street(overview).equals(GEORGSTRASSE_10));
    }

    @Test
    public void movingTheMapReverseGeocodesItsCentre() {
        OverviewActivity overview = overview();
        // moveMap recentres the map and sends a touch-up, which starts a reverse lookup of the new
        // centre.
        moveMap(overview, 52.37661, 9.73048);
        StandIns.waitFor(() -> street(overview).equals("Lange Laube 20\n30159 Hannover"));
        assertEquals("Lange Laube", TaxiApplication.currentLocation.street);

        long now = SystemClock.uptimeMillis();
        // A tap is a down and an up at the same point 50 ms apart; idling 1 s lets any delayed
        // handling of it run.
        overview.mOSMap.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        overview.mOSMap.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("a tap on the moved map keeps the screen", false, overview.isFinishing());
    }

    @Test
    public void aPlaceTheGeocoderDoesNotKnowLeavesTheStreetEmpty() {
        OverviewActivity overview = overview();
        moveMap(overview, 52.5, 9.9);
        // The lookup's broadcast carries JSON in "jsonstring"; "Found":0 means no address.
        // String.valueOf keeps broadcasts without that extra from failing the match.
        StandIns.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> String.valueOf(i.getStringExtra("jsonstring")).contains("\"Found\":0")));
        StandIns.waitFor(() -> true);
        // The street line is emptied, yet currentLocation still moves to the new centre, checked
        // to within 0.001 degrees.
        assertEquals("", street(overview));
        assertEquals(52.5, TaxiApplication.currentLocation.latitude, 0.001);
    }

    @Test
    public void orderSendsTheEditedAddressWithPassengersTimeAndOptions() {
        ActivityController<TaxiRufenActivity> form = orderForm();
        TaxiRufenActivity order = form.get();
        // The form splits the overview's address into street, number and city.
        assertEquals("Georgstra\u00dfe", text(order, R.id.editstrasse));
        assertEquals("10", text(order, R.id.edithouse));
        assertEquals("Hannover", text(order, R.id.editstadt));
        ((EditText) order.findViewById(R.id.edithouse)).setText("36");

        Intent pick = next(order, R.id.taxi_rufen_zeit_button);
        // Pauses the form as it leaves the screen; it is resumed once the time is chosen.
        form.pause();
        TimeDialog time = Robolectric.buildActivity(TimeDialog.class, pick).setup().get();
        Calendar day = Calendar.getInstance();
        // Two days ahead, so the chosen time lies in the future.
        day.add(Calendar.DAY_OF_YEAR, 2);
        ((DatePicker) time.findViewById(R.id.datePicker1)).updateDate(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        TimePicker clock = time.findViewById(R.id.dialog_abholzeit_timepicker);
        // Expected hour after one increase, wrapping 23 to 0.
        int hour = (clock.getHour() + 1) % 24;
        ArrayList<View> increase = new ArrayList<>();
        // Finds the hour picker's increase button by its content description.
        clock.findViewsWithText(increase, "Increase hour", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        increase.get(0).performClick(); // as a finger does, through the hour picker's listener
        time.findViewById(R.id.dialog_abholzeit_ok_btn).performClick();
        // On resume the form shows the time chosen in the dialog.
        form.resume();
        String date = new SimpleDateFormat("dd.MM.yyyy").format(day.getTime());
        // Date, then hour and minute padded to two digits: hour 9 and minute 5 give " 09:05".
        assertEquals(date + String.format(" %02d:%02d", hour, clock.getMinute()), text(order, R.id.taxi_rufen_zeit));
        // The chosen pickup time as DataManager keeps it, compared below with what the order
        // sends.
        long pickup = DataManager.dateTime.getTime();

        ActivityController<MoreOptionsActivity> optionsScreen = Robolectric.buildActivity(MoreOptionsActivity.class,
                next(order, R.id.optionbutton)).setup();
        MoreOptionsActivity options = optionsScreen.get();
        ((Spinner) options.findViewById(R.id.dynSelSpinner)).setSelection(3); // Großraumtaxi
        // The toggle is saved as answer "1", and spinner position 3 as "van", as the loop below
        // checks.
        options.findViewById(R.id.dynSwitchToggle).performClick();
        options.findViewById(R.id.dynMultiButton).performClick();
        AlertDialog multi = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = multi.getListView();
        // Checks the first entry, Kindersitz, which is stored as "childseat".
        items.performItemClick(items.getChildAt(0), 0, 0); // Kindersitz
        multi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText note = options.findViewById(R.id.editText1);
        note.setText("Bitte klingeln");
        // Done commits the note as an answer.
        note.onEditorAction(EditorInfo.IME_ACTION_DONE);
        EditText back = options.findViewById(R.id.dynDateEdit);
        back.setText(date); // left with Back, without Done
        StandIns.waitFor(() -> true);
        options.findViewById(R.id.optionsBackButton).performClick();
        optionsScreen.pause();
        assertEquals("Kindersitz", text(options, R.id.dynMultiAuswahl));
        // The answers live as JSON in the shared preference "dynoptions". The date typed just
        // before Back must be there as well, so leaving the screen saves it without Done.
        String kept = app.getSharedPreferences().getString("dynoptions", "");
        for (String answer : new String[] { "van", "1", "childseat", "Bitte klingeln", date }) {
            assertTrue(answer + " kept in " + kept, kept.contains("\"answer\":\"" + answer + "\""));
        }

        Intent choose = order(order);
        assertEquals("Hannover", choose.getStringExtra(TaxiWaehlenActivity.PARAM_CITY));
        // The order sends the pickup time in whole seconds: 123,456 ms becomes 123,456 / 1000 *
        // 1000 = 123,000.
        assertEquals(pickup / 1000 * 1000, choose.getLongExtra(TaxiWaehlenActivity.PARAM_TIME, 0));
        // Sending the order keeps its token in DataManager and in the preferences, together with
        // the city.
        assertTrue(DataManager.token != null && !DataManager.token.isEmpty());
        assertEquals(DataManager.token, app.getSharedPreferences().getString("token", null));
        assertEquals("Hannover", app.getSharedPreferences().getString("city", null));
        assertEquals(52.37335, TaxiApplication.currentLocation.latitude, 0.00001); // forward geocoded
        // The edited number 36 is stored as the favourite and announced.
        assertEquals("36", app.getFavouriteLocations().get(0).streetNumber);
        assertEquals("Georgstra\u00dfe 36 wurde als Favorit gespeichert.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOrderFormLeftEarlierDoesNotOrderAgain() {
        orderForm().pause().stop().destroy(); // back from the form
        // order() takes the one polling screen the new form starts.
        order(orderForm().get());
        StandIns.waitFor(() -> true);
        // Nothing else is queued, so the destroyed form started no second polling screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anAddressTheGeocoderDoesNotKnowSendsNoOrder() {
        TaxiRufenActivity order = orderForm().get();
        ((EditText) order.findViewById(R.id.editstrasse)).setText("Unbekannter Weg");
        order.findViewById(R.id.taxi_rufen_anfordern_btn).performClick();
        // The form's geocode broadcast has come back.
        StandIns.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> TaxiRufenActivity.ACTION_BROADCASTGEO.equals(i.getAction())));
        StandIns.waitFor(() -> true);
        // With the street unknown, no busy dialog, no polling screen and no token.
        assertNull(busy());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(DataManager.token);
    }

    @Test
    public void pollingWaitsThenCallsTheTaxiThatFitsTheOptions() {
        // Saved before the form opens, so the order carries vehicle van.
        chooseOptions("vehicle", "van");
        TaxiWaehlenActivity choose = Robolectric.buildActivity(TaxiWaehlenActivity.class, order(orderForm().get()))
                .setup().get();
        // First answer: the request was sent.
        StandIns.waitFor(() -> text(choose, R.id.Taxi_waehlen_text).startsWith("Ihre Anfrage wurde gesendet"));
        nextPoll();
        // After 5 s the next poll lists taxis nearby; after another 5 s a taxi has accepted.
        StandIns.waitFor(() -> text(choose, R.id.Taxi_waehlen_text).startsWith("Taxis in Ihrer N\u00e4he"));
        nextPoll();
        StandIns.waitFor(() -> dialog("Taxi bestellt") != null);
        assertEquals("Das Taxi Taxi 31 (VW Touran) hat Ihre Bestellung angenommen und ist auf dem Weg zu Ihnen.",
                shadowOf(dialog("Taxi bestellt")).getMessage().toString());
        // The accepting taxi goes into the history with its name and phone.
        assertEquals("Taxi 31 (VW Touran)", app.getTaxiHistory().get(0).nickName);
        assertEquals("040 0000 1031", app.getTaxiHistory().get(0).phone);
        // An accepted order clears the token.
        assertNull(DataManager.token);
        // Confirming leads back to SplashActivity.
        dialog("Taxi bestellt").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRejectedOrderShowsTheServersWordAndCancelDropsTheToken() {
        // Feature answers are a comma-separated list.
        chooseOptions("features", "childseat,pets,card");
        TaxiRufenActivity order = orderForm().get();
        ((Spinner) order.findViewById(R.id.taxi_rufen_personen_spinner)).setSelection(2);
        // Spinner position 2 orders 3 passengers, as the server's refusal text says.
        TaxiWaehlenActivity choose = Robolectric.buildActivity(TaxiWaehlenActivity.class, order(order)).setup().get();
        StandIns.waitFor(() -> text(choose, R.id.Taxi_waehlen_text).startsWith("Ihre Anfrage wurde gesendet"));
        nextPoll();
        StandIns.waitFor(() -> dialog("Information") != null);
        assertEquals("Leider ist kein passendes Taxi f\u00fcr 3 Personen frei.",
                shadowOf(dialog("Information")).getMessage().toString());
        // The negative button cancels: the token is removed from DataManager and from the
        // preferences, the screen finishes and SplashActivity starts.
        dialog("Information").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(DataManager.token);
        assertNull(app.getSharedPreferences().getString("token", null));
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(choose.isFinishing());
    }

    @Test
    public void anOrderTheServerRefusesShowsTheErrorDialog() {
        // With config status "inactive" the app can't parse the server's answer, and the error
        // dialog names ERROR_PARSE_RESPONSE.
        server.setConfigStatus("inactive");
        orderForm().get().findViewById(R.id.taxi_rufen_anfordern_btn).performClick();
        StandIns.waitFor(() -> dialog("Fehler") != null);
        assertEquals("Bei der Verbindung mit dem Server ist ein Fehler aufgetreten.\nERROR_PARSE_RESPONSE",
                shadowOf(dialog("Fehler")).getMessage().toString());
        // A failed order starts no polling screen and keeps no token.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(DataManager.token);
    }

    @Test
    public void anAcceptedJobWithoutATaxiShowsTheNoTaxiDialog() {
        TaxiWaehlenActivity choose = Robolectric.buildActivity(TaxiWaehlenActivity.class, order(orderForm().get()))
                .setup().get();
        StandIns.waitFor(() -> text(choose, R.id.Taxi_waehlen_text).startsWith("Ihre Anfrage wurde gesendet"));
        // Feeds the screen a polling answer parsed from XML in which the job is accepted but names
        // no taxi.
        choose.handleGetTaxis(new TaxiButtonResponse().mapXMLResponse(new ByteArrayInputStream(
                "<response><status>ok</status><jobs><job><status>accepted</status></job></jobs></response>"
                        .getBytes(StandardCharsets.UTF_8)), TaxiApplication.ERequestTypePollingTaxi));
        assertEquals("Bei der Taxisuche ist ein Fehler aufgetreten. Bitte wenden Sie sich an eine Taxizentrale.",
                shadowOf(dialog("Information")).getMessage().toString());
        // This answer too clears the token.
        assertNull(DataManager.token);
    }

    @Test
    public void pollingAnOrderTheServerDoesNotKnowShowsTheNoTaxiDialog() {
        // A saved token, time and city make the restarted app go on polling that order.
        DataManager.saveRequestToken(app, "000000000000"); // kept from an earlier run
        DataManager.saveRequestTimeAndCity(app, "" + System.currentTimeMillis(), "Hannover");
        Robolectric.buildActivity(MainActivity.class).setup(); // the app started again
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TaxiWaehlenActivity choose = Robolectric.buildActivity(TaxiWaehlenActivity.class,
                next(splash, R.id.relativeLayout1)).setup().get();
        StandIns.waitFor(() -> dialog("Information") != null);
        assertEquals("Bei der Taxisuche ist ein Fehler aufgetreten. Bitte wenden Sie sich an eine Taxizentrale.",
                shadowOf(dialog("Information")).getMessage().toString());
        assertNull(DataManager.token);
        // The positive button opens a web search for a taxi centre in the saved city and finishes
        // the polling screen.
        dialog("Information").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.openstreetmap.org/search?query=Taxizentrale+Hannover",
                shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(choose.isFinishing());
    }

    // ------------------------------------------------------------------ the user's steps

    private OverviewActivity overview() {
        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        // The overview counts as ready once its street line shows the address at the fix.
        StandIns.waitFor(() -> street(overview).equals(GEORGSTRASSE_10));
        return overview;
    }

    private ActivityController<TaxiRufenActivity> orderForm() {
        return Robolectric.buildActivity(TaxiRufenActivity.class, next(overview(), R.id.abholort_ok_btn)).setup();
    }

    /** "Taxi rufen": geocoding, the order and its answer; the intent of the polling screen. */
    private Intent order(TaxiRufenActivity order) {
        order.findViewById(R.id.taxi_rufen_anfordern_btn).performClick();
        // A lambda can only use effectively final locals, so the intent is written into a
        // one-element array.
        Intent[] started = new Intent[1];
        StandIns.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(TaxiWaehlenActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** An answer given on the options screen. */
    private void chooseOptions(String name, String answer) {
        // Saves the answer under the option's name; the answer comes first, then the name.
        Robolectric.buildActivity(MoreOptionsActivity.class).setup().get().saveStringAsAnswer(answer, name);
    }

    private void moveMap(OverviewActivity overview, double lat, double lon) {
        overview.mOSMap.getController().setCenter(new GeoPoint(lat, lon));
        long now = SystemClock.uptimeMillis();
        // Only the touch-up is sent; the test relies on it starting the lookup of the new centre.
        overview.mOSMap.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The polling screen's next poll comes 5 s after an answer. */
    private static void nextPoll() {
        // Moves the main looper 5 s ahead so the polling screen's next poll runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static Intent next(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // Returns the intent the click started, taken off the queue.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String street(OverviewActivity overview) {
        return text(overview, R.id.abholort_strasse_text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog(String title) {
        // Matches a showing dialog by its title; String.valueOf turns a missing title into "null".
        return StandIns.showingDialog(d -> title.equals(String.valueOf(shadowOf(d).getTitle())));
    }

    /** The showing busy dialog of an order, or null. */
    private static AlertDialog busy() {
        String busy = RuntimeEnvironment.getApplication().getString(R.string.BusyMsg_TaxiEvaluate);
        // The busy dialog is recognised by its BusyMsg_TaxiEvaluate message.
        return StandIns.showingDialog(d -> String.valueOf(shadowOf(d).getMessage()).equals(busy));
    }
}
