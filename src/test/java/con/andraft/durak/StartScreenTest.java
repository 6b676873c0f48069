/*
 * Runs ZastavkaActivity against server configs written through Servers and checks what it loads
 * and which dialog it shows. Before each test a new ANDROID_ID is set, so profiles stored earlier
 * do not match, and the player's name is cleared. After each test the activities are stopped and
 * the config file is removed. Dialogs are checked through ShadowDialog's latest dialog, and
 * Apps.idleUntil or Apps.pass lets the loading finish. The last two tests call the JSON handlers
 * directly.
 */
package con.andraft.durak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import con.andraft.durak.dialog.PlayerInfo;
import con.andraft.durakrus.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start screen, its loading and the server's notices. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        // System.nanoTime makes the id unique per test, so the server knows no profile for it
        // unless the test stores one.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "start-" + System.nanoTime());
        PlayerInfo.getInstance().setName(null);
    }

    @After
    public void defaultConfig() throws Exception {
        Apps.stopAll();
        Servers.defaultConfig();
    }

    private ZastavkaActivity start() {
        return Apps.start(ZastavkaActivity.class, null);
    }

    /**
     * True only when the latest dialog is showing and the given layout inside it is visible.
     */
    private static boolean shown(int layout) {
        return ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(layout).getVisibility() == View.VISIBLE;
    }

    private static String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void startLoadsTheStoredProfileAndItsButtonsOpenTheListAtTheirLevels() throws Exception {
        // The profile is stored under the very id the app reads, so start finds it.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Servers.putProfile(id, "Vasya", 450);
        ZastavkaActivity app = start();
        Apps.idleUntil(() -> app.dataLoaded);
        assertEquals("Vasya", PlayerInfo.getInstance().getName());
        assertEquals(450, PlayerInfo.getInstance().getScore());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        app.findViewById(R.id.butper).performClick();
        // A second is passed after each click before reading the started intent. getIntExtra's
        // default of 0 would reveal a missing level, as butper must send -1 and butpod 1.
        Apps.pass(Duration.ofSeconds(1));
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(TableChoiseActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(-1, list.getIntExtra("level", 0));
        app.findViewById(R.id.butpod).performClick();
        Apps.pass(Duration.ofSeconds(1));
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("level", 0));
    }

    @Test
    public void aDeviceTheServerDoesNotKnowStartsWithTheDefaultProfile() {
        ZastavkaActivity app = start();
        Apps.idleUntil(() -> app.dataLoaded);
        assertEquals("noName", PlayerInfo.getInstance().getName());
        assertEquals(100, PlayerInfo.getInstance().getScore());
        assertTrue(OptionsActivity.profileChanged);
    }

    @Test
    public void warShowsTheServerClosedMessageAndItsButtonQuits() throws Exception {
        // A war entry shows its text in the closing layout, loading never completes, and the
        // layout's button ends the activity.
        Servers.config("{\"war\":\"Сервер закрыт\"}");
        ZastavkaActivity app = start();
        Apps.idleUntil(() -> shown(R.id.linearVersionFalse));
        assertEquals("Сервер закрыт", text(R.id.messageFromServerToClose));
        assertFalse(app.dataLoaded);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancelGame).performClick();
        assertTrue(app.isFinishing());
    }

    @Test
    public void anotherVersionAsksToUpdateAndOpensTheStore() throws Exception {
        // With version 99 the same closing layout shows the update text, and its button opens the
        // store page for the app's package.
        Servers.config("{\"version\":99,\"mes\":\"ok\"}");
        ZastavkaActivity app = start();
        Apps.idleUntil(() -> shown(R.id.linearVersionFalse));
        assertEquals(app.getString(R.string.updateApp), text(R.id.messageFromServerToClose));
        assertEquals(app.getString(R.string.update), text(R.id.buttonCancelGame));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancelGame).performClick();
        assertEquals("market://details?id=con.andraft.durakrus", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void aMessageIsShownToContinue() throws Exception {
        // The numbered keys fill the list's static texts, with -3 going to negThreeText; loading
        // completes and the message dialog stays until its continue button is pressed.
        Servers.config("{\"version\":1,\"mes\":\"Турнир в субботу\",\"1\":\"a\",\"2\":\"b\",\"3\":\"c\",\"-1\":\"d\",\"-2\":\"e\",\"-3\":\"f\"}");
        ZastavkaActivity app = start();
        Apps.idleUntil(() -> app.dataLoaded && shown(R.id.linearContentFromServer));
        assertEquals("Турнир в субботу", text(R.id.messageFromServerToContinue));
        assertEquals("f", TableChoiseActivity.negThreeText);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonContinueGame).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutNetworkItShowsNotConnectedAndItsButtonTriesAgain() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With every network marked disconnected, the not-connected layout shows right after
        // start, with no idling; two seconds later nothing has loaded.
        for (NetworkInfo info : cm.getAllNetworkInfo()) shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        ZastavkaActivity app = start();
        assertTrue(shown(R.id.linearConnectedFalse));
        Apps.pass(Duration.ofSeconds(2));
        assertFalse(app.dataLoaded);

        // After reconnecting, the dialog's button retries the load, which then completes.
        for (NetworkInfo info : cm.getAllNetworkInfo()) shadowOf(info).setConnectionStatus(NetworkInfo.State.CONNECTED);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCanselRequestDialog).performClick();
        Apps.idleUntil(() -> app.dataLoaded);
    }

    @Test
    public void startupJsonRules() {
        ZastavkaActivity app = start();
        Apps.idleUntil(() -> app.dataLoaded);
        // handleStartupJson returns whether the app may go on. banner sets the static bannerOk
        // flag, which is true for ok and false for no.
        assertTrue(app.handleStartupJson("{\"banner\":\"ok\"}"));
        assertTrue(ZastavkaActivity.bannerOk);
        assertTrue(app.handleStartupJson("{\"banner\":\"no\",\"version\":1}"));
        assertFalse(ZastavkaActivity.bannerOk);
        // Texts read before a missing one keep their new value; the config is still accepted.
        assertTrue(app.handleStartupJson("{\"mes\":\"ok\",\"1\":\"first\"}"));
        assertEquals("first", TableChoiseActivity.oneText);
        // Text that is not JSON is accepted too.
        assertTrue(app.handleStartupJson("not json"));
        // Version 2 is refused, and a war entry is refused even next to version 1.
        assertFalse(app.handleStartupJson("{\"version\":2}"));
        assertFalse(app.handleStartupJson("{\"war\":\"x\",\"version\":1}"));
    }

    @Test
    public void profileJsonNeedsAllThreeFields() {
        ZastavkaActivity app = start();
        // true needs nickname, ochki and lastlogin all present; ochki becomes the score and
        // lastlogin the last-seen value.
        assertTrue(app.parseUserJson("{\"nickname\":\"Petya\",\"ochki\":70,\"lastlogin\":5}"));
        assertEquals(5, PlayerInfo.getInstance().getLastSeen());
        // Without lastlogin the result is false, yet the nickname and ochki read before it are
        // already stored.
        assertFalse(app.parseUserJson("{\"nickname\":\"Kolya\",\"ochki\":80}"));
        assertEquals("Kolya", PlayerInfo.getInstance().getName());
        assertEquals(80, PlayerInfo.getInstance().getScore());
        // A non-numeric ochki also makes parsing fail.
        assertFalse(app.parseUserJson("{\"nickname\":\"Kolya\",\"ochki\":\"many\",\"lastlogin\":5}"));
    }
}
