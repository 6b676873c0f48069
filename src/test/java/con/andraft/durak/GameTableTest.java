/*
 * Plays table scenarios between SingleGameActivity and a second client connected as Servers.Peer,
 * which is opened with a first JSON message, sends messages and waits for the next message
 * carrying a given key. A watcher peer subscribes to a level that belongs to each test and reports
 * new tables, so a test finds its own table by the creator's name. A static counter gives each
 * test fresh names and its own level. The scenarios cover seating and the ready button, the deal
 * message, a round of attack, cover and pass, a full game's payout, chat and smiles, countdown
 * expiry, leaving mid-game and a full table.
 */
package con.andraft.durak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import con.andraft.durak.dialog.PlayerInfo;
import con.andraft.durak.dialog.RequestDialog;
import con.andraft.durak.layout.Zone;
import con.andraft.durak.views.user.UserView;
import con.andraft.durakrus.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A game table against the game stand-in, the other seat played by a plain client. */
@RunWith(RobolectricTestRunner.class)
public class GameTableTest {
    /**
     * Kept static so that each test in the run draws its own index.
     */
    private static int nextTest = 0;
    private final List<Servers.Peer> peers = new ArrayList<>();
    private String me, masha;
    /** A level of each test's own, so that its watcher sees its tables only. */
    private int level;
    private Servers.Peer watcher;

    @Before
    public void player() throws Exception {
        int n = nextTest++;
        me = "Vasya" + n;
        masha = "Masha" + n;
        level = 100 + n;
        PlayerInfo p = PlayerInfo.getInstance();
        // nanoTime keeps the Google id different in every test.
        p.setGoogleId("game-" + System.nanoTime());
        p.setName(me);
        p.setScore(500);
        p.setAvatar(null);
        // Preferences are cleared so that the win, defeat and record counts start from nothing.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        ZastavkaActivity.bannerOk = false;
        // stolchoise on this level subscribes the watcher. The first tables_info is consumed here,
        // so tableOf only reads later table_id messages.
        watcher = peer(new JSONObject().put("#sc", "stolchoise").put("level", level));
        watcher.next("tables_info");
    }

    @After
    public void stop() throws Exception {
        Apps.stopAll();
        for (Servers.Peer peer : peers) peer.close();
    }

    private Servers.Peer peer(JSONObject first) throws Exception {
        Servers.Peer peer = new Servers.Peer(first);
        peers.add(peer);
        return peer;
    }

    private long tableOf(String name) throws Exception {
        // Blocks on each new table_id until one lists only this player. names puts ", " after each
        // name, so such a table reads "name, ".
        for (JSONObject t = watcher.next("table_id"); ; t = watcher.next("table_id")) {
            if (t.getString("names").equals(name + ", ")) return t.getLong("table_id");
        }
    }

    private Servers.Peer join(long table, String name, int max) throws Exception {
        // enter_stol joins an existing table. Its maxgamers and maxcoins have to agree with the
        // table the app opened.
        return peer(new JSONObject().put("#sc", "enter_stol").put("table_id", table).put("level", level)
                .put("maxgamers", max).put("maxcoins", 20).put("userinfo", Servers.user(name, 300)));
    }

    /** The app creates a table for two; Masha joins it. */
    private SingleGameActivity createdWithMasha(Servers.Peer[] mashaOut) throws Exception {
        SingleGameActivity app = Apps.start(SingleGameActivity.class, Tables.game(0, 2, 20, level));
        mashaOut[0] = join(tableOf(me), masha, 2);
        // The joining client gets seat 1, which leaves the creating app in seat 0.
        assertEquals(1, mashaOut[0].next("kreslo").getInt("kreslo"));
        Apps.idleUntil(() -> app.readyShown);
        return app;
    }

