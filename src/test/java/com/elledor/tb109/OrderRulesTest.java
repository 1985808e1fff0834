/*
 * Tests, under Robolectric, how an order's options, the polling answer, the order request's XML
 * and the date checks behave. Most cases first set static `DataManager` fields, such as the form,
 * the advance days or the kept pickup time, and only then build the activity or call the
 * application. The reason is that the code under test reads those fields rather than taking
 * arguments. The option, polling and order cases parse the XML they produce or consume back into
 * JDOM elements and fields. The dialog and activity cases click the real views and read the result
 * from `DataManager`.
 */
package com.elledor.tb109;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb109.activities.MoreOptionsActivity;
import com.elledor.tb109.dialogs.TimeDialog;
import com.elledor.tb109.service.TaxiButtonRequest;
import com.elledor.tb109.service.TaxiButtonResponse;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the order and polling jobs rest on: the options appended to an order, the polling
 * answer as the app reads it, the order request's XML, and the time checks of the pickup time
 * dialog and of the options' date row.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

    /**
     * Returns the `options` element that `attachOptionsToRoot` hangs under a fresh `request` root,
     * given a form written as `[type, {name, answer}]` rows.
     */
    private static Element options(String form) throws Exception {
        // The application reads the form from this static field, so it has to be set before the
        // attach call, and each call replaces the previous test's form.
        DataManager.jarrMoreOptions = new JSONArray(form);
        Document doc = new Document(new Element("request"));
        ((TaxiApplication) RuntimeEnvironment.getApplication()).attachOptionsToRoot(doc);
        return doc.getRootElement().getChild("options");
    }

    @Test
    public void singleValuedOptionsBecomeOneElementEach() throws Exception {
        // Text, select, checkbox and date rows each give one child named after the row's `name`,
        // holding its `answer` as text.
        Element options = options("[[\"text\",{\"name\":\"note\",\"answer\":\"Bitte klingeln\"}],"
                + "[\"select\",{\"name\":\"vehicle\",\"answer\":\"van\"}],"
                + "[\"checkbox\",{\"name\":\"nonsmoking\",\"answer\":\"1\"}],"
                + "[\"date\",{\"name\":\"returndate\",\"answer\":\"01.02.2030\"}]]");
        // Four rows give exactly four children, so nothing beyond the answered rows is added.
        assertEquals(4, options.getChildren().size());
        assertEquals("Bitte klingeln", options.getChildText("note"));
        assertEquals("van", options.getChildText("vehicle"));
        assertEquals("1", options.getChildText("nonsmoking"));
        assertEquals("01.02.2030", options.getChildText("returndate"));
    }

    @Test
    public void aMultipleAnswerBecomesOneValueEach() throws Exception {
        // The comma-separated answer `childseat,card` is split into `value` children, kept in the
        // order given.
        Element features = options("[[\"multiple\",{\"name\":\"features\",\"answer\":\"childseat,card\"}]]")
                .getChild("features");
        assertEquals(2, features.getChildren("value").size());
        assertEquals("childseat", ((Element) features.getChildren("value").get(0)).getText());
        assertEquals("card", ((Element) features.getChildren("value").get(1)).getText());
    }

    @Test
    public void unansweredRowsAndAnEmptyListAddNothingButTheOptionsElement() throws Exception {
        // Neither the row without an answer, nor the multiple row whose answer `,` splits into no
        // values, nor the unknown type adds a child.
        Element options = options("[[\"text\",{\"name\":\"note\"}],[\"multiple\",{\"name\":\"features\",\"answer\":\",\"}],"
                + "[\"unknown\",{\"name\":\"x\",\"answer\":\"y\"}]]");
        // The count is taken on `options` directly, so the element must exist even when empty; a
        // missing element would fail with a null dereference here.
        assertEquals(0, options.getChildren().size());
    }

    /**
     * Parses the text as a polling reply, encoded as UTF-8; the parsed result sits in the
     * response's `polling` field.
     */
    private static TaxiButtonResponse polling(String xml) {
        return new TaxiButtonResponse().mapXMLResponse(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), TaxiApplication.ERequestTypePollingTaxi);
    }

    @Test
    public void pollingAnswerWithAJobAndItsProviders() {
        // The first provider carries every field, while the second lacks coordinates and a pickup
        // time.
        TaxiButtonResponse.Polling p = polling("<response><status>ok</status><jobs><job><status>offered</status>"
                + "<message>2 Taxis</message><provider><icon>van</icon><name>Taxi 31</name><phone>040 1031</phone>"
                + "<latitude>53.57</latitude><longitude>10.04</longitude><pickuptime>2030-01-01T10:00:00+0100</pickuptime>"
                + "</provider><provider><icon>sedan</icon><name>Taxi 3</name><phone>040 1003</phone></provider></job></jobs></response>").polling;
        assertEquals("ok", p.status);
        assertEquals("offered", p.jobs.get(0).jobstatus);
        assertEquals("2 Taxis", p.jobs.get(0).message);
        assertEquals(2, p.jobs.get(0).providers.size());
        assertEquals("Taxi 31", p.jobs.get(0).providers.get(0).name);
        assertEquals("040 1031", p.jobs.get(0).providers.get(0).phone);
        assertEquals("van", p.jobs.get(0).providers.get(0).icon);
        // A provider without a `pickuptime` element leaves that field null rather than failing the
        // parse.
        assertNull(p.jobs.get(0).providers.get(1).pickuptime);
    }

    @Test
    public void pollingAnswerWithoutProvidersOrJobs() {
        TaxiButtonResponse.Polling pending = polling("<response><status>ok</status><jobs><job><status>pending</status>"
                + "</job></jobs></response>").polling;
        assertEquals("pending", pending.jobs.get(0).jobstatus);
        // A job with no `provider` element has a null provider list, not an empty one.
        assertNull(pending.jobs.get(0).providers);
        assertNull(pending.jobs.get(0).message);
        // An empty `<message/>` element reads as "", while a missing one reads as null.
        assertEquals("", polling("<response><status>ok</status><jobs><job><status>pending</status><message/>"
                + "</job></jobs></response>").polling.jobs.get(0).message);
        TaxiButtonResponse.Polling error = polling("<response><status>error</status><error><errorid>13</errorid>"
                + "</error></response>").polling;
        assertEquals("error", error.status);
        // An error reply without `jobs` leaves the job list null.
        assertNull(error.jobs);
    }

    @Test
    public void theOrderRequestIsARequestElementWithTheSetFieldsOnly() throws Exception {
        TaxiButtonRequest.TaxiEvaluate order = new TaxiButtonRequest.TaxiEvaluate();
        order.street = "Georgstra\u00dfe 36";
        order.city = "Hannover";
        order.passengers = "3";
        // Set to an empty string, so it must still be written.
        order.latitude = "";
        // Parsing the output back with SAXBuilder also checks that it is well-formed and that the
        // ß survives.
        Element root = new SAXBuilder().build(new StringReader(order.toXML())).getRootElement();
        assertEquals("request", root.getName());
        assertEquals("Georgstra\u00dfe 36", root.getChildText("street"));
        assertEquals("Hannover", root.getChildText("city"));
        assertEquals("3", root.getChildText("passengers"));
        assertEquals("", root.getChildText("latitude"));
        // An unset field is left out entirely, unlike the empty `latitude`.
        assertNull("no pickup time: as soon as possible", root.getChild("pickuptime"));
    }

    /** The pickup time dialog, the device's clock set to now, the config's 7 days ahead and kept as the time chosen before. */
    private static TimeDialog timeDialog(Date kept) {
        // Sets the device clock to the real time, so the dialog and the `Calendar` days that
        // `pick` computes agree on what today is.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        DataManager.strAdvancedTime = "7";
        DataManager.dateTime = kept;
        // Built after the static fields are set, so the dialog's setup sees them.
        return Robolectric.buildActivity(TimeDialog.class).setup().get();
    }

    /**
     * Moves the date picker to today plus the offset; the dialog may put it back if the day is
     * refused.
     */
    private static void pick(TimeDialog dialog, int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, daysFromToday);
        ((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Only the day of the month is read, which is enough here: an offset of -1 or 9 never lands on
     * today's day number, since months have at least 28 days.
     */
    private static int shownDay(TimeDialog dialog) {
        return ((DatePicker) dialog.findViewById(R.id.datePicker1)).getDayOfMonth();
    }

    @Test
    public void timeDialogRefusesAPastDayAndOneBeyondTheAdvanceDays() {
        TimeDialog dialog = timeDialog(null);
        int today = shownDay(dialog);
        // Yesterday is before today.
        pick(dialog, -1);
        assertEquals(today, shownDay(dialog));
        // Nine days ahead is past the 7 advance days, so the picker falls back to today as well.
        pick(dialog, 9);
        assertEquals(today, shownDay(dialog));
    }

    @Test
    public void timeDialogKeepsAnAllowedDayAndTime() {
        TimeDialog dialog = timeDialog(null);
        // Two days ahead is inside the 7 days, so the day stays.
        pick(dialog, 2);
        TimePicker time = dialog.findViewById(R.id.dialog_abholzeit_timepicker);
        time.setHour(7);
        time.setMinute(30);
        dialog.findViewById(R.id.dialog_abholzeit_ok_btn).performClick();
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_YEAR, 2);
        // The choice is stored as `dd.MM.yyyy HH:mm`, for example the day after tomorrow followed
        // by `07:30`.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(expected.getTime()) + " 07:30", DataManager.strTime);
        // Confirming closes the dialog.
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void timeDialogStartsAtTheEarliestTimeWhenTheKeptOneHasPassed() {
        // The kept time lies one day in the past.
        TimeDialog dialog = timeDialog(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        dialog.findViewById(R.id.dialog_abholzeit_ok_btn).performClick();
        // Confirming without changes stores a time later than now, so the dialog started from the
        // earliest allowed time instead. The stored text is the failure message.
        assertTrue(DataManager.strTime, DataManager.dateTime.getTime() > System.currentTimeMillis());
    }

    @Test
    public void uncheckingEveryChoiceRemovesTheAnswerAndAnotherRowStartsWithItsOwn() throws Exception {
        // Two multiple rows share the option value `card`; only the first row has it as its
        // answer.
        DataManager.jarrMoreOptions = new JSONArray("[[\"multiple\",{\"label\":\"Ausstattung\",\"name\":\"features\","
                + "\"answer\":\"card\",\"options\":[{\"label\":\"Karte\",\"value\":\"card\"}]}],[\"multiple\","
                + "{\"label\":\"Zahlung\",\"name\":\"payment\",\"options\":[{\"label\":\"Karte\",\"value\":\"card\"}]}]]");
        MoreOptionsActivity options = Robolectric.buildActivity(MoreOptionsActivity.class).setup().get();
        ((View) options.getWindow().getDecorView().findViewWithTag("features").getParent())
                .findViewById(R.id.dynMultiButton).performClick();
        AlertDialog features = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle(); // the list is laid out, Karte shown checked
        features.getListView().performItemClick(features.getListView().getChildAt(0), 0, 0); // Karte off
        // The positive button writes the unchecked state back to the row.
        features.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing checked, the `answer` key is removed or nulled rather than left as an empty
        // string.
        assertTrue(DataManager.jarrMoreOptions.getJSONArray(0).getJSONObject(1).isNull("answer"));

        ((View) options.getWindow().getDecorView().findViewWithTag("payment").getParent())
                .findViewById(R.id.dynMultiButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second row's list starts unchecked even though the first row had `card` checked, so
        // each list's checks come from its own row's answer.
        assertFalse(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().isItemChecked(0));
    }

    @Test
    public void dateRowAcceptsTodayOrALaterDayOnly() {
        // An empty form, so the activity is built with no rows and only the date check is
        // exercised.
        DataManager.jarrMoreOptions = new JSONArray();
        MoreOptionsActivity options = Robolectric.buildActivity(MoreOptionsActivity.class).setup().get();
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
        Calendar day = Calendar.getInstance();
        // Empty text is refused and shows the format toast.
        assertFalse(options.checkDateString(""));
        assertEquals("Bitte geben Sie ein g\u00fcltiges Datum ein (TT.MM.JJJJ).", ShadowToast.getTextOfLatestToast());
        // Today counts as valid although the current moment is after its midnight, so the
        // comparison is by calendar day.
        assertTrue("today, though its midnight has passed", options.checkDateString(f.format(day.getTime())));
        day.add(Calendar.DAY_OF_YEAR, -1);
        // Yesterday is refused with the past-date toast.
        assertFalse(options.checkDateString(f.format(day.getTime())));
        assertEquals("Das Datum liegt in der Vergangenheit.", ShadowToast.getTextOfLatestToast());
        // Text that is not a date is refused.
        assertFalse(options.checkDateString("morgen"));
    }
}
