package con.andraft.durak.listener;

import con.andraft.durak.layout.TransferMode;

/**
 * Notified of the human's played and dropped cards by their index in the hand, and of the game's end.
 */
public interface GameListener {
	void onCardPlayed(int cardIndex, TransferMode state);
	void onGameOver(boolean draw);
	void onCardDropped(int cardIndex);
}
