/*
 * Shows one player's avatar, name and score, which showPlayer copies into the views. The send
 * button passes the displayed name to the ChatMessageListener and closes the dialog. Unlike
 * ChatDialog, the back key can close this dialog.
 */
package con.andraft.durak.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import con.andraft.durakrus.R;

public class PlayerDialog extends Dialog implements OnClickListener {
	
	private Button sendButton;
	private ImageView avatarView;
	private TextView nameView;
	private TextView scoreView;
	private ChatMessageListener listener;
	private PlayerInfo player;
	private int index;
	
	public PlayerDialog(Context context) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playerdialog);
		// Back and outside touches close the dialog without calling the listener.
		this.setCancelable(true);
		avatarView = (ImageView)findViewById(R.id.avaDialog);
		sendButton = (Button) findViewById(R.id.butSendMessage);
		sendButton.setOnClickListener(this);				
		nameView = (TextView)findViewById(R.id.nameDialogText);		
		scoreView = (TextView)findViewById(R.id.scoreDialogText);	
	}

	public void setListener(ChatMessageListener listener) {
		this.listener = listener;
	}

	/**
	 * This only fills the views and does not show the dialog, so the caller must call show()
	 * afterwards.
	 */
	public void showPlayer(PlayerInfo player, int selected) {
		this.player = player;
		this.index = selected;
		avatarView.setImageBitmap(player.getAvatar());
		nameView.setText(player.getName());
		scoreView.setText(String.valueOf(player.getScore()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.butSendMessage:
				// The name is read back from the view, which holds the value showPlayer set from
				// player.getName().
				listener.onMessageSent(nameView.getText().toString());
				dismiss();
		}
	}
}
