/*
 * PlayerDialog calls onMessageSent with the shown player's name.
 */
package con.andraft.durak.dialog;

public interface ChatMessageListener {
	void onMessageSent(String target);
}
