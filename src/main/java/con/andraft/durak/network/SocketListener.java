/*
 * SocketTask reports connection, each parsed JSON message, failure and finish through these
 * callbacks.
 */
package con.andraft.durak.network;

public interface SocketListener {

	void onMessage(String msg);
	
	void onFailed(int requestId);
	
	void onFinished(int requestId);
	
	void onConnected();
	
}
