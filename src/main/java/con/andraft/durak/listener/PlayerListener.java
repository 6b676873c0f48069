package con.andraft.durak.listener;

import con.andraft.durak.layout.Card;

/**
 * Notified when a player joins or leaves, with that player's Card.
 */
public interface PlayerListener {
	void onPlayerJoined(Card joinedPlayerInfo);
	void onPlayerLeft(Card leftPlayerCard);
}
