/*
 * Receives the request dialog's button outcome: TRUE, FALSE or UPDATE.
 */
package con.andraft.durak.dialog;

import con.andraft.durak.ResponseStatus;

public interface RequestListener {
	void onResult(ResponseStatus cancelAnswer);
}
