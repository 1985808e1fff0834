/*
 * Checks TaxiApplication's rules by calling its methods directly, with no server: counting and
 * sorting favourites, giving counters to an older store's favourites, one history entry per taxi,
 * when a yellow-card count posts a notification, push shown as dialog or notification, and retries
 * when the push server can't be reached. Results are read from the Store, the saved
 * TaxiButtonData.xml, the NotificationManager and the shadow AlarmManager. Each test sets up its
 * own data through the application, and none uses the other files' helpers.
 */
package com.elledor.tb109;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.elledor.tb109.activities.FavoritenActivity;
import com.elledor.tb109.activities.MessageActivity;
import com.elledor.tb109.service.TaxiButtonResponse;
import com.elledor.tb109.service.TaxiService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The rules under favourites, history, yellow cards and push. */
@RunWith(RobolectricTestRunner.class)
public class MoreRulesTest {

    private TaxiApplication app;
    /**
     * Each test reads the notifications it expects from here; two of them clear it with cancelAll
     * before the next step.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = (TaxiApplication) RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The city may be null, as for B in the store compatibility test.
     */
    private static Store.FavouriteLocation place(String street, String number, String city) {
        Store.FavouriteLocation loc = new Store.FavouriteLocation();
        loc.street = street;
        loc.streetNumber = number;
        loc.city = city;
        return loc;
    }

