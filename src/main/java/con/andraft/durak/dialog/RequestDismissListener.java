/*
 * Handles the continue button. It closes the request dialog without calling its listener; dismiss
 * also cancels the timeout.
 */
package con.andraft.durak.dialog;

import android.view.View;
import android.view.View.OnClickListener;

class RequestDismissListener implements OnClickListener {

	final RequestDialog dialog;
	RequestDismissListener(RequestDialog requestDialog) {
		dialog = requestDialog;
	}
	@Override
	public void onClick(final View v) {
		dialog.dismiss();
	}
}
