/*
 * Drives the favourites list, the taxi history with its context menu, the complaint form, the
 * manual and map pickup screens, push handling and MessageActivity through Robolectric. Each test
 * asserts on views, started intents, toasts, notifications, the saved TaxiButtonData.xml and what
 * the TaxiServer from StandIns recorded for the user. setUp runs the queued service and
 * MainActivity and drops the intent MainActivity started. The private helpers at the end act out
 * the user's steps. They read the shadow application's queue of started activities in order, so
 * each test must take every queued intent before the next step looks for a new one.
 */
package com.elledor.tb109;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elledor.tb109.activities.AbholortActivity;
import com.elledor.tb109.activities.BeschwerenActivity;
import com.elledor.tb109.activities.FavoritenActivity;
import com.elledor.tb109.activities.HistoryActivity;
import com.elledor.tb109.activities.MainActivity;
import com.elledor.tb109.activities.ManuelleOrteingabeActivity;
import com.elledor.tb109.activities.MessageActivity;
import com.elledor.tb109.activities.OverviewActivity;
import com.elledor.tb109.activities.RegistrationActivity;
import com.elledor.tb109.activities.SplashActivity;
import com.elledor.tb109.activities.TaxiRufenActivity;
import com.elledor.tb109.activities.TaxiWaehlenActivity;
import com.elledor.tb109.service.TaxiButtonRequest;

import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.taxiserver.TaxiServer;

