/*
 * Plays the avatar's pop-in animation from a message loop: each message, whatever its content,
 * redraws the avatar view and starts a freshly loaded animation on it.
 */
package con.andraft.durak.views.user;

import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import con.andraft.durakrus.R;

class AvatarHandler extends Handler {
	final AvatarView view;

	AvatarHandler(AvatarView view) {
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		final Animation animation = AnimationUtils.loadAnimation(view.context, R.animator.animedurac);
		view.invalidate();
		view.startAnimation(animation);
	}
}