    /** Masha creates a table for two and deals the given deck once the app has joined and both are ready. */
    private SingleGameActivity joinedToMasha(Servers.Peer[] mashaOut, String deal, int firstAttacker) throws Exception {
        Servers.Peer m = peer(new JSONObject().put("#sc", "new_stol").put("level", level).put("maxgamers", 2)
                .put("maxcoins", 20).put("userinfo", Servers.user(masha, 300)));
        mashaOut[0] = m;
        SingleGameActivity app = Apps.start(SingleGameActivity.class, Tables.game(tableOf(masha), 2, 20, level));
        // The app's userinfo reaching the other client shows that the app has entered the table.
        m.next("userinfo");
        Apps.idleUntil(() -> app.readyShown);
        assertEquals(1, app.mySeat);
        // ready carries the seat that is ready. Here the other client marks its own seat 0, and
        // the app's click below sends 1.
        m.send(new JSONObject().put("ready", 0));
        Apps.idleUntil(() -> app.seatViews.get(0).isReady());
        app.rightButton.performClick();
        assertEquals(1, m.next("ready").getInt("ready"));
        // c1 is the deck in the order seat 1 restores it, and firsthod names the first attacker.
        m.send(new JSONObject().put("c1", deal).put("firsthod", firstAttacker));
        Apps.idleUntil(() -> app.game.getGameState() == Stage.igra);
        return app;
    }

    private static final int[] APP_HAND = {2, 3, 11, 12, 35, 34};
    /**
     * With trump 27..35, the app holds the two highest trumps, 35 and 34. The other client holds
     * 33 and low cards of suits 0 and 1.
     */
    private static final int[] MASHA_HAND = {0, 1, 8, 9, 10, 33};

    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static MotionEvent up(float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
    }

    @Test
    public void seatingPlacesTheOtherPlayerAndShowsReadyOnceTheTableIsFull() throws Exception {
        Servers.Peer[] m = new Servers.Peer[1];
        SingleGameActivity app = createdWithMasha(m);
        assertEquals(0, app.mySeat);
        UserView other = app.findViewById(R.id.lvUser1);
        assertEquals(other, app.seatViews.get(1));
        assertEquals(masha, other.getUser().getName());
        Apps.idleUntil(() -> other.getUser().getAvatar() != null);
        assertEquals(View.VISIBLE, app.rightButton.getVisibility());
        assertEquals(text(R.string.ready), app.rightButton.getText().toString());
        assertEquals(me, m[0].next("tables_info").getJSONObject("tables_info").getJSONArray("users").getJSONObject(0).getString("name"));
    }

    @Test
    public void whenBothAreReadySeatZeroDealsAndSendsTheOtherSeatItsDeck() throws Exception {
        Servers.Peer[] m = new Servers.Peer[1];
        SingleGameActivity app = createdWithMasha(m);
        app.rightButton.performClick();
        assertEquals(0, m[0].next("ready").getInt("ready"));
        m[0].send(new JSONObject().put("ready", 1));
        JSONObject deal = m[0].next("c1");
        assertEquals(Stage.igra, app.game.getGameState());
        List<Integer> c1 = new ArrayList<>();
        // The deck travels as comma-separated card ids.
        for (String id : deal.getString("c1").split(",")) c1.add(Integer.parseInt(id));
        assertEquals(36, c1.size());
        // Seat 1's deck ends with seat 0's hand and has its own before.
        assertEquals(c1.subList(30, 36), Tables.cards(app.game, Zone.igrokmain));
        assertEquals(c1.subList(24, 30), Tables.cards(app.game, Zone.igrok1));
        assertEquals(app.game.buildSavedState().getInt("firsthod"), deal.getInt("firsthod"));
    }

    @Test
    public void aRoundOfAttackCoverAndPassGoesToTheOtherSeatAndBack() throws Exception {
        Servers.Peer[] m = new Servers.Peer[1];
        SingleGameActivity app = joinedToMasha(m, Tables.deal(27, APP_HAND, MASHA_HAND), 1);
        assertEquals(Arrays.asList(2, 3, 11, 12, 35, 34), Tables.cards(app.game, Zone.igrokmain));

        app.onCardDropped(0);
        // hod names the acting seat and card the hand index. The app dropped index 0, which is
        // card 2.
        JSONObject attack = m[0].next("hod");
        assertEquals(1, attack.getInt("hod"));
        assertEquals(0, attack.getInt("card"));
        // The other client's index 2 is 8, rank 8 of suit 0, which covers 2. perevod false marks a
        // cover, not a transfer.
        m[0].send(new JSONObject().put("hod", 0).put("card", 2).put("perevod", false));
        Apps.idleUntil(() -> app.leftButton.getText().toString().equals(text(R.string.pas)));
        app.leftButton.performClick();
        assertEquals(1, m[0].next("pas").getInt("pas"));

        // Both cards go to the discard and the app draws back up to six.
        assertEquals(Arrays.asList(2, 8), Tables.cards(app.game, Zone.bitoe));
        assertEquals(6, Tables.cards(app.game, Zone.igrokmain).size());
        // The defender who covered attacks next.
        m[0].send(new JSONObject().put("hod", 0).put("card", 0).put("perevod", false));
        Apps.idleUntil(() -> app.leftButton.getText().toString().equals(text(R.string.take)));
    }

