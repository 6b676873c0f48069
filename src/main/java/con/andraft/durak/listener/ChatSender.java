/*
 * ChatDialog calls sendMessage with the message field's text when Send is pressed.
 */
package con.andraft.durak.listener;

public interface ChatSender {
	void sendMessage(String messageText);
}
