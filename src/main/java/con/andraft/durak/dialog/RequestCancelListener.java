/*
 * Handles the request dialog's cancel button. It reports ResponseStatus.TRUE to the dialog's
 * listener, then dismisses the dialog, which also stops its timeout timer.
 */
package con.andraft.durak.dialog;

import android.view.View;
import android.view.View.OnClickListener;

import con.andraft.durak.ResponseStatus;

class RequestCancelListener implements OnClickListener {

	final RequestDialog dialog;
	RequestCancelListener(RequestDialog requestDialog) {
		dialog = requestDialog;
	}

	@Override
	public void onClick(final View v) {
        dialog.listener.onResult(ResponseStatus.TRUE);
		dialog.dismiss();
	}
}
