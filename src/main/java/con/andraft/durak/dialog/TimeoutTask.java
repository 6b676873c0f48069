/*
 * Runs on the Timer thread when the timeout fires and posts a TimeoutRunnable to the dialog's
 * handler thread.
 */
package con.andraft.durak.dialog;

import java.util.TimerTask;

class TimeoutTask extends TimerTask {
	final RequestDialog dialog;

	TimeoutTask(RequestDialog requestDialog) {
		super();
		dialog = requestDialog;
	}

	@Override
	public void run() {
		dialog.handler.post(new TimeoutRunnable(this));
	}
}
