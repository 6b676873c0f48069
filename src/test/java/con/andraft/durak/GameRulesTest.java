/*
 * Checks the game rules on tables built the way the app builds them: which cards may cover or
 * transfer an attack, that further attacks match a rank already on the table, how a round ends and
 * hands refill, who leads first, that a saved deck restores each seat's view, how the stake is
 * shared, and where seats sit on screen. Decks are fixed with Tables.deal from a trump start and
 * hand arrays. Moves are made by calling the game directly.
 */
package con.andraft.durak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import con.andraft.durak.dialog.PlayerInfo;
import con.andraft.durak.layout.Card;
import con.andraft.durak.layout.TransferMode;
import con.andraft.durak.layout.Zone;
import con.andraft.durakrus.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the game table rests on, on a table the app sets up as it does for a game. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    @Before
    public void player() {
        PlayerInfo.getInstance().setName("Vasya");
        PlayerInfo.getInstance().setScore(500);
    }

    @After
    public void stop() {
        Apps.stopAll();
    }

    private static void deal(SingleGameActivity app, String deck, int attacker) {
        // restoreDeck loads the given order instead of a shuffle, startGame deals it, and
        // setAttackerIndex then picks who attacks.
        app.game.restoreDeck(deck);
        app.game.startGame();
        app.game.setAttackerIndex(attacker);
    }

    // Trump 27..35 (cherva); ids in a suit rise by rank, and rank = id % 9.
    private static final int[] MINE = {3, 5, 13, 31, 30, 1};
    /**
     * With suit = id / 9, the app at seat 1 holds MINE: 3 (rank 3), 5 (rank 5), 13 (rank 4 of suit
     * 1), 31 (trump, rank 4), 30 (trump, rank 3) and 1 (rank 1). Seat 0 holds THEIRS and leads
     * with 4, rank 4 of suit 0.
     */
    private static final int[] THEIRS = {4, 14, 22, 6, 15, 24};

    @Test
    public void coversAndTransfersOfTheDefender() throws Exception {
        SingleGameActivity app = Tables.seated(2, 1, -1);
        deal(app, Tables.deal(27, MINE, THEIRS), 0);
        app.game.updateTurn(0, 0, false);
        TransferMode[] expected = {TransferMode.FALSE, TransferMode.TRUE, TransferMode.PEREVOD,
                TransferMode.PEREVODKOZIR, TransferMode.TRUE, TransferMode.FALSE};
        // Against the 4: 3 is too low, 5 beats it, 13 matches its rank and transfers, 31 matches
        // its rank as a trump, 30 beats it as a trump, and 1 is too low.
        for (int card = 0; card < 6; card++) assertEquals("card " + MINE[card], expected[card], app.game.validateAttack(card));

        // Without transfers a card of the same rank must still beat the attack.
        app = Tables.seated(2, 1, 1);
        deal(app, Tables.deal(27, MINE, THEIRS), 0);
        app.game.updateTurn(0, 0, false);
        // 13 has the attack's rank but another suit, so without transfers it cannot cover. 31, the
        // trump 4, still beats it.
        assertEquals(TransferMode.FALSE, app.game.validateAttack(2));
        assertEquals(TransferMode.TRUE, app.game.validateAttack(3));
        // Once a card is covered, the next attack is beaten, not transferred.
        app.game.tryPlayCard(1, 1);
        app.game.updateTurn(0, 0, false);
        assertEquals(List.of(4, 14), Tables.cards(app.game, Zone.ctolAttack));
        // After covering with 5, index 1 is 13 and index 2 is 31. The new attack 14 is rank 5 of
        // suit 1, so 13 (rank 4, same suit) is too low and the trump 31 beats it.
        assertEquals(TransferMode.FALSE, app.game.validateAttack(1));
        assertEquals(TransferMode.TRUE, app.game.validateAttack(2));
    }

    @Test
    public void aTransferMakesTheDefenderTheAttacker() throws Exception {
        SingleGameActivity app = Tables.seated(2, 1, -1);
        deal(app, Tables.deal(27, MINE, THEIRS), 0);
        app.game.updateTurn(0, 0, false);
        // Index 2 is 13, the same rank as the attacking 4, so dropping it transfers the attack:
        // the card joins the attack row instead of covering.
        app.onCardDropped(2);
        assertEquals(List.of(4, 13), Tables.cards(app.game, Zone.ctolAttack));
        // Seat 0 now defends: its card goes under the attack.
        app.game.updateTurn(0, 2, false);
        // With 4 gone, seat 0's index 2 is 6 (rank 6 of suit 0), which lands on the defense row.
        assertEquals(List.of(6), Tables.cards(app.game, Zone.ctolDeffense));
    }

    @Test
    public void attacksMatchARankOnTheTable() throws Exception {
        SingleGameActivity app = Tables.seated(2, 1, 1);
        deal(app, Tables.deal(27, MINE, THEIRS), 1);
        // The first attack of the round may be any card.
        assertEquals(TransferMode.TRUE, app.game.validateAttack(0));
        app.game.tryPlayCard(1, 0);
        assertEquals(TransferMode.FALSE, app.game.validateAttack(0));
        // After 3 (rank 3) is on the table, index 0 is 5 (rank 5) and is refused, while index 3 is
        // 30 (rank 3) and is allowed.
        assertEquals(TransferMode.TRUE, app.game.validateAttack(3));
    }

    @Test
    public void aRoundEndsWhenEveryAttackerPassedAndHandsRefillInPassOrderThenTheDefender() throws Exception {
        SingleGameActivity app = Tables.seated(3, 0, 1);
        // Seat 0 attacks with 0 (rank 0), seat 1 defends and covers with 8 (rank 8 of the same
        // suit), and seat 2 also attacks. The round closes only once seats 0 and 2 have both
        // passed.
        int[] mine = {0, 10, 20, 30, 11, 21}, second = {8, 12, 22, 32, 13, 23}, third = {1, 2, 3, 4, 5, 6};
        String deck = Tables.deal(27, mine, second, third);
        deal(app, deck, 0);
        // A snapshot of the stock before play. The draws are then checked against its last cards.
        List<Integer> stock = Tables.cards(app.game, Zone.coloda);
        app.game.tryPlayCard(0, 0);
        app.game.updateTurn(1, 0, false);
        app.game.onPlayerPassed(0);
        assertEquals("one pass of two leaves the round open", 1, Tables.cards(app.game, Zone.ctolAttack).size());
        app.game.onPlayerPassed(2);
        assertEquals(List.of(0, 8), Tables.cards(app.game, Zone.bitoe));
        // The app, which passed first and is short one card, takes the stock's last card. Seat 2
        // still holds six, and seat 1, the defender, takes the next one.
        assertTrue(Tables.cards(app.game, Zone.igrokmain).contains(stock.get(stock.size() - 1)));
        assertTrue(Tables.cards(app.game, Zone.igrok1).contains(stock.get(stock.size() - 2)));
        assertEquals(stock.subList(0, stock.size() - 2), Tables.cards(app.game, Zone.coloda));
        // Seat 1, the defender who covered, attacks next.
        app.game.updateTurn(1, 0, false);
        // The defender attacks next and leads with 12 from its hand.
        assertEquals(List.of(12), Tables.cards(app.game, Zone.ctolAttack));

        // When the app passes last, the other seats' drawn cards are still not marked as its hand.
        app = Tables.seated(3, 0, 1);
        deal(app, deck, 0);
        app.game.tryPlayCard(0, 0);
        app.game.updateTurn(1, 0, false);
        app.game.onPlayerPassed(2);
        app.game.onPlayerPassed(0);
        // selected is private, so it is read by reflection. Every card in the other two seats must
        // still hold null.
        Field selected = Card.class.getDeclaredField("selected");
        selected.setAccessible(true);
        for (Zone seat : new Zone[] {Zone.igrok1, Zone.igrok2}) {
            for (Card card : Tables.hand(app.game, seat)) assertNull(selected.get(card));
        }
    }

    @Test
    public void theFirstAttackerHoldsTheHighestTrump() {
        // A game built for a created screen, with its other collaborators null.
        DurakGame game = new DurakGame(Apps.create(SingleGameActivity.class, Tables.game(0, 2, 20, 1)), null, null, null);
        int[][][] hands = {
                {{30, 1, 2, 3, 4, 5}, {33, 6, 7, 8, 9, 10}},
                {{33, 1, 2, 3, 4, 5}, {30, 6, 7, 8, 9, 10}},
                {{0, 1, 2, 3, 4, 5}, {6, 7, 8, 9, 10, 11}},
                {{30, 1, 2, 3, 4, 5}, {29, 6, 7, 8, 9, 10}, {35, 11, 12, 13, 14, 15}},
                {{0, 1, 2, 3, 4, 5}, {6, 7, 8, 9, 10, 11}, {12, 13, 14, 15, 16, 17}},
                {{30, 1, 2, 3, 4, 5}, {29, 6, 7, 8, 9, 10}, {31, 11, 12, 13, 14, 15}, {35, 16, 17, 18, 19, 20}},
        };
        // A tie of two goes to seat 1, a tie of more to seat 0.
        int[] first = {1, 0, 1, 2, 0, 3};
        // For example, deal 3 has trumps 30, 29 and 35, and 35 is highest at seat 2, so firsthod
        // is 2. Deals 2 and 4 hold no trump, so they fall to the tie rule.
        for (int i = 0; i < hands.length; i++) {
            game.setPlayerCount(hands[i].length);
            game.restoreDeck(Tables.deal(27, hands[i]));
            // firsthod is read from the saved state without the game being started.
            assertEquals("deal " + i, first[i], game.buildSavedState().optInt("firsthod"));
        }
    }

    @Test
    public void theSavedDeckGivesEachSeatItsOwnHand() throws Exception {
        DurakGame game = new DurakGame(Apps.create(SingleGameActivity.class, Tables.game(0, 2, 20, 1)), null, null, null);
        for (int players = 2; players <= 4; players++) {
            game.setPlayerCount(players);
            game.shuffleAndStart();
            // The saved state carries a deck string c1, c2 and so on for each other seat.
            JSONObject saved = game.buildSavedState();
            List<Integer> stock = Tables.cards(game, Zone.coloda);
            List<List<Integer>> hands = new ArrayList<>();
            hands.add(Tables.cards(game, Zone.igrokmain));
            for (Zone other : List.of(Zone.igrok1, Zone.igrok2, Zone.igrok3).subList(0, players - 1)) hands.add(Tables.cards(game, other));
            for (int seat = 1; seat < players; seat++) {
                DurakGame other = new DurakGame(Apps.create(SingleGameActivity.class, Tables.game(0, players, 20, 1)), null, null, null);
                // In a fresh game that restores seat s's deck, seat s's hand becomes igrokmain and
                // seat (s + 1) % players becomes igrok1. For example, at three players seat 2 sees
                // seat 0 as igrok1. The stock stays identical.
                other.restoreDeck(saved.getString("c" + seat));
                other.startGame();
                assertEquals(players + " players, seat " + seat, hands.get(seat), Tables.cards(other, Zone.igrokmain));
                assertEquals(hands.get((seat + 1) % players), Tables.cards(other, Zone.igrok1));
                assertEquals(stock, Tables.cards(other, Zone.coloda));
            }
        }
    }

    @Test
    public void theStakeIsSharedByTheOthers() throws Exception {
        SingleGameActivity app = Tables.seated(4, 0, 1);
        // Each pair is coins and the expected bet at four players.
        int[][] fourPlayers = {{20, 5}, {40, 10}, {60, 20}, {100, 30}, {50, 0}};
        for (int[] stake : fourPlayers) {
            app.coins = stake[0];
            assertEquals(stake[1], app.getBetAmount());
        }
        app.maxPlayers = 3;
        // With 60 coins the bet is 20 at four players, 30 at three and 60 at two.
        app.coins = 60;
        assertEquals(30, app.getBetAmount());
        app.maxPlayers = 2;
        assertEquals(60, app.getBetAmount());
    }

    @Test
    public void eachSeatIsPlacedRelativeToTheOwnOne() throws Exception {
        int[] views = {R.id.lvUser1, R.id.lvUser2, R.id.lvUser3};
        for (int players = 2; players <= 4; players++) {
            for (int mySeat = 0; mySeat < players; mySeat++) {
                SingleGameActivity app = Tables.seated(players, mySeat, 1);
                assertEquals(R.id.lvmain, app.seatViews.get(mySeat).getId());
                for (int step = 1; step < players; step++) {
                    // Seat (mySeat + step) % players gets lvUser<step>. For example, at three
                    // players with mySeat 2, seat 0 shows in lvUser1 and seat 1 in lvUser2.
                    assertEquals(players + " players, seat " + mySeat + " + " + step, views[step - 1], app.seatViews.get((mySeat + step) % players).getId());
                }
            }
        }
    }
}
