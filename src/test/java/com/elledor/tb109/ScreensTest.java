/*
 * Checks that each screen of the app can be opened in Robolectric and that its layout holds the
 * views listed for it. The single test first readies StandIns.server(), the service the
 * application started, MainActivity and a user, because the other screens read that state. It then
 * sends one intent per screen through opens(), which builds the activity and looks up every given
 * id in its window. Finally it inflates the add-favourite dialog layout on its own and checks that
 * layout's views the same way.
 */
package com.elledor.tb109;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.elledor.tb109.activities.AbholortActivity;
import com.elledor.tb109.activities.AboutActivity;
import com.elledor.tb109.activities.BeschwerenActivity;
import com.elledor.tb109.activities.FavoritenActivity;
import com.elledor.tb109.activities.HelpActivity;
import com.elledor.tb109.activities.HistoryActivity;
import com.elledor.tb109.activities.MainActivity;
import com.elledor.tb109.activities.ManuelleOrteingabeActivity;
import com.elledor.tb109.activities.MessageActivity;
import com.elledor.tb109.activities.MoreOptionsActivity;
import com.elledor.tb109.activities.OverviewActivity;
import com.elledor.tb109.activities.ProfileActivity;
import com.elledor.tb109.activities.RegistrationActivity;
import com.elledor.tb109.activities.SplashActivity;
import com.elledor.tb109.activities.TaxiRufenActivity;
import com.elledor.tb109.activities.TaxiWaehlenActivity;
import com.elledor.tb109.dialogs.TimeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every screen opens with its layout and the views its code looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Resolves the activity class from the intent's component name and builds it with that intent;
     * setup() takes it through create, start and resume. Each id is then searched in the whole
     * decor view. A failure message names both the screen and the view, for example
     * "ProfileActivity reg_telnr". Passing no ids only checks that the screen opens without
     * throwing.
     */
    private static void opens(Intent intent, int... ids) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            View screen = Robolectric.buildActivity(type, intent).setup().get().getWindow().getDecorView();
            for (int id : ids) {
                assertNotNull(type.getSimpleName() + " " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id),
                        screen.findViewById(id));
            }
        } catch (ClassNotFoundException e) {
            // Rethrown as an AssertionError so that an intent naming an unknown class fails the
            // test.
            throw new AssertionError(e);
        }
    }

    @Test
    public void eachScreenOpens() {
        StandIns.server();
        TaxiApplication app = (TaxiApplication) RuntimeEnvironment.getApplication();
        // The application starts a service when it is created; that started intent is taken from
        // the shadow and handed to StandIns.startService before any screen is opened.
        StandIns.startService(shadowOf(app).getNextStartedService());
        opens(new Intent(app, MainActivity.class)); // loads the config the other screens read
        // The user data gets an id and a password before any of the screens below are opened.
        app.getUserData().userId = "k1";
        app.getUserData().password = "p";
        // Only nickId is set; the taxi is sent as XML in the extra that BeschwerenActivity reads.
        Store.Taxi taxi = new Store.Taxi();
        taxi.nickId = "t12";

        opens(new Intent(app, SplashActivity.class), R.id.relativeLayout1);
        opens(new Intent(app, RegistrationActivity.class), R.id.reg_name, R.id.reg_vorname, R.id.reg_telnr, R.id.reg_savebutton, R.id.reg_back);
        opens(new Intent(app, ProfileActivity.class), R.id.reg_name, R.id.reg_vorname, R.id.reg_telnr, R.id.reg_savebutton, R.id.reg_back);
        opens(new Intent(app, OverviewActivity.class), R.id.mymap, R.id.abholort_strasse_text, R.id.abholort_aktuelle_pos_btn,
                R.id.abholort_ok_btn, R.id.abholort_fav_hinzufuegen_btn, R.id.BtnManuellEingabe, R.id.abholort_mehroptionen,
                R.id.abholort_buttonbar2, R.id.abholort_help, R.id.abholort_impressum, R.id.abholort_profil, R.id.button1);
        opens(new Intent(app, AbholortActivity.class), R.id.mymap, R.id.abholort_strasse_text, R.id.abholort_aktuelle_pos_btn,
                R.id.abholort_fav_hinzufuegen_btn, R.id.abholort_ok_btn);
        opens(new Intent(app, ManuelleOrteingabeActivity.class), R.id.manuell_strasse, R.id.manuell_hausnummer, R.id.manuell_ort, R.id.manuell_ok_btn);
        opens(new Intent(app, FavoritenActivity.class), R.id.favoriten_list, R.id.favoriten_noFavs);
        opens(new Intent(app, TaxiRufenActivity.class), R.id.editstrasse, R.id.edithouse, R.id.editstadt, R.id.optionbutton,
                R.id.taxi_rufen_anfordern_btn, R.id.taxi_rufen_personen_spinner, R.id.taxi_rufen_zeit, R.id.taxi_rufen_zeit_button);
        opens(new Intent(app, MoreOptionsActivity.class), R.id.optionsBackButton, R.id.optionslayout, R.id.dynSelText, R.id.dynSelSpinner,
                R.id.dynMultiText, R.id.dynMultiAuswahl, R.id.dynMultiButton, R.id.dynSwitchText, R.id.dynSwitchToggle,
                R.id.textView1, R.id.editText1, R.id.dynDateText, R.id.dynDateEdit);
        // TimeDialog sits in the dialogs package but is opened through an intent like the other
        // screens, so opens() casts it to an Activity.
        opens(new Intent(app, TimeDialog.class), R.id.dialog_abholzeit_timepicker, R.id.datePicker1, R.id.dialog_abholzeit_ok_btn);
        // The screen is given a city and the current time as extras.
        opens(new Intent(app, TaxiWaehlenActivity.class).putExtra(TaxiWaehlenActivity.PARAM_CITY, "Hannover")
                .putExtra(TaxiWaehlenActivity.PARAM_TIME, System.currentTimeMillis()),
                R.id.taxi_waehlen_list, R.id.Taxi_waehlen_text, R.id.Taxi_waehlen_progress);
        opens(new Intent(app, HistoryActivity.class), R.id.history_liste);
        opens(new Intent(app, BeschwerenActivity.class).putExtra(BeschwerenActivity.PARAM_TAXI, taxi.toXML()), R.id.beschweren_edittext,
                R.id.beschweren_speichern_btn, R.id.Beschweren_RadioGroup, R.id.Beschweren_BlockTaxi_Absent,
                R.id.Beschweren_BlockTaxi_NotLikeDesired, R.id.Beschweren_BlockTaxi_Other);
        opens(new Intent(app, MessageActivity.class).putExtra(MessageActivity.PARAM_MESSAGE, "Ihr Taxi kommt"),
                R.id.MessageActivity_Message, R.id.MessageActivity_ok);
        opens(new Intent(app, HelpActivity.class), R.id.webview);
        opens(new Intent(app, AboutActivity.class), R.id.webview);

        // This dialog layout is not an activity, so it is inflated directly with no parent and its
        // views are checked without opens().
        View favDialog = LayoutInflater.from(app).inflate(R.layout.dialog_fav_hinzufuegen, null);
        for (int id : new int[] { R.id.dialog_fav_hizufuegen_city, R.id.dialog_fav_hizufuegen_street,
                R.id.dialog_fav_hizufuegen_speichern_button, R.id.dialog_fav_hizufuegen_fav_name_edit }) {
            assertNotNull(favDialog.findViewById(id));
        }
    }
}
