/*
 * Shows a titleless chat dialog with a message field and Send and Cancel buttons. Send passes the
 * field's text to the ChatSender given to setListener and closes the dialog, while Cancel only
 * closes it.
 */
package con.andraft.durak.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import con.andraft.durak.listener.ChatSender;
import con.andraft.durakrus.R;

public class ChatDialog extends Dialog implements OnClickListener {

	private ChatSender listener;
	private EditText messageField;
	private Button sendButton;
	private Button cancelButton;

	public ChatDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window background is transparent, so only the layout's own drawing shows around the
		// content.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.chatdialog);
		// The back key and outside touches do not close the dialog; only the two buttons do.
		this.setCancelable(false);
		messageField = (EditText) findViewById(R.id.edittext_sendMessage);
		sendButton = (Button) findViewById(R.id.but_sendMessage);
		sendButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.but_cancelMessage);
		cancelButton.setOnClickListener(this);
	}
	
	public EditText getMessageField(){
		return messageField;
	}

	/**
	 * Call this before Send can be pressed, because onClick uses the listener without a null
	 * check.
	 */
	public void setListener(ChatSender listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.but_sendMessage:
				listener.sendMessage(messageField.getText().toString());
				dismiss();
				break;
	
			case R.id.but_cancelMessage:
				dismiss();
				break;
		}
		
	}
}
