/*
 * Non-cancellable status dialog with four stacked panels; each show method makes one panel visible
 * and shows the dialog. tryConnect checks for a connected network, shows the first panel and
 * starts a 10-second timer. If the timer fires first, TimeoutTask posts TimeoutRunnable to the
 * handler, which switches to the not-connected panel. Cancel reports TRUE, cancel-game reports
 * UPDATE or FALSE, and continue only closes the dialog. dismiss cancels the timer.
 */
package con.andraft.durak.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import con.andraft.durakrus.R;

import java.util.Timer;

public class RequestDialog extends Dialog {

	/**
	 * Package-private so the button listeners can report through it. It must be set before any
	 * button is pressed.
	 */
	RequestListener listener;
	private View begunLayout;
	private View notConnectedLayout;
	private View versionFalseLayout;
	private View contentLayout;
	private Context context;
	/**
	 * Package-private because RequestContinueListener chooses its result from this button's text.
	 */
	Button cancelGameButton;
	private Button continueButton;
	Timer timeoutTimer = new Timer();
	/**
	 * Handler() binds to the Looper of the thread that builds the dialog, so timeout work posted
	 * from the Timer thread runs there.
	 */
	final Handler handler = new Handler();

	public RequestDialog(Context c) {
		super(c);  
		context = c;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.requestdialog);
		setCancelable(false);	
		begunLayout = findViewById(R.id.linearBegunok);
		notConnectedLayout = findViewById(R.id.linearConnectedFalse);
		versionFalseLayout = findViewById(R.id.linearVersionFalse);
		contentLayout = findViewById(R.id.linearContentFromServer);
		((Button) findViewById(R.id.buttonCanselRequestDialog)).setOnClickListener(new RequestCancelListener(this));
		cancelGameButton = (Button) findViewById(R.id.buttonCancelGame);
		cancelGameButton.setOnClickListener(new RequestContinueListener(this, c));
		continueButton = (Button) findViewById(R.id.buttonContinueGame);
		continueButton.setOnClickListener(new RequestDismissListener(this));
	}
	
	private void startTimeout() {
		// A cancelled Timer cannot accept new tasks, so each attempt cancels the previous one and
		// creates a fresh one. dismiss always cancels the current one.
		timeoutTimer.cancel();
		timeoutTimer = new Timer();
		// The delay is 10000 ms, which is 10 seconds.
		timeoutTimer.schedule(new TimeoutTask(this), 10000);
	}

	/**
	 * Returns true if any network reports the CONNECTED state. It returns false when the service
	 * or the list is null, or when the list is empty.
	 */
	private boolean isNetworkConnected() {
	    ConnectivityManager cm =
	        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (cm != null) {
	        NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
	        if (networkInfo != null) {
	            for (NetworkInfo anInfo : networkInfo) {
	                if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
	                    return true;
	                }
	            }
	        }
	    }
	    return false;
	}
	
	/**
	 * Package-private so TimeoutRunnable can call it when the timeout fires.
	 */
	final void showNotConnected() {
		begunLayout.setVisibility(View.INVISIBLE);
		notConnectedLayout.setVisibility(View.VISIBLE);
		versionFalseLayout.setVisibility(View.INVISIBLE);
		contentLayout.setVisibility(View.INVISIBLE);
		show();
	}
	
	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	public void showServerClosed(String message) {
		begunLayout.setVisibility(View.INVISIBLE);
		notConnectedLayout.setVisibility(View.INVISIBLE);
		versionFalseLayout.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.messageFromServerToClose)).setText(message);
		show();
	}

	/**
	 * Returns true and starts the timeout only when a network is connected. With no network, it
	 * shows the not-connected panel, starts no timer and returns false.
	 */
	public boolean tryConnect() {
		boolean result = false;
		if (isNetworkConnected()) {
			begunLayout.setVisibility(View.VISIBLE);
			notConnectedLayout.setVisibility(View.INVISIBLE);
			versionFalseLayout.setVisibility(View.INVISIBLE);
			contentLayout.setVisibility(View.INVISIBLE);
			show();
			startTimeout();
			result = true;
		}else{
			showNotConnected();
		}
		return result;
	}

	/**
	 * Shows the same panel as showNotConnected.
	 */
	public void showConnectionFailed() {
		begunLayout.setVisibility(View.INVISIBLE);
		notConnectedLayout.setVisibility(View.VISIBLE);
		versionFalseLayout.setVisibility(View.INVISIBLE);
		contentLayout.setVisibility(View.INVISIBLE);
		show();
	}

	public void showContinueMessage(String message) {
		begunLayout.setVisibility(View.INVISIBLE);
		notConnectedLayout.setVisibility(View.INVISIBLE);
		versionFalseLayout.setVisibility(View.INVISIBLE);
		contentLayout.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.messageFromServerToContinue)).setText(message);
		show();	
	}

	/**
	 * Setting this to the update string resource makes the cancel-game button report UPDATE
	 * instead of FALSE.
	 */
	public void setCancelGameText(String message) {
		cancelGameButton.setText(message);	
	}
	
	public void dismiss() {
		super.dismiss();
		// Cancelling the timer stops a timeout that has not fired yet from reopening the dialog on
		// the not-connected panel.
		timeoutTimer.cancel();
	}
}