/**
 * Favourites, history and complaints, the pickup screens, push and MessageActivity, as the
 * app joins them, against the taxi server stand-in and prosody.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    /**
     * The server the app talks to in these tests; favouritesOf and complaintsOf show what a user's
     * requests left there.
     */
    private TaxiServer server;
    private TaxiApplication app;

    @Before
    public void setUp() {
        server = StandIns.server();
        app = (TaxiApplication) RuntimeEnvironment.getApplication();
        // Creating the application queues a service start; the intent is taken off that queue and
        // run through StandIns.startService.
        StandIns.startService(shadowOf(app).getNextStartedService());
        Robolectric.buildActivity(MainActivity.class).setup(); // reads appdata and the config
        // Removes the screen MainActivity started, so no test mistakes it for one its own steps
        // started.
        shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void favouritesListByUsePickOneToOrderAndDeleteOne() throws Exception {
        FavoritenActivity empty = Robolectric.buildActivity(FavoritenActivity.class).setup().get();
        // With nothing stored yet, the empty-state view shows.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.favoriten_noFavs).getVisibility());
        // every order keeps its address (TaxiRufenActivity); Bahnhofstrasse is ordered twice
        app.addFavoriteLocation(place("Georgstra\u00dfe", "10"));
        // The same address added a second time is counted rather than listed twice, as the "2mal
        // genutzt" row below shows.
        app.addFavoriteLocation(place("Bahnhofstra\u00dfe", "5"));
        app.addFavoriteLocation(place("Bahnhofstra\u00dfe", "5"));

        // Built anew after the additions; the empty screen above is not looked at again.
        FavoritenActivity favs = Robolectric.buildActivity(FavoritenActivity.class).setup().get();
        ListView list = favs.findViewById(R.id.favoriten_list);
        assertEquals(View.INVISIBLE, favs.findViewById(R.id.favoriten_noFavs).getVisibility());
        // Rows sort by use count, highest first: Bahnhofstraße (2) comes before Georgstraße (1).
        // The first line is city, street and number, and the second line is the count.
        assertEquals("Hannover Bahnhofstra\u00dfe 5|(2mal genutzt)", row(list, 0));
        assertEquals("Hannover Georgstra\u00dfe 10|(1mal genutzt)", row(list, 1));

        // Picking a row makes that place TaxiApplication.currentLocation, opens the order screen
        // and finishes the list.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(TaxiRufenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("5", TaxiApplication.currentLocation.streetNumber);
        assertTrue(favs.isFinishing());

        FavoritenActivity again = Robolectric.buildActivity(FavoritenActivity.class).setup().get();
        // After deleting row 1, one favourite is left, both in the saved file and in this screen's
        // adapter.
        contextMenu(again.findViewById(R.id.favoriten_list), 1, "L\u00f6schen");
        assertEquals(1, Store.parseXML(app.openFileInput("TaxiButtonData.xml")).favorits.size());
        assertEquals(1, ((ListView) again.findViewById(R.id.favoriten_list)).getAdapter().getCount());
        // The new address gets its own counter, so two additions show as 2 and not as any value
        // left from the deleted entry.
        app.addFavoriteLocation(place("Lange Laube", "20"));
        app.addFavoriteLocation(place("Lange Laube", "20"));
        ListView after = Robolectric.buildActivity(FavoritenActivity.class).setup().get().findViewById(R.id.favoriten_list);
        assertEquals("Hannover Lange Laube 20|(2mal genutzt)", row(after, 1)); // its own count, not the deleted one's
    }

    @Test
    public void historyDialsStoresFavouriteWithTheYellowCardComplainsAndDeletes() throws Exception {
        // Registers and returns the overview; user is the id the server handed out.
        OverviewActivity overview = register();
        String user = app.getStore().userData.userId;
        TaxiWaehlenActivity polling = polling(order(overview));
        // First answer of the polling screen, then 5 s until the next poll.
        nextPoll(polling, "Ihre Anfrage wurde gesendet");
        nextPoll(polling, "Taxis in Ihrer N\u00e4he");
        // Waits for the second answer, which lists the taxis, and for the history entry it
        // produces.
        StandIns.waitFor(() -> app.getTaxiHistory() != null); // the taxi that took the order
        order(polling); // two more orders: the open one of them costs a yellow card
        order(polling);
        // An older taxi whose last tour was 2 * 3600 * 1000 = 7,200,000 ms ago. It gives the
        // history a second row, which sorts after the newer taken taxi.
        Store.Taxi old = new Store.Taxi();
        old.nickId = "t3";
        old.nickName = "Taxi 3";
        old.lastTour = new Date(System.currentTimeMillis() - 2 * 3600 * 1000);
        app.doAddTaxi(old);

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.history_liste);
        Store.Taxi taken = app.getTaxiHistory().get(0);
        // The row's second line is lastTour as dd.MM.yyyy HH:mm in the default time zone.
        String when = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm").format(taken.lastTour);
        assertEquals("Taxi " + taken.nickName + "|" + when, row(list, 0));

        // "Anrufen" opens the dialer with ACTION_DIAL and places no call, using the taxi's stored
        // phone as a tel: URI.
        contextMenu(list, 0, "Anrufen");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + taken.phone, dial.getDataString());

        // Saving as favourite sends the taxi's nickName to the server for this user; the app then
        // returns to SplashActivity with a toast.
        contextMenu(list, 0, "Als Favorit speichern");
        StandIns.waitFor(() -> server.favouritesOf(user).contains(taken.nickName));
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Taxi " + taken.nickName + " wurde als Favorit gespeichert.", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StandIns.waitFor(() -> notifications.getActiveNotifications().length == 1); // its answer told the yellow card
        // The yellow-card notification opens MessageActivity with the title "Gelbe Karte".
        Intent warning = shadowOf(notifications.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
        assertEquals(MessageActivity.class.getName(), warning.getComponent().getClassName());
        assertEquals("Gelbe Karte", warning.getStringExtra(MessageActivity.PARAM_TITLE));

        contextMenu(list, 0, "Beschweren");
        // The complaint form is built from the intent the "Beschweren" entry started.
        BeschwerenActivity complaint = Robolectric.buildActivity(BeschwerenActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Bitte w\u00e4hlen Sie den Grund Ihrer Beschwerde.", ShadowToast.getTextOfLatestToast());
        ((RadioButton) complaint.findViewById(R.id.Beschweren_BlockTaxi_Other)).setChecked(true);
        ((EditText) complaint.findViewById(R.id.beschweren_edittext)).setText("kam zu sp\u00e4t");
        // With "other" checked and a text, saving sends the complaint. The server lists it under
        // the user, and the app returns to SplashActivity.
        complaint.findViewById(R.id.beschweren_speichern_btn).performClick();
        StandIns.waitFor(() -> server.complaintsOf(user).contains(taken.nickName));
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ihre Beschwerde \u00fcber Taxi " + taken.nickName + " wurde gesendet.", ShadowToast.getTextOfLatestToast());

        // Row 1 is the older taxi t3. The same list's adapter drops to one row, and the file keeps
        // one taxi.
        contextMenu(list, 1, "L\u00f6schen");
        assertEquals(1, Store.parseXML(app.openFileInput("TaxiButtonData.xml")).taxis.size());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void pickupScreensHandBackTheirPlaceOrKeepTheScreenWithTheToast() {
        ActivityController<ManuelleOrteingabeActivity> manual = Robolectric.buildActivity(ManuelleOrteingabeActivity.class).setup();
        ((EditText) manual.get().findViewById(R.id.manuell_strasse)).setText("Georgstra\u00dfe");
        // With only the street filled in, OK shows the toast and the screen stays open.
        manual.get().findViewById(R.id.manuell_ok_btn).performClick();
        assertEquals("Bitte geben Sie Stra\u00dfe und Ort ein.", ShadowToast.getTextOfLatestToast());
        assertFalse(manual.get().isFinishing());
        ((EditText) manual.get().findViewById(R.id.manuell_hausnummer)).setText("10");
        ((EditText) manual.get().findViewById(R.id.manuell_ort)).setText("Hannover");
        // With number and city also set, OK finishes the screen with RESULT_OK. RESULT_LOCATION
        // then holds the place as XML, read back with Store.FavouriteLocation.parseXML.
        manual.get().findViewById(R.id.manuell_ok_btn).performClick();
        assertTrue(manual.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(manual.get()).getResultCode());
        Store.FavouriteLocation typed = Store.FavouriteLocation.parseXML(
                shadowOf(manual.get()).getResultIntent().getStringExtra(ManuelleOrteingabeActivity.RESULT_LOCATION));
        assertEquals("Georgstra\u00dfe 10 Hannover", typed.street + " " + typed.streetNumber + " " + typed.city);

        // the map's centre (0, 0) has no address: OK and "add favourite" keep the screen with the toast
        AbholortActivity map = Robolectric.buildActivity(AbholortActivity.class).setup().get();
        // Opening the map screen shows the hint dialog titled "Abholort wählen".
        assertEquals("Abholort w\u00e4hlen", String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        map.findViewById(R.id.abholort_fav_hinzufuegen_btn).performClick();
        assertEquals("Der Standort konnte nicht ermittelt werden.", ShadowToast.getTextOfLatestToast());
        map.findViewById(R.id.abholort_ok_btn).performClick();
        assertEquals("Der Standort konnte nicht ermittelt werden.", ShadowToast.getTextOfLatestToast());
        assertFalse(map.isFinishing());
        // Without an address, no result is set at all.
        assertNull(shadowOf(map).getResultIntent());

        // at the device's position the map finds the address: a named favourite, then OK hands it back
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.37555);
        fix.setLongitude(9.73930);
        // The simulated fix becomes the device's position for the position button below.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        map.findViewById(R.id.abholort_aktuelle_pos_btn).performClick();
        TextView street = (TextView) map.findViewById(R.id.abholort_strasse_text);
        assertEquals("", street.getText().toString()); // the lookup runs off the UI thread
        StandIns.waitFor(() -> street.getText().length() > 0);
        assertEquals("Hannover, Bahnhofstra\u00dfe 5", street.getText().toString());
        // Now that there is an address, add-favourite opens a dialog for the favourite's name
        // instead of the toast.
        map.findViewById(R.id.abholort_fav_hinzufuegen_btn).performClick();
        Dialog named = ShadowDialog.getLatestDialog();
        ((EditText) named.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit)).setText("Bahnhof");
        named.findViewById(R.id.dialog_fav_hizufuegen_speichern_button).performClick();
        // The name is stored on favourite 0, the only one this test adds.
        assertEquals("Bahnhof", app.getFavouriteLocations().get(0).name);
        // OK hands back the address the lookup found, as XML under RESULT_LOCATION.
        map.findViewById(R.id.abholort_ok_btn).performClick();
        assertTrue(map.isFinishing());
        Store.FavouriteLocation picked = Store.FavouriteLocation.parseXML(
                shadowOf(map).getResultIntent().getStringExtra(AbholortActivity.RESULT_LOCATION));
        assertEquals("Bahnhofstra\u00dfe 5 Hannover", picked.street + " " + picked.streetNumber + " " + picked.city);
    }

    @Test
    public void pushLogsInWithTheHandedOutAccountAndShowsAMessageOverTheApp() {
        OverviewActivity overview = register();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Waits until the service has scheduled its keep-alive alarm.
        StandIns.waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // Milliseconds left until the alarm. Ten minutes is 600,000 ms; the lower bound of 540,000
        // ms leaves room for time that has already passed.
        long keepAlive = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue(keepAlive > 9 * 60 * 1000 && keepAlive <= 10 * 60 * 1000); // logged in: keep-alive every 10 min

        nextPoll(polling(order(overview)), "Ihre Anfrage wurde gesendet"); // the order is offered: the stand-in pushes that
        // While a screen is in front, the push shows as a dialog, found by its message text.
        StandIns.waitFor(() -> dialogWith("Ihre Bestellung f\u00fcr Georgstra\u00dfe 10 erhalten.") != null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A push shown as a dialog also posts no notification.
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void messageShowsTitleTextAndButtonWhichClosesIt() {
        // This four-argument form sets the button text.
        MessageActivity.startMessageActivity(app, "Gelbe Karte", "Sie haben eine Verwarnung erhalten.", "Verstanden");
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Gelbe Karte", message.getTitle().toString());
        assertEquals("Sie haben eine Verwarnung erhalten.", ((TextView) message.findViewById(R.id.MessageActivity_Message)).getText().toString());
        TextView button = message.findViewById(R.id.MessageActivity_ok);
        assertEquals("Verstanden", button.getText().toString());
        button.performClick();
        assertTrue(message.isFinishing());

        // Without a button text, the button reads "OK".
        MessageActivity.startMessageActivity(app, "Titel", "Text");
        MessageActivity plain = Robolectric.buildActivity(MessageActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("OK", ((TextView) plain.findViewById(R.id.MessageActivity_ok)).getText().toString());
    }

    // ------------------------------------------------------------------ the user's steps

    private static Store.FavouriteLocation place(String street, String number) {
        // Every place from this helper is in Hannover; the FavoritenActivity rows begin with that
        // city.
        Store.FavouriteLocation loc = new Store.FavouriteLocation();
        loc.street = street;
        loc.streetNumber = number;
        loc.city = "Hannover";
        return loc;
    }

    /** Registration as the user does it; the push client starts with the service; the overview. */
    private OverviewActivity register() {
        // Fills in the registration form as a user does and saves it.
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) reg.findViewById(R.id.reg_name)).setText("Muster");
        ((EditText) reg.findViewById(R.id.reg_vorname)).setText("Max");
        ((EditText) reg.findViewById(R.id.reg_telnr)).setText("0511 123456");
        reg.findViewById(R.id.reg_savebutton).performClick();
        // Peeks, which leaves the intent queued, until saving has started the next screen.
        StandIns.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Registration queues the service again, and it is run here.
        StandIns.startService(shadowOf(app).getNextStartedService());
        // The overview is built from the intent registration started, which takes it off the
        // queue.
        return Robolectric.buildActivity(OverviewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** An order as the order screen sends it (TaxiApplication.startTaxiEvaluate); the polling screen's intent. */
    private Intent order(Activity from) {
        // Latitude and longitude stay empty; the order carries only the city, street, passengers
        // and preference.
        TaxiButtonRequest.TaxiEvaluate data = new TaxiButtonRequest.TaxiEvaluate();
        data.city = "Hannover";
        data.street = "Georgstra\u00dfe 10";
        data.passengers = "1";
        data.preferred = "0";
        data.latitude = "";
        data.longitude = "";
        app.startTaxiEvaluate(from, data);
        // Waits for the started polling screen, then takes its intent off the queue.
        StandIns.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private static TaxiWaehlenActivity polling(Intent order) {
        return Robolectric.buildActivity(TaxiWaehlenActivity.class, order).setup().get();
    }

    /** Waits for the polling screen's answer that shows this text; its next poll comes 5 s later. */
    private static void nextPoll(TaxiWaehlenActivity polling, String shown) {
        // Waits until the status text starts with the expected answer.
        StandIns.waitFor(() -> ((TextView) polling.findViewById(R.id.Taxi_waehlen_text)).getText().toString().startsWith(shown));
        // Moving the main looper 5 s ahead lets the polling screen's next poll run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Both lines of a list row, joined by "|". */
    private static String row(ListView list, int position) {
        // Robolectric's ListView lays out no rows by itself; populateItems creates them so
        // getChildAt returns a view.
        shadowOf(list).populateItems();
        View row = list.getChildAt(position);
        return ((TextView) row.findViewById(android.R.id.text1)).getText() + "|"
                + ((TextView) row.findViewById(android.R.id.text2)).getText();
    }

    /** Long press on a row, then the entry of its context menu. */
    private static void contextMenu(ListView list, int position, String entry) {
        shadowOf(list).populateItems();
        list.getChildAt(position).performLongClick();
        // The long press shows the row's context menu as the latest AlertDialog; its entries are
        // matched by their text.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(entry)) {
                // Passing a null view is enough for the menu's item click handler; idling the
                // looper then runs the work the entry posted.
                menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test if no entry has this text.
        throw new AssertionError("no " + entry + " in the context menu");
    }

    private static AlertDialog dialogWith(String text) {
        // String.valueOf turns a dialog without a message into "null", so that dialog simply does
        // not match.
        return StandIns.showingDialog(d -> String.valueOf(shadowOf(d).getMessage()).contains(text));
    }
}
