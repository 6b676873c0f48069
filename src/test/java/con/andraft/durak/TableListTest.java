/*
 * Tests the table list screen under Robolectric against other players driven as Servers peers.
 * Before each test, player() resets the shared PlayerInfo singleton and the screen's saved
 * preferences. list() opens the screen at a level, table() seats another player at a new table,
 * row() finds a row by its names text, and tap() clicks that row. Each test waits through
 * Apps.idleUntil for the asynchronous result it checks. After each test, stop() stops the started
 * activities and closes every peer the test opened.
 */
package con.andraft.durak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import con.andraft.durak.dialog.PlayerInfo;
import con.andraft.durak.views.TableInfo;
import con.andraft.durakrus.R;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The table list, daily reward and ads, creating and joining a table, the idle timeout and the profile sync. */
@RunWith(RobolectricTestRunner.class)
public class TableListTest {
    /**
     * Static so the count carries across tests: JUnit makes a new instance per test, so an
     * instance field would start at 0 every time.
     */
    private static int nextTest = 0;
    /**
     * Each peer a test opens is kept here so that stop() closes it after the test, whether the
     * test passed or failed.
     */
    private final List<Servers.Peer> peers = new ArrayList<>();
    /** Names of each test's own, so that a table of one test is not taken for another's. */
    private String masha, sasha, petya;

    @Before
    public void player() {
        // The first test gets 0 and its players "Masha0", "Sasha0" and "Petya0"; the next test
        // gets 1.
        int n = nextTest++;
        masha = "Masha" + n;
        sasha = "Sasha" + n;
        petya = "Petya" + n;
        PlayerInfo p = PlayerInfo.getInstance();
        // A new Google id per test, so the profile that the sync test reads back under this id
        // cannot come from an earlier test.
        p.setGoogleId("list-" + System.nanoTime());
        p.setName("Vasya");
        p.setScore(100);
        // Last seen just now is under a day, so no daily reward row is added; rewardThresholds
        // shows half a day giving none.
        p.setLastSeen(System.currentTimeMillis());
        p.setAvatar(null);
        // Clears what the screen stored under its preference name, so that one test's choices do
        // not reach the next. Mode 0 is MODE_PRIVATE.
        RuntimeEnvironment.getApplication().getSharedPreferences("TableChoiseActivity", 0).edit().clear().commit();
    }

    @After
    public void stop() throws Exception {
        Apps.stopAll();
        for (Servers.Peer peer : peers) peer.close();
    }

