/*
 * Drives the start-up, registration, profile, help and about flows the way the host would, moving
 * from screen to screen through the intents the app starts. setUp() gets the server from
 * StandIns.server() and starts the service the application asked for. launch() runs MainActivity,
 * and open() takes the next started intent, checks its target and builds that screen. The field
 * top always holds the screen currently in front, so open() can pause and stop it first.
 * storedFile() reads back the saved data file, so each assertion checks what was written to disk
 * and not only what is in memory.
 */
package com.elledor.tb109;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elledor.tb109.activities.AboutActivity;
import com.elledor.tb109.activities.HelpActivity;
import com.elledor.tb109.activities.MainActivity;
import com.elledor.tb109.activities.OverviewActivity;
import com.elledor.tb109.activities.ProfileActivity;
import com.elledor.tb109.activities.RegistrationActivity;
import com.elledor.tb109.activities.SplashActivity;
import com.elledor.tb109.activities.TaxiWaehlenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.taxiserver.TaxiServer;

/** Start, registration, profile change, help and about, as the app joins its screens. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Tests change this server's config availability and status before they launch.
     */
    private TaxiServer server;
    private TaxiApplication app;
    /**
     * The controller of the screen currently in front; it is null until the first launch or open.
     */
    private ActivityController<? extends Activity> top;

    @Before
    public void setUp() {
        server = StandIns.server();
        app = (TaxiApplication) RuntimeEnvironment.getApplication();
        StandIns.startService(shadowOf(app).getNextStartedService());
    }

    /** The launcher icon: MainActivity as the host starts it; returns what it started. */
    private Intent launch() {
        // MainActivity is built without an intent. The result is whatever it started next, which
        // is null when it started nothing, as in the config-error test.
        top = Robolectric.buildActivity(MainActivity.class).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    private <T extends Activity> T open(Class<T> expected) {
        // getNextStartedActivity takes the intent off the queue, so each started screen can be
        // opened only once.
        return open(shadowOf(app).getNextStartedActivity(), expected);
    }

    /** Opens the screen the app started, the former top screen paused as the host does. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent next, Class<T> expected) {
        // Fails here if the app started a different screen than the one the test expects.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // A screen that has already finished itself is left alone; any other screen is paused and
        // stopped before the next one is built.
        if (top != null && !top.get().isFinishing()) {
            top.pause().stop();
        }
        top = Robolectric.buildActivity(expected, next).setup();
        return (T) top.get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The dialog with a title that follows the busy dialog. */
    private static AlertDialog waitForTitledDialog() {
        // StandIns.waitFor repeats the check until the latest dialog is an AlertDialog with a
        // non-empty title. A dialog that has no title does not count.
        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().length() > 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Store storedFile() throws Exception {
        // Parses the file the app saved in its private storage.
        return Store.parseXML(app.openFileInput("TaxiButtonData.xml"));
    }

    /** From the launcher (first and later start) over splash and overview to the registration. */
    private RegistrationActivity registration() {
        // launch() is called twice. On the first start the app opens only the tracking page, so
        // the second launch is the one that starts the splash screen.
        launch();
        open(launch(), SplashActivity.class).findViewById(R.id.relativeLayout1).performClick();
        // With no registered user, the overview leads straight on to registration.
        open(OverviewActivity.class);
        return open(RegistrationActivity.class);
    }

    private OverviewActivity registeredOverview() {
        RegistrationActivity reg = registration();
        type(reg, R.id.reg_name, "Mustermann");
        type(reg, R.id.reg_vorname, "Max");
        type(reg, R.id.reg_telnr, "0511 123456");
        reg.findViewById(R.id.reg_savebutton).performClick();
        // Saving finishes asynchronously. peekNextStartedActivity waits without removing the
        // intent, so open() can still take it afterwards.
        StandIns.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return open(OverviewActivity.class);
    }

    @Test
    public void firstStartOpensTrackingOnceThenSplashLeadsToOverviewOrPolling() throws Exception {
        Intent tracking = launch();
        assertEquals(Intent.ACTION_VIEW, tracking.getAction());
        // The tracking page's data carries the device id, so the server can count this device
        // once.
        assertTrue(tracking.getDataString().contains("add=1&deviceid=" + app.getDeviceID()));
        assertTrue(top.get().isFinishing());
        // After the first start the saved file has FirstStartFlag set to 1. This is why the next
        // launch goes to the splash screen instead.
        assertEquals(1, storedFile().FirstStartFlag);

        assertEquals(SplashActivity.class.getName(), launch().getComponent().getClassName());
        RuntimeEnvironment.setQualifiers("w200dp-h300dp"); // narrower than the 256 px logo and its margins
        // The splash screen is built after the qualifier change so that it is laid out at the new
        // width of 200.
        top = Robolectric.buildActivity(SplashActivity.class).setup();
        View screen = top.get().findViewById(R.id.relativeLayout1);
        ImageView logo = (ImageView) ((RelativeLayout) screen).getChildAt(0);
        RelativeLayout.LayoutParams margins = (RelativeLayout.LayoutParams) logo.getLayoutParams();
        // With integer division, 200 / 100 * 5 is 2 * 5 = 10. The logo is therefore 200 - 20 = 180
        // wide and 180 / 2 = 90 high.
        assertEquals(200 / 100 * 5, margins.leftMargin);
        assertEquals(200 - 2 * margins.leftMargin, logo.getDrawable().getIntrinsicWidth());
        assertEquals(logo.getDrawable().getIntrinsicWidth() / 2, logo.getDrawable().getIntrinsicHeight());
        screen.performClick();
        assertEquals(OverviewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Once a request token, a time and a city are saved, clicking the splash screen leads to
        // TaxiWaehlenActivity with that city, not to the overview.
        DataManager.saveRequestToken(app, "tok1");
        DataManager.saveRequestTimeAndCity(app, "1700000000000", "Hannover");
        launch();
        top = Robolectric.buildActivity(SplashActivity.class).setup();
        top.get().findViewById(R.id.relativeLayout1).performClick();
        Intent polling = shadowOf(app).getNextStartedActivity();
        assertEquals(TaxiWaehlenActivity.class.getName(), polling.getComponent().getClassName());
        assertEquals("Hannover", polling.getStringExtra("city"));
    }

    @Test
    public void inactiveDeprecatedOrUnloadableConfigShowsItsMessageAndClosesOnOk() {
        // Each pair holds a config status and a fragment of the message it must show. A null
        // status means the server offers no config at all.
        String[][] cases = { { "inactive", "nicht m\u00f6glich" }, { "deprecated", "nicht mehr unterst\u00fctzt" }, { null, "Bitte beenden" } };
        for (String[] c : cases) {
            server.setConfigAvailable(c[0] != null);
            // In the null case the status stays "active", so only the missing config causes the
            // message.
            server.setConfigStatus(c[0] == null ? "active" : c[0]);
            // With a bad config, MainActivity starts no screen at all.
            assertNull(launch());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(shadowOf(dialog).getMessage().toString().contains(c[1]));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Pressing OK must make MainActivity finish itself.
            StandIns.waitFor(() -> top.get().isFinishing());
        }
    }

    @Test
    public void registrationKeepsUserAfterServerErrorShowedItsDialogAndKeptNone() throws Exception {
        RegistrationActivity reg = registration();
        type(reg, R.id.reg_name, "Mustermann");
        type(reg, R.id.reg_vorname, "Max");
        reg.findViewById(R.id.reg_savebutton).performClick();
        // The first save, made without a phone number, ends in a dialog titled "Fehler", and no
        // user id is kept.
        assertEquals("Fehler", shadowOf(waitForTitledDialog()).getTitle().toString());
        assertNull(app.getUserData().userId);

        type(reg, R.id.reg_telnr, "0511 123456");
        reg.findViewById(R.id.reg_savebutton).performClick();
        StandIns.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        open(OverviewActivity.class);
        // The overview stays open, because a registered user means it no longer leads on to
        // registration.
        assertFalse(top.get().isFinishing());
        Store.UserData kept = storedFile().userData;
        assertEquals(app.getStore().userData.userId, kept.userId);
        assertEquals("Max", kept.foreName);
        // A password was stored, though the test never typed one.
        assertTrue(kept.password.length() > 0);
        assertEquals("localhost", kept.androidPushRegistrationData.xmppserver);
        // The push registration data uses the user id as its xmpp id and points at localhost as
        // its server.
        assertEquals(kept.userId, kept.androidPushRegistrationData.xmppid);
    }

    @Test
    public void profileShowsKeptValuesAndKeepsTheChangeForTheSameUser() throws Exception {
        OverviewActivity overview = registeredOverview();
        // The user id is noted before the change, to check that the profile save keeps the same
        // user.
        String user = app.getStore().userData.userId;
        overview.findViewById(R.id.abholort_profil).performClick();
        ProfileActivity profile = open(ProfileActivity.class);
        // The profile form is filled with the values saved at registration.
        assertEquals("Mustermann", ((EditText) profile.findViewById(R.id.reg_name)).getText().toString());
        assertEquals("0511 123456", ((EditText) profile.findViewById(R.id.reg_telnr)).getText().toString());
        type(profile, R.id.reg_vorname, "Moritz");
        profile.findViewById(R.id.reg_savebutton).performClick();
        StandIns.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        open(OverviewActivity.class);
        Store.UserData kept = storedFile().userData;
        assertEquals("Moritz", kept.foreName);
        assertEquals(user, kept.userId);
    }

    @Test
    public void helpAndAboutShowThePagesOfAppdata() {
        OverviewActivity overview = registeredOverview();
        overview.findViewById(R.id.abholort_help).performClick();
        HelpActivity help = open(HelpActivity.class);
        assertEquals("http://localhost:18080/help.html", shadowOf((android.webkit.WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
        // The paused overview is still used for the second click; the help screen is paused in
        // turn when about opens.
        overview.findViewById(R.id.abholort_impressum).performClick();
        AboutActivity about = open(AboutActivity.class);
        assertEquals("http://localhost:18080/about.html", shadowOf((android.webkit.WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
