package con.andraft.durak.listener;

import con.andraft.durak.layout.TransferMode;

/**
 * Notified of slot updates and clears by slot index, and of ready changes.
 */
public interface GameListener {
	void onSlotUpdated(int slotChanged, TransferMode state);
	void onReadyChanged(boolean ready);
	void onSlotCleared(int slotChanged);
}
