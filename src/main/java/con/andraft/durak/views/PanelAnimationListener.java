/*
 * Ties the visibility of SmileChatController's animatedView to an animation: the view is shown
 * when it starts and set to GONE when it ends, so it leaves the layout once the hide animation
 * finishes.
 */
package con.andraft.durak.views;

import android.view.View;
import android.view.animation.Animation;

class PanelAnimationListener implements Animation.AnimationListener {
	final SmileChatController controller;

	PanelAnimationListener(SmileChatController controller) {
		this.controller = controller;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		controller.animatedView.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		controller.animatedView.setVisibility(View.VISIBLE);
	}
}
