package con.andraft.durak;

import android.content.Intent;

import con.andraft.durak.layout.Card;
import con.andraft.durak.layout.Zone;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/** Game tables for the tests: the screen's intent, decks as the deal sends them, and the cards in a zone. */
final class Tables {
    static Intent game(long table, int max, int coins, int level) {
        return new Intent(RuntimeEnvironment.getApplication(), SingleGameActivity.class)
                .putExtra("idTable", table).putExtra("max", max).putExtra("coins", coins).putExtra("level", level);
    }

    /** The given ids first, then the rest of the 36 in order, as "id,id,...,". */
    static String deck(int... first) {
        List<Integer> ids = new ArrayList<>();
        for (int id : first) ids.add(id);
        for (int id = 0; id < 36; id++) if (!ids.contains(id)) ids.add(id);
        StringBuilder deck = new StringBuilder();
        for (int id : ids) deck.append(id).append(',');
        return deck.toString();
    }

    /**
     * A two-player deal as seat 1 gets it: the trump 27 at the bottom of the stock, seat 1's
     * hand and seat 0's hand last.
     */
    static String twoPlayerDeal(int[] seat1, int[] seat0) {
        List<Integer> ids = new ArrayList<>();
        ids.add(27);
        for (int id = 0; id < 36; id++) if (id != 27 && !contains(seat1, id) && !contains(seat0, id)) ids.add(id);
        for (int id : seat1) ids.add(id);
        for (int id : seat0) ids.add(id);
        StringBuilder deck = new StringBuilder();
        for (int id : ids) deck.append(id).append(',');
        return deck.toString();
    }

    private static boolean contains(int[] ids, int id) {
        for (int i : ids) if (i == id) return true;
        return false;
    }

    /** The ids of the cards the game holds in a zone. */
    @SuppressWarnings("unchecked")
    static List<Integer> cards(DurakGame game, Zone zone) throws Exception {
        Field field = DurakGame.class.getDeclaredField("zoneCards");
        field.setAccessible(true);
        List<Integer> ids = new ArrayList<>();
        for (Card card : ((Map<Zone, List<Card>>) field.get(game)).get(zone)) ids.add(card.getRank());
        return ids;
    }
}
