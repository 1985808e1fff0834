package com.elledor.tb109;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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

/**
 * The app's start on this machine (README): the stand-ins come up, then this class plays the
 * Android host under Robolectric. TaxiApplication is made by Robolectric from the manifest, the
 * device gets today's date and a GPS fix, the launcher activity from the manifest starts, and each screen that
 * shows is printed with what it says. Lines on standard input act as a user:
 * "tap TEXT" (a button, text or list row), "tap" (the screen itself), "type N TEXT" (the N-th text field), "back",
 * "start" (the launcher icon again), "open SCREEN" (a screen of the activities package that no
 * screen of the app opens, started by intent as the host would), "quit".
 */
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {

        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        private final Set<String> shown = new HashSet<>();
        private Application app;

        @Test
        public void run() throws Exception {
            StandIns.server();
            app = RuntimeEnvironment.getApplication();
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(52.37412);
            fix.setLongitude(9.73761);
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            launch();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            while (true) {
                settle();
                show();
                System.out.print("> ");
                String line = in.readLine();
                if (line == null || line.trim().equals("quit")) {
                    return;
                }
                act(line.trim());
            }
        }

        private void launch() throws Exception {
            start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        }

        private void start(Intent intent) throws Exception {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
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
            if (!stack.isEmpty()) {
                stack.peek().pause();
            }
            stack.push(Robolectric.buildActivity(type, intent).setup());
        }

        /** Lets the app run until nothing more happens: started services and activities, finished screens. */
        private void settle() throws Exception {
            for (int quiet = 0; quiet < 10; ) {
                StandIns.waitFor(() -> true);
                Thread.sleep(100);
                quiet++;
                Intent service;
                while ((service = shadowOf(app).getNextStartedService()) != null) {
                    StandIns.startService(service);
                    quiet = 0;
                }
                Intent next;
                while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                        start(next);
                    } else {
                        System.out.println("[opens outside the app: " + next.getAction() + " " + next.getData() + "]");
                    }
                    quiet = 0;
                }
                while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                    stack.pop().pause().stop().destroy();
                    if (!stack.isEmpty()) {
                        stack.peek().resume();
                    }
                    quiet = 0;
                }
            }
        }

        private void show() {
            if (stack.isEmpty()) {
                System.out.println("== the app has closed");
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
            for (android.widget.Toast toast : shadowOf(app).getShownToasts()) {
                if (shown.add("toast " + toast.hashCode())) {
                    System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
                }
            }
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification n : notifications.getActiveNotifications()) {
                CharSequence title = n.getNotification().extras.getCharSequence("android.title");
                CharSequence text = n.getNotification().extras.getCharSequence("android.text");
                if (shown.add("notification " + n.getId() + title + text)) {
                    System.out.println("-- notification " + n.getId() + ": " + title + " / " + text);
                }
            }
        }

        /** The dialog showing over the top screen, or null. */
        private Dialog dialog() {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (int i = dialogs.size() - 1; i >= 0 && !stack.isEmpty(); i--) {
                Dialog dialog = dialogs.get(i);
                Context owner = dialog.getContext();
                while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                    owner = ((ContextWrapper) owner).getBaseContext();
                }
                if (dialog.isShowing() && (!(owner instanceof Activity) || owner == stack.peek().get())) {
                    return dialog;
                }
            }
            return null;
        }

        private void print(List<View> views) {
            int field = 0;
            for (View view : views) {
                if (view instanceof EditText) {
                    System.out.println("   [" + field++ + "] " + ((EditText) view).getText());
                } else if (view instanceof Button) {
                    System.out.println("   <" + ((Button) view).getText() + ">");
                } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                    System.out.println("   " + ((TextView) view).getText());
                }
            }
        }

        private static void collect(View view, List<View> into) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            into.add(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collect(((ViewGroup) view).getChildAt(i), into);
                }
            }
        }

        private void act(String line) throws Exception {
            Dialog dialog = dialog();
            List<View> views = new ArrayList<>();
            if (dialog != null) {
                collect(dialog.getWindow().getDecorView(), views);
            } else if (!stack.isEmpty()) {
                collect(stack.peek().get().getWindow().getDecorView(), views);
            }
            if (line.isEmpty()) {
                return;
            } else if (line.equals("start")) {
                launch();
            } else if (line.startsWith("open ")) {
                start(new Intent().setClassName(app, app.getPackageName() + ".activities." + line.substring(5)));
            } else if (line.equals("back")) {
                if (dialog != null) {
                    dialog.cancel();
                } else if (!stack.isEmpty()) {
                    stack.peek().get().onBackPressed();
                }
            } else if (line.startsWith("type ")) {
                String[] parts = line.split(" ", 3);
                int n = Integer.parseInt(parts[1]);
                for (View view : views) {
                    if (view instanceof EditText && n-- == 0) {
                        ((EditText) view).setText(parts.length > 2 ? parts[2] : "");
                    }
                }
            } else if (line.equals("tap")) {
                for (View view : views) {
                    if (view.isClickable()) {
                        view.performClick();
                        return;
                    }
                }
            } else if (line.startsWith("tap ")) {
                String text = line.substring(4);
                for (View view : views) {
                    if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                        View target = view;
                        while (target != null) {
                            if (target.getParent() instanceof AdapterView) {
                                AdapterView<?> list = (AdapterView<?>) target.getParent();
                                int position = list.getPositionForView(target);
                                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                                return;
                            }
                            if (target.isClickable()) {
                                target.performClick();
                                return;
                            }
                            target = target.getParent() instanceof View ? (View) target.getParent() : null;
                        }
                    }
                }
                System.out.println("[nothing to tap: " + text + "]");
            } else {
                System.out.println("[tap TEXT | tap | type N TEXT | back | start | open SCREEN | quit]");
            }
        }
    }
}