    /**
     * Pairs favorits and favcounters by index, so it relies on both lists being the same length
     * and in the same order. Each entry reads street=identifier:counter.
     */
    private List<String> favourites() {
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < app.getStore().favorits.size(); i++) {
            Store.Haeufigkeit counter = app.getStore().favcounters.get(i);
            shown.add(app.getStore().favorits.get(i).street + "=" + counter.identifier + ":" + counter.counter);
        }
        return shown;
    }

    @Test
    public void aKnownAddressCountsUpAndTheListSortsByUseWhileAnIncompleteOneIsNotKept() {
        app.addFavoriteLocation(place("A", "1", "H"));
        app.addFavoriteLocation(place("B", "2", "H"));
        app.addFavoriteLocation(place("B", "2", "H"));
        app.addFavoriteLocation(place("C", "3", "H"));
        app.addFavoriteLocation(place("C", "3", "H"));
        app.addFavoriteLocation(place("C", "3", "H"));
        app.addFavoriteLocation(place("D", "", "H"));
        // The identifier joins street, number and city: C, 3 and H give C3H. C was added three
        // times, so it is counted to 3 and sorts first. D has no house number and is not kept.
        assertEquals(Arrays.asList("C=C3H:3", "B=B2H:2", "A=A1H:1"), favourites());
        // Three toasts for the first additions of A, B and C; repeats and D announce nothing.
        assertEquals(3, shadowOf(app).getShownToasts().size()); // only a new favourite is announced
    }

    @Test
    public void favouritesOfAnOlderStoreGetACounterOfOneEachUnlessIncomplete() throws Exception {
        Store store = app.getStore();
        // Builds a store as an older version left it: three favourites but a counter only for A.
        store.favorits = new ArrayList<Store.FavouriteLocation>(Arrays.asList(
                place("A", "1", "H"), place("B", "2", null), place("C", "3", "H")));
        Store.Haeufigkeit known = new Store.Haeufigkeit();
        known.identifier = "A1H";
        known.counter = 4;
        store.favcounters = new ArrayList<Store.Haeufigkeit>(Arrays.asList(known));
        // The counters are read back from the saved file. A keeps its 4, C gets a new counter of
        // 1, and B, whose city is null, gets none.
        app.checkFavListCompatibility();
        List<String> counters = new ArrayList<String>();
        for (Store.Haeufigkeit counter : Store.parseXML(app.openFileInput("TaxiButtonData.xml")).favcounters) {
            counters.add(counter.identifier + ":" + counter.counter);
        }
        assertEquals(Arrays.asList("A1H:4", "C3H:1"), counters);
    }

    private static Store.Taxi taxi(String id, String phone, long tour) {
        Store.Taxi t = new Store.Taxi();
        t.nickId = id;
        t.nickName = "Taxi " + id;
        t.phone = phone;
        t.lastTour = new Date(tour);
        return t;
    }

    @Test
    public void historyKeepsOneEntryPerTaxiNewestFirstAndTheLastTourOnlyMovesOn() throws Exception {
        // Taxi 7 comes again with a newer tour and a new phone, so its single entry takes both.
        // Taxi 3 comes again with tour 5000, which is older than 20000, so its lastTour stays at
        // 20000. Newest first then puts 7 (30000) before 3 (20000).
        app.doAddTaxi(taxi("7", "040 1", 10000));
        app.doAddTaxi(taxi("3", "040 2", 20000));
        app.doAddTaxi(taxi("7", "040 9", 30000));
        app.doAddTaxi(taxi("3", "040 2", 5000));
        List<Store.Taxi> history = app.getTaxiHistory();
        assertEquals(2, history.size());
        assertEquals("7 040 9 30000", history.get(0).nickId + " " + history.get(0).phone + " " + history.get(0).lastTour.getTime());
        assertEquals("3 20000", history.get(1).nickId + " " + history.get(1).lastTour.getTime());
    }

    private void answerWithYellowCards(Integer count) {
        // A ServerCall whose response carries nothing but the yellow-card count; idling runs what
        // processServerResponse posts to the main thread.
        TaxiApplication.ServerCall call = new TaxiApplication.ServerCall();
        call.responseData = new TaxiButtonResponse();
        call.responseData.yellowCardCount = count;
        app.processServerResponse(call);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlyARisingYellowCardCountPostsItsNotification() {
        answerWithYellowCards(null);
        // No count, then 1, is a rise and posts one notification.
        answerWithYellowCards(1);
        assertEquals(1, notifications.getActiveNotifications().length);
        notifications.cancelAll();
        // 1 again is not a rise and 0 is a fall, so neither posts anything.
        answerWithYellowCards(1);
        answerWithYellowCards(0);
        assertEquals(0, notifications.getActiveNotifications().length);
        // 2 rises above the last count 0 and posts the warning, titled "Gelbe Karte", which opens
        // MessageActivity with the yellow-card message.
        answerWithYellowCards(2);
        Notification warning = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("Gelbe Karte", warning.extras.getCharSequence("android.title").toString());
        Intent opens = shadowOf(warning.contentIntent).getSavedIntent();
        assertEquals(app.getString(R.string.Alert_YellowCardReceived_Message), opens.getStringExtra(MessageActivity.PARAM_MESSAGE));
    }

    @Test
    public void aPushMessageIsADialogInTheForegroundAndANotificationOpeningMessageActivityElse() {
        // A screen in front makes the push a dialog with the message text, with no notification.
        ActivityController<FavoritenActivity> screen = Robolectric.buildActivity(FavoritenActivity.class).setup();
        app.processPushMessage(TaxiButtonResponse.PushMessage.parseXML("Ihr Taxi ist da."));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ihr Taxi ist da.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(0, notifications.getActiveNotifications().length);

        // With the only screen stopped, the same call posts a notification instead. It opens
        // MessageActivity with the title "Nachricht zu Ihrem Taxi" and the message.
        screen.pause().stop();
        app.processPushMessage(TaxiButtonResponse.PushMessage.parseXML("Ihr Taxi kommt um 10:15 Uhr."));
        shadowOf(Looper.getMainLooper()).idle();
        Notification pushed = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("Ihr Taxi kommt um 10:15 Uhr.", pushed.extras.getCharSequence("android.text").toString());
        Intent opens = shadowOf(pushed.contentIntent).getSavedIntent();
        assertEquals(MessageActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("Nachricht zu Ihrem Taxi", opens.getStringExtra(MessageActivity.PARAM_TITLE));
        assertEquals("Ihr Taxi kommt um 10:15 Uhr.", opens.getStringExtra(MessageActivity.PARAM_MESSAGE));
    }

    @Test
    public void anUnreachablePushServerShowsTheErrorAndRetriesLaterEachTime() throws Exception {
        // Port 0 picks a free loopback port; closing the socket leaves a port nobody listens on,
        // so connecting to it fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        TaxiButtonResponse.AndroidPushRegistrationData push = new TaxiButtonResponse.AndroidPushRegistrationData();
        push.xmppserver = "localhost";
        push.xmpport = closed.getLocalPort();
        push.xmppservice = "localhost";
        push.xmppid = "k0";
        push.xmpppass = "x";
        app.getUserData().androidPushRegistrationData = push; // registered earlier; that push server is down now
        TaxiService service = StandIns.startService(shadowOf(app).getNextStartedService());
        // The failed connection posts the "Keine Verbindung für Nachrichten" notification.
        StandIns.waitFor(() -> notifications.getActiveNotifications().length == 1);
        assertEquals("Keine Verbindung f\u00fcr Nachrichten",
                notifications.getActiveNotifications()[0].getNotification().extras.getCharSequence("android.title").toString());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Adding 500 before dividing rounds to whole seconds: 59,700 ms gives (59,700 + 500) /
        // 1000 = 60.
        assertEquals(60, (alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime() + 500) / 1000);

        // Clears the first notification, so the wait below sees the one the retry posts.
        notifications.cancelAll();
        // Firing the retry alarm queues service starts, and the loop runs every one of them.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent retry;
        while ((retry = shadowOf(app).getNextStartedService()) != null) {
            StandIns.startService(retry);
        }
        StandIns.waitFor(() -> notifications.getActiveNotifications().length == 1);
        long retryIn = alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
        // Second failure in a row: 2 min. The bounds 119 s and 180 s leave room for time already
        // passed.
        assertTrue(retryIn > 119 * 1000 && retryIn <= 180 * 1000); // one minute more per failure in a row

        service.onDestroy(); // Android stops the service
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no retry without the service", alarms.peekNextScheduledAlarm());
    }
}