    @Test
    public void aGamePlayedToTheEndPaysTheWinnerAndStoresTheWin() throws Exception {
        Servers.Peer[] m = new Servers.Peer[1];
        SingleGameActivity app = joinedToMasha(m, Tables.deal(27, APP_HAND, MASHA_HAND), 1);
        // The app attacks with a card each round and Masha takes, until the app has none left.
        for (int round = 0; round < 40 && PlayerInfo.getInstance().getScore() == 500; round++) {
            app.onCardDropped(0);
            m[0].next("hod");
            // getcards 0 has seat 0, the other client, take the cards on the table.
            m[0].send(new JSONObject().put("getcards", 0));
            Apps.idleUntil(() -> app.leftButton.getText().toString().equals(text(R.string.pas)));
            app.leftButton.performClick();
            m[0].next("pas");
        }
        // 500 plus the 20 the table plays for. The win count and the record are kept in default
        // preferences.
        assertEquals(520, PlayerInfo.getInstance().getScore());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("win", 0));
        assertEquals(520, PreferenceManager.getDefaultSharedPreferences(app).getInt("record", 0));
        assertEquals(text(R.string.ready), app.rightButton.getText().toString());
    }

    @Test
    public void chatSmilesAndThePlayerDialogReachTheTable() throws Exception {
        Servers.Peer[] m = new Servers.Peer[1];
        SingleGameActivity app = createdWithMasha(m);
        app.findViewById(R.id.chat_button).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edittext_sendMessage)).setText("Привет");
        ShadowDialog.getLatestDialog().findViewById(R.id.but_sendMessage).performClick();
        JSONObject chat = m[0].next("mes");
        assertEquals("Привет", chat.getString("mes"));
        // stul is the sender's seat, and here that is the app's seat 0.
        assertEquals(0, chat.getInt("stul"));

        m[0].send(new JSONObject().put("mes", "Здравствуй").put("stul", 1));
        // A message from seat 1 appears in the message view of lvUser1.
        TextView said = app.findViewById(R.id.lvUser1).findViewById(R.id.message);
        Apps.idleUntil(() -> said.getText().toString().equals("Здравствуй"));
        // Longer than a read: one of the two runs has a letter cut by a read's end, however the message starts.
        String longText = "ж".repeat(600) + "a" + "ж".repeat(600);
        m[0].send(new JSONObject().put("mes", longText).put("stul", 1));
        // The whole text, ж letters included, must arrive unchanged.
        Apps.idleUntil(() -> said.getText().toString().equals(longText));

        View lvmain = app.findViewById(R.id.lvmain);
        app.onTouch(lvmain, up(1, 1));
        app.findViewById(R.id.smile_button).performClick();
        View grid = app.findViewById(R.id.imSmiles);
        Apps.idleUntil(() -> grid.getWidth() > 0);
        // A tap at 5/8 of the grid's width and 1/8 of it down is expected to pick smile 3.
        app.onTouch(grid, up(grid.getWidth() * 5 / 8f, grid.getWidth() / 8f));
        assertEquals(3, m[0].next("smile").getInt("smile"));

        app.onTouch(app.findViewById(R.id.lvUser1), up(1, 1));
        // Tapping the other seat's view opens its player dialog, and its send button starts a
        // message addressed by name.
        assertEquals(masha, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.nameDialogText)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.butSendMessage).performClick();
        assertEquals(masha + ", ", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edittext_sendMessage)).getText().toString());
    }

    @Test
    public void anotherSeatsCountdownEndingAsksTheServerToCheckThatSeat() throws Exception {
        Servers.Peer[] m = new Servers.Peer[1];
        SingleGameActivity app = createdWithMasha(m);
        app.rightButton.performClick();
        m[0].next("ready");
        // With the app ready and the other seat not, 31 s lets that seat's countdown run out. The
        // next 4 s let the server's check and the disconnect go through.
        Apps.pass(Duration.ofSeconds(31));
        Apps.pass(Duration.ofSeconds(4));
        // next returns null here, because the server has ended the other client's connection.
        assertNull("the server ended Masha's connection", m[0].next("nothing after the check"));
        Apps.idleUntil(() -> app.seatViews.get(1).getUser() == null);
    }

    @Test
    public void theOwnCountdownEndingOutsideAGameLeavesTheTable() throws Exception {
        Servers.Peer[] m = new Servers.Peer[1];
        SingleGameActivity app = createdWithMasha(m);
        m[0].send(new JSONObject().put("ready", 1));
        Apps.idleUntil(() -> app.seatViews.get(1).isReady());
        // Now the other seat is ready and the app is not, so it is the app's own countdown that
        // runs out.
        Apps.pass(Duration.ofSeconds(31));
        assertTrue(app.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(app).getResultCode());
        assertEquals(GameMode.prostoi, shadowOf(app).getResultIntent().getSerializableExtra("finish"));
    }

    private SingleGameActivity dealtWithMasha(Servers.Peer[] m) throws Exception {
        SingleGameActivity app = createdWithMasha(m);
        app.rightButton.performClick();
        m[0].send(new JSONObject().put("ready", 1));
        m[0].next("c1");
        return app;
    }

    @Test
    public void aPlayerLeavingMidGameSettlesTheResults() throws Exception {
        Servers.Peer[] m = new Servers.Peer[1];
        SingleGameActivity app = dealtWithMasha(m);
        // Closing the other client's connection after the deal counts as that player leaving. The
        // app is paid the 20, and the table and its seat are cleared.
        m[0].close();
        Apps.idleUntil(() -> PlayerInfo.getInstance().getScore() == 520);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("win", 0));
        assertEquals(Stage.empty, app.game.getGameState());
        assertNull(app.seatViews.get(1).getUser());
    }

    @Test
    public void leavingAfterReadyCostsTheStake() throws Exception {
        Servers.Peer[] m = new Servers.Peer[1];
        SingleGameActivity app = dealtWithMasha(m);
        // Destroying the screen after the deal costs the app the stake, 500 - 20 = 480, and
        // records a defeat.
        Apps.controller(app).pause().stop().destroy();
        assertEquals(480, PlayerInfo.getInstance().getScore());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("defeats", 0));
    }

    @Test
    public void aFullTableSendsThePlayerBackToTheListWithAMessage() throws Exception {
        peer(new JSONObject().put("#sc", "new_stol").put("level", level).put("maxgamers", 2)
                .put("maxcoins", 20).put("userinfo", Servers.user(masha, 300)));
        long table = tableOf(masha);
        // A third client takes the second seat, so the table is full before the app arrives.
        join(table, "Petya", 2).next("kreslo");
        TableChoiseActivity list = Apps.start(TableChoiseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TableChoiseActivity.class).putExtra("level", level));
        Apps.idleUntil(() -> list.listView.getAdapter() != null);
        // The list screen is stopped, as it would be under the game screen.
        Apps.controller(list).pause().stop();

        Intent game = Tables.game(table, 2, 20, level);
        SingleGameActivity app = Apps.start(SingleGameActivity.class, game);
        Apps.idleUntil(app::isFinishing);
        // The game screen's result is delivered by hand, as the platform would deliver it on
        // return.
        list.onActivityResult(1, shadowOf(app).getResultCode(), shadowOf(app).getResultIntent());
        RequestDialog message = list.dialog;
        // The dialog was taken before the restart. Once the list resumes, it must be showing the
        // table-full text from the server.
        Apps.controller(list).restart().start().resume();
        assertTrue(message.isShowing());
        assertEquals(View.VISIBLE, message.findViewById(R.id.linearContentFromServer).getVisibility());
        assertEquals(text(R.string.tableIsFull), ((TextView) message.findViewById(R.id.messageFromServerToContinue)).getText().toString());
    }
}
