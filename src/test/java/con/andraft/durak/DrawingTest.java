/*
 * Drives TableRenderer from the test thread by calling its surface and frame callbacks the way the
 * GL thread would. The tests cover drawing the table, dragging a card out of the hand, where each
 * zone lands on screen, a card's move and highlight values, the redraws of the turn indicators,
 * and the ad banner switch. Games come from Tables.seated with seat 0 attacking after a shuffle.
 * Frames are drawn on the wall clock, because card moves only end once real time has passed.
 */
package con.andraft.durak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import con.andraft.durak.dialog.PlayerInfo;
import con.andraft.durak.layout.Card;
import con.andraft.durak.layout.TableLayout;
import con.andraft.durak.layout.Zone;
import con.andraft.durak.listener.PlayerListener;
import con.andraft.durakrus.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The table drawn as the GL thread would call TableRenderer. */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {
    @Before
    public void player() {
        PlayerInfo.getInstance().setName("Vasya");
        PlayerInfo.getInstance().setScore(500);
        // The banner starts off in every test, and only the banner test turns it on.
        ZastavkaActivity.bannerOk = false;
    }

    @After
    public void stop() {
        // Destroys every screen the test started and drains the main looper, so no timer or dialog
        // reaches the next test.
        Apps.stopAll();
    }

    /** A game for count players in which seat 0, the app's, has dealt and attacks. */
    private static SingleGameActivity dealt(int count) throws Exception {
        SingleGameActivity app = Tables.seated(count, 0, 1);
        // A random deck is dealt, then setAttackerIndex(0) makes seat 0 the attacker whatever the
        // deal chose.
        app.game.shuffleAndStart();
        app.game.setAttackerIndex(0);
        return app;
    }

    private static TableRenderer surface(Activity screen) {
        // The test calls the surface callbacks itself with a 720 x 1280 portrait surface. The
        // touch coordinates below are in that pixel space.
        TableRenderer renderer = ((PrefGLSurfaceView) screen.findViewById(R.id.pref)).getRender();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 720, 1280);
        return renderer;
    }

    private static void frames(TableRenderer renderer, long ms) throws InterruptedException {
        // Draws a frame about every 20 ms of wall time until ms milliseconds have passed, so
        // time-based moves advance between frames.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) renderer.onDrawFrame(null);
    }

    /** Draws until the dealt hand has arrived and been sorted, which turns it up. */
    private static void dealtHand(SingleGameActivity app, TableRenderer renderer) throws Exception {
        // Returns quietly after 15 s even if the hand never sorts, so the caller's own assertions
        // are what fail.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            frames(renderer, 100);
            List<Integer> hand = Tables.cards(app.game, Zone.igrokmain);
            List<Integer> sorted = new ArrayList<>(hand);
            sorted.sort(null);
            // A hand whose ids are in ascending order is taken as the sign that all six cards have
            // arrived.
            if (hand.equals(sorted)) return;
        }
    }

    private static void touch(PrefGLSurfaceView view, TableRenderer renderer, int action, float x, float y) {
        // Each event has equal down and event times and no meta state. A frame follows each event,
        // as the GL thread would draw one between touches.
        view.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
        renderer.onDrawFrame(null);
    }

    @Test
    public void theTableIsDrawnAndACardDraggedUpFromTheHandIsPlayed() throws Exception {
        // The splash screen and the four- and three-player tables are each drawn for only 100 ms,
        // which is enough to show that their layouts render without an exception. The drag itself
        // runs at two players.
        frames(surface(Apps.start(ZastavkaActivity.class, null)), 100);
        for (int count = 4; count >= 3; count--) frames(surface(dealt(count)), 100);
        SingleGameActivity app = dealt(2);
        TableRenderer renderer = surface(app);
        // The deal moves the cards in real time; the hand turns up once all six have arrived.
        dealtHand(app, renderer);
        PrefGLSurfaceView view = app.findViewById(R.id.pref);
        int first = Tables.cards(app.game, Zone.igrokmain).get(0);
        // The drag starts at y 1200, low in the 1280-pixel surface and inside the hand, and x 50
        // picks the leftmost card, which the assertion expects to be the hand's first. It then
        // rises to y 600 before release.
        touch(view, renderer, MotionEvent.ACTION_DOWN, 50, 1200);
        touch(view, renderer, MotionEvent.ACTION_MOVE, 50, 1000);
        touch(view, renderer, MotionEvent.ACTION_MOVE, 60, 600);
        touch(view, renderer, MotionEvent.ACTION_UP, 60, 600);
        assertEquals(List.of(first), Tables.cards(app.game, Zone.ctolAttack));
        assertEquals(5, Tables.cards(app.game, Zone.igrokmain).size());
    }

    @Test
    public void aDragThatStaysLowPlaysNothing() throws Exception {
        SingleGameActivity app = dealt(2);
        TableRenderer renderer = surface(app);
        dealtHand(app, renderer);
        PrefGLSurfaceView view = app.findViewById(R.id.pref);
        // This drag ends at y 1000, only 200 pixels above the start, and leaves the attack row
        // empty. The drag that ends at 600 plays its card.
        touch(view, renderer, MotionEvent.ACTION_DOWN, 50, 1200);
        touch(view, renderer, MotionEvent.ACTION_MOVE, 50, 1000);
        touch(view, renderer, MotionEvent.ACTION_UP, 50, 1000);
        assertTrue(Tables.cards(app.game, Zone.ctolAttack).isEmpty());
        // A touch that starts above the hand selects no card.
        touch(view, renderer, MotionEvent.ACTION_DOWN, 50, 900);
        touch(view, renderer, MotionEvent.ACTION_MOVE, 50, 600);
        touch(view, renderer, MotionEvent.ACTION_UP, 50, 600);
        assertTrue(Tables.cards(app.game, Zone.ctolAttack).isEmpty());
    }

    /** The screen rectangle, in normalized device coordinates, that a resting card of the zone covers. */
    private static float[] onScreen(float[] camera, Zone zone, int count, Boolean hand) {
        // A throwaway table of count placeholder cards in the measured zone. igrokmain always gets
        // a list, and it is empty unless it is the zone being measured.
        ConcurrentHashMap<Zone, CopyOnWriteArrayList<Card>> cards = new ConcurrentHashMap<>();
        CopyOnWriteArrayList<Card> list = new CopyOnWriteArrayList<>();
        for (int i = 0; i < count; i++) list.add(new Card(i, null, null));
        cards.put(zone, list);
        cards.put(Zone.igrokmain, zone == Zone.igrokmain ? list : new CopyOnWriteArrayList<>());
        // The box holds minX, minY, maxX and maxY. Seeding it with ±1e9 lets the first corner set
        // every bound.
        float[] box = {1e9f, 1e9f, -1e9f, -1e9f};
        for (int i = 0; i < count; i++) {
            float[] model = TableLayout.computeMatrix(zone, zone, -1, hand, i, 0, null, null, cards, null).clone();
            // A card spans -1..1 in x and z with y 0, so it lies in the table's x-z plane. The w
            // of 1 makes each corner a point.
            for (float[] corner : new float[][] {{1, 0, 1, 1}, {1, 0, -1, 1}, {-1, 0, 1, 1}, {-1, 0, -1, 1}}) {
                float[] world = new float[4], clip = new float[4];
                Matrix.multiplyMV(world, 0, model, 0, corner, 0);
                Matrix.multiplyMV(clip, 0, camera, 0, world, 0);
                // Dividing by w gives normalized device coordinates, in which -1..1 on both axes
                // is the visible viewport.
                float x = clip[0] / clip[3], y = clip[1] / clip[3];
                box[0] = Math.min(box[0], x);
                box[1] = Math.min(box[1], y);
                box[2] = Math.max(box[2], x);
                box[3] = Math.max(box[3], y);
            }
        }
        return box;
    }

    @Test
    public void everyZoneIsInViewAndApartForEachPlayerCount() throws Exception {
        TableRenderer renderer = surface(Apps.create(ZastavkaActivity.class, null));
        float[] camera = new float[16];
        // The camera is projection times view. Both are read from the renderer's private fields
        // after onSurfaceChanged has set them for 720 x 1280.
        Matrix.multiplyMM(camera, 0, field(renderer, "projection_matrix"), 0, field(renderer, "view_matrix"), 0);
        for (int players = 2; players <= 4; players++) {
            // Zone.baseZ places opponents' hands by the static DurakGame.playerCount, so that
            // value is set for each count before measuring.
            DurakGame.playerCount = players;
            List<float[]> boxes = new ArrayList<>();
            List<Zone> zones = new ArrayList<>(List.of(Zone.igrokmain, Zone.ctolAttack, Zone.coloda, Zone.bitoe, Zone.razdavatel));
            // Only players - 1 opponent zones take part: igrok1 at two players, igrok1 and igrok2
            // at three, and all three at four.
            zones.addAll(List.of(Zone.igrok1, Zone.igrok2, Zone.igrok3).subList(0, players - 1));
            // The main hand is measured open with hand true, so it is tilted and fanned. Every
            // other zone passes null.
            for (Zone zone : zones) boxes.add(onScreen(camera, zone, 6, zone == Zone.igrokmain ? true : null));
            // Defense is measured apart from the other zones because it is meant to overlap the
            // attack row.
            float[] defense = onScreen(camera, Zone.ctolDeffense, 6, false);
            for (int i = 0; i < boxes.size(); i++) {
                float[] a = boxes.get(i);
                assertTrue(zones.get(i) + " in view with " + players, a[0] >= -1 && a[1] >= -1 && a[2] <= 1 && a[3] <= 1);
                for (int j = 0; j < i; j++) {
                    float[] b = boxes.get(j);
                    // Two boxes clash only if their ranges overlap on both x and y. The strict
                    // comparisons let boxes share an edge.
                    assertFalse(zones.get(i) + " on " + zones.get(j) + " with " + players, a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3]);
                }
            }
            // Defense lies over the attack row, shifted so that both show.
            float[] attack = boxes.get(1);
            // NDC y grows upward, so defense[1] < attack[1] puts the defense row lower on screen
            // and defense[0] > attack[0] starts it further right. This matches Zone's x of 2.3
            // against 2.
            assertTrue(defense[0] > attack[0] && defense[1] < attack[1]);
        }
        // The splash zone with six cards turned up must also fit inside the viewport.
        float[] splash = onScreen(camera, Zone.razdavatelZastavka, 6, true);
        assertTrue(splash[0] >= -1 && splash[2] <= 1 && splash[1] >= -1 && splash[3] <= 1);
    }

    private static float[] field(TableRenderer renderer, String name) throws Exception {
        Field field = TableRenderer.class.getDeclaredField(name);
        field.setAccessible(true);
        // Field.get returns the renderer's own array, and the test only reads it.
        return (float[]) field.get(renderer);
    }

    @Test
    public void cardMovesAndHighlight() throws Exception {
        // Collects every card for which onMoveFinished fires.
        List<Card> joined = new ArrayList<>();
        PlayerListener seat = new PlayerListener() {
            @Override
            public void onMoveFinished(Card card) {
                joined.add(card);
            }

            @Override
            public void onMoveStarted(Card card) {
            }
        };
        ConcurrentHashMap<Zone, CopyOnWriteArrayList<Card>> table = new ConcurrentHashMap<>();
        table.put(Zone.igrokmain, new CopyOnWriteArrayList<>());
        Card card = new Card(20, seat, null);
        table.get(Zone.igrokmain).add(card);
        card.setSourceZone(Zone.igrokmain);
        card.deal(1);
        // Highlight counts only for a card that has arrived in the hand.
        card.setHighlight(true);
        assertEquals(2f, card.getHighlightValue(), 0);
        card.computeLayout(null, null, false, table);
        assertTrue(joined.isEmpty());
        // Sleeping past a second lets the dealt move end by the wall clock, so the next
        // computeLayout reports the card's arrival.
        Thread.sleep(1100);
        card.computeLayout(null, null, false, table);
        assertEquals(List.of(card), joined);
        assertEquals(Zone.igrokmain, card.getTargetZone());
        // Once the card has arrived, true gives 1 and false gives 0. null goes back to 2, the
        // value seen before arrival.
        card.setHighlight(true);
        assertEquals(1f, card.getHighlightValue(), 0);
        card.setHighlight(false);
        assertEquals(0f, card.getHighlightValue(), 0);
        card.setHighlight(null);
        assertEquals(2f, card.getHighlightValue(), 0);

        // The assertions fix these mappings: a target of coloda reads back as razdavatel, and
        // moveTo(bitoe) sets bitoe as the source and razdavatelZastavka as the target.
        card.setTargetZone(Zone.coloda);
        assertEquals(Zone.razdavatel, card.getTargetZone());
        card.moveTo(Zone.bitoe);
        assertEquals(Zone.bitoe, card.getSourceZone());
        assertEquals(Zone.razdavatelZastavka, card.getTargetZone());
        assertEquals(con.andraft.durak.layout.Suit.bybu, card.getSuit());
        // With rank = id % 9, id 20 has rank 2 and id 3 has rank 3, yet the assertion expects 20
        // to compare higher.
        assertTrue(card.compareTo(new Card(3, null, null)) > 0);
    }

    @Test
    public void theCountdownRingAndTheTurnBorderRedrawOnlyWhileTheyRun() throws Exception {
        SingleGameActivity app = Tables.seated(2, 0, 1);
        // indikator is the view inside seat 1's UserView. Its invalidations show whether the
        // border pulse or the countdown ring is being redrawn.
        View ring = app.seatViews.get(1).findViewById(R.id.indikator);
        app.seatViews.get(1).setHod(true);
        app.seatViews.get(1).setHod(null);
        // Turning the turn flag on and then to null leaves no border. The flag is cleared
        // afterwards, so only later redraws count.
        shadowOf(ring).clearWasInvalidated();
        // Apps.pass moves the paused frame clock in 16 ms steps, so anything the view posts again
        // also runs.
        Apps.pass(Duration.ofSeconds(1));
        assertFalse("a border no longer shown stops pulsing", shadowOf(ring).wasInvalidated());

        app.seatViews.get(1).setIndicatorAnimating(true);
        shadowOf(ring).clearWasInvalidated();
        Apps.pass(Duration.ofMillis(500));
        assertTrue("the ring grows on screen", shadowOf(ring).wasInvalidated());
        shadowOf(ring).clearWasInvalidated();
        // Stopping the ring invalidates the view once more, so the last ring drawn is wiped.
        app.seatViews.get(1).setIndicatorAnimating(false);
        assertTrue("a stopped ring is cleared", shadowOf(ring).wasInvalidated());
    }

    @Test
    public void theBannerShowsOnlyWhenTheConfigAllowsIt() {
        // This screen is only created, and it reads bannerOk while being created, so each screen
        // shows the value set before it.
        LinearLayout ad = Apps.create(SingleGameActivity.class, Tables.game(0, 2, 20, 1)).findViewById(R.id.adView);
        assertEquals(View.GONE, ad.getVisibility());
        ZastavkaActivity.bannerOk = true;
        ad = Apps.create(SingleGameActivity.class, Tables.game(0, 3, 20, 1)).findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(ad.getChildAt(0) instanceof AdView);
    }
}