    private TableChoiseActivity list(int level) {
        TableChoiseActivity list = Apps.start(TableChoiseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TableChoiseActivity.class).putExtra("level", level));
        // A set adapter is taken as the sign that the screen is ready for rows to be looked up.
        Apps.idleUntil(() -> list.listView.getAdapter() != null);
        return list;
    }

    /** Another player's table at the level, with its creator seated. */
    private Servers.Peer table(int level, int maxGamers, int coins, String creator) throws Exception {
        // The peer's first message asks for a new table with these settings and carries the
        // creator's user info.
        Servers.Peer peer = new Servers.Peer(new JSONObject().put("#sc", "new_stol").put("level", level)
                .put("maxgamers", maxGamers).put("maxcoins", coins).put("userinfo", Servers.user(creator, 500)));
        peers.add(peer);
        // Reads up to the "kreslo" message that seats the creator, so the table exists before a
        // test opens the list for that level.
        peer.next("kreslo");
        return peer;
    }

    private static TableInfo row(TableChoiseActivity list, String names) {
        // Matches the whole names text, in which each name is followed by ", ". A null result is
        // how tests check that a table has left the list.
        for (TableInfo t : list.tables) if (names.equals(t.getNames())) return t;
        return null;
    }

    private static void tap(TableChoiseActivity list, TableInfo row) {
        // The one adapter item beyond the rows is the footer, which ListView places after them. A
        // row's index in tables is therefore its click position.
        int position = list.tables.indexOf(row);
        list.listView.performItemClick(null, position, position);
    }

    @Test
    public void theListShowsTheLevelsTablesFollowsTheirChangesAndEachModeAsksAgain() throws Exception {
        table(1, 3, 20, masha);
        TableChoiseActivity list = list(1);
        TableInfo table = row(list, masha + ", ");
        assertEquals(1, table.getGamerCount());
        // One adapter item more than there are rows: the footer that creates a table.
        assertEquals(list.tables.size() + 1, list.listView.getAdapter().getCount());

        // A second player enters Masha's table by its id. The open list must then show both names
        // without being reloaded.
        Servers.Peer joiner = new Servers.Peer(new JSONObject().put("#sc", "enter_stol").put("table_id", table.getTableId())
                .put("level", 1).put("maxgamers", 3).put("maxcoins", 20).put("userinfo", Servers.user(sasha, 300)));
        peers.add(joiner);
        Apps.idleUntil(() -> row(list, masha + ", " + sasha + ", ") != null);
        // Closing the joiner frees its seat, and the row drops back to Masha alone.
        joiner.close();
        Apps.idleUntil(() -> row(list, masha + ", ") != null);

        table(2, 2, 200, petya);
        ((RadioGroup) list.findViewById(R.id.radioGroup1)).check(R.id.radio2);
        Apps.idleUntil(() -> row(list, petya + ", ") != null);
        assertEquals(null, row(list, masha + ", "));
    }

    @Test
    public void aLevelWithoutTablesShowsTheEmptyRow() {
        // No peer makes a table at level -1, so the list holds only the placeholder row.
        TableChoiseActivity list = list(-1);
        Apps.idleUntil(() -> !list.tables.isEmpty());
        assertEquals(1, list.tables.size());
        assertEquals("ПУСТО", list.tables.get(0).getNames());
    }

    @Test
    public void theHigherModesOpenAt200And2000Points() {
        // At 2000 points both higher modes are open. At 1999 the second mode, which opens at 200,
        // stays enabled and the third does not.
        PlayerInfo.getInstance().setScore(2000);
        RadioGroup modes = list(-1).findViewById(R.id.radioGroup1);
        assertTrue(modes.getChildAt(1).isEnabled());
        assertTrue(modes.getChildAt(2).isEnabled());
        PlayerInfo.getInstance().setScore(1999);
        modes = list(-1).findViewById(R.id.radioGroup1);
        assertTrue(modes.getChildAt(1).isEnabled());
        assertFalse(modes.getChildAt(2).isEnabled());
    }

    @Test
    public void theDailyRewardRowShowsAnAdThatCreditsItsPoints() {
        // Four days away falls between the 3-day and 7-day thresholds, so the row offers 60
        // points; 100 + 60 = 160.
        PlayerInfo.getInstance().setLastSeen(System.currentTimeMillis() - 4 * 86400000L);
        TableChoiseActivity list = list(-1);
        TableInfo reward = row(list, "Получить 60 очков");
        // The stub interstitial loads and then opens and closes at once on the main thread, so the
        // credit comes without a user closing the ad.
        tap(list, reward);
        Apps.idleUntil(() -> PlayerInfo.getInstance().getScore() == 160);
        // The row is removed once credited, so the same reward cannot be taken twice.
        assertFalse(list.tables.contains(reward));
    }

    @Test
    public void aTableTooDearOffersAnAdFor40() throws Exception {
        // The stake of 100 is over the player's 50 points. Tapping therefore offers an ad instead
        // of a seat: 50 + 40 = 90, and no game screen starts.
        table(1, 2, 100, masha);
        PlayerInfo.getInstance().setScore(50);
        TableChoiseActivity list = list(1);
        tap(list, row(list, masha + ", "));
        Apps.idleUntil(() -> PlayerInfo.getInstance().getScore() == 90);
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void rewardThresholds() {
        TableChoiseActivity list = list(-1);
        long day = 86400000L;
        // Half a day gives no row, and just over 1, 3 and 7 days give 20, 60 and 100 points. The
        // extra minute keeps each case past its boundary while time moves on during the test.
        long[] lastSeen = {day / 2, day + 60000, 3 * day + 60000, 7 * day + 60000};
        String[] rows = {null, "Получить 20 очков", "Получить 60 очков", "Получить 100 очков"};
        for (int i = 0; i < lastSeen.length; i++) {
            // Cleared each round, so that the first entry is the row just added or the list is
            // empty.
            list.tables.clear();
            PlayerInfo.getInstance().setLastSeen(System.currentTimeMillis() - lastSeen[i]);
            list.addDailyReward();
            assertEquals(rows[i], list.tables.isEmpty() ? null : list.tables.get(0).getNames());
        }
        // One reward row at a time.
        list.addDailyReward();
        assertEquals(1, list.tables.size());
    }

    @Test
    public void theFooterCreatesATableWithTheChosenStakeAndPlayers() {
        // With 50 points the 40 stake is affordable and the 60 stake is not.
        PlayerInfo.getInstance().setScore(50);
        TableChoiseActivity list = list(1);
        list.footerView.performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(dialog.findViewById(R.id.radioStavka40).isEnabled());
        assertFalse(dialog.findViewById(R.id.radioStavka60).isEnabled());
        ((RadioGroup) dialog.findViewById(R.id.radioStavka)).check(R.id.radioStavka40);
        ((RadioGroup) dialog.findViewById(R.id.radioMaxGamers)).check(R.id.radioGamers3);
        dialog.findViewById(R.id.but_finish_tableCreate).performClick();

        Apps.idleUntil(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
        Intent game = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(SingleGameActivity.class.getName(), game.getComponent().getClassName());
        // A table being created has no server id yet, so the game screen gets 0.
        assertEquals(0, game.getLongExtra("idTable", -1));
        assertEquals(40, game.getIntExtra("coins", 0));
        assertEquals(3, game.getIntExtra("max", 0));
        assertEquals(1, game.getIntExtra("level", 0));
    }

    @Test
    public void stakesFollowTheModeAndTheScore() {
        PlayerInfo.getInstance().setScore(2500);
        TableChoiseActivity list = list(1);
        RadioGroup stakes;
        // The three modes have the same four stakes scaled by 1, 10 and 100. With 2500 points
        // every stake in modes 1 and 2 is enabled, but in mode 3 only 2000 is.
        String[][] texts = {{"20", "40", "60", "100"}, {"200", "400", "600", "1000"}, {"2000", "4000", "6000", "10000"}};
        for (int mode = 1; mode <= 3; mode++) {
            // The dialog is given the mode negated, -1 to -3.
            new con.andraft.durak.dialog.CreateTableDialog(list).showWithMultiplier(-mode);
            stakes = ShadowDialog.getLatestDialog().findViewById(R.id.radioStavka);
            for (int i = 0; i < 4; i++) {
                RadioButton stake = (RadioButton) stakes.getChildAt(i);
                assertEquals(texts[mode - 1][i], stake.getText().toString());
                assertEquals(Integer.parseInt(texts[mode - 1][i]) <= 2500, stake.isEnabled());
            }
        }
    }

    @Test
    public void tappingATableWithAFreeSeatOpensTheGameThere() throws Exception {
        // A four-seat table with one player and a stake of 60, which is within the player's 100
        // points. Tapping it seats the player, and the game screen gets that table's id, stake and
        // size.
        table(1, 4, 60, masha);
        TableChoiseActivity list = list(1);
        TableInfo table = row(list, masha + ", ");
        tap(list, table);
        Apps.idleUntil(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
        Intent game = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(table.getTableId(), game.getLongExtra("idTable", 0));
        assertEquals(60, game.getIntExtra("coins", 0));
        assertEquals(4, game.getIntExtra("max", 0));
    }

    @Test
    public void aListLeftIdleForAMinuteShowsDisconnect() {
        TableChoiseActivity list = list(1);
        // Just past a minute without activity, the screen shows its disconnect dialog and clears
        // its loading flag.
        Apps.pass(Duration.ofSeconds(61));
        View dialog = list.dialog.getWindow().getDecorView();
        assertTrue(list.dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.linearVersionFalse).getVisibility());
        assertEquals(list.getString(R.string.disconnect), ((TextView) dialog.findViewById(R.id.messageFromServerToClose)).getText().toString());
        assertFalse(list.loading);
    }

    @Test
    public void eachReturnToTheListSyncsTheProfileAndUploadsAChangedAvatar() throws Exception {
        // Written to the app's files as avatar.png. The first byte, 0x89, is outside ASCII, so the
        // bytes must survive the upload unchanged.
        byte[] avatar = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("avatar.png", 0)) {
            out.write(avatar);
        }
        // Marks the profile as changed, so returning to the list uploads the avatar as well as
        // syncing.
        OptionsActivity.profileChanged = true;
        // A name with characters that a path reserves arrives as it is.
        PlayerInfo.getInstance().setName("Va/sya%");
        list(1);
        // The flag going back to false marks the sync as finished.
        Apps.idleUntil(() -> !OptionsActivity.profileChanged);
        String id = PlayerInfo.getInstance().getGoogleId();
        // Reads the stored profile back from the web server by the player's Google id.
        JSONObject profile = new JSONObject(Servers.call("GET", "https://www.cardgame.example/durak/rest/x/0/" + id)[1]);
        assertEquals("Va/sya%", profile.getString("nickname"));
        // The 100 points set in player().
        assertEquals(100, profile.getInt("ochki"));
        assertEquals(PlayerInfo.getInstance().getRegistrationId(), profile.getString("token"));
        // ISO-8859-1 maps each byte to one char, so comparing the texts compares the uploaded
        // bytes one by one.
        assertEquals(new String(avatar, "ISO-8859-1"), Servers.call("GET", "http://avatars.example/images/avatar/" + id + ".png")[1]);
    }

    /**
     * One table entry in the shape the server sends: id, seats, stake and the names text.
     */
    private static String entry(long id, int maxGamers, int coins, String names) throws Exception {
        return new JSONObject().put("table_id", id).put("maxgamers", maxGamers).put("maxcoins", coins).put("names", names).toString();
    }

    @Test
    public void listAndUpdateRulesAndTableCounts() throws Exception {
        TableChoiseActivity list = list(-1);
        // Tables nobody sits at are left out of a list.
        new TableListParser(list, "{\"tables_info\":[" + entry(5, 3, 20, "A, B, ") + "," + entry(6, 2, 20, "") + "]}").run();
        assertEquals(1, list.tables.size());
        TableInfo five = list.tables.get(0);
        assertEquals(2, five.getGamerCount());
        assertTrue(five.canJoin());
        // A single entry with a known id updates that row in place, here to three of three seats,
        // which makes it full.
        new TableListParser(list, entry(5, 3, 20, "A, B, C, ")).run();
        assertEquals(3, five.getGamerCount());
        assertFalse("a full table", five.canJoin());
        // A new id adds a row. Its stake of 200 is over the player's 100 points, so it cannot be
        // joined.
        new TableListParser(list, entry(7, 2, 200, "D, ")).run();
        assertEquals(2, list.tables.size());
        assertFalse("a table too dear", list.tables.get(1).canJoin());
        // Emptying both tables removes them and leaves only the placeholder row, whose id is -1.
        new TableListParser(list, entry(5, 3, 20, "")).run();
        new TableListParser(list, entry(7, 2, 200, "")).run();
        assertEquals(1, list.tables.size());
        assertEquals(-1, list.tables.get(0).getTableId());
        // An error reply closes the screen.
        new TableListParser(list, "{\"error\":1}").run();
        assertTrue(list.isFinishing());
    }
}
