/*
 * Switches the request dialog to its not-connected panel on the handler's thread.
 */
package con.andraft.durak.dialog;

class TimeoutRunnable implements Runnable {
	final TimeoutTask task;

	TimeoutRunnable(TimeoutTask timeoutTask) {
		task = timeoutTask;
	}

	@Override
	public void run() {
		task.dialog.showNotConnected();
	}
}
