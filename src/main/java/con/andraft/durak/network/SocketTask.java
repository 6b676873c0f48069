package con.andraft.durak.network;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Opens one socket per task, writes the request, then passes each complete JSON object the server
 * sends to the listener until the stream ends.
 */
public class SocketTask extends AsyncTask<Void, Void, Void>{
    private Socket socket = null;
	private String request;
	private SocketListener listener;
	private int requestId;
	String response = "";
	private boolean closing = false;
	
	public SocketTask (String request, SocketListener listener, int requestId) {
		this.request = request;
		this.listener = listener;
		this.requestId = requestId;
	}

	@Override
	protected Void doInBackground(final Void... params) {
        int bufLen = 64;
        int read;
        char[] buf = new char[1024];
		// Requests containing "stolchoise" start the accumulator at 1024 chars instead of 64. This
		// only sets its initial capacity; the read buffer is 1024 chars either way.
		if (request.contains("stolchoise")) {
			bufLen = 1024;
		}
        // Collects received chunks until they form a complete JSON object
        StringBuilder jbstr = new StringBuilder(bufLen);
        try {
        	socket = new Socket("www.server.example", 8880);
            // The reader decodes UTF-8 across reads, so a letter cut by a read boundary stays whole.
            Reader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
            socket.getOutputStream().write(request.getBytes());
            if (listener != null) {
                listener.onConnected();
            }
            // Each chunk is appended, and parsing is tried after every chunk. Each whole JSON
            // object in the accumulated text is delivered in turn.
            while((read = in.read(buf, 0, buf.length)) != -1) {
                response = new String(buf, 0, read);
            	jbstr.append(response);
            	try {
            		while (jbstr.toString().trim().length() > 0) {
            			JSONTokener tokener = new JSONTokener(jbstr.toString());
            			JSONObject r = new JSONObject(tokener);
            			if (listener != null) {
            				listener.onMessage(r.toString());
            			}
            			// The accumulator keeps what follows the object. On a parse failure the
            			// text is kept for the next chunk.
            			jbstr = new StringBuilder(bufLen);
            			while (tokener.more()) jbstr.append(tokener.next());
            		}
            	} catch (JSONException e) {
            		//Will wait for more
            	}
            }

            in.close();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            response = "UnknownHostException: " + e.toString();
        } catch (IOException e) {
            if (listener != null) {
                listener.onFailed(requestId);
            }
            // The listener is dropped after reporting the failure, so the finally block and
            // onPostExecute do not report it again.
            listener = null;
            e.printStackTrace();
            response = "IOException: " + e.toString();
        }
        finally{
            if (socket != null) {
                try {
                	socket.close();
                	// A close without a prior cancel() counts as a failure. After cancel(), the
                	// end is reported as onFinished in onPostExecute instead.
                	if (listener != null && !closing) {
                		listener.onFailed(requestId);
                	}
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }
        return null;
	}
	
	protected void onPostExecute(final Void unused) {
		super.onPostExecute(unused);
		if (listener != null && closing) {
            listener.onFinished(requestId);
		}
        listener = null;
    }

	// Asks the server to close the connection
	public void cancel() {
		if (socket != null && socket.isConnected()) {
			try {
				closing = true;
				JSONObject j = new JSONObject().put("#sc", "close");
				send(j.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes the bytes in the platform default charset. Until doInBackground has created the
	 * socket, this does nothing.
	 */
	public void send(String info) {
		if (socket != null) {
			try {
				socket.getOutputStream().write(info.getBytes());
			} catch (IOException e) {
				if (listener != null) {
                    listener.onFailed(requestId);
				}
				e.printStackTrace();
			}
		}
	}
}
