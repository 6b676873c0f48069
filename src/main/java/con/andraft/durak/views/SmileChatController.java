/*
 * Drives the panel with the smile and chat buttons. A click hides the panel and then either makes
 * animatedView visible or opens the chat dialog, and hidePanel later animates animatedView out.
 * The visible and chatOpen flags record this state for callers. initChat must run before the chat
 * button is used, since showChat works on the dialog it creates.
 */
package con.andraft.durak.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import con.andraft.durak.listener.ChatSender;
import con.andraft.durak.dialog.ChatDialog;
import con.andraft.durakrus.R;

public class SmileChatController implements View.OnClickListener {
	private View panel;
	private ChatDialog chatDialog;
	private boolean chatOpen = false;
	private Context context;
	/**
	 * Package-visible so that PanelAnimationListener can show and hide it.
	 */
	View animatedView;
	private boolean visible;
	private ImageGrid smileGrid;

	public SmileChatController(View panel, ImageGrid smileGrid,
	  View animatedView,
	  Context context) {
		this.panel = panel;
		this.animatedView = animatedView;
		this.smileGrid = smileGrid;
		initButtons(context);
	}

	private void initButtons(Context context) {
		// Kept because hidePanel needs a Context to load its animation.
		this.context = context;
		panel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		Button[] buttons = {
		  (Button) panel.findViewById(R.id.smile_button),
		  (Button) panel.findViewById(R.id.chat_button)
		};
		Typeface font = Typeface.createFromAsset(
		  context.getAssets(),
		  "fonts/Boncegro.ttf"
		);
		for (Button b : buttons) {
			b.setTypeface(font);
			b.setOnClickListener(this);
		}
	}

	private boolean showSmiles() {
		visible = true;
		chatOpen = false;
		animatedView.setVisibility(View.VISIBLE);
		return true;
	}

	public ImageGrid getSmileGrid() {
		return smileGrid;
	}

	public void initChat(Context context, ChatSender listener) {
		chatDialog = new ChatDialog(context);
		chatDialog.setListener(listener);
	}

	public void setPanelVisible(boolean visible) {
		panel.setVisibility(visible ? View.VISIBLE : View.GONE);
		chatOpen = visible;
	}

	/**
	 * visible drops to false at once, but animatedView only goes GONE when the animation ends,
	 * through PanelAnimationListener; this method always returns false.
	 */
	public boolean hidePanel() {
		visible = false;
		Animation anim = AnimationUtils.loadAnimation(
		  context,
		  R.animator.anime_hide
		);
		anim.setAnimationListener(new PanelAnimationListener(this));
		animatedView.startAnimation(anim);
		return false;
	}

	/**
	 * open dialog and set flag
	 */
	public void showChat() {
		// Cleared first so the dialog opens with an empty message field.
		chatDialog.getMessageField().getText().clear();
		chatDialog.show();
		chatOpen =
		  false;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isChatOpen() {
		return chatOpen;
	}

	public ChatDialog getChatDialog() {
		return chatDialog;
	}

	@Override
	public void onClick(View v) {
		// Hidden for either button before the switch, so an id that matches neither case only
		// hides the panel.
		panel.setVisibility(View.GONE);
		switch (v.getId()) {
		case R.id.smile_button:
			showSmiles();
			break;
		case R.id.chat_button:
			showChat();
			break;
		}
	}
}
