package con.andraft.durak.listener;

import con.andraft.durak.layout.Card;

/**
 * Notified when a card starts a move and when it has arrived.
 */
public interface PlayerListener {
	void onMoveFinished(Card card);
	void onMoveStarted(Card card);
}
