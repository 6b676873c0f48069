/*
 * Orders two cards for sorting by returning the first card's compareWith result for the second
 * card.
 */
package con.andraft.durak;

import con.andraft.durak.layout.Card;

import java.util.Comparator;

class SeatComparator implements Comparator<Card> {
    final DurakGame game;

    SeatComparator(DurakGame game) {
        super();
        this.game = game;
    }

    @Override
    public int compare(Card h1, Card h2) {
        return h1.compareWith(h2);
    }
}
