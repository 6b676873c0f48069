/*
 * Ties the speech bubble's visibility to its animation: it is shown when the animation starts and
 * hidden again when it ends, so the bubble is seen only while animating.
 */
package con.andraft.durak.views.user;

import android.view.View;
import android.view.animation.Animation;

class UserAnimationListener implements Animation.AnimationListener {
	final UserView view;

	UserAnimationListener(UserView view) {
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		view.message.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		view.message.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
