/*
 * Drives the app from the console: main runs Host under JUnit with the Robolectric runner, and
 * Host keeps its own stack of activity controllers in place of the Android task. In each round
 * settle lets the looper and the app's threads run and turns the services and activities the app
 * started into service starts and pushed screens. Then draw draws the top window, show prints its
 * views along with the dialog, new toasts and notifications, and act applies one input line. The
 * stack, background and stopped fields track what the host would: only the top screen is resumed,
 * and a backgrounded top stays paused and stopped until it is resumed.
 */
package com.elledor.tb109;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start on this machine (README): the stand-ins come up, then this class plays the
 * Android host under Robolectric. TaxiApplication is made by Robolectric from the manifest, the
 * device gets today's date and a GPS fix, the launcher activity from the manifest starts, and each screen that
 * shows is printed with what it says. Lines on standard input act as a user:
 * "tap TEXT" (a button, text, list row or an image button's description), "tap" (the screen itself), "hold TEXT" (a long press),
 * "type N TEXT" (the N-th text field), "done N" (the keyboard's Done key on it), "pick TEXT" (an
 * entry of a drop-down list), "drag DX DY" (a finger drag on the map, DX, DY pixels from its
 * middle), "back" (the back key), "start" (the launcher icon: the app's screens come back
 * to the front, or the launcher activity starts when none is left), "notification N"
 * (the status bar's notification N is tapped), "open SCREEN" (a screen of the activities package
 * that no screen of the app opens, started by intent as the host would), "quit". After each step the
 * top screen is drawn, as the device's display does.
 */
public class Start {

    /**
     * Host runs as a JUnit class so that the Robolectric runner sets up the Android environment;
     * each failure's trace goes to standard error, and the exit code is 0 only when the run
     * succeeded.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {

        /**
         * Screens with the top first; start pushes them, and they are popped when they finish or
         * when a CLEAR_TOP start removes them.
         */
        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        /**
         * Keys of the toasts and notifications already printed, so that each is reported once
         * across rounds.
         */
        private final Set<String> shown = new HashSet<>();
        private Application app;
        /** The app's screens are off the screen (moveTaskToBack, or the home key): the top one is paused and stopped. */
        private boolean background;
        /** The screen that was stopped when the app went to the background, until it shows again. */
        private ActivityController<? extends Activity> stopped;

        @Test
        public void run() throws Exception {
            StandIns.server();
            app = RuntimeEnvironment.getApplication();
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(52.37412);
            fix.setLongitude(9.73761);
            fix.setTime(System.currentTimeMillis());
            // The fix goes through the shadow LocationManager, so listeners registered for GPS
            // receive it.
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            launch();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            while (true) {
                // Each round first lets the app finish what the last input set off, so draw and
                // show see the settled state.
                settle();
                draw();
                show();
                System.out.print("> ");
                String line = in.readLine();
                // End of input, where readLine gives null, ends the run like quit; the test
                // returns and main exits with 0.
                if (line == null || line.trim().equals("quit")) {
                    return;
                }
                act(line.trim());
            }
        }

        private void launch() throws Exception {
            start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        }

        /**
         * The class comes from the intent's component, so only explicit intents can be started
         * here; settle passes only those whose component is in the app's package.
         */
        private void start(Intent intent) throws Exception {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // With CLEAR_TOP, when a screen of that class is on the stack, screens are popped from
            // the top down to and including it. For example, with the stack C, B, A and B started:
            // C is popped while there stays true, then B is popped and there turns false, and the
            // new B is pushed over A.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                boolean there = false;
                for (ActivityController<? extends Activity> c : stack) {
                    there |= c.get().getClass() == type;
                }
                while (there && !stack.isEmpty()) {
                    there = stack.peek().get().getClass() != type;
                    stack.pop().pause().stop().destroy();
                }
            }
            // A backgrounded top is already paused and stopped, so only a top in front is paused.
            // setup then runs the new screen through create, start and resume, which also brings
            // the app back to the front.
            if (!stack.isEmpty() && !background) {
                stack.peek().pause();
            }
            background = false;
            stack.push(Robolectric.buildActivity(type, intent).setup());
        }

        /**
         * The stack must not be empty; the stopped controller is remembered so that resumeTop can
         * restart it.
         */
        private void toBackground() {
            stopped = stack.peek().pause().stop();
            background = true;
        }

        /** The top screen shows again: a screen stopped in the background restarts first. */
        private void resumeTop() {
            // Only the controller stopped by toBackground needs a restart; a screen lying under a
            // popped one was only paused by start, so resume alone is enough.
            if (stack.peek() == stopped) {
                stopped.restart();
                stopped = null;
            }
            stack.peek().resume();
            background = false;
        }

        /** Lets the app run until nothing more happens: started services and activities, finished screens. */
        private void settle() throws Exception {
            // quiet counts rounds in which nothing was started, finished or moved to the back, and
            // any such event resets it to 0. The loop therefore ends only after ten quiet rounds
            // in a row, each taking at least 50 ms of looper time and 100 ms of real time.
            for (int quiet = 0; quiet < 10; ) {
                // The condition is already true, so this only runs the main looper for one 50 ms
                // step.
                StandIns.waitFor(() -> true);
                Thread.sleep(100);
                quiet++;
                Intent service;
                // StandIns delivers started services, keeping one TaxiService per application and
                // calling onStartCommand for each start.
                while ((service = shadowOf(app).getNextStartedService()) != null) {
                    StandIns.startService(service);
                    quiet = 0;
                }
                Intent next;
                while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                    // Only the app's own screens can be built here; intents without a component or
                    // for another package, such as a view of a web address, are printed with their
                    // action and data.
                    if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                        start(next);
                    } else {
                        System.out.println("[opens outside the app: " + next.getAction() + " " + next.getData() + "]");
                    }
                    quiet = 0;
                }
                // Finished screens are destroyed from the top down; the one below is resumed only
                // while the app is in front, and otherwise waits for start.
                while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                    stack.pop().pause().stop().destroy();
                    if (!stack.isEmpty() && !background) {
                        resumeTop();
                    }
                    quiet = 0;
                }
                // moveTaskToBack only sets a flag on the shadow; clearing that flag through
                // reflection keeps the next round from seeing the same call again, and the top is
                // then paused and stopped as after the home key.
                if (!stack.isEmpty() && shadowOf(stack.peek().get()).isTaskMovedToBack()) {
                    ReflectionHelpers.setField(shadowOf(stack.peek().get()), "isTaskMovedToBack", false);
                    if (!background) {
                        toBackground();
                    }
                    quiet = 0;
                }
            }
        }

        /**
         * The closed and background states print only a status line, while dialogs, toasts and
         * notifications are printed in every state.
         */
        private void show() {
            if (stack.isEmpty()) {
                System.out.println("== the app has closed");
            } else if (background) {
                System.out.println("== the app is in the background (" + stack.peek().get().getClass().getSimpleName() + " on top)");
            } else {
                Activity top = stack.peek().get();
                System.out.println("== " + top.getClass().getSimpleName());
                List<View> views = new ArrayList<>();
                collect(top.getWindow().getDecorView(), views);
                print(views);
            }
            Dialog dialog = dialog();
            if (dialog != null) {
                System.out.println("-- dialog");
                List<View> dialogViews = new ArrayList<>();
                collect(dialog.getWindow().getDecorView(), dialogViews);
                print(dialogViews);
            }
            // The hash code identifies the Toast object, so each shown toast is printed once.
            for (android.widget.Toast toast : shadowOf(app).getShownToasts()) {
                if (shown.add("toast " + toast.hashCode())) {
                    System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
                }
            }
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification n : notifications.getActiveNotifications()) {
                CharSequence title = n.getNotification().extras.getCharSequence("android.title");
                CharSequence text = n.getNotification().extras.getCharSequence("android.text");
                // The key includes the id, title and text, so a notification reposted under the
                // same id with new words is printed again.
                if (shown.add("notification " + n.getId() + title + text)) {
                    System.out.println("-- notification " + n.getId() + ": " + title + " / " + text);
                }
            }
        }

        /** Draws the top screen as the display does, so that views that move while drawn (the map) move. */
        private void draw() {
            View decor = screen() == null ? null : screen().getWindow().getDecorView();
            // A window not yet laid out has a size of zero, and Bitmap.createBitmap rejects a
            // width or height of zero, so drawing waits until layout has given it a size.
            if (decor != null && decor.getWidth() > 0 && decor.getHeight() > 0) {
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }

        /** The screen on top while the app shows, or null when it has closed or is in the background. */
        private Activity screen() {
            return stack.isEmpty() || background ? null : stack.peek().get();
        }

        /** The dialog showing over the top screen, or null. */
        private Dialog dialog() {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // Newer dialogs come later in the list, so the search runs backwards to find the
            // latest showing one; with no screen in front, no dialog counts.
            for (int i = dialogs.size() - 1; i >= 0 && screen() != null; i--) {
                Dialog dialog = dialogs.get(i);
                Context owner = dialog.getContext();
                // A dialog's context is usually a wrapper such as a themed one, so unwrapping down
                // to the first Activity finds the screen that owns it.
                while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                    owner = ((ContextWrapper) owner).getBaseContext();
                }
                // A dialog owned by no activity shows over any screen, while one owned by another
                // activity, such as a screen now under the top, is skipped.
                if (dialog.isShowing() && (!(owner instanceof Activity) || owner == screen())) {
                    return dialog;
                }
            }
            return null;
        }

        /**
         * The checks run from the most specific type, since EditText and Button are both
         * TextViews; fields are numbered from 0 in tree order, which are the numbers that type and
         * done use.
         */
        private void print(List<View> views) {
            int field = 0;
            for (View view : views) {
                if (view instanceof EditText) {
                    System.out.println("   [" + field++ + "] " + ((EditText) view).getText());
                } else if (view instanceof Button) {
                    System.out.println("   <" + ((Button) view).getText() + ">");
                } else if (view instanceof ImageButton && view.getContentDescription() != null) {
                    System.out.println("   <" + view.getContentDescription() + ">");
                } else if (view instanceof AbsSpinner) {
                    AbsSpinner spinner = (AbsSpinner) view;
                    List<String> entries = new ArrayList<>();
                    for (int i = 0; i < spinner.getCount(); i++) {
                        entries.add(String.valueOf(spinner.getItemAtPosition(i)));
                    }
                    // A drop-down prints as its selected entry followed by all its entries, for
                    // example {Bar} of Karte | Bar.
                    System.out.println("   {" + spinner.getSelectedItem() + "} of " + String.join(" | ", entries));
                } else if (view instanceof WebView) {
                    System.out.println("   (page " + shadowOf((WebView) view).getLastLoadedUrl() + ")");
                } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                    System.out.println("   " + ((TextView) view).getText());
                }
            }
        }

        /**
         * Adds views in pre-order, parents before their children, and leaves out every view that
         * is not VISIBLE together with its subtree. Spinners are not entered, so their row views
         * never appear apart from the spinner itself.
         */
        private static void collect(View view, List<View> into) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            into.add(view);
            if (view instanceof ViewGroup && !(view instanceof AbsSpinner)) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collect(((ViewGroup) view).getChildAt(i), into);
                }
            }
        }

        /**
         * Commands work on the dialog when one shows, otherwise on the top screen, otherwise on no
         * views at all. The views are gathered first, so tap, type and pick reach only what show
         * printed for that window.
         */
        private void act(String line) throws Exception {
            Dialog dialog = dialog();
            List<View> views = new ArrayList<>();
            if (dialog != null) {
                collect(dialog.getWindow().getDecorView(), views);
            } else if (screen() != null) {
                collect(screen().getWindow().getDecorView(), views);
            }
            if (line.isEmpty()) {
                return;
            } else if (line.equals("start")) {
                // With an empty stack this is a fresh launch. Otherwise an app in front is first
                // sent to the background, so the top goes through stop, restart and resume, as
                // after the home key followed by the launcher icon.
                if (stack.isEmpty()) {
                    launch();
                } else {
                    if (!background) {
                        toBackground();
                    }
                    resumeTop();
                }
            } else if (line.startsWith("notification ")) {
                NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                for (StatusBarNotification n : notifications.getActiveNotifications()) {
                    // substring(13) is the text after "notification ", compared with the id as a
                    // string, so "notification 7" picks id 7.
                    if (String.valueOf(n.getId()).equals(line.substring(13))) {
                        // Auto-cancel notifications are removed, as the status bar does on a tap,
                        // and whatever the content intent starts is picked up by the next settle.
                        if ((n.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                            notifications.cancel(n.getId());
                        }
                        n.getNotification().contentIntent.send();
                        return;
                    }
                }
                System.out.println("[no notification " + line.substring(13) + "]");
            } else if (line.startsWith("open ")) {
                // The class is looked up by name in start, so an unknown SCREEN throws
                // ClassNotFoundException out of act and ends the run.
                start(new Intent().setClassName(app, app.getPackageName() + ".activities." + line.substring(5)));
            } else if (line.equals("back")) {
                // Both Dialog and Activity are Window.Callbacks, so the down and up pair goes to
                // the dialog when one shows, and the screen does not see it.
                Window.Callback target = dialog != null ? dialog : screen();
                if (target != null) {
                    target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
            } else if (line.startsWith("type ") || line.startsWith("done ")) {
                // The split limit of 3 keeps the spaces in TEXT: "type 1 Max Mustermann" sets
                // field 1 to "Max Mustermann", and "type 1" alone clears it.
                String[] parts = line.split(" ", 3);
                int n = Integer.parseInt(parts[1]);
                for (View view : views) {
                    // n counts down only on EditTexts, so n == 0 hits the N-th field in print's
                    // numbering; after the match n is below zero and no later field matches.
                    if (view instanceof EditText && n-- == 0) {
                        view.requestFocus();
                        if (line.startsWith("type ")) {
                            ((EditText) view).setText(parts.length > 2 ? parts[2] : "");
                        } else {
                            ((EditText) view).onEditorAction(EditorInfo.IME_ACTION_DONE);
                        }
                    }
                }
            } else if (line.startsWith("pick ")) {
                String text = line.substring(5);
                for (View view : views) {
                    if (view instanceof AbsSpinner) {
                        AbsSpinner spinner = (AbsSpinner) view;
                        for (int i = 0; i < spinner.getCount(); i++) {
                            // Entries are compared through String.valueOf, the same text print
                            // shows; the first drop-down holding the entry gets the selection.
                            if (String.valueOf(spinner.getItemAtPosition(i)).equals(text)) {
                                spinner.setSelection(i);
                                return;
                            }
                        }
                    }
                }
                System.out.println("[no drop-down entry: " + text + "]");
            } else if (line.startsWith("drag ")) {
                String[] parts = line.split(" ");
                for (View map : views) {
                    if (map instanceof org.osmdroid.views.MapView || map instanceof com.google.android.maps.MapView) {
                        // The finger goes down at the middle of the map.
                        float x = map.getWidth() / 2f;
                        float y = map.getHeight() / 2f;
                        float dx = Float.parseFloat(parts[1]);
                        float dy = Float.parseFloat(parts[2]);
                        long down = SystemClock.uptimeMillis();
                        // Six events 20 ms apart: down, four moves reaching a quarter, half, three
                        // quarters and all of the offset, then up at the full offset. For drag 100
                        // 0 on a map 400 wide, x runs 200, 225, 250, 275, 300, 300.
                        for (int step = 0; step <= 5; step++) {
                            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                            map.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * step, action,
                                    x + dx * Math.min(step, 4) / 4, y + dy * Math.min(step, 4) / 4, 0));
                        }
                        return;
                    }
                }
                System.out.println("[no map to drag]");
            } else if (line.equals("tap")) {
                for (View view : views) {
                    // In pre-order the first clickable view is the outermost one, such as a layout
                    // that covers the whole screen.
                    if (view.isClickable()) {
                        view.performClick();
                        return;
                    }
                }
            } else if (line.startsWith("tap ") || line.startsWith("hold ")) {
                boolean hold = line.startsWith("hold ");
                String text = line.substring(hold ? 5 : 4);
                for (View view : views) {
                    // Text views match by their text and other views by their content description.
                    if (text.equals(String.valueOf(view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription()))) {
                        View target = view;
                        // Walks from the matched view up through its parents, so a label inside a
                        // clickable layout or a list row still works; the first view that can take
                        // the action gets it.
                        while (target != null) {
                            AdapterView<?> list = target.getParent() instanceof AdapterView ? (AdapterView<?>) target.getParent() : null;
                            if (hold && (list != null || target.isLongClickable())) {
                                target.performLongClick();
                                return;
                            }
                            // A view whose parent is an AdapterView is a row: its position and id
                            // are looked up and the list's item click runs, as a finger tap on the
                            // row does.
                            if (!hold && list != null) {
                                int position = list.getPositionForView(target);
                                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                                return;
                            }
                            if (!hold && target.isClickable()) {
                                target.performClick();
                                return;
                            }
                            target = target.getParent() instanceof View ? (View) target.getParent() : null;
                        }
                    }
                }
                System.out.println("[nothing to " + (hold ? "hold" : "tap") + ": " + text + "]");
            } else {
                // Any other line only prints the commands.
                System.out.println("[tap TEXT | tap | hold TEXT | type N TEXT | done N | pick TEXT | drag DX DY | back | start"
                        + " | notification N | open SCREEN | quit]");
            }
        }
    }
}
