/*
 * Handles the request dialog's cancel-game button. If the button's current label equals the update
 * string resource, it reports UPDATE; otherwise it reports FALSE. It then dismisses the dialog.
 */
package con.andraft.durak.dialog;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import con.andraft.durak.ResponseStatus;
import con.andraft.durakrus.R;

class RequestContinueListener implements OnClickListener {

	private final Context context;
	final RequestDialog dialog;
	RequestContinueListener(RequestDialog requestDialog, Context pContext) {
		dialog = requestDialog;
		context = pContext;
	}

	@Override
	public void onClick(final View v) {
		// The label is compared to the resource text, so setCancelGameText with exactly that text
		// makes this button report UPDATE.
		if (dialog.cancelGameButton.getText().toString().equals(context.getResources().getString(R.string.update))) {
			dialog.listener.onResult(ResponseStatus.UPDATE);
		}else{
			dialog.listener.onResult(ResponseStatus.FALSE);
		}
		dialog.dismiss();
	}
}
