package com.elledor.tb109;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.elledor.tb109.service.TaxiService;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.geocoder.GeocoderServer;
import stubs.taxiserver.TaxiServer;

/**
 * Test helper: starts the stand-ins the app talks to (the taxi company's server on the port of
 * res/raw/appdata.json, and the geocoder) once in this JVM, and lets the app's threads run until
 * a condition holds. Prosody is started before the tests (stubs/prosody/start.sh). It also does the
 * host's part that Robolectric leaves out: it creates the service that the app starts.
 */
public final class StandIns {

    public static final int SERVER_PORT = 18080;

    private StandIns() {
    }

    /** The running taxi server stand-in, set back to an active, loadable config. */
    public static TaxiServer server() {
        // Any failure to start, such as the port being taken, ends up as one
        // IllegalStateException, so a test fails in its setup.
        try {
            GeocoderServer.start();
            TaxiServer server = TaxiServer.start(SERVER_PORT);
            // Each call sets the config back to loadable and active, so a test that changed it
            // leaves nothing behind for the next.
            server.setConfigAvailable(true);
            server.setConfigStatus("active");
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins did not start", e);
        }
    }

    /**
     * Robolectric gives each test a new Application, so this service is kept only while it belongs
     * to the current one.
     */
    private static TaxiService service;
    private static int startId;

    /**
     * Does for the app's startService(intent) what Android does: creates TaxiService once per run
     * of the app, and hands each start to it.
     */
    public static TaxiService startService(Intent intent) {
        // A service made for an earlier test's application is replaced, so each test gets a
        // service created for its own application.
        if (service == null || service.getApplication() != RuntimeEnvironment.getApplication()) {
            service = Robolectric.buildService(TaxiService.class, intent).create().get();
        }
        // startId only grows, so every start within the JVM gets a new, higher id, as the host
        // gives them.
        service.onStartCommand(intent, 0, ++startId);
        // Runs what onStartCommand posted to the main looper before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** The showing AlertDialog that matches, or null. */
    public static AlertDialog showingDialog(Predicate<AlertDialog> matches) {
        // Dialogs are checked in the order they were shown, and the first one that is still
        // showing and matches wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && matches.test((AlertDialog) d)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /**
     * Runs the main looper, its clock going on as the real one does, and waits for the app's own
     * threads until the condition holds, at most 15 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Each round moves the looper's clock by 50 ms and then sleeps 50 ms of real time so
        // background threads can progress; the condition is checked before the deadline, so an
        // already true condition returns after a single idle.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
