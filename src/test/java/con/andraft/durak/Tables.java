package con.andraft.durak;

import android.content.Intent;

import con.andraft.durak.layout.Card;
import con.andraft.durak.layout.Zone;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Game tables for the tests: the screen's intent, decks as the deal sends them, and the cards in a zone. */
final class Tables {
    static Intent game(long table, int max, int coins, int level) {
        return new Intent(RuntimeEnvironment.getApplication(), SingleGameActivity.class)
                .putExtra("idTable", table).putExtra("max", max).putExtra("coins", coins).putExtra("level", level);
    }

    /** A table for players with the app at mySeat and every seat taken, not connected. */
    static SingleGameActivity seated(int players, int mySeat, int level) throws Exception {
        SingleGameActivity app = Apps.create(SingleGameActivity.class, game(0, players, 20, level));
        app.mySeat = mySeat;
        app.game.setHumanSeat(mySeat);
        JSONArray others = new JSONArray();
        for (int seat = 0; seat < players; seat++) {
            if (seat != mySeat) others.put(new JSONObject().put("stul", seat).put("name", "P" + seat).put("googleid", "p" + seat).put("score", 100));
        }
        app.handleResponse(others.toString(), "tables_info");
        app.game.bindUserViews(app.seatViews);
        return app;
    }

    /**
     * A deck as the deal sends it: the trump at the bottom of the stock, the rest of the stock in
     * id order, then the hands in the order given.
     */
    static String deal(int trump, int[]... hands) {
        List<Integer> dealt = new ArrayList<>();
        for (int[] hand : hands) for (int id : hand) dealt.add(id);
        List<Integer> ids = new ArrayList<>(List.of(trump));
        for (int id = 0; id < 36; id++) if (id != trump && !dealt.contains(id)) ids.add(id);
        ids.addAll(dealt);
        StringBuilder deck = new StringBuilder();
        for (int id : ids) deck.append(id).append(',');
        return deck.toString();
    }

    /** The cards the game holds in a zone. */
    @SuppressWarnings("unchecked")
    static List<Card> hand(DurakGame game, Zone zone) throws Exception {
        Field field = DurakGame.class.getDeclaredField("zoneCards");
        field.setAccessible(true);
        return ((Map<Zone, List<Card>>) field.get(game)).get(zone);
    }

    /** The ids of the cards the game holds in a zone. */
    static List<Integer> cards(DurakGame game, Zone zone) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (Card card : hand(game, zone)) ids.add(card.getId());
        return ids;
    }
}
