package con.andraft.durak.views.user;

import android.animation.ValueAnimator;

class IndicatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	final IndicatorView view;

	IndicatorUpdateListener(IndicatorView view) {
		this.view = view;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// Truncates to whole degrees from 0 to 275. This only stores the angle and does not
		// request a redraw.
		view.sweep = ((Float) animation.getAnimatedValue()).intValue();
	}
}
